package com.weldatec.picomail;

/**
 * This class provides a simple encapsulation of the message header
 * data.
 */
final class MessageSummary
{
	/**
	 * Header fields for one message.
	 */
	protected int id;
	protected EmailAddress address;
	protected EmailAddress[] recipients;
	protected String name;
	protected String subject;
	protected String date;
	protected int total;
	protected int unread;
	protected String sender;
	protected String preview;
	protected boolean read;
}
