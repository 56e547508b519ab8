/*
 * Declares the history read, insert and delete operations that HistoryDao_Impl runs against the
 * database.
 */
package com.zalvitia.fgv.db;

import java.util.List;

public abstract class HistoryDao {
    public abstract List<History> getAll();

    public abstract void insertAll(History ... entries);

    public abstract void delete(History entry);

    public abstract void deleteByUrl(String url);

    public abstract void purge();
}
