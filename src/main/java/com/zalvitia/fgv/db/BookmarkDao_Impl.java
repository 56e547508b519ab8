package com.zalvitia.fgv.db;

import android.database.Cursor;

import androidx.room.u1d35u1d35;
import androidx.room.u2071u2071;
import androidx.room.u2bbu2bb;
import androidx.room.u2ceu2ce;
import androidx.room.u5d9u5d9;
import androidx.room.ufe76ufe76.u2bc_2;
import androidx.room.ufe76ufe76.u2bd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import u2bb.u2ce.u2bb.u2c6;

/**
 * Room-style DAO for the Bookmark table, running every write in a transaction and every query on
 * the calling thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkDao_Impl extends BookmarkDao {
  private final u2ceu2ce __db;

  private final u2bbu2bb<Bookmark> __insertionAdapterOfBookmark;

  private final u1d35u1d35<Bookmark> __deletionAdapterOfBookmark;

  private final u2071u2071 __preparedStmtOfDeleteByUrl;

  private final u2071u2071 __preparedStmtOfPurge;

  public BookmarkDao_Impl(u2ceu2ce __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmark = new u2bbu2bb<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT picks a new id; OR ABORT makes
        // a clashing explicit id fail the insert.
        return "INSERT OR ABORT INTO `Bookmark` (`id`,`url`,`date`,`title`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(u2c6 stmt, Bookmark value) {
        // id, url, date, title bind to positions 1 to 4 in the column order of the INSERT; null
        // strings bind as SQL NULL.
        stmt.ˊ(1, value.id);
        if (value.url == null) {
          stmt.ᐧ(2);
        } else {
          stmt.ˉ(2, value.url);
        }
        stmt.ˊ(3, value.date);
        if (value.title == null) {
          stmt.ᐧ(4);
        } else {
          stmt.ˉ(4, value.title);
        }
      }
    };
    this.__deletionAdapterOfBookmark = new u1d35u1d35<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id only, so a Bookmark whose id is still 0 deletes nothing.
        return "DELETE FROM `Bookmark` WHERE `id` = ?";
      }

      @Override
      public void bind(u2c6 stmt, Bookmark value) {
        stmt.ˊ(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteByUrl = new u2071u2071(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookmark WHERE url = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurge = new u2071u2071(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookmark";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void delete(final Bookmark user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBookmark.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired once and released in finally; binding it before the transaction
    // means a null url compares as NULL and matches no row.
    final u2c6 _stmt = __preparedStmtOfDeleteByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.ᐧ(_argIndex);
    } else {
      _stmt.ˉ(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      _stmt.ˎ();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUrl.release(_stmt);
    }
  }

  @Override
  public List<Bookmark> getAll() {
    final String _sql = "SELECT * FROM bookmark";
    // Zero bind arguments; the statement object is released in finally after the cursor closes.
    final u5d9u5d9 _statement = u5d9u5d9.ﾞﾞ(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = u2bd.ʼ(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = u2bc_2.ʿ(_cursor, "id");
      final int _cursorIndexOfUrl = u2bc_2.ʿ(_cursor, "url");
      final int _cursorIndexOfDate = u2bc_2.ʿ(_cursor, "date");
      final int _cursorIndexOfTitle = u2bc_2.ʿ(_cursor, "title");
      // Capacity is the row count, so an empty table yields an empty list, never null.
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Bookmark _item;
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item = new Bookmark(_tmpUrl,_tmpDate,_tmpTitle);
        // id is set after construction because the constructor takes no id.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.ʻʻ();
    }
  }

  @Override
  public void insertAll(final Bookmark... users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBookmark.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void purge() {
    __db.assertNotSuspendingTransaction();
    final u2c6 _stmt = __preparedStmtOfPurge.acquire();
    __db.beginTransaction();
    try {
      _stmt.ˎ();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurge.release(_stmt);
    }
  }
}
