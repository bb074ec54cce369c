/*
 * Bundles a List with its labels and per-entry selected flags; the arrays are kept, not copied.
 */
package com.weldatec.picomail;

import javax.microedition.lcdui.List;

final class ListSelection
{
	List list;
	String[] labels;
	boolean[] selected;

	public ListSelection(List list,
		String[] labels,
		boolean[] selected)
	{
		this.list = list;
		this.labels = labels;
		this.selected = selected;
	}
}
