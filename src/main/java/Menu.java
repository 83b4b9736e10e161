/*
 * Shows the main menu as an implicit list and turns each selection into a browser action or a new
 * screen that receives this menu. The selected index picks the action, so the item order must
 * match the case numbers in commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Menu extends List implements CommandListener {
    MobiBrowser browser;
    ReaderCanvas canvas;

    static String[] items = new String[]{
	Locale.BOOKMARKS,
        Locale.URL,
        Locale.HISTORY,
        Locale.BACKWARD,
        Locale.FORWARD,
        Locale.WEB_SEARCH,
        Locale.HELP,
        Locale.QUIT
    };

    Menu(MobiBrowser browser, ReaderCanvas canvas) {
	// The eight fixed items take indices 0-7; with a canvas, Refresh and Search are appended as 8
	// and 9, and Back returns to that canvas.
	super(Locale.MENU, IMPLICIT, items, null);
	this.browser = browser;
	this.canvas  = canvas;
	if (canvas != null) { 
	    addCommand(MobiBrowser.BACK_CMD);
	    append(Locale.REFRESH, null);
	    append(Locale.SEARCH, null);
	}	
	setCommandListener(this);
	Display.getDisplay(browser).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable s) { 
	if (c == MobiBrowser.BACK_CMD) { 
	    Display.getDisplay(browser).setCurrent(canvas);
	} else { 
	    switch (getSelectedIndex()) { 
	    case 0:
		new BookmarkList(this);
		break;
	    case 1:
		new UrlForm(this);
		break;
	    case 2:
		new HistoryList(this);
		break;
	    case 3:
		browser.backward();
		break;
	    case 4:
		browser.forward();
		break;
	    case 5:
		new WebSearchForm(this);
		break;
	    case 6:
		new HelpForm(this);
		break;
	    case 7:
		browser.quit();
		break;
	    case 8:
		// Refresh reconnects to the canvas's current URL at its current page position.
		new ConnectForm(canvas.url, canvas.currPagePos, browser);
		break;
	    case 9: 
		new SearchForm(this);
	    }
	}			
    }
}
