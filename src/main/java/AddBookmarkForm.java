/*
 * Shows a one-field form for naming a new bookmark of the page open in the reader canvas,
 * prefilled from its URL. Add stores a bookmark holding the canvas's current page position and
 * appends its name to the bookmark list. Back, or a successful add, returns to that list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddBookmarkForm extends Form implements CommandListener { 
	ReaderCanvas canvas;
	BookmarkList  list;
	TextField     name;

	static final int MAX_BOOKMARK_LENGTH = 64;

	AddBookmarkForm(ReaderCanvas canvas, BookmarkList list) {
		super(Locale.NEW_BOOKMARK);
		this.canvas = canvas;
		this.list = list;
		addCommand(MobiBrowser.ADD_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		String title = MobiBrowser.removeHttpPrefix(canvas.url);
		// The field holds at most 64 characters, so a longer URL is cut: an 80-character address
		// shows only its first 64.
		name = new TextField(Locale.NAME, title.length() > MAX_BOOKMARK_LENGTH ? title.substring(0, MAX_BOOKMARK_LENGTH) : title, MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		setCommandListener(this);
		Display.getDisplay(canvas.browser).setCurrent(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == MobiBrowser.ADD_CMD) {
			String name = this.name.getString().trim();
			if (name.length() == 0) {
		 		canvas.browser.error(Locale.EMPTY_NAME, this);
				return;
			} else {
				canvas.browser.addBookmark(new Bookmark(canvas.currPagePos, name, canvas.url));
				list.append(name, null);
			}
		} 	
		Display.getDisplay(canvas.browser).setCurrent(list);
	}
}
