/*
 * Sends whatever MmsComposer's fields describe. The SMS path is used when there are no attachments
 * and no image, forceMms is false, priority is 1, and neither a read receipt nor a hidden sender
 * is asked for. On that path the text goes as a separate SMS to each recipient and stops at the
 * first failure. In every other case one multipart MMS is built, addressed to all recipients,
 * given optional headers, text, image, files and a closing WML part, and sent once. Either way the
 * first error, or null, goes to MmsComposer.showSendResult, and PicoMail's SMS or MMS counters
 * grow on success.
 */
package com.weldatec.mms;

import com.weldatec.picomail.PicoMail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

final class MmsSendWorker implements Runnable
{
	private final MmsComposer owner;
	MmsSendWorker(MmsComposer owner)
	{
		this.owner=owner;
	}
	public final void run()
	{
	
		MessageConnection messageConnection=null;
		MultipartMessage message=null;
		TextMessage textMessage=null;
		
		String destination=null;
		int recipientCount;
		String mms;
		String error = null;
		
		//priority: 0 high, 1 normal, otherwise low
		if ( (owner.attachments==null && owner.imageBytes==null && !owner.forceMms) && owner.priority==1 && !owner.readReceipt && !owner.hideSender )
		//send using SMS style
		{			
			recipientCount=owner.recipients.size();
			
			// The loop ends at the first error; recipients before it were already sent and
			// counted.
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
				if ( error==null )
				{
					// Only owner.text is sent here; owner.charset plays no part on the SMS path.
					textMessage.setPayloadText(owner.text);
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
						error="Message could not be delivered due to a network failure";
					}
					catch ( IllegalArgumentException e)
					{
						error="Message is either incomplete, contains invalid characters or is too big to send";
					}
					catch (SecurityException e)
					{
						error="SecurityException: PicoMail does not have access to SMS facilities on this phone";
					}
					catch (Exception e)
					{
						error="Exception: "+e.getMessage();
					}
					
					
				}
				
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
				
				// Adds one SMS count per successful recipient.
				if ( error==null )
				{
					PicoMail.smsSentMonth++;
					PicoMail.smsSentTotal++;	
				}
				
				
			}//end for recipients
		}//end SMS style
		else
		//send using MMS style
		{

			
			/**
			 * MMS WAP STYLE/MODE
			 */
			//open MMS connection
			destination=(String)owner.recipients.elementAt(0);
			// The connection address uses only the first recipient, and the rest are added as
			// extra to-addresses below. recipients must therefore hold at least one entry, since
			// elementAt(0) runs unguarded.
			mms="mms://"+destination;
			try
			{
				messageConnection = (MessageConnection)Connector.open(mms);
			}
			catch (SecurityException e)
			{
				error="SecurityException: PicoMail does not have access to MMS facilities on this phone";
			}
			catch (ConnectionNotFoundException e)
			{
				error="ConnectionNotFoundException: MMS facilities could not be found on this phone";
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
			
			/**
			 * allocate the multipart message
			 */			
					
					if ( error==null )
					{
						message=null;
						try
						{
							message = (MultipartMessage)messageConnection.newMessage("multipart");
						}
						catch (IllegalArgumentException e)
						{
							error="Exception: "+e.getMessage();
						}
						// This also covers a connection that returns null instead of throwing.
						if ( message==null ) error="Failed to allocate MMS Message";
					}
					if ( error==null )
					{


						if ( !MmsComposer.isAddressed(owner, message,(String)owner.recipients.elementAt(0)) )
						{			
							try
							{
								message.setAddress(mms);	
							}
							catch (IllegalArgumentException e)
							{
								try
								{
									message.setAddress((String)owner.recipients.elementAt(0));	
								}
								catch (IllegalArgumentException f)
								{
									error="Recipient address is not valid";
								}							
							}						
						}
			
						if ( error==null )
						{
							
							recipientCount=owner.recipients.size();
							if(recipientCount > 1)
							{
								// The loop starts at 1 because index 0 was handled above. An
								// invalid address sets error, but the loop still goes through the
								// remaining recipients, each tried in both forms.
								for (int i = 1; i < recipientCount ; i++) {
									try
									{
										message.addAddress("to","mms://"+owner.recipients.elementAt(i));
									}
									catch (IllegalArgumentException e)
									{
										try
										{
											message.addAddress("to", (String)owner.recipients.elementAt(i));	
										}
										catch (IllegalArgumentException f)
										{
											error="Recipient address is not valid";
										}			
									}
								}
							}
						}
						
						
						if ( error==null  )
						{
							// Priority 0 maps to high and any value other than 0 or 1 maps to low.
							// Failures setting any of these headers are ignored and do not stop
							// the send.
							if ( owner.priority!=1 )
							{
								String priorityValue=owner.priority==0 ? "high":"low";
								try	
								{		
									message.setHeader("X-Mms-Priority",priorityValue);
								}
								catch (Exception e )
								{
									//optional
								}
							}
							if ( owner.readReceipt )
							{								
								try	
								{		
									message.setHeader("X-Mms-Read-Reply","Yes");
								}
								catch (Exception e )
								{
									//optional
								}						
							}						
							
							if ( owner.hideSender )
							{								
								try	
								{		
									message.setHeader("X-Mms-Sender-Visibility","No");
								}
								catch (Exception e )
								{
									//optional
								}						
							}	
							
						}	
						
						if ( error==null )
						{						
							int contentId=0;
							
							// An empty charset becomes null, so the text is encoded with the
							// platform default and its part declares no encoding.
							if ( owner.charset==null || owner.charset.length()==0 ) owner.charset=null;
							
							if ( owner.text!=null && owner.text.length()!=0 )
							{
								// The text goes out in the charset its part declares.
								byte[] textBytes=owner.text.getBytes();
								try
								{
									// If encoding with the named charset throws, the
									// default-encoded bytes stay, and the same charset reaches
									// addPart as the part's encoding.
									if ( owner.charset!=null ) textBytes=owner.text.getBytes(owner.charset);
								}
								catch ( Exception e )
								{
									// an unknown charset: addPart reports it
								}
								// The post-increment gives the text part id 0, the id that
								// setStartContentId names later.
								error=MmsComposer.addPart(owner, textBytes, null, "text/plain", ""+contentId++, null, owner.charset, message);
							}	
							
							//include image after text
							if ( error==null && owner.imageBytes!=null && owner.imageType!=null && owner.imageType.length()!=0 )
							{
								error=MmsComposer.addPart(owner, owner.imageBytes, null, "image/"+owner.imageType, ""+contentId++, null, null, message);
							}
							
							//files reading
							if ( error==null && owner.attachments!=null )
							{
								InputStream is;
								int fileCount=owner.attachments.size();
								String name;
								for ( int i=0 ; error==null && i<fileCount ; i++ )
								{
									// Empty names and files whose stream comes back null are
									// skipped without error. Each added file takes the next
									// content id and keeps its name.
									if ( (name=owner.attachments.getString(i))!=null && name.length()!=0
									  && (is=owner.fileAccess.openStream(name))!=null )										
									{
										error=MmsComposer.addPart(owner, null, is,MmsComposer.contentTypeFor(owner,name), ""+contentId++,  name,  null, message);
									}
								}
							}
							
							if ( error==null )
							{
								// A fixed WML card is added as the last part of every MMS that got
								// this far.
								String wml="<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">"	+ "<wml><card id=\"wap\" title=\"Bluepine\"><p><br/>Powered by PicoMail -- <a href=\"http://www.bluepine.example/wap\">www.bluepine.example</a> -- free mobile apps for your cellphone</p></card></wml>";
								// The WML part reuses the current contentId without incrementing it, as
								// it is the last part added.
								error=MmsComposer.addPart(owner, wml.getBytes(), null, "text/wml", ""+contentId, null, "UTF-8", message);
							}
							
							
							if ( error==null && owner.text!=null && owner.text.length()!=0 )
							{
								
								String subject=new String(owner.text);
				    			// Text longer than 20 characters becomes its first 19 characters
				    			// plus "...". A 25-character text therefore gives a 22-character
				    			// subject, while exactly 20 characters stay whole.
				    			if ( subject.length()>20 )
				    			{
				    				subject=subject.substring(0,19);
				    				subject=subject+"...";
				    			}	
								message.setSubject(subject);
							}// end optional SUBJECT
							
							if ( error==null )
							{
								try
								{
									// Id 0 is the text part when there is text. Without text it is
									// whichever part was added first: the image, the first file,
									// or the WML part.
									message.setStartContentId(""+0);
								}
								catch ( Exception e )
								{
									error="Internal error, missing premiere content chunk";
								}
								
			
								if ( error==null )
								{
									try
									{
										messageConnection.send(message);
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
										error="SecurityException: PicoMail does not have access to MMS facilities on this phone";
									}
									catch (Exception e)
									{
										error="Exception: "+e.getMessage();
									}
								}
							}
						}//end PART attach
						
							
					}//end MMS
			
			// The connection is closed once after the MMS attempt, and close errors are ignored.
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
			if ( error==null )
			{
				// One MMS count per message, however many recipients it was addressed to.
				PicoMail.mmsSentMonth++;
				PicoMail.mmsSentTotal++;	
			}
						
		}//end MMS Style
				
		// Both paths end here with the first error or null.
		MmsComposer.showSendResult(owner,error);
		
	}//end Run

}
