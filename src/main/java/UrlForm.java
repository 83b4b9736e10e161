import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class UrlForm extends Form implements CommandListener  
{       
    Menu menu; 
    TextField url;        

    final static int MAX_URL_LENGTH = 64; 

    UrlForm(Menu parent) { 
        super(Locale.GOTO);
        menu = parent;
        addCommand(MobiBrowser.GOTO_CMD);
        addCommand(MobiBrowser.BACK_CMD);
        url = new TextField(Locale.URL, "www.", MAX_URL_LENGTH, TextField.URL);
        append(url);
        setCommandListener(this);
        Display.getDisplay(menu.browser).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) { 
        if (c == MobiBrowser.GOTO_CMD) { 
            // The local variable shadows the field, so the field is reached through this.
            String url = this.url.getString().trim();
            if (url.length() == 0) { 
                return;
            }
            if (!url.startsWith("http://")) { 
                url = "http://" + url;
            }
            menu.browser.load(url, 0);
        } else { // back 
            Display.getDisplay(menu.browser).setCurrent(menu);
        }
    }
}
