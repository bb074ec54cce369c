/*
 * Holds the application settings as plain protected fields that other code reads and writes
 * directly; the class has no methods, and only its constructor assigns values. Fields the
 * constructor leaves alone keep Java's defaults, so flags start false, counters and sizes at 0,
 * and the two arrays null.
 */
package com.weldatec.picomail;

/**
 * The application settings, kept in record store "s"; the constructor sets the non-zero defaults.
 */
final class MailOptions
{
	protected String lockPassword;
	
	protected byte portIndex;
	
	protected int maxMessageSize;
	
	protected boolean gifSupported;
	
	protected boolean jpegSupported;

	protected long totalBytesTransferred;
	
	protected long resetTime;
	
	protected int counterMonth;
	
	protected long bytesTransferred;

	protected String sessionId;

	protected int setupFlags;
	protected int displayFlags;
	
	protected int selectedCount;
	
	/**
	 * Starts null; nothing here sizes it from selectedCount, so readers must allow for null even
	 * when the count is 0.
	 */
	protected int[] selectedIds;

	protected boolean snapShots;
	protected boolean identifyAsFirefox;
	protected boolean cookiesEnabled;
	protected int maxChars;
	protected String smsEncoding;
	protected boolean captureAsImage;
	protected boolean savedMessagesEnabled;
	protected int savedMessagesLimit;
	protected boolean ignoreSelectKey;
	protected boolean saveFormData;
	protected int fontSize;
	protected boolean confirmDeletes;
	protected boolean showAnimatedGifs;
	protected boolean linkSetsEnabled;
	protected int linkSetSize;
	protected boolean sendAnonymously;
	protected boolean readNotification;
	protected boolean typingShortcuts;
	protected String[] contentTypes;
	protected boolean topBottomControls;
	protected boolean caseSensitiveSearch;
	protected int previewLength;
	protected String loginName;
	protected String loginPassword;
	protected int refreshInterval;
	protected int timeZoneOffset;
	protected int featureFlags;
	protected int serverMode;
	
	// Whether this object has unsaved contents
	protected boolean dirty;
	
	/**
	 * All five String fields get empty strings, so callers can call length() or equals() on them
	 * straight after construction without a null check.
	 */
	public MailOptions()
	{
		lockPassword = "";
		sessionId = "";
		loginName = "";
		loginPassword = "";
		identifyAsFirefox = true;
		cookiesEnabled = true;
		maxChars = 140;
		smsEncoding = "";
		captureAsImage = true;
		savedMessagesEnabled = true;
		savedMessagesLimit = 1;
		saveFormData = true;
		confirmDeletes = true;
		linkSetsEnabled = true;
		linkSetSize = 4;
		typingShortcuts = true;
		// -1: no month counted yet, so the first start resets the monthly counters.
		counterMonth = -1;
		
		// Look unsaved
		dirty = false;
	}
	
}
