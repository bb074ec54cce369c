/*
 * Runs a mobile email and web client as one MIDlet that builds every screen itself and listens to
 * all of their commands. Accounts, contacts, bookmarks, drafts and settings live in record stores
 * and are read into vectors and a ViewState at start-up. User commands arrive in the two
 * commandAction methods, which dispatch on the current screen and either switch screens or build a
 * ServerRequest with createRequest, queue typed fields with the queue helpers and start it.
 * Replies come back through accept, which reads the answer from the same serverRequest and fills
 * message lists, browsed pages, cookie and realm lists, or shows an alert. Alerts and
 * confirmations store a code in alertType or confirmAction, so navigateByCode and
 * handleDialogCommand know where to continue, and the row still selected in homeList steers many
 * Back and Ok paths.
 */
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
import javax.microedition.lcdui.Choice;
import com.weldatec.filebrowser.FileBrowserFactory;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import com.weldatec.b.VideoHandler;
import java.util.Enumeration;

public class PicoMail extends MIDlet implements ByteCallback, CommandListener,
		ItemCommandListener, ItemStateListener, RecordComparator {

	/**
	 * Static so that static helpers such as showItemOrForm can switch screens; it is set once in
	 * the constructor, so no static helper may run before the MIDlet has been built.
	 */
	static Display display;
	private List mainList;
	private List languageList;
	private Displayable currentDisplayable;
	private List cookieDomainList;
	private List filteredContactList;
	private Form messageForm;
	/**
	 * Compose mode passed to showMessageEditor; any value above 0 makes saveDraft ask first,
	 * because the quoted original is not stored with a draft.
	 */
	private int composeMode;
	private List authList;
	private Form accountForm;
	/**
	 * Position of folderViewGroup on incomingForm while the folder fields are shown, or -1 when
	 * they are absent; updateFolderFields uses it to delete exactly the items it appended.
	 */
	private int folderViewIndex;
	private String url;
	/**
	 * Folder and number of the message being replied to or forwarded, set by showMessageEditor
	 * together with originalNumber and read back by the static getters when the message is sent.
	 */
	private String originalFolder;
    private Form incomingForm = null;
	private Form basicAuthForm;
	private Form searchForm;
	private Form previewForm;
	/**
	 * Points at either accounts or contacts; code compares it by identity with accounts to choose
	 * the account layout in saveEntry, showEditForm and buildEntryList, so it must be set before
	 * any of them runs.
	 */
	private Vector entries;
	private Form welcomeForm = null;
	private List homeList = null;
	private List entryList = null;
	private List bookmarksList;
	private List letterList;
	private List attachmentList;
	private List protocolList;
	private List encodingList;
	/**
	 * Record store used by saveEntry and by the delete confirmation; it must name the store that
	 * belongs to the vector in entries, "a" for accounts or "c" for contacts.
	 */
	private String storeName;
	private int originalNumber;
	/**
	 * Index in messageLists of the list currently shown; getSummary, deleteSelected and the Back
	 * command all read it, so showMessageList updates it whenever it builds a list.
	 */
	private int folderLevel;
	/**
	 * Incoming protocol index last applied by updateFolderFields, or -1 before the first call, so
	 * the folder fields are added once when switching into the IMAP entries.
	 */
	private int selectedTypeIndex;
	/**
	 * Snapshot of a recipient list's check marks taken when the list is shown, so Cancel can put
	 * the old selection back through restoreSelection.
	 */
	private boolean[] selectedFlags;
	private List selectionList;
	/**
	 * Set after the empty-subject warning so that a second Preview goes on; showMessageEditor
	 * clears it for each new message.
	 */
	private boolean subjectWarned;
	private List inboxList;
    private Vector contacts = new Vector();
	private List sentList;

    //drafts
    private static Vector draftRecords;
	private List outboxList;
	/**
	 * One ScreenState per browsed page; commands on a page form are recognised by comparing with
	 * the form of the last element, and Back pops from the end.
	 */
	private Vector screenStack;
	private TextBox textBox;
	private TextBox editorBox;
	/**
	 * Whether the stop command and ticker were already put on the current messageList during a
	 * load, so they are added only once per load.
	 */
	private boolean busy;
	private boolean sending;
	private Form cookieForm;
	/**
	 * Screen that composer dialogs, recipient lists and alerts return to; callers set it just
	 * before leaving the composer.
	 */
	private Displayable previousScreen;
	/**
	 * Recipient list that opened the A-Z letter list; selections made in the letter's contact list
	 * are copied back into it.
	 */
	private Displayable letterCaller;
	/**
	 * Screen shown when the entry form is cancelled while the entry vector is still empty, since
	 * the entry list would then have no rows.
	 */
	private Displayable emptyEntriesScreen;
	private Displayable returnScreen;
	private Displayable pausedDisplayable = null;
    /**
     * Stack of Vectors of MessageSummary, one per folder level of a receive or search;
     * loadMessages fills the last one and Back removes the top one.
     */
    private Vector messageLists;
	private Vector accounts = new Vector();
	private Vector bookmarks = null;
	private Form bookmarkForm;
	private Displayable bookmarkReturn;
	private Form popImapForm = null;
	private Form advancedForm = null;
	private Form cookiesForm = null;
	private Form basicAuthSettingsForm = null;
	private Form shortcutsForm = null;
	private Form gotoForm = null;
	private Form searchOptionsForm = null;
	private Form alertForm;
	/**
	 * Code chosen by the caller of showAlert; navigateByCode reads it when Ok is pressed to pick
	 * the next screen or action.
	 */
	private byte alertType;
	/**
	 * Screen that was current when the last alert was shown, used by navigateByCode for codes
	 * without a fixed target.
	 */
	private Displayable lastScreen;
	private Form confirmForm;
	/**
	 * Code chosen by the caller of showConfirm; handleDialogCommand reads it to decide what Yes
	 * and No do.
	 */
	private byte confirmAction;
	private Form dialogForm;
	public static int nextFormId = 0;
	/**
	 * Whether the current result mixes several accounts; showMessageList passes it on so rows get
	 * an account label.
	 */
	private static boolean multipleSelection;
	private static boolean bodyWarned;
	/**
	 * Record id of the draft being edited, or -1 while the message has no record yet;
	 * saveDraftRecord adds a record on -1 and overwrites otherwise.
	 */
	private static int draftRecordId;
	/**
	 * Contact position where matchNext starts its next search; it is reset to 0 before the letters
	 * are tested.
	 */
	private static int letterIndex;
	private static Vector history;
	private static List draftList;
	private static Command currentCommand;

    private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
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
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
	private static Command replyCommand = new Command("Reply", Command.SCREEN,
			99);
	private static Command cookiesCommand = new Command("Cookies",
			Command.SCREEN, 1);
	private static Command basicAuthCommand = new Command("Basic Auth",
			Command.SCREEN, 2);
    private static Command replyAllCommand = new Command("Reply All", Command.SCREEN, 99);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 99);
	private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	private static Command noCommand = new Command("No", Command.SCREEN, 2);
	static final Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command saveExitCommand = new Command("Save & Exit",
			Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
	private static Command exitCommand = new Command("Exit", "Quit",
			Command.EXIT, 99);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command openCommand = new Command("Open", Command.SCREEN, 12);
	private static Command shortcutsCommand = new Command("Shortcuts",
			Command.SCREEN, 1);
	private static Command addEntryCommand;
    private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 10);
	private static Command phoneCommand = new Command("Phone", Command.SCREEN,
			11);
	private static Command selectAllCommand = new Command("Select All",
			Command.SCREEN, 11);
    private static Command unselectAllCommand = new Command("Unselect All", Command.SCREEN, 12);
	private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);
	private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	private static Command newCommand = new Command("New", Command.SCREEN, 10);
    private static Command newDraftCommand = new Command("New Draft", Command.SCREEN, 1);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
	private static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
	private static Command markReadCommand = new Command("Mark as read",
			Command.SCREEN, 13);
	private static Command markUnreadCommand = new Command("Mark as unread",
			Command.SCREEN, 14);
	/**
	 * Which of Delete, Mark as read or Mark as unread opened the multiple-choice list; the Done
	 * step picks the batch request from it.
	 */
	private static Command selectionCommand;
	private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
	private static Command previewCommand = new Command("Preview",
			Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 1);
	private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
    private static Command imagesCommand = new Command("Images", Command.SCREEN, 3);
	/**
	 * Order matters: the index stored in ContactRecord.incomingProtocol selects an entry here, and
	 * indexes 2 and 3 are the ones that bring up the IMAP folder fields and queue the folder.
	 */
	private static String[] incomingProtocols = new String[] { "POP",
			"POP(Secure)", "IMAP", "IMAP(Secure)" };
	/**
	 * Indexed by ContactRecord.outgoingProtocol, which must stay 0 or 1.
	 */
	private static String[] outgoingProtocols = new String[] { "SMTP",
			"SMTP(Secure)" };
	/**
	 * The single request in flight; the queue helpers write into it and accept reads the reply
	 * from it, so a new one is only created after stopRequest has ended the old one in the paths
	 * that call it.
	 */
	private ServerRequest serverRequest = null;
	/**
	 * Part identifier received with a page confirmation, sent back with a suffix when the user
	 * answers Yes.
	 */
	private String partBase;
	/**
	 * Entry being edited on the account or contact forms; it is null while a new contact is
	 * created, and for a new account showAccountSetup fills it.
	 */
	private Object editedEntry;
	/**
	 * URL of the page being fetched; accept uses it as the title of link and form results, and Add
	 * bookmark takes it from the page state.
	 */
	private String currentUrl;
	private TextField incomingHostField;
	private TextField passwordField;
	private TextField pathField;
	private TextField incomingUserField;
	private TextField portField;
	private ChoiceGroup incomingProtocolGroup;
	private ChoiceGroup folderViewGroup;
	private ChoiceGroup outgoingProtocolGroup;
	private ChoiceGroup authGroup2;
	private int authScope;
	private int selectedAccount;
	private TextField searchField;
	private Vector results;
	private String contactEmail;
	private String listTitle;
	private Command entryCommand;
	/**
	 * Loaded by loadSettings, written by saveSettings; the two read and write the fields in one
	 * fixed order.
	 */
	public static ViewState settings;
	private Vector folders;
	private int folderCount;
	/**
	 * Row icons for folder, unread and read entries in message lists; any of them stays null when
	 * its image cannot be loaded.
	 */
	private Image folderIcon;
	private Image unreadIcon;
	private Image mailIcon;
	public static String platform = null;
	public static String profiles = null;
	public static String configuration = null;
	public static String locale = null;
	public static String encoding = null;
	public static String jarSize = null;
	private static Font boldFont;
	private static Font italicFont;
	private static Font boldItalicFont;
	private static Item focusedItem = null;
	/**
	 * Maps each row of a multiple-choice message list to the position of its MessageSummary,
	 * because filtered lists skip entries and rows no longer line up with positions.
	 */
	private int[] selectedIndexes;
	/**
	 * Set just before a zoom request; accept uses it to title the new page and to leave out the
	 * zoom and fullsize commands, and clears it when the page is read.
	 */
	private boolean zooming = false;
	/**
	 * Name handed to ImageViewer for a fullsize image.
	 */
	private String imageName = null;
    /**
     * Null when the optional file API is missing; attaching files, saving images and the My Files
     * row all check it first.
     */
    private FileBrowserFactory fileBrowser = null;
	private boolean fileBrowserLoaded = false;
	/**
	 * Name of the attachment being downloaded; accept shortens it with extractFolderName before
	 * saving.
	 */
	private String attachmentName;
	private Alert errorAlert;
	/**
	 * Optional video support passed to MediaPlayerScreen; null when its class is missing.
	 */
	private com.weldatec.b.VideoHandler videoHandler = null;
	private boolean videoHandlerLoaded = false;
	private boolean paused = false;
    /**
     * Addresses given to showMessageEditor for the To list, used to preselect matching rows.
     */
    private Vector toAddresses;
    /**
     * Account waiting to be stored; saveAndReturn writes it, either directly or after a warning
     * alert's Ok.
     */
    private ContactRecord savedAccount;
    private List toList;
    private Form entryForm = null;
    private Form smtpForm = null;
    /**
     * Account choice list shown before a search when more than one account exists; null when
     * searching the only account.
     */
    private List accountsPicker;
    private int selectedAccountIndex;
    public static String productName = null;

    private static Font normalFont;

    private int basicAuthPort;
    private TextBox subjectBox;
    private List basicAuthList;
    private List messageList;
    private List imageList;
    /**
     * Account used for From while fromList is absent, and the row preselected in fromList.
     */
    private int defaultFromIndex;
    private Form settingsForm;
    private List fromList;
    private List ccList;
    private Vector ccAddresses;
    private Vector bccAddresses;
    private List bccList;
    private TextBox bodyBox;
    private TextField incomingFolderField;
    private Displayable alertScreen;
    private List accountList;
    /**
     * Account list of the Receive screen; also where Back from the top message list returns.
     */
    private List accountSelector;
    private List cookieList;
    private Form accountAdvancedForm = null;
    private Form imagesForm = null;
    private Form lockForm = null;

    /**
     * Bookmark being edited on bookmarkForm, or picked for deletion before the confirm dialog.
     */
    private Bookmark currentBookmark;
    private TextField incomingPortField;
    private TextField smtpHostField;
    private TextField smtpPortField;

    /**
     * Makes the Done step of a delete ask for confirmation first; the Yes answer clears it and
     * repeats Done.
     */
    private static boolean deleteNeedsConfirm;
    /**
     * 1 deletes one cookie, 2 all cookies of a domain, 3 every cookie; accept and navigateByCode
     * use it to word the result and pick the next screen.
     */
    private int cookieDeleteMode;
    /**
     * Locator of the media played on mediaPlayer; Save sends it back to fetch the data, and its
     * last path part names the file.
     */
    private String mediaLocator;
    private Form advancedSettingsForm = null;
    /**
     * Either saveCommand or saveExitCommand; saveOrUpdateDraft stays in the composer for the first
     * and goes home for the second.
     */
    private static Command draftSaveCommand;
    public static String versionText = null;
    public static String vendorText = null;
    public static String platformText = null;
    public static String localeText = null;
    public static String deviceText = null;
    public static String profileText = null;
    // screen shown again once a shortcut has been picked
    private Displayable shortcutCaller;
    private List shortcutList;
    // 1: all entries, 2: the selected entry
    private int authDeleteMode;
    /**
     * Player screen built from page data; its commands are routed through the main commandAction.
     */
    private MediaPlayerScreen mediaPlayer;
    private Form detailsForm;
    private Form statisticsForm;
    private Form gotoUrlForm;
    /**
     * True while the From list is the first screen of a new message; its Back then leaves
     * composing, and the first Ok replaces Back with Cancel.
     */
    private boolean fromListFirstShow;
    // screen from which the contact form was opened
    private Displayable contactCaller;
    private Form emailConfigForm = null;
    private Form aboutForm;
    private Form tellFriendForm;
    /**
     * Address typed for a new account, kept while the server settings are looked up and used to
     * build the ContactRecord.
     */
    private String configEmail;
    private TextField emailField;
    private ChoiceGroup accountTypeGroup;
    private ChoiceGroup outgoingSecurityGroup;
    private ChoiceGroup protocolGroup;
    public static String deviceName = null;
    public static String appVersion = null;
    public static String userAgent = null;
    public static String serverHost = null;
    public static String serverPath = null;
    public static String deviceModel = null;
    public static String clientVersion = null;
    public static String serverUrl = null;
	private Form attachmentForm;
	public static String platformName = null;
	private static Font bodyFont;
    private List mainMenu;
    private int pageState;
    public static String description = null;
    public static String pois = null;
    public static String statusText = null;
    private Form addressForm = null;

    private int authIndex;
    private String answerUid;
    private int replyFlag;
    private Form authForm;
    private String editedFileName;
    private String folderName;
    private Form messageConfirmForm;
    private Form browseInfoForm;
    // ScreenState entries; the last one holds the screen currently browsed
    private List bookmarkList;
    private List fileList;
    private List browseList;
    private List searchResultList;
    private Displayable composeScreen;
    private static int currentDraftId;
    private static Vector drafts;
    private Bookmark bookmarkToDelete;
    private ChoiceGroup incomingSecurityGroup;
    private int selectedSecurityIndex;


    public static ViewState viewState;
	/**
	 * Reads all stored data before any screen exists, so the first screens already see accounts,
	 * contacts, settings and bookmarks.
	 */
	public PicoMail() {
		// accept shows this when a page runs out of memory; FOREVER keeps it up until the user
		// dismisses it.
		errorAlert = new Alert("Error", "Out of memory", null,
				AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);

		// true fills accounts from store "a", false fills contacts from store "c"; both are sorted
		// by compare.
		loadRecords(true);
		loadRecords(false);
		// Must run before startApp, which reads settings.initFlags; it also probes media content
		// types and may reset the monthly counter.
		loadSettings();
		// true lets a first run store the default bookmarks when the bookmark store does not exist
		// yet.
		loadBookmarks(true);

		try {
			// A failed load leaves this icon and any later ones null; List.append accepts a null
			// image, so rows simply show no icon.
			folderIcon = Image.createImage("/f.png");
			unreadIcon = Image.createImage("/s.png");
			mailIcon = Image.createImage("/m.png");
		} catch (IOException e) {
		}

		try {
			// Each property read may return null or throw on some devices; the values are turned
			// into empty strings below so readers need no null checks.
			jarSize = getAppProperty("MIDlet-Jar-Size");
		} catch (Exception e) {
		}

		try {
			platform = System.getProperty("microedition.platform");
		} catch (Exception e) {
		}

		try {
			profiles = System.getProperty("microedition.profiles");
		} catch (Exception ignore) {
		}

		try {
			configuration = System.getProperty("microedition.configuration");
		} catch (Exception ignore) {
		}

		try {
			locale = System.getProperty("microedition.locale");
		} catch (Exception ignore) {
		}

		try {
			encoding = System.getProperty("microedition.encoding");
		} catch (Exception ignore) {
		}

		// From here on every device property holds a string, empty when the device did not report
		// it.
		if (platform == null) {
			platform = "";
		}

		if (profiles == null) {
			profiles = "";
		}

		if (locale == null) {
			locale = "";
		}

		if (encoding == null) {
			encoding = "";
		}

		if (configuration == null) {
			configuration = "";
		}

		if (jarSize == null) {
			jarSize = "";
		}

		// Set after the stores are read but before any screen is built; all later setCurrent calls
		// go through this static field.
		display = Display.getDisplay(this);

		// First screen; its Ok builds homeList or the lock form in commandAction.
		welcomeForm = new Form(null);
		try {
			welcomeForm.append(Image.createImage("/l.png"));
		} catch (Exception e) {
		}
		welcomeForm.append("\nPicoMail 1.9 by\nSample Soft Ltd.\nwww.sample-soft.example");
		welcomeForm.addCommand(okCommand);
		welcomeForm.setCommandListener(this);

		// Bold, italic and bold italic copies of the default font, same face and size; unread rows
		// and styled page text use them.
		Font font = Font.getDefaultFont();

		boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD,
				font.getSize());

		italicFont = Font.getFont(font.getFace(), Font.STYLE_ITALIC,
				font.getSize());

		boldItalicFont = Font.getFont(font.getFace(), Font.STYLE_BOLD
				| Font.STYLE_ITALIC, font.getSize());

		// Optional APIs stay null on devices that lack them
		if (!fileBrowserLoaded) {
			// Set before the attempt, so a missing class is tried only once.
			fileBrowserLoaded = true;
			try {
				// getInstance throws ClassNotFoundException when the optional API is absent, which
				// leaves fileBrowser null and turns off file features.
				fileBrowser = com.weldatec.filebrowser.FileBrowserFactory
						.getInstance();
			} catch (ClassNotFoundException e) {
				fileBrowser = null;
			}
		}

		if (!videoHandlerLoaded) {
			videoHandlerLoaded = true;
			try {
				// Same pattern as the file browser: a missing class leaves videoHandler null for
				// MediaPlayerScreen.
				videoHandler = com.weldatec.b.VideoHandler.getInstance();
			} catch (ClassNotFoundException e) {
				videoHandler = null;
			}
		}
	}

	/**
	 * Formats a byte count: above 1048576 bytes it shows whole megabytes, then whole kilobytes
	 * after a dot, so 3 MB plus 5 KB plus 7 bytes gives "3.5 MB" and 3 MB plus 512 KB gives "3.512
	 * MB"; the part after the dot counts kilobytes, not tenths.
	 */
	private static String formatSize(long size) {
		String text = null;
		long megabytes = 0L;
		long kilobytes = 0L;
		// Strictly greater: exactly 1048576 bytes skips this and is shown as "1024 KB", and
		// exactly 1024 bytes is shown as "1024 bytes".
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
			// Same as subtracting kilobytes times 1024; the remainder is dropped from the text
			// once a larger unit was printed.
			size -= kilobytes << 10;
		}
		// No unit reached: small sizes, including 0, are shown as plain bytes.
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
	 * Scrolls to the item on its form; setCurrentItem can throw, for example when the item is not
	 * on a form, and then the whole form is shown instead.
	 */
	private static void showItemOrForm(Item item, Form form) {
		try {
			display.setCurrentItem(item);
		} catch (Exception e) {
			display.setCurrent(form);
		}
	}

	/**
	 * Builds a text field that sits on a row of its own and stretches across it.
	 */
	private static TextField createTextField(String label, String text,
			int maxSize, int constraints) {
		// TextField throws when the initial text is longer than maxSize, so long stored values are
		// cut to fit, e.g. a 300-character URL is cut to 256 for a field of that size.
		if (text != null && text.length() > maxSize) {
			text = new String(text).substring(0, maxSize);
		}
		TextField field = new TextField(label, text, maxSize, constraints);
		field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
				| Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return field;
	}

	/**
	 * Asks the media Manager which content types it can play over http, lowercases each one in
	 * place and sets the GIF and JPEG flags in settings when a matching type is found.
	 */
	private static void detectContentTypes() {
		settings.supportedContentTypes = Manager
				.getSupportedContentTypes("http");
		// The call may return null; the flags then keep the values they already had.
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
	 * Reads every bookmark from store "b" in the order set by compare, replacing the bookmarks
	 * vector; any failure keeps the entries read so far, and the vector is never left null.
	 */
	private void loadBookmarks(boolean createDefaults) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		// Cleared first, so the finally block can tell that nothing was read and put an empty
		// vector in place.
		bookmarks = null;
		try {
			store = RecordStore.openRecordStore("b", false);
			// No filter, this object as comparator so bookmarks come sorted by title (or URL when
			// the title is blank), and no live tracking of later changes.
			enumeration = store.enumerateRecords(null, this, false);
			bookmarks = new Vector();
			while (enumeration.hasNextElement()) {
				// The record id is kept in the Bookmark so saveBookmark can overwrite the same
				// record and deletion can remove it.
				int recordId = enumeration.nextRecordId();
				byte[] record = store.getRecord(recordId);
				DataInputStream stream = new DataInputStream(
						new ByteArrayInputStream(record));
				// Fields are read as title, url, showImages: the same order saveBookmark writes them.
				// Both methods must change together.
				Bookmark bookmark = new Bookmark(recordId, stream.readUTF(),
						stream.readUTF(), stream.readBoolean());
				bookmarks.addElement(bookmark);
			}
		} catch (RecordStoreNotFoundException e) {
			// First run: store the default bookmarks, then read them back
			if (createDefaults) {
				// Each default has id -1, so saveBookmark adds a new record for it.
				saveBookmark(new Bookmark(-1, "BBC World",
						"http://www.bbc.co.uk", true));
				saveBookmark(new Bookmark(-1, "Google",
						"http://www.google.com/ncr", true));
				saveBookmark(new Bookmark(-1, "Facebook",
						"http://m.facebook.com", true));
				saveBookmark(new Bookmark(-1, "Twitter",
						"http://mobile.twitter.com", true));
				// Reads the stored defaults back with their new ids; false stops a second round of
				// defaults if the store still cannot be read.
				loadBookmarks(false);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (enumeration != null) {
					enumeration.destroy();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
			// Any other failure also ends here, leaving an empty list instead of null for
			// showBookmarks.
			if (bookmarks == null) {
				bookmarks = new Vector();
			}
		}
	}

	/**
	 * Writes one bookmark to store "b", creating the store if needed; errors are swallowed, so a
	 * failed save leaves the record unchanged.
	 */
	private static void saveBookmark(Bookmark bookmark) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("b", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			String title = bookmark.label;
			// A null label is stored as an empty string; on reading, compare then sorts the
			// bookmark by its URL.
			if (title == null) {
				title = "";
			}
			stream.writeUTF(title);
			// A null URL makes writeUTF throw; the catch below ignores it and nothing is stored.
			stream.writeUTF(bookmark.url);
			stream.writeBoolean(bookmark.showImages);
			byte[] data = bytes.toByteArray();
			// A negative id means the bookmark has no record yet; the new id is written back so
			// later saves overwrite it.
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
	 * Starts from a fresh ViewState and overwrites its fields from record 1 of store "s"; on a
	 * first run the store is missing and the defaults stay.
	 */
	private void loadSettings() {
		settings = new ViewState();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("s", false);
			// Settings always live in record 1; saveSettings writes to the same id.
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(record));
			// The read order must match saveSettings field for field; if the record ends early,
			// fields read so far keep their values and the rest keep their defaults.
			settings.password = stream.readUTF();
			settings.protocol = stream.readByte();
			settings.portIndex = stream.readByte();
			settings.maxMessageSize = stream.readInt();
			settings.trafficBytes = stream.readLong();
			settings.statsResetTime = stream.readLong();
			settings.counterMonth = stream.readInt();
			settings.monthlyBytes = stream.readLong();
			settings.sessionId = stream.readUTF();
			settings.initFlags = stream.readInt();
			settings.initFailures = stream.readInt();
			settings.selectedCount = stream.readInt();
			// A count of 0 means no remembered selection; otherwise that many account indexes
			// follow.
			if (settings.selectedCount == 0) {
				settings.selectedIds = null;
			} else {
				settings.selectedIds = new int[settings.selectedCount];
				for (int i = 0; i < settings.selectedCount; i++) {
					settings.selectedIds[i] = stream.readInt();
				}
			}
			settings.identifyAsFirefox = stream.readBoolean();
			settings.cookiesEnabled = stream.readBoolean();
			settings.pageControlsEnabled = stream.readBoolean();
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			// Runs in finally, so the media flags are set even when no settings were stored.
			detectContentTypes();
		}

		// Reset the monthly traffic counter when a new month has started
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Calendar.MONTH is 0 for January through 11 for December; only the month number is
		// compared, so a stored 3 with a current 4 resets the counter.
		int month = calendar.get(Calendar.MONTH);
		if (month != settings.counterMonth) {
			settings.counterMonth = month;
			settings.monthlyBytes = 0L;
			saveSettings();
		}
	}

	/**
	 * Serialises settings into memory first and stores the bytes only if that succeeded; store
	 * errors are ignored.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		// Stays true unless writing to the in-memory stream fails, in which case the store is not
		// touched.
		boolean written = true;
		try {
			stream.writeUTF(settings.password);
			stream.writeByte(settings.protocol);
			stream.writeByte(settings.portIndex);
			stream.writeInt(settings.maxMessageSize);
			stream.writeLong(settings.trafficBytes);
			stream.writeLong(settings.statsResetTime);
			stream.writeInt(settings.counterMonth);
			stream.writeLong(settings.monthlyBytes);
			stream.writeUTF(settings.sessionId);
			stream.writeInt(settings.initFlags);
			stream.writeInt(settings.initFailures);
			// The count is written before the ids, so loadSettings knows how many ints follow.
			stream.writeInt(settings.selectedCount);
			if (settings.selectedCount > 0) {
				for (int i = 0; i < settings.selectedCount; i++) {
					stream.writeInt(settings.selectedIds[i]);
				}
			}
			stream.writeBoolean(settings.identifyAsFirefox);
			stream.writeBoolean(settings.cookiesEnabled);
			stream.writeBoolean(settings.pageControlsEnabled);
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
					// Overwrites record 1; in a store without that record this throws and the
					// bytes are added instead, which in a new store receives id 1.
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

    /**
     * Reads every record of store "a" (accounts, as ContactRecord) or "c" (contacts, as
     * EmailAddress) into the matching vector, in the order set by this object's compare method. A
     * missing store or any read error stops loading silently, keeping the entries read so far.
     */
    private void loadRecords(boolean accountsMode) {
        // Local store name for this read only; the storeName field used by saveEntry is not
        // changed.
        RecordStore rs = null;
        RecordEnumeration re = null;
        String storeName = accountsMode ? "a" : "c";
        
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            // Sorted by compare, so accounts and contacts come alphabetically by name, or by
            // address when the name is blank.
            re = rs.enumerateRecords(null, this, false);
            
            while (re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] data = rs.getRecord(recId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                
                // A ContactRecord is an EmailAddress, so both kinds share the name, address and
                // record id fields read below.
                EmailAddress addr = null;
                Vector targetList = null;
                
                if (accountsMode) {
                    addr = new ContactRecord();
                    targetList = accounts;
                } else {
                    addr = new EmailAddress();
                    targetList = contacts;
                }
                
                // Kept so saveEntry can overwrite this record and the delete confirmation can
                // remove it.
                addr.recordId = recId;
                addr.name = dis.readUTF();
                addr.address = dis.readUTF();
                
                // Account fields follow in exactly the order saveEntry writes them; a change in
                // one method needs the same change in the other.
                if (accountsMode) {
                    ContactRecord acc = (ContactRecord) addr;
                    acc.incomingProtocol = dis.readByte();
                    acc.incomingHost = dis.readUTF();
                    acc.incomingPort = dis.readInt();
                    acc.incomingPassword = dis.readUTF();
                    acc.outgoingProtocol = dis.readByte();
                    acc.outgoingHost = dis.readUTF();
                    acc.smtpPort = dis.readInt();
                    acc.smtpUser = dis.readUTF();
                    acc.smtpPassword = dis.readUTF();
                    acc.signature = dis.readUTF();
                    acc.sendFormat = dis.readByte();
                    acc.bccSelf = dis.readByte();
                    acc.imapFolder = dis.readUTF();
                    acc.imapFolderView = dis.readByte();
                    acc.spamFilter = dis.readByte();
                    acc.maxMessages = dis.readInt();
                    acc.headerFlags = dis.readInt();
                    acc.previewLength = dis.readInt();
                    acc.showImages = dis.readBoolean();
                    acc.imageQuality = dis.readByte();
                    
                    // The username and charset fields are the last ones, so a record ending before them
                    // still loads; a missing username falls back to the email address.
                    try { acc.incomingUser = dis.readUTF(); } 
                    catch (Exception e) { acc.incomingUser = addr.address; }
                    
                    try { acc.charset = dis.readUTF(); } 
                    catch (Exception e) { }
                } else {
                    // For contacts the label holds the phone number; records without it still load
                    // with the label left unset.
                    try { addr.label = dis.readUTF(); } 
                    catch (Exception e) { }
                }
                
                // Entries are appended in record order, so list rows built later from the vector
                // keep the sorted order.
                targetList.addElement(addr);
            }
        } catch (Exception e) {
            
        } finally {
            try {
                if (re != null) re.destroy();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ignore) { }
        }
    }

    /**
     * Persists settings before the MIDlet exits through the Exit command.
     */
    static private void shutdown() {
        saveSettings();
    }

    /**
     * Resumes on the screen remembered by pauseApp; a fresh start shows the welcome form, after a
     * one-time font probe.
     */
    public void startApp() {
        if (pausedDisplayable != null) {
            Display.getDisplay(this).setCurrent(pausedDisplayable);
            return;
        }

        // Bit 1 of initFlags records that the probe has run, so it happens once per installation.
        if ((settings.initFlags & 1) == 0) {
            settings.initFlags |= 1;
            // First run: check whether list element fonts work on this device
            try {
                // Sets a bold font on element 0 and then appends another element; a device that
                // throws IndexOutOfBoundsException here gets bit 1 set in initFailures, which
                // makes showMessageList skip bold fonts for unread rows.
                List probe = new List("", List.IMPLICIT);
                display.setCurrent(probe);
                probe.setFont(probe.append("", null), boldFont);
                probe.append("", null);
            } catch (IndexOutOfBoundsException e) {
                settings.initFailures |= 1;
            }
            // Saves at once, so the probe result and the done flag survive even if the app is
            // killed later.
            saveSettings();
        }

        Display.getDisplay(this).setCurrent(welcomeForm);
    }

    public void pauseApp() {
        // Remembers the visible screen, so startApp can bring it back instead of restarting at the
        // welcome form.
        pausedDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        saveSettings();
    }

    /**
     * Formats an account or contact for a list row; a non-EmailAddress element throws
     * ClassCastException, and showPhone is handed to EmailAddress.format.
     */
    private static String formatEntry(Object element, boolean showPhone) {
        EmailAddress entry = (EmailAddress) element;
        return entry.format(showPhone);
    }

    /**
     * Rebuilds the account or contact list from entries, so row i is always entries element i,
     * which the edit, delete and phone commands rely on.
     */
    private void buildEntryList(boolean detailed) {
        entryList = new List(listTitle, List.IMPLICIT);
        for (int i = 0; i < entries.size(); i++) {
            // detailed is true for contacts (home row 6), so their rows pass true to format.
            entryList.append(formatEntry(entries.elementAt(i), detailed), null);
        }
        entryList.addCommand(backCommand);
        entryList.addCommand(editCommand);
        if (entries == accounts) {
            // addEntryCommand is static and records which "new" command is live, so a later press can
            // tell the account list from the contact list.
            addEntryCommand = newAccountCommand;
        } else {
            addEntryCommand = newContactCommand;
            // Only contacts have a phone number to call.
            entryList.addCommand(phoneCommand);
        }
        entryList.addCommand(addEntryCommand);
        entryList.addCommand(deleteCommand);
        entryList.setCommandListener(this);
    }

    /**
     * Replaces the current request; every queue helper writes into the newest request, so
     * createRequest must come before them. Page and message fetches pass the image flag and image
     * quality in the last two arguments.
     */
    private void createRequest(byte op, boolean sync, boolean trans, byte subOp) {
        serverRequest = new ServerRequest(display, this, op, sync, trans, subOp);
    }

    private void queueString(String s) {
        serverRequest.writeString(s);
    }

    private void queueBoolean(boolean b) {
        serverRequest.writeBoolean(b);
    }

    /**
     * A null or empty text is queued as "", so the value sent is never null.
     */
    private void queueText(String s) {
        if (s == null || s.length() == 0) {
            queueString("");
            return;
        }
        queueString(s);
    }

    private void queueByte(byte b) {
        serverRequest.writeByte(b);
    }

    private void queueInt(int v) {
        serverRequest.writeInt(v);
    }

    private byte[] readBytes(int len) throws IOException {
        return serverRequest.readBytes(len);
    }

    /**
     * Starts the queued request; the reply is read in accept, the ByteCallback method of this
     * object, which was handed to the request in createRequest.
     */
    private void sendRequest() {
        serverRequest.start();
    }

    /**
     * Shows the IMAP folder-view group and start folder field on incomingForm only while an IMAP
     * entry (index 2 or 3) is chosen. From POP (0) to IMAP (2) the two items are appended at
     * positions 4 and 5 after protocol, user, host and port; from IMAP back to POP position 4 is
     * deleted and then the last item, which has moved to 4.
     */
    private void updateFolderFields() {
        int idx = incomingProtocolGroup.getSelectedIndex();
        ContactRecord account = (ContactRecord) editedEntry;
        if (idx == 2 || idx == 3) {
            // Moving between the two IMAP entries keeps the fields already on the form, so they
            // are not appended twice.
            if (selectedTypeIndex != 2 && selectedTypeIndex != 3) {
                folderViewGroup.setSelectedIndex(account.imapFolderView, true);
                folderViewIndex = incomingForm.append(folderViewGroup);
                incomingForm.append(incomingFolderField);
            }
        } else if (folderViewIndex != -1) {
            // Remove the encoding group and the folder field added above
            incomingForm.delete(folderViewIndex);
            folderViewIndex = -1;
            // Relies on the folder field being the last item of the form, as appended above.
            incomingForm.delete(incomingForm.size() - 1);
        }
        // Recorded last, so the next call compares against the protocol now shown.
        selectedTypeIndex = idx;
    }

    /**
     * Writes an account or contact to the store named by storeName, in the order loadRecords reads
     * it, and gives a new entry its record id; store errors are ignored.
     */
    private void saveEntry(EmailAddress entry) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        boolean ok = true;

        try {
            dos.writeUTF(entry.name);
            dos.writeUTF(entry.address);
            // entries decides the layout, so callers must point it at the vector the entry belongs
            // to before calling.
            if (entries == accounts) {
                ContactRecord account = (ContactRecord) entry;
                dos.writeByte(account.incomingProtocol);
                dos.writeUTF(account.incomingHost);
                dos.writeInt(account.incomingPort);
                dos.writeUTF(account.incomingPassword);
                dos.writeByte(account.outgoingProtocol);
                dos.writeUTF(account.outgoingHost);
                dos.writeInt(account.smtpPort);
                // For a new account whose SMTP form was never opened, SMTP login and password
                // default to the email address and incoming password.
                if (entryCommand == newAccountCommand && smtpForm == null) {
                    account.smtpUser = new String(account.address);
                }
                dos.writeUTF(account.smtpUser);
                if (entryCommand == newAccountCommand && smtpForm == null) {
                    account.smtpPassword = new String(account.incomingPassword);
                }
                dos.writeUTF(account.smtpPassword);
                dos.writeUTF(account.signature);
                dos.writeByte(account.sendFormat);
                dos.writeByte(account.bccSelf);
                dos.writeUTF(account.imapFolder);
                dos.writeByte(account.imapFolderView);
                dos.writeByte(account.spamFilter);
                dos.writeInt(account.maxMessages);
                dos.writeInt(account.headerFlags);
                dos.writeInt(account.previewLength);
                dos.writeBoolean(account.showImages);
                dos.writeByte(account.imageQuality);
                dos.writeUTF(account.incomingUser);
                dos.writeUTF(account.charset);
            } else {
                // Contacts end with their phone number, stored in label.
                dos.writeUTF(entry.label);
            }
        } catch (IOException ioe) {
            ok = false;
        }

        if (ok) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                byte[] data = bos.toByteArray();
                // -1 marks an entry without a record yet; the id from addRecord is stored so the
                // next save overwrites it.
                if (entry.recordId != -1) {
                    rs.setRecord(entry.recordId, data, 0, data.length);
                } else {
                    entry.recordId = rs.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (rs != null) rs.closeRecordStore();
                } catch (RecordStoreException ignore) {}
            }
        }
    }

    /**
     * Builds the account or contact form. Contacts get name, address and phone at indexes 0 to 2;
     * accounts get only the address when new and address plus password when edited. The Save
     * handler relies on these positions, and a one-item account form means the server settings
     * have not been looked up yet.
     */
    private void showEditForm(Displayable emptyEntriesScreen, Displayable caller) {
        this.emptyEntriesScreen = emptyEntriesScreen;
        this.contactCaller = caller;
        boolean isAccount = entries == accounts;
        EmailAddress entry = (EmailAddress) editedEntry;
        String title;
        if (isAccount) {
            // entryCommand tells edit from new; in edit mode the fields start with the stored
            // values.
            title = (entryCommand == editCommand) ? "Edit Account" : "New Account";
        } else {
            title = (entryCommand == editCommand) ? "Edit Contact" : "New Contact";
        }
        entryForm = new Form(title);
        String name;
        if (!isAccount) {
            if (entryCommand == editCommand) name = entry.name; else name = null;
            entryForm.append(createTextField("Display name: ", name, 128, TextField.ANY));
        }
        if (entryCommand == editCommand) name = entry.address; else name = null;
        entryForm.append(createTextField("Email address: ", name, 128, TextField.EMAILADDR));
        if (isAccount) {
            if (entryCommand == editCommand) {
                // New accounts get their password field later, from showAccountSetup, after the
                // address has been entered.
                name = ((ContactRecord) entry).incomingPassword;
                entryForm.append(createTextField("Email password: ", name, 128, TextField.PASSWORD));
            }
        } else {
            if (entryCommand == editCommand) name = entry.label; else name = null;
            entryForm.append(createTextField("Phone number: ", name, 128, TextField.PHONENUMBER));
        }
        entryForm.addCommand(cancelCommand);
        entryForm.addCommand(saveCommand);
        // Only stored accounts have the Advanced command here; for new accounts showAccountSetup
        // adds it.
        if (entryCommand == editCommand && isAccount) {
            entryForm.addCommand(advancedCommand);
        }
        entryForm.setCommandListener(this);
        display.setCurrent(entryForm);
    }

    /**
     * Queues one account for the server request. The folder and encoding are sent only for account
     * types 2 and 3, so the server must use the same test to parse this.
     */
    private void queueAccount(int index) {
        ContactRecord cfg = (ContactRecord) accounts.elementAt(index);
        // The account index goes first, so the reply can name accounts by the same index in
        // accounts.
        queueInt(index);
        queueString(cfg.address);
        queueByte(cfg.incomingProtocol);
        queueString(cfg.incomingHost);
        queueInt(cfg.incomingPort);
        queueString(cfg.incomingPassword);
        if (cfg.incomingProtocol == 2 || cfg.incomingProtocol == 3) {
            queueString(cfg.imapFolder);
            queueByte(cfg.imapFolderView);
        }
        queueByte(cfg.spamFilter);
        queueInt(cfg.maxMessages);
        queueInt(cfg.previewLength);
        queueString(cfg.incomingUser);
    }

    /**
     * Closes the request's streams and waits for its thread to end, so the reply of an old request
     * cannot arrive after a new one has started; the caller blocks until then.
     */
    private void stopRequest() {
        if (serverRequest != null) {
            serverRequest.closeStreams(true);
            try {
                serverRequest.join();
            } catch (InterruptedException e) {
            }
            // Cleared so later code does not reuse a finished request.
            serverRequest = null;
        }
    }

    /**
     * Index -1 means the item selected in messageList; null is returned when that list does
     * not exist.
     */
    private MessageSummary getSummary(int index) {
        if (index == -1) {
            if (messageList == null) {
                return null;
            }
            // The selected row stands for the vector position only in a list that shows every
            // entry, as the single-choice lists built by showMessageList do.
            index = messageList.getSelectedIndex();
        }
        // Reads the list at folderLevel, which must match the list on screen.
        Vector section = (Vector) messageLists.elementAt(folderLevel);
        return (MessageSummary) section.elementAt(index);
    }

    // Counts entries whose account index differs from the previous counted one
    static private int countAccounts(Vector list, boolean ownedOnly) {
        // With ownedOnly false, folder entries (message number -1) are skipped; with true, every
        // entry counts. Account indexes 0,0,1,0 give 3, because only changes from the previous
        // counted entry are counted.
        int count = 0;
        int lastKey = -1;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                MessageSummary entry = (MessageSummary) list.elementAt(i);
                if (entry.messageNumber != -1 || (entry.messageNumber == -1 && ownedOnly)) {
                    if (lastKey != entry.accountIndex) {
                        count++;
                        lastKey = entry.accountIndex;
                    }
                }
            }
        }
        return count;
    }

    // Submits the search form for the selected accounts
    private void sendSearch() {
        // The search form has the text at index 0 and a five-option group at index 1: From, To,
        // Cc, Subject and Msg body, queued as five flags in that order.
        createRequest((byte) 8, true, false, (byte) 0);
        String searchText = ((TextField) searchForm.get(0)).getString().trim();
        queueString(searchText);
        ChoiceGroup filterGroup = (ChoiceGroup) searchForm.get(1);
        queueBoolean(filterGroup.isSelected(0));
        queueBoolean(filterGroup.isSelected(1));
        queueBoolean(filterGroup.isSelected(2));
        queueBoolean(filterGroup.isSelected(3));
        queueBoolean(filterGroup.isSelected(4));
        
        int selectedCount = 0;
        // With a single account no picker was shown, so account 0 is searched.
        if (accountsPicker == null) {
            multipleSelection = false;
            selectedCount = 1;
            queueInt(selectedCount);
            queueAccount(0);
        } else {
            boolean[] selected = new boolean[accountsPicker.size()];
            // getSelectedFlags returns the number of checked rows, so the count queued first
            // matches the number of accounts queued after it.
            selectedCount = accountsPicker.getSelectedFlags(selected);
            // More than one account makes the result rows carry account labels.
            multipleSelection = selectedCount > 1;
            queueInt(selectedCount);
            for (int i = 0; i < accountsPicker.size(); i++) {
                if (selected[i]) {
                    queueAccount(i);
                }
            }
        }
        sendRequest();
    }

    /**
     * Stores savedAccount and goes home; a new account joins the accounts vector only here, so a
     * cancelled form leaves the vector unchanged.
     */
    private void saveAndReturn() {
        saveEntry(savedAccount);
        if (entryCommand == newAccountCommand) {
            accounts.addElement(savedAccount);
        }
        display.setCurrent(homeList);
    }

    // Checks whether the list holds an entry with the same address
    static private boolean containsAddress(EmailAddress entry, Vector list) {
        // Compares addresses with equals, so matching is exact and case-sensitive; a null or empty
        // address never matches.
        boolean found = false;
        if (entry == null || entry.address == null || entry.address.length() == 0 || list == null) {
            return found;
        }
        int size = list.size();
        for (int j = 0; j < size; j++) {
            EmailAddress other = (EmailAddress) list.elementAt(j);
            if (entry.address.equals(other.address)) {
                return true;
            }
        }
        return found;
    }

    // Appends the entries to the list, selecting those already chosen
    private void populateList(List list, Vector addresses, Vector selected) {
        // Each row shows formatEntry without the phone; rows whose address is also in selected
        // start checked, and a null selected checks nothing.
        for (int k = 0; k < addresses.size(); k++) {
            EmailAddress entry = (EmailAddress) addresses.elementAt(k);
            int index = list.append(formatEntry(entry, false), null);
            if (containsAddress(entry, selected)) {
                list.setSelectedIndex(index, true);
            }
        }
    }

    // Moves the selected items to the top of the list
    private void moveSelectedToTop(List list) {
        // Moves checked rows to the top. The leading run of checked rows is skipped, the first
        // checked row after it is moved to index 0 and checked again, and the method calls itself
        // until none is left below. For rows a, b (checked), c, d (checked) the result is d, b, a,
        // c, so later selections end above earlier ones.
        int size;
        if (list == null || (size = list.size()) <= 0) {
            return;
        }
        
        boolean[] flags = new boolean[size];
        int selectedCount = -1;
        // A failing getSelectedFlags leaves the count at -1, and the list is left as it is.
        try {
            selectedCount = list.getSelectedFlags(flags);
        } catch (Exception e) {
        }
        
        if (selectedCount <= 0) {
            return;
        }
        int k;
        for (k = 0; k < size && flags[k]; k++) {
        }
        while (k < size) {
            if (flags[k]) {
                String itemStr = list.getString(k);
                list.delete(k);
                // The inserted row starts unchecked, so it is checked again right after.
                list.insert(0, itemStr, null);
                list.setSelectedIndex(0, true);
                // Each call moves one row and the recursion ends when the checked rows form a
                // block at the top, so the depth equals the number of rows moved.
                moveSelectedToTop(list);
                return;
            }
            k++;
        }
    }

    // Restores the selection saved when the list was shown
    private void restoreSelection(List list) {
        // Uses the snapshot taken by ensureRecipientList when the list was shown.
        if (selectedFlags != null) {
            list.setSelectedFlags(selectedFlags);
        }
    }

    // Creates or shows a recipient selection list
    private List ensureRecipientList(List list, Vector addresses, String title) {
        // Creates the list on first use, filled from contacts with the given addresses checked,
        // but does not show it then; on later calls it shows the existing list. Either way it
        // takes a snapshot of the check marks for Cancel.
        boolean create = false;
        if (list == null) {
            create = true;
            list = new List(title, List.MULTIPLE);
            list.addCommand(newContactCommand);
            list.addCommand(selectAllCommand);
            list.addCommand(unselectAllCommand);
            list.addCommand(azCommand);
            list.addCommand(cancelCommand);
            list.addCommand(okCommand);
            list.setCommandListener(this);
            populateList(list, contacts, addresses);
        }
        
        List targetList = list;
        if (targetList != null && targetList.size() != 0) {
            selectedFlags = new boolean[targetList.size()];
            targetList.getSelectedFlags(selectedFlags);
        } else {
            selectedFlags = null;
        }
        
        Displayable current = display.getCurrent();
        // previousScreen is only moved when leaving the subject or body box, so screens opened
        // from the list, such as the new-contact form, still return to the composer.
        if (current == subjectBox || current == bodyBox) {
            previousScreen = current;
        }
        
        // The From list passes no title and keeps its order; recipient lists get their checked
        // rows moved to the top.
        if (title != null) {
            moveSelectedToTop(targetList);
            // The snapshot is taken again because moving rows changed which positions are checked.
            if (selectedFlags != null) targetList.getSelectedFlags(selectedFlags);
        }
        
        if (!create) {
            display.setCurrent(list);
        }
        return list;
    }

    private void showToList() {
        toList = ensureRecipientList(toList, toAddresses, "To");
    }

    private void showCcList() {
        ccList = ensureRecipientList(ccList, ccAddresses, "Cc");
    }

    private void showBccList() {
        bccList = ensureRecipientList(bccList, bccAddresses, "Bcc");
    }

    private void showFromList() {
        // fromList already exists here, so this only takes the snapshot and shows it.
        ensureRecipientList(fromList, null, null);
    }

    /**
     * Number of checked rows; a null or empty list, or a failing call, counts as 0.
     */
    static private int countSelected(List list) {
        if (list == null) return 0;
        int count = list.size();
        if (count == 0) return 0;
        boolean[] selected = new boolean[count];
        try {
            return list.getSelectedFlags(selected);
        } catch (Exception e) {
            return 0;
        }
    }

    static private boolean isEmpty(TextBox box) {
        if (box == null || box.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds a label line and then each checked row, parsed back into an EmailAddress from its text
     * and formatted again.
     */
    static private void appendRecipients(String label, List list, StringBuffer buf) {
        buf.append(new StringBuffer().append(label).append("\n").toString());
        int count = list.size();
        boolean[] selected = new boolean[count];
        list.getSelectedFlags(selected);
        for (int i = 0; i < count; i++) {
            if (selected[i]) {
                EmailAddress addr = new EmailAddress(list.getString(i));
                buf.append(new StringBuffer().append(" ").append(addr.format(false)).append("\n\n").toString());
            }
        }
    }

    static private void appendField(String label, TextBox box, StringBuffer buf) {
        buf.append(new StringBuffer().append(label).append("\n").toString());
        buf.append(new StringBuffer().append(box.getString()).append("\n\n").toString());
    }

    /**
     * Builds a plain text summary of the message as it will be sent: From, recipients,
     * attachments, subject, body and the sender's signature, and offers Send and Back.
     */
    private void showPreview() {
        StringBuffer content = new StringBuffer();
        previewForm = new Form("Preview");
        
        if (countSelected(fromList) > 0) {
            appendRecipients("From:", fromList, content);
        }
        
        if (countSelected(toList) > 0) {
            appendRecipients("To:", toList, content);
        }
        
        if (countSelected(ccList) > 0) {
            appendRecipients("Cc:", ccList, content);
        }
        
        if (countSelected(bccList) > 0) {
            appendRecipients("Bcc:", bccList, content);
        }
        
        if (attachmentList != null && attachmentList.size() > 0) {
            content.append("Attachments:\n");
            for (int i = 0; i < attachmentList.size(); i++) {
                content.append(new StringBuffer().append(attachmentList.getString(i)).append("\n").toString());
            }
            content.append("\n");
        }
        
        if (!isEmpty(subjectBox)) {
            appendField("Subject:", subjectBox, content);
        }
        
        if (!isEmpty(bodyBox)) {
            appendField("Message Text:", bodyBox, content);
        }
        
        ContactRecord account;
        // The signature comes from the chosen From account, or defaultFromIndex when the From list
        // was never built.
        if (fromList == null) {
            account = (ContactRecord) accounts.elementAt(defaultFromIndex);
        } else {
            account = (ContactRecord) accounts.elementAt(fromList.getSelectedIndex());
        }
        
        if (account.signature != null && account.signature.length() != 0) {
            content.append(new StringBuffer().append("\n\n").append(account.signature).toString());
        }
        
        previewForm.append(content.toString());
        previewForm.addCommand(sendCommand);
        previewForm.addCommand(backCommand);
        previewForm.setCommandListener(this);
        display.setCurrent(previewForm);
    }

    /**
     * Checks in this order: SMTP settings of the sender, subject, body, recipients; the first
     * problem raises an alert and stops. previousScreen is recorded first so alerts 110 and 113
     * return to the screen that asked.
     */
    private void validateAndSend() {
        previousScreen = display.getCurrent();
        ContactRecord account;
        if (fromList == null) {
            account = (ContactRecord) accounts.elementAt(defaultFromIndex);
        } else {
            account = (ContactRecord) accounts.elementAt(fromList.getSelectedIndex());
        }
        if (account.outgoingHost == null || account.outgoingHost.length() == 0 || account.smtpPort <= 0) {
            showAlert((byte) 113, (byte) 3, new StringBuffer().append("You must configure your Outgoing (SMTP) account info for account '").append(formatEntry(account, false)).append("'. Consult an IT professional if you need assistance with these settings.").toString());
            return;
        }
        // The subject and body warnings appear once per message; showMessageEditor clears both
        // flags, so pressing Preview again goes past them.
        if (!subjectWarned && isEmpty(subjectBox)) {
             subjectWarned = true;
             showAlert((byte) 108, (byte) 2, "'Subject' is empty.");
             return;
        }
        if (!bodyWarned && isEmpty(bodyBox)) {
             bodyWarned = true;
             showAlert((byte) 109, (byte) 2, "Missing message 'Text'");
             return;
        }
        // At least one checked row in To, Cc or Bcc is needed.
        if (countSelected(toList) == 0 && countSelected(ccList) == 0 && countSelected(bccList) == 0) {
             showAlert((byte) 110, (byte) 3, "No message recipients have been selected. Select 'To' to select a message recipient.");
             return;
        }
        showPreview();
    }


    /**
     * Reads the stored drafts and shows them in the drafts list.
     */
    private void loadDrafts() {
        // Messages that fail to parse are left out of draftRecords, so list rows and vector
        // positions still line up.
        draftRecords = new Vector();
        int n = 0;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("d", false);
            // Sorted by compare, which reads the first stored field of a draft, the sender
            // address.
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, this, false);
            while (recordEnumeration.hasNextElement()) {
                n = recordEnumeration.nextRecordId();
                byte[] record = recordStore.getRecord(n);
                try {
                    draftRecords.addElement(new Message(n, record));
                } catch (IOException ignore) {
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        draftList = new List("Drafts", Choice.IMPLICIT);
        int row = 0;
        while (row < draftRecords.size()) {
            Message draft = (Message) draftRecords.elementAt(row);
            draftList.append(draft.subject, null);
            ++row;
        }
        draftList.setCommandListener(this);
        draftList.addCommand(newDraftCommand);
        // Edit, Delete and Send are only offered when there is at least one draft to act on.
        if (draftRecords.size() > 0) {
            draftList.addCommand(editCommand);
            draftList.addCommand(deleteCommand);
            draftList.addCommand(sendCommand);
        }
        draftList.addCommand(backCommand);
        display.setCurrent(draftList);
    }

    /**
     * Removes one draft record; a missing store or id is ignored.
     */
    private static void deleteDraftRecord(int n) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("d", false);
            recordStore.deleteRecord(n);
        } catch (RecordStoreException recordStoreException) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException closeException) {
            }
        }
    }

    /**
     * Carries out the answer to the dialog built by showConfirm, chosen by confirmAction.
     */
    private void handleDialogCommand(Command command) {
        // 7 follows the warning that a reply or forward loses its original when saved; Yes saves,
        // No returns to the composer.
        if (confirmAction == 7) {
            if (command == yesCommand) {
                saveOrUpdateDraft();
            } else {
                display.setCurrent(previousScreen);
            }
            return;
        }
        // 6 is the save-draft question. Messages composed from Send, Drafts, Tell A Friend or the
        // rows 11, 12 and 14 go home afterwards; replies from a message list go back to that list.
        if (confirmAction == 6) {
            if (command == yesCommand) {
                saveDraftRecord();
            }
            if (!(this.isHomeRowSelected(1) || this.isHomeRowSelected(12) || this.isHomeRowSelected(11)) && !this.isHomeRowSelected(14) && !this.isHomeRowSelected(13) && !this.isHomeRowSelected(2)) {
                display.setCurrent(messageList);
            } else {
                display.setCurrent(homeList);
            }
            return;
        }
        // 5 deletes the selected draft; loadDrafts then rebuilds and shows the list.
        if (confirmAction == 5) {
            if (command == noCommand) {
                display.setCurrent(draftList);
            } else {
                deleteDraftRecord(((Message) draftRecords.elementAt(draftList.getSelectedIndex())).id);
                this.loadDrafts();
            }
            return;
        }
        if (confirmAction == 4) {
            if (command == noCommand) {
                display.setCurrent(bookmarksList);
            } else {
                // currentBookmark holds the bookmark picked for deletion.
                bookmarks.removeElement(currentBookmark);
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore("b", false);
                    recordStore.deleteRecord(currentBookmark.id);
                    currentBookmark.id = -1;
                } catch (Exception exception) {
                } finally {
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException recordStoreException) {
                        }
                    }
                }
                // Reloads the bookmarks from storage so the shown bookmark list
                // matches what was deleted.
                this.loadBookmarks(true);
                if (bookmarks == null || bookmarks.size() == 0) {
                    display.setCurrent(homeList);
                } else {
                    this.showBookmarks();
                }
            }
            return;
        }
        // 3 is the delete confirmation for messages; Yes clears the flag and runs Done again,
        // which now sends the batch.
        if (confirmAction == 3) {
            if (command == noCommand) {
                this.showMessageList(-1, -1, null, List.IMPLICIT, null, null, false);
            } else {
                deleteNeedsConfirm = false;
                this.commandAction(doneCommand, messageList);
            }
            return;
        }
        // 2 deletes the selected account or contact from the store named by storeName and from
        // entries.
        if (confirmAction == 2) {
            if (command == noCommand) {
                display.setCurrent(entryList);
            } else {
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore(storeName, false);
                    recordStore.deleteRecord(((EmailAddress) entries.elementAt(entryList.getSelectedIndex())).recordId);
                } catch (RecordStoreException recordStoreException) {
                } finally {
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (RecordStoreException recordStoreException) {
                    }
                    // Runs in finally, so the entry leaves the vector even if the store delete
                    // failed.
                    entries.removeElementAt(entryList.getSelectedIndex());
                }
                // Rebuilt so rows match the shortened vector; with no entries left the empty list
                // is skipped.
                this.buildEntryList(entries == contacts);
                if (entries.size() <= 0) {
                    display.setCurrent(homeList);
                } else {
                    display.setCurrent(entryList);
                }
            }
        } else if (confirmAction == 1) {
            if (command == noCommand) {
                display.setCurrent(previousScreen);
            } else {
                this.showConfirm((byte) 6, "Would you like to save this draft message?");
            }
        }
    }

    /**
     * Handles the account's Advanced form and opens its three sub-forms. Each sub-form is built
     * once and reused until cancelled; the Save handler copies values only from sub-forms that are
     * not null.
     */
    private void handleAccountAdvancedCommand(Command command) {
        if (command == cancelCommand) {
            // Cancel drops all sub-forms, so their edits are not applied on Save.
            accountAdvancedForm = null;
            smtpForm = null;
            incomingForm = null;
            imagesForm = null;
            display.setCurrent(entryForm);
            return;
        }
        if (command == okCommand) {
            display.setCurrent(entryForm);
            return;
        }
        if (command == smtpCommand) {
            String string;
            if (smtpForm != null) {
                display.setCurrent(smtpForm);
                return;
            }
            ContactRecord config = (ContactRecord) editedEntry;
            smtpForm = new Form("SMTP Settings");
            smtpForm.setCommandListener(this);
            smtpForm.setItemStateListener(this);
            smtpForm.addCommand(cancelCommand);
            smtpForm.addCommand(okCommand);
            outgoingProtocolGroup = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, outgoingProtocols, null);
            smtpForm.append(outgoingProtocolGroup);
            outgoingProtocolGroup.setSelectedIndex(config.outgoingProtocol, true);
            // Item order on this form is protocol, host, port, username, password; the Save
            // handler reads them by these indexes.
            smtpHostField = PicoMail.createTextField(outgoingProtocols[config.outgoingProtocol] + " Server", config.outgoingHost, 128, TextField.ANY);
            smtpForm.append(smtpHostField);
            String addr = config.smtpPort <= 0 ? null : String.valueOf(config.smtpPort);
            smtpPortField = PicoMail.createTextField(outgoingProtocols[config.outgoingProtocol] + " " + "Port: ", addr, 6, TextField.NUMERIC);
            smtpForm.append(smtpPortField);
            // An empty stored SMTP login defaults to the email address for a new account; an
            // edited account keeps the field empty.
            if (config.smtpUser == null || config.smtpUser.length() == 0) {
                string = entryCommand == newAccountCommand ? config.address : null;
            } else {
                string = config.smtpUser;
            }
            smtpForm.append(PicoMail.createTextField("SMTP username: ", string, 128, TextField.ANY));
            // An empty SMTP password defaults to the incoming password.
            if (config.smtpPassword == null || config.smtpPassword.length() == 0) {
                string = config.incomingPassword;
            } else {
                string = config.smtpPassword;
            }
            // The password flag masks the entry.
            smtpForm.append(PicoMail.createTextField("SMTP password: ", string, 128, TextField.PASSWORD));
            display.setCurrent(smtpForm);
            return;
        }
        if (command == popImapCommand) {

            if (incomingForm != null) {
                display.setCurrent(incomingForm);
                return;
            }
            ContactRecord config = (ContactRecord) editedEntry;
            incomingForm = new Form("POP/IMAP Settings");
            incomingForm.setCommandListener(this);
            incomingForm.setItemStateListener(this);
            incomingForm.addCommand(cancelCommand);
            incomingForm.addCommand(okCommand);
            incomingProtocolGroup = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocols, null);
            incomingForm.append(incomingProtocolGroup);
            // config.incomingProtocol indexes incomingProtocols and must stay in 0..3.
            incomingProtocolGroup.setSelectedIndex(config.incomingProtocol, true);
            // Item order is protocol, username, host, port, with the IMAP group and folder field
            // after them; the Save handler reads the first four by index.
            incomingUserField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " " + "Username", config.incomingUser, 64, TextField.ANY);
            incomingForm.append(incomingUserField);
            incomingHostField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " Server", config.incomingHost, 128, TextField.ANY);
            incomingForm.append(incomingHostField);
            incomingPortField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " " + "Port: ", config.incomingPort <= 0 ? null : "" + config.incomingPort, 6, TextField.NUMERIC);
            incomingForm.append(incomingPortField);
            // Built here but only placed on the form by updateFolderFields when an IMAP protocol
            // is chosen.
            folderViewGroup = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[]{"All", "Subscribed"}, null);

            incomingFolderField = PicoMail.createTextField("Start IMAP folder: ", config.imapFolder, 128, TextField.ANY);
            // -1 makes updateFolderFields treat both index fields as not yet placed on the
            // form.
            selectedTypeIndex = folderViewIndex = -1;
            this.updateFolderFields();
            display.setCurrent(incomingForm);
        } else if (command == imagesCommand) {
            if (imagesForm != null) {
                display.setCurrent(imagesForm);
                return;
            }
            ContactRecord config = (ContactRecord) editedEntry;
            imagesForm = new Form("Image Settings");
            imagesForm.setCommandListener(this);
            imagesForm.addCommand(cancelCommand);
            imagesForm.addCommand(okCommand);
            // Index 0 "On" means images are shown; the Save handler tests for index 0.
            ChoiceGroup imageOptions = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[]{"On", "Off"}, null);
            imageOptions.setSelectedIndex(config.showImages ? 0 : 1, true);
            imagesForm.append(imageOptions);
            ChoiceGroup quality = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
            // config.imageQuality is used as the choice index: 0 low, 1 medium, 2 high.
            quality.setSelectedIndex(config.imageQuality, true);
            imagesForm.append(quality);
            display.setCurrent(imagesForm);
        }
    }

    /**
     * Handles the message list. Any running request is stopped first, so each branch that starts a
     * new one has the connection to itself.
     */
    private void handleMessageCommand(Command command) {
        MessageSummary summary;
        this.stopRequest();
        if (command == detailsCommand) {
            // show the details of the selected message
            summary = getSummary(-1);
            // Folder entries have message number -1 and no details.
            if (summary.messageNumber != -1) {
                createRequest((byte) 6, false, false, (byte) 0);
                queueAccount(summary.accountIndex);
                queueString(summary.folder);
                queueInt(summary.messageNumber);
                serverRequest.start();
                return;
            }
            showAlert((byte) -119, (byte) 3, "'Details' command only valid for messages, not folders.");
        } else if (command == nextCommand) {
            // fetch the next messages of every account in the current list
            Vector vector = (Vector) messageLists.elementAt(folderLevel);
            // The count is queued before the groups, so it must equal the number of groups the
            // loop queues.
            int j = countAccounts(vector, false);
            if (j != 0) {
                createRequest((byte) 3, true, false, (byte) 0);
                queueInt(j);
                int i = countAccounts(vector, true);
                if (i > 1) {
                    multipleSelection = true;
                } else {
                    multipleSelection = false;
                }
                MessageSummary messageSummary = null;
                int k = 0;
                while (k < vector.size()) {
                    while (k < vector.size() && (messageSummary = (MessageSummary) vector.elementAt(k)).messageNumber == -1) {
                        ++k;
                    }
                    if (k < vector.size()) {
                        i = messageSummary.accountIndex;
                        while (k < vector.size() && ((MessageSummary) vector.elementAt(k)).accountIndex == i) {
                            ++k;
                        }
                        // Steps back to the last entry of the group, whose number is one above the
                        // next message to fetch.
                        messageSummary = (MessageSummary) vector.elementAt(--k);
                        queueAccount(messageSummary.accountIndex);
                        queueInt(messageSummary.messageNumber - 1);
                        queueString(messageSummary.folder);
                        ++k;
                    }
                }
                serverRequest.start();
            } else {
                showAlert((byte) 3, (byte) 1, "No more messages");
            }
            return;
        } else {
            if (command == backCommand) {
                // Search results (row 8) go back to the account picker, or the search form when
                // only one account exists.
                if (isHomeRowSelected(8)) {
                    resetMessageLists();
                    if (accountsPicker != null) {
                        display.setCurrent(accountsPicker);
                    } else {
                        display.setCurrent(searchForm);
                    }
                    return;
                }
                // At the top level the stack is dropped and control returns to the Receive account
                // list, or home.
                if (folderLevel == 0) {
                    resetMessageLists();
                    if (accountSelector == null) {
                        display.setCurrent(homeList);
                    } else {
                        display.setCurrent(accountSelector);
                    }
                    return;
                }
                // Removes the current list and shows its parent level.
                messageLists.removeElementAt(folderLevel--);
                showMessageList(folderLevel, -1, null, List.IMPLICIT, null, null, false);
                return;
            }
            // display selected message or folder
            if (command == selectCommand || command == List.SELECT_COMMAND) {
                summary = getSummary(-1);
                // A message opens its text, fetched with the account's image settings and an empty
                // part name; it is marked read locally before the reply arrives.
                if (summary.messageNumber != -1) {
                    resetScreenStack();
                    ContactRecord contact = (ContactRecord) accounts.elementAt(summary.accountIndex);
                    summary.unread = false;
                    currentUrl = null;
                    createRequest((byte) 4, true, contact.showImages, contact.imageQuality);
                    queueAccount(summary.accountIndex);
                    queueString(summary.folder);
                    queueInt(summary.messageNumber);
                    queueString("");
                    serverRequest.start();
                    return;
                }
                // A folder is listed like a receive of one account: count 1, the account, start -1
                // and the folder path.
                createRequest((byte) 3, true, false, (byte) 0);
                multipleSelection = false;
                queueInt(1);
                queueAccount(summary.accountIndex);
                queueInt(-1);
                queueString(summary.folderPath);
                serverRequest.start();
                return;
            }
            if (command == stopCommand) {
                // The request was already stopped at the top; this only clears the stop command
                // and ticker.
                messageList.removeCommand(stopCommand);
                messageList.setTicker(null);
                return;
            }
            if (command == deleteCommand || command == markReadCommand || command == markUnreadCommand) {
                selectionCommand = command;
                // A delete needs a confirmation round; deleteNeedsConfirm makes the Done step ask
                // first.
                if (command == deleteCommand) {
                    deleteNeedsConfirm = true;
                }
                // Reopens the list as multiple choice, filtered by the command: Mark as read lists
                // unread messages, Mark as unread lists read ones, and folder entries are left
                // out. The current row is preselected.
                this.showMessageList(folderLevel, messageList.getSelectedIndex(), null, List.MULTIPLE, command, null, false);
            } else if (command == doneCommand) {
                int n = messageList.size();
                if (n == 0) {
                    this.showMessageList(folderLevel, -1, null, List.IMPLICIT, null, null, false);
                } else {
                    boolean[] checked = new boolean[n];
                    int msgCount = messageList.getSelectedFlags(checked);
                    if (msgCount <= 0) {
                        this.showMessageList(folderLevel, -1, null, List.IMPLICIT, null, null, false);
                    } else if (selectionCommand != deleteCommand || !deleteNeedsConfirm) {
                        // Maps the chosen command to its batch request code.
                        int batchCommand = 0;
                        if (selectionCommand == deleteCommand) {
                            batchCommand = 7;
                        } else if (selectionCommand == markReadCommand) {
                            batchCommand = 11;
                        } else if (selectionCommand == markUnreadCommand) {
                            batchCommand = 12;
                        }
                        createRequest((byte) batchCommand, true, false, (byte) 0);
                        queueInt(msgCount);
                        for (int j = 0; j < n; ++j) {
                            if (!checked[j]) continue;
                            // selectedIndexes maps the checked row to its vector position, since
                            // the filtered list skips entries.
                            summary = this.getSummary(this.selectedIndexes[j]);
                            this.queueAccount(summary.accountIndex);
                            // The row number is sent too; the reply returns row numbers that
                            // deleteSelected and toggleSelectedRead map back through
                            // selectedIndexes.
                            queueInt(j);
                            this.queueString(summary.folder);
                            this.queueInt(summary.messageNumber);
                        }
                        this.serverRequest.start();
                    } else {
                        // Clearing deleteNeedsConfirm and calling Done again on Yes makes this branch
                        // fall through to the batch run.
                        this.showConfirm((byte) 3, "Are you sure you want to delete all selected messages?");
                    }
                }
            } else if (command == cancelCommand) {
                this.showMessageList(folderLevel, -1, null, List.IMPLICIT, null, null, false);
            } else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
                summary = this.getSummary(-1);
                if (summary.messageNumber == -1) {
                    this.showAlert((byte) 114, (byte) 3, "Cannot reply or forward to a folder.");
                    return;
                }
                if (command == forwardCommand) {
                    // Forward sends no recipients; the folder and number name the original so it
                    // can be attached on sending.
                    this.showMessageEditor(2, summary.accountIndex, null, null, null, new StringBuffer().append("FWD: ").append(summary.title).toString(), null, null, summary.folder, summary.messageNumber);
                } else if (command == replyCommand) {
                    EmailAddress[] replyTo = new EmailAddress[1];
                    replyTo[0] = summary.from;
                    this.showMessageEditor(1, summary.accountIndex, replyTo, null, null, new StringBuffer().append("Re: ").append(summary.title).toString(), null, null, summary.folder, summary.messageNumber);
                } else if (command == replyAllCommand) {
                    EmailAddress[] replyTo = new EmailAddress[1];
                    replyTo[0] = summary.from;
                    // Reply All puts the original's recipients into Cc.
                    this.showMessageEditor(1, summary.accountIndex, replyTo, summary.recipients, null, new StringBuffer().append("Re: ").append(summary.title).toString(), null, null, summary.folder, summary.messageNumber);
                }
                openNewMessage();
            }
        }
    }

    /**
     * Cuts the text at the first '(' when it is not at the start and trims it, then keeps the part
     * from the last '/' on, slash included: "inbox/work (3)" gives "/work", and "a.pdf" stays
     * "a.pdf". Null or empty text is returned unchanged.
     */
    public static String extractFolderName(String string) {
        int n;
        if (string != null && string.length() != 0) {
            if ((n = string.indexOf('(')) > 0) {
                string = string.substring(0, n).trim();
            }
            if ((n = string.lastIndexOf('/', string.length() - 1)) != -1) {
                string = string.substring(n);
            }
        }
        return string;
    }

    /**
     * Handles commands on the top browsed page.
     */
    private void handleViewCommand(Command command) {
        ScreenState screenState = (ScreenState) screenStack.lastElement();
        Item item = null;
        if (command == backCommand) {
            stopRequest();
            // With one page and no visited items, browsing ends: pages opened from Bookmarks, Goto
            // URL, Users Guide, About or Privacy go home, message pages go back to the message
            // list.
            if (screenStack.size() <= 1 && (screenState.visitedItems == null || screenState.visitedItems.size() <= 0)) {
                if (isHomeRowSelected(12) || isHomeRowSelected(11) || isHomeRowSelected(3)
                    || isHomeRowSelected(4) || isHomeRowSelected(14)) {
                    display.setCurrent(homeList);
                } else {
                    showMessageList(folderLevel, messageList.getSelectedIndex(), null, List.IMPLICIT, null, null, false);
                }
                return;
            }
            if (screenState.visitedItems == null || screenState.visitedItems.size() == 0) {
                // nothing left on this screen, drop it and return to the previous one
                screenStack.removeElement(screenState);
                screenState = (ScreenState) screenStack.lastElement();
            }
            // Visited items are recorded only when page controls are enabled, so without them Back
            // moves page by page.
            if (screenState.visitedItems != null && screenState.visitedItems.size() != 0) {
                //go back to previous item
                item = (Item) screenState.visitedItems.lastElement();
                screenState.visitedItems.removeElement(item);
                showItemOrForm(item, screenState.form);
            } else {
                display.setCurrent(screenState.form);
            }
            return;
        } else if (command == stopCommand) {
            stopRequest();
            screenState.form.removeCommand(stopCommand);
            screenState.form.setTicker(null);
        } else if (command == addBookmarkCommand) {
            // The bookmark is taken from the page title and URL with images on, and the form
            // returns to this page.
            showBookmarkForm(true, new Bookmark(-1, screenState.form.getTitle(), screenState.url, true));
        } else if (command == topCommand) {
            // findAnchorItem treats "top" and "bottom" as the first and last page element.
            item = findAnchorItem(screenState, "#top");
            if (item != null) {
                showItemOrForm(item, screenState.form);
            }
        } else if (command == bottomCommand) {
            item = findAnchorItem(screenState, "#bottom");
            if (item != null) {
                showItemOrForm(item, screenState.form);
            }
        }
    }

    /**
     * Copies the check marks from the letter's contact list into the recipient list that opened
     * A-Z. Rows are matched by their text, which works because both lists use formatEntry without
     * the phone; unchecked rows are not cleared.
     */
    private void applySelectedContacts(Command command) {
        if (command == cancelCommand) {
            display.setCurrent(letterList);
            return;
        }
        if (command == okCommand) {
            int n;
            int contactRow;
            int contactRows = filteredContactList.size();
            List list = (List) letterCaller;
            int listRows = list.size();
            for (contactRow = 0; contactRow < contactRows; ++contactRow) {
                if (!filteredContactList.isSelected(contactRow)) continue;
                String string = filteredContactList.getString(contactRow);
                n = 0;
                while (n < listRows) {
                    if (list.getString(n).equals(string)) {
                        list.setSelectedIndex(n, true);
                    }
                    ++n;
                }
            }
            // The newly checked contacts are moved to the top of the recipient list.
            moveSelectedToTop(list);
            display.setCurrent(this.letterCaller);
        }
    }

    private void handleLetterListCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(letterCaller);
            return;
        }
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            String string = letterList.getString(letterList.getSelectedIndex());
            // Several contacts can be checked at once.
            filteredContactList = new List(string, List.MULTIPLE);
            int n = contacts.size();
            int contactIndex = 0;
            while (contactIndex < n) {
                EmailAddress emailAddress = (EmailAddress) contacts.elementAt(contactIndex);
                if (matchesEntry(string, emailAddress)) {
                    filteredContactList.append(PicoMail.formatEntry(emailAddress, false), null);
                }
                ++contactIndex;
            }
            filteredContactList.setCommandListener(this);
            filteredContactList.addCommand(cancelCommand);
            filteredContactList.addCommand(okCommand);
            display.setCurrent(filteredContactList);
        }
    }

    private void handlePasswordCommand(Command command) {
        if (command == exitCommand) {
            PicoMail.saveSettings();
            this.notifyDestroyed();
            return;
        }
        if (command == okCommand) {
            // An exact, case-sensitive match opens the home list; a wrong password clears the
            // field and keeps the lock form.
            if (settings.password.equals(((TextField) lockForm.get(0)).getString())) {
                display.setCurrent(homeList);
            } else {
                TextField textField = (TextField) lockForm.get(0);
                textField.delete(0, textField.size());
                display.setCurrent(lockForm);
            }
        }
    }

    /**
     * Commands of the To, Cc and Bcc lists.
     */
    private void handleRecipientListCommand(Command c, Displayable d) {
        if (c == azCommand) {
            letterCaller = display.getCurrent();
            letterList = new List("A-Z", List.IMPLICIT);
            letterList.setCommandListener(this);
            letterList.addCommand(backCommand);
            letterList.addCommand(selectCommand);
            // Only letters with at least one matching contact are offered.
            String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuffer l = new StringBuffer();
            int n = s.length();
            // matchNext reads letterIndex, so it is reset before the first letter is tested.
            letterIndex = 0;
            for (int i = 0; i < n; i++) {
                l.setLength(0);
                l.append(s.charAt(i));
                if (matchNext(l.toString())) {
                    letterList.append(l.toString(), null);
                }
            }

            display.setCurrent(letterList);
        }
        else if (c == cancelCommand) {
            // Cancel puts back the check marks from when the list was shown.
            List l = (List) d;
            restoreSelection(l);
            display.setCurrent(previousScreen);
        }
        else if (c == okCommand) {
            display.setCurrent(previousScreen);
        } else if (c == newContactCommand) {
            // The edit form is shared by accounts and contacts. entries and storeName tell it
            // which vector and record store to use, and a null editedEntry means a new entry
            // rather than an edit.
            entries = contacts;
            storeName = "c";
            editedEntry = null;
            entryCommand = newContactCommand;
            entryList = (List) d;
            // The composer's screen is used when the contact vector is empty, and the list d
            // becomes contactCaller so the saved contact is checked in it.
            showEditForm(previousScreen, d);
        } else if (c == selectAllCommand || c == unselectAllCommand) {
            boolean selected = c == selectAllCommand;
            List l = (List) d;
            // Sets every row, last to first, checked or unchecked.
            for (int i = l.size() - 1; i >= 0; i--) {
                l.setSelectedIndex(i, selected);
            }
        }
    }

    /**
     * Chooses where to continue after Ok on an alert, by the code that showAlert stored in
     * alertType; codes without a branch return to the screen the alert covered.
     */
    private void navigateByCode() {
        if (alertType == -114) {
            display.setCurrent(entryList);
        }
        else if (alertType == -119) {
            display.setCurrent(messageList);
        }
        else if (alertType == -125) {
            // After one realm was deleted its row goes; with none left the advanced settings are
            // shown.
            authList.delete(authList.getSelectedIndex());
            if (authList.size() > 0) {
                display.setCurrent(authList);
            } else {
                display.setCurrent(advancedSettingsForm);
            }
        }
        else if (alertType == -123) {
            display.setCurrent(advancedSettingsForm);
        }
        else if (alertType == -124 || alertType == -122) {
            display.setCurrent(authList);
        }
        else if (alertType == -127 || alertType == -120 || alertType == -112) {
            // Returns to the screen on top of the page stack. lastElement throws if the
            // stack is empty, so these codes must only be used while a screen is pushed.
            ScreenState s = (ScreenState) screenStack.lastElement();
            display.setCurrent(s.form);
        }
        else if (alertType == 125 || alertType == 126) {
            // 125 is a deleted cookie, whose row goes; when no cookies remain the domain row goes
            // too, and with no domains left the advanced settings are shown.
            if (alertType == 125) {
                cookieList.delete(cookieList.getSelectedIndex());
            }
            if (cookieList.size() > 0) {
                display.setCurrent(cookieList);
            } else {
                cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                if (cookieDomainList.size() > 0) {
                    display.setCurrent(cookieDomainList);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
            }
        }
        else if (alertType == 127) {
            // After all cookies of one domain were deleted the domain row goes; after deleting
            // every cookie the advanced settings are shown.
            if (cookieDeleteMode == 2) {
                cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                if (cookieDomainList.size() > 0) {
                    display.setCurrent(cookieDomainList);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
            } else {
                display.setCurrent(advancedSettingsForm);
            }
        }
        else if (alertType == -128) {
            display.setCurrent(cookieDomainList);
        }
        else if (alertType == 123 || alertType == -126) {
            display.setCurrent(advancedSettingsForm);
        }
        else if (alertType == 124) {
            display.setCurrent(cookieDomainList);
        }
        else if (alertType == 121) {
            display.setCurrent(bookmarksList);
        }
        else if (alertType == 118) {
            display.setCurrent(accountSelector);
        }
        else if (alertType == 116 || alertType == -121) {
            display.setCurrent(lastScreen);
        }
        else if (alertType == 3 || alertType == 114) {
            showMessageList(-1,-1,null,List.IMPLICIT,null,null,false);
        }
        else if (alertType == 120 || alertType == 1 || alertType == 115) {
            display.setCurrent(entryForm);
        }
        else if (alertType == 100) { // no search term in search
            display.setCurrent(searchForm);
        }
        else if (alertType == 101 || alertType == 106) {
            display.setCurrent(homeList);
        }
        else if (alertType == 102) { // no accounts to search in search
            display.setCurrent(accountsPicker);
        }
        else if (alertType == 103) {
            // After one account's error alert, reading the same reply resumes, so messages from
            // the remaining accounts are still listed.
            loadMessages(null);
        }
        else if (alertType == 104) {
            // 104 is the warning about a missing incoming or outgoing setting; Ok stores the
            // account anyway.
            saveAndReturn();
        }
        else if (alertType == 105) { // redisplay advanced settings
            // 105 means both server settings are missing; the Advanced form is opened again so
            // they can be entered.
            commandAction(PicoMail.advancedCommand, entryForm);
        }
        else if (alertType == 117 || alertType == 119 || alertType == 122) {
            ScreenState s = (ScreenState) screenStack.lastElement();
            display.setCurrent(s.form);
        }
        else if (alertType == 108) {
            // 108 and 109 return to the empty subject or body box the warning was about.
            display.setCurrent(subjectBox);
        }
        else if (alertType == 109) {
            display.setCurrent(bodyBox);
        } else if (alertType == 110 || alertType == 112 || alertType == 113 || alertType == -117 || alertType == -116 || alertType == -115) {
            display.setCurrent(previousScreen);
        } else if (alertType == 111) {
            // If any of the listed rows in the selected-index check is set, control returns home.
            // Otherwise the page stack is emptied and the message list is
            // shown again.
            if (isHomeRowSelected(1) || isHomeRowSelected(13) || isHomeRowSelected(12) || isHomeRowSelected(14) || isHomeRowSelected(11) || isHomeRowSelected(2)) {
                display.setCurrent(homeList);
            } else {
                resetScreenStack();
                display.setCurrent(messageList);
            }
        }
        else {
            display.setCurrent(lastScreen);
        }
    }

    /**
     * Next stores the chosen accounts in settings, then queues one request naming each selected
     * account and starts the request.
     */
    private void handleReceiveCommand(Command c) {
        if (c == backCommand) {
            display.setCurrent(homeList);
        } else if (c == nextCommand) {
            int numAccounts = countSelected(accountSelector);
            if (numAccounts == 0) {
                showAlert((byte) 118, (byte) 3, "No accounts selected.");
                return;
            }
            // remember the selected accounts
            settings.selectedCount = countSelected(accountSelector);
            // The stored ids are list positions, which are also indexes into accounts.
            settings.selectedIds = new int[settings.selectedCount];
            int selectedCount = 0;
            for (int i = 0; i < accountSelector.size() && selectedCount < settings.selectedCount; i++) {
                if (accountSelector.isSelected(i)) {
                    settings.selectedIds[selectedCount++] = i;
                }
            }
            // If fewer checked rows were found than counted, the saved selection is dropped rather
            // than stored half filled.
            if (selectedCount != settings.selectedCount) {
                settings.selectedIds = null;
                settings.selectedCount = 0;
            }
            saveSettings();

            createRequest((byte) 3, true, false, (byte) 0);
            queueInt(numAccounts);
            if (numAccounts > 1) {
                multipleSelection = true;
            } else {
                multipleSelection = false;
            }
            // Each chosen account is queued with start -1 and an empty folder, the same shape used
            // for folders and Next.
            for (int i = 0; i < accounts.size(); i++) {
                if (accountSelector.isSelected(i)) {
                    queueAccount(i);
                    queueInt(-1);
                    queueString("");
                }
            }
            serverRequest.start();
        }
    }

    /**
     * Attaching needs the optional file browser; the alert -121 returns to the composer screen it
     * covered.
     */
    private void openAttachmentPicker() {
        if (fileBrowser == null) {
            showAlert((byte) -121, (byte) 1, "This phone does not allow access to the filesystem."
                    + "Attachment of local files is disabled.");
        } else {
            display.setCurrent(attachmentList);
        }
    }

    /**
     * Address of the account at index, or null for an index outside the vector.
     */
    private String getAccountAddress(int index) {
        if (0 <= index && index < accounts.size()) {
            return ((EmailAddress) accounts.elementAt(index)).address;
        }
        return null;
    }

    /**
     * Writes the count of checked rows, then each checked row's text. If fewer rows are found than
     * counted, empty strings fill up, so the count always matches the strings that follow. Any
     * failure is rethrown as a RuntimeException.
     */
    private void writeSelectedList(DataOutputStream o, List l) {
        try {
            int n = countSelected(l);
            o.writeInt(n);
            int k = 0;
            for (int i = 0, limit = l.size(); i < limit; i++) {
                if (l.isSelected(i)) {
                    o.writeUTF(l.getString(i));
                    k++;
                }
            }
            while (k < n) {
                o.writeUTF("");
                k++;
            }
        } catch (Throwable t) {
            throw new RuntimeException(t.toString());
        }
    }

    /**
     * Record layout: from-address, the to, cc and bcc lists, subject, body, then an attachment
     * count and names. Message reads the fields back in this same order.
     */
    private boolean saveDraftRecord() {
        ByteArrayOutputStream draftBytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(draftBytes);
        boolean result = true;
        try {
            String text = null;
            String senderAddress;
            // The sender is the chosen From account, or account 0 when nothing is chosen; an
            // unknown address is stored as "".
            if (countSelected(fromList) > 0) {
                senderAddress = getAccountAddress(fromList.getSelectedIndex());
            }
            else {
                senderAddress = getAccountAddress(0);
            }
            if (senderAddress == null || senderAddress.length() == 0) {
                senderAddress = "";
            }
            o.writeUTF(senderAddress);

            writeSelectedList(o, toList);
            writeSelectedList(o, ccList);
            writeSelectedList(o, bccList);

            if (isEmpty(subjectBox)) {
                o.writeUTF("");
            }
            else {
                o.writeUTF(subjectBox.getString());
            }
            if (isEmpty(bodyBox)) {
                o.writeUTF("");
            }
            else {
                o.writeUTF(bodyBox.getString());
            }
            if(attachmentList != null && attachmentList.size() != 0) {
                o.writeInt(attachmentList.size());
                for (int i = 0; i < attachmentList.size(); i++) {
                	o.writeUTF(attachmentList.getString(i));
                }
            }
            else{ //writes the attachment list size of 0
            	o.writeInt(0);
            }
            o.flush();
        }
        catch (IOException e) {
            result = false;
        }
        if (result){
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("d", true);
                byte[] buf = draftBytes.toByteArray();

                // A draft without a record gets a new one; its id is kept so the next save
                // overwrites it.
                if(draftRecordId == -1) {
                    draftRecordId = rs.addRecord(buf, 0, buf.length);
                }
                else {
                    try{
                    	rs.setRecord(draftRecordId, buf, 0, buf.length);
                    }catch(InvalidRecordIDException ie){
                    	//if the draft record id is invalid (i.e, not available anymore),
                    	//add it as a new record
                        draftRecordId = rs.addRecord(buf, 0, buf.length);
                    }
                }
            } catch (RecordStoreException rsee) {
                result = false;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException rsee) {
                    // can't do much about it
                }
            }
        }

        return result;
    }

    /**
     * Saves the draft and reports the result; Save stays in the composer, Save & Exit goes home on
     * success.
     */
    private void saveOrUpdateDraft() {
        if (draftSaveCommand == saveCommand) {
            // Read before saving, because saving sets draftRecordId and the message would then
            // always say updated.
            boolean newMsg = draftRecordId == -1;
            boolean saved = saveDraftRecord();
            if (!saved) {
                // Codes -117, -116 and -115 all return to previousScreen, the composer screen.
                showAlert((byte) -117, (byte) 3, "Failed to save this draft");
            }
            else if (newMsg) {
                showAlert((byte) -116, (byte) 1, "Successfully saved message as draft");
            }
            else {
                showAlert((byte) -115, (byte) 1, "Successfully updated message draft");
            }
        }
        else {
            boolean saved = saveDraftRecord();
            if (saved) {
                display.setCurrent(homeList);
            }
            else {
                // Recorded so the failure alert returns to this screen.
                previousScreen = display.getCurrent();
                showAlert((byte) -117, (byte) 3, "Failed to save this draft");
            }
        }
    }

    /**
     * Replies and forwards ask first, because the original message is not stored with the draft.
     */
    private void saveDraft() {
        previousScreen = display.getCurrent();
        if (composeMode > 0) {
            showConfirm((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item, proceed?");
        }
        else {
            saveOrUpdateDraft();
        }
    }

    /**
     * Next needs a search word; with one account the search starts at once, otherwise the user
     * picks the accounts.
     */
    private void handleSearchCommand(Command c) {
        if (c == backCommand) {
            display.setCurrent(homeList);
        } else if (c == nextCommand) {
            String term = ((TextField) searchForm.get(0)).getString();
            if (term == null || term.trim().length() == 0) {
                showAlert((byte) 100, (byte) 3, "Enter at least one search word");
            } else if (accounts.size() == 1) {
                accountsPicker = null;
                sendSearch();
            } else {
                accountsPicker = new List("Accounts to Search", List.MULTIPLE);
                populateList(accountsPicker, accounts, null);
                accountsPicker.addCommand(backCommand);
                accountsPicker.addCommand(searchCommand);
                accountsPicker.setCommandListener(this);
                display.setCurrent(accountsPicker);
            }
        }
    }

    /**
     * At least one account must be checked before the search request is built.
     */
    private void handleAccountSearchCommand(Command c) {
        if (c == backCommand) {
            display.setCurrent(searchForm);
        }
        else if (c == searchCommand) {
            int numAccounts = countSelected(accountsPicker);
            if (numAccounts == 0) {
                showAlert((byte) 102, (byte) 3, "Select at least one account to search");
            } else {
                sendSearch();
            }
        }
    }

    /**
     * Dispatches a screen command by comparing the screen with the field holding each screen;
     * fields still null never match. Browsed pages have no field of their own and are recognised
     * last, as the form on top of screenStack.
     */
    public void commandAction(Command command, Displayable screen) {
        if(screen == mediaPlayer) {
            // Every command but Save belongs to the player itself.
            if(command != saveCommand) {
                mediaPlayer.commandAction(command, screen);
                return;
            }
            // Playback stops and the page shows again before the save request starts.
            mediaPlayer.shutdown(true);
            createRequest((byte) 23, true, false, (byte) 0);
            queueString(mediaLocator);
            sendRequest();
        } else if(screen == alertForm) {
            navigateByCode();
        } else if(screen == dialogForm) {
            handleDialogCommand(command);
        } else if(screen == draftList) {
            if(command == List.SELECT_COMMAND) {
                // Selecting a row acts as Edit.
                command = editCommand;
            }
            if(command == backCommand) {
                display.setCurrent(homeList);
            } else if(command != newDraftCommand) {
                int selected = draftList.getSelectedIndex();
                if(selected != -1) {
                    Message draft = (Message) draftRecords.elementAt(selected);
                    if(command == deleteCommand) {
                        String label = draftList.getString(selected);
                        showConfirm((byte) 5,
                                    "Are you sure you want to delete the draft: '" + label + "'");
                        return;
                    }
                    // Editing or sending needs an account to send from.
                    if(accounts == null || accounts.size() == 0) {
                        showAlert((byte) 101, (byte) 3,
                                  "No accounts configured. Select: Accounts to configure an email account.");
                        return;
                    }
                    EmailAddress sender = new EmailAddress(draft.sender);
                    // find the account sending from the draft's address, the first one if none
                    int accountIndex;
                    // Finds the account whose address equals the draft's sender; with no match
                    // account 0 is used.
                    for(accountIndex = 0; accountIndex < accounts.size(); accountIndex++) {
                        EmailAddress account = (EmailAddress) accounts.elementAt(accountIndex);
                        if(account.address != null && account.address.length() != 0
                           && sender.address != null && sender.address.length() != 0
                           && account.address.equals(sender.address)) {
                            break;
                        }
                    }
                    if(accountIndex == accounts.size()) {
                        accountIndex = 0;
                    }
                    showMessageEditor(0, accountIndex, draft.toList, draft.ccList, draft.bccList,
                                   draft.rawSubject, draft.body, draft.attachments, null, -1);
                    // Set after showMessageEditor, so the composer and later draft saves refer to
                    // this draft's id.
                    draftRecordId = draft.id;
                    if(command == editCommand) {
                        openNewMessage();
                        return;
                    }
                    if(command == sendCommand) {
                        // Sending straight from the list builds the composer without showing it;
                        // validateAndSend then records draftList as the screen its alerts return
                        // to.
                        validateAndSend();
                    }
                }
            } else {
                // A new draft starts an empty composer with no account chosen.
                showMessageEditor(0, -1, null, null, null, null, null, null, null, -1);
                openNewMessage();
            }
        } else if(screen == attachmentList) {
            if(command == doneCommand) {
                display.setCurrent(previousScreen);
            } else if(command == removeCommand) {
                int selected = attachmentList.getSelectedIndex();
                if(selected != -1) {
                    attachmentList.delete(selected);
                }
            } else if(command == attachFileCommand) {
                // Hands attachmentList to the browser together with this object as its callback.
                fileBrowser.startBrowse(this, display, attachmentList, false);
            }
        } else if(screen == basicAuthForm) {
            if(command == backCommand) {
                display.setCurrent(authList);
            } else if(command == deleteCommand) {
                // Mode 2 deletes the shown realm; the reply is worded from authDeleteMode.
                createRequest((byte) 21, true, false, (byte) 0);
                queueInt(2);
                authDeleteMode = 2;
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == authList) {
            if(command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if(command == deleteAllCommand) {
                // Mode 1 deletes every realm; no name follows.
                createRequest((byte) 21, true, false, (byte) 0);
                queueInt(1);
                authDeleteMode = 1;
                sendRequest();
            } else if(command == detailsCommand || command == List.SELECT_COMMAND) {
                createRequest((byte) 20, true, false, (byte) 0);
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            } else if(command == deleteCommand) {
                createRequest((byte) 21, true, false, (byte) 0);
                queueInt(2);
                authDeleteMode = 2;
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == languageList) {
            if(command == okCommand) {
                int selected = languageList.getSelectedIndex();
                if(selected != -1) {
                    // Only the language name is queued and sent here; the request itself was begun
                    // by whoever showed this list, so it completes that pending request.
                    queueString(languageList.getString(selected));
                    sendRequest();
                }
            } else if(command == backCommand) {
                // Back drops the pending OCR request without starting it.
                serverRequest = null;
                ScreenState state = (ScreenState) screenStack.lastElement();
                display.setCurrent(state.form);
            }
        } else if(screen == shortcutList) {
            if(command != backCommand) {
                if(command != selectCommand && command != List.SELECT_COMMAND) {
                    return;
                }
                int index;
                Form form;
                // From Goto URL the shortcut goes into the URL field at index 0 of that form,
                // otherwise into the URL field at index 1 of the bookmark form.
                if(isHomeRowSelected(4)) {
                    index = 0;
                    form = gotoUrlForm;
                } else {
                    index = 1;
                    form = bookmarkForm;
                }
                TextField field = (TextField) form.get(index);
                int selected = shortcutList.getSelectedIndex();
                if(selected >= 0) {
                    // The shortcut is appended to the text already typed.
                    field.setString(field.getString() + shortcutList.getString(selected));
                }
            }
            display.setCurrent(shortcutCaller);
        } else if(screen == cookieForm) {
            if(command == backCommand) {
                display.setCurrent(cookieList);
            } else if(command == deleteCommand) {
                createRequest((byte) 16, true, false, (byte) 0);
                queueInt(1);
                cookieDeleteMode = 1;
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                queueString(cookieList.getString(cookieList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == cookieList) {
            if(command == deleteCommand) {
                int domainIndex = cookieDomainList.getSelectedIndex();
                int cookieIndex = cookieList.getSelectedIndex();
                // Without a selected domain and cookie nothing is deleted and the domain list is
                // shown.
                if(domainIndex != -1 && cookieIndex != -1) {
                    createRequest((byte) 16, true, false, (byte) 0);
                    queueInt(1);
                    cookieDeleteMode = 1;
                    queueString(cookieDomainList.getString(domainIndex));
                    queueString(cookieList.getString(cookieIndex));
                    sendRequest();
                    return;
                }
                display.setCurrent(cookieDomainList);
            } else if(command == backCommand) {
                display.setCurrent(cookieDomainList);
            } else if(command == deleteAllCommand) {
                createRequest((byte) 16, true, false, (byte) 0);
                queueInt(2);
                cookieDeleteMode = 2;
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendRequest();
            } else if(command == detailsCommand || command == List.SELECT_COMMAND) {
                createRequest((byte) 15, true, false, (byte) 0);
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                queueString(cookieList.getString(cookieList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == cookieDomainList) {
            if(command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if(command == deleteAllCommand) {
                createRequest((byte) 16, true, false, (byte) 0);
                queueInt(3);
                cookieDeleteMode = 3;
                sendRequest();
            } else if(command == openCommand || command == List.SELECT_COMMAND) {
                createRequest((byte) 14, true, false, (byte) 0);
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == gotoUrlForm) {
            if(command != shortcutsCommand) {
                if(command == okCommand) {
                    String url = ((TextField) gotoUrlForm.get(0)).getString();
                    if(url != null && url.length() != 0) {
                        ChoiceGroup options = (ChoiceGroup) gotoUrlForm.get(1);
                        loadPage(url, options.isSelected(0));
                        return;
                    }
                    promptForUrl();
                } else if(command == cancelCommand) {
                    display.setCurrent(homeList);
                }
                return;
            }
            showShortcuts();
        } else if(screen == bookmarkForm) {
            handleBookmarkFormCommand(command);
        } else if(screen == bookmarksList) {
            if(command == backCommand) {
                display.setCurrent(homeList);
            } else {
                int selected = bookmarksList.getSelectedIndex();
                Bookmark selectedBookmark = null;
                if(selected != -1) {
                    // List rows follow the bookmarks vector, so the row index selects the
                    // bookmark.
                    selectedBookmark = (Bookmark) bookmarks.elementAt(selected);
                }
                // Selecting a row acts as Goto.
                if(command == gotoCommand || command == List.SELECT_COMMAND) {
                    if(selectedBookmark != null && selectedBookmark.url != null
                       && selectedBookmark.url.length() != 0) {
                        loadPage(selectedBookmark.url, selectedBookmark.showImages);
                    } else {
                        showAlert((byte) 121, (byte) 3, "URL is empty");
                    }
                } else if(command == newCommand) {
                    showBookmarkForm(false, null);
                } else if(command == deleteCommand) {
                    if(selectedBookmark != null) {
                        String label = selectedBookmark.label;
                        if(label == null || label.length() == 0) {
                            label = selectedBookmark.url;
                        }
                        currentBookmark = selectedBookmark;
                        showConfirm((byte) 4,
                                    "Are you sure you want to delete the bookmark: '" + label + "'?");
                    }
                } else if(command == editCommand) {
                    if(selectedBookmark == null) {
                        display.setCurrent(bookmarksList);
                        return;
                    }
                    showBookmarkForm(false, selectedBookmark);
                }
            }
        } else if(screen == filteredContactList) {
            applySelectedContacts(command);
        } else if(screen == letterList) {
            handleLetterListCommand(command);
        } else if(screen == welcomeForm) {
            if(command == okCommand) {
                // Row order here defines the indexes that isHomeRowSelected tests throughout the
                // class.
                homeList = new List("Main Menu", List.IMPLICIT);
                homeList.append("Receive", null);
                homeList.append("Send", null);
                homeList.append("Drafts", null);
                homeList.append("Bookmarks", null);
                homeList.append("Goto URL", null);
                homeList.append("Accounts", null);
                homeList.append("Contacts", null);
                homeList.append("Settings", null);
                homeList.append("Search", null);
                homeList.append("My Files", null);
                homeList.append("Statistics", null);
                homeList.append("Users Guide", null);
                homeList.append("About", null);
                homeList.append("Tell A Friend", null);
                homeList.append("Privacy", null);
                homeList.addCommand(selectCommand);
                homeList.addCommand(exitCommand);
                homeList.setCommandListener(this);
                // A stored password puts a lock form before the home list.
                if(settings.password != null && settings.password.length() != 0) {
                    lockForm = new Form("PicoMail Locked");
                    lockForm.append(createTextField("PicoMail password: ",
                                                    null,
                                                    32,
                                                    TextField.ANY | TextField.PASSWORD));
                    lockForm.addCommand(exitCommand);
                    lockForm.addCommand(okCommand);
                    lockForm.setCommandListener(this);
                    display.setCurrent(lockForm);
                    return;
                }
                display.setCurrent(homeList);
            }
        } else if(screen == lockForm) {
            handlePasswordCommand(command);
        } else if(screen == homeList) {
            handleMainMenu(command);
        } else if(screen == fromList) {
            if(command == backCommand) {
                display.setCurrent(homeList);
            } else if(command == okCommand) {
                // The first Ok of a new message swaps Back for Cancel, since the composer now
                // exists to return to.
                if(fromListFirstShow) {
                    fromListFirstShow = false;
                    fromList.removeCommand(backCommand);
                    fromList.addCommand(cancelCommand);
                }
                display.setCurrent(previousScreen);
            } else if(command == cancelCommand) {
                restoreSelection(fromList);
                display.setCurrent(previousScreen);
            }
        } else if(screen == toList || screen == ccList || screen == bccList) {
            handleRecipientListCommand(command, screen);
        } else if(screen == previewForm) {
            if(command == backCommand) {
                display.setCurrent(previousScreen);
            } else if(command == sendCommand) {
                // Sending runs on its own thread with this object; MessageLoader reads the message
                // through the static accessors below.
                new Thread(new MessageLoader(this)).start();
            }
        } else if(screen == subjectBox) {
            if(command == cancelCommand) {
                // Recorded so that No in the dialog returns here.
                previousScreen = display.getCurrent();
                // Messages opened from Drafts are asked about saving; others are asked about
                // aborting.
                if(isHomeRowSelected(2)) {
                    showConfirm((byte) 6, "Would you like to save this draft message?");
                } else {
                    showConfirm((byte) 1, "Are you sure you want to abort sending this message?");
                }
            } else if(command == textCommand) {
                display.setCurrent(bodyBox);
            } else if(command == toCommand) {
                showToList();
            } else if(command == ccCommand) {
                showCcList();
            } else if(command == bccCommand) {
                showBccList();
            } else if(command == fromCommand) {
                showFromList();
            } else if(command == previewCommand) {
                validateAndSend();
            } else if(command == attachmentsCommand) {
                openAttachmentPicker();
            } else if(command == saveCommand || command == saveExitCommand) {
                draftSaveCommand = command;
                saveDraft();
            }
        } else if(screen == bodyBox) {
            if(command == cancelCommand) {
                previousScreen = display.getCurrent();
                if(isHomeRowSelected(2)) {
                    showConfirm((byte) 6, "Would you like to save this draft message?");
                } else {
                    showConfirm((byte) 1, "Are you sure you want to abort sending this message?");
                }
            } else if(command == subjectCommand) {
                display.setCurrent(subjectBox);
            } else if(command == toCommand) {
                showToList();
            } else if(command == ccCommand) {
                showCcList();
            } else if(command == bccCommand) {
                showBccList();
            } else if(command == fromCommand) {
                showFromList();
            } else if(command == previewCommand) {
                validateAndSend();
            } else if(command == attachmentsCommand) {
                openAttachmentPicker();
            } else if(command == saveCommand || command == saveExitCommand) {
                draftSaveCommand = command;
                saveDraft();
            }
        } else if(screen == searchForm) {
            handleSearchCommand(command);
        } else if(screen == accountsPicker) {
            handleAccountSearchCommand(command);
        } else if(screen == statisticsForm) {
            if(command == okCommand) {
                display.setCurrent(homeList);
            } else if(command == resetCommand) {
                // Clears the total counter and stamps the reset time; the monthly counter is kept.
                settings.trafficBytes = 0L;
                Date now = new Date();
                settings.statsResetTime = now.getTime();
                saveSettings();
                // homeList still has Statistics selected, so this rebuilds the statistics form
                // with the new values.
                commandAction(selectCommand, homeList);
            }
        } else if(screen == settingsForm) {
            if(command == cancelCommand) {
                display.setCurrent(homeList);
            } else if(command == advancedCommand) {
                // Item order here is browsing options, protocol, port and maximum size; the
                // settings Ok reads them by these indexes.
                advancedSettingsForm = new Form("Advanced Settings");
                advancedSettingsForm.addCommand(cookiesCommand);
                advancedSettingsForm.addCommand(basicAuthCommand);
                advancedSettingsForm.addCommand(cancelCommand);
                advancedSettingsForm.addCommand(okCommand);
                ChoiceGroup browsingGroup = new ChoiceGroup("Browsing options: ",
                                                            Choice.MULTIPLE,
                                                            new String[] {"Identify as firefox",
                                                                          "Cookies enabled",
                                                                          "Enable 'top','bottom' controls"},
                                                            null);
                browsingGroup.setSelectedIndex(0, settings.identifyAsFirefox);
                browsingGroup.setSelectedIndex(1, settings.cookiesEnabled);
                browsingGroup.setSelectedIndex(2, settings.pageControlsEnabled);
                advancedSettingsForm.append(browsingGroup);
                protocolGroup = new ChoiceGroup("Connection protocol: ",
                                                Choice.EXCLUSIVE,
                                                new String[] {"http", "https"},
                                                null);
                protocolGroup.setSelectedIndex(settings.protocol, true);
                advancedSettingsForm.append(protocolGroup);
                advancedSettingsForm.setItemStateListener(this);
                String[] ports;
                // Protocol 0 offers ports 80 and 8080, protocol 1 offers 443 and 8443; portIndex
                // picks one of the two.
                if(settings.protocol == 0) {
                    ports = new String[] {"80", "8080"};
                } else {
                    ports = new String[] {"443", "8443"};
                }
                ChoiceGroup portGroup = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, ports, null);
                portGroup.setSelectedIndex(settings.portIndex, true);
                advancedSettingsForm.append(portGroup);
                String maxSize = null;
                if(settings.maxMessageSize > 0) {
                    maxSize = "" + settings.maxMessageSize;
                }
                advancedSettingsForm.append(createTextField("Maximum message size: ",
                                                            maxSize,
                                                            8,
                                                            TextField.NUMERIC));
                advancedSettingsForm.setCommandListener(this);
                display.setCurrent(advancedSettingsForm);
            } else if(command == okCommand) {
                settings.password = ((TextField) settingsForm.get(0)).getString();
                // The advanced values are only copied when that form was opened and not cancelled.
                if(advancedSettingsForm != null) {
                    boolean[] flags = new boolean[3];
                    ((ChoiceGroup) advancedSettingsForm.get(0)).getSelectedFlags(flags);
                    settings.identifyAsFirefox = flags[0];
                    settings.cookiesEnabled = flags[1];
                    settings.pageControlsEnabled = flags[2];
                    settings.protocol = (byte) ((ChoiceGroup) advancedSettingsForm.get(1)).getSelectedIndex();
                    settings.portIndex = (byte) ((ChoiceGroup) advancedSettingsForm.get(2)).getSelectedIndex();
                    try {
                        settings.maxMessageSize =
                            Integer.parseInt(((TextField) advancedSettingsForm.get(3)).getString());
                    } catch(NumberFormatException e) {
                        settings.maxMessageSize = 0;
                    }
                }
                saveSettings();
                display.setCurrent(homeList);
            }
        } else if(screen == advancedSettingsForm) {
            if(command == cookiesCommand) {
                createRequest((byte) 13, true, false, (byte) 0);
                sendRequest();
            } else if(command == cancelCommand) {
                // Cancel drops the form, so the settings Ok does not copy its values.
                advancedSettingsForm = null;
                display.setCurrent(settingsForm);
            } else if(command == okCommand) {
                display.setCurrent(settingsForm);
            } else if(command == basicAuthCommand) {
                createRequest((byte) 19, true, false, (byte) 0);
                sendRequest();
            }
        } else if(screen == entryList) {
            if(command == List.SELECT_COMMAND) {
                command = editCommand;
            }
            // Every path from the entry list starts with the form state cleared, so a new edit
            // never sees fields from a previous one.
            entryCommand = command;
            configEmail = null;
            editedEntry = null;
            entryForm = null;
            accountAdvancedForm = null;
            incomingForm = null;
            imagesForm = null;
            smtpForm = null;
            emailField = null;
            passwordField = null;
            incomingUserField = null;
            portField = null;
            emailConfigForm = null;
            accountTypeGroup = null;
            outgoingSecurityGroup = null;
            folderViewGroup = null;
            selectedTypeIndex = -1;
            folderViewIndex = -1;
            incomingFolderField = null;
            savedAccount = null;
            System.gc();
            // addEntryCommand is the New Account or New Contact command placed on this list.
            if(command == addEntryCommand) {
                editedEntry = null;
                showEditForm(homeList, homeList);
            } else if(command == editCommand) {
                editedEntry = entries.elementAt(entryList.getSelectedIndex());
                showEditForm(homeList, homeList);
            } else if(command == deleteCommand) {
                showConfirm((byte) 2,
                            "Are you sure you want to delete '"
                            + formatEntry(entries.elementAt(entryList.getSelectedIndex()), false)
                            + "'?");
            } else if(command == backCommand) {
                display.setCurrent(homeList);
            } else if(command == phoneCommand) {
                EmailAddress contact = (EmailAddress) entries.elementAt(entryList.getSelectedIndex());
                if(contact.label == null || contact.label.length() == 0) {
                    showAlert((byte) -114, (byte) 3,
                              "Missing phone number for contact: '" + formatEntry(contact, false) + "'");
                    return;
                }
                try {
                    // Hands a tel: URL to the platform to place the call.
                    platformRequest("tel:" + contact.label);
                    return;
                } catch(Exception e) {
                    showAlert((byte) -114, (byte) 3, "PicoMail was unable to place this phone call");
                }
            }
        } else if(screen == confirmForm) {
            if(command == yesCommand) {
                // Yes fetches the message part again with the part base confirmed.
                MessageSummary message = getSummary(-1);
                ContactRecord account = (ContactRecord) accounts.elementAt(message.accountIndex);
                currentUrl = null;
                createRequest((byte) 4, true, account.showImages, account.imageQuality);
                queueAccount(message.accountIndex);
                queueString(message.folder);
                queueInt(message.messageNumber);
                // The part base is sent with ".Y" appended, for the confirmed case.
                queueString(partBase + ".Y");
                sendRequest();
            } else if(command == noCommand) {
                ScreenState state = (ScreenState) screenStack.lastElement();
                // No acts like Back on the page.
                commandAction(backCommand, state.form);
            }
        } else if(screen == tellFriendForm) {
            handleTellFriendCommand(command);
        } else if(screen == entryForm) {
            if(command == cancelCommand) {
                // With no entries there is no list to return to, so the screen given to
                // showEditForm is used.
                if(entries.size() == 0) {
                    display.setCurrent(emptyEntriesScreen);
                } else {
                    display.setCurrent(entryList);
                }
            } else if(command == saveCommand) {
                boolean editingAccounts = entries == accounts;
                if(editingAccounts) {
                    ContactRecord account = (ContactRecord) editedEntry;
                    // A one-item account form holds only the address; the part after '@' is
                    // offered for a settings lookup, so "name@domain" offers "domain". An address
                    // without '@' or with nothing after it raises alert 120.
                    if(entryForm.size() == 1) {
                        // only the email address is known yet: offer to look up the server settings
                        String address = ((TextField) entryForm.get(0)).getString();
                        int atIndex;
                        String domain = address != null && address.length() != 0
                                        && (atIndex = address.indexOf('@')) != -1
                                        ? address.substring(atIndex + 1) : null;
                        if(domain != null && domain.length() != 0) {
                            emailConfigForm = new Form("Email Configuration");
                            emailConfigForm.addCommand(yesCommand);
                            emailConfigForm.addCommand(noCommand);
                            emailConfigForm.addCommand(cancelCommand);
                            emailConfigForm.append("Allow PicoMail to find suggested email server settings for: "
                                                   + domain + "?");
                            emailConfigForm.setCommandListener(this);
                            display.setCurrent(emailConfigForm);
                            return;
                        }
                        showAlert((byte) 120, (byte) 3,
                                  "Email address was incomplete. Please retry adding an email account using your full email address, like 'joe@example.com'");
                    } else {
                        // Values are copied only from sub-forms the user opened and kept; unopened
                        // ones leave the account unchanged.
                        if(accountAdvancedForm != null) {
                            account.name = ((TextField) accountAdvancedForm.get(0)).getString();
                            account.signature = ((TextField) accountAdvancedForm.get(1)).getString();
                            account.sendFormat =
                                (byte) ((ChoiceGroup) accountAdvancedForm.get(2)).getSelectedIndex();
                            account.charset = ((TextField) accountAdvancedForm.get(3)).getString();
                            try {
                            account.maxMessages =
                                Integer.parseInt(((TextField) accountAdvancedForm.get(4)).getString());
                            } catch(NumberFormatException e) {
                                account.maxMessages = 0;
                            }
                            boolean[] flags = new boolean[3];
                            ((ChoiceGroup) accountAdvancedForm.get(5)).getSelectedFlags(flags);
                            // Checked From, Subject and Date give bits 1, 2 and 4, so From and
                            // Date give 5.
                            account.headerFlags = (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0) | (flags[2] ? 4 : 0);
                            try {
                            account.previewLength =
                                Integer.parseInt(((TextField) accountAdvancedForm.get(6)).getString());
                            } catch(NumberFormatException e) {
                                account.previewLength = 0;
                            }
                            ((ChoiceGroup) accountAdvancedForm.get(7)).getSelectedFlags(flags);
                            account.bccSelf = (byte) (flags[0] ? 1 : 0);
                            account.spamFilter = (byte) (flags[1] ? 1 : 0);
                        }
                        if(smtpForm != null) {
                            account.outgoingProtocol = (byte) ((ChoiceGroup) smtpForm.get(0)).getSelectedIndex();
                            account.outgoingHost = ((TextField) smtpForm.get(1)).getString();
                            try {
                                // An empty or non-numeric port becomes 0, which the checks below
                                // treat as missing.
                                account.smtpPort = Integer.parseInt(((TextField) smtpForm.get(2)).getString());
                            } catch(NumberFormatException e) {
                                account.smtpPort = 0;
                            }
                            account.smtpUser = ((TextField) smtpForm.get(3)).getString();
                            account.smtpPassword = ((TextField) smtpForm.get(4)).getString();
                        }
                        if(incomingForm != null) {
                            account.incomingProtocol =
                                (byte) ((ChoiceGroup) incomingForm.get(0)).getSelectedIndex();
                            account.incomingUser = ((TextField) incomingForm.get(1)).getString();
                            account.incomingHost = ((TextField) incomingForm.get(2)).getString();
                            try {
                                account.incomingPort =
                                    Integer.parseInt(((TextField) incomingForm.get(3)).getString());
                            } catch(NumberFormatException e) {
                                account.incomingPort = 0;
                            }
                            // These two items are read directly, because their positions on the
                            // form change with the protocol.
                            account.imapFolder = incomingFolderField.getString();
                            account.imapFolderView = (byte) folderViewGroup.getSelectedIndex();
                        }
                        if(imagesForm != null) {
                            account.showImages = ((ChoiceGroup) imagesForm.get(0)).getSelectedIndex() == 0;
                            account.imageQuality = (byte) ((ChoiceGroup) imagesForm.get(1)).getSelectedIndex();
                        }
                        account.address = ((TextField) entryForm.get(0)).getString();
                        account.incomingPassword = ((TextField) entryForm.get(1)).getString();
                        savedAccount = account;
                        // Both servers missing raises alert 105, which reopens the Advanced form.
                        if((account.incomingHost == null || account.incomingHost.length() == 0
                            || account.incomingPort <= 0)
                           && (account.outgoingHost == null || account.outgoingHost.length() == 0
                               || account.smtpPort <= 0)) {
                            showAlert((byte) 105, (byte) 3,
                                      "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info. Consult an IT professional if you need assistance with these settings.");
                            return;
                        }
                        if(account.incomingHost == null || account.incomingHost.length() == 0
                           || account.incomingPort <= 0) {
                            // One server missing is only a warning: Ok on alert 104 saves anyway.
                            // The text says "port" when the port is 0 and "server" otherwise, so a
                            // host with an empty port reports the port.
                            showAlert((byte) 104, (byte) 2,
                                      "Missing Incoming " + (account.incomingPort == 0 ? "port" : "server")
                                      + " (" + "POP/IMAP"
                                      + ") account setting. You will not be able to receive email on this account until this setting is entered.");
                            return;
                        }
                        if(account.outgoingHost == null || account.outgoingHost.length() == 0
                           || account.smtpPort <= 0) {
                            showAlert((byte) 104, (byte) 2,
                                      "Missing Outgoing " + (account.smtpPort == 0 ? "port" : "server")
                                      + " (" + "SMTP"
                                      + ") account setting. You will not be able to send email from this account until this setting is entered.");
                            return;
                        }
                        saveAndReturn();
                    }
                } else {
                    EmailAddress contact;
                    if(entryCommand == newContactCommand) {
                        contact = new EmailAddress();
                    } else {
                        contact = (EmailAddress) editedEntry;
                    }
                    // Contact form indexes are name, address and phone.
                    contact.name = ((TextField) entryForm.get(0)).getString();
                    contact.address = ((TextField) entryForm.get(1)).getString();
                    contact.label = ((TextField) entryForm.get(2)).getString();
                    if(contact.address != null && contact.address.length() != 0) {
                        saveEntry(contact);
                        if(entryCommand == newContactCommand) {
                            contacts.addElement(contact);
                        }
                        if(contactCaller == homeList) {
                            display.setCurrent(homeList);
                        } else {
                            // add the contact to the recipient lists and select it in the calling one
                            String label = formatEntry(contact, false);
                            int index = -1;
                            if(toList != null) {
                                index = toList.append(label, null);
                            }
                            if(ccList != null) {
                                index = ccList.append(label, null);
                            }
                            if(bccList != null) {
                                index = bccList.append(label, null);
                            }
                            if(contactCaller == toList) {
                                toList.setSelectedIndex(index, true);
                                showToList();
                            } else {
                                if(contactCaller != ccList) {
                                    bccList.setSelectedIndex(index, true);
                                    showBccList();
                                    return;
                                }
                                ccList.setSelectedIndex(index, true);
                                showCcList();
                            }
                        }
                    } else {
                        showAlert((byte) 115, (byte) 3, "An email address is required.");
                    }
                }
            } else if(command == advancedCommand) {
                ContactRecord account = (ContactRecord) editedEntry;
                // -1 would be an invalid choice index, so unset protocols start at the first
                // entry.
                if(account.incomingProtocol == -1) {
                    account.incomingProtocol = 0;
                }
                if(account.outgoingProtocol == -1) {
                    account.outgoingProtocol = 0;
                }
                accountAdvancedForm = new Form("Advanced Settings");
                accountAdvancedForm.setCommandListener(this);
                accountAdvancedForm.addCommand(popImapCommand);
                accountAdvancedForm.addCommand(smtpCommand);
                accountAdvancedForm.addCommand(imagesCommand);
                accountAdvancedForm.addCommand(okCommand);
                accountAdvancedForm.addCommand(cancelCommand);
                // Item order here is name, signature, format, charset, messages per display,
                // header group, preview length and misc group; the Save handler reads them by
                // these indexes.
                accountAdvancedForm.append(createTextField("Display name: ", account.name, 128, TextField.ANY));
                accountAdvancedForm.append(createTextField("Signature: ", account.signature, 512, TextField.ANY));
                ChoiceGroup formatGroup = new ChoiceGroup("Send email as: ",
                                                          Choice.EXCLUSIVE,
                                                          new String[] {"HTML", "Plain text"},
                                                          null);
                // sendFormat 0 is HTML, 1 plain text.
                formatGroup.setSelectedIndex(account.sendFormat, true);
                accountAdvancedForm.append(formatGroup);
                accountAdvancedForm.append(createTextField("Send email character encoding: ",
                                                           account.charset, 16, TextField.ANY));
                accountAdvancedForm.append(createTextField("Messages per display: ",
                                                           "" + account.maxMessages,
                                                           4,
                                                           TextField.NUMERIC));
                ChoiceGroup headerGroup = new ChoiceGroup("Display message headers: ",
                                                          Choice.MULTIPLE,
                                                          new String[] {"From", "Subject", "Date"},
                                                          null);
                headerGroup.setSelectedIndex(0, (account.headerFlags & 1) == 1);
                headerGroup.setSelectedIndex(1, (account.headerFlags & 2) == 2);
                headerGroup.setSelectedIndex(2, (account.headerFlags & 4) == 4);
                accountAdvancedForm.append(headerGroup);
                accountAdvancedForm.append(createTextField("Number of preview characters of message body: ",
                                                           "" + account.previewLength,
                                                           3,
                                                           TextField.NUMERIC));
                ChoiceGroup miscGroup = new ChoiceGroup("Misc: ",
                                                        Choice.MULTIPLE,
                                                        new String[] {"Bcc to self", "Enable spam filter"},
                                                        null);
                miscGroup.setSelectedIndex(0, account.bccSelf == 1);
                miscGroup.setSelectedIndex(1, account.spamFilter == 1);
                accountAdvancedForm.append(miscGroup);
                display.setCurrent(accountAdvancedForm);
            }
        } else if(screen == emailConfigForm) {
            if(command == cancelCommand) {
                display.setCurrent(entryForm);
            } else {
                // No builds an empty account for manual entry; Yes looks up settings for the
                // address, and the reply reaches showAccountSetup through accept.
                configEmail = ((TextField) entryForm.get(0)).getString();
                if(command == noCommand) {
                    showAccountSetup(-1, false);
                } else if(command == yesCommand) {
                    createRequest((byte) 1, false, true, (byte) 2);
                    queueString(configEmail);
                    sendRequest();
                }
            }
        } else if(screen == accountAdvancedForm) {
            handleAccountAdvancedCommand(command);
        } else if(screen == imagesForm) {
            if(command == cancelCommand) {
                imagesForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if(screen == incomingForm) {
            if(command == cancelCommand) {
                incomingForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if(screen == smtpForm) {
            if(command == cancelCommand) {
                smtpForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if(screen == accountSelector) {
            handleReceiveCommand(command);
        } else if(screen == messageList) {
            handleMessageCommand(command);
        } else if(screen == aboutForm) {
            closeAboutForm();
        } else if(screen == detailsForm) {
            if(command == okCommand) {
                display.setCurrent(messageList);
            }
        } else if(screenStack != null && screenStack.size() > 0
                  && screen == ((ScreenState) screenStack.lastElement()).form) {
            handleViewCommand(command);
        }
    }

    /**
     * Completes a new account form after the address was entered: it fills editedEntry from the
     * lookup reply when status is 1, appends the password field and the Advanced command, and, for
     * a lookup reply, shows an alert that returns to the form.
     */
    private void showAccountSetup(int status, boolean update) {

        String message = null;

        String smtpMsg = null;

        // status 1: the account settings follow in the server response
        if (status == 1) {

            try {

                // Java evaluates constructor arguments left to right, so the values are read in
                // exactly the order listed; the server must send them in that order.
                editedEntry = new ContactRecord(configEmail,
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt(),
                                      serverRequest.readString(),
                                      serverRequest.readInt());

                smtpMsg = serverRequest.readString();

            } catch (IOException e) {

                // A reply that ends early falls back to an empty account and counts as no settings
                // found.
                editedEntry = new ContactRecord(configEmail);

                status = 0;

            }

        } else {

            editedEntry = new ContactRecord(configEmail);

        }

        // The form now has two items, so the next Save goes down the full account path instead of
        // offering a lookup again.
        entryForm.append(createTextField("Email password: ", null, 128, TextField.PASSWORD));

        entryForm.addCommand(advancedCommand);

        if (update) {

            if (status == 1) {

                ContactRecord acct = (ContactRecord) editedEntry;

                // Missing incoming host or port means only SMTP was found; missing outgoing host
                // or port means only POP/IMAP was found.
                if ((acct.incomingHost == null || acct.incomingHost.length() == 0) ||
                        acct.incomingPort <= 0) {

                    // have smtp only

                    message = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";

                } else if ((acct.outgoingHost == null || acct.outgoingHost.length() == 0) ||
                        acct.smtpPort <= 0) {

                    // have pop only

                    message = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";

                } else {

                    message = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

                    if (smtpMsg != null) {
                        message += "\n" + smtpMsg;
                    }

                }

            } else {

                message = "No email server settings found. Please select 'Advanced' and then select 'POP/IMAP' to enter your incoming account settings and 'SMTP' to enter your outgoing account settings.";

            }

            // Alert code 1 returns to the entry form.
            showAlert((byte) 1, (byte) 1, message);

        } else {

            display.setCurrent(entryForm);

        }

    }

    // alertType is remembered so the Ok command knows where to continue
    private void showAlert(byte alertType, byte severity, String text) {

        // Recorded before switching, so codes without a fixed target can return here.
        lastScreen = display.getCurrent();
        this.alertType = alertType;

        // Severity 1 gives "Info", 2 "Warning", 3 "Error" and anything else "Alert".
        String title = severity == 1 ? "Info" : severity == 2 ? "Warning"
                : severity == 3 ? "Error" : "Alert";

        // A Form is used rather than an Alert, so Ok goes through commandAction and navigateByCode
        // can continue by code.
        alertForm = new Form(title);
        alertForm.append(text);
        alertForm.addCommand(okCommand);
        alertForm.setCommandListener(this);

        display.setCurrent(alertForm);

    }

    /**
     * Reads a name and an address from the reply; the label stays empty.
     */
    private EmailAddress readAddress() throws IOException {

        String name = serverRequest.readString();
        String address = serverRequest.readString();

        return new EmailAddress(-1, name, address, "");

    }

    /**
     * homeList keeps the row last chosen while deeper screens are shown, so this tells which
     * feature is active.
     */
    private boolean isHomeRowSelected(int index) {
        if (homeList.getSelectedIndex() == index) {
            return true;
        }
        return false;
    }

    /**
     * Reads one list entry from the reply: number, title, an unread count for folders only, unread
     * flag and folder, then for folders the folder path, and for messages the sender, recipient
     * count and recipients, preview and date.
     */
    private MessageSummary readMessage(int accountIndex) throws IOException {

        MessageSummary message = new MessageSummary();

        message.accountIndex = accountIndex;
        message.messageNumber = serverRequest.readInt();

        message.title = serverRequest.readString();

        // a message number of -1 marks a folder entry
        if (message.messageNumber == -1) {

            message.unreadCount = serverRequest.readInt();

        }

        message.unread = serverRequest.readBoolean();
        message.folder = serverRequest.readString();

        if (message.messageNumber == -1) {

            message.folderPath = serverRequest.readString();

            message.from = null;
            message.recipients = null;
            message.bodyPreview = null;
            message.date = null;

        } else {

            message.from = readAddress();

            int numberOfEmails = serverRequest.readInt();

            // A negative count ends the read as if the data had run out.
            if (numberOfEmails < 0) {
                throw new IOException("Invalid recipient count");
            }

            Vector recipientList = new Vector();

            for (int i = 0; i < numberOfEmails; i++) {
                recipientList.addElement(readAddress());
            }

            EmailAddress[] addresses = new EmailAddress[recipientList.size()];
            recipientList.copyInto(addresses);

            message.recipients = addresses;

            message.bodyPreview = serverRequest.readString();
            message.date = serverRequest.readString();

        }

        return message;

    }

    /**
     * Reads entries from the reply until an IOException marks its end. A value of 0 or more is the
     * account index of the entry that follows; a negative value introduces an error for one
     * account.
     */
    private void loadMessages(String readHeader) {

        Vector currentMessages = (Vector) messageLists.lastElement();

        try {

            while (true) {

                // The loop has no other exit; running out of data is the normal end.
                int value = serverRequest.readInt();

                if (value >= 0) {

                    MessageSummary message = readMessage(value);
                    currentMessages.addElement(message);

                    // Passing messageList as found appends just the newest entry (start =
                    // size-1). On the first message messageList is still null, so the whole
                    // list is built and shown instead.
                    showMessageList(-1, -1, messageList, List.IMPLICIT, null, null, true);

                    if (messageList != null) {

                        // Stop and the ticker are added once per load, after the first entry
                        // created the list.
                        if (!busy) {

                            messageList.addCommand(stopCommand);
                            messageList.setTicker(new Ticker(readHeader));
                            busy = true;

                        }

                    }

                } else { // a negative index is followed by an error report for one account

                    // When home row 8 is selected the error record is not read here; the next
                    // two reads below pass over its fields, with no alert.
                    if (!isHomeRowSelected(8)) {

                        // The error names the account by its index in accounts.
                        String accountLabel = formatEntry(accounts.elementAt(
                                serverRequest.readInt()), false);

                        StringBuffer sb = new StringBuffer();

                        sb.append(serverRequest.readString()).append(" '").
                                append(accountLabel).append("'");
                        showAlert((byte) 103, (byte) 3, sb.toString());

                        // Reading stops at the alert; its Ok, code 103, calls this method again to
                        // read the rest.
                        return;

                    }
                    serverRequest.readInt();
                    serverRequest.readString();

                }

            }

        } catch (IOException e) {

            // Loading is over, so Stop and the ticker are removed.
            if (messageList != null) {
                messageList.removeCommand(stopCommand);
                messageList.setTicker(null);
            }

            // An empty result pops the Vector pushed by startLoadingMessages, so messageLists
            // only keeps lists that have at least one entry.
            if (messageList == null || messageList.size() == 0) {

                messageLists.removeElement(currentMessages);
                showAlert((byte) 3, (byte) 1, "No more messages");

            } else { // show a partial list

                display.setCurrent(messageList);

            }

        }

    }

    private void startLoadingMessages(String readHeader) {

        // A new load adds Stop and the ticker again on its first entry.
        busy = false;

        // Each load pushes a new Vector onto messageLists; loadMessages always fills the last
        // one. messageList is cleared so the first message builds a fresh List.
        messageLists.addElement(new Vector());
        messageList = null;

        loadMessages(readHeader);
    }

    /**
     * Shows a level of messageLists as a list, or appends just the newest entry to the list given
     * as found. level -1 picks the newest level, current preselects a row, cmd turns it into a
     * filtered multiple-choice list for that command, and summaryHeader takes the account-label
     * choice from multipleSelection.
     */
    private void showMessageList(int level, int current, List found, int type, Command cmd, Vector toFilter, boolean summaryHeader) {

        // With nothing loaded, control returns to where the load started: the search screens for
        // Search, otherwise the account list or home.
        if (messageLists == null || messageLists.size() == 0) {

            if (isHomeRowSelected(8)) {

                if (accountsPicker != null) {
                    display.setCurrent(accountsPicker);
                } else {
                    display.setCurrent(searchForm);
                }

            } else {

                if (accountSelector != null) {
                    display.setCurrent(accountSelector);
                } else {
                    display.setCurrent(homeList);
                }

            }

            return;

        }

        Vector v;

        // level -1 means the newest list; folderLevel records which list is shown so
        // deleteSelected edits the same Vector.
        if (level == -1) {

            v = (Vector) messageLists.lastElement();
            folderLevel = messageLists.lastIndexOf(v);

        } else {

            v = (Vector) messageLists.elementAt(level);
            folderLevel = level;

        }

        MessageSummary message = null;

        List list;
        int start, end;
        boolean multiple;

        if (found == null) {

            String title = null;

            // Multiple-choice lists are titled with the command label.
            if (cmd != null) {

                title = cmd.getLabel();

            } else {

                if (isHomeRowSelected(8)) {

                	title = "Search Results";

                } else {

	                if (v != null && v.size() > 0) {
	                    message = (MessageSummary) v.elementAt(0);
	                }

                    int numSelected = countSelected(accountSelector);

                    // The folder name is the title for a single account, or inside a folder;
                    // several accounts at the top level fall through to the account name test.
                    if ((numSelected <= 1 || messageLists != null &&
                            messageLists.size() > 1) && message != null) {

                        title = message.folder;

                    }

                	if (title == null || title.length() == 0) {

                        if (numSelected <= 1) {

                           if (message != null && message.accountIndex <= accounts.size()) {

                                title = formatEntry(accounts.elementAt(message.accountIndex), false

                                );

                           }

                        }

                	}

                	if (title == null || title.length() == 0) {

                        title = "Message Summary";

                	}

                }

            }

            list = messageList = new List(title, type);
            messageList.setFitPolicy(List.TEXT_WRAP_ON);

            start = 0;
            end = v.size();

            // multiple decides whether appendAccountLabel adds account labels; when false it is
            // computed by scanning for a second distinct accountIndex, e.g. indexes 0,0,1 stop at
            // i = 2 so multiple is true.
            if (summaryHeader) {
                multiple = multipleSelection;
            } else {
            	int i = 0;
                int account = -1;

                // multiple is set when the messages belong to more than one account
                for ( ; i < end; i++) {

                    message = (MessageSummary) v.elementAt(i);

                    if (i == 0) {
                        account = message.accountIndex;
                    } else if (account != message.accountIndex) {
                        break;
                    }

                }

                if (i == end) {
                    multiple = false;
                } else {
                    multiple = true;
                }

            }

        } else {

            list = found;
            // Appending covers only the last entry, so the rows already shown are not added twice.
            start = v.size() - 1;
            end = v.size();
            multiple = multipleSelection;

        }

        // One slot per shown entry; rows are never more than the entries walked.
        if (cmd != null) selectedIndexes = new int[end - start + 1];

        for (int i = start; i < end; i++) {

            message = (MessageSummary) v.elementAt(i);

            // With a command, folder entries are left out and the two mark commands show only
            // messages whose state they would change.
            if (message.messageNumber != -1 || cmd == null) {
                if (cmd != markReadCommand ||
                        message.unread) {
                    if (cmd != markUnreadCommand ||
                            !message.unread) {
                        ContactRecord acct = (ContactRecord) accounts.
                                elementAt(message.accountIndex);

                        StringBuffer msgBuffer = new StringBuffer();
                        // headerFlags is a bit mask choosing which lines form the row: 1 sender,
                        // 2 title, 4 date; e.g. 3 shows sender and title.
                        int msgSelection = acct.headerFlags;

                        if (message.messageNumber == -1) {
                            if (message.title != null &&
                                    message.title.length() != 0) {
                                msgBuffer.append(message.title);
                                if (message.unread) {
                                    msgBuffer.append(" (").append(message.unreadCount).
                                            append(")");
                                }
                                // Folder rows read like "Inbox (3)", followed by the account name
                                // in brackets when several accounts are shown.
                                appendAccountLabel(multiple, msgBuffer, acct, false,
                                                true, false);
                            }
                        } else {

                            // labelAppended carries appendAccountLabel's result into the next call so each
                            // line can depend on what the previous one appended.
                            boolean labelAppended = false;

                            // bit 1: sender line
                            if ((msgSelection & 1) == 1) {
                                if (message.from.name != null &&
                                        message.from.name.length() != 0) {
                                    msgBuffer.append(message.from.name).append("\n");
                                } else {
                                    msgBuffer.append(message.from.address).append("\n");
                                }
                                labelAppended = appendAccountLabel(multiple, msgBuffer,
                                    acct, false, false,
                                    true);
                            }

                            // bit 2: title line
                            if ((msgSelection & 2) == 2) {
                                msgBuffer.append(message.title).append(" \n");
                                labelAppended = appendAccountLabel(multiple, msgBuffer,
                                    acct, labelAppended, false,
                                    true);
                            }

                            // bit 4: date line
                            if ((msgSelection & 4) == 4 && message.date != null && message.date.length() != 0) {
                                msgBuffer.append(message.date).append(" \n");
                                labelAppended = appendAccountLabel(multiple, msgBuffer,
                                        acct, labelAppended, false,
                                        true);
                            }

                            // Adds the account name at the end when no earlier line carried it.
                            appendAccountLabel(multiple, msgBuffer, acct, labelAppended, false, true);

                            if (message.bodyPreview != null && message.bodyPreview.length() != 0) {
                                msgBuffer.append(message.bodyPreview).append("\n");
                            }

                        }

                        Image icon;

                        if (message.messageNumber == -1) {
                            icon = folderIcon;
                        } else {
                            if (message.unread) {
                                icon = unreadIcon;
                            } else {
                                icon = mailIcon;
                            }
                        }

                        int n = list.append(msgBuffer.toString(), icon);

                        if (cmd != null) {
                            // Maps this row to its vector position for getSummary,
                            // toggleSelectedRead and deleteSelected.
                            selectedIndexes[n] = i;
                        }

                        // Bold marks unread rows unless bit 1 of settings.initFailures is set.
                        if (message.unread &&
                            (settings.initFailures & 1) == 0) {
                            list.setFont(n, boldFont);
                        }

                        if (current != -1) {

                            // Without a command current is a row; with one it is a vector
                            // position, matched through selectedIndexes.
                            if (cmd == null) {
                                if (current == n) {
                                    list.setSelectedIndex(n, true);
                                }
                            } else {
                                if (selectedIndexes[n] == current) {
                                    list.setSelectedIndex(n, true);
                                }
                            }

                        }

                    }
                }
            }

        }
        // Commands and listener go only on a newly built list, not when one entry is appended.
        if (found == null) {

            messageList.setCommandListener(this);

            if (type == List.MULTIPLE) {

                messageList.addCommand(doneCommand);
                messageList.addCommand(cancelCommand);

            } else {

                messageList.addCommand(selectCommand);
                messageList.addCommand(backCommand);

                messageList.addCommand(deleteCommand);

                messageList.addCommand(replyCommand);
                messageList.addCommand(replyAllCommand);
                messageList.addCommand(forwardCommand);
                messageList.addCommand(detailsCommand);

                messageList.addCommand(markReadCommand);
                messageList.addCommand(markUnreadCommand);

                // Next is only offered when receiving (row 0), not for search results.
                if (isHomeRowSelected(0)) {

                    messageList.addCommand(nextCommand);

                }

            }

            display.setCurrent(messageList);

        }

    }

    /**
     * Shows name and value pairs from the reply, preceded by their count; a reply that ends early
     * shows the pairs read so far.
     */
    private void showDetails() {
        detailsForm = new Form("Details");
        detailsForm.setCommandListener(this);
        detailsForm.addCommand(okCommand);

        try {
            int pairs = serverRequest.readInt();
            for (int i = 0; i < pairs; i++) {
                detailsForm.append(serverRequest.readString() + ": " +
                                   serverRequest.readString() + "\n");
            }
        }
        catch (IOException e) {}

        display.setCurrent(detailsForm);
    }

    /**
     * Reads row numbers until the reply ends and flips the local unread flag of each, mapping rows
     * through selectedIndexes; numbers outside the array are skipped. The list is then rebuilt
     * with the new state.
     */
    private void toggleSelectedRead() {

        try {

            while (true) {

                int index = serverRequest.readInt();

                if (index < 0 || index >= selectedIndexes.length) {
                    continue;
                }

                // getSummary is given the position in v mapped from the row number.
                MessageSummary message = getSummary(selectedIndexes[index]);

                message.unread = !message.unread;

            }

        } catch (IOException e) {

            showMessageList(-1, -1, null, List.IMPLICIT, null, null, false);

        }

    }

    /**
     * Removes the messages the server reports as deleted in two steps: reported rows are first
     * replaced by a marker object, then marked entries are removed from the end. Marking first
     * keeps positions valid while rows are still arriving, and removing backwards keeps the
     * unvisited positions unchanged.
     */
    private void deleteSelected() {

        Vector messages = (Vector) messageLists.
                elementAt(folderLevel);

        Object delete = new Object();

        try {

            while (true) {

                int index = serverRequest.readInt();

                // Row numbers outside selectedIndexes, and positions outside the vector, are
                // skipped.
                if (index < 0 || index >= selectedIndexes.length ||
                        selectedIndexes[index] < 0 ||
                        selectedIndexes[index] >= messages.size()) {
                    continue;
                }

                messages.setElementAt(delete,
                                         selectedIndexes[index]);

            }

        } catch (IOException e) {

            for (int i = messages.size() - 1; i >= 0; i--) {

                if (messages.elementAt(i) == delete) {
                    messages.removeElementAt(i);
                }

            }

            display.setCurrent(homeList);

        }

    }

    /**
     * Lists the cookie names of the selected domain, read as strings until the reply ends; an
     * empty result raises an alert instead.
     */
    private void showCookieNames() {

        cookieList = new List("Cookie names for: " + cookieDomainList.getString(cookieDomainList.getSelectedIndex()), List.IMPLICIT);

        try {

            while (true) {

                cookieList.append(serverRequest.readString(), null);

            }

        } catch (IOException e) {

            if (cookieList.size() == 0) {

                showAlert((byte) 124, (byte) 1, "No cookies found");

            } else {

                cookieList.addCommand(deleteCommand);
                cookieList.addCommand(deleteAllCommand);
                cookieList.addCommand(detailsCommand);
                cookieList.addCommand(backCommand);
                cookieList.setCommandListener(this);

                display.setCurrent(cookieList);

            }

        }

    }

    /**
     * Lists cookie domains read until the reply ends, skipping empty strings.
     */
    private void showCookieDomains() {

        cookieDomainList = new List("Cookie domains", List.IMPLICIT);

        try {

            while (true) {

                String domain = serverRequest.readString();
                if (domain != null && domain.length() != 0) {
                    cookieDomainList.append(domain, null);
                }

            }

        } catch (IOException e) {

            if (cookieDomainList.size() == 0) {

                showAlert((byte) 123, (byte) 1, "No cookies found");

            } else {

                cookieDomainList.addCommand(deleteAllCommand);
                cookieDomainList.addCommand(openCommand);
                cookieDomainList.addCommand(backCommand);
                cookieDomainList.setCommandListener(this);

                display.setCurrent(cookieDomainList);

            }

        }

    }

    /**
     * Lists realm names read until the reply ends; with none an alert returns to the advanced
     * settings.
     */
    private void showAuthRealms() {

        authList = new List("Basic Authentication Realms", List.IMPLICIT);

        try {

            while (true) {

                authList.append(serverRequest.readString(), null);

            }

        } catch (IOException e) {

            if (authList.size() == 0) {

                showAlert((byte) -126, (byte) 1, "No basic authentication realms found");

            } else {

                authList.addCommand(deleteCommand);
                authList.addCommand(deleteAllCommand);
                authList.addCommand(detailsCommand);
                authList.addCommand(backCommand);
                authList.setCommandListener(this);

                display.setCurrent(authList);

            }

        }

    }

    /**
     * Reads name and value pairs until the reply ends and shows each name in bold.
     */
    private void showCookieDetails() {

        cookieForm = new Form("Cookie details");

        try {

            while (true) {

                String domain = serverRequest.readString();
                String value = serverRequest.readString();

                StringItem item = new StringItem(null, domain + ": ");
                item.setFont(boldFont);
                cookieForm.append(item);

                cookieForm.append(value + "\n");

            }

        } catch (IOException e) {

            cookieForm.addCommand(deleteCommand);
            cookieForm.addCommand(backCommand);
            cookieForm.setCommandListener(this);

            display.setCurrent(cookieForm);

        }

    }

    /**
     * Reads one value and appends it with a bold label to basicAuthForm.
     */
    private void appendAuthField(String label) throws IOException {

        String value = serverRequest.readString();

        StringItem item = new StringItem(null, label + ": ");
        item.setFont(boldFont);
        basicAuthForm.append(item);

        basicAuthForm.append(value + "\n");

    }

    /**
     * Reads realm, username and password triples until the reply ends; a reply that stops within a
     * triple keeps the fields read so far.
     */
    private void showBasicAuthDetails() {

        basicAuthForm = new Form("Basic Authentication details");

        try {

            while (true) {

                appendAuthField("Realm");

                appendAuthField("Username");

                appendAuthField("Password");

            }

        } catch (IOException e) {

            basicAuthForm.addCommand(deleteCommand);
            basicAuthForm.addCommand(backCommand);
            basicAuthForm.setCommandListener(this);

            display.setCurrent(basicAuthForm);

        }

    }

	// Handles a response code; most codes read their payload from the request.
	public final void accept(byte action)
	{
		// The case order does not matter; unknown codes go home.
		switch(action)
		{
		case 3:
			startLoadingMessages("Loading...");
			break;

		case 1:
			{
				int status;

				try
				{
					// A reply that cannot be read counts as status 0, which shows the no-settings
					// message.
					status = serverRequest.readInt();
				}
				catch (IOException ioe)
				{
					status = 0;
				}

				showAccountSetup(status, true);
			}

			break;

		case 9:
			{
				boolean failed;

				try
				{
					// An unreadable result counts as a failure.
					failed = serverRequest.readBoolean();
				}
				catch (IOException ioe)
				{
					failed = true;
				}

				if(!failed)
				{
					showAlert((byte) 111, (byte) 1, "Message sent successfully");

					// A message sent from a draft removes that draft, and the id is cleared so a
					// later save makes a new record.
					if(draftRecordId != -1)
					{
						deleteDraftRecord(draftRecordId);
						draftRecordId = -1;
					}
				}
				else
				{
					showAlert((byte) 112, (byte) 3, "Message failed to be sent. Check your username, password and SMTP settings for this account.");
				}
			}

			break;

		case 4:
		case 5:
		case 10:
		case 18:
			{
				String title = null;

				// Zoom results, link and form results, OCR results and message text each get their
				// own title.
				if(zooming)
				{
					title = "Zoom Image";
				}
				else
				if((action == 5) || (action == 10))
					title = currentUrl;
				else
				if(action == 18)
					title = "OCR Results";

				if(title == null)
					title = "Message Text";

				ScreenState currentScreenState = new ScreenState(title, currentUrl);
				// Each page is pushed on the page stack before reading, so commands on it are
				// routed to handleViewCommand.
				screenStack.addElement(currentScreenState);
				currentScreenState.form.setCommandListener(this);
				currentScreenState.form.addCommand(backCommand);
				currentScreenState.form.addCommand(stopCommand);

				if(settings.pageControlsEnabled)
				{
					currentScreenState.form.addCommand(topCommand);
					currentScreenState.form.addCommand(bottomCommand);
				}

				currentScreenState.form.setTicker(new Ticker("Loading..."));
				display.setCurrent(currentScreenState.form);

				boolean contactsAdded = false;
				boolean outOfMemory = false;

				try
				{
					Vector openForms = new Vector();
					boolean lineBreakRequired = false;
					Vector pendingOptions = null;

					// Reads tagged page elements until the reply ends; the outer catch ends the
					// page.
					while(true)
					{
						// A bad element is skipped; any other error ends the page.
						try
						{
							byte tag = serverRequest.readByte();

							Item item = null;
							Command command = null;
							boolean displayLastColumnSpacer = false;

							switch(tag)
							{
							// 12 closes the innermost open web form and stores it with the page,
							// where submit entries find it by id.
							case 12:
								if(openForms.size() > 0)
								{
									MailItem mailItem = (MailItem)openForms.lastElement();
									openForms.removeElement(mailItem);

									currentScreenState.mailItems.addElement(mailItem);
								}

								break;

							// 10 opens a web form with its action and GET or POST flag; the next
							// element starts a new line.
							case 10:
								{
									MailItem mailItem = new MailItem();
									mailItem.action = serverRequest.readString();
									mailItem.post = serverRequest.readBoolean();
									openForms.addElement(mailItem);
									lineBreakRequired = true;
								}

								break;

							case 11:
								{
									byte style = serverRequest.readByte();
									String heading = serverRequest.readString();

									int i = 0;
									String icon = null;

									// Style 4 fields carry a string value instead of a size; other
									// styles carry an int, used as the size of text and password
									// fields.
									if(style == 4)
									{
										icon = serverRequest.readString();
									}
									else
									{
										i = serverRequest.readInt();
									}

									FormField field;

									if(style != 4)
										field = new FormField(style, heading, i);
									else
										field = new FormField(style, heading, icon);

									// Fields outside an open form are dropped.
									if(openForms.size() > 0)
									{
										MailItem lastElement = (MailItem)openForms.lastElement();
										lastElement.fields.addElement(field);

										switch(field.type)
										{
										case 1:
										case 2:
											field.item = createTextField(null, null, field.intValue, (field.type == 2 ? TextField.PASSWORD : TextField.ANY));
											currentScreenState.form.append(field.item);
											break;

										case 3:
											item = new StringItem(null, field.name, Item.BUTTON);
											command = new Command("Submit", Command.ITEM, 1);

											// The submit entry names its form by id, which
											// commandAction uses to find the form to send.
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 4, null, "" + lastElement.id, pendingOptions));
											pendingOptions = null;
											break;
										}
									}
								}

								break;

							case 2:
								{
									String imageTitle = serverRequest.readString();
									String attachmentUrl = serverRequest.readString();
									int dataLength = serverRequest.readInt();
									byte[] rawData = null;
									boolean hasFullSize = false;

									// A length of -1 means the attachment has no inline data; it
									// then gets a text button and a plain Select command that
									// fetches it by part.
									if(dataLength != -1)
									{
										hasFullSize = true;
										rawData = readBytes(dataLength);
									}

									Image image = null;

									if(rawData != null)
										try
										{
											// Bytes that are not a decodable image fall through to
											// the text button.
											image = Image.createImage(rawData, 0, dataLength);
											item = new ImageItem(imageTitle, image, ImageItem.LAYOUT_DEFAULT, imageTitle);
										}
										catch (Exception e)
										{
											// ignore
										}

									if(item == null)
									{
										item = new StringItem(null, imageTitle, Item.BUTTON);
									}

									if(item != null)
									{
										if(fileBrowser != null)
										{
											command = new Command("Save", Command.ITEM, 4);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 10, imageTitle, attachmentUrl, null));
										}

										if(hasFullSize)
										{
											command = new Command("Fullsize", Command.ITEM, 3);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 7, imageTitle, attachmentUrl, null));
											command = new Command("OCR", Command.ITEM, 5);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 8, imageTitle, attachmentUrl, null));

											command = new Command("Zoom", Command.ITEM, 1);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 5, imageTitle, attachmentUrl, null));
										}
										else
										{
											command = new Command("Select", Command.ITEM, 1);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 1, imageTitle, attachmentUrl, null));
										}
									}
								}

								break;

							case 3:
								{
									// The flag marks an image that ends the row and opens
									// externally; it gets only its default command and a spacer
									// after it.
									displayLastColumnSpacer = serverRequest.readBoolean();
									byte[] imageData = readBytes(serverRequest.readInt());
									String imageUrl = serverRequest.readString();
									String linkUrl = serverRequest.readString();

									try
									{
										item = new ImageItem(null, Image.createImage(imageData, 0, imageData.length), ImageItem.LAYOUT_DEFAULT, null);
									}
									catch (Exception e)
									{
										item = null;
									}

									if(item != null)
									{
										if(displayLastColumnSpacer)
											item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);

										if(displayLastColumnSpacer)
										{
											// Reached through the default command only
											command = new Command("Open", Command.ITEM, 1);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 3, imageUrl, imageUrl, pendingOptions));
										}
										else
										{
											// Zoomed images get no further Zoom or Fullsize
											// commands.
											if(!zooming)
											{
												command = new Command("Fullsize", Command.ITEM, 3);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 7, imageUrl, imageUrl, pendingOptions));
												command = new Command("OCR", Command.ITEM, 5);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 8, imageUrl, imageUrl, null));
											}

											if(fileBrowser != null)
											{
												command = new Command("Save", Command.ITEM, 4);
												item.addCommand(command);

												// A zoomed image is saved under the page URL, other
												// images under their own URL.
												String saveName;

												if(zooming)
													saveName = currentUrl;
												else
													saveName = imageUrl;

												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 10, saveName, imageData, null));
											}

											if(!zooming)
											{
												command = new Command("Zoom", Command.ITEM, 2);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 5, imageUrl, imageUrl, null));
											}

											if(linkUrl != null && linkUrl.length() != 0)
											{
												command = new Command("Select", Command.ITEM, 1);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 2, imageUrl, linkUrl, null));
											}
										}

										pendingOptions = null;
									}
								}

								break;

							case 1:
								{
									int fontStyle = serverRequest.readByte();
									String currentTextToRender = serverRequest.readString();

									boolean hadCrSuffix = false;

									// Leading spaces and newlines are removed; a newline among
									// them starts the text on a new line. "\n  Hello \n" becomes
									// "Hello", set on its own line with a break after it.
									while(currentTextToRender != null && currentTextToRender.length() != 0)
									{
										if(currentTextToRender.charAt(0) == '\n')
										{
											lineBreakRequired = true;

											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(1);
										}
										else
										if(currentTextToRender.charAt(0) == ' ')
										{
											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(1);
										}
										else
											break;
									}

									// Whitespace-only text adds nothing.
									if(currentTextToRender == null || currentTextToRender.length() == 0)
										break;

									// Trailing spaces and newlines are removed; a trailing newline
									// forces a break after the item.
									while(currentTextToRender != null && currentTextToRender.length() != 0)
									{
										int i = currentTextToRender.length();

										if(currentTextToRender.charAt(i-1) == '\n')
										{
											hadCrSuffix = true;

											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(0, i-1);
										}
										else
										if(currentTextToRender.charAt(i-1) == ' ')
										{
											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(0, i-1);
										}
										else
											break;
									}

									if(currentTextToRender == null || currentTextToRender.length() == 0)
										break;

									item = new StringItem(null, currentTextToRender);

									// Text entries have no command, but they still keep pending
									// anchor names, so top, bottom and anchors can jump to them.
									currentScreenState.menuEntries.addElement(new MenuEntry(null, item, (byte) 11, null, (String) null, pendingOptions));
									pendingOptions = null;

									if(fontStyle == 1)
										((StringItem)item).setFont(boldFont);
									else
									if(fontStyle == 2)
										((StringItem)item).setFont(italicFont);
									else
									if(fontStyle == 3)
										((StringItem)item).setFont(boldItalicFont);

									if(lineBreakRequired)
									{
										lineBreakRequired = false;
										item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
									}

									if(hadCrSuffix)
									{
										item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER);
									}

									currentScreenState.form.append(item);
								}

								break;

							case 4:
								{
									displayLastColumnSpacer = serverRequest.readBoolean();

									// Links are padded with spaces; an end-of-row link opens
									// through the platform, others load inside the app.
									item = new StringItem(null, " " + serverRequest.readString() + " ", StringItem.HYPERLINK);

									if(displayLastColumnSpacer)
										item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

									command = new Command("Select", Command.ITEM, 1);
									String linkUrl = serverRequest.readString();

									currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (displayLastColumnSpacer ? (byte) 3 : (byte) 2), linkUrl, linkUrl, pendingOptions));
									pendingOptions = null;
								}

								break;

							case 5:
								currentScreenState.form.setTitle(serverRequest.readString());
								break;

							// 6 asks the user to confirm before a part is fetched; the answer is
							// handled on confirmForm.
							case 6:
								confirmForm = new Form(serverRequest.readString());
								confirmForm.append(serverRequest.readString());
								partBase = serverRequest.readString();
								confirmForm.addCommand(yesCommand);
								confirmForm.addCommand(noCommand);
								confirmForm.setCommandListener(this);
								display.setCurrent(confirmForm);
								break;

							case 7:
								{
									contactsAdded = true;

									String displayName = serverRequest.readString();
									String emailAddress = serverRequest.readString();
									EmailAddress contact = new EmailAddress(-1, displayName, emailAddress, serverRequest.readString());

									// Server-sent contacts are stored unless one with the same
									// address already exists.
									if(contact.address != null && contact.address.length() != 0)
									{
										if(tryAddContact(contact))
											currentScreenState.form.append("Added: " + contact.format(true) + "\n");
										else
											currentScreenState.form.append("Duplicate: " + contact.format(true) + ", skipping...\n");
									}
								}

								break;

							case 8:
								{
									String sessionId = serverRequest.readString();

									// An empty session id leaves the stored one in place.
									if(sessionId != null && sessionId.length() != 0)
									{
										settings.sessionId = sessionId;
										saveSettings();
									}
								}

								break;

							case 9:
								{
									String requestUrl = serverRequest.readString();

									try
									{
										platformRequest(requestUrl);
									}
									catch (Exception e)
									{
										showAlert((byte) 122, (byte) 1, "Cannot display this URL");
									}
								}

								break;

							case 13:
								{
									String phoneLabel = serverRequest.readString();
									String phoneNumberText = serverRequest.readString();
									item = new StringItem(null, phoneLabel, StringItem.HYPERLINK);
									command = new Command("Phone", Command.ITEM, 1);

									currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 6, phoneNumberText, phoneNumberText, pendingOptions));
									pendingOptions = null;
								}

								break;

							case 14:
								mediaLocator = serverRequest.readString();
								currentScreenState.form.setTitle(mediaLocator);

								mediaPlayer = new MediaPlayerScreen(display, mediaLocator, currentScreenState.form, videoHandler);
								mediaPlayer.setCommandListener(this);
								display.setCurrent(mediaPlayer);

								// If playback cannot start the player is closed; Save is offered
								// only when files can be written.
								if(!mediaPlayer.play())
								{
									mediaPlayer.shutdown(false);
								}
								else
								{
									if(fileBrowser != null)
										mediaPlayer.addCommand(saveCommand);
								}

								break;

							// 15 collects anchor names that are attached to the next element that
							// takes them.
							case 15:
								if(pendingOptions == null)
									pendingOptions = new Vector();

								pendingOptions.addElement(serverRequest.readString());
								break;

							default:
								break;
							}

							// Elements with a command become selectable: the command is their
							// default and this object their listener.
							if(item != null && command != null)
							{
								item.setDefaultCommand(command);
								item.setItemCommandListener(this);

								if(lineBreakRequired)
								{
									lineBreakRequired = false;
									item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
								}

								currentScreenState.form.append(item);

								if(displayLastColumnSpacer)
								{
									Spacer spacer = new Spacer(1, 8);
									spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
									currentScreenState.form.append(spacer);
								}
							}
						}
						catch (IllegalArgumentException iae)
						{
						}
					}
				}
				catch (Throwable t)
				{
					// Running out of memory ends the page; the error alert is shown over what was
					// built.
					if(t instanceof OutOfMemoryError)
					{
						System.gc();
						outOfMemory = true;
					}
				}
				finally
				{
					zooming = false;
				}

				currentScreenState.form.removeCommand(PicoMail.stopCommand);

				// Only fetched pages can be bookmarked.
				if(action == 5)
					currentScreenState.form.addCommand(addBookmarkCommand);

				currentScreenState.form.setTicker(null);

				if(contactsAdded)
				{
					// Contacts are read again so their order follows compare.
					resetContacts();
				}

				if(outOfMemory)
				{
					System.gc();
					display.setCurrent(errorAlert, currentScreenState.form);
				}
			}

			break;

		default:
			display.setCurrent(homeList);
			break;

		case 6:
			showDetails();
			break;

		case 7:
			deleteSelected();
			break;

		case 8:
			startLoadingMessages("Searching...");
			break;

		case 17:
			{
				boolean result;

				try
				{
					result = serverRequest.readBoolean();

					if(result)
					{
						// The viewer opens over the current page form and returns to it.
						ScreenState currentScreen = (ScreenState)screenStack.lastElement();

						byte[] data = readBytes(serverRequest.readInt());
						ImageViewer viewer = new ImageViewer(this, display, currentScreen.form, data, fileBrowser, imageName);

						result = viewer.isLoaded();

						if(result)
						{
							display.setCurrent(viewer);
						}
					}
				}
				catch (Throwable t)
				{
					result = false;
				}

				// Alert -127 returns to the page.
				if(!result)
					showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
			}

			break;

		case 13:
			showCookieDomains();
			break;

		case 14:
			showCookieNames();
			break;

		case 11:
		case 12:
			toggleSelectedRead();
			break;

		case 16:
			{
				boolean result;

				try
				{
					result = serverRequest.readBoolean();
				}
				catch (IOException ioe)
				{
					result = false;
				}

				String formattedMessage;
				int messageType;
				int alertCategory;

				if(result)
				{
					messageType = 1;

					// Mode 1 reports one cookie; modes 2 and 3 report several.
					switch(cookieDeleteMode)
					{
					case 1:
						alertCategory = 125;
						formattedMessage = "Cookie was successfully deleted";
						break;

					default:
						alertCategory = 127;
						formattedMessage = "Cookies were successfully deleted";
						break;
					}
				}
				else
				{
					messageType = 3;

					switch(cookieDeleteMode)
					{
					case 1:
						alertCategory = 126;
						formattedMessage = "Cookie could not be deleted";
						break;

					default:
						alertCategory = -128;
						formattedMessage = "Some of the cookies could not be deleted";
						break;
					}
				}

				showAlert((byte) alertCategory, (byte) messageType, formattedMessage);
			}

			break;

		case 15:
			showCookieDetails();
			break;

		case 19:
			showAuthRealms();
			break;

		case 20:
			showBasicAuthDetails();
			break;

		case 21:
			{
				boolean deleteSuccessful;

				try
				{
					deleteSuccessful = serverRequest.readBoolean();
				}
				catch (IOException ioe)
				{
					deleteSuccessful = false;
				}

				int messageType;
				String message;
				int alertCode;

				if(deleteSuccessful)
				{
					messageType = 1;

					// Mode 2 reports one realm, mode 1 all realms.
					switch(authDeleteMode)
					{
					case 2:
						alertCode = -125;
						message = "Basic authentication credentials were successfully deleted";
						break;

					default:
						alertCode = -123;
						message = "All basic authentication credentials were successfully deleted";
						break;
					}
				}
				else
				{
					messageType = 3;

					switch(authDeleteMode)
					{
					case 2:
						alertCode = -124;
						message = "Basic authentication credentials could not be deleted";
						break;

					default:
						alertCode = -122;
						message = "Some of the basic authentication credentials could not be deleted";
						break;
					}
				}

				showAlert((byte) alertCode, (byte) messageType, message);
			}

			break;

		case 22:
			{
				boolean success;
				byte[] data = null;

				try
				{
					success = serverRequest.readBoolean();

					if(success)
					{
						data = readBytes(serverRequest.readInt());
					}
				}
				catch (Throwable t)
				{
					success = false;
				}

				if(success)
				{
					// Only the last path part is used as the file name.
					attachmentName = extractFolderName(attachmentName);
					ScreenState currentScreen = (ScreenState)screenStack.lastElement();

					fileBrowser.startSave(this, data, attachmentName, display, currentScreen.form);
				}
				else
				{
					showAlert((byte) -120, (byte) 3, "Unable to load this attachment");
				}
			}

			break;

		case 23:
			{
				boolean success;
				byte[] data = null;

				try
				{
					success = serverRequest.readBoolean();

					if(success)
					{
						data = readBytes(serverRequest.readInt());
					}
				}
				catch (Throwable t)
				{
					success = false;
				}

				if(success)
				{
					ScreenState currentScreen = (ScreenState)screenStack.lastElement();

					// The file is named after the last path part of the media locator.
					fileBrowser.startSave(this, data, extractFolderName(mediaLocator), display, currentScreen.form);
				}
				else
				{
					showAlert((byte) -112, (byte) 3, "Unable to load this URL");
				}
			}

			break;
		}
	}

    /**
     * Form-encodes a value: spaces become '+', the listed reserved characters become %XX,
     * everything else passes unchanged, so "a b&c" gives "a+b%26c" and null gives "".
     */
    private static String urlEncode(String s)
    {
        if (s == null)
            return "";
        StringBuffer encoded = new StringBuffer();
        int i = 0;
        do
        {
            if (i >= s.length())
                break;
            switch (s.charAt(i))
            {
            case ' ':
                encoded.append("+");
                break;

            case '%':
                encoded.append("%25");
                break;

            case '&':
                encoded.append("%26");
                break;

            case '+':
                encoded.append("%2B");
                break;

            case ',':
                encoded.append("%2C");
                break;

            case '/':
                encoded.append("%2F");
                break;

            case '[':
                encoded.append("%5B");
                break;

            case ']':
                encoded.append("%5D");
                break;

            case ':':
                encoded.append("%3A");
                break;

            case ';':
                encoded.append("%3B");
                break;

            case '=':
                encoded.append("%3D");
                break;

            case '?':
                encoded.append("%3F");
                break;

            case '@':
                encoded.append("%40");
                break;

            case '!':
                encoded.append("%21");
                break;

            case '*':
                encoded.append("%2A");
                break;

            case '\'':
                encoded.append("%27");
                break;

            case '(':
                encoded.append("%28");
                break;

            case ')':
                encoded.append("%29");
                break;

            case '$':
                encoded.append("%24");
                break;

            case '#':
                encoded.append("%23");
                break;

            default:
                encoded.append(s.charAt(i));
                break;
            }
            i++;
        } while (true);
        return encoded.toString();
    }

    /**
     * Builds name=value pairs joined by '&' from a web form's text, password and type 4 fields;
     * names are not encoded. Fields bob, "x y" and a type 4 value 1 give "user=bob&pw=x+y&id=1"
     * for those names.
     */
    private String buildQueryString(MailItem mailitem)
    {
        StringBuffer query = new StringBuffer();
        Vector vector = mailitem.fields;
        int i;
        if (vector != null && (i = vector.size()) > 0)
        {
            // Counts the fields that are sent first, so '&' goes between pairs and never after the
            // last.
            int j = 0;
            for (int k = 0; k < i; k++)
            {
                FormField field = (FormField)vector.elementAt(k);
                if (field.type == 1 || field.type == 2 || field.type == 4)
                    j++;
            }

            for (int l = 0; l < i; l++)
            {
                FormField field = (FormField)vector.elementAt(l);
                if (field.type == 1 || field.type == 2 || field.type == 4)
                {
                    String name = field.name;
                    String value;
                    // Type 4 fields send their stored value, the others the text typed into their
                    // field.
                    if (field.type == 4)
                        value = urlEncode(field.stringValue);
                    else
                        value = urlEncode(((TextField) (field.item)).getString());
                    query.append(new StringBuffer().append(name).append("=").append(value).toString());
                    j--;
                    if (j > 0)
                        query.append("&");
                }
            }

        }
        return query.toString();
    }

    /**
     * Remembers a selected item on the top page, so Back can return to it; nothing is recorded
     * while page controls are off.
     */
    private void addVisitedItem(Item item)
    {
        if (settings.pageControlsEnabled)
        {
            if (item != null && screenStack != null && screenStack.size() > 0)
            {
                ScreenState screenState = (ScreenState)screenStack.lastElement();
                if (screenState != null)
                {
                    if (screenState.visitedItems == null)
                        screenState.visitedItems = new Vector();
                    screenState.visitedItems.addElement(item);
                }
            }
        }
    }

    /**
     * Tells whether a target holds only digits and dots, like "2.1", which marks a part of the
     * open message rather than a URL; null and empty count as numeric.
     */
    private static boolean isNumeric(String s)
    {
        if (s == null || s.length() == 0)
            return true;
        int i;
        for (i = 0; i < s.length() && (s.charAt(i) == '.' || Character.isDigit(s.charAt(i))); i++);
        if (i == s.length())
            return true;
        else
            return false;
    }

    /**
     * Finds the element for the text after the first '#': "top" and "bottom" are the first and
     * last entries, any other name is looked up among the anchor names attached to entries. No '#'
     * or nothing after it gives null.
     */
    private static Item findAnchorItem(ScreenState screenState, String s)
    {
        if (s == null || s.length() == 0 || screenState.menuEntries == null)
            return null;
        int i = s.indexOf('#');
        if (i == -1)
            return null;
        if (i + 1 >= s.length())
            return null;
        String anchor = s.substring(i + 1);
        Vector vector;
        MenuEntry menuentry;
        if ("top".equals(anchor))
        {
            vector = screenState.menuEntries;
            if (vector != null && vector.size() > 0)
            {
                menuentry = (MenuEntry)vector.elementAt(0);
                if (menuentry != null)
                    return menuentry.item;
            }
        } else
        if ("bottom".equals(anchor))
        {
            vector = screenState.menuEntries;
            if (vector != null && vector.size() > 0)
            {
                menuentry = (MenuEntry)vector.elementAt(vector.size() - 1);
                if (menuentry != null)
                    return menuentry.item;
            }
        } else
        {
            for (int j = 0; j < screenState.menuEntries.size(); j++)
            {
                MenuEntry candidate = (MenuEntry)screenState.menuEntries.elementAt(j);
                if (candidate.anchors != null)
                {
                    int k = candidate.anchors.size();
                    for (int l = 0; l < k; l++)
                        if (anchor.equals(candidate.anchors.elementAt(l)))
                            return candidate.item;

                }
            }

        }
        return null;
    }

    /**
     * Runs the page element command by finding the MenuEntry whose command is the same object,
     * since each element gets commands of its own.
     */
    public void commandAction(Command command, Item item)
    {
        ScreenState screenState = (ScreenState)screenStack.lastElement();
        if (screenState.menuEntries != null)
        {
            for (int i = 0; i < screenState.menuEntries.size(); i++)
            {
                MenuEntry menuentry = (MenuEntry)screenState.menuEntries.elementAt(i);
                if (command != menuentry.command)
                    continue;
                // Stops any running request before a new one is created, so only one is active.
                stopRequest();
                MessageSummary messagesummary = null;
                ContactRecord account = null;
                byte quality = 1;
                boolean images = true;
                // While reading mail, images follow the message's account; otherwise they follow
                // the Goto URL option or the chosen bookmark, and default to on with quality 1.
                if ((isHomeRowSelected(0) || isHomeRowSelected(8)) && messageList != null)
                {
                    messagesummary = getSummary(-1);
                    account = (ContactRecord)accounts.elementAt(messagesummary.accountIndex);
                }
                if (account == null)
                {
                    if (isHomeRowSelected(4))
                        images = ((ChoiceGroup) (gotoUrlForm.get(1))).isSelected(0);
                    else
                    if (isHomeRowSelected(3))
                        images = ((Bookmark)bookmarks.elementAt(bookmarksList.getSelectedIndex())).showImages;
                } else
                {
                    images = account.showImages;
                    quality = account.imageQuality;
                }
                // Type 1 fetches a part of the open message named by target.
                if (menuentry.type == 1)
                {
                    // Types 1, 5, 7, 8 and 10 call queueAccount on messagesummary, so they assume a
                    // message is open.
                    currentUrl = null;
                    addVisitedItem(item);
                    createRequest((byte)4, true, images, quality);
                    queueAccount(messagesummary.accountIndex);
                    queueString(messagesummary.folder);
                    queueInt(messagesummary.messageNumber);
                    queueString(menuentry.target);
                    serverRequest.start();
                    return;
                }
                if (menuentry.type == 2)
                {
                    if (menuentry.target != null && menuentry.target.startsWith("mailto:"))
                    {
                        if (accounts.size() == 0)
                        {
                            showAlert((byte)106, (byte)3, "You must configure an email account first by selecting: 'Accounts'");
                            return;
                        }
                        // "mailto:" has seven characters; the rest becomes the To address.
                        String s = menuentry.target.substring(7);
                        if (s != null && s.length() != 0)
                        {
                            EmailAddress to[] = new EmailAddress[1];
                            to[0] = new EmailAddress(-1, "", s, "");
                            int j = (messagesummary = getSummary(-1)) != null ? messagesummary.accountIndex : -1;
                            showMessageEditor(0, j, to, null, null, null, null, null, null, -1);
                            openNewMessage();
                        } else
                        {
                            showAlert((byte)116, (byte)3, "Invalid mailto: URL");
                        }
                        return;
                    }
                    addVisitedItem(item);
                    focusedItem = null;
                    String pageUrl = screenState.url;
                    String target = menuentry.target;
                    // Same-page anchors are only resolved locally when position tracking is on.
                    boolean samePage = false;
                    if (settings.pageControlsEnabled && target != null && target.length() != 0 && pageUrl != null && pageUrl.length() != 0)
                    {
                        int hashIndex = target.lastIndexOf('#');
                        if (hashIndex != -1)
                        {
                            // A target like "page.html#b" seen from "page.html#a" has the same
                            // base, so it jumps within the page instead of fetching it again.
                            String targetBase = target.substring(0, hashIndex);
                            int k = pageUrl.lastIndexOf('#');
                            String pageBase;
                            if (k == -1)
                                pageBase = pageUrl;
                            else
                                pageBase = pageUrl.substring(0, k);
                            if (pageBase.equals(targetBase))
                                samePage = true;
                        }
                    }
                    if (samePage)
                        focusedItem = findAnchorItem(screenState, menuentry.target);
                    // No local anchor was found, so the target is fetched as a new page.
                    if (focusedItem == null)
                    {
                        createRequest((byte)5, true, images, quality);
                        currentUrl = menuentry.target;
                        queueString(menuentry.target);
                        serverRequest.start();
                        return;
                    }
                    currentUrl = menuentry.target;
                    showItemOrForm(focusedItem, screenState.form);
                    return;
                }
                if (menuentry.type == 5)
                {
                    zooming = true;
                    addVisitedItem(item);
                    // Numeric targets zoom a part of the open message, others zoom an image URL.
                    if (isNumeric(menuentry.target))
                    {
                        currentUrl = menuentry.name;
                        createRequest((byte)4, true, images, quality);
                        queueAccount(messagesummary.accountIndex);
                        queueString(messagesummary.folder);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        createRequest((byte)5, true, images, quality);
                        queueString(menuentry.target);
                        currentUrl = menuentry.target;
                    }
                    serverRequest.start();
                    return;
                }
                if (menuentry.type == 7)
                {
                    addVisitedItem(item);
                    createRequest((byte)17, true, true, quality);
                    imageName = menuentry.name;
                    if (isNumeric(menuentry.target))
                    {
                        // The flag tells which of the two request shapes follows.
                        queueBoolean(true);
                        queueAccount(messagesummary.accountIndex);
                        queueString(messagesummary.folder);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        queueBoolean(false);
                        queueString(menuentry.target);
                    }
                    serverRequest.start();
                    return;
                }
                if (menuentry.type == 10)
                {
                    // Images already on the page carry their bytes and are saved directly;
                    // attachments are fetched first and saved in accept.
                    if (menuentry.data == null)
                    {
                        attachmentName = menuentry.name;
                        createRequest((byte)22, true, false, (byte)0);
                        queueAccount(messagesummary.accountIndex);
                        queueString(messagesummary.folder);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                        serverRequest.start();
                    } else
                    {
                        fileBrowser.startSave(this, menuentry.data, extractFolderName(menuentry.name), display, null);
                    }
                    return;
                }
                if (menuentry.type == 8)
                {
                    createRequest((byte)18, true, true, quality);
                    addVisitedItem(item);
                    if (isNumeric(menuentry.target))
                    {
                        queueBoolean(true);
                        queueAccount(messagesummary.accountIndex);
                        queueString(messagesummary.folder);
                        queueInt(messagesummary.messageNumber);
                        queueString(menuentry.target);
                    } else
                    {
                        queueBoolean(false);
                        queueString(menuentry.target);
                        currentUrl = menuentry.target;
                    }
                    // The OCR request is complete once the document language is queued from the
                    // language list.
                    languageList = new List("Document language", List.EXCLUSIVE);
                    String languages[] = {
                        "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech", "Danish", "Dutch", "English", "Finnish", "French", "German", 
                        "Greek", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish", "Portuguese", 
                        "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"
                    };
                    for (int l = 0; l < languages.length; l++)
                        languageList.append(languages[l], null);

                    languageList.addCommand(okCommand);
                    languageList.addCommand(backCommand);
                    languageList.setCommandListener(this);
                    display.setCurrent(languageList);
                    return;
                }
                if (menuentry.type == 3)
                {
                    try
                    {
                        platformRequest(menuentry.target);
                    }
                    catch (Exception ex)
                    {
                        showAlert((byte)117, (byte)1, "Opening this advertisement was cancelled");
                    }
                    return;
                }
                if (menuentry.type == 6)
                {
                    try
                    {
                        platformRequest(menuentry.target);
                    }
                    catch (Exception exception)
                    {
                        showAlert((byte)119, (byte)3, "PicoMail was unable to place this phone call");
                    }
                    return;
                }
                if (menuentry.type == 4)
                {
                    MailItem mailitem = null;
                    // Finds the web form whose id matches the submit entry's target.
                    Enumeration enumeration = screenState.mailItems.elements();
                    do
                    {
                        if (!enumeration.hasMoreElements())
                            break;
                        MailItem candidate = (MailItem)enumeration.nextElement();
                        if (menuentry.target.equals(new StringBuffer().append("").append(candidate.id).toString()))
                        {
                            mailitem = candidate;
                            break;
                        }
                    } while (true);
                    if (mailitem != null)
                    {
                        String query = buildQueryString(mailitem);
                        addVisitedItem(item);
                        // GET appends the query to the action URL; POST sends action and query
                        // separately.
                        if (!mailitem.post)
                        {
                            StringBuffer getUrl = new StringBuffer(mailitem.action);
                            if (query != null && query.length() != 0)
                                getUrl.append(new StringBuffer().append("?").append(query).toString());
                            createRequest((byte)5, true, images, quality);
                            queueString(getUrl.toString());
                            currentUrl = getUrl.toString();
                            serverRequest.start();
                        } else
                        {
                            createRequest((byte)10, true, images, quality);
                            queueString(mailitem.action);
                            queueString(query != null ? query : "");
                            currentUrl = mailitem.action;
                            serverRequest.start();
                        }
                    }
                    return;
                }
                return;
            }

        }
    }

    /**
     * Keeps dependent fields in step when a choice changes: protocol sets the port choices, and
     * the incoming and outgoing protocols fill host and port from the account's per-protocol
     * values.
     */
    public void itemStateChanged(Item item)
    {
        ContactRecord account = (ContactRecord)editedEntry;
        if (item == protocolGroup)
        {
            // Index 2 of the advanced form is the port group.
            ChoiceGroup portGroup = (ChoiceGroup)advancedSettingsForm.get(2);
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0:
                portGroup.set(0, "80", null);
                portGroup.set(1, "8080", null);
                break;

            case 1:
                portGroup.set(0, "443", null);
                portGroup.set(1, "8443", null);
                break;

            case 2:
                break;
            }
            return;
        }
        if (item == incomingProtocolGroup)
        {
            int i = 0;
            String s = null;
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0:
                s = account.popHost;
                i = account.popPort;
                break;

            case 1:
                s = account.securePopHost;
                i = account.securePopPort;
                break;

            case 2:
                s = account.imapHost;
                i = account.imapPort;
                break;

            case 3:
                s = account.secureImapHost;
                i = account.secureImapPort;
                break;
            }
            // Labels follow the chosen protocol; an unknown host is shown empty and a port of 0 or
            // less is shown empty.
            int j = ((ChoiceGroup)item).getSelectedIndex();
            incomingUserField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Username").toString());
            incomingHostField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Server").toString());
            incomingHostField.setString(s == null ? "" : s);
            incomingPortField.setLabel(new StringBuffer().append(incomingProtocols[j]).append(" Port").toString());
            String portText = "";
            if (i > 0)
                portText = new StringBuffer().append("").append(i).toString();
            incomingPortField.setString(portText);
            // Switching into or out of IMAP adds or removes the folder fields.
            updateFolderFields();
            return;
        }
        if (item == outgoingProtocolGroup)
        {
            String presetHost = null;
            int k = 0;
            switch (((ChoiceGroup)item).getSelectedIndex())
            {
            case 0:
                presetHost = account.plainSmtpHost;
                k = account.plainSmtpPort;
                break;

            case 1:
                presetHost = account.secureSmtpHost;
                k = account.secureSmtpPort;
                break;
            }
            int l = ((ChoiceGroup)item).getSelectedIndex();
            smtpHostField.setLabel(new StringBuffer().append(outgoingProtocols[l]).append(" Server").toString());
            smtpHostField.setString(presetHost == null ? "" : presetHost);
            smtpPortField.setLabel(new StringBuffer().append(outgoingProtocols[l]).append(" Port").toString());
            String portText = "";
            if (k > 0)
                portText = new StringBuffer().append("").append(k).toString();
            smtpPortField.setString(portText);
        }
    }

    /**
     * Orders records by their first string, or by their second when the first is blank, compared
     * case-insensitively: contacts without a name sort by address, bookmarks without a title by
     * URL. The results 1, 0 and -1 are the FOLLOWS, EQUIVALENT and PRECEDES values of
     * RecordComparator; an unreadable record counts as following.
     */
    public int compare(byte first[], byte second[])
    {
        DataInputStream firstStream = new DataInputStream(new ByteArrayInputStream(first));
        DataInputStream secondStream = new DataInputStream(new ByteArrayInputStream(second));
        try
        {
            String s = firstStream.readUTF();
            String other = secondStream.readUTF();
            if (s == null || s.trim().length() == 0)
                s = firstStream.readUTF();
            if (other == null || other.trim().length() == 0)
                other = secondStream.readUTF();
            String lower = s.toLowerCase();
            String otherLower = other.toLowerCase();
            int i = lower.compareTo(otherLower);
            if (i > 0)
                return 1;
            return i >= 0 ? 0 : -1;
        }
        catch (IOException e)
        {
            return 1;
        }
    }

    // The arguments are not used; the request type and flags are fixed.
    static void createSendRequest(PicoMail pico, byte type, boolean sync, boolean trans, byte subOp)
    {
        pico.createRequest((byte)9, false, true, (byte)2);
    }

    /**
     * Package-level accessors from here on give other classes of the package, such as
     * MessageLoader, read access to the composer state and the queue helpers.
     */
    static List getFromList(PicoMail pico)
    {
        return pico.fromList;
    }

    static int getDefaultFromIndex(PicoMail pico)
    {
        return pico.defaultFromIndex;
    }

    /**
     * Queues account fields in a fixed order that the server must read in the same order. The
     * account name is queued as text, and the rest as strings and an int.
     */
    static void queueSendingAccount(PicoMail pico, int i)
    {
        ContactRecord account = (ContactRecord)pico.accounts.elementAt(i);
        pico.queueText(account.name);
        pico.queueString(account.address);
        pico.queueString(account.incomingUser);
        pico.queueString(account.incomingPassword);
        pico.queueInt(account.incomingProtocol);
        pico.queueString(account.incomingHost);
        pico.queueString(account.outgoingHost);
        pico.queueString(account.smtpUser);
        pico.queueString(account.smtpPassword);
        pico.queueString(account.charset);
        pico.queueString(account.signature);
    }

    static int getComposeMode(PicoMail pico)
    {
        return pico.composeMode;
    }

    static void queueByte(PicoMail pico, byte value)
    {
        pico.queueByte(value);
    }

    static void queueBoolean(PicoMail pico, boolean value)
    {
        pico.queueBoolean(value);
    }

    static void queueAccount(PicoMail pico, int i)
    {
        pico.queueAccount(i);
    }

    static String getOriginalFolder(PicoMail pico)
    {
        return pico.originalFolder;
    }

    static void queueString(PicoMail pico, String s)
    {
        pico.queueString(s);
    }

    static int getOriginalNumber(PicoMail pico)
    {
        return pico.originalNumber;
    }

    static void queueInt(PicoMail pico, int i)
    {
        pico.queueInt(i);
    }

    static TextBox getSubjectBox(PicoMail pico)
    {
        return pico.subjectBox;
    }

    static List getToList(PicoMail pico)
    {
        return pico.toList;
    }

    /**
     * A null list sends a count of 0 and no names.
     */
    static void queueRecipients(PicoMail pico, List list)
    {
        if (list == null)
        {
            pico.queueInt(0);
        } else
        {
            boolean selected[] = new boolean[list.size()];
            // getSelectedFlags both fills selected and returns the count, so the count always matches
            // the pairs that follow.
            pico.queueInt(list.getSelectedFlags(selected));
            for (int i = 0; i < selected.length; i++)
                if (selected[i])
                {
                    // Each checked row's text is parsed back into a name and an address.
                    EmailAddress address = new EmailAddress(list.getString(i));
                    pico.queueText(address.name);
                    pico.queueText(address.address);
                }

        }
    }

    static List getCcList(PicoMail pico)
    {
        return pico.ccList;
    }

    static List getBccList(PicoMail pico)
    {
        return pico.bccList;
    }

    static TextBox getBodyBox(PicoMail pico)
    {
        return pico.bodyBox;
    }

    static FileBrowserFactory getFileBrowser(PicoMail pico)
    {
        return pico.fileBrowser;
    }

    static List getAttachmentList(PicoMail pico)
    {
        return pico.attachmentList;
    }

    static void queueBody(PicoMail pico, byte body[])
    {
        // Hands the body bytes to the current request.
        pico.serverRequest.queueBody(body);
    }

    static void sendRequest(PicoMail pico)
    {
        pico.serverRequest.start();
    }
    /**
     * Shows the Yes/No question; confirmAction tells handleDialogCommand what the answer is for.
     */
    private void showConfirm(byte action, String text) {
        confirmAction = action;
        dialogForm = new Form("Confirm");
        dialogForm.append(text);
        dialogForm.addCommand(yesCommand);
        dialogForm.addCommand(noCommand);
        dialogForm.setCommandListener(this);
        display.setCurrent(dialogForm);
    }

    /**
     * Sets up the composer: mode 0 new, 1 reply, 2 forward; account -1 lets the user pick the From
     * account first. Folder and number name the original message of a reply or forward.
     */
    private void showMessageEditor(int mode, int account, EmailAddress[] to, EmailAddress[] cc,
                                   EmailAddress[] bcc, String subject, String body, Vector files,
                                   String folder, int number) {
        // Resets all composer state, so nothing carries over from an earlier message.
        composeMode = mode;
        originalFolder = folder;
        originalNumber = number;
        // Starting at -1 means a new message is saved as a new draft; the Drafts path sets the
        // draft's own id after this call.
        draftRecordId = -1;
        subjectWarned = false;
        bodyWarned = false;
        toAddresses = new Vector();
        ccAddresses = new Vector();
        bccAddresses = new Vector();
        Vector others = new Vector();
        EmailAddress[][] given = new EmailAddress[][] {to, cc, bcc};
        Vector[] targets = new Vector[] {toAddresses, ccAddresses, bccAddresses};
        for (int i = 0; i < given.length; i++) {
            for (int j = 0; given[i] != null && j < given[i].length; j++) {
                EmailAddress address = given[i][j];
                if (address == null) continue;
                // Every given address is checked in its own list, even when it is no contact.
                targets[i].addElement(address);
                // Addresses that are no contact get rows of their own in all three lists.
                if (!containsAddress(address, contacts) && !containsAddress(address, others)) {
                    others.addElement(address);
                }
            }
        }
        subjectBox = new TextBox("Subject", null, 256, TextField.ANY);
        // TextBox.setString throws on text longer than the maximum, so the subject is cut to 256
        // and the body to 5000 characters.
        if (subject != null) subjectBox.setString(subject.length() > 256 ? subject.substring(0, 256) : subject);
        bodyBox = new TextBox("Text", null, 5000, TextField.ANY);
        if (body != null) bodyBox.setString(body.length() > 5000 ? body.substring(0, 5000) : body);
        Command[] commands = new Command[] {toCommand, ccCommand, bccCommand, fromCommand, previewCommand,
                                            attachmentsCommand, saveCommand, saveExitCommand, cancelCommand};
        for (int i = 0; i < commands.length; i++) {
            subjectBox.addCommand(commands[i]);
            bodyBox.addCommand(commands[i]);
        }
        subjectBox.addCommand(textCommand);
        bodyBox.addCommand(subjectCommand);
        subjectBox.setCommandListener(this);
        bodyBox.setCommandListener(this);
        // Built but not shown yet; passing null makes ensureRecipientList create each list.
        toList = ensureRecipientList(null, toAddresses, "To");
        ccList = ensureRecipientList(null, ccAddresses, "Cc");
        bccList = ensureRecipientList(null, bccAddresses, "Bcc");
        populateList(toList, others, toAddresses);
        populateList(ccList, others, ccAddresses);
        populateList(bccList, others, bccAddresses);
        fromList = new List("From", List.EXCLUSIVE);
        for (int i = 0; i < accounts.size(); i++) {
            fromList.append(formatEntry(accounts.elementAt(i), false), null);
        }
        // No account given means account 0 is the default sender.
        defaultFromIndex = account < 0 ? 0 : account;
        if (defaultFromIndex < fromList.size()) {
            fromList.setSelectedIndex(defaultFromIndex, true);
        }
        // With no account given and several to choose from, the From list comes first.
        fromListFirstShow = account < 0 && accounts.size() > 1;
        fromList.addCommand(fromListFirstShow ? backCommand : cancelCommand);
        fromList.addCommand(okCommand);
        fromList.setCommandListener(this);
        attachmentList = new List("Attachments", List.IMPLICIT);
        for (int i = 0; files != null && i < files.size(); i++) {
            attachmentList.append((String) files.elementAt(i), null);
        }
        attachmentList.addCommand(attachFileCommand);
        attachmentList.addCommand(removeCommand);
        attachmentList.addCommand(doneCommand);
        attachmentList.setCommandListener(this);
    }

    /**
     * previousScreen points at the subject box, so screens opened first, such as the From list,
     * return into the composer.
     */
    private void openNewMessage() {
        previousScreen = subjectBox;
        display.setCurrent(fromListFirstShow ? fromList : subjectBox);
    }

    /**
     * Home list rows: 0 Receive, 1 Send, 2 Drafts, 3 Bookmarks, 4 Goto URL, 5 Accounts, 6 Contacts,
     * 7 Settings, 8 Search, 9 My Files, 10 Statistics, 11 Users Guide, 12 About, 13 Tell A Friend,
     * 14 Privacy.
     */
    private void handleMainMenu(Command command) {
        if (command == exitCommand) {
            shutdown();
            notifyDestroyed();
            return;
        }
        int row = homeList.getSelectedIndex();
        // Receive, Send and Search need at least one account.
        if ((row == 0 || row == 1 || row == 8) && accounts.size() == 0) {
            showAlert((byte) 101, (byte) 3,
                      "No accounts configured. Select: Accounts to configure an email account.");
            return;
        }
        if (row == 0) {
            resetMessageLists();
            accountSelector = new List("Receive", List.MULTIPLE);
            populateList(accountSelector, accounts, null);
            // The accounts chosen last time are chosen again.
            for (int i = 0; i < settings.selectedCount && settings.selectedIds != null; i++) {
                if (settings.selectedIds[i] < accountSelector.size()) {
                    accountSelector.setSelectedIndex(settings.selectedIds[i], true);
                }
            }
            if (settings.selectedCount == 0) {
                accountSelector.setSelectedIndex(0, true);
            }
            accountSelector.addCommand(backCommand);
            accountSelector.addCommand(nextCommand);
            accountSelector.setCommandListener(this);
            display.setCurrent(accountSelector);
        } else if (row == 1) {
            showMessageEditor(0, -1, null, null, null, null, null, null, null, -1);
            openNewMessage();
        } else if (row == 2) {
            loadDrafts();
        } else if (row == 3) {
            showBookmarks();
        } else if (row == 4) {
            promptForUrl();
        } else if (row == 5 || row == 6) {
            // entries, storeName and the list must point at the same kind of entry before the list
            // or form is used.
            entries = row == 5 ? accounts : contacts;
            storeName = row == 5 ? "a" : "c";
            listTitle = row == 5 ? "Accounts" : "Contacts";
            buildEntryList(row == 6);
            // With no entries the list is skipped and the new-entry form opens directly, using the
            // command buildEntryList just chose.
            if (entries.size() == 0) {
                entryCommand = addEntryCommand;
                editedEntry = null;
                showEditForm(homeList, homeList);
            } else {
                display.setCurrent(entryList);
            }
        } else if (row == 7) {
            settingsForm = new Form("Settings");
            settingsForm.append(createTextField("PicoMail password: ", settings.password, 32,
                                                TextField.ANY | TextField.PASSWORD));
            settingsForm.addCommand(advancedCommand);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
            // Cleared so Ok on the settings form copies only advanced values from a form opened
            // this time.
            advancedSettingsForm = null;
            display.setCurrent(settingsForm);
        } else if (row == 8) {
            resetMessageLists();
            searchForm = new Form("Search");
            searchForm.append(createTextField("Search for: ", null, 128, TextField.ANY));
            ChoiceGroup filterGroup = new ChoiceGroup("Search in: ", Choice.MULTIPLE,
                                                      new String[] {"From", "To", "Cc", "Subject", "Msg body"},
                                                      null);
            // From and Subject are searched by default.
            filterGroup.setSelectedIndex(0, true);
            filterGroup.setSelectedIndex(3, true);
            searchForm.append(filterGroup);
            searchForm.addCommand(backCommand);
            searchForm.addCommand(nextCommand);
            searchForm.setCommandListener(this);
            display.setCurrent(searchForm);
        } else if (row == 9) {
            if (fileBrowser == null) {
                showAlert((byte) 101, (byte) 1, "This phone does not allow access to the filesystem.");
            } else {
                fileBrowser.startBrowse(this, display, homeList, true);
            }
        } else if (row == 10) {
            statisticsForm = new Form("Statistics");
            if (settings.statsResetTime != 0L) {
                // Date.toString gives the time of the last reset.
                statisticsForm.append("Since " + new Date(settings.statsResetTime) + ":\n");
            }
            statisticsForm.append("Data transferred: " + formatSize(settings.trafficBytes) + "\n");
            statisticsForm.append("This month: " + formatSize(settings.monthlyBytes) + "\n");
            statisticsForm.addCommand(okCommand);
            statisticsForm.addCommand(resetCommand);
            statisticsForm.setCommandListener(this);
            display.setCurrent(statisticsForm);
        } else if (row == 11) {
            loadPage("http://proxy.mailgate.example/PicoMail/1.9/usersguide.html", true);
        } else if (row == 12) {
            aboutForm = new Form("About");
            aboutForm.append("PicoMail 1.9 by\nSample Soft Ltd.\nwww.sample-soft.example");
            aboutForm.addCommand(okCommand);
            aboutForm.setCommandListener(this);
            display.setCurrent(aboutForm);
        } else if (row == 13) {
            tellFriendForm = new Form("Tell A Friend");
            tellFriendForm.append("Send your friends an email about PicoMail.");
            tellFriendForm.addCommand(cancelCommand);
            tellFriendForm.addCommand(okCommand);
            tellFriendForm.setCommandListener(this);
            display.setCurrent(tellFriendForm);
        } else if (row == 14) {
            loadPage("http://proxy.mailgate.example/PicoMail/1.9/privacy.html", true);
        }
    }

    /**
     * Ok opens a new message prefilled with a subject and body; anything else returns home.
     */
    private void handleTellFriendCommand(Command command) {
        if (command == okCommand) {
            showMessageEditor(0, -1, null, null, null, "PicoMail",
                              "Try PicoMail, email and web on your phone: www.sample-soft.example",
                              null, null, -1);
            openNewMessage();
        } else {
            display.setCurrent(homeList);
        }
    }

    private void closeAboutForm() {
        aboutForm = null;
        display.setCurrent(homeList);
    }

    /**
     * Fetches a page as the first of a new page stack.
     */
    private void loadPage(String url, boolean images) {
        // Clears the page stack, so this page is the first and Back from it leaves browsing.
        resetScreenStack();
        currentUrl = url;
        createRequest((byte) 5, true, images, (byte) 1);
        queueString(url);
        sendRequest();
    }

    private void promptForUrl() {
        gotoUrlForm = new Form("Goto URL");
        // Index 0 is the URL and index 1 the images option; the Ok handler and page commands read
        // them by index.
        gotoUrlForm.append(createTextField("URL: ", "http://", 256, TextField.URL));
        ChoiceGroup options = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Images"}, null);
        options.setSelectedIndex(0, true);
        gotoUrlForm.append(options);
        gotoUrlForm.addCommand(okCommand);
        gotoUrlForm.addCommand(shortcutsCommand);
        gotoUrlForm.addCommand(cancelCommand);
        gotoUrlForm.setCommandListener(this);
        display.setCurrent(gotoUrlForm);
    }

    private void showShortcuts() {
        // The calling form is remembered, so the shortcut list returns to it.
        shortcutCaller = display.getCurrent();
        shortcutList = new List("Shortcuts", List.IMPLICIT);
        String[] shortcuts = new String[] {"http://", "https://", "www.", ".com", ".org", ".net", "/", ".html"};
        for (int i = 0; i < shortcuts.length; i++) {
            shortcutList.append(shortcuts[i], null);
        }
        shortcutList.addCommand(selectCommand);
        shortcutList.addCommand(backCommand);
        shortcutList.setCommandListener(this);
        display.setCurrent(shortcutList);
    }

    private void showBookmarks() {
        // Rows follow the bookmarks vector; a bookmark without a label shows its URL.
        bookmarksList = new List("Bookmarks", List.IMPLICIT);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
            bookmarksList.append(bookmark.label == null || bookmark.label.length() == 0
                                 ? bookmark.url : bookmark.label, null);
        }
        bookmarksList.addCommand(gotoCommand);
        bookmarksList.addCommand(newCommand);
        bookmarksList.addCommand(editCommand);
        bookmarksList.addCommand(deleteCommand);
        bookmarksList.addCommand(backCommand);
        bookmarksList.setCommandListener(this);
        display.setCurrent(bookmarksList);
    }

    /**
     * Label at index 0, URL at 1 (the shortcuts go there), images choice at 2. A null bookmark
     * makes a new one; fromPage returns to the page the bookmark was taken from.
     */
    private void showBookmarkForm(boolean fromPage, Bookmark bookmark) {
        currentBookmark = bookmark == null ? new Bookmark(-1, null, "http://", true) : bookmark;
        bookmarkReturn = fromPage ? display.getCurrent() : bookmarksList;
        bookmarkForm = new Form(currentBookmark.id == -1 ? "New Bookmark" : "Edit Bookmark");
        bookmarkForm.append(createTextField("Label: ", currentBookmark.label, 128, TextField.ANY));
        bookmarkForm.append(createTextField("URL: ", currentBookmark.url, 256, TextField.URL));
        ChoiceGroup options = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Images"}, null);
        options.setSelectedIndex(0, currentBookmark.showImages);
        bookmarkForm.append(options);
        bookmarkForm.addCommand(saveCommand);
        bookmarkForm.addCommand(shortcutsCommand);
        bookmarkForm.addCommand(cancelCommand);
        bookmarkForm.setCommandListener(this);
        display.setCurrent(bookmarkForm);
    }

    private void handleBookmarkFormCommand(Command command) {
        if (command == shortcutsCommand) {
            showShortcuts();
        } else if (command == saveCommand) {
            // Reads the form by index, stores the bookmark and reloads the list, so order and ids
            // come from the store.
            currentBookmark.label = ((TextField) bookmarkForm.get(0)).getString();
            currentBookmark.url = ((TextField) bookmarkForm.get(1)).getString();
            currentBookmark.showImages = ((ChoiceGroup) bookmarkForm.get(2)).isSelected(0);
            saveBookmark(currentBookmark);
            loadBookmarks(false);
            if (bookmarkReturn == bookmarksList) {
                showBookmarks();
            } else {
                display.setCurrent(bookmarkReturn);
            }
        } else {
            // Cancel returns where the form was opened from, or home when that is unknown.
            display.setCurrent(bookmarkReturn == null ? homeList : bookmarkReturn);
        }
    }

    /**
     * Tells whether a contact starts with the given letters, by its name or else its address.
     */
    private boolean matchesEntry(String prefix, EmailAddress entry) {
        // Case is ignored; an entry with neither name nor address never matches.
        String text = entry.name != null && entry.name.length() != 0 ? entry.name : entry.address;
        return text != null && text.toUpperCase().startsWith(prefix.toUpperCase());
    }

    /**
     * Searches the contacts from letterIndex on, wrapping round, and keeps the position of a match.
     */
    private boolean matchNext(String prefix) {
        int n = contacts.size();
        for (int i = 0; i < n; i++) {
            // Wraps round the contact list: with three contacts and letterIndex 2 the order tried
            // is 2, 0, 1.
            int k = (letterIndex + i) % n;
            if (matchesEntry(prefix, (EmailAddress) contacts.elementAt(k))) {
                letterIndex = k;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts an empty page stack.
     */
    private void resetScreenStack() {
        screenStack = new Vector();
    }

    /**
     * Starts a new stack of message lists for a receive or search.
     */
    private void resetMessageLists() {
        messageLists = new Vector();
        folderLevel = 0;
    }

    /**
     * Reads the contacts again from their store, in stored order.
     */
    private void resetContacts() {
        contacts.removeAllElements();
        loadRecords(false);
    }

    /**
     * Stores a contact sent by the server unless one with the same address exists.
     */
    private boolean tryAddContact(EmailAddress contact) {
        // An existing contact with the same address keeps the new one out.
        if (containsAddress(contact, contacts)) {
            return false;
        }
        // saveEntry needs entries and storeName to point at the contacts, so both are set here and
        // stay set afterwards.
        entries = contacts;
        storeName = "c";
        saveEntry(contact);
        contacts.addElement(contact);
        return true;
    }

    /**
     * With messages from several accounts, names the account once per row. Returns whether the
     * name is in the row.
     */
    private boolean appendAccountLabel(boolean multiple, StringBuffer row, ContactRecord account,
                                    boolean appended, boolean folder, boolean newLine) {
        // The account name appears at most once per row, and only when several accounts are mixed;
        // for folder rows it goes in brackets after a space, for messages on a line of its own.
        if (!multiple || appended) {
            return appended;
        }
        row.append(folder ? " [" : "[").append(formatEntry(account, false)).append("]");
        if (newLine) {
            row.append("\n");
        }
        return true;
    }
}
