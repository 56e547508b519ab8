/*
 * Row object for the Bookmark table; an id of 0 makes insertion assign a fresh key.
 */
package com.zalvitia.fgv.db;

public class Bookmark {
    public long id;

    public String url;

    public long date;

    public String title;

    public Bookmark(String url, long date, String title) {
        this.url = url;
        this.date = date;
        this.title = title;
    }
}
