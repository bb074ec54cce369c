/*
 * Shows a camera player's video on a form, switches it between full and normal screen, and takes
 * snapshots through the player's VideoControl. attachPlayer must come first: it stores the form
 * and the control that the other two methods use, and adds the first screen command. Until it has
 * found a control, handleCommand does nothing and captureImage throws.
 */
package com.weldatec.camera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

//// JSR135 PART  /////

// Loaded by name from CameraController.getInstance(), so the class name must stay as it is.
class VideoCamera extends CameraController
{
	
	/**
	 * Adds the video item to the form and offers a "Full Screen" command.
	 */
	public final boolean attachPlayer(Player player,Form form)
	{
		// The form is stored even when the player has no VideoControl.
		this.form=form;
		videoControl=(VideoControl)player.getControl("VideoControl");
		if ( videoControl==null )
			return false;
		// With USE_GUI_PRIMITIVE and a null class, MIDP returns an Item that can be appended to a
		// Form.
		form.append((Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,null));
		fullScreenCommand=new Command("Full Screen",Command.SCREEN,10);
		normalScreenCommand=new Command("Normal Screen",Command.SCREEN,10);
		form.addCommand(fullScreenCommand);
		fullScreen=false;
		return true;
	}
	
	public final void handleCommand(Command command)
	{
		if ( (command==fullScreenCommand || command==normalScreenCommand) && videoControl!=null )
		{
			try
			{
				// The flag is flipped only after the switch succeeds, so a failed switch leaves
				// both the flag and the commands as they were.
				videoControl.setDisplayFullScreen(!fullScreen);
			}
			catch ( MediaException e )
			{
				return;
			}
			fullScreen=!fullScreen;
			if ( fullScreen )
			{
				form.addCommand(normalScreenCommand);
				form.removeCommand(fullScreenCommand);
			}
			else
			{
				form.addCommand(fullScreenCommand);
				form.removeCommand(normalScreenCommand);
			}
		}
	}
	
	public final byte[] captureImage(String type) throws MediaException
	{
		if ( videoControl==null )
			throw new MediaException("No video control");
		// A type such as "jpg" becomes "encoding=jpg"; null lets the device use its default
		// format.
		return videoControl.getSnapshot(type==null ? null : "encoding="+type);
	}
	
	private Form form;
	private VideoControl videoControl;
	private Command fullScreenCommand;
	private Command normalScreenCommand;
	private boolean fullScreen;
	
}
