package com.weldatec.picomail;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
			MediaPlayerForm.saveSnapshot(owner);
			MediaPlayerForm.getDisplay(owner).setCurrent(MediaPlayerForm.getReturnForm(owner));
		}
		catch (MediaException e)
		{
			// The camera stays open, so the user can try again or go back
			Alert alert = new Alert("Error", "Unable to take the photo: " + e.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MediaPlayerForm.getDisplay(owner).setCurrent(alert, owner);
		}
	}
}
