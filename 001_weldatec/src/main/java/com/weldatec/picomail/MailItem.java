package com.weldatec.picomail;

import java.util.Vector;

final class MailItem {

    /**
     * Takes the next id from a shared static counter, which is not synchronized.
     */
    public MailItem() {
        id = PicoMail.nextFormId++;
        selected = false;
        items = new Vector();
        action = null;
    }

    protected int id;
    protected boolean selected;
    protected Vector items;
    protected String action;

}
