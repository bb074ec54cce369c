package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

// Data for one form section
final class FormSection
{
	/**
	 * Each section has its own Form; the listener is attached only when one is given.
	 */
	protected Vector rows;

	protected Vector choices;
	
	// Address the section was loaded from
	protected String title;

	// Type of the field
	protected byte type;

	// The recorded reply, kept while saved messages are enabled (Save page)
	protected byte[] data;
	protected Item item;

	// Form of this section
	protected Form form;

	protected Vector options;
	
	protected boolean loadImages;
	
	protected byte imageQuality;
	
	protected boolean logEnabled;
	
	// Animators of images contained in this section
	protected Vector animators;
		
	// Default constructor
	public FormSection(ItemStateListener itemListener, String formName, String title, byte type, boolean loadImages,
		byte imageQuality, boolean logEnabled)
	{
		form = new Form(formName);
		if (itemListener != null)
		{
			form.setItemStateListener(itemListener);
		}
		rows = new Vector();
		choices = new Vector();
		animators = new Vector();
		this.title = title;
		options = null;
		this.type = type;
		data = null;
		item = null;
		this.loadImages = loadImages;
		this.imageQuality = imageQuality;
		this.logEnabled = logEnabled;
	}

	// Stops this object's associated animations
	public final void stopAnimations()
	{
		if (animators != null)
		{
			int count = animators.size();
			for (int i = 0; i < count; i++)
			{
				ImageAnimator animator = (ImageAnimator)animators.elementAt(i);
				animator.stopped = true;
			}
			// Nulling the list makes any later call a no-op; each animator sees the stop flag only
			// after its current frame delay.
			animators = null;
		}
	}
}
