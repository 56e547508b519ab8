/*
 * Tests the local store's history and bookmark tables through its public write, read and delete
 * calls, on a Robolectric application context. Writes land asynchronously, so each check polls the
 * store until its rows, sorted as "title|url", match the expected text. All reads run on one
 * background executor. A new store is opened before each test, and after it the executor is shut
 * down and the store closed.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreDBTest {
    private LocalStoreDB db;
    /**
     * A single thread runs every query in the order submitted. It lives as long as the test
     * instance, which JUnit creates anew for each test.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    @Before
    public void open() {
        db = new LocalStoreDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        reader.shutdownNow();
        db.close();
    }

    /** Room refuses queries on the main thread, so reads go through another one. */
    private <T> T read(Callable<T> query) throws Exception {
        // get() blocks the test thread until the query finishes, and rethrows a query failure
        // wrapped in an ExecutionException.
        return reader.submit(query).get();
    }

    /** The store's writes run on threads of their own: waits until the (sorted) rows show them. */
    private String waitFor(Callable<String> rows, String expected) throws Exception {
        String now = null;
        // The sleep sits in the update clause, so the first check runs at once and a 20 ms pause
        // follows each mismatch, for about 5 seconds in all.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The last rows read are returned even when they never matched, so the caller's
            // assertEquals reports the actual contents rather than a bare timeout.
            if (expected.equals(now = rows.call())) {
                break;
            }
        }
        return now;
    }

    /** The entries as sorted "title|url" rows. */
    private String rows(Callable<? extends List<? extends HisBkBase>> entries) throws Exception {
        List<String> rows = new ArrayList<>();
        for (HisBkBase e : read(entries)) {
            rows.add(e.getTitle() + "|" + e.getUrl());
        }
        // A null comparator means natural String order, so the store's row order does not matter.
        // For example, "A again|…" sorts before "A|…" because a space comes before '|'.
        rows.sort(null);
        return String.join(",", rows);
    }

    private String history() throws Exception {
        return rows(db::getHistory);
    }

    private String bookmarks() throws Exception {
        return rows(db::getBookmark);
    }

    @Test
    public void historyIsWrittenReplacedByUrlDeletedAndPurged() throws Exception {
        long before = System.currentTimeMillis();
        db.updateHistory("A", "http://a.test/");
        db.updateHistory("B", "http://b.test/");
        assertEquals("A|http://a.test/,B|http://b.test/", waitFor(this::history, "A|http://a.test/,B|http://b.test/"));
        // Whichever row comes first, its date must not be earlier than the clock reading taken
        // before the first write.
        assertTrue(read(db::getHistory).get(0).getDate() >= before);

        // The same URL with a new title replaces the row rather than adding one: history keeps one
        // entry per URL.
        db.updateHistory("A2", "http://a.test/");
        assertEquals("A2|http://a.test/,B|http://b.test/", waitFor(this::history, "A2|http://a.test/,B|http://b.test/"));

        db.deleteHistory("http://b.test/");
        assertEquals("A2|http://a.test/", waitFor(this::history, "A2|http://a.test/"));

        db.updateHistory("C", "http://c.test/");
        // The result is not asserted. The wait only makes sure C is stored, so the purge below has
        // two rows to remove.
        waitFor(this::history, "A2|http://a.test/,C|http://c.test/");
        db.deleteAllHistory();
        assertEquals("", waitFor(this::history, ""));
    }

    @Test
    public void bookmarksKeepEveryEntryAndAreDeletedByUrlAndPurged() throws Exception {
        db.updateBookmark("A", "http://a.test/");
        waitFor(this::bookmarks, "A|http://a.test/");
        // Unlike history, a second bookmark for the same URL adds a row, giving three rows below.
        db.updateBookmark("A again", "http://a.test/");
        db.updateBookmark("B", "http://b.test/");
        String all = waitFor(this::bookmarks, "A again|http://a.test/,A|http://a.test/,B|http://b.test/");
        assertEquals("A again|http://a.test/,A|http://a.test/,B|http://b.test/", all);
        List<Bookmark> rows = read(db::getBookmark);
        // The ids must be positive and distinct, which shows each duplicate bookmark is its own
        // row.
        assertTrue(rows.get(0).getId() > 0 && rows.get(0).getId() != rows.get(1).getId());

        // Deleting by URL removes both bookmarks for that address.
        db.deleteBookmark("http://a.test/");
        assertEquals("B|http://b.test/", waitFor(this::bookmarks, "B|http://b.test/"));

        db.deleteAllBookmark();
        assertEquals("", waitFor(this::bookmarks, ""));
    }
}
