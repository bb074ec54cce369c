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
	protected String subject;
	protected String label;
	protected int kind;
	protected int detail;
	protected String summary;
	protected String body;
	protected boolean flagged;
}
