package com.weldatec.picomail;

/**
 * Holds the display state of a list view. selectedIndex -1 means no selection. lines is left null.
 */
final class ViewState {

    public ViewState() {
        title = "";
        mode = 0;
        sort = 0;
        scrollPosition = 0;
        dirty = false;
        locked = false;
        lastModified = 0L;
        cacheStamp = 0L;
        selectedIndex = -1;
        totalSize = 0L;
        filter = "";
        topIndex = 0;
        pageIndex = 0;
        count = 0;
        selection = null;
        visible = true;
        enabled = true;
        loading = false;
    }

    protected String title;
    protected byte mode;
    protected byte sort;
    protected int scrollPosition;
    protected boolean dirty;
    protected boolean locked;
    protected long lastModified;
    protected long cacheStamp;
    protected int selectedIndex;
    protected long totalSize;
    protected String filter;
    protected int topIndex;
    protected int pageIndex;
    protected int count;
    protected String[] lines;
    protected boolean visible;
    protected boolean enabled;
    protected boolean loading;
    protected int[] selection;

}
