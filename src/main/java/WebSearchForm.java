/*
 * Builds a search URL from the typed query and the selected scope, then passes it to ConnectForm
 * to load; any other command returns to the menu. The query text is kept in a static field, so the
 * next form opened shows the last submitted query.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class WebSearchForm extends Form implements CommandListener {

	Menu menu;
	TextField query;
	ChoiceGroup scope;
	
	/**
	 * Shared by all instances and used to pre-fill the text field when a new form is built.
	 */
	static String queryText;
	static final int MAX_QUERY_LENGTH = 128;
	
	// default search engine = Google
	static String URL = "www.google.com/search?";

	WebSearchForm(Menu menu) {

		super(Locale.WEB_SEARCH);
		this.menu = menu;
	
		addCommand(MobiBrowser.SEARCH_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		query = new TextField(null, queryText, MAX_QUERY_LENGTH, TextField.ANY);
		append(query);
		scope = new ChoiceGroup(Locale.SEARCH_IN, Choice.EXCLUSIVE, new String[] {
				Locale.INTERNET, Locale.LANGUAGE }, null);

		append(scope);
		setCommandListener(this);

		// для первого показа формы задается setCurrent
		Display.getDisplay(menu.browser).setCurrent(this);
	}


	public void commandAction(Command c, Displayable s) {
		if (c == MobiBrowser.SEARCH_CMD) {

			queryText = query.getString().trim();
			// A blank or whitespace-only query is ignored and the form stays on screen.
			if (queryText.length() == 0) return;

			StringBuffer url = new StringBuffer();
			url.append(URL);
			url.append("hl="); url.append(Locale.LANGUAGE_CODE);
			url.append("&q="); 

			byte[] queryTextBytes;
			try {
				queryTextBytes = queryText.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) { // MIDP 2.0 always has UTF-8
				queryTextBytes = queryText.getBytes();
			}
			int queryTextBytesLen = queryTextBytes.length;
			int ch;
			for (int i=0; i < queryTextBytesLen; i++) {
				// Java bytes are signed, so UTF-8 bytes above 0x7F arrive negative and are masked
				// with 0xff below.
				ch = queryTextBytes[i];
				// only unreserved ASCII characters are passed as is, everything else is percent-encoded
				boolean plain = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
						|| (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '~';
				if (!plain) {
					url.append('%');
					// Pads to two hex digits: a newline (0x0A) gives "a" from toHexString, so
					// "%0a".
					if ((ch & 0xff) < 0x10) url.append('0');
					url.append(Integer.toHexString(ch & 0xff));
				} else
					url.append((char) ch);
			} 

			url.append("&lr="); 
			// Index 0 (Internet) leaves lr empty; the other option restricts results to lang_ plus
			// the locale code.
			if (scope.getSelectedIndex() != 0) {
				url.append("lang_");
				url.append(Locale.LANGUAGE_CODE);
			}
		
			new ConnectForm(url.toString(), 0, menu.browser);
		} else {
			// возврат в меню
			Display.getDisplay(menu.browser).setCurrent(menu);
		}
	}
}
