package com.weldatec.messaging;

import com.weldatec.picomail.PicoMail;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendWorker implements Runnable
{
	private final SmsSender owner;
	SmsSendWorker(SmsSender owner)
	{
		this.owner=owner;
	}
	public final void run()
	{
	
		MessageConnection messageConnection=null;
		TextMessage textMessage=null;
		
		String destination=null;
		int recipientCount=owner.recipients.size();
		String error = null;
		
		// The loop stops at the first error, so later recipients are never tried. Those before the
		// failure were already sent and counted.
		for ( int i=0; error==null && i<recipientCount ; i++ )
		{		
			destination=(String)owner.recipients.elementAt(i);
			
			/**
			 * try to open a connection
			 */
			
			messageConnection=null;
			destination="sms://"+destination;
			try
			{
				messageConnection = (MessageConnection)Connector.open(destination);
			}
			catch (SecurityException e)
			{
				error="SecurityException: PicoMail does not have access to SMS facilities on this phone";
			}
			catch (ConnectionNotFoundException e)
			{
				error="ConnectionNotFoundException: SMS facilities could not be found on this phone";
			}
			catch (IllegalArgumentException e)
			{
				error="IllegalArgumentException: Connection parameter is not considered valid on this phone";
			}
			catch (IOException e)
			{
				error="IOException: Input/Output error";
			}
			catch (Exception e)
			{
				error="Exception: "+e.getMessage();
			}
			if ( error==null )			
			{
				textMessage=null;
				try
				{
					textMessage = (TextMessage)messageConnection.newMessage("text");
				}
				catch (IllegalArgumentException e)
				{
					error="Exception: "+e.getMessage();
				}				
			}
			// This block is reached only when both the open and newMessage succeeded, so neither
			// messageConnection nor textMessage is null here.
			if ( error==null )
			{
				textMessage.setPayloadText(owner.message);
				try
				{
					messageConnection.send(textMessage);	
				}
				catch (InterruptedIOException e)
				{
					error="Message has timed out";
				}
				catch ( IOException e)
				{
					error="IOException: Message could not be delivered due to a network failure";
				}
				catch ( IllegalArgumentException e)
				{
					error="Message is either incomplete, contains invalid characters or is too big to send";
				}
				catch (SecurityException e)
				{
					error="SecurityException: PicoMaildoes not have access to SMS facilities on this phone";
				}
				catch (Exception e)
				{
					error="Exception: "+e.getMessage();
				}
				
				
			}
			
			// The connection is closed for each recipient whether or not sending failed. Errors
			// from close are swallowed so they cannot replace a send error.
			if ( messageConnection!=null )
			{
				try
				{
					messageConnection.close();
				}
				catch ( Exception e )
				{}
				finally
				{
					messageConnection=null;
				}
			}
			
			// Counters grow once per successful recipient, so three numbers sent without error add
			// three to each.
			if ( error==null )
			{
				PicoMail.smsSentMonth++;
				PicoMail.smsSentTotal++;	
			}
		}//end for recipients
		// This is called exactly once, after the loop, with the first error or null.
		SmsSender.showSendResult(owner,error);
		
	}//end Run


}
