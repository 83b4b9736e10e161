/*
 * Lets the user rename the bookmark at a given index and shows its URL read-only. Rename trims the
 * text and rejects an empty name with an error while staying on the form. Otherwise it updates the
 * bookmark object, asks the browser to store it and changes the same list row. Back, or a
 * successful rename, returns to the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class EditBookmarkForm extends Form implements CommandListener { 
	MobiBrowser   browser;
	BookmarkList  list;
	int           index;
	TextField     name;
	Bookmark bm;

	EditBookmarkForm(MobiBrowser browser, BookmarkList list, int index) {
		super(Locale.EDIT_BOOKMARK);
		this.browser = browser;
		this.list = list;
		this.index = index;
		addCommand(MobiBrowser.RENAME_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		this.bm = (Bookmark)browser.bookmarks.elementAt(index);
		name = new TextField(Locale.NAME, bm.name, AddBookmarkForm.MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		append(new StringItem(Locale.URL, MobiBrowser.removeHttpPrefix(bm.url)));
		setCommandListener(this);
		Display.getDisplay(browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) { 
		if (c == MobiBrowser.RENAME_CMD)  {
			String name = this.name.getString().trim();
			if (name.length() == 0) {
		 		browser.error(Locale.EMPTY_NAME, this);
				return;
			}
			bm.name = name;
			// The name is changed in place on the shared object before the browser saves it.
			browser.updateBookmark(bm);
			list.set(index, name, null);
		} 	
		Display.getDisplay(browser).setCurrent(list);
	}
}
