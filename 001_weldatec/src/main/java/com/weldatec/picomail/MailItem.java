/*
 * Holds a post flag, a field vector and an action that starts null; each id comes from PicoMail's
 * shared counter.
 */
package com.weldatec.picomail;

import java.util.Vector;

final class MailItem {

    public MailItem() {
        id = PicoMail.nextFormId++;
        post = false;
        fields = new Vector();
        action = null;
    }

    protected int id;
    protected boolean post;
    protected Vector fields;
    protected String action;

}
