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
 * Room-style DAO for the History table, running every write in a transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDao_Impl extends HistoryDao {
  private final u2ceu2ce __db;

  private final u2bbu2bb<History> __insertionAdapterOfHistory;

  private final u1d35u1d35<History> __deletionAdapterOfHistory;

  private final u2071u2071 __preparedStmtOfDeleteByUrl;

  private final u2071u2071 __preparedStmtOfPurge;

  public HistoryDao_Impl(u2ceu2ce __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistory = new u2bbu2bb<History>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes inserting an existing url overwrite its date and title instead of
        // failing.
        return "INSERT OR REPLACE INTO `History` (`url`,`date`,`title`) VALUES (?,?,?)";
      }

      @Override
      public void bind(u2c6 stmt, History value) {
        if (value.url == null) {
          stmt.ᐧ(1);
        } else {
          stmt.ˉ(1, value.url);
        }
        stmt.ˊ(2, value.date);
        if (value.title == null) {
          stmt.ᐧ(3);
        } else {
          stmt.ˉ(3, value.title);
        }
      }
    };
    this.__deletionAdapterOfHistory = new u1d35u1d35<History>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on url, the primary key, so at most one row goes.
        return "DELETE FROM `History` WHERE `url` = ?";
      }

      @Override
      public void bind(u2c6 stmt, History value) {
        if (value.url == null) {
          stmt.ᐧ(1);
        } else {
          stmt.ˉ(1, value.url);
        }
      }
    };
    this.__preparedStmtOfDeleteByUrl = new u2071u2071(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE url = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurge = new u2071u2071(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void delete(final History user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHistory.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired once and released in finally; a null url binds as NULL and matches
    // no row.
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
  public List<History> getAll() {
    final String _sql = "SELECT * FROM history";
    final u5d9u5d9 _statement = u5d9u5d9.ﾞﾞ(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = u2bd.ʼ(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUrl = u2bc_2.ʿ(_cursor, "url");
      final int _cursorIndexOfDate = u2bc_2.ʿ(_cursor, "date");
      final int _cursorIndexOfTitle = u2bc_2.ʿ(_cursor, "title");
      // Capacity is the row count, so an empty table yields an empty list, never null.
      final List<History> _result = new ArrayList<History>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final History _item;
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
        // The constructor maps a null url to "null", though the NOT NULL column should never hold
        // NULL.
        _item = new History(_tmpUrl,_tmpDate,_tmpTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.ʻʻ();
    }
  }

  @Override
  public void insertAll(final History... users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistory.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void purge() {
    // Clears every History row in one statement inside a transaction; the statement is released
    // afterwards.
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
