package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PicoMail extends MIDlet implements Callback, CommandListener,
		ItemCommandListener, ItemStateListener, RecordComparator {
	static Display display;
	private List mainList;
	private List folderList;
	private Displayable currentDisplayable;
	private List messageList;
	private List contactList;
	private List filteredContactList;
	private Form messageForm;
	private int currentIndex;
	private List accountSelectList;
	private Form accountForm;
	private int fromIndex;
	private MailSession session;
	private String url;
	private String lastError;
	private Form cancelForm;
	private Form basicAuthForm;
	private Form searchForm;
	private Form imageForm;
	private Form detailsForm;
	private Vector entries;
	private Form aboutForm = null;
	private List homeList = null;
	private List accountsList = null;
	private List bookmarksList;
	private List bookmarkMenuList;
	private List attachmentList;
	private List cookieList;
	private List protocolList;
	private List encodingList;
	private String storeName;
	private int messageCount;
	private int contactCount;
	private int imapEndIndex;
	private boolean[] selectedFlags;
	private List selectionList;
	private boolean modified;
	private List inboxList;
	private Vector contacts;
	private List sentList;
	private Vector draftRecords;
	private List outboxList;
	private Vector attachments;
	private TextBox textBox;
	private TextBox editorBox;
	private boolean busy;
	private boolean sending;
	private Form mainForm;
	private Displayable previousScreen;
	private Displayable nextScreen;
	private Displayable backScreen;
	private Displayable returnScreen;
	private Displayable pausedDisplayable = null;
	private Vector attachmentQueue = new Vector();
	private Vector accounts = new Vector();
	private Vector bookmarks = null;
	private Form bookmarkForm;
	private Displayable bookmarkReturn;
	private Form popImapForm = null;
	private Form smtpForm = null;
	private Form imagesForm = null;
	private Form advancedForm = null;
	private Form cookiesForm = null;
	private Form basicAuthSettingsForm = null;
	private Form shortcutsForm = null;
	private Form gotoForm = null;
	private Form searchOptionsForm = null;
	private Form alertForm;
	private byte alertType;
	private Displayable lastScreen;
	private Form confirmForm;
	private byte confirmAction;
	public static int pendingCount = 0;
	private static boolean multipleSelection;
	private static boolean bodyWarned;
	private static int draftRecordId;
	private static int retryCount;
	private static Vector history;
	private static List draftList;
	private static Command currentCommand;
	private static Command addBookmarkCommand = new Command("Add bookmark",
			Command.SCREEN, 99);
	private static Command topCommand = new Command("Top", Command.SCREEN, 3);
	private static Command bottomCommand = new Command("Bottom",
			Command.SCREEN, 4);
	private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);
	private static Command fromCommand = new Command("From", Command.SCREEN, 2);
	private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);
	private static Command toCommand = new Command("To", Command.SCREEN, 2);
	private static Command subjectCommand = new Command("Subject",
			Command.SCREEN, 2);
	private static Command textCommand = new Command("Text", Command.SCREEN, 2);
	private static Command attachmentsCommand = new Command("Attachments",
			Command.SCREEN, 2);
	private static Command attachFileCommand = new Command("Attach file",
			Command.SCREEN, 1);
	private static Command removeCommand = new Command("Remove",
			Command.SCREEN, 2);
	private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
	private static Command searchCommand = new Command("Search",
			Command.SCREEN, 2);
	private static Command detailsCommand = new Command("Details",
			Command.SCREEN, 99);
	private static Command replyCommand = new Command("Reply", Command.SCREEN,
			99);
	private static Command cookiesCommand = new Command("Cookies",
			Command.SCREEN, 1);
	private static Command basicAuthCommand = new Command("Basic Auth",
			Command.SCREEN, 2);
	private static Command replyAllCommand = new Command("Reply All",
			Command.SCREEN, 99);
	private static Command forwardCommand = new Command("Forward",
			Command.SCREEN, 99);
	private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	private static Command noCommand = new Command("No", Command.SCREEN, 2);
	static final Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
	private static Command cancelCommand = new Command("Cancel",
			Command.CANCEL, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command saveExitCommand = new Command("Save & Exit",
			Command.SCREEN, 3);
	private static Command selectCommand = new Command("Select",
			Command.SCREEN, 2);
	private static Command exitCommand = new Command("Exit", "Quit",
			Command.EXIT, 99);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command openCommand = new Command("Open", Command.SCREEN, 12);
	private static Command shortcutsCommand = new Command("Shortcuts",
			Command.SCREEN, 1);
	private static Command addCommand;
	private static Command newAccountCommand = new Command("New Account",
			Command.SCREEN, 10);
	private static Command newContactCommand = new Command("New Contact",
			Command.SCREEN, 10);
	private static Command phoneCommand = new Command("Phone", Command.SCREEN,
			11);
	private static Command selectAllCommand = new Command("Select All",
			Command.SCREEN, 11);
	private static Command unselectAllCommand = new Command("Unselect All",
			Command.SCREEN, 12);
	private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);
	private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	private static Command newCommand = new Command("New", Command.SCREEN, 10);
	private static Command newDraftCommand = new Command("New Draft",
			Command.SCREEN, 1);
	private static Command deleteCommand = new Command("Delete",
			Command.SCREEN, 12);
	private static Command deleteAllCommand = new Command("Delete all",
			Command.SCREEN, 12);
	private static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
	private static Command markReadCommand = new Command("Mark as read",
			Command.SCREEN, 13);
	private static Command markUnreadCommand = new Command("Mark as unread",
			Command.SCREEN, 14);
	private static Command clearCommand;
	private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
	private static Command previewCommand = new Command("Preview",
			Command.SCREEN, 3);
	private static Command advancedCommand = new Command("Advanced",
			Command.SCREEN, 10);
	private static Command popImapCommand = new Command("POP/IMAP",
			Command.SCREEN, 1);
	private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
	private static Command imagesCommand = new Command("Images",
			Command.SCREEN, 3);
	private static String[] incomingProtocols = new String[] { "POP",
			"POP(Secure)", "IMAP", "IMAP(Secure)" };
	private static String[] outgoingProtocols = new String[] { "SMTP",
			"SMTP(Secure)" };
	private ServerRequest reader = null;
	private String basePath;
	private Object accountSettings;
	private Bookmark currentBookmark;
	private String currentUrl;
	private TextField nameField;
	private TextField passwordField;
	private TextField pathField;
	private TextField hostField;
	private TextField portField;
	private ChoiceGroup encodingGroup;
	private ChoiceGroup encodingGroup2;
	private ChoiceGroup authGroup;
	private ChoiceGroup authGroup2;
	private int authScope;
	private int selectedAccount;
	private TextField searchField;
	private Vector results;
	private String contactEmail;
	private String listTitle;
	private Command lastCommand;
	public static ViewState settings;
	private Vector folders;
	private int folderCount;
	private Image folderIcon;
	private Image sendIcon;
	private Image mailIcon;
	private PageRenderer renderer;
	public static String accountName = null;
	public static String userName = null;
	public static String configuration = null;
	public static String advancedLabel = null;
	public static String defaultAccountName = null;
	public static String charsetName = null;
	private static Font boldFont;
	private static Font italicFont;
	private static Font boldItalicFont;
	private static Item focusedItem = null;
	private int[] selectedIndexes;
	private boolean navigatingFromLink = false;
	private String cookieHeader = null;
	private com.weldatec.filebrowser.FileBrowserFactory actionHandler = null;
	private boolean connectorLoaded = false;
	private String attachmentName;
	private Alert errorAlert;
	private com.weldatec.b.VideoHandler certStore = null;
	private boolean certStoreLoaded = false;
	private boolean paused = false;

	/**
	 * Records and settings load before accounts. loadSettings also fills the content type flags,
	 * which need the settings object it creates.
	 */
	public PicoMail() {
		errorAlert = new Alert("Error", "Out of memory", null,
				AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);

		loadRecords(true);
		loadRecords(false);
		loadSettings();
		loadAccounts(true);

		try {
			folderIcon = Image.createImage("/f.png");
			sendIcon = Image.createImage("/s.png");
			mailIcon = Image.createImage("/m.png");
		} catch (IOException e) {
		}

		// Each property read is guarded on its own, so one failure leaves only that value unset.
		// Null values are replaced by empty strings just below.
		try {
			charsetName = getAppProperty("MIDlet-Jar-Size");
		} catch (Exception e) {
		}

		try {
			accountName = System.getProperty("microedition.platform");
		} catch (Exception e) {
		}

		try {
			userName = System.getProperty("microedition.profiles");
		} catch (Exception e1) {
		}

		try {
			configuration = System.getProperty("microedition.configuration");
		} catch (Exception e2) {
		}

		try {
			advancedLabel = System.getProperty("microedition.locale");
		} catch (Exception e3) {
		}

		try {
			defaultAccountName = System.getProperty("microedition.encoding");
		} catch (Exception e4) {
		}

		// Later code can concatenate or compare these values without null checks.
		if (accountName == null) {
			accountName = "";
		}

		if (userName == null) {
			userName = "";
		}

		if (advancedLabel == null) {
			advancedLabel = "";
		}

		if (defaultAccountName == null) {
			defaultAccountName = "";
		}

		if (configuration == null) {
			configuration = "";
		}

		display = Display.getDisplay(this);

		aboutForm = new Form(null);
		try {
			aboutForm.append(Image.createImage("/l.png"));
		} catch (Exception e) {
		}
		aboutForm.append("\nPicoMail 1.9 by\nSample Soft Ltd.\nwww.sample-soft.example");
		aboutForm.addCommand(okCommand);
		aboutForm.setCommandListener(this);

		// The bold and italic variants reuse the default font's face and size, so only the style
		// differs.
		Font font = Font.getDefaultFont();

		boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD,
				font.getSize());

		italicFont = Font.getFont(font.getFace(), Font.STYLE_ITALIC,
				font.getSize());

		boldItalicFont = Font.getFont(font.getFace(), Font.STYLE_BOLD
				| Font.STYLE_ITALIC, font.getSize());

		// Optional APIs stay null on devices that lack them
		if (!connectorLoaded) {
			connectorLoaded = true;
			try {
				actionHandler = com.weldatec.filebrowser.FileBrowserFactory
						.create();
			} catch (ClassNotFoundException e) {
				actionHandler = null;
			}
		}

		if (!certStoreLoaded) {
			certStoreLoaded = true;
			try {
				certStore = com.weldatec.b.VideoHandler.create();
			} catch (ClassNotFoundException e) {
				certStore = null;
			}
		}
	}

	/**
	 * Formats a byte count as bytes, KB or MB using whole units. Each threshold is strictly
	 * greater than, so 1024 gives "1024 bytes". For 1,572,864 the result is 1 MB with 524,288 left
	 * over, which is 512 KB, giving "1.512 MB". The part after the dot is a count of whole
	 * kilobytes, not a decimal fraction.
	 */
	private static String formatSize(long size) {
		String text = null;
		long megabytes = 0L;
		long kilobytes = 0L;
		if (size > 1048576L) {
			megabytes = size / 1048576L;
			text = new StringBuffer().append("").append(megabytes).toString();
			size -= megabytes * 1048576L;
		}
		if (size > 1024L) {
			kilobytes = size / 1024L;
			if (text != null) {
				text = new StringBuffer().append(text).append(".")
						.append(kilobytes).toString();
			} else {
				text = new StringBuffer().append("").append(kilobytes)
						.toString();
			}
			// Shifting left by 10 is the same as multiplying by 1024.
			size -= kilobytes << 10;
		}
		if (text == null) {
			text = new StringBuffer().append(size).append(" bytes").toString();
		} else if (megabytes > 0L) {
			text = new StringBuffer().append(text).append(" MB").toString();
		} else if (kilobytes > 0L) {
			text = new StringBuffer().append(text).append(" KB").toString();
		}
		return text;
	}

	/**
	 * setCurrentItem can throw, for instance when the item is not on a form that can be shown. In
	 * that case the whole form is shown instead.
	 */
	private static void focusItem(Item item, Form form) {
		try {
			display.setCurrentItem(item);
		} catch (Exception e) {
			display.setCurrent(form);
		}
	}

	/**
	 * TextField throws when the initial text is longer than maxSize, so the text is cut to fit
	 * first. For example, a 40 character value with maxSize 32 keeps its first 32 characters.
	 */
	private static TextField createTextField(String label, String text,
			int maxSize, int constraints) {
		if (text != null && text.length() > maxSize) {
			text = new String(text).substring(0, maxSize);
		}
		TextField field = new TextField(label, text, maxSize, constraints);
		field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
				| Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return field;
	}

	/**
	 * Lowercases each supported type so the prefix tests match regardless of the case the device
	 * reports. startsWith also matches types that carry parameters. A null array or null entries
	 * leave both flags unchanged.
	 */
	private static void detectContentTypes() {
		settings.supportedContentTypes = Manager
				.getSupportedContentTypes("http");
		if (settings.supportedContentTypes != null) {
			for (int i = 0; i < settings.supportedContentTypes.length; i++) {
				if (settings.supportedContentTypes[i] != null) {
					settings.supportedContentTypes[i] = settings.supportedContentTypes[i]
							.toLowerCase();
					if (settings.supportedContentTypes[i]
							.startsWith("image/gif")) {
						settings.gifSupported = true;
					} else if (settings.supportedContentTypes[i]
							.startsWith("image/jpeg")
							|| settings.supportedContentTypes[i]
									.startsWith("image/jpg")) {
						settings.jpegSupported = true;
					}
				}
			}
		}
	}

	/**
	 * Reads the bookmark store "b" into bookmarks, in the order set by this class's compare(). It
	 * opens the store without creating it, so a missing store means a first run. When
	 * createDefaults is true, that run writes the default entries and reads them back once. The
	 * finally block guarantees bookmarks is never null afterwards, even if reading failed.
	 */
	private void loadAccounts(boolean createDefaults) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		bookmarks = null;
		try {
			store = RecordStore.openRecordStore("b", false);
			// Passing this as the RecordComparator sorts the records; no filter is used, and the
			// enumeration is not kept updated.
			enumeration = store.enumerateRecords(null, this, false);
			bookmarks = new Vector();
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				byte[] record = store.getRecord(recordId);
				DataInputStream stream = new DataInputStream(
						new ByteArrayInputStream(record));
				// Fields are read as title, url, enabled: the same order saveBookmark writes them.
				// Both methods must change together.
				Bookmark bookmark = new Bookmark(recordId, stream.readUTF(),
						stream.readUTF(), stream.readBoolean());
				bookmarks.addElement(bookmark);
			}
		} catch (RecordStoreNotFoundException e) {
			// First run: store the default bookmarks, then read them back
			if (createDefaults) {
				saveBookmark(new Bookmark(-1, "BBC World",
						"http://www.bbc.co.uk", true));
				saveBookmark(new Bookmark(-1, "Google",
						"http://www.google.com/ncr", true));
				saveBookmark(new Bookmark(-1, "Facebook",
						"http://m.facebook.com", true));
				saveBookmark(new Bookmark(-1, "Twitter",
						"http://mobile.twitter.com", true));
				// The recursive call passes false, so a second failure cannot loop. The defaults
				// are stored only once.
				loadAccounts(false);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (enumeration != null) {
					// The enumeration is destroyed before the store is closed, because it belongs
					// to that open store.
					enumeration.destroy();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
			// A corrupt record leaves the Vector partly filled. Only a failure before the Vector
			// was created leaves it null, and this replaces null with an empty Vector.
			if (bookmarks == null) {
				bookmarks = new Vector();
			}
		}
	}

	/**
	 * Adds the bookmark when its id is negative, and stores the id the store assigns back on the
	 * object. Otherwise it overwrites the record with that id. Errors are ignored, so a failed
	 * save leaves the id unchanged.
	 */
	private static void saveBookmark(Bookmark bookmark) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("b", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			String title = bookmark.title;
			// writeUTF throws on a null string, so a missing title is stored as an empty one.
			if (title == null) {
				title = "";
			}
			stream.writeUTF(title);
			stream.writeUTF(bookmark.url);
			stream.writeBoolean(bookmark.enabled);
			byte[] data = bytes.toByteArray();
			if (bookmark.id < 0) {
				bookmark.id = store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(bookmark.id, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Always replaces settings with a fresh ViewState before reading. If the store is missing, or
	 * a read fails partway, the fields read so far keep the stored values and the rest keep the
	 * ViewState defaults.
	 */
	private void loadSettings() {
		settings = new ViewState();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("s", false);
			// All settings live in record 1, the record saveSettings writes.
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(record));
			// This read order must match saveSettings field for field. Adding a field means
			// appending it at the end of both methods. A record from the shorter layout then stops
			// at the new read, and the new field keeps its default.
			settings.startPage = stream.readUTF();
			settings.fontSize = stream.readByte();
			settings.displayMode = stream.readByte();
			settings.maxDownloadSize = stream.readInt();
			settings.totalBytesReceived = stream.readLong();
			settings.totalBytesSent = stream.readLong();
			settings.counterMonth = stream.readInt();
			settings.monthlyBytes = stream.readLong();
			settings.signature = stream.readUTF();
			settings.activeAccount = stream.readInt();
			settings.timeout = stream.readInt();
			settings.selectedCount = stream.readInt();
			// A count of zero is stored with no ids after it. selectedIds is then null rather than
			// an empty array.
			if (settings.selectedCount == 0) {
				settings.selectedIds = null;
			} else {
				settings.selectedIds = new int[settings.selectedCount];
				for (int i = 0; i < settings.selectedCount; i++) {
					settings.selectedIds[i] = stream.readInt();
				}
			}
			settings.imagesEnabled = stream.readBoolean();
			settings.cookiesEnabled = stream.readBoolean();
			settings.urlCounterEnabled = stream.readBoolean();
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			// Runs whether or not loading succeeded, so the content type flags are always
			// recomputed for this device and never taken from the record.
			detectContentTypes();
		}

		// Reset the monthly traffic counter when a new month has started
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Calendar.MONTH runs 0 to 11 with no year. A saved month equal to the current one
		// therefore counts as the same month, whatever the year.
		int month = calendar.get(Calendar.MONTH);
		if (month != settings.counterMonth) {
			settings.counterMonth = month;
			settings.monthlyBytes = 0L;
			saveSettings();
		}
	}

	/**
	 * Writes the settings in the exact order loadSettings reads them. If serialising fails,
	 * nothing is written, so the stored record is never replaced by a partial one.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		boolean written = true;
		try {
			stream.writeUTF(settings.startPage);
			stream.writeByte(settings.fontSize);
			stream.writeByte(settings.displayMode);
			stream.writeInt(settings.maxDownloadSize);
			stream.writeLong(settings.totalBytesReceived);
			stream.writeLong(settings.totalBytesSent);
			stream.writeInt(settings.counterMonth);
			stream.writeLong(settings.monthlyBytes);
			stream.writeUTF(settings.signature);
			stream.writeInt(settings.activeAccount);
			stream.writeInt(settings.timeout);
			stream.writeInt(settings.selectedCount);
			// Writes exactly selectedCount ids. selectedIds must hold at least that many entries
			// whenever the count is positive.
			if (settings.selectedCount > 0) {
				for (int i = 0; i < settings.selectedCount; i++) {
					stream.writeInt(settings.selectedIds[i]);
				}
			}
			stream.writeBoolean(settings.imagesEnabled);
			stream.writeBoolean(settings.cookiesEnabled);
			stream.writeBoolean(settings.urlCounterEnabled);
			stream.flush();
		} catch (IOException e) {
			written = false;
		}
		if (written) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("s", true);
				byte[] data = bytes.toByteArray();
				try {
					// On a store with no record 1, setRecord throws InvalidRecordIDException. The
					// first addRecord on a new store then creates id 1, which loadSettings reads.
					store.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException e) {
					store.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException e) {
				}
			}
		}
	}
}
