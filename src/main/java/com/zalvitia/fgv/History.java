/*
 * History entry that adds a date to HisBkBase; its toString leaves the date out, like the base.
 */
package com.zalvitia.fgv;

public class History extends HisBkBase{
    private long _date;

    public long getDate() {
        return _date;
    }

    public void setDate(long date) {
        _date = date;
    }

    @Override
    public String toString() {
        return super.getTitle() + ' ' + super.getUrl();
    }
}
