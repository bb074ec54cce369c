package com.weldatec.picomail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.MediaException;

/**
 * Takes the photo off the UI thread, then returns to the form the
 * camera was started from
 */
final class SnapshotTask
implements Runnable
{
	private final MediaPlayerForm owner;

	SnapshotTask(MediaPlayerForm owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		try
		{
			// If saving throws, the return form is left unchanged and the camera stays on screen.
			MediaPlayerForm.saveSnapshot(owner);
			showPhoto(MediaPlayerForm.getReturnForm(owner));
			MediaPlayerForm.getDisplay(owner).setCurrent(MediaPlayerForm.getReturnForm(owner));
		}
		catch (MediaException e)
		{
			// The camera stays open, so the user can try again or go back
			Alert alert = new Alert("Error", "Unable to take the photo: " + e.getMessage(), null, AlertType.ERROR);
			// FOREVER keeps the error up until it is dismissed, and then the camera form comes
			// back.
			alert.setTimeout(Alert.FOREVER);
			MediaPlayerForm.getDisplay(owner).setCurrent(alert, owner);
		}
	}

	// The photo takes the place of the return form's "Image: " line, as the message form shows a
	// picture it was opened with; a photo that does not decode leaves the line as it was
	private static void showPhoto(Form form)
	{
		// With no photo stored, the form is left unchanged.
		if (PicoMail.buffer == null)
			return;
		for (int i = 0; i < form.size(); i++)
		{
			if ("Image: ".equals(form.get(i).getLabel()))
			{
				try
				{
					form.set(i, new ImageItem("Image: ", Image.createImage(PicoMail.buffer, 0, PicoMail.buffer.length),
							ImageItem.LAYOUT_DEFAULT, "[image]"));
				}
				catch (IllegalArgumentException e)
				{
				}
				// Only the first "Image: " item is touched. The loop stops there even when
				// decoding failed.
				return;
			}
		}
	}
}
