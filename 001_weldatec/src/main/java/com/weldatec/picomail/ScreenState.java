package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Each instance creates its own new Form. visitedItems starts as null, not empty.
 */
final class ScreenState {

    public ScreenState(String formTitle, String pageUrl) {
        form = new Form(formTitle);
        menuEntries = new Vector();
        mailItems = new Vector();
        url = pageUrl;
        visitedItems = null;
    }

    protected Form form;
    protected Vector menuEntries;
    protected Vector mailItems;
    protected String url;
    protected Vector visitedItems;

}
