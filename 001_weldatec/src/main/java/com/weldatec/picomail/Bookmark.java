package com.weldatec.picomail;

/**
 * A stored bookmark: record id in store "b" (-1 until saved), label, url and the load flag that
 * page requests pass on.
 */
final class Bookmark {

    public Bookmark(int id, String label, String url, boolean enabled) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.enabled = enabled;
    }

    protected int id;
    protected String label;
    protected String url;
    protected boolean enabled;

}
