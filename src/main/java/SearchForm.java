/*
 * Lets the user enter a search pattern for the reader canvas. On the search command the trimmed
 * text is kept in a static field and passed to the canvas's search, and empty input is ignored. A
 * match shows the canvas at the found position, and no match shows an error through the browser.
 * The back command returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchForm extends Form implements CommandListener  
{       
    Menu menu; 
    TextField pattern;        
    /**
     * Static, so the last pattern pre-fills the field the next time a form opens.
     */
    static String searchPattern;

    static final int MAX_SEARCH_PATTERN_LENGTH = 64; 

    SearchForm(Menu parent) { 
        super(Locale.SEARCH);
        menu = parent;
        addCommand(MobiBrowser.SEARCH_CMD);
        addCommand(MobiBrowser.BACK_CMD);
        pattern = new TextField(Locale.SEARCH, searchPattern, 
                                MAX_SEARCH_PATTERN_LENGTH, TextField.ANY);
        append(pattern);
        setCommandListener(this);
        Display.getDisplay(menu.browser).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) { 
        if (c == MobiBrowser.SEARCH_CMD) { 
            searchPattern = pattern.getString().trim();
            if (searchPattern.length() == 0) { 
                return;
            }
            if (!menu.canvas.search(searchPattern)) { 
                menu.browser.error(Locale.NOT_FOUND, this);
                return;
            }                        
            Display.getDisplay(menu.browser).setCurrent(menu.canvas);
        } else { // back 
            Display.getDisplay(menu.browser).setCurrent(menu);
        }
    }
}
