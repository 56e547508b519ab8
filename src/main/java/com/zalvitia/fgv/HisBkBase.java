/*
 * Mutable holder for an entry's id, title and URL; the id starts at 0.
 */
package com.zalvitia.fgv;

/**
 * 一个History或Bookmark对象保存3个值,id,网址和标题
 */
public class HisBkBase {
    private long _id = 0;
    private String _title;
    private String _url;

    public long getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }

    public void setId(long id) {
        _id = id;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public String toString() {
        // Title and URL joined by one space; a null field prints as null.
        return _title + ' ' + _url;
    }
}
