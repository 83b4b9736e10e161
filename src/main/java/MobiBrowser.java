/*
 * A MIDP browser application that keeps bookmarks in a record store, a doubly linked history of
 * visited pages, and an LRU cache of rendered ReaderCanvas pages. load shows a cached canvas when
 * one exists and otherwise hands the URL to ConnectForm, while cache is called with a freshly
 * rendered canvas to append a History node and insert or refresh its cache entry. forward and
 * backward walk the History links and reload through load. Bookmarks live both in the bookmarks
 * vector and in the store, each carrying its record id. The constructor builds the cache sentinel
 * and opens the store before startApp creates the Menu.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class MobiBrowser extends MIDlet { 
    static final Command BACK_CMD = new Command(Locale.BACK, Command.BACK, 1);
    static final Command STOP_CMD = new Command(Locale.STOP, Command.BACK, 1);
    static final Command QUIT_CMD = new Command(Locale.QUIT, Command.CANCEL, 2);
    static final Command GOTO_CMD = new Command(Locale.GOTO, Command.SCREEN, 1);
    static final Command ADD_CMD = new Command(Locale.ADD, Command.SCREEN, 2);
    static final Command RENAME_CMD = new Command(Locale.RENAME, Command.SCREEN, 1);
    static final Command REMOVE_CMD = new Command(Locale.REMOVE, Command.SCREEN, 3);
    static final Command SEARCH_CMD = new Command(Locale.SEARCH, Command.SCREEN, 2);
    static final Command HELP_CMD = new Command(Locale.HELP, Command.SCREEN, 3);

    static final String STORE_NAME = "BOOKMARKS";

    /**
     * Limits on cached pages and on the summed textLength of cached canvases; a page limit of 0
     * disables caching, leaving cacheHash and lru null.
     */
    static final int CACHE_SIZE_PAGES = 2;
    static final int CACHE_SIZE_BYTES = 64*1024;

    Vector bookmarks = new Vector();
    Vector history = new Vector();
    History current;
    Hashtable historyHash = new Hashtable();
  
    RecordStore store;
    Menu menu;
    Hashtable cacheHash;
    /**
     * Sentinel of a circular list: lru.next is the most recently used entry and lru.prev the least
     * recently used.
     */
    CacheEntry lru;
    int cacheSizePages = CACHE_SIZE_PAGES;
    int cacheSizeBytes = CACHE_SIZE_BYTES;
    int cacheUsedBytes;
    int cacheUsedPages;
    
    /**
     * A bookmark equal to an existing one overwrites that entry's pos and url in memory and in the
     * store instead of adding a duplicate.
     */
    public void addBookmark(Bookmark bm) {
        int nBookmarks = bookmarks.size();
	for (int i = 0; i < nBookmarks; i++) {
	    if (bm.equals(bookmarks.elementAt(i))) { 
		Bookmark old = (Bookmark)bookmarks.elementAt(i);
		old.pos = bm.pos;
		old.url = bm.url;
		updateBookmark(old);
		return;
	    }
	}
        bookmarks.addElement(bm);
        byte[] data = bm.pack();
        try {
            // If the store rejects the record, the exception is dropped and the bookmark stays in
            // memory only.
            bm.id = store.addRecord(data, 0, data.length);
        } catch (Exception e) {}
    }
    
    public void updateBookmark(Bookmark bm) {
        byte[] data = bm.pack();
        // now do the actual update
        try {
            store.setRecord(bm.id, data, 0, data.length);
        } catch (Exception e) {}
    }
    
    /**
     * The record is deleted before the vector entry, since its id is read from that entry; store
     * failures are ignored.
     */
    public void removeBookmark(int index) {
        try {
            store.deleteRecord(((Bookmark)bookmarks.elementAt(index)).id);
        } catch (Exception e) {}
        bookmarks.removeElementAt(index);
    }
    
    private void openStore() {
        try {
            // open or create the store
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // load all the records in the store
            int nRecords = store.getNextRecordID();
            if (nRecords == 1) {
                 // first time: add predefined bookmarks
                 for (int i = 0; i < Locale.PREDEFINED_BOOKMARKS.length; i++) {
                     addBookmark(Locale.PREDEFINED_BOOKMARKS[i]);
                 }
            } else {
                 for (int i = 1; i < nRecords; i++) {
                     try {
                         bookmarks.addElement(new Bookmark(i, store.getRecord(i)));
                     } catch (InvalidRecordIDException e) {
                         // ignore the error - record may have been deleted
                     }
                 }
            }
        } catch (Exception e) {}
    }
    
    private void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {}
        }
    }

    public static String removeHttpPrefix(String url) { 
	return url.startsWith("http://") ? url.substring(7) : url;
    }
	
    public static String getHost(String url) { 
	int pos = url.indexOf('/', 7);
	return pos > 0 ? url.substring(0, pos) : url;
    }


    public void load(String url, int offs) { 
	if (cacheSizePages > 0) { 
	    CacheEntry entry = (CacheEntry)cacheHash.get(url);
	    if (entry != null) { 
		entry.unlink(); 
		// A hit moves the entry to the front of the LRU list before its canvas is shown.
		lru.link(entry);
		Display.getDisplay(this).setCurrent(entry.canvas);
		return;
	    }
	}
	new ConnectForm(url, offs, this);
    }

    public void forward() { 
	if (current != null && current.forward != null) { 
	    current = current.forward;
	    load(current.url, current.pos);
	}
    }

    public void backward() { 
	if (current != null && current.backward != null) { 
	    current = current.backward;
	    load(current.url, current.pos);
	}
    }

    /**
     * Requires a current History node; the position is also saved as a bookmark titled
     * Locale.LAST.
     */
    public void setCurrentPosition(int pos) { 
	current.pos = pos;
	addBookmark(new Bookmark(pos, Locale.LAST, current.url));
    }

    public void error(String msg) { 
	error(msg, menu);
    }

    public void error(String msg, Displayable parent) { 
	Alert alert = new Alert(Locale.ERROR, msg, null, AlertType.ERROR);
	alert.setTimeout(Alert.FOREVER);
	Display.getDisplay(this).setCurrent(alert, parent);
    }

    public MobiBrowser() {
	if (cacheSizePages > 0) { 
	    lru = new CacheEntry();
	    lru.next = lru.prev = lru;
	    cacheHash = new Hashtable();
	}
        openStore();
    }

    protected void destroyApp(boolean unconditional) {
        closeStore();
    }
    
    protected void pauseApp() { } 

    protected void startApp() {
	menu = new Menu(this, null);
    }

    public void quit() { 
	destroyApp(true);
	notifyDestroyed();
    }

    public void cache(String url, ReaderCanvas canvas) { 
	History h = new History();
	h.url = url;
	// The new node is linked after current, replacing any previous forward chain.
	h.backward = current;
	if (current != null) { 
	    current.forward = h;
	}	    
	current = h;
	history.addElement(h);
	historyHash.put(url, h);

	if (cacheSizePages > 0) { 
	    CacheEntry entry = (CacheEntry)cacheHash.get(url);
	    if (entry == null) { 
		cacheUsedBytes += canvas.textLength;
		cacheUsedPages += 1;
		// For example, with 2 pages cached and a page limit of 2, a third page raises
		// cacheUsedPages to 3, so the tail is evicted; the loop evicts at least once and keeps
		// going only while the byte total still exceeds its limit.
		if (lru.isEmpty() || cacheUsedPages <= cacheSizePages 
		    && cacheUsedBytes <= cacheSizeBytes)
		{
		    entry = new CacheEntry();
		} else { 
		    // evict least recently used pages and reuse the last evicted entry
		    do { 
			entry = lru.prev;
			entry.unlink();
			cacheHash.remove(entry.url); 
			cacheUsedBytes -= entry.canvas.textLength;
			cacheUsedPages -= 1;					
			// The last entry evicted is reused for the new URL.
			entry.canvas = null;
		    } while (!lru.isEmpty() && cacheUsedBytes > cacheSizeBytes);
		}
		entry.url = url;
		cacheHash.put(url, entry);
	    } else { 
		entry.unlink();
	    }
	    entry.canvas = canvas;
	    lru.link(entry);
	}
    }

    static class History {
	String url;
	int pos;
	History forward;
	History backward;
    }	

    static class CacheEntry {
	CacheEntry next;
	CacheEntry prev;
	String url;
	ReaderCanvas canvas;

	/**
	 * Inserts entry directly after this node, so linking after the sentinel makes it most recent.
	 */
	void link(CacheEntry entry) { 
	    entry.next = next;
	    next.prev = entry;
	    entry.prev = this;
	    next = entry;
	}
	/**
	 * Splices this node out; its own next and prev fields are left untouched.
	 */
	void unlink() { 
	    next.prev = prev;
	    prev.next = next;
	}
	boolean isEmpty() { 
	    return next == this;
	}
    }
}
