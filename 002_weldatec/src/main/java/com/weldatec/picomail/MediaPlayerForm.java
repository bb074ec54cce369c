package com.weldatec.picomail;

import java.io.IOException;
import java.util.Timer;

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

import com.weldatec.camera.CameraController;

/**
 * Implements a form to play a media URL. This class implements two
 * different modes: media playback and image capture. Playback is
 * started with startPlayback(); captureImage() shows the camera
 * viewfinder and offers a command to take a picture.
 */
public final class MediaPlayerForm
extends Form
implements CommandListener, ItemStateListener, PlayerListener
{
	private Display display;
	private Form parent;
	private Command volumeCommand;
	private Command stopCommand;
	private Command muteCommand;
	private Command unmuteCommand;
	private Command backCommand;
	private Command captureCommand;
	private Player player;
	private String url;
	private VolumeControl volumeControl;
	private Form volumeForm;
	private Gauge volumeGauge;
	private boolean showStatus;
	private long duration;
	long timeUnit;
	private int gaugeIndex;
	Gauge progressGauge;
	private Timer timer;
	private CameraController camera;
	boolean ended;
	private String format = null;
	private Command onCaptured;

	/**
	 * Constructs a new MediaPlayerForm object.
	 */
	public MediaPlayerForm(Display display,
		String url,
		Form parent,
		boolean showStatus,
		CameraController camera,
		Command onCaptured)
	{
		super("WeldaTec Media player");
		if (showStatus)
			parent.append("Starting media player\n");
		this.camera = camera;
		this.url = url;
		this.player = null;
		this.display = display;
		this.parent = parent;
		this.showStatus = showStatus;
		this.onCaptured = onCaptured;
		this.timeUnit = -1;
		this.progressGauge = null;
		this.timer = null;
		this.gaugeIndex = -1;
		this.ended = false;
		this.volumeCommand = new Command("Volume", Command.SCREEN, 3);
		this.backCommand = new Command("Trở lại", Command.SCREEN, 2);
		this.stopCommand = new Command("Stop", Command.STOP, 2);
		this.muteCommand = new Command("Mute", Command.SCREEN, 4);
		this.unmuteCommand = new Command("Mute off", Command.SCREEN, 4);
		addCommand(this.backCommand);
	}

	/**
	 * Stops the media player (it may already be stopped). Also cancels
	 * the screen update timer if necessary
	 */
	public final void shutdown(boolean reasonOkay)
	{
		// Reuses the stop handler to close the player; with no player it only removes the stop
		// command.
		commandAction(this.stopCommand, this); // If any
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if ((!reasonOkay) && (this.showStatus))
			this.parent.append("Unable to play this media URL\n");
		if (this.showStatus)
			this.parent.append("Media player shutdown\n");
		// Shutdown always returns to the parent form, including after a failed capture.
		this.display.setCurrent(this.parent);
	}

	/**
	 * Creates an instance of the MMAPI player object and starts playback.
	 */
	public final boolean startPlayback()
	{
		boolean okay = true;
		try {
			// Use the player interface to get the media up and running

			this.player = Manager.createPlayer(this.url);
			this.player.addPlayerListener(this);
			this.player.setLoopCount(1);
			// Each progress label is set before its step, so a failing step leaves its label
			// showing.
			updateProgress("Đóng gói");
			this.player.prefetch();
			updateProgress("Bộ đệm");
			this.player.realize();
			String type = this.player.getContentType();
			// getContentType() is read only after realize() in this sequence.
			if (type.startsWith("video/") && (this.camera != null)) {
				// Video is shown through the camera controller

				this.camera.attachPlayer(this.player, this);
			}
			updateProgress("Starting");
			this.player.start();
			updateProgress("Playing");
			// Volume controls are optional; without one the volume and mute commands are never
			// added.
			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
		}
		catch (Exception e) {
			okay = false;
		}
		// The stop command is added only after start() succeeds, so a failed start offers only
		// Back.
		if (okay) {
			addCommand(this.stopCommand);
			if (this.volumeControl != null) {
				addCommand(this.volumeCommand);
				addCommand(this.muteCommand);
			}
		}
		return (okay);
	}

	/**
	 * Starts the camera viewfinder through the CameraController and
	 * adds the capture command. Returns an error message, or null on
	 * success.
	 */
	public final String captureImage()
	{
		String err = null;
		try {
			try {
				this.player = Manager.createPlayer(this.url);
			}
			catch (Exception e) {
				// Retry with the other capture locator

				String revUrl;
				// Only the two capture locators are swapped; any other URL is retried unchanged.
				if ("capture://video".equals(this.url)) {
					revUrl = "capture://image";
				}
				else if ("capture://image".equals(this.url)) {
					revUrl = "capture://video";
				}
				else {
					revUrl = this.url;
				}
				this.player = Manager.createPlayer(revUrl);
			}
			this.player.realize();
			// Without camera control the capture command is not added and the error path shuts the
			// form down.
			if (this.camera.attachPlayer(this.player, this))
			{
				this.captureCommand = new Command("Chụp ảnh", Command.SCREEN, 1);
				addCommand(this.captureCommand);
				setCommandListener(this);
				this.player.start();
			} else {
				err = "Có thể không điều khiển được Camera";
			}
		} catch (SecurityException e) {
			err = "PicoMail does not have adequate permissions to access the camera";
		}
		catch (MediaException e) {
			err = "Không thể tạo ảnh trực tiếp từ camera";
		}
		catch (IOException e) {
			err = "Không thể kết nối máy ảnh";
		} catch (Exception e) {
			err = "Ngoại lệ: " + e.getMessage();
		}
		// Any error closes the player and returns to the parent before the message goes back to
		// the caller.
		if (err != null)
			shutdown(false);
		return (err);
	}

	/**
	 * Gets the last known capture image format
	 */
	public final String getFormat() { 
		return (this.format);
	}

	/**
	 * Handles commands for all of the different menus that are
	 * available in the MediaPlayerForm.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.stopCommand) {
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}
			removeCommand(this.stopCommand);
			return;
		}
		if (c == this.volumeCommand) {
			this.volumeForm = new Form("Volume");
			// The gauge has 10 steps and the volume scale runs 0 to 100, so a level of 73 shows as
			// step 7.
			this.volumeGauge = new Gauge(null, true, 10, this.volumeControl.getLevel() / 10);
			this.volumeForm.append(this.volumeGauge);
			this.volumeForm.addCommand(this.backCommand);
			this.volumeForm.setCommandListener(this);
			this.volumeForm.setItemStateListener(this);
			this.display.setCurrent(this.volumeForm);
			return;
		}
		if (c == this.muteCommand) {
			this.volumeControl.setMute(true);
			removeCommand(this.muteCommand);
			addCommand(this.unmuteCommand);
			return;
		}
		if (c == this.unmuteCommand) {
			this.volumeControl.setMute(false);
			removeCommand(this.unmuteCommand);
			addCommand(this.muteCommand);
			return;
		}
		if (c == this.backCommand) {
			if (d == this.volumeForm) {
				this.display.setCurrent(this);
			}
			else
				shutdown(true);
			return;
		}
		if (c == this.captureCommand) {
			PicoMail.setStatusText("Kết nối máy ảnh");
			new Thread(new CaptureTask(this)).start();
			return;
		}
		// Commands not handled above are forwarded to the camera, when one is set.
		if (this.camera != null) {
			this.camera.handleCommand(c);
		}
	}

	/**
	 * Changes the volume level as the user touches the item.
	 */
	public final void itemStateChanged(Item item)
	{
		if (item == this.volumeGauge) {
			// Moving the volume gauge also turns mute off and swaps the commands back.
			if (this.volumeControl.isMuted())
				commandAction(this.unmuteCommand, this);
			// Gauge step 7 sets volume level 70.
			this.volumeControl.setLevel(((Gauge)item).getValue() * 10);
		}
	}

	/**
	 * Updates the progress gauge to indicate buffering, playing and
	 * done. The percentage value is always shown only if the current
	 * media duration is known in advance
	 */
	private void updateProgress(String label)
	{
		// A timeUnit of -1 means the duration is not known yet, so it is asked for again on each
		// update.
		if (this.timeUnit == -1) {
			this.duration = this.player.getDuration();
			// With an unknown duration an indefinite running gauge is shown and kept until a
			// duration appears.
			if (this.duration == -1) {
				if (this.progressGauge == null) {
					this.progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
					this.gaugeIndex = append(this.progressGauge);
				}
			}
			else {
				if (this.progressGauge != null)
					delete(this.gaugeIndex);
				// One gauge step is one hundredth of the duration; for 60000000 microseconds a
				// step is 600000.
				this.timeUnit = this.duration / 100;
				this.progressGauge = new Gauge(null, false, 100, 0);
				this.gaugeIndex = append(this.progressGauge);
				// The timer starts only once a duration is known; shutdown cancels it.
				this.timer = new Timer();
				this.timer.schedule(new PlayerPositionTask(this), 0, 1000);
			}
		}
		if (this.progressGauge != null)
			this.progressGauge.setLabel(label);
	}

	/**
	 * Reacts to player state changes. Only the EOM (end-of-media) and
	 * STOP event changes are handled here: the state is saved in the
	 * form's information structure and the progress gauge
	 * is updated accordingly.
	 */
	public final void playerUpdate(Player player, String event, Object data)
	{
		// Events are compared by reference to the PlayerListener constants.
		if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
			this.ended = true;
			removeCommand(this.stopCommand);
			if (this.progressGauge != null) {
				// An indefinite gauge is reset to 0 while a bounded one is filled to 100.
				if (this.duration == -1)
					this.progressGauge.setValue(0);
				else
					this.progressGauge.setValue(100);
				this.progressGauge.setLabel("Xong");
			}
		}
	}
	
	static Player getPlayer(MediaPlayerForm object)
	{
		return object.player;
	}
	
	static void saveCapture(MediaPlayerForm object)
	{
		PicoMail.capturedImage = null;
		if (object.camera != null)
		{
			// With camera options set, capture is called with a null format and getFormat() keeps
			// its previous value.
			if (PicoMail.cameraOptions != null)
			{
				PicoMail.capturedImage = object.camera.capture(null);
			}
			else
			{
				// Try JPG, then JPEG, then PNG

				object.format = "jpg";
				try
				{
					PicoMail.capturedImage = object.camera.capture(object.format);
				}
				catch (MediaException e)
				{
					object.format = "jpeg";
					try
					{
						PicoMail.capturedImage = object.camera.capture(object.format);
					}
					catch (MediaException f)
					{
						// A failure here is passed on to the caller

						object.format = "png";
						PicoMail.capturedImage = object.camera.capture(object.format);
					}
				}
			}
			// Release the camera player before returning to the form

			object.player.close();
			object.player = null;

			// The onCaptured command is added only when an image was captured and a command was
			// supplied.
			if ((PicoMail.capturedImage != null) && (object.onCaptured != null)) {
				object.parent.addCommand(object.onCaptured);
				PicoMail.imageAttached = true;
			}
		}
	}

	static Form getParentForm(MediaPlayerForm object)
	{
		return object.parent;
	}

	static Display getDisplay(MediaPlayerForm object)
	{
		return object.display;
	}
}
