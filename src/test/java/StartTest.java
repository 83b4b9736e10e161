/*
 * Starts the browser on a memory store and checks the main menu's title, its eight items with
 * their first and last labels, and the two built-in bookmarks with their names and addresses,
 * quitting in finally even when an assertion fails.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsMainMenuAndPredefinedBookmarks() throws Exception {
        Phone phone = new Phone();
        try {
            Menu menu = phone.await(Menu.class);
            assertEquals("Главное меню", menu.getTitle());
            assertEquals(8, menu.size());
            assertEquals("Закладки", menu.getString(0));
            assertEquals("Выход", menu.getString(7));
            assertEquals(2, phone.browser.bookmarks.size());
            Bookmark rbc = (Bookmark)phone.browser.bookmarks.elementAt(0);
            Bookmark lib = (Bookmark)phone.browser.bookmarks.elementAt(1);
            assertEquals("RBC", rbc.name);
            assertEquals("http://www.rbc.ru", rbc.url);
            assertEquals("lib.ru", lib.name);
            assertEquals("http://www.lib.ru", lib.url);
        } finally {
            phone.quit();
        }
    }
}
