package com.weldatec.messaging;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Text messaging with no JSR120 class needed at load time. Until one load succeeds, every call
 * tries again and throws ClassNotFoundException.
 */
public abstract class MessageSenderBase
{
	/**
	 * Sends body as a text message to every recipient; the result is shown as an alert followed by
	 * successScreen or errorScreen.
	 */
	public abstract void send(Display display,Vector recipients,String body,Displayable successScreen,Displayable errorScreen);
	
	
	
	
	/**
	 * Cached after the first successful load; a failed load leaves it null so a later call tries
	 * again.
	 */
	private static MessageSenderBase instance=null;
	public static MessageSenderBase getInstance() throws ClassNotFoundException
	{
		if ( instance==null )
		{
			try
			{
				/**
				 * LOAD JSR120
				 */
				Class.forName("javax.wireless.messaging.MessageConnection");
				instance=(MessageSenderBase)Class.forName("com.weldatec.messaging.SmsSender").newInstance();						
			}
			catch ( Throwable e )
			{
				instance=null;
				throw new ClassNotFoundException("No JSR120");
			}
			
		}
		return instance;
	}
	
}
