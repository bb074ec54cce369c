/*
 * Plain record of one message's number, sender, recipients, title, preview, unread state, account,
 * folder and date.
 */
package com.weldatec.picomail;

final class MessageSummary {

    protected int messageNumber;
    protected EmailAddress from;
    protected EmailAddress[] recipients;
    protected String title;
    protected String bodyPreview;
    protected int unreadCount;
    protected boolean unread;
    protected int accountIndex;
    protected String folderPath;
    protected String folder;
    protected String date;

}
