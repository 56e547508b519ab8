package com.zalvitia.fgv.db;

import androidx.room.u1d54u1d54;
import androidx.room.u2beu2be;
import androidx.room.u2ceu2ce;
import androidx.room.uff9euff9e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room-style database implementation; schema version 1 with History and Bookmark tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Database_Impl extends Database {
  private volatile HistoryDao _historyDao;

  private volatile BookmarkDao _bookmarkDao;

  @Override
  protected u2bb.u2ce.u2bb.u2bd createOpenHelper(uff9euff9e config) {
    final u1d54u1d54 _openCallback = new u1d54u1d54(config, new u1d54u1d54.u2bb_2(1) {
      @Override
      public void createAllTables(u2bb.u2ce.u2bb.u2bc_2 db) {
        // History is keyed by url, so two entries with the same url cannot coexist.
        db.ˈ("CREATE TABLE IF NOT EXISTS `History` (`url` TEXT NOT NULL, `date` INTEGER NOT NULL, `title` TEXT, PRIMARY KEY(`url`))");
        db.ˈ("CREATE TABLE IF NOT EXISTS `Bookmark` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `date` INTEGER NOT NULL, `title` TEXT)");
        db.ˈ("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here must match the one passed to the open callback below, or
        // opening reports a schema mismatch.
        db.ˈ("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8ed2e3e9c3c4a7f75d3e1b78ba15841c')");
      }

      @Override
      public void dropAllTables(u2bb.u2ce.u2bb.u2bc_2 db) {
        db.ˈ("DROP TABLE IF EXISTS `History`");
        db.ˈ("DROP TABLE IF EXISTS `Bookmark`");
        // Registered callbacks are told after the tables are dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((u2ceu2ce.u2bc_2) mCallbacks.get(_i)).ʼ(db);
          }
        }
      }

      @Override
      protected void onCreate(u2bb.u2ce.u2bb.u2bc_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((u2ceu2ce.u2bc_2) mCallbacks.get(_i)).ʻ(db);
          }
        }
      }

      @Override
      public void onOpen(u2bb.u2ce.u2bb.u2bc_2 db) {
        // The open database is stored before invalidation tracking starts, which needs it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((u2ceu2ce.u2bc_2) mCallbacks.get(_i)).ʽ(db);
          }
        }
      }

      @Override
      public void onPreMigrate(u2bb.u2ce.u2bb.u2bc_2 db) {
        androidx.room.ufe76ufe76.u2bd.ʻ(db);
      }

      @Override
      public void onPostMigrate(u2bb.u2ce.u2bb.u2bc_2 db) {
      }

      @Override
      protected u1d54u1d54.u2bc_2 onValidateSchema(u2bb.u2ce.u2bb.u2bc_2 db) {
        final HashMap<String, androidx.room.ufe76ufe76.u2c6.u2bb_2> _columnsHistory = new HashMap<String, androidx.room.ufe76ufe76.u2c6.u2bb_2>(3);
        // Arguments are name, type, not-null, primary-key position, default and origin; url is
        // primary key position 1.
        _columnsHistory.put("url", new androidx.room.ufe76ufe76.u2c6.u2bb_2("url", "TEXT", true, 1, null, 1));
        _columnsHistory.put("date", new androidx.room.ufe76ufe76.u2c6.u2bb_2("date", "INTEGER", true, 0, null, 1));
        _columnsHistory.put("title", new androidx.room.ufe76ufe76.u2c6.u2bb_2("title", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.ufe76ufe76.u2c6.u2bc_2> _foreignKeysHistory = new HashSet<androidx.room.ufe76ufe76.u2c6.u2bc_2>(0);
        final HashSet<androidx.room.ufe76ufe76.u2c6.u2be> _indicesHistory = new HashSet<androidx.room.ufe76ufe76.u2c6.u2be>(0);
        final androidx.room.ufe76ufe76.u2c6 _infoHistory = new androidx.room.ufe76ufe76.u2c6("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final androidx.room.ufe76ufe76.u2c6 _existingHistory = androidx.room.ufe76ufe76.u2c6.ʻ(db, "History");
        if (! _infoHistory.equals(_existingHistory)) {
          return new u1d54u1d54.u2bc_2(false, "History(com.zalvitia.fgv.db.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        final HashMap<String, androidx.room.ufe76ufe76.u2c6.u2bb_2> _columnsBookmark = new HashMap<String, androidx.room.ufe76ufe76.u2c6.u2bb_2>(4);
        _columnsBookmark.put("id", new androidx.room.ufe76ufe76.u2c6.u2bb_2("id", "INTEGER", true, 1, null, 1));
        _columnsBookmark.put("url", new androidx.room.ufe76ufe76.u2c6.u2bb_2("url", "TEXT", false, 0, null, 1));
        _columnsBookmark.put("date", new androidx.room.ufe76ufe76.u2c6.u2bb_2("date", "INTEGER", true, 0, null, 1));
        _columnsBookmark.put("title", new androidx.room.ufe76ufe76.u2c6.u2bb_2("title", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.ufe76ufe76.u2c6.u2bc_2> _foreignKeysBookmark = new HashSet<androidx.room.ufe76ufe76.u2c6.u2bc_2>(0);
        final HashSet<androidx.room.ufe76ufe76.u2c6.u2be> _indicesBookmark = new HashSet<androidx.room.ufe76ufe76.u2c6.u2be>(0);
        final androidx.room.ufe76ufe76.u2c6 _infoBookmark = new androidx.room.ufe76ufe76.u2c6("Bookmark", _columnsBookmark, _foreignKeysBookmark, _indicesBookmark);
        final androidx.room.ufe76ufe76.u2c6 _existingBookmark = androidx.room.ufe76ufe76.u2c6.ʻ(db, "Bookmark");
        if (! _infoBookmark.equals(_existingBookmark)) {
          return new u1d54u1d54.u2bc_2(false, "Bookmark(com.zalvitia.fgv.db.Bookmark).\n"
                  + " Expected:\n" + _infoBookmark + "\n"
                  + " Found:\n" + _existingBookmark);
        }
        return new u1d54u1d54.u2bc_2(true, null);
      }
    }, "8ed2e3e9c3c4a7f75d3e1b78ba15841c", "e4aba90a0f91366a9d3886ba63c815d6");
    final u2bb.u2ce.u2bb.u2bd.u2bc_2 _sqliteConfig = u2bb.u2ce.u2bb.u2bd.u2bc_2.ʻ(config.ʼ).ʽ(config.ʽ).ʼ(_openCallback).ʻ();
    final u2bb.u2ce.u2bb.u2bd _helper = config.ʻ.ʻ(_sqliteConfig);
    return _helper;
  }

  @Override
  protected u2beu2be createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only History and Bookmark are tracked for change invalidation; there are no shadow tables or
    // views.
    return new u2beu2be(this, _shadowTablesMap, _viewTables, "History","Bookmark");
  }

  @Override
  public void clearAllTables() {
    // Must not run on the main thread.
    super.assertNotMainThread();
    final u2bb.u2ce.u2bb.u2bc_2 _db = super.getOpenHelper().ᵎ();
    try {
      super.beginTransaction();
      _db.ˈ("DELETE FROM `History`");
      _db.ˈ("DELETE FROM `Bookmark`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoint and VACUUM run after the transaction ends, since VACUUM cannot run inside one;
      // VACUUM is skipped while a transaction is still open.
      _db.ᵢ("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.ﹶ()) {
        _db.ˈ("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HistoryDao.class, HistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BookmarkDao.class, BookmarkDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked lazy creation; the volatile field makes the published instance visible to other
  // threads.
  @Override
  public HistoryDao historyDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public BookmarkDao bookmarkDao() {
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized(this) {
        if(_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao_Impl(this);
        }
        return _bookmarkDao;
      }
    }
  }
}
