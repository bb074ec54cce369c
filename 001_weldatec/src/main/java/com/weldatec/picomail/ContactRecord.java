/*
 * Holds an email account's address together with its server settings and display preferences, on
 * top of the plain address type. The full constructor records every candidate host and port, then
 * picks one incoming and one outgoing server from them. All constructors end up running the
 * no-argument one, which seeds the defaults first.
 */
package com.weldatec.picomail;

final class ContactRecord extends EmailAddress {

    /**
     * The address is stored as given. The incoming server is the first filled host with a positive
     * port, in the order secureImapHost(3), securePopHost(1), imapHost(2), popHost(0).
     */
    public ContactRecord(String address, String imapHost, int imapPort, String secureImapHost, int secureImapPort, String popHost,
            int popPort, String securePopHost, int securePopPort, String plainSmtpHost, int plainSmtpPort, String secureSmtpHost, int secureSmtpPort) {
        // Chaining runs all defaults first; the assignments and the server choice below then
        // overwrite only what they touch.
        this(address);
        this.imapHost = imapHost;
        this.imapPort = imapPort;
        this.secureImapHost = secureImapHost;
        this.secureImapPort = secureImapPort;
        this.popHost = popHost;
        this.popPort = popPort;
        this.securePopHost = securePopHost;
        this.securePopPort = securePopPort;
        this.plainSmtpHost = plainSmtpHost;
        this.plainSmtpPort = plainSmtpPort;
        this.secureSmtpHost = secureSmtpHost;
        this.secureSmtpPort = secureSmtpPort;
        // A host counts only when it is non-null, non-empty and paired with a positive port. For
        // example, secureImapHost "" with port 993 and popHost "p" with port 110, everything else
        // unset, skips the first three branches and picks protocol 0 with port 110.
        if (secureImapHost != null && secureImapHost.length() != 0 && secureImapPort > 0) {
            incomingProtocol = 3;
            incomingHost = secureImapHost;
            incomingPort = secureImapPort;
        } else if (securePopHost != null && securePopHost.length() != 0 && securePopPort > 0) {
            incomingProtocol = 1;
            incomingHost = securePopHost;
            incomingPort = securePopPort;
        } else if (imapHost != null && imapHost.length() != 0 && imapPort > 0) {
            incomingProtocol = 2;
            incomingHost = imapHost;
            incomingPort = imapPort;
        } else if (popHost != null && popHost.length() != 0 && popPort > 0) {
            incomingProtocol = 0;
            incomingHost = popHost;
            incomingPort = popPort;
        }
        // The outgoing server is secureSmtpHost(1), else plainSmtpHost(0); without either it stays -1.
        if (secureSmtpHost != null && secureSmtpHost.length() != 0 && secureSmtpPort > 0) {
            // Secure SMTP wins even when a plain server is also given: with both set, on ports 465
            // and 25, this gives protocol 1 and smtpPort 465.
            outgoingProtocol = 1;
            outgoingHost = secureSmtpHost;
            smtpPort = secureSmtpPort;
        } else if (plainSmtpHost != null && plainSmtpHost.length() != 0 && plainSmtpPort > 0) {
            outgoingProtocol = 0;
            outgoingHost = plainSmtpHost;
            smtpPort = plainSmtpPort;
        }
    }

    /**
     * Stores accountAddress as is, without the parent's parenthesised-name and comma-label
     * parsing.
     */
    public ContactRecord(String accountAddress) {
        this();
        address = accountAddress;
    }

    /**
     * The parent's no-argument constructor runs implicitly, so name, address and label start as
     * empty strings.
     */
    public ContactRecord() {
        // A protocol of -1 means no server was chosen. The host is "" and the port is 0.
        incomingProtocol = -1;
        incomingHost = "";
        incomingPort = 0;
        // Passwords, user names, signature, folder and charset start empty, never null.
        incomingPassword = "";
        outgoingProtocol = -1;
        outgoingHost = "";
        smtpPort = 0;
        smtpUser = "";
        smtpPassword = "";
        signature = "";
        sendFormat = 0;
        bccSelf = 0;
        showImages = true;
        imageQuality = 2;
        imapFolder = "";
        imapFolderView = 0;
        spamFilter = 0;
        maxMessages = 10;
        headerFlags = 7;
        previewLength = 0;
        incomingUser = "";
        charset = "";
        // Candidate server hosts start null, not empty; the full constructor's checks treat null
        // and empty the same.
        imapHost = null;
        imapPort = 0;
        secureImapHost = null;
        secureImapPort = 0;
        popHost = null;
        popPort = 0;
        securePopHost = null;
        securePopPort = 0;
        plainSmtpHost = null;
        plainSmtpPort = 0;
        secureSmtpHost = null;
        secureSmtpPort = 0;
    }

    protected byte incomingProtocol;
    protected String incomingHost;
    protected int incomingPort;
    protected String incomingPassword;
    protected byte outgoingProtocol;
    protected String outgoingHost;
    protected int smtpPort;
    protected String smtpUser;
    protected String smtpPassword;
    protected String signature;
    protected byte sendFormat;
    protected byte bccSelf;
    protected boolean showImages;
    protected byte imageQuality;
    protected String imapFolder;
    protected byte imapFolderView;
    protected byte spamFilter;
    protected int maxMessages;
    protected int headerFlags;
    protected int previewLength;
    protected String incomingUser;
    protected String charset;
    protected String imapHost;
    protected int imapPort;
    protected String secureImapHost;
    protected int secureImapPort;
    protected String popHost;
    protected int popPort;
    protected String securePopHost;
    protected int securePopPort;
    protected String plainSmtpHost;
    protected int plainSmtpPort;
    protected String secureSmtpHost;
    protected int secureSmtpPort;

}
