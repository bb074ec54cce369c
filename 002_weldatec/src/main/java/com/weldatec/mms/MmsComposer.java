/*
 * Collects the settings for one outgoing message into fields and starts an MmsSendWorker thread
 * that reads them, so both send methods return at once. The static helpers are called back by that
 * worker. isAddressed checks whether a to-address is already on a multipart message. addPart wraps
 * bytes or a stream into a MessagePart and turns failures into error text. contentTypeFor maps
 * file suffixes to MIME types. showSendResult displays the final alert and then switches to the
 * success or error screen.
 */
package com.weldatec.mms;

import com.weldatec.file.FileSystemAccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

class MmsComposer extends MmsSenderBase
{
	
	/**
	 * With priority 1, no attachments, no image, and forceMMS, readReceipt and hideSender all
	 * false, the worker takes its per-recipient SMS path, where charEncoding is not used.
	 */
	public final void sendSimple(Display display,Vector recipients,String text,String charEncoding,Displayable successScreen,Displayable errorScreen)
	{			
		//priority 1 is normal
		send(display, null, recipients, false, text, 1, false, false, charEncoding, null, null, null, successScreen, errorScreen);
	}

	/**
	 * fileAccess is used only when attachments is not null, because the worker opens each listed
	 * name through it.
	 */
	public final void send(Display display,FileSystemAccess fileAccess,Vector recipients,boolean forceMMS,String text,int priority,boolean readReceipt,boolean hideSender,String charEncoding,List attachments,byte[] imagePart,String imageSuffix,Displayable successScreen,Displayable errorScreen)
	{			
		this.display=display;
		this.fileAccess=fileAccess;
		this.recipients=recipients;		
		this.forceMms=forceMMS;
		this.text=text;
		this.priority=priority;
		this.readReceipt=readReceipt;
		this.hideSender=hideSender;
		this.attachments=attachments;
		this.successScreen=successScreen;
		this.errorScreen=errorScreen;
		this.charset=charEncoding;
		this.imageBytes=imagePart;
		this.imageType=imageSuffix;
		
		// The outcome shows up later as an alert raised from the worker thread.
		new Thread(new MmsSendWorker(this)).start();			
		
	}

		
	//is the recipient already among the message's "to" addresses
	static boolean isAddressed(MmsComposer owner,MultipartMessage message,String address)
	{
		String[] toAddresses;
		// A null or empty address, or a message with no to-addresses yet, counts as not addressed.
		if ( address==null || address.length()==0 || (toAddresses=message.getAddresses("to"))==null || toAddresses.length<=0 )
			return false;
		String mms="mms://"+address;
		for ( int i=0, j=toAddresses.length; i<j ; i++ )
		{
			if ( address.equals(toAddresses[i]) || mms.equals(toAddresses[i]) )
				return true;			
		}
		return false;
	}
	
	
	static String addPart(MmsComposer owner,byte data[],InputStream is,String contentType,String contentID,String name,String encoding,MultipartMessage message)
	{
		String error=null;
		MessagePart part=null;
		
		// When data is given it takes precedence over is, which is replaced by a stream over those
		// bytes.
		if ( data!=null )
		{
			is=new ByteArrayInputStream(data);
			data=null;			
		}
		
		
		try
		{
			part=new MessagePart(is,contentType,contentID,name,encoding);				
		}
		catch ( IllegalArgumentException e)
		{
			error="SMS encoding parameter is not valid. Please update your SMS encoding setting";
		}
		catch ( SizeExceededException e)
		{
			error="Tin nhắn quá lớn để gửi đi";
		}
					
		catch (Exception e)
		{
			error="Exception: "+e.getMessage();
		}
		
		
		// A part is added to the message only if it was built without error; the size limit can be
		// hit at either step.
		if ( error==null )
		{
			try
			{
				message.addMessagePart(part);
			}
			catch ( SizeExceededException e)
			{
				error="Tin nhắn quá lớn để gửi đi";
			}
			catch (Exception e)
			{
				error="Exception: "+e.getMessage();
			}
		}	
		
		// The stream, whether passed in or built here, is closed on every path, so callers must
		// not reuse it afterwards.
		if ( is!=null )
		{
			try
			{
				is.close();
				is=null;
			}
			catch ( Exception e )
			{
				//ignore
			}	
		}
		// Returns null on success, or a message meant for the user.
		return error;
	}	
	
	static void showSendResult(MmsComposer owner,String error)
	{
		Alert a;
		Displayable next;
		if ( error==null )
		{
			a=new Alert("Info","EMail đã gửi tin nhắn thành công",null,AlertType.INFO);
			next=owner.successScreen;
		}
		else			
		{
			a=new Alert("Error","EMail không thể gửi được tin nhắn: "+error,null,AlertType.ERROR);
			next=owner.errorScreen;
		}
		a.setTimeout(Alert.FOREVER);
		owner.display.setCurrent(a,next);
	}
	/**
	 * Matching uses the lower-cased suffix, so Photo.JPG gives image/jpeg. A name that is null,
	 * empty or has an unlisted suffix gets application/octet-stream.
	 */
	static String contentTypeFor(MmsComposer owner,String name)
	{
		if ( name==null || name.length()==0 )
			return "application/octet-stream";
		
		String lowerName=name.toLowerCase();
		if ( lowerName.endsWith(".gif") ) return "image/gif";
		else if ( lowerName.endsWith(".xls") ) return "application/msexcel";
		else if ( lowerName.endsWith(".xlsx") ) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		else if ( lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") ) return "image/jpeg";
		else if ( lowerName.endsWith(".txt") ) return "text/plain";
		else if ( lowerName.endsWith(".htm") || lowerName.endsWith(".html") ) return "text/html";
		else if ( lowerName.endsWith(".png") ) return "image/png";
		else if ( lowerName.endsWith(".tif") || lowerName.endsWith(".tiff") ) return "image/tiff";
		else if ( lowerName.endsWith(".bmp") ) return "image/bmp";
		else if ( lowerName.endsWith(".wpd") ) return "application/wordperfect";
		else if ( lowerName.endsWith(".doc") ) return "application/msword";
		else if ( lowerName.endsWith(".docx") ) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		else if ( lowerName.endsWith(".pdf") ) return "application/pdf";
		else if ( lowerName.endsWith(".zip") ) return "application/zip";
		else if ( lowerName.endsWith(".csv") ) return "text/csv";
		else if ( lowerName.endsWith(".wml") ) return "text/vnd.wap.wml";
		else if ( lowerName.endsWith(".xhtml") ) return "application/xhtml";
		else if ( lowerName.endsWith(".xml") ) return "application/xml";
		else
			return "application/octet-stream";
	}

	
	
	private Display display;
	private Displayable successScreen;
	private Displayable errorScreen;

	/**
	 * These are public so that MmsSendWorker can read them directly; the worker also rewrites an
	 * empty charset to null.
	 */
	public Vector recipients;
	public boolean forceMms;
	public String text;
	public int priority;
	public boolean readReceipt;
	public boolean hideSender;
	public FileSystemAccess fileAccess;
	public List attachments;
	public String charset;
	public byte[] imageBytes;
	public String imageType;

}
