/*
 * Lists the browser's bookmarks by name, in the order of the browser's bookmark vector, so a list
 * index also indexes that vector. Commands open the add or rename forms, remove an entry, or load
 * the selected bookmark's URL at its saved position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BookmarkList extends List implements CommandListener
{ 
	Menu menu;

	BookmarkList(Menu menu) {
		super(Locale.BOOKMARKS, List.IMPLICIT);
		this.menu = menu;
		// Adding needs an open page to take the URL and position from, so the command appears only
		// when the menu has a canvas.
		if (menu.canvas != null) { 
			addCommand(MobiBrowser.ADD_CMD);
		}
		addCommand(MobiBrowser.RENAME_CMD);
		addCommand(MobiBrowser.REMOVE_CMD);
		addCommand(MobiBrowser.GOTO_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		Vector bookmarks = menu.browser.bookmarks;
		for (int i = 0, n = bookmarks.size(); i < n; i++) { 
			append(((Bookmark)bookmarks.elementAt(i)).name, null);
		}
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) { 
		int index = getSelectedIndex();
		if (c == MobiBrowser.BACK_CMD) { 

			Display.getDisplay(menu.browser).setCurrent(menu);

		} else if (c == MobiBrowser.ADD_CMD) {

			new AddBookmarkForm(menu.canvas, this);
			
		} else if (c == MobiBrowser.RENAME_CMD) {

			if (index >= 0) { 
				new EditBookmarkForm(menu.browser, this, index);
			}

		} else if (c == MobiBrowser.REMOVE_CMD) {

			if (index >= 0) { 
				// Both removals use the same index, which keeps the list aligned with the vector.
				menu.browser.removeBookmark(index);
				delete(index);
			}

		} else {
			// GOTO command or list selection
			if (index >= 0) { 
				Bookmark bm = (Bookmark)menu.browser.bookmarks.elementAt(index);
				menu.browser.load(bm.url, bm.pos);
			}
			
		}
	}
}
