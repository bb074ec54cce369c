package com.weldatec.picomail;

import java.io.IOException;
import java.util.Timer;

import com.weldatec.camera.CameraController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one Player for playback or camera capture; shutdown always hands the display back to
 * returnForm.
 */
public final class MediaPlayerForm extends Form implements CommandListener, ItemStateListener, PlayerListener
{
	// Image format used for the last snapshot
	private String imageType = null;

	private Display display;
	private Form returnForm;
	private Command volumeCommand;
	private Command stopCommand;
	private Command muteCommand;
	private Command unmuteCommand;
	private Command backCommand;
	private Command snapCommand;
	private Command resultCommand;
	
	private Form volumeForm;
	private Gauge volumeGauge;
	private VolumeControl volumeControl;
	private Player player;
	private String url;
	private boolean showStatus;
	private int progressIndex;
	long progressStep;
	private long duration;
	Gauge progressGauge;
	private Timer timer;
	private CameraController cameraBridge;
	boolean ended;
	
	public MediaPlayerForm(Display display, String url, Form returnForm, boolean showStatus, CameraController cameraBridge,
				Command resultCommand)
	{
		super("WeldaTec Media player");
		if (showStatus)
		{
			returnForm.append("Starting media player\n");
		}
		this.cameraBridge = cameraBridge;
		this.url = url;
		player = null;
		this.display = display;
		this.returnForm = returnForm;
		this.showStatus = showStatus;
		this.resultCommand = resultCommand;
		progressStep = -1;
		progressGauge = null;
		timer = null;
		progressIndex = -1;
		ended = false;
		
		// Add command buttons
		volumeCommand = new Command("Volume", Command.SCREEN, 3);
		backCommand = new Command("Back", Command.SCREEN, 2);
		stopCommand = new Command("Stop", Command.STOP, 2);
		muteCommand = new Command("Mute", Command.SCREEN, 4);
		unmuteCommand = new Command("Mute off", Command.SCREEN, 4);
		this.addCommand(backCommand);
	}

	// Shutdown this form
	public final void shutdown(boolean noError)
	{
		// Reuses the Stop handler so the player is closed and the Stop command removed before the
		// form is left.
		this.commandAction(stopCommand, this);
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// Both status lines are appended only when showStatus is set; a failure adds its line
		// before the shutdown line.
		if (!noError && showStatus)
		{
			returnForm.append("Unable to play this media URL\n");
		}
		if (showStatus)
		{
			returnForm.append("Media player shutdown\n");
		}
		display.setCurrent(returnForm);
	}

	// Attempt to start playback of the media given by the URL
	public final boolean startPlayback()
	{
		boolean noError = true;
		try
		{
			// Create the player for the URL
			player = Manager.createPlayer(url);
			// The listener is registered before start so END_OF_MEDIA and STOPPED reach
			// playerUpdate.
			player.addPlayerListener(this);
			
			// Only play once
			player.setLoopCount(1);
			// The first updateProgress call reads the duration and builds the gauge; later calls
			// only relabel it.
			updateProgress("Fetching");
			
			// Prefetch the data pointed to by the URL
			player.prefetch();
			updateProgress("Buffering");
			
			// Initialise the player so that it is ready to start
			player.realize();

			// Attach the video output for video content
			String contentType = player.getContentType();
			// The content type is read after realize; only video with a camera bridge gets a video
			// output attached.
			if (contentType.startsWith("video/") && cameraBridge != null)
			{
				cameraBridge.attachPlayer(player, this);
			}

			// Start playback
			updateProgress("Starting");
			player.start();
			updateProgress("Playing");
			
			// Set the reference to the volume control
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
		}
		catch (Exception e)
		{
			// Any failure in the sequence is reported only through the false return; the player
			// may be left partly set up.
			noError = false;
		}
		// Add the stop command if there was no error
		if (noError)
		{
			this.addCommand(stopCommand);
			
			// Add volume controls if the control exists
			if (volumeControl != null)
			{
				this.addCommand(volumeCommand);
				this.addCommand(muteCommand);
			}
		}
		return noError;
	}

	// Attempt to start the camera as the image source for the given media form
	public final String startCamera()
	{
		String errorMsg = null;
		
		try
		{
			// Construct a media player
			try
			{
				// First try generic capture
				player = Manager.createPlayer(url);
			}
			catch (Exception e)
			{
				// Then explicit capture of the other type
				String captureUrl;
				// When the requested capture URL fails, the other capture type is tried; any other
				// URL is retried as given.
				if ("capture://video".equals(url))
				{
					captureUrl = "capture://image";
				}
				else if ("capture://image".equals(url))
				{
					captureUrl = "capture://video";
				}
				else
				{
					captureUrl = url;
				}
				// If this retry throws as well, the outer handlers map the exception to an error
				// message.
				player = Manager.createPlayer(captureUrl);
			}
			
			// Prepare the player
			player.realize();

			// Acquire the video controller 
			if (!cameraBridge.attachPlayer(player, this))
			{
				// Record the error and abort
				errorMsg = "Could not obtain video controller for the camera";
			}

			// Add snapshot command and start
			else
			{
				snapCommand = new Command("Snap photo", Command.SCREEN, 1);
				this.addCommand(snapCommand);
				this.setCommandListener(this);
				player.start();
			}
		}
		catch (SecurityException e)
		{
			errorMsg = "PicoMail does not have adequate permissions to access the camera";
		}
		catch (MediaException e)
		{
			errorMsg = "Cannot create an internal player for the camera";
		}
		catch (IOException e)
		{
			errorMsg = "Problem connecting to the camera interface";
		}
		catch (Exception e)
		{
			errorMsg = "Exception: " + e.getMessage();
		}
		// Any error shuts the form down and returns to returnForm; null means the camera is
		// running.
		if (errorMsg != null)
		{
			shutdown(false);
		}
		return errorMsg;
	}

	// Image format used for the last snapshot
	public final String getImageType()
	{
		return imageType;
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		if  (command == stopCommand)
		{
			if (player != null)
			{
				player.close();
				player = null;
			}
			this.removeCommand(stopCommand);
		}
		else if (command == volumeCommand)
		{
			// Create the form and add operations
			volumeForm = PicoMail.createForm("Volume");
			// The device level runs 0 to 100 and the gauge 0 to 10, so level 73 shows as step 7.
			volumeGauge = new Gauge(null, true, 10, volumeControl.getLevel() / 10);
			volumeForm.append(volumeGauge);
			volumeForm.addCommand(backCommand);
			volumeForm.setCommandListener(this);
			volumeForm.setItemStateListener(this);
			display.setCurrent(volumeForm);
		}
		else if (command == muteCommand)
		{
			volumeControl.setMute(true);
			this.removeCommand(muteCommand);
			this.addCommand(unmuteCommand);
		}
		else if (command == unmuteCommand)
		{
			volumeControl.setMute(false);
			this.removeCommand(unmuteCommand);
			this.addCommand(muteCommand);
		}
		else if (command == backCommand)
		{
			// Return from the volume form, otherwise shut down the player
			if (displayable == volumeForm)
			{
				display.setCurrent(this);
			}
			else
			{
				shutdown(true);
			}
		}
		else if (command == snapCommand)
		{
			PicoMail.showProgress("Processing photo");
			// Capture runs on its own thread so the command callback is not blocked while the
			// photo is taken.
			new Thread(new SnapshotTask(this)).start();
		}
		else if (cameraBridge != null)
		{
			cameraBridge.handleCommand(command);
		}
	}

	public final void itemStateChanged(Item item)
	{
		if (item == volumeGauge)
		{
			// Moving the gauge clears mute first, so the Mute command comes back in place of Mute
			// off.
			if (volumeControl.isMuted())
			{
				commandAction(unmuteCommand, this);
			}
			// Gauge step 4 gives level 40.
			volumeControl.setLevel(((Gauge)item).getValue() * 10);
		}
	}
	
	// Updates the progress meter information
	private void updateProgress(String text)
	{
		// progressStep stays -1 while the duration is unknown, so each call re-reads the duration
		// until it is known.
		if (progressStep == -1)
		{
			duration = player.getDuration();
			
			// Set up an indefinite progress gauge
			if (duration == -1)
			{
				if (progressGauge == null)
				{
					progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
					progressIndex = this.append(progressGauge);
				}
			}
			else
			{
				// Set up a definite progress gauge
				if (progressGauge != null)
				{
					// The indefinite gauge is swapped out for a definite one once the duration
					// becomes known.
					this.delete(progressIndex);
				}
				// For a duration of 250,000,000 microseconds, each percent step is 2,500,000.
				progressStep = duration / 100;
				progressGauge = new Gauge(null, false, 100, 0);
				progressIndex = this.append(progressGauge);
				
				// Start the progress update timer
				timer = new Timer();
				// The timer starts only with a definite gauge and ticks every 1000 ms.
				timer.schedule(new PlayerPositionTask(this), 0, 1000);
			}
		}
		if (progressGauge != null)
		{
			progressGauge.setLabel(text);
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Identity comparison of event strings; both end and stop mark the playback as finished.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
		{
			ended = true;
			this.removeCommand(stopCommand);
			if (progressGauge != null)
			{
				if (duration == -1)
				{
					// An indefinite gauge is set to 0 at the end, a definite one to 100.
					progressGauge.setValue(0);
				}
				else
				{
					progressGauge.setValue(100);
				}
				progressGauge.setLabel("Done");
			}
		}
	}

	/**
	 * Static accessors for the helper tasks that take the form as an argument.
	 */
	static Player getPlayer(MediaPlayerForm form)
	{
		return form.player;
	}

	static Form getReturnForm(MediaPlayerForm form)
	{
		return form.returnForm;
	}

	static Display getDisplay(MediaPlayerForm form)
	{
		return form.display;
	}

	static void saveSnapshot(MediaPlayerForm form) throws MediaException
	{
		// The buffer is cleared first so a failed capture never leaves an older image behind.
		PicoMail.buffer = null;
		if (form.cameraBridge != null)
		{
			// Capture with the default type, or try JPEG first
			if (PicoMail.snapshotEncodings != null)
			{
				// Use default type
				PicoMail.buffer = form.cameraBridge.captureImage(null);
			}
			else
			{
				// Formats are tried in the order jpg, jpeg, png; imageType keeps the last one
				// attempted.
				form.imageType = "jpg";
				try
				{
					PicoMail.buffer = form.cameraBridge.captureImage(form.imageType);
				}
				catch (MediaException e)
				{
					form.imageType = "jpeg";
					try
					{
						PicoMail.buffer = form.cameraBridge.captureImage(form.imageType);
					}
					catch (MediaException e2)
					{
						form.imageType = "png";
						// A failure with png is not caught here and leaves the player open.
						PicoMail.buffer = form.cameraBridge.captureImage(form.imageType);
					}
				}
			}

			// Free up resources
			form.player.close();
			form.player = null;

			// Offer the result command on the return form
			if (PicoMail.buffer != null && form.resultCommand != null)
			{
				form.returnForm.addCommand(form.resultCommand);
				PicoMail.smsImageShown = true;
			}
		}
	}
}
