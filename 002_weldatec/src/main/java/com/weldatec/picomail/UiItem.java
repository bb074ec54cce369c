/*
 * Holds one UI element of a given type: raw bytes, a label with a screen index, a labelled value,
 * or a List with parallel choice labels and values. Each constructor fills only its own fields and
 * leaves the rest null.
 */
package com.weldatec.picomail;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

final class UiItem
{
	byte type;
	byte[] data;
	String label;
	Item item;
	int index;
	String value;
	String[] choices;
	String[] choiceValues;
	List list;

	public UiItem(byte type, byte[] data)
	{
		this.type = type;
		this.label = null;
		this.data = data;
		this.item = null;
		this.index = 0;
		this.choices = null;
		this.choiceValues = null;
		this.list = null;
	}

	/**
	 * index holds the screen index only here; every other constructor leaves it 0.
	 */
	public UiItem(byte type, String label, int screenIndex)
	{
		this.type = type;
		this.label = label;
		this.item = null;
		this.index = screenIndex;
		this.choices = null;
		this.choiceValues = null;
		this.list = null;
		this.data = null;
	}

	/**
	 * Registers the listener and command on the given list, so uiList must not be null.
	 */
	public UiItem(byte type,
		List uiList,
		String[] rawLabels,
		String[] rawValues,
		Command command,
		CommandListener listener)
	{
		this.type = type;
		this.data = null;
		this.label = null;
		this.item = null;
		this.choices = rawLabels;
		this.choiceValues = rawValues;
		this.list = uiList;
		this.list.setCommandListener(listener);
		this.list.addCommand(command);
	}

	public UiItem(byte type, String label, String value)
	{
		this.type = type;
		this.data = null;
		this.label = label;
		this.item = null;
		this.value = value;
		this.choices = null;
		this.choiceValues = null;
		this.list = null;
	}
}
