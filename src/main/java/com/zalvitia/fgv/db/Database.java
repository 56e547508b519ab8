package com.zalvitia.fgv.db;

import androidx.room.u2ceu2ce;

/**
 * Room database exposing the History and Bookmark DAOs.
 */
public abstract class Database extends u2ceu2ce {
    public abstract HistoryDao historyDao();
    public abstract BookmarkDao bookmarkDao();
}
