package com.weldatec.picomail;

/**
 * A stored bookmark: record id in store "b" (-1 until saved), label, url and whether its page
 * loads with images.
 */
final class Bookmark {

    /**
     * No checks here: any id and a null label or url pass through unchanged.
     */
    public Bookmark(int id, String label, String url, boolean showImages) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.showImages = showImages;
    }

    protected int id;
    protected String label;
    protected String url;
    protected boolean showImages;

}
