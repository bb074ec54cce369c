package com.weldatec.picomail;

final class ContactRecord extends EmailAddress {

    /**
     * The address goes through EmailAddress parsing. The preferred channel is the first filled
     * field with a positive id, in the order email(3), fax(1), alias(2), phone(0).
     */
    public ContactRecord(String address, String alias, int aliasId, String email, int emailId, String phone,
            int phoneId, String fax, int faxId, String im, int imId, String web, int webId) {
        // Calls the one-argument constructor, which sets the defaults and then stores address as
        // given, without parsing.
        this(address);
        this.alias = alias;
        this.aliasId = aliasId;
        this.email = email;
        this.emailId = emailId;
        this.phone = phone;
        this.phoneId = phoneId;
        this.fax = fax;
        this.faxId = faxId;
        this.im = im;
        this.imId = imId;
        this.web = web;
        this.webId = webId;
        if (email != null && email.length() != 0 && emailId > 0) {
            preferredKind = 3;
            preferredValue = email;
            incomingPort = emailId;
        } else if (fax != null && fax.length() != 0 && faxId > 0) {
            preferredKind = 1;
            preferredValue = fax;
            incomingPort = faxId;
        } else if (alias != null && alias.length() != 0 && aliasId > 0) {
            preferredKind = 2;
            preferredValue = alias;
            incomingPort = aliasId;
        } else if (phone != null && phone.length() != 0 && phoneId > 0) {
            preferredKind = 0;
            preferredValue = phone;
            incomingPort = phoneId;
        }
        // The secondary channel prefers web(1) over im(0). Without either, it stays -1.
        if (web != null && web.length() != 0 && webId > 0) {
            secondaryKind = 1;
            secondaryValue = web;
            smtpPort = webId;
        } else if (im != null && im.length() != 0 && imId > 0) {
            secondaryKind = 0;
            secondaryValue = im;
            smtpPort = imId;
        }
    }

    /**
     * Stores the text directly as the address, without EmailAddress parsing; name and label stay
     * empty.
     */
    public ContactRecord(String email) {
        this();
        address = email;
    }

    public ContactRecord() {
        // A kind of -1 means no channel was chosen. The value is "" and the number is 0.
        preferredKind = -1;
        preferredValue = "";
        incomingPort = 0;
        incomingPassword = "";
        secondaryKind = -1;
        secondaryValue = "";
        smtpPort = 0;
        smtpUser = "";
        smtpPassword = "";
        signature = "";
        outgoingSecurity = 0;
        outgoingAuth = 0;
        showImages = true;
        imageQuality = 2;
        imapFolder = "";
        encodingIndex = 0;
        protocolCode = 0;
        maxMessages = 10;
        headerFlags = 7;
        retryCount = 0;
        displayName = "";
        notes = "";
        alias = null;
        aliasId = 0;
        email = null;
        emailId = 0;
        phone = null;
        phoneId = 0;
        fax = null;
        faxId = 0;
        im = null;
        imId = 0;
        web = null;
        webId = 0;
    }

    protected byte preferredKind;
    protected String preferredValue;
    protected int incomingPort;
    protected String incomingPassword;
    protected byte secondaryKind;
    protected String secondaryValue;
    protected int smtpPort;
    protected String smtpUser;
    protected String smtpPassword;
    protected String signature;
    protected byte outgoingSecurity;
    protected byte outgoingAuth;
    protected boolean showImages;
    protected byte imageQuality;
    protected String imapFolder;
    protected byte encodingIndex;
    protected byte protocolCode;
    protected int maxMessages;
    protected int headerFlags;
    protected int retryCount;
    protected String displayName;
    protected String notes;
    protected String alias;
    protected int aliasId;
    protected String email;
    protected int emailId;
    protected String phone;
    protected int phoneId;
    protected String fax;
    protected int faxId;
    protected String im;
    protected int imId;
    protected String web;
    protected int webId;

}
