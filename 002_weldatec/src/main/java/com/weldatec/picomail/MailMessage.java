package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Simple unserializer class for a partial message buffer received
 * from the server:
 * * sender
 * * three address lists
 * * subject
 * * date
 * * number of attachments
 * * attachment names
 */
final class MailMessage
{
	protected int id;
	protected String sender;
	protected EmailAddress[] to;
	protected EmailAddress[] cc;
	protected EmailAddress[] bcc;
	protected String rawSubject;
	protected String subject;
	protected String date;
	protected Vector attachments;

	private static EmailAddress[] readAddresses(DataInputStream din)
	throws IOException
	{
		EmailAddress[] array;
		int addressCount;

		// A zero or negative count yields null, not an empty array.
		if ((addressCount = din.readInt()) <= 0)
			return (null);
		// Each address takes at least the two length bytes of its string
		if (addressCount > (din.available() / 2))
			throw new EOFException();
		array = new EmailAddress[addressCount];
		for (int i = 0; i < array.length; i++)
			array[i] = new EmailAddress(din.readUTF());
		return (array);
	}

	public MailMessage(int id, byte[] content)
	throws IOException
	{
		this.id = id;
		DataInputStream din = new DataInputStream(
			new ByteArrayInputStream(content));

		this.sender = din.readUTF();
		this.to = MailMessage.readAddresses(din);
		this.cc = MailMessage.readAddresses(din);
		this.bcc = MailMessage.readAddresses(din);
		this.rawSubject = din.readUTF();
		this.date = din.readUTF();
		this.attachments = new Vector();

		// The attachment count is not range-checked; a count past the data throws EOFException
		// from readUTF.
		int count = din.readInt();
		for (int i = 0; i < count; i++) {
			this.attachments.addElement(din.readUTF());
		}
		// An empty subject shows a placeholder while rawSubject keeps the original value.
		if (((this.subject = this.rawSubject) == null)
				|| (this.subject.length() == 0))
			this.subject = "(Không chủ đề)";
	}
}
