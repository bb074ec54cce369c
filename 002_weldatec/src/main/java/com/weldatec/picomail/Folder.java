package com.weldatec.picomail;

import java.util.Vector;

/**
 * Class that stores information on a folder. Folders have a name and
 * a set of elements within them.
 */
final class Folder
{
	protected String url;
	protected Vector items;
	protected int id;
	protected boolean selected;

	/**
	 * Constructs an empty folder entry
	 */
	public Folder()
	{
		// Each folder takes the next value of a shared counter as its serial.
		this.id = PicoMail.pendingRequests++;
		this.url = null;
		this.items = new Vector();
		this.selected = false;
	}
}
