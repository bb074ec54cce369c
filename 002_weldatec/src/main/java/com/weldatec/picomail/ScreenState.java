package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * This small class describes the state of a screen when it's active.
 */
final class ScreenState
{
	Vector items;
	List list;
	Command command;
	boolean enabled;
	boolean dirty;

	/**
	 * Starts enabled and not dirty, with an empty item vector.
	 */
	public ScreenState()
	{
		this.items = new Vector();
		this.list = null;
		this.command = null;
		this.enabled = true;
		this.dirty = false;
	}
}
