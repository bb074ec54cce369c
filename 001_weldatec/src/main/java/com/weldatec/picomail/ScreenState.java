package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Each instance creates its own new Form. pending starts as null, not empty.
 */
final class ScreenState {

    public ScreenState(String formTitle, String savedTitle) {
        form = new Form(formTitle);
        items = new Vector();
        selected = new Vector();
        title = savedTitle;
        pending = null;
    }

    protected Form form;
    protected Vector items;
    protected Vector selected;
    protected String title;
    protected Vector pending;

}
