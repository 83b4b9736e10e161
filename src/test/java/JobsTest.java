/*
 * Runs end-to-end tests of the browser MIDlet. Each test starts a Phone on a memory or file record
 * store, drives screens through menu choices, commands and key presses, and then checks three
 * things: the current screen, the decoded page text and the request lines logged by the stub
 * server. The @After hook releases any held connections before quitting, so a test that stops
 * inside hold() does not leave the proxy port pointing at a closed gate. Tests that check
 * persistence wipe the emulator's home directory first, then quit and start again on the file
 * store to see what survived.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

// One test for each job, driven as a phone user would, in MicroEmulator against the web stand-in
public class JobsTest {
    /**
     * Full addresses, which awaitPage compares with ReaderCanvas.url; open() adds the scheme to
     * typed addresses, so these constants carry it too.
     */
    static final String RBC = "http://www.rbc.ru/index.html";
    static final String NEWS = "http://www.rbc.ru/news.html";
    static final String LIB = "http://www.lib.ru/index.html";
    static final String TOLSTOJ = "http://www.lib.ru/PROZA/TOLSTOJ/vojna_i_mir_tom_pervyj_chast_pervaja.html";

    /**
     * Set by start() so quit() can close whichever instance is running; quitApp clears it after
     * the MIDlet has exited on its own.
     */
    Phone phone;

    Phone start(String rms) throws Exception {
        return phone = new Phone(rms);
    }

    @After
    public void quit() throws Exception {
        // Release comes first: it points the proxy back at the stub and opens the gate latch, so
        // threads parked by hold() can finish before the MIDlet is quit.
        Phone.release();
        if (phone != null) phone.quit();
    }

    // A file record store in a home of its own, empty at the first start
    static String emptyFileStore() {
        // Removes the emulator's directory under the user's home so the file record store starts
        // with no data; the returned name is what Phone passes as --rms.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return "file";
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there and
        // delete() handles the leaf; a failed delete is ignored.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Linear search by name through the browser's bookmark vector; returns the first match, or
     * null when no bookmark has that name.
     */
    Bookmark bookmark(String name) {
        for (int i = 0; i < phone.browser.bookmarks.size(); i++) {
            Bookmark bm = (Bookmark)phone.browser.bookmarks.elementAt(i);
            if (bm.name.equals(name)) return bm;
        }
        return null;
    }

    /**
     * Waits for an Alert to become current and returns its message; if none appears in time,
     * await's cast or the getString call fails with an exception.
     */
    String alertText() throws InterruptedException {
        return phone.await(Alert.class).getString();
    }

    // Paints the page: is a link drawn selected, on a black bar longer than any stroke of a letter?
    static boolean linkSelected(ReaderCanvas page) {
        // Renders the canvas into an off-screen image of its own size and reads every pixel back
        // as ARGB.
        int w = page.getWidth(), h = page.getHeight();
        Image screen = Image.createImage(w, h);
        page.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int run = 0;
        // Counts consecutive pure black pixels, with alpha masked off. The count resets at column
        // 0 of each row, so a run never wraps from one row into the next. The loop stops as soon
        // as the run passes 20. For example, with w = 100, a bar from x = 10 to x = 30 reaches 21
        // at x = 30.
        for (int i = 0; i < rgb.length && run <= 20; i++) run = i % w != 0 && (rgb[i] & 0xFFFFFF) == 0 ? run + 1 : 0;
        return run > 20;
    }

    @Test
    public void openAddress() throws Exception {
        start("memory");
        ReaderCanvas page = phone.open("www.rbc.ru/news.html");
        assertEquals(NEWS, page.url);
        assertTrue(Phone.text(page).contains("Центральный банк сохранил ключевую ставку"));
        // The logged request line carries the absolute address, in the form sent to a proxy.
        assertTrue(Phone.requests.contains("GET " + NEWS + " HTTP/1.1"));

        // Item 1 of the page menu is the address form; submitting it empty must leave the form
        // current and send nothing, so the count stays at the one request made by opening.
        phone.choose(phone.menu(page), 1);
        UrlForm form = phone.await(UrlForm.class);
        form.url.setString("");
        phone.command(MobiBrowser.GOTO_CMD);
        assertSame(form, phone.settled());
        assertEquals(1, Phone.requests.size());
    }

    @Test
    public void readPage() throws Exception {
        start("memory");
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        String text = Phone.text(page);
        // Content that the converter drops must be absent, while the characters produced by
        // decoding entities must be present.
        assertFalse(text.contains("скрипт"));
        assertFalse(text.contains("font-family"));
        assertFalse(text.contains("шапка"));
        assertTrue(text.contains("Компании & рынки: индекс <РТС> вырос"));
        assertTrue(text.contains("\"голубые фишки\""));
        assertTrue(text.contains("бумаги металлургов"));
        assertTrue(text.contains("Слово 'кавычка' взято"));

        // linePos maps line numbers to text offsets. DOWN scrolls one full screen, so it lands on
        // the offset of line screenLines. UP returns to 0, and key '3' moves three lines down from
        // the top, to linePos[3].
        int nextScreen = page.linePos[page.screenLines];
        phone.gameKey(page, Canvas.DOWN);
        assertEquals(nextScreen, page.currPagePos);
        phone.gameKey(page, Canvas.UP);
        assertEquals(0, page.currPagePos);
        int third = page.linePos[3];
        phone.key(page, '3');
        assertEquals(third, page.currPagePos);
    }

    @Test
    public void followLinks() throws Exception {
        start("memory");
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        // The first link is selected as soon as the page loads; RIGHT steps to the next link and
        // FIRE follows it.
        assertEquals("#market", page.currTag.url);
        phone.gameKey(page, Canvas.RIGHT);
        assertEquals("news.html", page.currTag.url);
        phone.gameKey(page, Canvas.FIRE);
        ReaderCanvas news = phone.awaitPage(NEWS);

        phone.gameKey(news, Canvas.RIGHT);
        assertEquals("/index.html", news.currTag.url);
        phone.gameKey(news, Canvas.FIRE);
        // Following the link back gives the very same canvas object rather than a new one.
        assertSame(page, phone.awaitPage(RBC));
        // LEFT steps back to the in-page anchor link; following it scrolls this page so the
        // anchor's text comes first.
        phone.gameKey(page, Canvas.LEFT);
        phone.gameKey(page, Canvas.FIRE);
        assertTrue(Phone.text(page).substring(page.currPagePos).trim().startsWith("Обзор рынков"));

        // After the jump, the selected link is the library's front page.
        assertEquals(LIB, page.currTag.url);
        phone.gameKey(page, Canvas.FIRE);
        ReaderCanvas lib = phone.awaitPage(LIB);
        // The library page draws its selected link as a black bar, while the novel page must show
        // no such bar.
        assertTrue(linkSelected(lib));
        assertEquals("/PROZA/", lib.currTag.url);
        phone.gameKey(lib, Canvas.FIRE);
        ReaderCanvas proza = phone.awaitPage("http://www.lib.ru/PROZA/");
        phone.gameKey(proza, Canvas.FIRE);
        assertFalse(linkSelected(phone.awaitPage(TOLSTOJ)));
    }

    @Test
    public void backAndForward() throws Exception {
        start("memory");
        ReaderCanvas rbc = phone.open("www.rbc.ru/index.html");
        ReaderCanvas news = phone.open("www.rbc.ru/news.html");
        // Menu items 3 and 4 act as back and forward, and the keys '*' and '#' do the same from
        // the keypad.
        phone.choose(phone.menu(news), 3);
        assertSame(rbc, phone.awaitPage(RBC));
        // The centre key that chose the menu item is released on the page; that release must
        // neither follow a link nor move the page, which stays at 0.
        rbc.keyReleased(rbc.getKeyCode(Canvas.FIRE)); // the centre key that chose Назад
        assertEquals(0, rbc.currPagePos);
        phone.choose(phone.menu(rbc), 4);
        assertSame(news, phone.awaitPage(NEWS));
        phone.key(news, '*');
        assertSame(rbc, phone.awaitPage(RBC));
        phone.key(rbc, '#');
        assertSame(news, phone.awaitPage(NEWS));
    }

    @Test
    public void history() throws Exception {
        start("memory");
        ReaderCanvas rbc = phone.open("www.rbc.ru/index.html");
        ReaderCanvas news = phone.open("www.rbc.ru/news.html");
        // Item 2 is the history list, newest first, with addresses shown without the scheme;
        // choosing a row brings back the same canvas object.
        phone.choose(phone.menu(news), 2);
        HistoryList list = phone.await(HistoryList.class);
        assertEquals(2, list.size());
        assertEquals("www.rbc.ru/news.html", list.getString(0));
        assertEquals("www.rbc.ru/index.html", list.getString(1));
        phone.choose(list, 1);
        assertSame(rbc, phone.awaitPage(RBC));
    }

    @Test
    public void bookmarks() throws Exception {
        // The file store starts empty, so the list holds the two built-in bookmarks plus the
        // last-position bookmark that appears once a page has opened.
        start(emptyFileStore());
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        phone.gameKey(page, Canvas.DOWN);
        int pos = page.currPagePos;
        phone.choose(phone.menu(page), 0);
        BookmarkList list = phone.await(BookmarkList.class);
        assertEquals(3, list.size());

        // The add form proposes the address without its scheme as the name; a blank name, even a
        // single space, raises an alert and adds nothing.
        phone.command(MobiBrowser.ADD_CMD);
        AddBookmarkForm add = phone.await(AddBookmarkForm.class);
        assertEquals("www.rbc.ru/index.html", add.name.getString());
        add.name.setString(" ");
        add.commandAction(MobiBrowser.ADD_CMD, add);
        assertEquals("Имя закладки не может быть пустым", alertText());
        assertEquals(3, phone.browser.bookmarks.size());
        // The alert may now be current, so the command is sent straight to the form's listener
        // instead of going through phone.command.
        add.name.setString("Рынки");
        add.commandAction(MobiBrowser.ADD_CMD, add);
        assertSame(list, phone.shows(list));
        // The new bookmark is appended at index 3, after the three existing ones.
        assertEquals("Рынки", list.getString(3));

        // Index 1 is the built-in library bookmark; renaming it to an empty name alerts and keeps
        // the old name.
        list.setSelectedIndex(1, true);
        phone.command(MobiBrowser.RENAME_CMD);
        EditBookmarkForm edit = phone.await(EditBookmarkForm.class);
        edit.name.setString("");
        edit.commandAction(MobiBrowser.RENAME_CMD, edit);
        assertEquals("Имя закладки не может быть пустым", alertText());
        assertEquals("lib.ru", list.getString(1));
        edit.name.setString("Библиотека");
        edit.commandAction(MobiBrowser.RENAME_CMD, edit);
        assertEquals("Библиотека", list.getString(1));

        // Removing index 0 drops the list from four bookmarks to three, and the renamed bookmark
        // moves to the top.
        list.setSelectedIndex(0, true);
        list.commandAction(MobiBrowser.REMOVE_CMD, list);
        assertEquals(3, list.size());
        assertEquals("Библиотека", list.getString(0));

        // Quitting and restarting on the same file store checks that names, order and positions
        // persisted.
        phone.quit();
        start("file");
        phone.choose(phone.await(Menu.class), 0);
        list = phone.await(BookmarkList.class);
        assertEquals(3, list.size());
        assertEquals("Библиотека", list.getString(0));
        assertEquals("Последняя", list.getString(1));
        assertEquals("Рынки", list.getString(2));
        list.setSelectedIndex(2, true);
        phone.command(MobiBrowser.GOTO_CMD);
        // Going to the saved bookmark restores the scroll position captured when it was added.
        assertEquals(pos, phone.awaitPage(RBC).currPagePos);

        phone.gameKey(phone.open("www.lib.ru/PROZA/"), Canvas.FIRE);
        phone.choose(phone.menu(phone.awaitPage(TOLSTOJ)), 0);
        phone.await(BookmarkList.class);
        phone.command(MobiBrowser.ADD_CMD);
        add = phone.await(AddBookmarkForm.class);
        // The proposed name is the address cut to MAX_BOOKMARK_LENGTH characters after the
        // 7-character scheme prefix, while the stored url stays whole.
        String name = TOLSTOJ.substring(7, 7 + AddBookmarkForm.MAX_BOOKMARK_LENGTH);
        assertEquals(name, add.name.getString());
        add.commandAction(MobiBrowser.ADD_CMD, add);
        assertEquals(TOLSTOJ, bookmark(name).url);
    }

    @Test
    public void lastPosition() throws Exception {
        start(emptyFileStore());
        // Opening a page points the last-position bookmark at that address, and scrolling updates
        // its pos; the count stays at three, so the bookmark is replaced rather than added again.
        phone.open("www.rbc.ru/news.html");
        assertEquals(NEWS, bookmark("Последняя").url);
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        phone.gameKey(page, Canvas.DOWN);
        assertEquals(RBC, bookmark("Последняя").url);
        assertEquals(page.currPagePos, bookmark("Последняя").pos);
        assertEquals(3, phone.browser.bookmarks.size());

        int pos = page.currPagePos;
        // After a restart on the file store, the last position reads back with the same address
        // and offset.
        phone.quit();
        start("file");
        assertEquals(RBC, bookmark("Последняя").url);
        assertEquals(pos, bookmark("Последняя").pos);
    }

    @Test
    public void searchInPage() throws Exception {
        start("memory");
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        // Item 9 of the page menu opens the search form; an empty pattern leaves the form current.
        phone.choose(phone.menu(page), 9);
        SearchForm form = phone.await(SearchForm.class);
        form.pattern.setString("");
        phone.command(MobiBrowser.SEARCH_CMD);
        assertSame(form, phone.settled());

        form.pattern.setString("Атлантида");
        phone.command(MobiBrowser.SEARCH_CMD);
        assertEquals("Подстрока не найдена", alertText());
        // A miss shows the not-found alert and leaves the page at 0.
        assertEquals(0, page.currPagePos);

        // Matching ignores case, and the punctuation in the pattern must match as well; the page
        // then moves to where the match begins.
        form.pattern.setString("«деньги» № 5 —");
        form.commandAction(MobiBrowser.SEARCH_CMD, form);
        assertSame(page, phone.shows(page));
        assertTrue(Phone.text(page).substring(page.currPagePos).startsWith("«Деньги»"));

        form.pattern.setString("брент");
        form.commandAction(MobiBrowser.SEARCH_CMD, form);
        assertSame(page, phone.shows(page));
        assertTrue(Phone.text(page).substring(page.currPagePos).startsWith("Брент"));
    }

    @Test
    public void webSearch() throws Exception {
        start("memory");
        // Item 5 of the main menu is web search; a blank query is refused and the form stays
        // current.
        phone.choose(phone.await(Menu.class), 5);
        WebSearchForm form = phone.await(WebSearchForm.class);
        form.query.setString(" ");
        phone.command(MobiBrowser.SEARCH_CMD);
        assertSame(form, phone.settled());

        // The expected address carries the encoded query together with the chosen scope.
        String query = "www.google.com/search?hl=ru&q=%d0%bc%d0%b8%d1%80&lr=lang_ru";
        form.query.setString("мир");
        form.scope.setSelectedIndex(1, true);
        // hold() parks the new connection so the connect form stays up long enough to check its
        // title and ticker; release() then lets the request reach the stub.
        Phone.hold();
        phone.command(MobiBrowser.SEARCH_CMD);
        ConnectForm connect = phone.await(ConnectForm.class);
        assertEquals(query, connect.getTitle());
        assertEquals("Установка соединения с " + query, connect.getTicker().getString());
        Phone.release();
        ReaderCanvas results = phone.awaitPage("http://" + query);
        assertTrue(Phone.requests.contains("GET http://" + query + " HTTP/1.1"));
        assertTrue(Phone.text(results).contains("Библиотека Максима Мошкова"));
        // tags is the head of a ring, so tags.next is the first link on the results page.
        assertEquals(LIB, results.tags.next.url);
    }

    @Test
    public void refresh() throws Exception {
        start("memory");
        ReaderCanvas page = phone.open("www.rbc.ru/index.html");
        // Item 8 reloads the page: a new canvas replaces the old one, and the stub sees a second,
        // identical request line.
        phone.choose(phone.menu(page), 8);
        assertNotSame(page, phone.awaitPage(RBC));
        assertEquals(2, Phone.requests.size());
        assertEquals(Phone.requests.get(0), Phone.requests.get(1));
    }

    @Test
    public void pageCache() throws Exception {
        start("memory");
        // The typed address becomes the same full address as bookmark 0, so choosing that bookmark
        // later returns this canvas without a new request.
        ReaderCanvas rbc = phone.open("www.rbc.ru");
        phone.open("www.rbc.ru/news.html");
        phone.choose(phone.menu((ReaderCanvas)phone.current()), 0);
        phone.choose(phone.await(BookmarkList.class), 0);
        assertSame(rbc, phone.awaitPage("http://www.rbc.ru"));
        assertEquals(2, Phone.requests.size());

        // With the two-page cache seen in RulesTest, the library page evicts the news page, which
        // was used less recently. Reopening the news page then costs a fourth request.
        phone.open("www.lib.ru/index.html");
        phone.open("www.rbc.ru/news.html");
        assertEquals(4, Phone.requests.size());
    }

    @Test
    public void stopAndFailure() throws Exception {
        start("memory");
        phone.choose(phone.await(Menu.class), 1);
        phone.await(UrlForm.class).url.setString("www.rbc.ru/news.html");
        Phone.hold();
        phone.command(MobiBrowser.GOTO_CMD);
        ConnectForm connect = phone.await(ConnectForm.class);
        // Waits until the browser's connection has actually reached the gate, so STOP interrupts a
        // load that is really in progress.
        Phone.held.await();
        phone.command(MobiBrowser.STOP_CMD);
        // drop() closes the parked sockets and releases the gate, so the loader thread sees a
        // broken connection; join waits at most five seconds before the test checks that the main
        // menu is back.
        Phone.drop();
        connect.thread.join(5000);
        assertSame(phone.browser.menu, phone.settled());

        phone.choose(phone.browser.menu, 1);
        phone.await(UrlForm.class).url.setString("www.rbc.ru/missing.html");
        phone.command(MobiBrowser.GOTO_CMD);
        // An address the stub does not serve ends in the broken-connection alert rather than in a
        // page.
        assertEquals("Соединение разорвано", alertText());
    }

    @Test
    public void help() throws Exception {
        start("memory");
        Menu menu = phone.await(Menu.class);
        // Item 6 is help; its first item lists the control keys, and BACK returns to the same menu
        // object.
        phone.choose(menu, 6);
        HelpForm help = phone.await(HelpForm.class);
        String keys = ((StringItem)help.get(0)).getText();
        assertTrue(keys.startsWith("Управляющие клавиши:"));
        assertTrue(keys.contains("1-9 на N строк вперёд"));
        phone.command(MobiBrowser.BACK_CMD);
        assertSame(menu, phone.shows(menu));
    }

    @Test
    public void quitApp() throws Exception {
        start("memory");
        // Item 7 exits. The store field is cleared at once, then the loop waits up to about five
        // seconds (200 × 25 ms) for the emulator to drop the MIDlet. phone is set to null so the
        // @After hook does not quit it a second time.
        phone.choose(phone.await(Menu.class), 7);
        assertNull(phone.browser.store);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == phone.browser; i++) Thread.sleep(25);
        assertNotSame(phone.browser, MIDletBridge.getCurrentMIDlet());
        phone = null;
    }
}
