/*
 * Bookmark entry with HisBkBase's id, title and URL and nothing added.
 */
package com.zalvitia.fgv;

public class Bookmark extends HisBkBase {
}
