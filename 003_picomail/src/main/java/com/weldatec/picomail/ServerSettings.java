package com.weldatec.picomail;

/**
 * Extends EmailAddress so a settings object carries the account address.
 */
final class ServerSettings extends EmailAddress
{
	protected byte activeKind;
	protected String activeHost;
	protected int activePort;
	protected String username;
	protected String password;
	protected byte altKind;
	protected String altHost;
	protected int altPort;
	protected String localPath;
	protected String domain;
	protected String nickname;
	protected byte sslMode;
	protected String prefix;	
	protected byte authMode;
	protected boolean useTls;
	protected byte retries;
	protected String folder;
	protected byte encoding;
	protected byte logLevel;
	protected int timeoutSec;
	protected int retryCount;
	protected int maxSize;
	protected String server2;
	protected int port2;
	protected String server3;
	protected int port3;
	protected String server0;
	protected int port0;
	protected String server1;
	protected int port1;
	protected String altServer0;
	protected int altPort0;
	protected String altServer1;
	protected int altPort1;
	
	public ServerSettings()
	{
		activeKind = -1;
		activeHost = "";
		activePort = 0;
		password = "";
		altKind = -1;
		altHost = "";
		altPort = 0;
		localPath = "";
		domain = "";
		nickname = "";
		sslMode = 0;
		authMode = 0;
		logLevel = 0;

		// Other defaults
		useTls = true;
		retries = 0;
		folder = "";
		encoding = 0;

		timeoutSec = 10;
		retryCount = 7;
		maxSize = 0;
		username = "";
		prefix = "";

		// No servers configured yet
		server2 = null;
		port2 = 0;
		server3 = null;
		port3 = 0;
		
		server0 = null;
		port0 = 0;
		
		server1 = null;
		port1 = 0;
		
		altServer0 = null;
		altPort0 = 0;
		
		altServer1 = null;
		altPort1 = 0;
	}
	
	// Settings for the given address
	public ServerSettings(String address)
	{
		this();
		this.address = address;
	}
	
	// Settings for the given address and servers
	public ServerSettings(String address, String server2, int port2, String server3, int port3, String server0, int port0,
							String server1, int port1, String altServer0, int altPort0, String altServer1, int altPort1)
	{
		this(address);
		this.server2 = server2;
		this.port2 = port2;
		this.server3 = server3;
		this.port3 = port3;
		this.server0 = server0;
		this.port0 = port0;
		this.server1 = server1;
		this.port1 = port1;
		this.altServer0 = altServer0;
		this.altPort0 = altPort0;
		this.altServer1 = altServer1;
		this.altPort1 = altPort1;
		
		// Pick the first configured server as the active one
		if (server3 != null && server3.length() != 0 && port3 > 0)
		{
			activeKind = 3;
			activeHost = server3;
			activePort = port3;
		}
		else if (server1 != null && server1.length() != 0 && port1 > 0)
		{
			activeKind = 1;
			activeHost = server1;
			activePort = port1;
		}
		else if (server2 != null && server2.length() != 0 && port2 > 0)
		{
			activeKind = 2;
			activeHost = server2;
			activePort = port2;
		}
		else if (server0 != null && server0.length() != 0 && port0 > 0)
		{
			activeKind = 0;
			activeHost = server0;
			activePort = port0;
		}
		// The alternate prefers slot 1 over 0; with neither configured, altKind stays -1 and
		// altHost empty.
		if (altServer1 != null && altServer1.length() != 0 && altPort1 > 0)
		{
			altKind = 1;
			altHost = altServer1;
			altPort = altPort1;
		}
		else if (altServer0 != null && altServer0.length() != 0 && altPort0 > 0)
		{
			altKind = 0;
			altHost = altServer0;
			altPort = altPort0;
		}
	}
	
}
