/*
 * Displays an HTML page as paginated, word-wrapped plain text on a full-screen MIDP canvas, with
 * selectable links and a scroll slider. The constructor rewrites the page bytes in place through
 * convertText. That step strips markup, collapses whitespace, decodes entities, and records link
 * spans in a circular list of Tag objects and anchor offsets in index. paint then lays out lines
 * from currPagePos and fills linePos and currPageEnd, which moveForward, the link keys and the
 * slider read. Key presses become keyAction calls, once on release or repeatedly from a Timer
 * while held, and they move the view through setPosition.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends Canvas {
    MobiBrowser browser;       
    int screenWidth;
    int screenHeight;
    /**
     * Number of whole text lines that fit the screen height; layout never draws more.
     */
    int screenLines;
    /**
     * Lines actually laid out by the last paint; less than screenLines when the text ran out
     * first, which moveForward checks.
     */
    int nLines;
    int[] linePos;    // Position of lines at the current screen 
    int fontHeight;
    char prevPageChar;
    Font font;
    Font linkFont;
    int spaceWidth;
    int hyphenWidth;
    /**
     * Shared timer that runs RepeatTask instances while a key is held.
     */
    Timer repeatTimer;
    RepeatTask repeatTask;
    
    /**
     * Page bytes, rewritten in place by convertText; after that only the first textLength bytes
     * are meaningful.
     */
    byte[] text;
    int textLength;
    /**
     * Selected link, highlighted by paint and followed by FIRE; holds the sentinel tags when none
     * is selected.
     */
    Tag currTag;
    /**
     * Sentinel head of the circular list of links in text order; its beg and end are -1, so no
     * text position ever falls inside it.
     */
    Tag tags;
    /**
     * Text offset of the first character on screen.
     */
    int currPagePos;
    /**
     * Offset just after the last character laid out by the last paint.
     */
    int currPageEnd;
    /**
     * Anchor name from a name attribute, mapped to the Integer text offset where it occurs.
     */
    Hashtable index;
    /**
     * Address of this page, used as the base for resolving relative links.
     */
    String url;

    final static int BACKGROUND_COLOR = 0xFFFFFF;
    final static int FOREGROUND_COLOR = 0x000000;
    final static int SLIDER_COLOR = 0x8080FF;
    final static int SLIDER_POS_COLOR = 0xFF0000;
    final static int VISITED_LINK_COLOR = 0x800040; 
    final static int LINK_COLOR = 0x0000FF; 
    final static int CURRENT_LINK_BACKGROUND_COLOR = 0x000000; 
    final static int CURRENT_LINK_FOREGROUND_COLOR = 0xFFFFFF; 
    /**
     * Minimum slider height in pixels, so a tiny share of the text still shows.
     */
    final static int MIN_SLIDER_LENGTH = 3;
     
    final static int REPEAT_DELAY = 1000; // milliseconds 
    final static int REPEAT_PERIOD = 100; // milliseconds 
     
    final static int OVERLAP = 1;
    final static int INDENTATION = 2; // number of spaces for paragraph alignment

    /**
     * Setup order matters. Full-screen mode is set first so getWidth and getHeight report the full
     * canvas. convertText runs before the link state is read and the browser caches the canvas.
     * The timer exists before the canvas is shown and can receive keys.
     */
    ReaderCanvas(String url, int position, byte[] text, int textLength, MobiBrowser browser) 
    { 
        setFullScreenMode(true);
        this.url = url;
        this.text = text;
        this.textLength = textLength;
        this.browser = browser;
        screenWidth  = getWidth()-1; // leave one column for slider
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        fontHeight = font.getHeight()-1; // leave one pixel between lines
        // Whole lines only; for example, a 320-pixel screen with a 13-pixel font gives 12-pixel
        // rows and 26 lines.
        screenLines = screenHeight/fontHeight;
        spaceWidth = font.charWidth(' ');
        hyphenWidth = font.charWidth(Locale.HYPHEN);
        // One extra slot holds the offset after the last line, which moveForward reads when
        // scrolling a full screen.
        linePos = new int[screenLines+1];
        prevPageChar = '\n';
        index = new Hashtable();
        tags = new Tag();
        convertText();
        currTag = tags;
        browser.cache(url, this);
        setPosition(position); 
        repeatTimer = new Timer();
        Display.getDisplay(browser).setCurrent(this);
    }

    /**
     * Tags that end a line. Each is matched against the lower-cased tag text, either exactly or as
     * a prefix followed by a space, so "p class=x" matches p but "pre" does not.
     */
    final static String[] breakTags = new String[] {
        "li",
        "br",
        "tr",
        "p",
        "h1",
        "h2",
        "h3",
        "hr",
        "/p",
        "/h1",
        "/h2",
        "/h3"
    };
    
    /**
     * Tags whose content, nested tags included, is dropped until the matching closing tag; nesting
     * is counted.
     */
    final static String[] skipTags = new String[] {
        "form",
        "script",
        "style"
    };
    
    // Translate HTML source to raw text
    void convertText()
    { 
        // Compacts in place: i reads the source and j writes the output, and no construct writes
        // more bytes than it consumes, so j never passes i. Link spans and anchors are recorded as
        // output offsets j.
        byte[] text = this.text;
        int textLength = this.textLength;
        // Depth counter, so nested skip tags need as many closing tags.
        int skipSection = 0; 
        int preformattedSection = 0; // preservation of space characters in <pre> section 
        int i, j, startTag;
        for (i = j = 0; i < textLength; i++) { 
            switch (text[i]) { 
              case '<':
                // Skips to the closing -->; adding 2 leaves i on the '>', so the loop increment
                // steps past it. An unterminated comment swallows the rest of the text.
                if (i+3 < textLength && text[i+1] == '!' && text[i+2] == '-' && text[i+3] == '-') { // comment
                    for (i += 4; i+3 < textLength && !(text[i] == '-' && text[i+1] == '-' && text[i+2] == '>'); i++); 
                    i += 2;
                    break; 
                }
                startTag = i+1;
                // Scans to '>' and restarts the tag at any '<' seen on the way, so bytes between a
                // stray '<' and the next real tag are consumed with it.
                while (++i < textLength && text[i] != '>') { 
                    if (text[i] == '<') { 
                        startTag = i+1;                        
                    }
                }
                // If no '>' follows, i equals textLength and the tag runs to the end of the text.
                String tag = new String(text, startTag, i-startTag);
				String tagLow = tag.toLowerCase(), tagStartLow;
				for (int t = 0; t < skipTags.length; t++) {
				    tagStartLow = skipTags[t];
				    if (tagLow.equals(tagStartLow) || (tagLow.startsWith(tagStartLow) && tagLow.charAt(tagStartLow.length()) == ' ')) {
				        skipSection++;
				        break;
				    }
				}
				// A closing skip tag only decrements while already inside a skipped section.
				if (skipSection > 0 && tagLow.startsWith("/")) {
				    tagStartLow = tagLow.substring(1);
				    for (int t = 0; t < skipTags.length; t++) {
				        if (tagStartLow.equals(skipTags[t])) {
				            skipSection--;
				            break;
				        }
				    }
			    }
				// While skipping, tags write nothing.
				if (skipSection > 0) {
                    break; // skip this section
                }
                // Nesting depth of pre; while it is positive, whitespace is kept.
                if (tagLow.startsWith("pre")) {
                    preformattedSection += 1;
                    break;
			    }
			    if (tagLow.startsWith("/pre")) {
			        preformattedSection -= 1;
			        break;
				}
                // Opens a link at the current output offset; its end stays -1 until a closing a
                // tag arrives.
                if (tagLow.startsWith("a href")) {
                    String url = getUrl(tag);
                    if (url.length() > 0 && !url.equals("#")) {  // don't include links to the same page
                        tags.link(new Tag(url, j));          
                    }
                    break;
                }
                // Anchors map their name to the output offset that FIRE uses for #name links.
                if (tagLow.startsWith("a name")) {
                    index.put(getUrl(tag), new Integer(j));
                    break;
                }
                // Closes the most recent link only if it is still open (end -1); a link with no
                // visible text is removed from the list.
                if (tagLow.equals("/a")) { 
                    if (tags.prev != tags && tags.prev.end < 0) { 
                        if (tags.prev.beg == j) { // ignore empty links
                            tags.prev.unlink(); 
                        } else { 
                            tags.prev.end = j;
                        }
                    }
                    break;
                }
				// For p, INDENTATION spaces are written and then a newline. Other break tags write
				// a newline only when the output is non-empty and does not already end in one, so
				// repeated breaks yield a single line break.
				for (int t = 0; t < breakTags.length; t++) {
				    tagStartLow = breakTags[t];
				    if (tagLow.equals(tagStartLow) || (tagLow.startsWith(tagStartLow) && tagLow.charAt(tagStartLow.length()) == ' ')) {
				        if (tagStartLow.equals("p")) {
				            for (int k = 0; k < INDENTATION; k++) {
				                text[j++] = ' ';
				            }
				        } else if (j == 0 || text[j-1] == '\n') {
				            break;
				        }
	                    text[j++] = '\n';
                        break;
				    }
			    }
                break;

              case ' ':
              case '\t':
              case '\n':
                if (skipSection != 0) { 
                    break;
                }
                // Inside pre each whitespace byte is kept, with newlines written as '\r' so paint
                // can tell them from block breaks.
                if (preformattedSection != 0) { 
                    text[j++] = (byte)(text[i] == '\n' ? '\r' : ' ');
                    break;
                }
                // Outside pre, runs of whitespace collapse to one space, and none is written at
                // the start of the output or after a break.
                if (j == 0 || text[j-1] == ' ' || text[j-1] == '\n') {
                    break;
                }
                text[j++] = ' ';
                break;
                    
              case '&':
                if (skipSection != 0) { 
                    break;
                }
                // An entity must end with ';' within the next seven bytes; for example, &nbsp;
                // fits, but a lone & followed by text does not.
                int endEntityPos = i + 8 < textLength ? i + 8 : textLength; 
                for (startTag = i + 1; startTag < endEntityPos && text[startTag] != ';'; startTag++);
                if (startTag < endEntityPos && text[startTag] == ';') { // distinguish &text; and spaces 
                    String entityLow = new String(text, i+1, startTag - i - 1).toLowerCase();
                    // i moves to the ';', so the entity is consumed even when it is unknown or
                    // malformed and nothing is written.
                    i = startTag;
                    char ch;
                    if (entityLow.equals("amp")) {
                        ch = '&';
                    } else if (entityLow.equals("quot")) {
                        ch = '"';
                    } else if (entityLow.equals("lt")) {
                        ch = '<';
                    } else if (entityLow.equals("gt")) {
                        ch = '>';
                    } else if(entityLow.equals("nbsp")) {
                        ch = ' ';
                    } else if (entityLow.startsWith("#")) {
                        try {
                            // Decimal codes only; the value is cast to byte below, keeping its low
                            // eight bits.
                            ch = (char)Integer.parseInt(entityLow.substring(1), 10);
                        } catch (NumberFormatException x) {
                            break;
                        }
                    } else { 
                        break;
                    }
                    text[j++] = (byte)ch;
                } else { 
                    // Without a ';' only the '&' is written, and the following bytes are processed
                    // as ordinary text.
                    text[j++] = (byte)'&'; // &...whitespace
                }
                break;

              default:
                if (skipSection != 0) { 
                    break; 
                }
                // Source '\r' bytes are dropped, so a '\r' in the output only marks a pre line
                // break.
                if (text[i] != '\r') {
                    text[j++] = text[i];
                }
            }
        }
        this.textLength = j;
    } 

    // Search the pattern after the current position,
    // comparing it with a cyclic buffer of the last read characters
    public boolean search(String pattern) { 
        // Case-insensitive match. The pattern must be non-empty; SearchForm trims and rejects
        // empty input before calling.
        char[] chars = pattern.toLowerCase().toCharArray();
        char prev = 0;
        int patLen = chars.length; 
        // Cyclic buffer of the last patLen characters read. j is the next slot to write, so right
        // after a write curr[j] holds the oldest character. Unfilled slots hold 0.
        char[] curr = new char[patLen];
        int j = 0;
        int k, l;
        // Reading starts at currPagePos + 1, so a match at the top of the screen is passed over
        // and a repeated search moves on to the next occurrence.
        int i = currPagePos; 

      outer:
        while (true) { 
            if (++i >= textLength) { 
                return false; // not found
            }
            char ch = Locale.getChar(text[i]);
            // Runs of spaces count as one, matching how paint shows them.
            if (ch == ' ' && prev == ' ') {
                continue;
            }
            prev = ch;
            if (j == patLen) { // cycle over the pattern 
                j = 0; 
            }
            curr[j++] = Character.toLowerCase(ch);
            // Compares the pattern with the buffer oldest first: curr[j..] then curr[0..j).
            // Example: pattern "ab" over "xab". After 'b' is stored, curr is {'b','a'} and j is 1,
            // so chars[0] is checked against curr[1]='a' and chars[1] against curr[0]='b'.
            for (l = 0, k = j; k < patLen; l++, k++) { 
                if (chars[l] != curr[k]) { 
                    continue outer;
                }
            } 
            for (k = 0; l < patLen; l++, k++) { 
                if (chars[l] != curr[k]) { 
                    continue outer;
                }
            } 
            break;                
        }                             
        // i is the last matched byte; the new top of the screen is patLen - 1 bytes before it. No
        // repaint happens here.
        setPosition(i - patLen + 1);
        return true;
    }    

    /**
     * Justifies a line by widening its inner spaces. Leading spaces are skipped. Each inner space
     * gets spaceToInsert / n extra spaces, and the remainder goes one each to the rightmost
     * spaces, walking back from the end. For example, 5 spaces over 2 gaps gives 2 to the left gap
     * and 3 to the right. A line with no inner space is left as is.
     */
    static void insertSpaces(StringBuffer buf, int spaceToInsert) {
        if (spaceToInsert > 0) { 
            int pos = 0, length = buf.length();
            while (buf.charAt(pos) == ' ') { // do not include leading spaces into overall count
                pos++; 
            }            
            int n = 0;
            while (++pos < length) { 
                if (buf.charAt(pos) == ' ') { 
                    n += 1;
                }
            }
            if (n != 0) { 
                int extraSpacePerWord = spaceToInsert/n;
                spaceToInsert = spaceToInsert % n;
                do { 
                    // Inserting at pos pushes the space and everything after it right, so the
                    // backward scan never meets the inserted spaces.
                    pos -= 1;
                    if (buf.charAt(pos) == ' ') { 
                        for (int i = 0; i < extraSpacePerWord; i++) { 
                            buf.insert(pos, ' ');
                        }
                        if (spaceToInsert != 0) { // distribute rest of spaces 
                            buf.insert(pos, ' ');
                            spaceToInsert -= 1;
                        }
                        if (--n == 0) {
                            break; // no more spaces to insert 
                        }
                    }
                } while (true);
            }
        }
    }

    /**
     * Characters after which a line may break without a hyphen.
     */
    private static boolean isSeparator(char ch) { 
        return ch == ' ' || ch == '!' || ch == '.' || ch == ',' || ch == ';' || ch == '?'
            || ch == '-' || ch == '+' || ch == '='|| ch == ')' || ch == '}' || ch == ']' 
            || ch == '\\' || ch == '/' || ch == ':' || ch == '>';            
    }
                                                    
    /**
     * Returns 0 past the end, which paint treats as the end of the text.
     */
    final char getChar(int i) { 
        return i < textLength ? Locale.getChar(text[i]) : 0;
    }

    /**
     * Called when the last character in buf made the line too wide. Shortens buf to a line that
     * fits and returns how many characters at the end of the original buf the caller must read
     * again. It first tries a break just before the overflowing character after a separator, then
     * the nearest earlier separator or hyphenation point, and otherwise drops only the overflowing
     * character.
     */
    int splitWord(StringBuffer buf, int lineWidth, boolean justifyText) { 
        int bufLen = buf.length();
        int lastCharPos = bufLen - 1;
        char ch = buf.charAt(lastCharPos);
        char prev = buf.charAt(lastCharPos-1);

        // Example: "see you" overflowing on 'y' deletes " y" and returns 1, so 'y' is read again
        // and the space is dropped.
        if (isSeparator(prev)) {
            if (prev == ' ') { 
                buf.delete(lastCharPos-1, bufLen);
                lineWidth -= (spaceWidth + font.charWidth(ch));
            } else { 
                buf.delete(lastCharPos, bufLen);
                lineWidth -= font.charWidth(ch);
            }
            if (justifyText) { 
                insertSpaces(buf, (screenWidth - lineWidth)/spaceWidth);
            }
            return 1;
        } 
        // Each step subtracts the width of ch, the character after pos, so lineWidth becomes the
        // width of buf up to pos.
        for (int pos = lastCharPos; --pos > 0; ch = prev, prev = buf.charAt(pos-1)) {
            lineWidth -= font.charWidth(ch);
            if (isSeparator(buf.charAt(pos-1))) {
                if (buf.charAt(pos-1) == ' ') { 
                    buf.delete(pos-1, bufLen);
                    lineWidth -= (spaceWidth + font.charWidth(prev));
                } else { 
                    buf.delete(pos, bufLen);
                    lineWidth -= font.charWidth(prev);
                }
                if (justifyText) { 
                    insertSpaces(buf, (screenWidth - lineWidth)/spaceWidth);
                }
                // Everything from pos on goes to the next line; a space just before pos is deleted
                // without being read again.
                return bufLen - pos;
            }
            // Hyphenation point between prev (at pos) and ch, requiring a letter two places after
            // pos. Allowed cases are vowel-vowel, vowel-consonant followed by a non-consonant, or
            // consonant-consonant. Example, if Locale counts a as a vowel and n as a consonant:
            // "banana" overflowing on its last letter becomes "bana-", and "na" is read again.
            if (pos + 2 < bufLen && Locale.isLetter(buf.charAt(pos+2))
                && ((Locale.isVowel(prev) && (Locale.isVowel(ch) 
                      || (Locale.isConsonant(ch) && !Locale.isConsonant(buf.charAt(pos+2)))))
                   || (Locale.isConsonant(prev) && Locale.isConsonant(ch))))
            {                 
                buf.delete(pos+1, bufLen);
                buf.insert(pos+1,Locale.HYPHEN);                                                                        
                lineWidth += hyphenWidth;
                if (justifyText) { 
                    insertSpaces(buf, (screenWidth - lineWidth)/spaceWidth);
                }
                return bufLen - pos - 1;
            }
        }
        // No break point: the word is cut, and only the overflowing character moves to the next
        // line.
        buf.deleteCharAt(bufLen-1);
        return 1;                        
    }

    private static String getUrl(String tag) { 
        String url = tag.substring(tag.indexOf('=') + 1).trim(); 
        if (url.startsWith("\"")) {  // skip all text after space not enclosed in double quotes 
            int closingQuote = url.indexOf('"', 1);
            url = closingQuote > 0 ? url.substring(1, closingQuote) : url.substring(1);
        } else { 
            int space = url.indexOf(' ');
            if (space >= 0) { 
                url = url.substring(0, space);
            }
        }
        // handle urls like 'add.php?url=http://..."
        int qm = url.indexOf('?');
        if (qm >= 0) { 
            String substr = url.substring(url.indexOf('=', qm) > 0 ? url.indexOf('=', qm) + 1 : qm+1); 
            if (substr.startsWith("http://")) { 
                return substr;
            }
        }
        return url;
    }

    /**
     * Lays out and draws the screen from currPagePos, then the slider. If the selected link is not
     * among those drawn but some link is visible, the whole layout runs a second time with the
     * first visible link selected, so that link is highlighted.
     */
    protected void paint(Graphics g)
    {  
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(g.getClipX(), g.getClipY(),
                   g.getClipWidth(), g.getClipHeight());
        
        boolean setCurrTag = false;
        do {         
            int pos = currPagePos;
            boolean isEof = false;
            int l, n, j, linkLength;
            // tag walks the link list in step with pos, skipping links that end at or before it.
            Tag tag = tags.next;
            Tag first = null;
            nLines = 0;
            // Stops after screenLines lines or at the end of the text; each line's start offset
            // goes to linePos.
            for (l = 0; !isEof && l < screenLines; l++)
            {
                linePos[l] = pos;
                nLines += 1;
                int lineWidth = 0;
                StringBuffer line = new StringBuffer();
                Tag head = null, tail = null;
                char ch;
                do {                     
                    ch = getChar(pos);
                    while (tag != tags && tag.end <= pos) { 
                        tag = tag.next;
                    }
                    if (pos >= tag.beg && pos < tag.end) {  // this character belongs to a tag 
                        if (head == null) { // first tag in the line 
                            if(currTag.end <= currPagePos) {
                                // current tag is above the screen
                                currTag = tag; // so select current
                            }
                            tail = tag;
                            head = tag;
                            // Offset in the line where the link starts. It is negative when the
                            // link began on an earlier line: a link starting 5 bytes before this
                            // line gives -5, and drawing then skips those 5.
                            tag.pos = line.length() - pos + tag.beg;                            
                        } else if (tag.beg == pos) { // next tag in the same line 
                            tail = tag;
                            tag.pos = line.length();
                        }
                    }
                    pos += 1;
                    if (ch == ' ') {
                        // j ends on the last non-space byte before this space, so pos - j - 1 is
                        // the length of the space run so far.
                        for (j = pos - 1; --j >= 0 && text[j] == ' ';); 
                        // Up to INDENTATION spaces at the start of the text or after a pre line
                        // break are kept as indentation.
                        if ((j < 0 || text[j] == '\r') && pos - j - 1 <= INDENTATION) { 
                            line.append(ch); // preserve paragraph indentation
                            lineWidth += spaceWidth;
                            continue;                            
                        }
                        // Only the first space of a run is shown.
                        if (j + 2 < pos) { 
                            continue; // remove sequences of spaces
                        }
                    } else if (ch == '\r') { 
                        // A pre line break followed by a space or another break ends the line.
                        // Otherwise it is shown as a space, joining the next line of pre text.
                        ch = '\n';
                        if (pos < textLength 
                            && (text[pos] == ' ' || text[pos] == '\r')) // check for preformatted section
                            {
                            break;
                        }
                        ch = ' ';
                    } else if (ch == 0) { 
                        isEof = true;
                        break;
                    } else if (ch == '\n') { 
                        break;
                    }
                    line.append(ch);
                    lineWidth += font.charWidth(ch);
                } while (lineWidth <= screenWidth); 
                if (lineWidth > screenWidth) { 
                    if (ch == ' ' || ch == '\n') { 
                        line.deleteCharAt(line.length()-1);
                        lineWidth -= spaceWidth;
                        // Lines holding links are not widened, because added spaces would move
                        // text away from the tag.pos offsets used to draw the links.
                        if (head == null) { // do not justify links 
                            insertSpaces(line, (screenWidth - lineWidth)/spaceWidth);
                        }
                    } else { 
                        // The characters splitWord pushes back are read again at the start of the
                        // next line.
                        pos -= splitWord(line, lineWidth, head == null);
                    }
                }
                String str = line.toString();
                n = str.length();

                g.setColor(FOREGROUND_COLOR);
                g.setFont(font);
                // The whole line is drawn plain first; links are then redrawn over it.
                g.drawString(str, 0, l*fontHeight, Graphics.TOP|Graphics.LEFT);

                if (head != null) { 
                    if (first == null) { 
                        first = head;
                    }
                    g.setFont(linkFont);
                    // Visits every link from head to tail; last is the link after tail.
                    Tag last = tail.next;
                    tail = head;
                    do {
                        linkLength = tail.end - tail.beg;
                        // A link continued from the previous line starts at column 0, with its
                        // length cut by the part already shown.
                        if ((j = tail.pos) < 0) { 
                            linkLength += j;
                            j = 0;
                        }
                        // A link starting past the end of the drawn string is skipped, and one
                        // running past it is clipped to n.
                        if (j < n) { 
                            if (j + linkLength > n) { 
                                linkLength = n - j;
                            }
                            if (tail == currTag) {
                                g.setColor(CURRENT_LINK_BACKGROUND_COLOR);
                                // Widths come from the plain font, so links line up with the text
                                // drawn beneath them.
                                g.fillRect(font.substringWidth(str, 0, j),
                                           l*fontHeight, 
                                           font.substringWidth(str, j, linkLength),
                                           fontHeight);
                                g.setColor(CURRENT_LINK_FOREGROUND_COLOR);
                                setCurrTag = true;
                            } else { 
                                // Same-page anchors and addresses found in browser.historyHash are
                                // shown as visited.
                                g.setColor(tail.url.startsWith("#") || browser.historyHash.get(tail.url) != null 
                                           ? VISITED_LINK_COLOR 
                                           : LINK_COLOR);
                            }
                            g.drawSubstring(str, j, linkLength,
                                            font.substringWidth(str, 0, j), l*fontHeight,
                                            Graphics.TOP|Graphics.LEFT);                        
                        }
                    } while ((tail = tail.next) != last);
                }
            }
            // These feed moveForward, RIGHT and the slider until the next paint.
            currPageEnd = pos;
            linePos[nLines] = pos;
            // The second pass runs at most once, because setCurrTag is true after it.
            if (setCurrTag || first == null) { 
                break;
            }
            setCurrTag = true;
            currTag = first;
        } while (true);
        
        if (textLength != 0) { 
            // Slider length and offset scale the screen's share of the text to the screen height.
            // Example: 320 pixels, 10000 bytes and a page spanning 2000 to 2500 give length 16 at
            // y 64.
            int sliderSize = screenHeight * (currPageEnd - currPagePos) / textLength;
		    if (sliderSize < MIN_SLIDER_LENGTH) { 
				sliderSize = MIN_SLIDER_LENGTH;
			}
			int sliderPos = screenHeight * currPagePos / textLength;
            g.setColor(SLIDER_COLOR);
            // Drawn in the column kept free by subtracting one from the width.
            g.drawLine(screenWidth, 0, screenWidth, screenHeight);
            g.setColor(SLIDER_POS_COLOR);
			g.drawLine(screenWidth, sliderPos, screenWidth, sliderPos + sliderSize);
        }
    }
        
    /**
     * Estimates where the screen should start to scroll back nLines lines. It walks back from
     * currPagePos summing character widths and counts a line at each '\n' and each time the width
     * passes screenWidth. Word wrapping is ignored, so the result only approximates paint's
     * layout. It stops at the start of the text.
     */
    void moveBackward(int nLines)
    { 
        int pos = currPagePos;
        int n = 0;
        char ch;

        prevPageChar = '\n';
        while (--pos >= 0 && nLines > 0)
        { 
            ch = getChar(pos);
            if (ch == '\n') { 
                n = 0;
                nLines -= 1;
                prevPageChar = '\n'; // to detect start of paragraph
            } else {
                n += font.charWidth(ch);
                if (n > screenWidth) { 
                    n = 0;
                    nLines -= 1;
                    prevPageChar = ' ';
                }
            }
        }
        // The loop has stepped one byte past the byte where the count ran out, so pos + 1 is that
        // byte; at the start of the text this gives 0.
        setPosition(pos + 1);
    }

    /**
     * Scrolls forward nLines lines of the last layout, at most a full screen, by jumping to the
     * start offset paint stored for that line; for example, 3 makes the fourth line the top. Does
     * nothing when the last paint ran out of text before filling the screen.
     */
    void moveForward(int nLines) 
    {         
        if (this.nLines == screenLines) { // only when the screen is filled up
            if (nLines > screenLines) {
                nLines = screenLines;
            }
            setPosition(linePos[nLines]);      
        }
    }
                   
    /**
     * Sets the top of the screen and reports it to the browser; it does not repaint by itself.
     */
    public void setPosition(int pos) {
        currPagePos = pos;
        browser.setCurrentPosition(pos);
    } 

    /**
     * Each press replaces any pending repeat with a task that calls keyAction after REPEAT_DELAY
     * and then every REPEAT_PERIOD while the key is held.
     */
    public void keyPressed(int code)
    {
        if (repeatTask != null) { 
            repeatTask.cancel();
        }
        repeatTask = new RepeatTask(this, code);
        repeatTimer.schedule(repeatTask, REPEAT_DELAY, REPEAT_PERIOD);
    }

    /**
     * On release the action runs once more and the repeat stops, so a quick press acts once, on
     * release.
     */
    public void keyReleased(int code)
    {
        if (repeatTask != null) { // the key was pressed on this page, not on the screen before it
            keyAction(code);
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Runs on the UI thread from keyReleased and on the timer thread from RepeatTask. Branches
     * that switch screens or hand navigation to the browser return without repainting this canvas.
     */
    private void keyAction(int code)
    { 
        switch (code) {
          case '0':
            new Menu(browser, this);
            return;
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            // Digit keys scroll forward that many lines.
            moveForward(code - '0');
            break;
          case '*':
            browser.backward();
            return;
          case '#':
            browser.forward();
            return;
          default: 
            switch (getGameAction(code)) { 
              // LEFT selects the previous link and scrolls to it if it starts above the screen;
              // with no previous link it scrolls back one line.
              case LEFT:
                if (currTag.prev != tags) { 
                    currTag = currTag.prev;
                    if (currTag.beg < currPagePos) {
                        setPosition(currTag.beg);
                    } 
                } else { 
                    moveBackward(1);
                }
                break;
              // RIGHT selects the next link and jumps to it if it starts below the screen; with no
              // next link it scrolls forward one line.
              case RIGHT:
                if (currTag.next != tags) { 
                    currTag = currTag.next; 
                    if (currTag.beg >= currPageEnd) { 
                        setPosition(currTag.beg);
                    }
                } else { 
                    moveForward(1);
                }
                break;
              case UP:
                moveBackward(screenLines);
                break;
              case DOWN:
                moveForward(screenLines);
                break;
              case FIRE:
                // FIRE does nothing when no link is selected.
                if (currTag != tags) { 
                    String url = currTag.url;
                    // Same-page anchors jump to the offset recorded in index; an unknown anchor
                    // does nothing.
                    if (url.startsWith("#")) {
                        Integer pos = (Integer)index.get(url.substring(1));
                        if (pos != null) { 
                            setPosition(pos.intValue());
                            break;
                        }
                        return;
                    }
                    if (!url.startsWith("http:")) {
                        if (url.startsWith("/")) { // relative URL
									url = MobiBrowser.getHost(this.url)+url;
                        } else {
									url = this.url.substring(0, Math.max(this.url.lastIndexOf('/'), MobiBrowser.getHost(this.url).length())) + '/' + url;
                        }
                    }                 
                    // The new page opens at position 0.
                    browser.load(url, 0);
                }                
                return;
              default:
                return;
            }
        }
        repaint();
    }

    /**
     * Timer task that repeats the held key's action.
     */
    static class RepeatTask extends TimerTask
    {
        private final ReaderCanvas canvas;
        int keyCode;

        RepeatTask(ReaderCanvas canvas, int keyCode) {
            this.canvas = canvas;
            this.keyCode = keyCode;
        } 

        public void run() { 
            canvas.keyAction(keyCode);
        }
    }
    
    /**
     * A link span [beg, end) in converted-text offsets, kept in a circular doubly linked list
     * headed by a sentinel.
     */
    static class Tag
    { 
        Tag next; // circular lists are used
        Tag prev;
        String url;
        int beg;
        int end;
        int pos; // position of the tag in the line being painted
        
        /**
         * Inserts tag just before this node; called on the sentinel, it appends to the end of the
         * list.
         */
        void link(Tag tag) { 
            prev.next = tag;
            tag.next = this;
            tag.prev = prev;
            prev = tag;
        }

        /**
         * Detaches this node from its neighbours; its own next and prev still point into the list.
         */
        void unlink() {
            next.prev = prev;
            prev.next = next;
        }

        Tag(String url, int beg) { 
            this.url = url;
            this.beg = beg;
            // end -1 marks the link as open until convertText sees the closing a tag.
            this.end = -1;
        }

        Tag() {
            // Sentinel linked to itself, so an empty list has tags.next == tags.
            next = prev = this;
            beg = end = -1;
        }
    }
}
