package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A menu entry with a small bit of metadata describing what type of
 * entry it is, its command, item, text or data and sub-entries.
 */
final class MenuEntry
{
	// Specifies the menu entry type

	public byte action;
	// Specifies this menu's associated command. Can be null

	public Command command;
	// The item shown for this entry

	public Item item;
	// Text for this menu entry, if any

	public String value;
	// Binary data for this menu entry, if any

	public byte[] extra;
	// The sub-entries of this menu, if any

	public Vector items;
	// Data associated with this entry: a String, a UiItem or a
	// ListSelection

	public Object data;

	/**
	 * Holds text and a sub-entry list.
	 */
	public MenuEntry(Command command,
		Item item,
		byte type,
		String payload,
		String text,
		Vector items)
	{
		this.action = type;
		this.command = command;
		this.item = item;
		this.value = text;
		this.extra = null;
		this.items = items;
		this.data = payload;
	}

	/**
	 * Holds binary data; the items argument is ignored and items is always null.
	 */
	public MenuEntry(Command command,
		Item item,
		byte type,
		String payload,
		byte[] bytes,
		Vector items)
	{
		this.action = type;
		this.command = command;
		this.item = item;
		this.value = null;
		this.extra = bytes;
		this.items = null;
		this.data = payload;
	}

	/**
	 * The payload is a UiItem.
	 */
	public MenuEntry(Command command,
		Item item,
		byte type,
		UiItem uiItem,
		Vector items)
	{
		this.action = type;
		this.command = command;
		this.item = item;
		this.value = null;
		this.extra = null;
		this.items = items;
		this.data = uiItem;
	}

	/**
	 * The kind argument is ignored.
	 */
	public MenuEntry(Command command,
		Item item,
		byte kind,
		ListSelection selection,
		Vector items)
	{
		// The type is always 18 for list selections
		this.action = 18;
		this.command = command;
		this.item = item;
		this.value = null;
		this.extra = null;
		this.items = items;
		this.data = selection;
	}
}
