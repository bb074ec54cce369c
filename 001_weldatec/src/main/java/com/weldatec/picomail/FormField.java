/*
 * Pairs a typed, named form field with either a string or an int value, chosen by constructor
 * overload; item starts null.
 */
package com.weldatec.picomail;

import javax.microedition.lcdui.Item;

final class FormField {

    public FormField(byte type, String name, String value) {
        this.type = type;
        this.name = name;
        item = null;
        stringValue = value;
    }

    public FormField(byte type, String name, int value) {
        this.type = type;
        this.name = name;
        item = null;
        intValue = value;
    }

    byte type;
    String name;
    Item item;
    String stringValue;
    int intValue;

} ;
