package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

final class MenuEntry {

    /**
     * This form fixes the type at 10, keeps data and has no anchors. command_id and anchorNames are
     * ignored.
     */
    public MenuEntry(Command command, Item item, byte command_id, String title, byte[] data, Vector anchorNames) {
        this.command = command;
        this.item = item;
        type = 10;
        target = null;
        this.data = data;
        name = title;
        anchors = null;
    }

    /**
     * Holds a target and optional anchors but no data.
     */
    public MenuEntry(Command command, Item item, byte type, String name, String target, Vector anchorNames) {
        this.command = command;
        this.item = item;
        this.type = type;
        this.target = target;
        data = null;
        this.name = name;
        anchors = anchorNames;
    }

    public Command command;
    public Item item;
    public String name;
    public byte type;
    public String target;
    public byte[] data;
    public Vector anchors;

}
