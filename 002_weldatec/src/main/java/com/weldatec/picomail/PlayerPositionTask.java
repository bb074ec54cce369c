package com.weldatec.picomail;

import java.util.TimerTask;

/**
 * Timer task that's started to update the progress gauge, if
 * visible, with the player's current position every second
 */
final class PlayerPositionTask
extends TimerTask
{
	private final MediaPlayerForm owner;

	PlayerPositionTask(MediaPlayerForm owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		// Stops updating once playback ended or the player was closed.
		if (!(this.owner.ended)
				&& (this.owner.progressGauge != null)
				&& (MediaPlayerForm.getPlayer(owner) != null))
		{
			// Ignore getMediaTime() if this field isn't supported

			long curTime = MediaPlayerForm.getPlayer(owner).getMediaTime();
			if (curTime != -1)
			{
				// Divides by the progressStep set from the duration, so 30000000 microseconds at a
				// unit of 600000 gives 50.
				int curPos = (int)(curTime / this.owner.progressStep);
				this.owner.progressGauge.setValue(curPos);
			}
		}
	}
}
