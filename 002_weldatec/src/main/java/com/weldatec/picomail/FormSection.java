package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * This class describes a form screen together with its elements,
 * commands and pending requests.
 */
final class FormSection
{
	protected Form form;
	protected Vector elements;
	protected Vector commands;
	protected String title;
	protected Vector listItems;
	protected byte kind;
	protected byte[] data;
	protected Item item;
	protected boolean active;
	protected byte priority;
	protected boolean locked;
	protected Vector pending;

	public FormSection(String formTitle,
		String title,
		byte kind,
		boolean active,
		byte priority,
		boolean locked)
	{
		this.form = new Form(formTitle);
		this.elements = new Vector();
		this.commands = new Vector();
		this.pending = new Vector();
		this.title = title;
		this.listItems = null;
		this.kind = kind;
		this.data = null;
		this.item = null;
		this.active = active;
		this.priority = priority;
		this.locked = locked;
	}

	public final void clearPending()
	{
		if (this.pending != null)
		{
			// Marks every pending request as cancelled, then drops the vector; later calls do
			// nothing.
			for (int i = 0, size = this.pending.size(); i < size; i++)
			{
				PendingRequest request;

				(request = (PendingRequest)this.pending.elementAt(i)).cancelled = true;
			}
			this.pending = null;
		}
	}
}
