/*
 * Builds a binary request in memory and sends it to a mail server by HTTP POST on its own thread,
 * then opens the reply for a callback to decode. The constructor writes a header of client
 * settings and device facts; write methods and addFile may add fields and files before start. The
 * run method sends the header bytes and then each queued file. In data mode the reply is read
 * straight from the connection; otherwise it is buffered whole under a progress gauge. The read
 * methods then decode it field by field, add to the byte counters in settings and, for a few
 * request types, copy each value into a record buffer.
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

import com.weldatec.file.FileSystemAccess;

/**
 * One instance serves one request: it is started once as a thread and listens to the Stop and Ok
 * commands on its own forms.
 */
final class ServerRequest extends Thread implements CommandListener
{
	/**
	 * Sent in the header, handed back to the callback and used to decide whether replies are
	 * recorded.
	 */
	private byte requestType;
	private DataInputStream replyStream;
	private boolean loadImages;
	private byte imageQuality;
	/**
	 * File names sent after the header in the order they were added; all are read through
	 * resourceLoader.
	 */
	private Vector pendingFiles;
	/**
	 * Stays true only for request types 4, 5, 10 and 18 and only if writing the record header
	 * succeeded.
	 */
	private boolean logEnabled;
	private ByteArrayOutputStream requestBuffer;
	private DataOutputStream requestStream;
	/**
	 * Holds the type byte, 64 spaces, the title and the tune flag, then each value read from the
	 * reply.
	 */
	private ByteArrayOutputStream recordBuffer;
	private DataOutputStream recordStream;
	private Form progressForm;
	private Gauge sendGauge;
	private Form readForm;
	private Gauge readGauge;
	private HttpConnection connection;
	private OutputStream requestBody;
	/**
	 * Set when run catches an error; it makes the final close a full one and shows the error form.
	 */
	private boolean failed;
	/** Set by Stop (or Ok on the error form): the request ends without showing anything more. */
	private volatile boolean stopped;
	private InputStream replyBody;
	/**
	 * True means the reply is read straight from the connection instead of a buffered copy.
	 */
	private boolean dataMode;
	private Display display;
	/**
	 * Screen that Stop or Ok returns to.
	 */
	private Displayable previousDisplayable;
	/**
	 * Only the first loader given to addFile is kept, so every pending file is opened through it.
	 */
	private FileSystemAccess resourceLoader;
	private Callback callback;

	ServerRequest(Display display, Callback callback, byte requestType, boolean dataMode, boolean loadImages, byte imageQuality, boolean logEnabled, String logTitle, boolean logTune)
	{
		super();
		progressForm = null;
		readForm = null;
		sendGauge = null;
		readGauge = null;
		requestBuffer = null;
		requestStream = null;
		recordBuffer = null;
		recordStream = null;
		replyStream = null;
		connection = null;
		requestBody = null;
		replyBody = null;
		resourceLoader = null;
		pendingFiles = null;

		this.loadImages = loadImages;
		this.imageQuality = imageQuality;
		this.failed = false;
		this.dataMode = dataMode;
		this.display = display;
		this.callback = callback;

		requestBuffer = new ByteArrayOutputStream();
		requestStream = new DataOutputStream(requestBuffer);
		replyStream = null;
		this.requestType = requestType;
		this.logEnabled = logEnabled;

		// Only these request types are recorded
		if (this.logEnabled && (this.requestType != 4) && (this.requestType != 5) &&
				(this.requestType != 10) && (this.requestType != 18))
		{
			this.logEnabled = false;
		}

		if (this.logEnabled)
		{
			recordBuffer = new ByteArrayOutputStream();
			recordStream = new DataOutputStream(recordBuffer);

			try
			{
				recordStream.writeByte(requestType);

				// The 64 spaces put the title at a fixed offset: the type byte is at 0, the spaces
				// fill 1 to 64, the title starts at 65.
				for (int i = 0; i < 64; i++)
				{
					recordStream.writeByte(' ');
				}

				// writeUTF throws NullPointerException on null, which the catch below would turn
				// into recording being switched off.
				if (logTitle == null)
				{
					logTitle = "";
				}

				recordStream.writeUTF(logTitle);
				recordStream.writeBoolean(logTune);
			} catch (Exception e1)
			{
				this.logEnabled = false;
			}
		}

		// The form is made before the header is written so that its width and height can be sent.
		progressForm = PicoMail.createForm("Progress");
		progressForm.addCommand(PicoMail.stopCommand);
		progressForm.setCommandListener(this);

		sendGauge = new Gauge("Contacting server", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progressForm.append(sendGauge);

		// Request header describing the client and its settings
		writeInt(20);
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
		writeInt(PicoMail.settings.fontSize);
		writeInt(PicoMail.settings.maxMessageSize);
		writeInt(PicoMail.settings.previewLength);
		writeBoolean(this.loadImages);
		writeByte(this.imageQuality);
		writeByte(this.requestType);

		int numTypes = 0;

		// A null or empty array sends a count of 0; otherwise null or empty entries go as empty
		// strings so the count still matches; for example {"text/plain", null} sends 2,
		// "text/plain", "".
		if ((PicoMail.settings.contentTypes != null) && (PicoMail.settings.contentTypes.length != 0))
		{
			numTypes = PicoMail.settings.contentTypes.length;
			writeInt(numTypes);

			int i;

			for (i = 0; i < PicoMail.settings.contentTypes.length; i++)
			{
				String contentType = PicoMail.settings.contentTypes[i];

				if ((contentType == null) || (contentType.length() == 0))
				{
					contentType = "";
				}

				writeString(contentType);
			}
		} else
		{
			writeInt(0);
		}

		writeString(PicoMail.settings.loginName);
		writeString(PicoMail.settings.loginPassword);
		writeString(PicoMail.jarSize);
		writeInt(PicoMail.settings.refreshInterval);
		writeInt(PicoMail.settings.timeZoneOffset);

		// Five flags tell the server which optional phone services are present.
		writeBoolean(PicoMail.fileAccess != null);
		writeBoolean(PicoMail.camera != null);
		writeBoolean(PicoMail.smsService != null);
		writeBoolean(PicoMail.mmsSender != null);
		writeBoolean(PicoMail.phoneContacts != null);

		writeInt(PicoMail.settings.setupFlags);
		writeInt(PicoMail.settings.displayFlags);
		writeInt(PicoMail.settings.featureFlags);
	}

	/**
	 * The write methods add to the in-memory header and drop IOException without a trace.
	 */
	public final void writeByte(byte b)
	{
		try
		{
			requestStream.writeByte(b);
		} catch (IOException e1)
		{
		}
	}

	public final void writeBoolean(boolean b)
	{
		try
		{
			requestStream.writeBoolean(b);
		} catch (IOException e1)
		{
		}
	}

	/**
	 * A null string throws NullPointerException from writeUTF, which is not caught here; a string
	 * over 65535 encoded bytes throws an IOException that is dropped.
	 */
	public final void writeString(String s)
	{
		try
		{
			requestStream.writeUTF(s);
		} catch (IOException e1)
		{
		}
	}

	public final void writeInt(int i)
	{
		try
		{
			requestStream.writeInt(i);
		} catch (IOException e1)
		{
		}
	}

	public final void writeLong(long l)
	{
		try
		{
			requestStream.writeLong(l);
		} catch (IOException e1)
		{
		}
	}

	/**
	 * Returns null when recording is off; otherwise the record header followed by every value read
	 * so far.
	 */
	public final byte[] getRecordedBytes()
	{
		if (recordBuffer == null)
		{
			return null;
		}

		return recordBuffer.toByteArray();
	}

	/**
	 * Reads before run has opened a reply, or after a full close, fail here.
	 */
	private void ensureOpen() throws IOException
	{
		if (replyStream == null)
		{
			throw new IOException("Connection closed");
		}
	}

	/**
	 * The inner catch closes the connection fully before rethrowing; rethrow lets the read methods
	 * pass IOException on without declaring it.
	 */
	public final String readString()
	{
		try
		{
			ensureOpen();

			try
			{
				String s = replyStream.readUTF();
				int dataLen = s.length();

				if (logEnabled)
				{
					recordStream.writeUTF(s);
				}

				// The counters grow by the character count, not by the bytes read: "abc" adds 3
				// though 5 bytes came in.
				PicoMail.settings.bytesTransferred += dataLen;
				PicoMail.settings.totalBytesTransferred += dataLen;

				return s;
			} catch (IOException e)
			{
				closeConnection(true);
				throw e;
			}
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	public final int readInt()
	{
		try
		{
			ensureOpen();

			try
			{
				int i = replyStream.readInt();

				if (logEnabled)
				{
					recordStream.writeInt(i);
				}

				PicoMail.settings.bytesTransferred += 4;
				PicoMail.settings.totalBytesTransferred += 4;

				return i;
			} catch (IOException e)
			{
				closeConnection(true);
				throw e;
			}
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	public final boolean readBoolean()
	{
		try
		{
			ensureOpen();

			try
			{
				boolean b = replyStream.readBoolean();

				if (logEnabled)
				{
					recordStream.writeBoolean(b);
				}

				PicoMail.settings.bytesTransferred += 1;
				PicoMail.settings.totalBytesTransferred += 1;

				return b;
			} catch (IOException e)
			{
				closeConnection(true);
				throw e;
			}
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * A negative len throws NegativeArraySizeException, which is not an IOException, so the
	 * connection is not closed on that path.
	 */
	public final byte[] readBytes(int len)
	{
		try
		{
			ensureOpen();

			try
			{
				byte[] b = new byte[len];
				replyStream.readFully(b, 0, len);

				PicoMail.settings.bytesTransferred += len;
				PicoMail.settings.totalBytesTransferred += len;

				if (logEnabled)
				{
					recordStream.write(b, 0, len);
				}

				return b;
			} catch (IOException e)
			{
				closeConnection(true);
				throw e;
			}
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	public final byte readByte()
	{
		try
		{
			ensureOpen();

			try
			{
				byte b = replyStream.readByte();

				PicoMail.settings.bytesTransferred += 1;
				PicoMail.settings.totalBytesTransferred += 1;

				if (logEnabled)
				{
					recordStream.writeByte(b);
				}

				return b;
			} catch (IOException e)
			{
				closeConnection(true);
				throw e;
			}
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	// Reads the reply in chunks of at most 256 bytes, updating the progress gauge
	private byte[] readReply(int contentLength)
	{
		try
		{
			int len = 0;
			int bytesRead = 0;

			byte[] b = new byte[contentLength];

			while (len < contentLength)
			{
				int readAmount = 256;

				if ((contentLength - len) < 256)
				{
					readAmount = contentLength - len;
				}

				bytesRead = replyBody.read(b, len, readAmount);

				// An early end of stream throws with no message, so run shows its general message
				// for network trouble.
				if (bytesRead == -1)
					throw new IOException();

				len += bytesRead;

				PicoMail.settings.bytesTransferred += bytesRead;
				PicoMail.settings.totalBytesTransferred += bytesRead;

				readGauge.setValue(len);
			}

			return b;
		} catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * The request body is closed whenever it is open. In data mode the reply stream and connection
	 * stay open unless finalClose, since the callback still reads from them; otherwise replyBody
	 * and connection are closed every time and replyStream is left, as it wraps an in-memory copy.
	 */
	public final void closeConnection(boolean finalClose)
	{
		if (requestBody != null)
		{
			try
			{
				requestBody.close();
			} catch (IOException e1)
			{
			}

			requestBody = null;
		}

		if (dataMode)
		{
			if (finalClose)
			{
				if (replyStream != null)
				{
					try
					{
						replyStream.close();
					} catch (IOException e1)
					{
					}

					replyStream = null;
				}

				if (connection != null)
				{
					try
					{
						connection.close();
					} catch (IOException e1)
					{
					}

					connection = null;
				}
			}
		} else
		{
			if (replyBody != null)
			{
				try
				{
					replyBody.close();
				} catch (IOException e1)
				{
				}

				replyBody = null;
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				} catch (IOException e1)
				{
				}

				connection = null;
			}
		}
	}

	/**
	 * Names are queued in call order; a name may be added more than once and is then sent again.
	 */
	public final void addFile(FileSystemAccess loader, String name)
	{
		if (pendingFiles == null)
		{
			pendingFiles = new Vector();
		}

		pendingFiles.addElement(name);

		if (resourceLoader == null)
		{
			resourceLoader = loader;
		}
	}

	/**
	 * Copies the file into the request body in blocks of 1024 bytes. A missing stream sends
	 * nothing, and any error is swallowed, so a file can go out in part while the request goes on.
	 */
	private void sendFile(String name)
	{
		InputStream in = null;

		try
		{
			in = resourceLoader.openStream(name);

			if (in != null)
			{
				int readLen = 0;
				byte[] b = new byte[1024];

				while ((readLen = in.read(b)) != -1)
				{
					requestBody.write(b, 0, readLen);
					PicoMail.settings.bytesTransferred += readLen;
					PicoMail.settings.totalBytesTransferred += readLen;
				}
			}
		} catch (Exception e1)
		{
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (Exception e1)
				{
				}
			}
		}
	}

	public final void run()
	{
		// Saved so that Stop or Ok can put this screen back.
		previousDisplayable = display.getCurrent();
		display.setCurrent(progressForm);

		try
		{
			String url = "http://203.0.113.10";

			if (PicoMail.settings.serverMode == 1)
			{
				url += ":8080";
			}

			url += "/mail/";

			// A picomail.server system property replaces the built-in host, with "/mail/" added;
			// serverMode 1 adds port 8080 to the built-in host only.
			connection = (HttpConnection) Connector.open(System.getProperty("picomail.server") != null ? System.getProperty("picomail.server") + "/mail/" : url);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "application/octet-stream");

			requestBody = connection.openDataOutputStream();
			// Header bytes are counted as sent before the write, even if it then fails.
			requestStream.flush();

			byte[] buffer = requestBuffer.toByteArray();
			PicoMail.settings.bytesTransferred += buffer.length;
			PicoMail.settings.totalBytesTransferred += buffer.length;
			requestBody.write(buffer);

			if (pendingFiles != null)
			{
				for (int i = 0, numFiles = pendingFiles.size(); i < numFiles; i++)
				{
					sendFile((String) pendingFiles.elementAt(i));
				}

				pendingFiles = null;
			}

			// Closing the body ends the request before any reply is opened.
			requestBody.close();
			requestBody = null;

			if (dataMode)
			{
				replyStream = connection.openDataInputStream();
				// A non-empty session id header replaces the stored one and saves settings at
				// once.
				String idString = connection.getHeaderField("X-PICOSID");

				if ((idString != null) && (idString.length() != 0))
				{
					PicoMail.settings.sessionId = idString;
					PicoMail.saveSettings();
				}

				replyBody = null;
			} else
			{
				replyBody = connection.openInputStream();

				String idString = connection.getHeaderField("X-PICOSID");

				if ((idString != null) && (idString.length() != 0))
				{
					PicoMail.settings.sessionId = idString;
					PicoMail.saveSettings();
				}

				// getLength gives -1 when the server sends no length, which is rejected because
				// the reply is read into an array of exactly that size.
				int contentLength = (int) connection.getLength();

				if (contentLength < 0)
				{
					throw new IOException("Invalid contentLength from server");
				}

				// A request stopped before its reply came reads no reply
				if (stopped)
				{
					return;
				}

				readForm = PicoMail.createForm("Progress");
				readForm.addCommand(PicoMail.stopCommand);
				readForm.setCommandListener(this);

				readGauge = new Gauge("Reading reply", false, contentLength, 0);
				readForm.append(readGauge);

				display.setCurrent(readForm);

				byte[] replyBuffer = readReply(contentLength);

				if (replyBuffer != null)
				{
					replyStream = new DataInputStream(new ByteArrayInputStream(replyBuffer));
				}
			}
		} catch (Throwable e1)
		{
			// Errors become a message for the error form: IOException uses its own text,
			// SecurityException a fixed note about network access, OutOfMemoryError its own text,
			// and anything still blank a general message.
			Exception ex = null;
			String errorMessage = null;

			if (e1 instanceof Exception)
			{
				ex = (Exception) e1;
			} else if (e1 instanceof java.lang.OutOfMemoryError)
			{
				errorMessage = "Out of memory";
			}

			if (ex != null)
			{
				if (ex instanceof IOException)
				{
					errorMessage = ex.getMessage();

					if ((errorMessage == null) || (errorMessage.length() == 0))
					{
						errorMessage = "There was an issue communicating with the server, please try your request again";
					}
				} else if (ex instanceof SecurityException)
				{
					errorMessage = "This application is currently not authorized to use the network. Please visit the 'Support' section of the Example Mobile web site (http://www.mobile.example) for help";
				} else
				{
					errorMessage = ex.getMessage();
				}
			}

			if ((errorMessage == null) || (errorMessage.length() == 0))
			{
				errorMessage = "Unknown error. Please try your request again";
			}

			failed = true;

			progressForm = PicoMail.createForm("Error");
			progressForm.addCommand(PicoMail.okCommand);
			progressForm.append(errorMessage);
			progressForm.setCommandListener(this);
		} finally
		{
			// After success in data mode this close leaves the reply stream open for the callback;
			// after a failure it closes everything.
			closeConnection(failed);
		}

		// Once stopped, nothing more is shown, as commandAction already put the previous screen
		// back.
		if (stopped)
		{
			closeConnection(true);
			return;
		}
		if (failed)
		{
			display.setCurrent(progressForm);
		} else
		{
			// The callback reads the reply with the read methods; the full close after it ends the
			// request.
			callback.accept(requestType);
			closeConnection(true);
		}
	}

	/**
	 * Stop on either progress form and Ok on the error form act the same way; stopped is set
	 * before closing so that run, on its own thread, shows nothing more.
	 */
	public final void commandAction(Command cmd, Displayable displayable)
	{
		if ((cmd == PicoMail.stopCommand) || (cmd == PicoMail.okCommand))
		{
			stopped = true;
			closeConnection(true);
			display.setCurrent(previousDisplayable);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked, so the same checked exception leaves unchanged; the return
		// type lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
