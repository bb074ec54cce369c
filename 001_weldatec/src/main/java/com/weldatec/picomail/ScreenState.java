package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Each instance creates its own new Form. pending starts as null, not empty.
 */
final class ScreenState {

    public ScreenState(String formTitle, String savedTitle) {
        form = new Form(formTitle);
        menuEntries = new Vector();
        selected = new Vector();
        title = savedTitle;
        visitedItems = null;
    }

    protected Form form;
    protected Vector menuEntries;
    protected Vector selected;
    protected String title;
    protected Vector visitedItems;

}
