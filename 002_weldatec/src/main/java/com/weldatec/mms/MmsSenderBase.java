package com.weldatec.mms;

import com.weldatec.file.FileSystemAccess;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Multimedia sending with no JSR205 class needed at load time. Until one load succeeds, every call
 * tries again and throws ClassNotFoundException.
 */
public abstract class MmsSenderBase
{
	/**
	 * Sends text as a plain message to every recipient.
	 */
	public abstract void sendSimple(Display display,Vector recipients,String text,String charEncoding,Displayable successScreen,Displayable errorScreen);
	/**
	 * Sends a multimedia message with the text, the files listed in attachments (read through fileAccess)
	 * and the image part; the result is shown as an alert followed by successScreen or errorScreen.
	 */
	public abstract void send(Display display,FileSystemAccess fileAccess,Vector recipients,boolean forceMMS,String text,int priority,boolean readReceipt,boolean hideSender,String charEncoding,List attachments,byte[] imagePart,String imageSuffix,Displayable successScreen,Displayable errorScreen);
	
	
	
	
	/**
	 * Cached after the first successful load; a failed load leaves it null so a later call tries
	 * again.
	 */
	private static MmsSenderBase instance=null;
	public static MmsSenderBase getInstance() throws ClassNotFoundException
	{
		if ( instance==null )
		{
			try
			{
				/**
				 * LOAD JSR205
				 */
				Class.forName("javax.wireless.messaging.MultipartMessage");
				instance=(MmsSenderBase)Class.forName("com.weldatec.mms.MmsComposer").newInstance();						
			}
			catch ( Throwable e )
			{
				instance=null;
				throw new ClassNotFoundException("No JSR205");
			}
			
		}
		return instance;
	}
	
}
