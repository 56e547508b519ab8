/*
 * Row object for the History table; the constructor turns a null url into the text "null".
 */
package com.zalvitia.fgv.db;

public class History {
    public String url = "";

    public long date;

    public String title;

    public History(String url, long date, String title) {
        this.url = url == null ? "null" : url;
        this.date = date;
        this.title = title;
    }
}
