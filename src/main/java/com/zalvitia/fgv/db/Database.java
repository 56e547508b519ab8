/*
 * Room entry point that hands out the history and bookmark DAOs.
 */
package com.zalvitia.fgv.db;

import androidx.room.RoomDatabase;

public abstract class Database extends RoomDatabase {
    public abstract HistoryDao historyDao();
    public abstract BookmarkDao bookmarkDao();
}
