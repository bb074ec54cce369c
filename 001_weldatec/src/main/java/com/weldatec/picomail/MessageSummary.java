package com.weldatec.picomail;

/**
 * A plain data holder. All fields keep Java defaults until assigned.
 */
final class MessageSummary {

    protected int id;
    protected EmailAddress sender;
    protected EmailAddress[] recipients;
    protected String subject;
    protected String dateText;
    protected int size;
    protected boolean read;
    protected int flags;
    protected String cc;
    protected String from;
    protected String bcc;

}
