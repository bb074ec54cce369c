package com.weldatec.picomail;

/**
 * This class provides a simple encapsulation of the message header
 * data.
 */
final class MessageSummary
{
	protected int index;
	protected EmailAddress sender;
	protected EmailAddress[] recipients;
	protected String text;
	protected String bodyPreview;
	protected String folder;
	protected int messageNumber;
	protected int unreadCount;
	protected String folderPath;
	protected String date;
	protected boolean unread;
}
