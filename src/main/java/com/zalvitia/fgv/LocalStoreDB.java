/*
 * Wraps a Room database named browser-data that holds bookmarks and visited pages. Each write and
 * delete runs on its own new thread and returns at once, so two such calls have no set order
 * between them, and no result or error reaches the caller. The two getters query on the calling
 * thread and copy each stored row into the app's own Bookmark or History object.
 */
package com.zalvitia.fgv;

import android.content.Context;

import androidx.room.Room;

import com.zalvitia.fgv.db.BookmarkDao;
import com.zalvitia.fgv.db.Database;
import com.zalvitia.fgv.db.HistoryDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalStoreDB {
    Database db;
    HistoryDao historyDao;
    BookmarkDao bookmarkDao;
    public LocalStoreDB(Context context){
        // The builder does not allow main-thread queries, so the getters must be called off the UI
        // thread or Room throws.
        db = Room.databaseBuilder(context, Database.class, "browser-data").build();
        historyDao = db.historyDao();
        bookmarkDao = db.bookmarkDao();
    }
    public void close(){
        if (db != null)
        {
            db.close();
            // Setting db to null makes a second close do nothing, but the DAO fields still point
            // at the closed database.
            db = null;
        }
    }
    public void deleteAllBookmark() {
        new Thread(()
                -> bookmarkDao.purge()
        ).start();
    }
    public void deleteAllHistory() {
        new Thread(()
                -> historyDao.purge()
        ).start();
    }
    public void deleteBookmark(String urlStr) {
        new Thread(()
                -> bookmarkDao.deleteByUrl(urlStr)
        ).start();
    }
    public void deleteHistory(String urlStr) {
        new Thread(()
                -> historyDao.deleteByUrl(urlStr)
        ).start();
    }
    public List<Bookmark> getBookmark() {
        List<com.zalvitia.fgv.db.Bookmark> bks = bookmarkDao.getAll();
        List<Bookmark> result = new ArrayList<>();
        for (com.zalvitia.fgv.db.Bookmark bk : bks)
        {
            Bookmark bookmark = new Bookmark();
            bookmark.setTitle(bk.title);
            bookmark.setUrl(bk.url);
            // Only bookmarks carry their id over, while getHistory below copies date, title and
            // url.
            bookmark.setId(bk.id);
            result.add(bookmark);
        }
        return result;
    }
    public List<History> getHistory() {
        List<com.zalvitia.fgv.db.History> hists = historyDao.getAll();
        List<History> result = new ArrayList<>();
        for (com.zalvitia.fgv.db.History h : hists)
        {
            History hist = new History();
            hist.setDate(h.date);
            hist.setTitle(h.title);
            hist.setUrl(h.url);
            result.add(hist);
        }
        return result;
    }
    public void updateBookmark(String title, String url) {
        new Thread(() -> {
            // The stored time is milliseconds since the epoch, read on the worker thread when the
            // insert runs rather than when the method was called.
            Date dt = new Date();
            com.zalvitia.fgv.db.Bookmark bookmark = new com.zalvitia.fgv.db.Bookmark(url, dt.getTime(), title);
            bookmarkDao.insertAll(bookmark);
        }).start();
    }
    public void updateHistory(String title, String url) {
        new Thread(() -> {
            Date dt = new Date();
            com.zalvitia.fgv.db.History hist = new com.zalvitia.fgv.db.History(url, dt.getTime(), title);
            historyDao.insertAll(hist);
        }).start();
    }
}
