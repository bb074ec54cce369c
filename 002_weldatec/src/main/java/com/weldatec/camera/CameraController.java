package com.weldatec.camera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Camera access with no JSR135 class needed at load time. Callers take ClassNotFoundException from
 * getInstance to mean there is no camera.
 */
public abstract class CameraController
{
	/**
	 * Shows the player's video on the form; false when the player has no VideoControl.
	 */
	public abstract boolean attachPlayer(Player player,Form form);
	public abstract void handleCommand(Command command);
	/**
	 * Takes a snapshot in the given format ("jpg", "png", ...), or the default format for null.
	 */
	public abstract byte[] captureImage(String type) throws MediaException;
	
	
	
	
	/**
	 * Cached after the first successful load; a failed load leaves it null so a later call tries
	 * again.
	 */
	private static CameraController instance=null;
	public static CameraController getInstance() throws ClassNotFoundException
	{
		if ( instance==null )
		{
			try
			{
				/**
				 * LOAD JSR135
				 */
				Class.forName("javax.microedition.media.control.VideoControl");
				instance=(CameraController)Class.forName("com.weldatec.camera.VideoCamera").newInstance();						
			}
			catch ( Throwable e )
			{
				instance=null;
				throw new ClassNotFoundException("No JSR135");
			}
			
		}
		return instance;
	}
	
}
