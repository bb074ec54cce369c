package com.weldatec.picomail;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Cycles frames on its own thread until stopped is set; frameDelays needs one entry per frame.
 */
final class ImageAnimator implements Runnable
{
	// Totality of frames referenced by this animation object
	Vector frames;
	int frameCount;

	// Delay in milliseconds for each frame
	int[] frameDelays;

	// An image item that is animated by this object
	ImageItem imageItem;

	// Thread reference
	Thread thread;

	// Set to stop the animation
	volatile boolean stopped;
	
	// Default constructor
	public ImageAnimator()
	{
		imageItem = null;
		frames = null;
		thread = null;
	}

	public final void run()
	{
		int index = 0;
		
		// Animation threads stop when the stopped flag is set
		while (!stopped)
		{
			// Null frames are skipped without redrawing, but their delay is still applied.
			Image image = (Image)frames.elementAt(index);
			
			// Draw the desired image
			if (image != null)
			{
				imageItem.setImage(image);
			}
			try
			{
				// Delay for any amount of time requested
				Thread.sleep(frameDelays[index]);
			}
			catch (InterruptedException e)
			{
			}			
			
			// Cycle through each frame
			index = (index + 1) % frames.size();
		}
	}
}
