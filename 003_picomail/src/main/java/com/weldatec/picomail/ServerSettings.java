/*
 * Extends the contact record with the incoming and outgoing mail server settings of one account.
 * The no-argument constructor sets the defaults, and the address constructor builds on it. The
 * full constructor builds on the address constructor, records the provider's default servers and
 * then picks the active incoming and outgoing server from them by a fixed priority. Because every
 * path reaches the no-argument constructor, and through it EmailAddress(), name and group are
 * always empty and recordId is -1 after construction.
 */
package com.weldatec.picomail;

final class ServerSettings extends EmailAddress
{
	protected byte popImapProtocol;
	protected String popImapServer;
	protected int popImapPort;
	protected String username;
	protected String password;
	protected byte smtpProtocol;
	protected String smtpServer;
	protected int smtpPort;
	protected String smtpUsername;
	protected String smtpPassword;
	protected String emailSignature;
	protected byte sendFormat;
	protected String sendEncoding;	
	protected byte bccSelf;
	protected boolean loadImages;
	protected byte imageQuality;
	protected String folder;
	protected byte folderView;
	protected byte spamFilter;
	protected int messagesPerDisplay;
	protected int headerFlags;
	protected int previewChars;
	protected String defaultImapServer;
	protected int defaultImapPort;
	protected String defaultSecureImapServer;
	protected int defaultSecureImapPort;
	protected String defaultPopServer;
	protected int defaultPopPort;
	protected String defaultSecurePopServer;
	protected int defaultSecurePopPort;
	protected String defaultSmtpServer;
	protected int defaultSmtpPort;
	protected String defaultSecureSmtpServer;
	protected int defaultSecureSmtpPort;
	
	public ServerSettings()
	{
		// -1 marks that no incoming protocol is chosen. smtpProtocol uses the same value, and the
		// full constructor replaces either one only when a server qualifies.
		popImapProtocol = -1;
		popImapServer = "";
		popImapPort = 0;
		password = "";
		smtpProtocol = -1;
		smtpServer = "";
		smtpPort = 0;
		smtpUsername = "";
		smtpPassword = "";
		emailSignature = "";
		sendFormat = 0;
		bccSelf = 0;
		spamFilter = 0;

		// Other defaults
		loadImages = true;
		imageQuality = 0;
		folder = "";
		folderView = 0;

		messagesPerDisplay = 10;
		// 7 sets the three lowest bits of the flag mask.
		headerFlags = 7;
		previewChars = 0;
		username = "";
		sendEncoding = "";

		// No servers configured yet
		defaultImapServer = null;
		defaultImapPort = 0;
		defaultSecureImapServer = null;
		defaultSecureImapPort = 0;
		
		defaultPopServer = null;
		defaultPopPort = 0;
		
		defaultSecurePopServer = null;
		defaultSecurePopPort = 0;
		
		defaultSmtpServer = null;
		defaultSmtpPort = 0;
		
		defaultSecureSmtpServer = null;
		defaultSecureSmtpPort = 0;
	}
	
	// Settings for the given address
	public ServerSettings(String address)
	{
		this();
		// The address is stored as given, not parsed as EmailAddress(String) would parse it, so an
		// input such as x@y,g keeps the ,g in address instead of moving g to group.
		this.address = address;
	}
	
	// Settings for the given address and servers
	public ServerSettings(String address, String defaultImapServer, int defaultImapPort, String defaultSecureImapServer, int defaultSecureImapPort, String defaultPopServer, int defaultPopPort,
							String defaultSecurePopServer, int defaultSecurePopPort, String defaultSmtpServer, int defaultSmtpPort, String defaultSecureSmtpServer, int defaultSecureSmtpPort)
	{
		this(address);
		this.defaultImapServer = defaultImapServer;
		this.defaultImapPort = defaultImapPort;
		this.defaultSecureImapServer = defaultSecureImapServer;
		this.defaultSecureImapPort = defaultSecureImapPort;
		this.defaultPopServer = defaultPopServer;
		this.defaultPopPort = defaultPopPort;
		this.defaultSecurePopServer = defaultSecurePopServer;
		this.defaultSecurePopPort = defaultSecurePopPort;
		this.defaultSmtpServer = defaultSmtpServer;
		this.defaultSmtpPort = defaultSmtpPort;
		this.defaultSecureSmtpServer = defaultSecureSmtpServer;
		this.defaultSecureSmtpPort = defaultSecureSmtpPort;
		
		// Pick the first configured server as the active one
		if (defaultSecureImapServer != null && defaultSecureImapServer.length() != 0 && defaultSecureImapPort > 0)
		{
			// The order is secure IMAP (3), secure POP (1), IMAP (2), POP (0), and a server
			// qualifies only with a non-empty host and a port above 0. Example: with only a secure
			// IMAP host on port 0 and a POP host on port 110, the result is protocol 0 and port
			// 110.
			popImapProtocol = 3;
			popImapServer = defaultSecureImapServer;
			popImapPort = defaultSecureImapPort;
		}
		else if (defaultSecurePopServer != null && defaultSecurePopServer.length() != 0 && defaultSecurePopPort > 0)
		{
			popImapProtocol = 1;
			popImapServer = defaultSecurePopServer;
			popImapPort = defaultSecurePopPort;
		}
		else if (defaultImapServer != null && defaultImapServer.length() != 0 && defaultImapPort > 0)
		{
			popImapProtocol = 2;
			popImapServer = defaultImapServer;
			popImapPort = defaultImapPort;
		}
		else if (defaultPopServer != null && defaultPopServer.length() != 0 && defaultPopPort > 0)
		{
			popImapProtocol = 0;
			popImapServer = defaultPopServer;
			// When no server qualifies, the -1, the empty server and the port 0 from the
			// no-argument constructor stay in place.
			popImapPort = defaultPopPort;
		}
		// The secure SMTP server is preferred; with neither configured, smtpProtocol stays -1 and
		// smtpServer empty.
		if (defaultSecureSmtpServer != null && defaultSecureSmtpServer.length() != 0 && defaultSecureSmtpPort > 0)
		{
			smtpProtocol = 1;
			smtpServer = defaultSecureSmtpServer;
			smtpPort = defaultSecureSmtpPort;
		}
		else if (defaultSmtpServer != null && defaultSmtpServer.length() != 0 && defaultSmtpPort > 0)
		{
			smtpProtocol = 0;
			smtpServer = defaultSmtpServer;
			smtpPort = defaultSmtpPort;
		}
	}
	
}
