/*
 * Lists visited URLs newest first, without the http prefix, and loads the chosen entry's URL at
 * its saved position. Back returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class HistoryList extends List implements CommandListener
{
	Menu menu;

	HistoryList(Menu menu) {
		super(Locale.HISTORY, List.IMPLICIT);
		this.menu = menu;
		addCommand(MobiBrowser.GOTO_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		// most recent entries first
		for (int i = menu.browser.history.size(); --i >= 0;) { 
			append(MobiBrowser.removeHttpPrefix(((MobiBrowser.History)
												 menu.browser.history.elementAt(i)).url), null);
		}
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MobiBrowser.BACK_CMD) { 

			Display.getDisplay(menu.browser).setCurrent(menu);

		} else if (getSelectedIndex() >= 0) {
			// GOTO command or list selection; list is shown in reverse order
			int index = menu.browser.history.size()-1-getSelectedIndex();
			// Rows are shown in reverse order, so the row is mapped back to a vector index: with
			// five entries, row 0 gives index 4, the newest.
			MobiBrowser.History entry = (MobiBrowser.History)menu.browser.history.elementAt(index);
			menu.browser.load(entry.url, entry.pos);

		}
	}
}
