package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

final class MenuEntry {

    /**
     * This form fixes the type at 10, keeps data and has no children. command_id and subMenu are
     * ignored.
     */
    public MenuEntry(Command command, Item item, byte command_id, String title, byte[] data, Vector subMenu) {
        this.command = command;
        this.item = item;
        type = 10;
        target = null;
        this.data = data;
        name = title;
        children = null;
    }

    /**
     * Holds a description and optional children but no data.
     */
    public MenuEntry(Command command, Item item, byte type, String name, String description, Vector subMenu) {
        this.command = command;
        this.item = item;
        this.type = type;
        this.target = description;
        data = null;
        this.name = name;
        children = subMenu;
    }

    public Command command;
    public Item item;
    public String name;
    public byte type;
    public String target;
    public byte[] data;
    public Vector children;

}
