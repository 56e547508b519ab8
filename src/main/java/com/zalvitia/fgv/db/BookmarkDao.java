/*
 * Declares the bookmark read, insert and delete operations that BookmarkDao_Impl runs against the
 * database.
 */
package com.zalvitia.fgv.db;

import java.util.List;

public abstract class BookmarkDao {
    public abstract List<Bookmark> getAll();

    public abstract void insertAll(Bookmark ... bookmarks);

    public abstract void delete(Bookmark bookmark);

    public abstract void deleteByUrl(String url);

    public abstract void purge();
}
