/*
 * Runs one POST exchange with the mail server on its own thread while a progress screen is shown.
 * The constructor writes a fixed header of session, device and settings fields into an in-memory
 * buffer, and any write or queueBody calls made before the thread starts are added to the same
 * request. run() opens the connection, sends the buffer and then each queued body, and stores any
 * session id the server returns. It then makes the reply readable through the read methods and
 * hands the request code to the callback. In streamed mode the reply is read straight off the
 * connection; otherwise the whole body is first loaded into memory behind a byte gauge, and Stop
 * or Ok sets a shared flag so run() ends without showing anything more.
 */
package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Work happens on this thread while commands arrive through commandAction, and both paths reach
 * closeStreams and the stream fields.
 */
final class ServerRequest extends Thread implements CommandListener {
    private Form progressForm = null;
    private Form readForm = null;
    private Gauge sendGauge = null;
    private Gauge readGauge = null;
    private boolean streamed;
    private Display display;
    private ByteCallback callback;
    private Displayable previousScreen;
    private ByteArrayOutputStream buffer = null;
    private DataOutputStream out = null;
    private DataInputStream input = null;
    private HttpConnection connection = null;
    private OutputStream requestBody = null;
    private InputStream inputStream = null;
    private Vector attachments;
    private boolean imagesEnabled;
    private byte imageQuality, requestCode;
    /**
     * Set only in run()'s catch block; it decides whether finally closes everything and whether
     * the error form or the callback follows.
     */
    private boolean failed;
    /** Set by Stop (or Ok on the error form): the request ends without showing anything more. */
    private volatile boolean stopped;

    /**
     * The progress form is built before the header because its width and height are part of it.
     * The order of the writes below is the layout the server reads, so reordering or dropping one
     * changes what it parses.
     */
    ServerRequest(Display _display, ByteCallback _callback,
		  byte _requestCode, boolean _streamed,
		  boolean _imagesEnabled, byte _imageQuality) {
	imagesEnabled = _imagesEnabled;
	imageQuality = _imageQuality;
	attachments = null;
	failed = false;
	streamed = _streamed;
	display = _display;
	callback = _callback;
	// Holds the header and any later writes; nothing is sent until run() copies it out.
	buffer = new ByteArrayOutputStream();
	out = new DataOutputStream(buffer);
	input = null;
	requestCode = _requestCode;

        progressForm = new Form("Progress");
	progressForm.addCommand(PicoMail.stopCommand);
	progressForm.setCommandListener(this);
	sendGauge = new Gauge("Contacting server", false, Gauge.INDEFINITE,
			      Gauge.CONTINUOUS_RUNNING);
	progressForm.append(sendGauge);

	// Request header, sent ahead of any queued body data
	writeInt(12);
	writeInt(1);
	writeInt(1);
	writeString(PicoMail.settings.sessionId);
	writeString(PicoMail.platform);
	writeString(PicoMail.profiles);
	writeString(PicoMail.configuration);
	writeString(PicoMail.locale);
	writeString(PicoMail.encoding);
	writeBoolean(display.isColor());
	writeInt(display.numColors());
	writeInt(progressForm.getWidth());
	writeInt(progressForm.getHeight());
	writeString(PicoMail.settings.proxyHost);
	writeString(PicoMail.settings.proxyAddress);
	writeString(PicoMail.settings.deviceName);
	writeBoolean(imagesEnabled);
	writeByte(imageQuality);
	writeByte(requestCode);
	// A null array and an empty array both send a count of 0 followed by no entries.
	if ((PicoMail.settings.supportedContentTypes == null) || (PicoMail.settings.supportedContentTypes.length == 0)) {
	    writeInt(0);
	} else {
	    writeInt(PicoMail.settings.supportedContentTypes.length);
	    for (int i = 0; i < PicoMail.settings.supportedContentTypes.length; i++) {
		String contentType = PicoMail.settings.supportedContentTypes[i];
		// writeUTF throws NullPointerException on null, which writeString would not catch, so null
		// entries are sent as empty strings.
		if ((contentType == null) || (contentType.length() == 0)) contentType = "";
		writeString(contentType);
	    }
	}
	writeString(PicoMail.settings.dictionaryHistory);
	writeString(PicoMail.settings.clientOptions);
	writeString(PicoMail.jarSize);
	writeString(PicoMail.settings.clientState);
    }
    
    /**
     * Each write method ignores IOException; the target is the in-memory buffer, and the bytes
     * only leave when run() sends it.
     */
    public final void writeString(String s) {
	try {
            out.writeUTF(s);
        } catch(IOException ioe) {}
    }

    public final void writeByte(byte b) {
	try {
            out.writeByte(b);
        } catch(IOException ioe) {}
    }

    public final void writeBoolean(boolean b) {
	try {
            out.writeBoolean(b);
        } catch(IOException ioe) {}
    }

    public final void writeInt(int i) {
	try {
            out.writeInt(i);
        } catch(IOException ioe) {}
    }

    /**
     * input is null before run() opens the reply, after closeStreams(true), and in non-streamed
     * mode until the body is loaded, so reads at those times fail with "Connection closed."
     */
    private void ensureOpen() throws IOException {
	if (input == null) {
	    throw new IOException("Connection closed.");
	}
    }

   /**
    * Each read method adds to both traffic counters, and on any IOException it closes the streams
    * and connection before rethrowing, so later reads fail in ensureOpen. Here the count added is
    * the string's character count.
    */
   public final String readString() throws IOException {
	ensureOpen();
	try {
	    String v = input.readUTF();
	    int l = v.length();
	    PicoMail.settings.trafficBytes += l;
	    PicoMail.settings.monthlyBytes += l;
	    return v;
	} catch (IOException e) {
	    closeStreams(true);
	    throw e;
	}
    }

    public final int readInt() throws IOException {
	ensureOpen();
	try {
	    PicoMail.settings.trafficBytes += 4;
	    PicoMail.settings.monthlyBytes += 4;
	    return input.readInt();
	} catch (IOException e) {
	    closeStreams(true);
	    throw e;
	}
    }

    public final boolean readBoolean() throws IOException {
	ensureOpen();
	try {
	    PicoMail.settings.trafficBytes += 1;
	    PicoMail.settings.monthlyBytes += 1;
	    return input.readBoolean();
	} catch (IOException e) {
	    closeStreams(true);
	    throw e;
	}
    }

    /**
     * readFully blocks until length bytes arrive or throws EOFException, which is handled like any
     * other read failure.
     */
    public final byte[] readBytes(int length) throws IOException {
	ensureOpen();
	try {
	    byte[] r = new byte[length];
	    input.readFully(r, 0, length);
	    PicoMail.settings.trafficBytes += length;
	    PicoMail.settings.monthlyBytes += length;
	    return r;
	} catch (IOException e) {
	    closeStreams(true);
	    throw e;
	}
    }

    public final byte readByte() throws IOException {
	ensureOpen();
	try {
	    PicoMail.settings.trafficBytes += 1;
	    PicoMail.settings.monthlyBytes += 1;
	    return input.readByte();
	} catch (IOException e) {
	    closeStreams(true);
	    throw e;
	}
    }
  
   /**
    * Reads in pieces of at most 256 bytes so the gauge moves after each piece; for expectedLength
    * 600 the reads ask for 256, 256 and then 88. If the stream ends early the count stays short
    * and an IOException with no message is thrown, which run() turns into the generic retry text.
    */
   private byte[] readBody(int expectedLength) throws IOException
   {
      byte[] content = new byte[expectedLength];
 
      int bytesOfContentReadSoFar = 0;
      
      while(bytesOfContentReadSoFar < expectedLength)
      {
         int bytesRead=0;
         int chunkSize = 256;
 	 if((expectedLength-bytesOfContentReadSoFar) < chunkSize)
	     bytesRead = inputStream.read(content, bytesOfContentReadSoFar, (expectedLength-bytesOfContentReadSoFar));
	 else
	     bytesRead = inputStream.read(content, bytesOfContentReadSoFar, chunkSize);

         if(bytesRead==-1)
            break;

         bytesOfContentReadSoFar += bytesRead;
	 PicoMail.settings.trafficBytes += bytesRead;
	 PicoMail.settings.monthlyBytes += bytesRead;

         readGauge.setValue(bytesOfContentReadSoFar);
      }
      if (bytesOfContentReadSoFar < expectedLength)
         throw new IOException();
      
      return content;
   }
  
    /**
     * requestBody is closed in both modes. In streamed mode the data input and connection are
     * closed only when close is true, so a successful send keeps the reply open for the callback.
     * In non-streamed mode the raw stream and connection are closed in every case because the
     * reply is already in memory, and the DataInputStream over that array stays readable.
     */
    public final void closeStreams(boolean close) {


        if(requestBody != null)
        {
            try
            {
                requestBody.close();
            } catch(IOException ioe) {}
            requestBody = null;
        }

        if (streamed)
        {
            if (close) {
                if(input != null) {
                    try {
                        input.close();
                    } catch(IOException ioe) {}
                    input = null;
                }

                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    } catch(IOException ioe) {}
                    connection = null;
                }
            }
        }
        else
        {
           if(inputStream!=null)
           {
               try
               {
                   inputStream.close();
               } catch(IOException exc){}
               inputStream = null;
            }

            if(connection!=null)
            { 
               try
               {
                  connection.close();
               } catch(IOException exe){}
              connection = null;
            }
         }
    }

    /**
     * Bodies are sent after the header, in the order they were queued.
     */
    public final void queueBody(byte[] body) {
	if (attachments == null) {
	    attachments = new Vector();
	}
	attachments.addElement(body);
    }

    public final void run() {
	byte[] part = null;

	// Saved so commandAction can return to this screen.
	previousScreen = display.getCurrent();
	    
	display.setCurrent(progressForm);

	try {

	    String server = null;

            // Protocol 0 selects plain HTTP and any other value HTTPS; portIndex picks the port,
            // with its meaning differing between the two branches.
            if (PicoMail.settings.protocol == 0) {
               if (PicoMail.settings.portIndex == 1) {
                  server = "http://203.0.113.62:8080";
               } else {
                  server = "http://203.0.113.62";
               }
            } else {
               if (PicoMail.settings.portIndex == 0) {
		  server = "https://proxy.mailgate.example:443";
               } else {
		  server = "https://proxy.mailgate.example:8443";
               }
            }

          
	    // The picomail.server system property, when set, replaces the chosen base address;
	    // "/Pico/" is appended either way.
	    connection =
		(HttpConnection) Connector.open((System.getProperty("picomail.server") != null ? System.getProperty("picomail.server") : server)+"/Pico/");
	    connection.setRequestMethod(HttpConnection.POST);
	    connection.setRequestProperty("Content-Type",
					  "application/octet-stream");


	    connection.setRequestProperty("Pragma", "no-cache");
	    connection.setRequestProperty("Cache-Control", "no-cache");
	    
	    requestBody = connection.openDataOutputStream();
  
	    // Flushing pushes anything still held by the DataOutputStream into buffer before
	    // toByteArray copies it.
	    out.flush();


	    part = buffer.toByteArray();

	    // Only the header buffer's size is added here.
	    PicoMail.settings.trafficBytes += part.length;	    
	    PicoMail.settings.monthlyBytes += part.length;
 	    requestBody.write(part);		
		  if(attachments != null)
		  {
			   for(int i = 0; i < attachments.size(); i++)
			   {
				    part = (byte[]) attachments.elementAt(i);
				    
				    requestBody.write(part);
			   }
			   
			   attachments = null;
		  }

            // Closing the body completes the request before the reply is opened.
            requestBody.close();
            requestBody = null;


	    if(streamed)
            {
		  input = connection.openDataInputStream();
		  // A non-empty X-PICOSID header replaces the stored session id and is saved, so the next
		  // request's header carries it.
		  String sid = connection.getHeaderField("X-PICOSID");
		  if((sid != null) && (sid.length() != 0)) {
		      PicoMail.settings.sessionId = sid;
		      PicoMail.saveSettings();
		  }
		  inputStream=null;
	    }
	    else
	    {
               inputStream = connection.openInputStream();
               String sid = connection.getHeaderField("X-PICOSID");
               if((sid != null) && (sid.length() != 0)) {
                   PicoMail.settings.sessionId = sid;
                   PicoMail.saveSettings();
               }

	       // getLength gives -1 when the server sends no length, so non-streamed mode needs a
	       // Content-Length; a length of 0 yields an empty array and an input with nothing to
	       // read.
	       int contentLength = (int) connection.getLength();
	       if (contentLength < 0) {
		   throw new IOException("Invalid contentLength from server.");
	       } else {
		   // A request stopped before its reply came reads no reply
		   if (stopped) {
		       return;
		   }
		   readForm = new Form("Progress");
		   readForm.addCommand(PicoMail.stopCommand);
		   readForm.setCommandListener(this);
		   // The gauge maximum is the content length so readBody can set its value in bytes read.
		   readGauge = new Gauge("Reading reply", false, contentLength, 0);
		   readForm.append(readGauge);
		   display.setCurrent(readForm);
		   
		   byte[] bytes = readBody(contentLength);
		   
		   if (bytes != null)
		       input = new DataInputStream(new ByteArrayInputStream(bytes));
	       }
	    }
	} catch (Throwable s) {
	    // Exceptions supply their own message, OutOfMemoryError a fixed text, and any other
	    // Throwable falls through to the unknown-error text below.
	    Exception e = null;
	    String errorText = null;
	    if (s instanceof Exception) {
		e = (Exception) s;
	    } else if (s instanceof OutOfMemoryError) {
		errorText = "Out of memory";
		e = null;
	    }

	    if (e != null) {
		if (e instanceof IOException) {
		    // An IOException with no message gets the generic retry text, which covers the short
		    // read in readBody.
		    errorText = e.getMessage();
		    if ((errorText == null) || (errorText.length() == 0)) {
			errorText = "There was an issue communicating with the server, please try your request again.";
		    }
		} else if (e instanceof SecurityException) {
		    errorText = "PicoMail is currently not authorized to use the network. Please visit the 'Support' section of the PicoMail web site (http://www.mailclient.example) for help";		    
		} else {
		    errorText = e.getMessage();
		}
	    } 

	    if ((errorText == null) || (errorText.length() == 0)) {
		errorText = "Unknown error. Please try your request again";
	    }

	    failed = true;

	    // The error form replaces progressForm; its Ok command goes through commandAction like
	    // Stop does.
	    progressForm = new Form("Error");
	    progressForm.addCommand(PicoMail.okCommand);
	    progressForm.append(errorText);
	    progressForm.setCommandListener(this);
	    
        } finally {
            // On success failed is false, so a streamed reply stays open for the callback; on
            // failure everything is closed.
            closeStreams(failed);
	}

	// When the user has already left, neither the callback nor the error screen runs.
	if (stopped) {
	    closeStreams(true);
	    return;
	}
	if (failed) {
	    display.setCurrent(progressForm);
	} else {
	    // The callback reads the reply through the read methods during accept, and the connection
	    // is closed only after it returns.
	    callback.accept(requestCode);
	    closeStreams(true);
        }
    }
    
    public final void commandAction(Command c, Displayable d) {
	if ((c == PicoMail.stopCommand) || 
	    (c == PicoMail.okCommand)){
	    // The flag is set before closing so run() shows nothing further once the user has gone
	    // back to the saved screen.
	    stopped = true;
	    closeStreams(true);
	    display.setCurrent(previousScreen);
        }
    }
}
