/*
 * Unit-level checks of the browser's HTML-to-text conversion, word splitting and justification,
 * bookmark packing and equality, page cache eviction and in-page search. Each check runs on a
 * ReaderCanvas built straight from a string encoded as windows-1251. A fresh Phone, waited on
 * until its main menu shows, is made before each test and quit after, because the canvas takes the
 * running browser. Building a page also enters it into the browser's cache, which the cache tests
 * rely on.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The rules the jobs rest on, on pages made by the browser's own ReaderCanvas inside the host
public class RulesTest {
    Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.await(Menu.class);
    }

    @After
    public void quit() {
        phone.quit();
    }

    ReaderCanvas page(String url, String html) throws Exception {
        // Encodes with windows-1251, the same charset Phone.text reads back, and builds the page
        // at position 0.
        byte[] data = html.getBytes("windows-1251");
        return new ReaderCanvas(url, 0, data, data.length, phone.browser);
    }

    ReaderCanvas page(String html) throws Exception {
        return page("http://www.rbc.ru/a.html", html);
    }

    static String text(ReaderCanvas page) throws Exception {
        return Phone.text(page);
    }

    @Test
    public void convertTextBreaksLinesAndDropsCommentsAndSkippedSections() throws Exception {
        // br, p and h1 tags in either case break lines, and a comment vanishes along with the tag
        // inside it.
        assertEquals("ab\nc\nd\ne  \nf\ng\n", text(page("a<!-- <p> x -->b<br>c<BR><br>d</p>e<p>f<h1>g</h1>")));
        // script, style and form sections are skipped whole, including tags inside them, while an
        // unknown tag such as scripts is just dropped.
        assertEquals("v w", text(page("<script>s<b>x</b></script><STYLE type=x>t</style><form action=q>u</form>v <scripts>w")));
        // Inside pre, spacing is kept and the newline becomes \r; outside it, runs of whitespace
        // collapse to one space.
        assertEquals("a  b\rc x y", text(page("<pre>a  b\nc</pre> x  \n\t y")));
    }

    @Test
    public void convertTextDecodesEntities() throws Exception {
        // Named entities decode regardless of case, &nbsp; gives a space and &#39; decodes by
        // number. An unknown named entity is dropped, while a bare & and an unterminated &amp stay
        // as written.
        assertEquals("&<>\" 'x& y&amp", text(page("&amp;&LT;&gt;&quot;&nbsp;&#39;&foo;x& y&amp")));
    }

    @Test
    public void convertTextCollectsLinksAndAnchors() throws Exception {
        ReaderCanvas page = page("<a href=\"x y.html\" target=_b>L</a><a href=go.php?url=http://z.ru/p>M</a>"
            + "<a href=q.html title=t>N</a><a href=\"#\">O</a><a href=e.html></a><a name=top>P</a><a name=\"bot\"></a>");
        // Link text stays in the page text. tags keeps each link's href and text range, and a
        // redirect link with url= stores the address after it. Links with href="#" or with no text
        // are not kept, and a name anchor maps to the text offset where it stands.
        assertEquals("LMNOP", text(page));
        ReaderCanvas.Tag tag = page.tags.next;
        assertEquals("x y.html", tag.url);
        assertEquals(0, tag.beg);
        assertEquals(1, tag.end);
        assertEquals("http://z.ru/p", (tag = tag.next).url);
        assertEquals("q.html", (tag = tag.next).url);
        // The links form a ring through the head node page.tags.
        assertSame(page.tags, tag.next);
        assertEquals(Integer.valueOf(4), page.index.get("top"));
        assertEquals(Integer.valueOf(5), page.index.get("bot"));
    }

    @Test
    public void splitWordHyphenatesBetweenSyllablesOrBreaksAtSeparator() throws Exception {
        ReaderCanvas page = page("x");
        String[][] cases = {
            {"ab молоко", "ab моло-", "2"},
            {"ab привет", "ab при-", "3"},
            {"ab встречают", "ab встреча-", "2"},
            {"ab здравствуйте", "ab здравствуй-", "2"},
            {"ab cd", "ab", "2"},
            {"abc.d", "abc.", "1"},
            {"ab, c", "ab,", "1"},
        };
        for (String[] c : cases) {
            StringBuffer line = new StringBuffer(c[0]);
            // Each case passes the full width of its line; the line is cut and the return value
            // counts the characters moved to the next line. Russian words hyphenate at a syllable
            // boundary, other lines break at a space or after punctuation, e.g. "ab молоко" keeps
            // "ab моло-" and returns 2.
            int back = page.splitWord(line, page.font.stringWidth(c[0]), false);
            assertEquals(c[0], c[1], line.toString());
            assertEquals(c[0], Integer.parseInt(c[2]), back);
        }
        StringBuffer line = new StringBuffer("один два три четыре пять шесть семь");
        // With the last argument true, the line is also justified: with extra spaces collapsed it
        // reads as the hyphenated line, and less than one space width is left free.
        page.splitWord(line, page.font.stringWidth(line.toString()), true);
        assertEquals("один два три четыре пять шесть се-", line.toString().replaceAll(" +", " "));
        assertTrue(page.screenWidth - page.font.stringWidth(line.toString()) < page.spaceWidth);
    }

    @Test
    public void insertSpacesJustifiesBetweenWordsOnly() {
        StringBuffer line = new StringBuffer("a b c");
        // Spaces go only into existing gaps between words, with more going to the later gap: three
        // over two gaps gives one and two. Leading spaces are untouched, and a single word stays
        // as it is.
        ReaderCanvas.insertSpaces(line, 3);
        assertEquals("a  b   c", line.toString());
        line = new StringBuffer("  a b");
        ReaderCanvas.insertSpaces(line, 2);
        assertEquals("  a   b", line.toString());
        line = new StringBuffer("ab");
        ReaderCanvas.insertSpaces(line, 2);
        assertEquals("ab", line.toString());
    }

    @Test
    public void bookmarkPacksAndMatchesByNameAndUrlButLastByName() {
        // A position of -70000, below the 16-bit range, must survive pack(); the id comes from the
        // constructor, not from the packed bytes.
        Bookmark bm = new Bookmark(-70000, "Новости ёж", "http://www.rbc.ru/news.html");
        Bookmark copy = new Bookmark(7, bm.pack());
        assertEquals(7, copy.id);
        assertEquals(-70000, copy.pos);
        assertEquals("Новости ёж", copy.name);
        assertEquals("http://www.rbc.ru/news.html", copy.url);

        // Equality ignores id and compares name and url, except that two last-position bookmarks
        // match by name alone.
        assertTrue(new Bookmark(1, "A", "http://a").equals(new Bookmark(2, "A", "http://a")));
        assertFalse(new Bookmark(1, "A", "http://a").equals(new Bookmark(1, "A", "http://b")));
        assertFalse(new Bookmark(1, "A", "http://a").equals(new Bookmark(1, "B", "http://a")));
        assertTrue(new Bookmark(1, Locale.LAST, "http://a").equals(new Bookmark(2, Locale.LAST, "http://b")));
    }

    @Test
    public void cacheEvictsLeastRecentlyUsedPage() throws Exception {
        MobiBrowser browser = phone.browser;
        // Each page() call enters the cache; loading a shows it and marks it as recently used, so
        // adding c evicts b and the page count stays at two.
        ReaderCanvas a = page("http://a/", "a");
        page("http://b/", "b");
        browser.load("http://a/", 0);
        assertSame(a, phone.shows(a));
        page("http://c/", "c");
        assertNotNull(browser.cacheHash.get("http://a/"));
        assertNull(browser.cacheHash.get("http://b/"));
        assertNotNull(browser.cacheHash.get("http://c/"));
        assertEquals(2, browser.cacheUsedPages);
    }

    @Test
    public void cacheEvictsByBytes() throws Exception {
        MobiBrowser browser = phone.browser;
        // The page limit is raised to 10 so only bytes decide. 60+30+50 = 140 exceeds 100, so a
        // goes, leaving 80. Adding 90 makes 170, so b and then c go, leaving d alone at 90.
        browser.cacheSizePages = 10;
        browser.cacheSizeBytes = 100;
        page("http://a/", new String(new char[60]).replace('\0', 'a'));
        page("http://b/", new String(new char[30]).replace('\0', 'b'));
        page("http://c/", new String(new char[50]).replace('\0', 'c'));
        assertNull(browser.cacheHash.get("http://a/"));
        assertEquals(80, browser.cacheUsedBytes);
        page("http://d/", new String(new char[90]).replace('\0', 'd'));
        assertEquals(1, browser.cacheHash.size());
        assertNotNull(browser.cacheHash.get("http://d/"));
        assertEquals(90, browser.cacheUsedBytes);
        assertEquals(1, browser.cacheUsedPages);
    }

    @Test
    public void searchFindsAfterCurrentPositionIgnoringCase() throws Exception {
        // Search starts past the current position and ignores case: "и кот" is found at 4, then
        // "кот" at 6 and at 11; a fourth search fails and leaves the position at 11.
        ReaderCanvas page = page("Кот и кот, КОТ мяу");
        assertTrue(page.search("и кот"));
        assertEquals(4, page.currPagePos);
        assertTrue(page.search("кот"));
        assertEquals(6, page.currPagePos);
        assertTrue(page.search("кот"));
        assertEquals(11, page.currPagePos);
        assertFalse(page.search("кот"));
        assertEquals(11, page.currPagePos);
    }
}
