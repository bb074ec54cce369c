package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.util.Enumeration;
import javax.microedition.lcdui.Choice;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.Ticker;

/**
 * Main MIDlet: it owns every screen and acts as the command, item-command and item-state listener
 * and as the comparator for record enumerations. It keeps shared state in
 * statics so worker and importer threads can reach it.
 */
public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long smsSentTotal = 0L;
    public static long smsSentMonth = 0L;
    public static long mmsSentTotal = 0L;

    public static long mmsSentMonth = 0L;

    private static final int KB = 1024;
    private static final int MB = (KB * KB);

    private static Display display;
    private List attachedFilesList;
    private List languageList;
    private List messageList;
    private List cookieDomainList;
    private List mailboxList;
    private List cookieNameList;
    private List menuList;
    private Form cookieDetailsForm;
    private int cookieDeleteScope;
    private List authRealms;
    private List addressList;
    private Form basicAuthDetails;
    private Form contactForm;
    private int basicAuthDeleteScope;
    private int contactIndex;
    private ServerSettings account;
    private String mediaUrl;
    private String selectedName;
    private String confirmAction;
    private String selectedAddress;
    private Form editForm;
    private Form detailsForm;
    private Form noticeForm;
    private Form optionsForm;
    private Form statisticsForm;
    private Form infoForm;
    private Vector history;
    private int checkMailIndex;
    private int messageCount;
    private int newMessageIndex;
    private int unreadCount;
    private int draftsIndex;
    private int newCount;
    private int accountsIndex;
    private int totalCount;
    private int contactsIndex;
    private int firstMessage;
    private int settingsIndex;
    private int lastMessage;
    private int searchIndex;
    private int pageStart;
    private int myFilesIndex;
    private int pageEnd;
    private int statisticsIndex;
    private int scrollIndex;
    private int usersGuideIndex;
    private int linkIndex;
    private int aboutIndex;
    private int imageIndex;
    private int supportIndex;
    private int fieldIndex;
    private int tellAFriendIndex;
    private int attachmentIndex;
    private int privacyIndex;
    private int folderPosition;
    private int savedMsgsIndex;
    private int sortColumn;
    private List mainMenu = null;
    private List contactList = null;
    private List folderList;
    private List accountPickerList;
    private List alphaList;
    private List contactList2;
    private List digitsList;
    private List attachmentList;
    private boolean singlePick;
    private boolean phoneNeeded;
    private boolean addressNeeded;
    private String originalFolder;
    private int originalNumber;
    private int composeMode;
    private int selectionStart;
    private int accountIndex;
    private int selectionEnd;
    private Vector selectedNames;
    private List fromList;
    private List confirmList;
    private boolean confirmPending;
    private List ccRecipientList;
    private Vector ccRecipients;
    private Vector ccVector;
    private List bccRecipientList;
    private Vector bccRecipients;
    private Vector linksVector;
    private List toRecipientList;
    private Vector toRecipients;
    private Vector bodyVector;
    private TextBox bodyBox;
    private Form subjectForm;
    private Form sendForm;
    private Displayable homeScreen;
    private List browseList;
    private Displayable previousDisplay;
    private Displayable nextDisplay;
    private Displayable savedDisplay = null;
    private Vector accounts = new Vector();
    private Vector primaryEntries = new Vector<>();
    private Vector contactsVector = new Vector();
    private Vector secondaryEntries = new Vector<>();
    private Form helpForm = null;
    private Form accountForm = null;
    private Form aboutInfoForm = null;
    private Form popSettingsForm = null;
    private Form statsForm = null;
    private Form imageSettingsForm = null;
    private Form storageForm = null;
    private Form smtpSettingsForm = null;
    private Form displayForm = null;
    private Form imagesForm = null;
    // Advanced settings
    private Form accountAdvancedForm = null;
    private Form messageForm;
    private Form serverForm = null;
    private Form smsSettingsForm = null;
    private Form smtpForm = null;
    private Form savedPagesForm = null;
    private Form popForm = null;
    private Form fontSizeForm = null;
    private Form signatureForm = null;
    private Form groupForm     = null;
    private Form limitsForm = null;
    private Form confirmForm;
    private byte state;
    private byte confirmType;
    private Displayable previousScreen;
    private Displayable confirmReturn;
    private Form alertScreen;
    private Form alertForm;
    private byte alertType;
    private byte pendingAction;
    private Displayable fallbackScreen;
    private Displayable actionReturn;
    public static int pendingRequests = 0;
    private static boolean deleteAllConfirmed;
    private static boolean accountSelected;
    private static int currentDraftId;
    private static Vector draftsVector;
    private static List draftsList;
    private static Command lastCommand;
    private Form phoneForm;
    private Displayable returnScreen;
    private static Form progressForm;
    private Form smsForm;
    private StringItem toField=null;
    private StringItem statusItem = null;
    private String attachmentName;
    private int priority;
    private Form priorityForm;
    private Form settingsForm;
    public static boolean attachedFiles;
    public static boolean initialized;
    public static boolean smsImageShown;
    public static boolean paused;
    public static byte[] buffer;
    public static byte[] sharedBuffer;
    private byte attachmentAction;
    private byte messageMode;
    private Vector documents = new Vector();
    private List documentListView;
    private List savedMessageList;
    private DataInputStream contentStream = null;
    private ChoiceGroup savedMsgsChoice = null;
    private ChoiceGroup optionChoice = null;
    private Form findForm;
    private String lastSearchText = null;
    private List formUrlList, formElementList;
    private Form formElementForm;
    private int deleteAction = -1;
    private Form linkSetsForm;
    private ChoiceGroup linkSetsChoice;
    private ChoiceGroup encryptChoice;
    private List popularList;
    private static Command mostPopularCommand=new Command("Most popular",Command.SCREEN,13);
    private Vector quickReplies;
    private Form phraseForm;
    private List typingShortcutList;
    private static Command expandCommand = new Command("Expand shortcuts", 1, 100);
    private static Command cmdShortcuts = new Command("Shortcuts", Command.SCREEN, 99);
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99);
    private static Command newShortcutCommand = new Command("New shortcut", Command.SCREEN, 99);
    private static Command cmdDeliveryOptions = new Command("Delivery options", Command.SCREEN, 12);
    private static Command cmdLinkSets = new Command("Link sets", Command.SCREEN, 99);
    private static Command cmdPriority = new Command("Priority", Command.SCREEN, 10);
    private static Command cmdImport = new Command("Import", Command.SCREEN, 99);
    private Command pendingCommand = null;
    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private static Command cmdSendTo = new Command("Send to", Command.SCREEN, 2);
    private static Command findCommand=new Command("Find",Command.SCREEN,101);
    private static Command findNextCommand=new Command("Find next",Command.SCREEN,2);
    private static Command findFirstCommand=new Command("Find first",Command.SCREEN,1);
    private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);
    private static Command cmdFontSize = new Command("Font size", Command.SCREEN, 99);
    private static Command fontSizeCommand = new Command("Font size", Command.SCREEN, 99);
    private static Command cmdFormData = new Command("Form data", Command.SCREEN, 99);
    private static Command formDataCommand = new Command("Form data", Command.SCREEN, 99);
    private static Command smsUrlCommand=new Command("SMS URL",Command.SCREEN,99);
    private static Command saveMessageCommand=new Command("Save msg",Command.SCREEN,99);
    private static Command cmdSavedMessages = new Command("Saved msgs", Command.SCREEN, 99);
    private static Command savedMsgsCommand = new Command("Saved msgs", Command.SCREEN, 99);
    private static Command savePageCommand=new Command("Save page",Command.SCREEN,99);
    private static Command reloadCommand=new Command("Reload",Command.SCREEN,100);
    private static Command topCommand=new Command("Top",Command.SCREEN,3);
    private static Command bottomCommand=new Command("Bottom",Command.SCREEN,4);
    // Compose-menu commands
    private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);
    private static Command fromCommand = new Command("From", Command.SCREEN, 2);
    private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);
    private static Command toCommand = new Command("To", Command.SCREEN, 2);
    private static Command cmdContacts = new Command("Contacts", Command.SCREEN, 2);
    private static Command subjectCommand = new Command("Subject", Command.SCREEN, 2);
    private static Command cmdSendSms = new Command("Send SMS", Command.SCREEN, 9);
    private static Command cmdSmsImage = new Command("SMS image", Command.SCREEN, 5);
    private static Command bodyCommand = new Command("Msg body", Command.SCREEN, 2);
    private static Command attachmentsCommand = new Command("Attachments", Command.SCREEN, 2);
    private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);
    private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
    private static Command cmdRemoveAttachment = new Command("Remove attachment", Command.SCREEN, 2);
    private static Command cmdRemoveImage = new Command("Remove image", Command.SCREEN, 2);
    private static Command cmdSend = new Command("Send", Command.SCREEN, 11);
    private static Command cmdSnapPhoto = new Command("Snap photo", Command.SCREEN, 1);
    private static Command searchCommand = new Command("Search", Command.SCREEN, 2);
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);
    private static Command cmdCookies = new Command("Cookies", Command.SCREEN, 1);
    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);
    private static Command cmdAuthentication = new Command("Basic auth", Command.SCREEN, 2);
    private static Command basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2);
    private static Command cmdSMS = new Command("SMS", Command.SCREEN, 3);
    private static Command cmdSms = new Command("SMS", Command.SCREEN, 3);
    private static Command cmdMyInfo = new Command("My info", Command.SCREEN, 4);
    private static Command myInfoCommand = new Command("My info", Command.SCREEN, 4);
    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
    // Misc commands
    static final Command stopCommand = new Command("Stop", 1, 1);
    private static Command yesCommand = new Command("Yes", 1, 1);
    private static Command noCommand = new Command("No", 1, 2);
    static final Command okCommand = new Command("Ok", 4, 1);
    private static Command okItemCommand = new Command("Ok", Command.OK, 2);
    private static Command nextCommand=new Command("Next",Command.SCREEN,9);
    private static Command cancelCommand = new Command("Cancel", 3, 2);
    private static Command saveCommand = new Command("Save", 1, 2);
    private static Command saveExitCommand = new Command("Save & exit", Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", 1, 2);
    private static Command exitCommand = new Command("Exit", "Quit", 7, 99);
    private static Command backCommand = new Command("Back", 2, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command addCommand;
    private static Command contextCommand;
    private static Command newAccountCommand = new Command("New Account", 1, 10);
    private static Command newContactCommand = new Command("New Contact", 1, 10);
    private static Command cmdPhone = new Command("Phone", Command.SCREEN, 11);
    private static Command selectAllCommand=new Command("Select all",Command.SCREEN,11);
    private static Command unselectAllCommand=new Command("Unselect all",Command.SCREEN,12);
    private static Command alphaCommand=new Command("A-Z",Command.SCREEN,13);
    private static Command numericCommand=new Command("0-9",Command.SCREEN,13);
    private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);

    static {
        new Command("New", Command.SCREEN, 10);
    }

    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);
    private static Command cmdDelete = new Command("Delete", Command.SCREEN, 12);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    private static Command openLinkCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);
    private static Command markAsUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command selectedAction;
    private static Command extraCommand;
    private static Command applyActionCommand = new Command("Done", Command.SCREEN, 3);
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command previewCommand = new Command("Preview", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    /**
     * POP/IMAP settings command.
     */
    private static Command popSettingsCommand = new Command("POP/IMAP", Command.SCREEN, 1);
    /**
     * SMTP settings command.
     */
    private static Command smtpSettingsCommand = new Command("SMTP", Command.SCREEN, 2);

    private static Command imageSettingsCommand = new Command("Images", Command.SCREEN, 3);
    /**
     * Incoming mail protocols.
     */
    private static String[] incomingProtocols = {"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};
    /**
     * Outgoing mail protocols.
     */
    private static String[] outgoingProtocols = {"SMTP", "SMTP(Secure)"};
    private ServerRequest worker = null;
    private String emailAddress;

    private Object selectedItem;
    private String pageUrl;

    private boolean loadImages;
    private boolean changed;
    private byte imageQuality;

    private boolean logEnabled;
    // POP/IMAP Settings
    private TextField popUsername, popServer, popPort, smtpPort, smtpServer;
    // SMTP Settings
    private TextField smtpPortField;
    private ChoiceGroup popProtocol, smtpEncryption, deliveryChoice;
    private ChoiceGroup folderChoice;
    private int folderIndex;
    private int lastTypeIndex;
    private TextField folderField;
    private Vector activeEntries;
    private String activeTitle;
    private String activeStore;
    private Command editorCommand;
    public static MailOptions settings;
    private Vector listViews;
    private Image foregroundIcon, flaggedIcon, mailIcon;
    private ServerSettings currentSettings;
    public static String platform;
    public static String profiles;
    public static String configuration;
    public static String locale;
    public static String encoding;
    public static String jarSize;
    public static String snapshotEncodings;

    private static int charWidth = 4;
    private static Font listFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;
    private static Item anchorItem;
    private static Item currentItem2;
    private int[] rowEntries;
    private boolean zoomImage = false;
    private String fullsizeImageName = null;
    private ImageCanvas imageViewer = null;
    private String attachmentLabel;

    public static ContactSource phoneContacts;
    private boolean contactSourceReady = false;
    public static FileSystemAccess fileAccess;
    private boolean fileAccessReady = false;
    public static CameraController camera;
    private boolean cameraReady = false;
    public static MessageSenderBase smsService;
    private boolean smsReady = false;
    public static MmsSenderBase mmsSender;
    private boolean mmsReady = false;
    private boolean tickerShown;
    private static ItemStateListener itemStateHandler;
    private static ItemCommandListener itemCommandHandler;
    private boolean contactsImported;

    public static long firstCounter = 0L;
    public static long secondCounter = 0L;
    private Form searchForm;
    private Form lockForm = null;
    private Form auxForm;
    public static boolean firstFlag;
    public static boolean secondFlag;
    public static byte[] sharedData;
    private ChoiceGroup accountChoice;
    private Vector viewStack;
    public static String firstText;
    public static String secondText;
    public static String thirdText;
    public static String fourthText;
    public static String fifthText;
    public static String sixthText;
    public static String seventhText;
    public static long displayStartTime = 0L;
    private List selectionList;
    private Form tempForm;
    private List draftPickList;
    private int detailsIndex;
    private String selName;
    private String selContactName;
    private Form statusForm;
    private Vector histStack;
    private List toList;
    private Form confirmDialog;
    private static Command composePreviewCommand = new Command("Preview", Command.SCREEN, 3);
    private Vector tempVector;
    public static String uri;
    public static ContactSource contactSource;
    public static CameraController cameraController;
    private String baseHost;
    private Form composeForm2;
    private Form aboutForm;
    private Form mainSettingsForm = null;
    public static boolean debugEnabled;
   private int selectionIndex;
   private int bccFieldIndex;
   private int inboxIndex;
   private int outboxIndex;
   private int sentIndex;
   private List attachmentList4;
   private Form advancedSettingsForm = null;
   private Form emailConfigForm = null;
   public static int activeCount = 0;
   private static boolean promptPending;
   public static boolean featureEnabled;
   public static boolean optionEnabled;
   public static String versionText;
   public static String platformText;
   public static String statusText;
   private String from2;
   private String to;
   private List searchResultList;
   private Form advancedSettingsMenu=null;
   private Vector listHistory;
   public static String serverDomain;
    public PicoMail() {
        // These static handles let static helpers such as createTextField and createForm register
        // this instance as a listener. They must be set before any form is built.
        itemStateHandler = this;
        itemCommandHandler = this;

        // Optional modules: a missing class leaves its handler null.
        if (!fileAccessReady) {
            fileAccessReady = true;

            try {
                fileAccess = com.weldatec.file.FileSystemAccess.getInstance();

            } catch (ClassNotFoundException e) {
                fileAccess = null;

            }
        }

        if (!contactSourceReady) {
            contactSourceReady = true;

            try {
                phoneContacts = com.weldatec.contacts.ContactSource.getInstance();

            } catch (ClassNotFoundException e) {
                phoneContacts = null;

            }
        }

        if (!cameraReady) {
            cameraReady = true;

            try {
                camera = com.weldatec.camera.CameraController.getInstance();

            } catch (ClassNotFoundException e) {
                camera = null;

            }
        }

        if (!smsReady) {
            smsReady = true;

            try {
                smsService = com.weldatec.messaging.MessageSenderBase.getInstance();

            } catch (ClassNotFoundException e) {
                smsService = null;

            }
        }

        if (!mmsReady) {
            mmsReady = true;

            try {
                mmsSender = com.weldatec.mms.MmsSenderBase.getInstance();

            } catch (ClassNotFoundException e) {
                mmsSender = null;

            }
        }


        // Stored entries load before settings. Anything that builds text fields or forms must wait
        // until loadSettings has run, because those helpers read settings.
        loadRecords(true, this, accounts);
        loadRecords(false, this, contactsVector);

        // Sets the static settings object that createTextField, createForm and updateFonts rely
        // on. With no stored record it holds defaults.
        loadSettings();

        loadQuickReplies(true);
        loadSavedDocuments();

        // If any icon is missing, the icons not yet loaded stay null and the screens must cope
        // without them.
        try {
            foregroundIcon = Image.createImage("/f.png");
            flaggedIcon = Image.createImage("/s.png");
            mailIcon = Image.createImage("/m.png");

        } catch (IOException e) {
        }

        try {
            // getAppProperty returns null when the attribute is absent, so jarSize can be
            // null.
            jarSize = getAppProperty("MIDlet-Jar-Size");

        } catch (Exception e) {
        }

        try {
            platform = System.getProperty("microedition.platform");

        } catch (Exception e) {
        }

        try {
            profiles = System.getProperty("microedition.profiles");

        } catch (Exception e) {
        }

        try {
            configuration = System.getProperty("microedition.configuration");

        } catch (Exception e) {
        }

        try {
            locale = System.getProperty("microedition.locale");

        } catch (Exception e) {
        }

        try {
            encoding = System.getProperty("microedition.encoding");

        } catch (Exception e) {
        }

        try {
            snapshotEncodings = System.getProperty("video.snapshot.encodings");

        } catch (Exception e) {
        }

        // An absent or blank snapshot-encodings property leaves snapshotEncodings null, so null is the only
        // "not supported" value checked for it.
        if (snapshotEncodings != null) {
            snapshotEncodings = snapshotEncodings.trim();

            if ((snapshotEncodings == null) || (snapshotEncodings.length() == 0)) {
                snapshotEncodings = null;
            }
        }

        // The other platform properties are turned from null into empty strings, so later code can
        // concatenate them without null checks.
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

        // The display is fetched last. Static helpers that use display must not run before the
        // constructor finishes.
        display = Display.getDisplay(this);
        updateFonts();

    }


    private static String formatSize(long value) {
        long chars = 0;
        long words = 0;
        String size = null;

        // The comparisons are strict, so exactly 1024 bytes shows as "1024 bytes", not "1 KB".
        if ((value > MB)) {
            words = (value / MB);
            size = ("" + words);
            value -= (words * MB);
        }

        if ((value > KB)) {
            chars = (value / KB);

            if (size != null) {
                // The second part is a whole count of kilobytes, not a decimal fraction. For
                // example, 3 MB + 5 KB + 100 bytes gives "3.5 MB", and 2 MB + 512 KB gives "2.512
                // MB".
                size = (size + "." + chars);

            } else {
                size = ("" + chars);
            }

            value -= (chars * KB);
        }

        // Values of 1024 or less never set size, so they are shown in bytes, for example "100
        // bytes".
        if (size == null) {
            size = (value + " " + ("bytes"));

        } else if (words > 0) {
            size = (size + " MB");

        } else if (chars > 0) {
            size = (size + " KB");
        }

        return size;
    }


    private static void setCurrentItemOrForm(Item i, Form f) {
        try {
            // setCurrentItem throws when the item is not on a screen that can be shown. In that
            // case the whole form is shown instead.
            display.setCurrentItem(i);

        } catch (Exception e) {
            display.setCurrent(f);
        }
    }


    public static TextField createTextField(String label, String text, int maxSize, int constraints) {
        // A TextField throws if its initial text is longer than its maximum size, so over-long
        // text is cut to maxSize characters first.
        if ((text != null) && (text.length() > maxSize)) {
            text = (text.substring(0, maxSize));
        }

        TextField entryField = new TextField(label, text, maxSize, constraints);
        entryField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

        // Only when typingShortcuts is set does the field get the expand command, handled by
        // the MIDlet registered in the constructor.
        if (settings.typingShortcuts) {
            // Lets the user expand shortcuts typed into the field.
            entryField.addCommand(expandCommand);
            entryField.setItemCommandListener(itemCommandHandler);
        }

        return entryField;
    }


    public static Form createForm(String label) {
        Form documentForm = new Form(label);

        // The item-state listener is attached only under the same setting, so forms built while it
        // is off never report item changes.
        if (settings.typingShortcuts) {
            documentForm.setItemStateListener(itemStateHandler);
        }

        return documentForm;
    }


    private static void loadSupportedContentTypes() {
        // Content types are lower-cased before matching, so "IMAGE/GIF" and "image/gif" count
        // alike. A null array or null entries leave both flags unchanged.
        settings.contentTypes = Manager.getSupportedContentTypes("http");

        if (settings.contentTypes != null) {
            for (int j = 0; j < settings.contentTypes.length; j++) {
                if (settings.contentTypes[j] != null) {
                    settings.contentTypes[j] = settings.contentTypes[j].toLowerCase();

                    // GIF support sets gifSupported, and JPEG under either spelling sets
                    // jpegSupported.
                    if (settings.contentTypes[j].startsWith("image/gif")) {
                        settings.gifSupported = true;

                    } else if (settings.contentTypes[j].startsWith("image/jpeg") || settings.contentTypes[j].startsWith("image/jpg")) {
                        settings.jpegSupported = true;
                    }
                }


            }
        }
    }


    /**
     * Either argument may be null. Failures while releasing are ignored so cleanup in a finally
     * block never throws.
     */
    private static void closeRecordResources(RecordEnumeration records, RecordStore store) {
        if (records != null) {
            try {
                records.destroy();
            } catch (Exception e) {
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }


    private void loadSavedDocuments() {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            // The store is opened without creating it, so when no messages were saved the open
            // throws and savedMessages stays empty.
            store = RecordStore.openRecordStore("PicoMailm", false);
            // Records are ordered by this MIDlet's compare method. The enumeration is not kept
            // updated, which is enough for a single pass.
            records = store.enumerateRecords(null, this, false);

            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord(recordId);
                // Each message keeps its record id so it can later be updated or deleted in the
                // store.
                RecordLoader message = new RecordLoader(recordId, data);
                documents.addElement(message);
            }

        } catch (Exception e) {
        } finally {
            closeRecordResources(records, store);
        }
    }


    private void loadSettings() {
        settings = new MailOptions();

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("s", false);

            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            // Reads must mirror saveSettings exactly. Any exception, such as a missing store or a
            // record from a shorter layout, stops reading there. Fields already read keep their
            // stored values and the rest keep the MailOptions defaults.
            settings.lockPassword = stream.readUTF();
            // Skips the placeholder byte that saveSettings writes as zero.
            stream.readByte();
            settings.portIndex = stream.readByte();
            settings.maxMessageSize = stream.readInt();
            settings.totalBytesTransferred = stream.readLong();
            settings.resetTime = stream.readLong();
            settings.counterMonth = stream.readInt();
            settings.bytesTransferred = stream.readLong();
            settings.sessionId = stream.readUTF();
            settings.setupFlags = stream.readInt();
            settings.displayFlags = stream.readInt();
            // selectedCount is the number of selected ids that follow; zero means none are stored and
            // selectedIds stays null.
            settings.selectedCount = stream.readInt();

            if (settings.selectedCount == 0) {
                settings.selectedIds = null;

            } else {
                settings.selectedIds = new int[settings.selectedCount];

                for (int j = 0; j < settings.selectedCount; j++) {
                    settings.selectedIds[j] = stream.readInt();
                }
            }

            settings.identifyAsFirefox = stream.readBoolean();
            settings.cookiesEnabled = stream.readBoolean();
            settings.topBottomControls = stream.readBoolean();
            settings.maxChars = stream.readInt();
            settings.smsEncoding = stream.readUTF();
            settings.captureAsImage = stream.readBoolean();
            settings.savedMessagesEnabled = stream.readBoolean();
            settings.savedMessagesLimit = stream.readInt();
            settings.ignoreSelectKey = stream.readBoolean();
            settings.saveFormData = stream.readBoolean();
            settings.fontSize = stream.readInt();
            smsSentTotal = stream.readLong();
            smsSentMonth = stream.readLong();
            mmsSentTotal = stream.readLong();
            mmsSentMonth = stream.readLong();
            settings.showAnimatedGifs = stream.readBoolean();
            settings.linkSetsEnabled = stream.readBoolean();
            settings.linkSetSize = stream.readInt();
            settings.sendAnonymously = stream.readBoolean();
            settings.readNotification = stream.readBoolean();
            settings.caseSensitiveSearch = stream.readBoolean();
            settings.typingShortcuts = stream.readBoolean();

        } catch (Exception e) {
        } finally {
            closeRecordResources(null, store);
            // Runs in finally so the supported-type flags are set even when no settings were
            // stored. It also overrides any stored gifSupported and jpegSupported values.
            loadSupportedContentTypes();
        }

        Date now = new Date();
        Calendar calendar = Calendar.getInstance ();
        calendar.setTime (now);

        // Calendar months run from 0 (January) to 11. counterMonth holds the month of the last
        // reset.
        int month = calendar.get (Calendar.MONTH);

        // A new month resets the monthly counters.
        if (month != settings.counterMonth) {
            settings.counterMonth = month;
            settings.bytesTransferred = 0;
            smsSentMonth = 0;
            mmsSentMonth = 0;
            saveSettings();
        }
    }


    private static void updateFonts() {
        int style = Font.STYLE_PLAIN;
        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;

        // fontSize picks the font size: 0 small, 1 medium, 2 large. Any other value falls back to
        // medium.
        if (settings.fontSize == 0) {
            size = Font.SIZE_SMALL;

        } else if (settings.fontSize == 1) {
            size = Font.SIZE_MEDIUM;

        } else if (settings.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }

        listFont = Font.getFont(face, style, size);
        // The width of a space is kept in charWidth as the per-character unit for the current list
        // font.
        charWidth = listFont.charWidth(' ');

        // The bold and italic variants reuse the face of the font actually returned, which may
        // differ from the one requested.
        boldFont = Font.getFont(listFont.getFace(), Font.STYLE_BOLD, size);
        italicFont = Font.getFont(listFont.getFace(), Font.STYLE_ITALIC, size);
        boldItalicFont = Font.getFont(listFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
    }


    public static void saveSettings() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);
        boolean encoded = true;

        try {
            // The field order here must match loadSettings read for read. Adding, removing or
            // reordering a field here without doing the same there shifts every later value.
            stream.writeUTF(settings.lockPassword);
            // A fixed zero byte keeps the slot that loadSettings reads and discards, so both sides
            // stay aligned.
            stream.writeByte(0);
            stream.writeByte(settings.portIndex);
            stream.writeInt(settings.maxMessageSize);
            stream.writeLong(settings.totalBytesTransferred);
            stream.writeLong(settings.resetTime);
            stream.writeInt(settings.counterMonth);
            stream.writeLong(settings.bytesTransferred);
            stream.writeUTF(settings.sessionId);
            stream.writeInt(settings.setupFlags);
            stream.writeInt(settings.displayFlags);
            // The count is written first so loadSettings knows how many ids follow. It must equal
            // selectedIds.length when positive, or the loop below reads past the array.
            stream.writeInt(settings.selectedCount);

            if (settings.selectedCount > 0) {
                for (int index = 0; index < settings.selectedCount; index++) {
                    stream.writeInt(settings.selectedIds[index]);
                }
            }

            stream.writeBoolean(settings.identifyAsFirefox);
            stream.writeBoolean(settings.cookiesEnabled);
            stream.writeBoolean(settings.topBottomControls);
            stream.writeInt(settings.maxChars);
            stream.writeUTF(settings.smsEncoding);
            stream.writeBoolean(settings.captureAsImage);
            stream.writeBoolean(settings.savedMessagesEnabled);
            stream.writeInt(settings.savedMessagesLimit);
            stream.writeBoolean(settings.ignoreSelectKey);
            stream.writeBoolean(settings.saveFormData);
            stream.writeInt(settings.fontSize);
            stream.writeLong(smsSentTotal);
            stream.writeLong(smsSentMonth);
            stream.writeLong(mmsSentTotal);
            stream.writeLong(mmsSentMonth);
            stream.writeBoolean(settings.showAnimatedGifs);
            stream.writeBoolean(settings.linkSetsEnabled);
            stream.writeInt(settings.linkSetSize);
            stream.writeBoolean(settings.sendAnonymously);
            stream.writeBoolean(settings.readNotification);
            stream.writeBoolean(settings.caseSensitiveSearch);
            stream.writeBoolean(settings.typingShortcuts);
            stream.flush();

        } catch (IOException e) {
            encoded = false;
        }

        // If encoding failed partway, nothing is written, so the stored record is never replaced
        // by a truncated one.
        if (encoded) {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("s", true);

                byte[] buffer = data.toByteArray();

                // Settings always live in record 1. On the first save into a freshly created store
                // that id does not exist yet, so setRecord fails and addRecord creates it. In an
                // empty store the first added record gets id 1.
                try {
                    store.setRecord(1, buffer, 0, buffer.length);
                } catch (InvalidRecordIDException e) {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } catch (RecordStoreException e) {
            } finally {
                closeRecordResources(null, store);
            }
        }

        // Fonts are rebuilt after every save, so a changed fontSize takes effect without
        // a restart.
        updateFonts();

    }



    private void loadQuickReplies(boolean firstCall) {
        this.quickReplies = new Vector();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // The store is opened without create, so a missing store lands in the not-found branch
            // rather than making an empty store.
            enumeration = (store = RecordStore.openRecordStore("PicoMaily", false)).enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                NamedValue reply = new NamedValue();
                reply.id = enumeration.nextRecordId();
                // Each record holds two UTF strings in order: the short key, then the reply text.
                byte[] bytes = store.getRecord(reply.id);
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));
                reply.key = is.readUTF();
                reply.value = is.readUTF();
                this.quickReplies.addElement(reply);
            }
            return;
        } catch (RecordStoreNotFoundException ex) {
            // No store yet: seed it with default replies and load again
            if (firstCall) {
                // An id of -1 appears to ask for a new record rather than an overwrite; the three
                // defaults are written before the store is read again.
                saveQuickReply(-1, "omw", "On my way");
                saveQuickReply(-1, "lu", "Love you");
                saveQuickReply(-1, "bts", "Be there soon");
                // Passing false stops the recursion: if the store still cannot be opened, the
                // second call returns with the list empty instead of seeding again.
                this.loadQuickReplies(false);
            }
            return;
        } catch (Exception ex) {
            ;
        } finally {
            closeRecordResources(enumeration, store);
        }

    }

    /**
     * Reads every record of store "a" (accounts) or "c" (contacts) into out, ordered by
     * comparator. The field order here must match saveRecord exactly, or every later field is read
     * from the wrong offset.
     */
    private static void loadRecords(boolean isAccountType, RecordComparator comparator, Vector out) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        String storeName;
        if (isAccountType) {
            storeName = "a";
        } else {
            storeName = "c";
        }

        try {
            enumeration = (store = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, comparator, false);

            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                byte[] bytes = store.getRecord(id);
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));
                EmailAddress entry;
                if (isAccountType) {
                    entry = new ServerSettings();
                } else {
                    entry = new EmailAddress();
                }

                entry.recordId = id;
                entry.name = is.readUTF();
                entry.address = is.readUTF();
                if (isAccountType) {
                    ServerSettings account = (ServerSettings) entry;
                    account.popImapProtocol = is.readByte();
                    account.popImapServer = is.readUTF();
                    account.popImapPort = is.readInt();
                    account.password = is.readUTF();
                    account.smtpProtocol = is.readByte();
                    account.smtpServer = is.readUTF();
                    account.smtpPort = is.readInt();
                    account.smtpUsername = is.readUTF();
                    account.smtpPassword = is.readUTF();
                    account.emailSignature = is.readUTF();
                    account.sendFormat = is.readByte();
                    account.bccSelf = is.readByte();
                    account.folder = is.readUTF();
                    account.folderView = is.readByte();
                    account.spamFilter = is.readByte();
                    account.messagesPerDisplay = is.readInt();
                    account.headerFlags = is.readInt();
                    account.previewChars = is.readInt();
                    account.loadImages = is.readBoolean();
                    account.imageQuality = is.readByte();

                    // Older records may end before these fields
                    try {
                        account.username = is.readUTF();
                    } catch (Exception ex) {
                        account.username = entry.address;
                    }

                    try {
                        account.sendEncoding = is.readUTF();
                    } catch (Exception ex) {
                        ;
                    }
                } else {
                    // Contact records may lack group and order; a short record keeps whatever
                    // defaults the entry was built with.
                    try {
                        entry.group = is.readUTF();
                        entry.order = is.readInt();
                    } catch (Exception ex) {
                        ;
                    }
                }

                out.addElement(entry);
            }
        } catch (Exception ex) {
            return;
        } finally {
            closeRecordResources(enumeration, store);
        }

    }

    /**
     * Resuming from pause restores the screen saved in pauseApp instead of rebuilding the menu.
     */
    public void startApp() {
        if (this.savedDisplay != null) {
            Display.getDisplay(this).setCurrent(this.savedDisplay);
            return;
        }

        // Bit 0 of setupFlags marks that the one-time font probe has run, so the probe happens
        // once per install; the result is persisted by saveSettings.
        if ((settings.setupFlags & 1) == 0) {
            settings.setupFlags |= 1;

            // Probe whether the device supports fonts on list elements
            try {
                List banner = new List("", List.IMPLICIT);
                display.setCurrent(banner);
                banner.setFont(banner.append("", null), listFont);
                banner.append("", null);
            } catch (IndexOutOfBoundsException ex) {
                settings.displayFlags |= 1;
            }

            saveSettings();
        }

        this.mainMenu = new List("PicoMail 2.3", List.IMPLICIT);
        this.checkMailIndex = this.mainMenu.append("Receive", null);
        this.newMessageIndex = this.mainMenu.append("Send", null);
        this.settingsIndex = this.mainMenu.append("Settings", null);
        this.contactsIndex = this.mainMenu.append("Contacts", null);
        this.accountsIndex = this.mainMenu.append("Accounts", null);
        this.draftsIndex = this.mainMenu.append("Drafts", null);
        this.savedMsgsIndex = this.mainMenu.append("Saved Msgs", null);
        this.searchIndex = this.mainMenu.append("Search", null);
        // "My Files" exists only when fileAccess is present; myFilesIndex is set to -1
        // otherwise so no selected index ever matches it.
        if (fileAccess != null) {
            this.myFilesIndex = this.mainMenu.append("My Files", null);
        } else {
            this.myFilesIndex = -1;
        }

        this.statisticsIndex = this.mainMenu.append("Statistics", null);
        this.usersGuideIndex = this.mainMenu.append("Users Guide", null);
        this.aboutIndex = this.mainMenu.append("About", null);
        this.tellAFriendIndex = this.mainMenu.append("Tell A Friend", null);
        this.supportIndex = this.mainMenu.append(format("Support %1", "PicoMail"), null);
        this.privacyIndex = this.mainMenu.append("Privacy", null);
        this.mainMenu.addCommand(selectCommand);
        this.mainMenu.addCommand(exitCommand);
        this.mainMenu.setCommandListener(this);
        // A non-empty lockPassword locks the application: the password form is shown first and
        // the main menu only after it.
        if (settings.lockPassword != null && settings.lockPassword.length() != 0) {
            this.lockForm = createForm("PicoMail Locked");
            this.lockForm.append(createTextField("PicoMail password: ", null, 32, TextField.PASSWORD));
            this.lockForm.addCommand(exitCommand);
            this.lockForm.addCommand(okCommand);
            this.lockForm.setCommandListener(this);
            display.setCurrent(this.lockForm);
            return;
        }

        display.setCurrent(this.mainMenu);
    }

    public void pauseApp() {
        // Remembered so startApp can return to the same screen after a pause.
        this.savedDisplay = Display.getDisplay(this).getCurrent();
    }

    private static void shutdown() {
        saveSettings();
    }

    public void destroyApp(boolean unconditional) {
        saveSettings();
    }

    private void showContactList() {
        if (this.contactList == null) {
            this.contactList = new List(this.activeTitle, List.IMPLICIT);
        } else {
            this.contactList.deleteAll();
        }

        for (int i = 0; i < this.activeEntries.size(); ++i) {
            EmailAddress entry = (EmailAddress) this.activeEntries.elementAt(i);
            this.contactList.append(entry.format(), null);
        }

        this.contactList.addCommand(backCommand);
        this.contactList.addCommand(cmdEdit);
        // Accounts and contacts share this list; the add command and the phone, SMS and import
        // commands depend on which vector is active, compared by identity.
        if (this.activeEntries == this.accounts) {
            addCommand = newAccountCommand;
        } else {
            addCommand = newContactCommand;
            this.contactList.addCommand(cmdPhone);
            if (smsService != null || mmsSender != null) {
                this.contactList.addCommand(cmdSendSms);
            }
        }

        this.contactList.addCommand(addCommand);
        this.contactList.addCommand(cmdDelete);
        if (phoneContacts != null && this.activeEntries == this.contactsVector) {
            this.contactList.addCommand(cmdImport);
        }

        this.contactList.setCommandListener(this);
    }

    /**
     * The flags are kept on this object as well as passed to the worker, so later steps can see
     * how the current request was started.
     */
    private void startWorker(byte cmd, boolean dataMode, boolean loadImages, byte imageQuality, boolean logEnabled) {
        this.loadImages = loadImages;
        this.imageQuality = imageQuality;
        this.logEnabled = logEnabled;
        this.worker = new ServerRequest(display, this, cmd, dataMode, loadImages, imageQuality, logEnabled, this.pageUrl, this.zoomImage);
    }

    private void sendText(String data) {
        this.worker.writeString(data);
    }

    private void sendFlag(boolean value) {
        this.worker.writeBoolean(value);
    }

    /**
     * Null and empty both go out as an empty string, so the stream always gets a string field.
     */
    private void sendField(String data) {
        if (data != null && data.length() != 0) {
            this.sendText(data);
        } else {
            this.sendText("");
        }

    }

    private void sendByte(byte value) {
        this.worker.writeByte(value);
    }

    private void sendInt(int value) {
        this.worker.writeInt(value);
    }

    /**
     * Reads come from contentStream when it is set, and from the worker's connection otherwise;
     * failures are rethrown unchecked.
     */
    private String readString() {
        try {
            return this.contentStream != null ? this.contentStream.readUTF() : this.worker.readString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private int readInt() {
        try {
            return this.contentStream != null ? this.contentStream.readInt() : this.worker.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private byte[] readBytes(int count) {
        try {
            if (this.contentStream != null) {
                byte[] out = new byte[count];
                this.contentStream.readFully(out, 0, count);
                return out;
            } else {
                return this.worker.readBytes(count);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private boolean readBoolean() {
        try {
            return this.contentStream != null ? this.contentStream.readBoolean() : this.worker.readBoolean();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unlike the other readers, this one lets IOException reach the caller.
     */
    private byte readByte() throws IOException {
        return this.contentStream != null ? this.contentStream.readByte() : this.worker.readByte();
    }

    /**
     * Kinds 2 and 3 carry extra folder and folder view fields. The folder choice and field are added
     * only when switching into those kinds and removed when leaving them; lastTypeIndex prevents
     * adding them twice.
     */
    private void updateTypeOptions() {
        int selected = this.popProtocol.getSelectedIndex();
        ServerSettings cc = (ServerSettings) this.selectedItem;
        boolean remove = false;
        boolean add = false;
        if (selected != 2 && selected != 3) {
            remove = true;
        } else if (this.lastTypeIndex != 2 && this.lastTypeIndex != 3) {
            add = true;
        }

        if (remove) {
            if (this.folderIndex != -1) {
                this.popSettingsForm.delete(this.folderIndex);
                this.folderIndex = -1;
                // The folder field is always the last item appended, so deleting the last item
                // removes it.
                this.popSettingsForm.delete(this.popSettingsForm.size() - 1);
            }
        } else if (add) {
            this.folderChoice.setSelectedIndex(cc.folderView, true);
            this.folderIndex = this.popSettingsForm.append(this.folderChoice);
            this.popSettingsForm.append(this.folderField);
        }

        this.lastTypeIndex = selected;
    }

    /**
     * Writes fields in the same order loadRecords reads them. Any IOException skips the store
     * write, so a partial record is never saved.
     */
    private void saveRecord(EmailAddress entry) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        boolean success = true;

        try {
            dos.writeUTF(entry.name);
            dos.writeUTF(entry.address);
            if (this.activeEntries == this.accounts) {
                ServerSettings cc = (ServerSettings) entry;
                dos.writeByte(cc.popImapProtocol);
                dos.writeUTF(cc.popImapServer);
                dos.writeInt(cc.popImapPort);
                dos.writeUTF(cc.password);
                dos.writeByte(cc.smtpProtocol);
                dos.writeUTF(cc.smtpServer);
                dos.writeInt(cc.smtpPort);
                // For a new account saved without the SMTP form, the SMTP username copies the
                // address and the SMTP password copies the password.
                if (this.editorCommand == newAccountCommand && this.smtpSettingsForm == null) {
                    cc.smtpUsername = new String(cc.address);
                }

                dos.writeUTF(cc.smtpUsername);
                if (this.editorCommand == newAccountCommand && this.smtpSettingsForm == null) {
                    cc.smtpPassword = new String(cc.password);
                }

                dos.writeUTF(cc.smtpPassword);
                dos.writeUTF(cc.emailSignature);
                dos.writeByte(cc.sendFormat);
                dos.writeByte(cc.bccSelf);
                dos.writeUTF(cc.folder);
                dos.writeByte(cc.folderView);
                dos.writeByte(cc.spamFilter);
                dos.writeInt(cc.messagesPerDisplay);
                dos.writeInt(cc.headerFlags);
                dos.writeInt(cc.previewChars);
                dos.writeBoolean(cc.loadImages);
                dos.writeByte(cc.imageQuality);
                dos.writeUTF(cc.username);
                dos.writeUTF(cc.sendEncoding);
            } else {
                dos.writeUTF(entry.group);
                dos.writeInt(entry.order);
            }
        } catch (IOException ex) {
            success = false;
        }

        if (success) {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(this.activeStore, true);
                byte[] bytes = os.toByteArray();
                // A recordId of -1 means the entry is not yet stored; addRecord sets the id so the
                // next save overwrites it.
                if (entry.recordId != -1) {
                    store.setRecord(entry.recordId, bytes, 0, bytes.length);
                } else {
                    entry.recordId = store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception ex) {
                return;
            } finally {
                closeRecordResources(null, store);
            }
        }

    }

    private void showEditForm(Displayable previousDisplay, Displayable nextDisplay) {
        this.previousDisplay = previousDisplay;
        this.nextDisplay = nextDisplay;
        boolean isAccountEntry = this.activeEntries == this.accounts;
        EmailAddress entry = (EmailAddress) this.selectedItem;
        String prompt;
        if (isAccountEntry) {
            if (this.editorCommand == cmdEdit) {
                prompt = "Edit Account";
            } else {
                prompt = "New Account";
            }
        } else if (this.editorCommand == cmdEdit) {
            prompt = "Edit Contact";
        } else {
            prompt = "New Contact";
        }

        this.accountForm = createForm(prompt);
        if (!isAccountEntry) {
            String initial = null;
            if (this.editorCommand == cmdEdit) {
                initial = entry.name;
            }

            // Contacts get a name field; accounts start with the address, so form item indexes
            // differ between the two kinds.
            this.accountForm.append(createTextField("Display name: ", initial, 128, TextField.ANY));
        }

        String initial = null;
        if (this.editorCommand == cmdEdit) {
            initial = entry.address;
        }

        this.accountForm.append(createTextField("Email address: ", initial, 128, TextField.EMAILADDR));
        if (isAccountEntry) {
            if (this.editorCommand == cmdEdit) {
                // A new account has no password field on this form.
                this.accountForm.append(createTextField("Email password: ", ((ServerSettings) entry).password, 128, TextField.PASSWORD));
            }
        } else {
            initial = null;
            if (this.editorCommand == cmdEdit) {
                initial = entry.group;
            }

            this.accountForm.append(createTextField("Phone number: ", initial, 128, TextField.PHONENUMBER));
        }

        this.accountForm.addCommand(cancelCommand);
        this.accountForm.addCommand(saveCommand);
        if (this.editorCommand == cmdEdit && isAccountEntry) {
            this.accountForm.addCommand(advancedCommand);
        }

        this.accountForm.setCommandListener(this);
        display.setCurrent(this.accountForm);
    }

    /**
     * Writes one account's connection fields to the worker. Folder and folder view are sent only for
     * kinds 2 and 3, so the receiver must apply the same rule to stay aligned.
     */
    private void sendAccount(int index) {
        ServerSettings cc = (ServerSettings) this.accounts.elementAt(index);
        this.sendInt(index);
        this.sendText(cc.address);
        this.sendByte(cc.popImapProtocol);
        this.sendText(cc.popImapServer);
        this.sendInt(cc.popImapPort);
        this.sendText(cc.password);
        if (cc.popImapProtocol == 2 || cc.popImapProtocol == 3) {
            this.sendText(cc.folder);
            this.sendByte(cc.folderView);
        }

        this.sendByte(cc.spamFilter);
        this.sendInt(cc.messagesPerDisplay);
        this.sendInt(cc.previewChars);
        this.sendText(cc.username);
    }

    /**
     * Closes the connection and then waits for the worker thread to end; an interrupt ends the
     * wait early.
     */
    private void stopWorker() {
        if (this.worker != null) {
            this.worker.closeConnection(true);

            try {
                ((Thread) this.worker).join();
            } catch (InterruptedException ex) {
                ;
            }

        }

    }

    private ScreenState currentView() {
        return (ScreenState) this.listViews.lastElement();
    }

    private List currentList() {
        ScreenState view = this.currentView();
        return view.list;
    }

    private Vector currentItems() {
        ScreenState view = this.currentView();
        return view.items;
    }

    /**
     * An index of -1 means use the current list's selection; the result is null only when the top
     * view has no list.
     */
    private MessageSummary currentItem(int selectedIndex) {
        if (selectedIndex == -1) {
            List list = this.currentList();
            if (list == null) {
                return null;
            }

            selectedIndex = list.getSelectedIndex();
        }

        Vector items = this.currentItems();
        MessageSummary item = (MessageSummary) items.elementAt(selectedIndex);
        return item;
    }

    /**
     * Counts runs of entries by index: consecutive entries with the same index count once. Entries
     * with flag -1 count only when includeAll is set. Example: indexes 3,3,5 with flags 0,0,-1
     * give 1, or 2 with includeAll.
     */
    private static int countSelected(Vector items, boolean includeAll) {
        int count = 0;
        int previousIndex = -1;
        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                MessageSummary entry = (MessageSummary) items.elementAt(i);
                if ((entry.messageNumber != -1 || entry.messageNumber == -1 && includeAll) && previousIndex != entry.index) {
                    ++count;
                    previousIndex = entry.index;
                }
            }
        }

        return count;
    }

    //发送搜索请求
    private void sendSearch() {
        this.startWorker((byte) 8, true, false, (byte) 0, false);
        //发送搜索关键词
        this.sendText(((TextField) this.searchForm.get(0)).getString().trim());
        ChoiceGroup choice = (ChoiceGroup) this.searchForm.get(1);
        this.sendFlag(choice.isSelected(0));
        this.sendFlag(choice.isSelected(1));
        this.sendFlag(choice.isSelected(2));
        this.sendFlag(choice.isSelected(3));
        this.sendFlag(choice.isSelected(4));
        //若账号列表不存在，只发送第一个账号
        if (this.accountPickerList == null) {
            accountSelected = false;
            this.sendInt(1);
            this.sendAccount(0);
        } else {
            // The count is written before the accounts, and the accounts follow in list order.
            boolean[] selectedFlags = new boolean[this.accountPickerList.size()];
            int count = this.accountPickerList.getSelectedFlags(selectedFlags);
            // accountSelected is true only when more than one account is searched.
            if (count > 1) {
                accountSelected = true;
            } else {
                accountSelected = false;
            }
            this.sendInt(count);
            for (int i = 0; i < this.accountPickerList.size(); ++i) {
                if (selectedFlags[i]) {
                    this.sendAccount(i);
                }
            }
        }
        PicoMail self = this;
        ((Thread) self.worker).start();
    }

    /**
     * Clears selection and mode, saves the settings and the current account, then reloads accounts
     * so the list shows stored values.
     */
    private void returnToMain() {
        settings.selectedIds = null;
        settings.selectedCount = 0;
        saveSettings();
        this.saveRecord(this.currentSettings);
        this.accounts.removeAllElements();
        loadRecords(true, this, this.accounts);
        display.setCurrent(this.mainMenu);
    }

    private static EmailAddress findMatchingContact(EmailAddress item, Vector items) {
        if (item != null && items != null) {
            boolean hasAddress;
            if (item.address != null && item.address.length() != 0) {
                hasAddress = true;
            } else {
                hasAddress = false;
            }

            boolean hasGroup;
            if (item.group != null && item.group.length() != 0) {
                hasGroup = true;
            } else {
                hasGroup = false;
            }

            boolean hasName;
            if (item.name != null && item.name.length() != 0) {
                hasName = true;
            } else {
                hasName = false;
            }

            if (hasAddress || hasGroup || hasName) {
                int count = items.size();

                for (int i = 0; i < count; ++i) {
                    EmailAddress compare = (EmailAddress) items.elementAt(i);
                    boolean equalName = false;
                    boolean equalGroup = false;
                    boolean equalAddress = false;
                    if (hasAddress && item.address.equals(compare.address)) {
                        equalAddress = true;
                    }

                    if (hasGroup && item.group.equals(compare.group)) {
                        equalGroup = true;
                    }

                    if (hasName && item.name.equals(compare.name)) {
                        equalName = true;
                    }

                    // Address and group must both match when both are set; a single present field
                    // must match alone. The name is used only when neither address nor group is
                    // present.
                    if (hasAddress && hasGroup && equalAddress && equalGroup || hasAddress && equalAddress && !hasGroup || hasGroup && equalGroup && !hasAddress || hasName && equalName && !hasGroup && !hasAddress) {
                        return compare;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private void fillContactList(List list, Vector items, Vector selectedItems, boolean withPhone, boolean withAddress) {
        for (int i = 0; i < items.size(); ++i) {
            EmailAddress item = (EmailAddress) items.elementAt(i);
            // Entries with neither an address nor a group are never listed. The withPhone filter
            // keeps entries with a group (the phone part) and withAddress those with an address.
            if ((!withPhone || item.group != null && item.group.length() != 0) && (!withAddress || item.address != null && item.address.length() != 0) && ((item.address != null && item.address.length() != 0 || item.group != null && item.group.length() != 0))) {
                int row = list.append(item.format(), null);
                EmailAddress matchedItem = findMatchingContact(item, selectedItems);
                if (matchedItem != null) {
                    list.setSelectedIndex(row, true);
                }
            }
        }

    }

    /**
     * Moves selected labels above unselected ones, one per call, with a recursive call after each
     * move. Icons are dropped and the labels are reinserted as selected.
     */
    private void moveSelectedToTop(List list) {
        if (list != null) {
            int itemCount = list.size();
            if (itemCount > 0) {
                boolean[] flags = new boolean[itemCount];
                int selectedCount = -1;

                try {
                    selectedCount = list.getSelectedFlags(flags);
                } catch (Exception ex) {
                    ;
                }

                if (selectedCount > 0) {
                    int firstUnselectedIndex;
                    // This skips the selected items already at the top.
                    for (firstUnselectedIndex = 0; firstUnselectedIndex < itemCount && flags[firstUnselectedIndex]; ++firstUnselectedIndex) {
                        ;
                    }

                    for (; firstUnselectedIndex < itemCount; ++firstUnselectedIndex) {
                        if (flags[firstUnselectedIndex]) {
                            String selectedLabel = list.getString(firstUnselectedIndex);
                            list.delete(firstUnselectedIndex);
                            list.insert(0, selectedLabel, null);
                            list.setSelectedIndex(0, true);
                            this.moveSelectedToTop(list);
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Saves selected labels instead of indexes, so the selection survives the list being reordered
     * or rebuilt.
     */
    private void saveSelection(List list) {
        this.selectedNames = null;
        if (list != null) {
            int itemCount = list.size();
            if (itemCount > 0) {
                boolean[] flags = new boolean[itemCount];
                int selectedCount = list.getSelectedFlags(flags);
                if (selectedCount > 0) {
                    this.selectedNames = new Vector();
                    int selectedAdded = 0;

                    for (int i = 0; i < itemCount && selectedAdded < selectedCount; ++i) {
                        if (flags[i]) {
                            String label = list.getString(i);
                            this.selectedNames.addElement(label);
                            ++selectedAdded;
                        }
                    }
                }

            }
        }
    }

    private void restoreSelection(List list) {
        if (list != null) {
            int itemCount = list.size();
            if (itemCount > 0 && this.selectedNames != null && this.selectedNames.size() > 0) {
                int i = 0;
                for (; i < itemCount && this.selectedNames.size() > 0; ++i) {
                    String text = list.getString(i);
                    int namesCount = this.selectedNames.size();

                    int matchedIndex;
                    // Each saved name is used once, so duplicate labels select as many items as
                    // were saved.
                    for (matchedIndex = 0; matchedIndex < namesCount && (text == null || !text.equals((String) this.selectedNames.elementAt(matchedIndex))); ++matchedIndex) {
                        ;
                    }

                    boolean selectItem = false;
                    if (matchedIndex < namesCount) {
                        selectItem = true;
                        this.selectedNames.removeElementAt(matchedIndex);
                    }

                    list.setSelectedIndex(i, selectItem);
                }

                // Deselect whatever remains once all saved names are matched
                while (i < itemCount) {
                    list.setSelectedIndex(i++, false);
                }

            }
        }
    }

    private List buildRecipientList(List list, Vector selected, String title, boolean single, boolean needPhone, boolean needAddress)
    {
        boolean created = false;
        // The list is built only on the first call, and its mode and flags are fixed then. Later
        // calls reuse it, so flags passed on later calls are ignored.
        if(list == null)
        {
            created = true;
            singlePick = single;
            phoneNeeded = needPhone;
            addressNeeded = needAddress;
            // A list built with single set is exclusive and allows just one
            // recipient. Select all and Unselect all are added only in multiple mode.
            list = new List(title, single ? Choice.EXCLUSIVE : Choice.MULTIPLE);
            list.addCommand(newContactCommand);
            if(!singlePick)
            {
                list.addCommand(selectAllCommand);
                list.addCommand(unselectAllCommand);
            }
            list.addCommand(mostPopularCommand);
            list.addCommand(alphaCommand);
            list.addCommand(numericCommand);
            list.addCommand(cancelCommand);
            list.addCommand(okCommand);
            list.setCommandListener(this);
            fillContactList(list, contactsVector, selected, phoneNeeded, addressNeeded);
        }
        saveSelection(list);
        Displayable displayable = display.getCurrent();
        // The compose screen the picker was opened from is remembered so the picker can return to
        // it. Other screens leave homeScreen unchanged.
        if(displayable == subjectForm || displayable == bodyBox)
            homeScreen = displayable;
        if(title != null)
            moveSelectedToTop(list);
        // A list that was just created is not shown. setComposeFields builds all three lists before
        // the user opens any of them.
        if(!created)
            display.setCurrent(list);
        return list;
    }

    private void updateToList()
    {
        toRecipientList = buildRecipientList(toRecipientList, toRecipients, "To", false, false, false);
    }

    private void updateCcList()
    {
        ccRecipientList = buildRecipientList(ccRecipientList, ccRecipients, "Cc", false, false, false);
    }

    private void updateBccList()
    {
        bccRecipientList = buildRecipientList(bccRecipientList, bccRecipients, "Bcc", false, false, false);
    }

    private void updateFromList()
    {
        // The account list is not stored back, and null is passed as the title, so no reordering
        // to the top is done for it.
        buildRecipientList(fromList, null, null, false, false, false);
    }

    private static int countSelected(List list)
    {
        // A null or empty list counts as zero selected. A failure while reading flags also counts
        // as zero, not as an error.
        if(list == null)
            return 0;
        int i = list.size();
        if(i == 0)
            return 0;
        boolean flags[] = new boolean[i];
        try
        {
            return list.getSelectedFlags(flags);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    private static boolean isTextBoxEmpty(TextBox box)
    {
        return box == null || box.size() == 0;
    }

    private boolean isSubjectEmpty()
    {
        return subjectForm == null || ((TextField)subjectForm.get(0)).size() == 0;
    }

    private static boolean canReceiveMessage(EmailAddress contact)
    {
        boolean can = false;
        // When mmsSender is null, only a non-empty group together with an smsService counts.
        // Otherwise a group, or a non-empty address, is enough.
        if(mmsSender == null)
        {
            if(smsService != null && contact.group != null && contact.group.length() != 0)
                can = true;
        }
        else
        {
            if(contact.group == null || contact.group.length() == 0)
            {
                if(contact.address != null && contact.address.length() != 0)
                    can = true;
            } else
            {
                can = true;
            }
            if(smsService != null && contact.group != null && contact.group.length() != 0)
                can = true;
        }
        return can;
    }

    private boolean appendSelectedItems(String label, List list, StringBuffer text)
    {
        boolean allValid = true;
        if(label != null)
        {
            text.append((new StringBuffer()).append(label).append("\n").toString());
        }
        int i = list.size();
        boolean flags[] = new boolean[i];
        list.getSelectedFlags(flags);
        for(int j = 0; j < i; j++)
            if(flags[j])
            {
                EmailAddress address = new EmailAddress(list.getString(j));
                boolean valid;
                // The entry is checked with canReceiveMessage only while the compose home screen is
                // smsForm. An entry that fails is unselected in the list itself, and the
                // method returns false.
                if(homeScreen == smsForm)
                    valid = canReceiveMessage(address);
                else
                    valid = true;
                if(!valid)
                {
                    allValid = false;
                    list.setSelectedIndex(j, false);
                } else
                {
                    text.append((new StringBuffer()).append(" ").append(address.format()).append("\n").toString());
                }
            }

        return allValid;
    }

    private void showPreview()
    {
        homeScreen = display.getCurrent();
        // With no account list, for example on a reply, accountIndex picks the account. It must be
        // a valid index into accounts.
        int i = fromList == null ? accountIndex : fromList.getSelectedIndex();
        ServerSettings account = (ServerSettings)accounts.elementAt(i);
        // The selected account needs an outgoing host and a positive port before a preview is
        // built. If not, an alert is shown and nothing changes.
        if(account.smtpServer == null || account.smtpServer.length() == 0 || account.smtpPort <= 0)
        {
            showAlert((byte)113, (byte)3, "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.");
            return;
        }
        // At least one of To, Cc or Bcc must have a selection. A list that was never built counts
        // as empty.
        if(countSelected(toRecipientList) == 0 && countSelected(ccRecipientList) == 0 && countSelected(bccRecipientList) == 0)
        {
            showAlert((byte)110, (byte)3, "No message recipients have been selected. Select 'To' to select a message recipient.");
            return;
        }
        StringBuffer text = new StringBuffer();
        sendForm = createForm("Preview");
        if(countSelected(fromList) > 0)
        {
            appendSelectedItems("From: ", fromList, text);
            text.append("\n");
        }
        if(countSelected(toRecipientList) > 0)
        {
            appendSelectedItems("To: ", toRecipientList, text);
            text.append("\n");
        }
        if(countSelected(ccRecipientList) > 0)
        {
            appendSelectedItems("Cc: ", ccRecipientList, text);
            text.append("\n");
        }
        if(countSelected(bccRecipientList) > 0)
        {
            appendSelectedItems("Bcc: ", bccRecipientList, text);
            text.append("\n");
        }
        if(attachedFilesList != null && attachedFilesList.size() > 0)
        {
            text.append("Attachments:\n");
            for(int j = 0; j < attachedFilesList.size(); j++)
                text.append((new StringBuffer()).append(" ").append(attachedFilesList.getString(j)).append("\n").toString());

            text.append("\n");
        }
        if(!isSubjectEmpty())
        {
            text.append((new StringBuffer()).append("Subject: ").append("\n").toString());
            text.append((new StringBuffer()).append(" ").append(((TextField)subjectForm.get(0)).getString()).append("\n").toString());
            text.append("\n");
        }
        // The index is looked up again in the same way. The emailSignature it gives is appended after
        // the body as a signature.
        i = fromList == null ? accountIndex : fromList.getSelectedIndex();
        ServerSettings sender = (ServerSettings)accounts.elementAt(i);
        String signature = sender.emailSignature;
        if(!isTextBoxEmpty(bodyBox))
        {
            text.append((new StringBuffer()).append("Msg Body: ").append("\n").toString());
            text.append((new StringBuffer()).append(" ").append(bodyBox.getString()).append("\n").toString());
        } else
        {
            text.append("Msg Body: \n");
        }
        if(signature != null && signature.length() != 0)
            text.append(signature);
        sendForm.append(text.toString());
        sendForm.addCommand(cmdSend);
        sendForm.addCommand(backCommand);
        sendForm.setCommandListener(this);
        display.setCurrent(sendForm);
    }

    /**
     * Each cookie delete writes the operation code first, then its text arguments, and only
     * then starts the worker. The code is 3, 2 or 1, and 1 and 2 also need selections in
     * cookieDomainList and cookieNameList.
     */
    private void deleteAllCookies()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(3);
        cookieDeleteScope = 3;
        worker.start();
    }

    private void deleteDomainCookies()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(2);
        cookieDeleteScope = 2;
        sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
        worker.start();
    }

    private void deleteSelectedCookie()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(1);
        cookieDeleteScope = 1;
        sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
        sendText(cookieNameList.getString(cookieNameList.getSelectedIndex()));
        worker.start();
    }

    /**
     * Each form data delete writes deleteAction as the first value, followed by the names it needs.
     * Actions 3 and 5 also need a selection in formElementList, and actions 1, 3, 4 and 5 need one in
     * formUrlList.
     */
    private void deleteAllFormData()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 2;
        sendInt(deleteAction);
        worker.start();
    }

    private void deleteFormUrlElements()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 4;
        sendInt(deleteAction);
        sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
        worker.start();
    }

    private void deleteSelectedFormUrl()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 1;
        sendInt(deleteAction);
        sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
        worker.start();
    }

    private void deleteSelectedFormElement()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 3;
        sendInt(deleteAction);
        sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
        sendText(formElementList.getString(formElementList.getSelectedIndex()));
        worker.start();
    }

    private void deleteShownFormElement()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 5;
        sendInt(deleteAction);
        sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
        sendText(formElementList.getString(formElementList.getSelectedIndex()));
        worker.start();
    }

    private void removeSmsImage()
    {
        // Item 3 of smsForm is taken as the image line. The form must already hold at
        // least four items.
        smsForm.set(3, new StringItem("Image: ", "None\n"));
        buffer = null;
        attachmentName = null;
        smsForm.removeCommand(cmdRemoveImage);
        smsImageShown = false;
        display.setCurrent(smsForm);
    }

    private void confirm(byte action, String message)
    {
        // state records which action the Yes and No answers apply to. previousScreen is where No
        // returns to.
        state = action;
        previousScreen = display.getCurrent();
        confirmDialog = createForm("Confirm Action");
        confirmDialog.addCommand(yesCommand);
        confirmDialog.addCommand(noCommand);
        confirmDialog.setCommandListener(this);
        confirmDialog.append(message);
        display.setCurrent(confirmDialog);
    }

    // Adds the address to the contacts and stores it, unless it is already known.
    private boolean addContact(EmailAddress address)
    {
        if(address == null)
            return false;
        // An address already in contacts is neither added nor saved again. The return value is
        // true only when the address was new.
        boolean found = findMatchingContact(address, contactsVector) != null;
        if(!found)
        {
            // activeEntries and activeStore are set before saveRecord, which writes to the "c"
            // store.
            activeEntries = contactsVector;
            activeStore = "c";
            contactsVector.addElement(address);
            saveRecord(address);
        }
        return !found;
    }

    private boolean addContacts(EmailAddress addresses[])
    {
        boolean added = false;
        if(addresses != null)
        {
            int i = addresses.length;
            for(int j = 0; j < i; j++)
            {
                EmailAddress address = addresses[j];
                // This returns true if any entry was new. A null array changes nothing and gives
                // false.
                if(addContact(address))
                    added = true;
            }

        }
        return added;
    }

    private void reloadContacts()
    {
        contactsVector.removeAllElements();
        // The in-memory contacts are dropped and loaded again, so the entries added just above
        // must already be saved by saveRecord.
        loadRecords(false, this, contactsVector);
    }

    private void clearPageHistory()
    {
        history = new Vector();
        pendingRequests = 0;
    }

    private void resetState()
    {
        clearPageHistory();
        listViews = new Vector();
        pendingCommand = null;
        System.gc();
    }

    private void showAttachments(Vector names, boolean flag)
    {
        attachedFilesList = new List("Attached files", List.IMPLICIT);
        if(fileAccess != null)
            attachedFilesList.addCommand(attachFileCommand);
        attachedFilesList.addCommand(removeCommand);
        attachedFilesList.addCommand(okCommand);
        attachedFilesList.setCommandListener(this);
        if(names != null)
        {
            int i = names.size();
            for(int j = 0; j < i; j++)
            {
                String s = (String)names.elementAt(j);
                attachedFilesList.append(s, null);
            }

        }
    }

    private void setComposeFields(int mode, int fromIndex, EmailAddress toAddresses[], EmailAddress ccAddresses[], EmailAddress bccAddresses[], String subject, String body, Vector attachments, String folder, int number, 
            boolean single, boolean needPhone, boolean needAddress)
    {
        // -1 marks a new message, not a saved draft. showCompose uses this to decide whether to
        // offer the From picker.
        currentDraftId = -1;
        homeScreen = null;
        addContacts(toAddresses);
        addContacts(ccAddresses);
        addContacts(bccAddresses);
        reloadContacts();
        originalFolder = folder;
        originalNumber = number;
        composeMode = mode;
        accountIndex = fromIndex;
        // composeMode is 0 for a new message, which gets a From list. Replies keep the account
        // given by accountIndex and get no list.
        if(composeMode == 0)
        {
            if(accounts.size() == 0)
            {
                fromList = null;
            } else
            {
                fromList = new List("From", Choice.EXCLUSIVE);
                for(int l = 0; l < accounts.size(); l++)
                {
                    ServerSettings account = (ServerSettings)accounts.elementAt(l);
                    fromList.append(account.format(), null);
                }

                // An index of -1 falls back to the first account. An index past the end leaves
                // nothing preselected.
                if(accountIndex == -1)
                    accountIndex = 0;
                if(accountIndex < fromList.size())
                    fromList.setSelectedIndex(accountIndex, true);
                fromList.setCommandListener(this);
                // With a single account, Cancel is offered. With several, Back leads into the rest
                // of compose.
                if(fromList.size() == 1)
                {
                    confirmPending = false;
                    fromList.addCommand(cancelCommand);
                } else
                {
                    confirmPending = true;
                    fromList.addCommand(backCommand);
                }
                fromList.addCommand(okCommand);
            }
        } else
        {
            fromList = null;
        }
        subjectForm = createForm("Subject");
        subjectForm.append(createTextField("Subject", subject, 1024, TextField.ANY));
        subjectForm.addCommand(cancelCommand);
        // The From command is offered only when there is more than one account to choose between.
        if(fromList != null && fromList.size() > 1)
            subjectForm.addCommand(fromCommand);
        subjectForm.addCommand(toCommand);
        subjectForm.addCommand(ccCommand);
        subjectForm.addCommand(bccCommand);
        subjectForm.addCommand(bodyCommand);
        if(fileAccess != null)
            subjectForm.addCommand(attachmentsCommand);
        subjectForm.addCommand(saveCommand);
        subjectForm.addCommand(saveExitCommand);
        subjectForm.addCommand(composePreviewCommand);
        subjectForm.setCommandListener(this);
        bodyBox = new TextBox("Msg Body", null, 4096, 0);
        bodyBox.setString(body == null ? "" : body);
        bodyBox.addCommand(cancelCommand);
        if(fromList != null && fromList.size() > 1)
            bodyBox.addCommand(fromCommand);
        bodyBox.addCommand(toCommand);
        bodyBox.addCommand(ccCommand);
        bodyBox.addCommand(bccCommand);
        bodyBox.addCommand(subjectCommand);
        if(fileAccess != null)
            bodyBox.addCommand(attachmentsCommand);
        bodyBox.addCommand(expandCommand);
        bodyBox.addCommand(saveCommand);
        bodyBox.addCommand(saveExitCommand);
        bodyBox.addCommand(composePreviewCommand);
        bodyBox.setCommandListener(this);
        showAttachments(attachments, true);
        toRecipientList = null;
        if(toAddresses == null)
        {
            toRecipients = null;
        } else
        {
            toRecipients = new Vector();
            for(int i = 0; i < toAddresses.length; i++)
            {
                EmailAddress address = toAddresses[i];
                toRecipients.addElement(address);
            }

        }
        ccRecipientList = null;
        if(ccAddresses == null)
        {
            ccRecipients = null;
        } else
        {
            ccRecipients = new Vector();
            for(int i = 0; i < ccAddresses.length; i++)
            {
                EmailAddress address = ccAddresses[i];
                ccRecipients.addElement(address);
            }

        }
        // Cc and Bcc are built before To, and each uses the flags of this call. Because the lists
        // were reset to null just above, the flags take effect.
        ccRecipientList = buildRecipientList(ccRecipientList, ccRecipients, "Cc", single, needPhone, needAddress);
        bccRecipientList = null;
        if(bccAddresses == null)
        {
            bccRecipients = null;
        } else
        {
            bccRecipients = new Vector();
            for(int i = 0; i < bccAddresses.length; i++)
            {
                EmailAddress address = bccAddresses[i];
                bccRecipients.addElement(address);
            }

        }
        bccRecipientList = buildRecipientList(bccRecipientList, bccRecipients, "Bcc", single, needPhone, needAddress);
        toRecipientList = buildRecipientList(toRecipientList, toRecipients, "To", single, needPhone, needAddress);
        sendForm = null;
    }

    private void showCompose()
    {
        // A new message needs an account. When there are several accounts and this is not a draft,
        // the From list is shown first.
        if(composeMode <= 0)
        {
            if(fromList == null)
            {
                showAlert((byte)106, (byte)3, "You must configure an email account first by selecting: 'Accounts'");
                return;
            }
            homeScreen = subjectForm;
            if(fromList.size() > 1 && currentDraftId == -1)
            {
                display.setCurrent(fromList);
                return;
            }
        }
        display.setCurrent(subjectForm);
    }

    // Appends the "[account]" tag once when several folders are selected.
    private boolean appendAccountTag(boolean severalAccounts, StringBuffer text, ServerSettings account, boolean written, boolean lineBefore, boolean lineAfter)
    {
        if(severalAccounts)
        {
            // written says the tag was already written, so a later call that passes it true
            // writes nothing more. The tag appears only when more than one folder is
            // selected.
            if(!written && countSelected(folderList) > 1)
            {
                if(lineBefore)
                    text.append("\n");
                text.append((new StringBuffer()).append("[").append(((EmailAddress) (account)).format()).append("]").toString());
                if(lineAfter)
                    text.append("\n");
            }
            // This is set whenever severalAccounts holds, even if nothing was appended, so a single-folder
            // view also marks the tag as handled.
            written = true;
        }
        return written;
    }

    private void appendMessageFields(boolean severalAccounts, StringBuffer text, MessageSummary entry, int i, ServerSettings account)
    {
        boolean tagged = false;
        // i is a bit mask of fields: 2 adds the title, 1 the sender, 4 the date. The fields are
        // written in that order whatever the bit order, so i = 7 gives title, sender, date.
        if((i & 2) == 2)
        {
            text.append((new StringBuffer()).append(entry.text).append(" \n").toString());
            tagged = appendAccountTag(severalAccounts, text, account, false, false, true);
        }
        if((i & 1) == 1)
        {
            // When the sender has no display name, the bare address is shown instead.
            if(entry.sender.name == null || entry.sender.name.length() == 0)
                text.append((new StringBuffer()).append(entry.sender.address).append("\n").toString());
            else
                text.append((new StringBuffer()).append(entry.sender.name).append("\n").toString());
            tagged = appendAccountTag(severalAccounts, text, account, tagged, false, true);
        }
        if((i & 4) == 4 && entry.date != null && entry.date.length() != 0)
        {
            text.append((new StringBuffer()).append(entry.date).append(" \n").toString());
            tagged = appendAccountTag(severalAccounts, text, account, tagged, false, true);
        }
        // This last call puts the tag just before the body when no field bit (2 title, 1 sender, 4
        // date) wrote it. For example, i = 0 with two folders selected gives "[account]\n"
        // followed by the body.
        appendAccountTag(severalAccounts, text, account, tagged, false, true);
        if(entry.bodyPreview != null && entry.bodyPreview.length() != 0)
            text.append((new StringBuffer()).append(entry.bodyPreview).append("\n").toString());
        // Strip trailing newlines
        if(text != null)
        {
            int j;
            // Trailing newlines are trimmed from the end one at a time, so an all-newline buffer
            // ends up empty and an empty buffer is left as it is.
            for(; (j = text.length()) > 0; text = text.deleteCharAt(j - 1))
                if(text.charAt(j - 1) != '\n')
                    break;
        }
    }

    private void openUrl(String url, boolean flag)
    {
        // State is cleared before the worker starts. pageUrl keeps the text that was sent, for
        // later use.
        resetState();
        startWorker((byte)5, true, true, (byte)1, settings.savedMessagesEnabled);
        pageUrl = url;
        sendText(url);
        worker.start();
    }

    private static boolean containsCode(int i)
    {
        boolean found = false;
        // A count of 0 or less, or no id array, means no code matches. settings.selectedCount is used as the
        // count of ids, so it must not be larger than selectedIds.length.
        if(settings.selectedCount <= 0 || settings.selectedIds == null)
            return found;
        for(int j = 0; j < settings.selectedCount; j++)
            if(settings.selectedIds[j] == i)
                return true;

        return found;
    }


    /**
     * Opens the "Most Popular" picker from the list now on screen; that list becomes browseList,
     * and its currently ticked names are passed on so they stay ticked in the new list.
     */
    private void showPopularList() {
        browseList = (List) display.getCurrent();

        Vector include = new Vector();
        int count;
        // getSelectedFlags needs an array of exactly size() entries, so an empty list skips the
        // query rather than allocating a zero-length array.
        if ((count = browseList.size()) > 0) {
            boolean[] flags = new boolean[count];
            if (browseList.getSelectedFlags(flags) > 0) {
                for (int i = 0; i < count; i++) {
                    if (flags[i])
                        include.addElement(new EmailAddress(browseList.getString(i)));
                }
            }
        }

        // Compact mode allows only one pick at a time; otherwise several contacts may be ticked
        // together.
        popularList = new List("Most Popular", singlePick ? List.EXCLUSIVE : List.MULTIPLE);
        Vector entries = new Vector();
        loadRecords(false, new EmailAddress(), entries);
        fillContactList(popularList, entries, include, phoneNeeded, addressNeeded);
        popularList.setCommandListener(this);
        popularList.addCommand(cancelCommand);
        popularList.addCommand(okCommand);
        display.setCurrent((Displayable) popularList);
    }

    /**
     * Lists only the digits that start at least one group of an entry in browseList, so every
     * choice leads somewhere; with no match the list stays empty and has no Select command.
     */
    private void showDigitsList() {
        StringBuffer digits = new StringBuffer("0123456789");
        browseList = (List) display.getCurrent();
        digitsList = new List("0-9", List.IMPLICIT);
        digitsList.setCommandListener(this);
        digitsList.addCommand(backCommand);

        StringBuffer digit = new StringBuffer();
        for (int i = 0, length = digits.length(); i < length; i++) {
            // The buffer is reused for each digit, so it is cleared before the single character is
            // appended.
            digit.setLength(0);
            digit.append(digits.charAt(i));
            if (hasMatchingDescription(digit.toString()))
                digitsList.append(digit.toString(), null);
        }

        if (digitsList.size() > 0)
            digitsList.addCommand(selectCommand);
        display.setCurrent((Displayable) digitsList);
    }

    /**
     * The target is upper-cased and trimmed, but the prefix is not, so callers must pass an
     * upper-case prefix. A null target never matches.
     */
    private static boolean startsWithIgnoreCase(String prefix, String target) {
        String upper;
        if (target == null || !(upper = target.toUpperCase().trim()).startsWith(prefix))
            return false;
        else
            return true;
    }

    /**
     * An entry matches when either its name or its address begins with the prefix.
     */
    private boolean matchesEntry(String prefix, EmailAddress entry) {
        if (!startsWithIgnoreCase(prefix, entry.name) && !startsWithIgnoreCase(prefix, entry.address))
            return false;
        else
            return true;
    }

    private boolean hasMatchingItem(String prefix) {
        int size = browseList.size();
        for (int i = 0; i < size; i++) {
            EmailAddress entry = new EmailAddress(browseList.getString(i));
            if (matchesEntry(prefix, entry))
                return true;
        }
        return false;
    }

    /**
     * Only the group of an entry is tested here, unlike matchesEntry, which tests name and
     * address.
     */
    private boolean matchesDescription(String prefix, EmailAddress entry) {
        return startsWithIgnoreCase(prefix, entry.group);
    }

    private boolean hasMatchingDescription(String prefix) {
        int size = browseList.size();
        for (int i = 0; i < size; i++) {
            EmailAddress entry = new EmailAddress(browseList.getString(i));
            if (matchesDescription(prefix, entry))
                return true;
        }
        return false;
    }

    /**
     * Copies selection state from a picker back onto browseList by matching display strings; every
     * equal string is updated, so duplicates get the same state. Selected rows are then moved to
     * the top.
     */
    private void applySelection(List list) {
        int i, j;
        int length = list.size();
        int browseCount = browseList.size();
        for (i = 0; i < length; i++) {
            boolean selected = list.isSelected(i);
            String name = list.getString(i);
            for (j = 0; j < browseCount; j++) {
                if (browseList.getString(j).equals(name))
                    browseList.setSelectedIndex(j, selected);
            }
        }
        moveSelectedToTop(browseList);
    }

    /**
     * Edit and Delete are offered only when at least one shortcut exists, because both act on the
     * selected row.
     */
    private void showShortcuts() {
        typingShortcutList = new List("Typing Shortcuts", List.IMPLICIT);
        for (int i = 0, size = quickReplies.size(); i < size; i++) {
            NamedValue s = (NamedValue) quickReplies.elementAt(i);
            typingShortcutList.append(s.key, null);
        }
        typingShortcutList.addCommand(backCommand);
        typingShortcutList.addCommand(newShortcutCommand);
        if (typingShortcutList.size() > 0) {
            typingShortcutList.addCommand(cmdEdit);
            typingShortcutList.addCommand(cmdDelete);
        }

        typingShortcutList.setCommandListener(this);
        display.setCurrent((Displayable) typingShortcutList);
    }

    /**
     * After the loop, i equals the number of saved documents, so commands that need a selected row
     * are added only when the list is not empty.
     */
    private void showSavedPages() {
        documentListView = new List("Saved Documents", List.IMPLICIT);
        int i = 0, size;
        for (size = documents.size(); i < size; i++) {
            RecordLoader r = (RecordLoader) documents.elementAt(i);
            documentListView.append(r.name, null);
        }
        if (i > 0) {
            documentListView.addCommand(openCommand);
            documentListView.addCommand(cmdDelete);
            documentListView.addCommand(deleteAllCommand);
        }
        documentListView.addCommand(backCommand);
        documentListView.setCommandListener(this);
        display.setCurrent((Displayable) documentListView);
    }

    /**
     * Dispatches main-menu choices by comparing the selected row with the stored index fields.
     * Plain SELECT counts only while the touchscreen option (settings.ignoreSelectKey) is off; the
     * explicit Select command always counts.
     */
    private void handleMainMenu(Command command) {
        if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
            int index;

            if ((index = mainMenu.getSelectedIndex()) == savedMsgsIndex) {
                if (documents.size() == 0)
                    showAlert((byte) -100, (byte) 1, "You have no saved web pages or email messages");
                else
                    showSavedPages();
            } else if (index == checkMailIndex) {
                resetState();
                if (accounts.size() == 0)
                    showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                else if (accounts.size() > 1) {
                    folderList = new List("Select Accounts", List.MULTIPLE);
                    folderList.addCommand(backCommand);
                    folderList.addCommand(nextCommand);
                    folderList.setCommandListener(this);
                    for (int i = 0; i < accounts.size(); i++) {
                        ServerSettings account = (ServerSettings) accounts.elementAt(i);
                        int appended;
                        // append returns the new row index, so rows whose code passes containsCode
                        // start out ticked.
                        if (containsCode(appended = folderList.append(((EmailAddress) account).format(), null)))
                            folderList.setSelectedIndex(appended, true);
                    }
                    display.setCurrent((Displayable) folderList);
                } else {
                    folderList = null;
                    accountSelected = false;
                    pendingCommand = null;
                    // Request parameters are written in a fixed order after startWorker and before
                    // start: count, fields of account 0, -1, then an empty text.
                    startWorker((byte) 3, true, false, (byte) 0, false);
                    sendInt(1);
                    sendAccount(0);
                    sendInt(-1);
                    sendText("");
                    worker.start();
                }
            } else if (index == newMessageIndex) {
                setComposeFields(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
                showCompose();
            } else if (index == accountsIndex) {
                contactList = null;
                activeEntries = accounts;
                activeTitle = "Accounts";
                activeStore = "a";
                showContactList();
                // With no accounts yet, the list is skipped and the new-account form opens at
                // once.
                if (accounts.size() == 0)
                    commandAction(newAccountCommand, contactList);
                else
                    display.setCurrent((Displayable) contactList);
            } else if (index == contactsIndex) {
                contactList = null;
                activeEntries = contactsVector;
                activeTitle = "Contacts";
                activeStore = "c";
                showContactList();
                // An empty contact list offers import from the phone book when a contact source
                // exists; without one it goes straight to the new-contact form.
                if (contactsVector.size() == 0) {
                    if (phoneContacts == null)
                        commandAction(newContactCommand, contactList);
                    else
                        confirm((byte) 13, "Import contacts from phone contact list into PicoMail?");
                } else
                    display.setCurrent((Displayable) contactList);
            } else if (index == settingsIndex) {
                mainSettingsForm = createForm("Settings");
                // The settings fields are mapped in a fixed way: the password shows
                // settings.lockPassword, touchscreen uses ignoreSelectKey, confirm deletions uses
                // confirmDeletes, shortcuts use typingShortcuts. Reading the form back must follow
                // the same mapping.
                mainSettingsForm.append(createTextField("PicoMail password: ", settings.lockPassword,
                        32, TextField.PASSWORD));
                ChoiceGroup options;
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable touchscreen interface"},
                        null)).setSelectedIndex(0, settings.ignoreSelectKey);
                mainSettingsForm.append(options);
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Confirm deletions"},
                        null)).setSelectedIndex(0, settings.confirmDeletes);
                mainSettingsForm.append(options);
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable typing shortcuts"},
                        null)).setSelectedIndex(0, settings.typingShortcuts);
                mainSettingsForm.append(options);

                mainSettingsForm.addCommand(okCommand);
                mainSettingsForm.addCommand(advancedCommand);
                mainSettingsForm.addCommand(cancelCommand);
                mainSettingsForm.setCommandListener(this);
                display.setCurrent((Displayable) mainSettingsForm);
            } else if (index == searchIndex) {
                if (accounts.size() == 0)
                    showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                else {
                    resetState();
                    folderList = null;
                    searchForm = createForm("Search");
                    searchForm.append(createTextField("Find messages containing words: ", null, 256, TextField.ANY));

                    ChoiceGroup types = new ChoiceGroup("Search within items: ", Choice.MULTIPLE,
                            new String[]{"From", "To", "Cc", "Subject", "Msg body"}, null);
                    searchForm.append(types);
                    searchForm.addCommand(backCommand);
                    searchForm.addCommand(nextCommand);
                    searchForm.setCommandListener(this);
                    display.setCurrent((Displayable) searchForm);
                }
            } else if (index == myFilesIndex) {
                fileAccess.openBrowser(this, display, mainMenu, true, null, null, settings.ignoreSelectKey, settings.confirmDeletes);
            } else if (index == statisticsIndex) {
                statisticsForm = createForm("Statistics");
                statisticsForm.addCommand(okCommand);
                statisticsForm.addCommand(resetCommand);
                // SMS and MMS counts appear only when the matching service exists; MMS needs
                // mmsSender, while SMS shows with either service.
                String s = "Since reset: " + formatSize(settings.totalBytesTransferred) + " " + "data";
                if (smsService != null || mmsSender != null)
                    s += ", " + smsSentTotal + " SMS";
                if (mmsSender != null)
                    s += ", " + mmsSentTotal + " MMS";
                if (smsService != null || mmsSender != null)
                    s += " messages";
                statisticsForm.append(s + "\n");
                String resetTime;
                // A resetTime of 0 means no reset has happened. Otherwise the date is built as
                // day/month/year, with the zero-based month shifted up by one, for example
                // 5/3/2024.
                if (settings.resetTime == 0)
                    resetTime = "Never";
                else {
                    Date date = new Date(settings.resetTime);
                    Calendar cal;
                    (cal = Calendar.getInstance()).setTime(date);
                    resetTime = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
                }
                statisticsForm.append("Reset date: " + resetTime + "\n");
                statisticsForm.append("Data this month: " + formatSize(settings.bytesTransferred) + "\n");
                if (smsService != null || mmsSender != null)
                    statisticsForm.append("SMS this month: " + smsSentMonth + "\n");
                if (mmsSender != null)
                    statisticsForm.append("MMS this month: " + mmsSentMonth + "\n");

                statisticsForm.setCommandListener(this);
                display.setCurrent((Displayable) statisticsForm);
            } else if (index == usersGuideIndex) {
                openUrl("http://proxy.acmemobile.example/PicoMail/2.3/usersguide.html", true);
            } else if (index == aboutIndex) {
                openUrl("http://proxy.acmemobile.example/PicoMail/2.3/about.html", true);
            } else if (index == tellAFriendIndex) {
                // The invite goes by email when an account exists, by SMS when only a messaging
                // service exists, and otherwise an alert is shown.
                if (accounts != null && accounts.size() > 0) {
                    setComposeFields(0, -1, null, null, null,
                            "Check out PicoMail!",
                            "I wanted to let you know about PicoMail, a fast, free and feature-" +
                            " rich mobile email application from Acme Mobile (http://www.acmemobile.example) that runs on" +
                            " any Java- enabled or Symbian cellphone. PicoMail displays rich HTML email messages (with links" +
                            " and graphics), handles all sorts of attachment types (Word, PDF, Excel, images), supports multiple" +
                            " email accounts, does automatic spam filtering, OCR, zoom, save, SMS and fullsize images, play audio and" +
                            " video, explore local files, phone and SMS contacts and much more. Download this free app by entering" +
                            " http://acmemobile.example/wap into the browser on your phone and clicking on the download link -- enjoy!",
                            null,
                            null, -1, false, false, true);
                    showCompose();
                } else if (smsService != null || mmsSender != null)
                    buildSmsForm(null, null, null, "Check out PicoMail, a free email app from Acme Mobile. Download by entering http://acmemobile.example/wap into the browser on your phone.");
                else
                    showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
            } else if (index == privacyIndex) {
                openUrl("http://proxy.acmemobile.example/PicoMail/2.3/privacy.html", true);
            } else if (index == draftsIndex) {
                showDrafts();
            } else if (index == supportIndex) {
                openUrl("http://support/", true);
            }
        } else if (command == exitCommand) {
            shutdown();
            notifyDestroyed();
        }
    }

    /**
     * Reloads all drafts from store "d" on every call, sorted by this class acting as comparator.
     * A draft that fails to parse is skipped, and a missing store just gives an empty list.
     */
    private void showDrafts() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        draftsVector = new Vector();
        try {
            rs = RecordStore.openRecordStore("d", false);
            re = rs.enumerateRecords(null, this, false);
            while (re.hasNextElement()) {
                int i = re.nextRecordId();
                byte[] b = rs.getRecord(i);
                try {
                    draftsVector.addElement(new MailMessage(i, b));
                } catch (IOException ioe) {
                }
            }
        } catch (Exception e) {
        } finally {
            closeRecordResources(re, rs);
        }

        draftsList = new List("Drafts", List.IMPLICIT);
        for (int i = 0; i < draftsVector.size(); i++) {
            MailMessage d = (MailMessage) draftsVector.elementAt(i);
            draftsList.append(d.subject, null);
        }
        draftsList.setCommandListener(this);
        draftsList.addCommand(newDraftCommand);
        if (draftsVector.size() > 0) {
            draftsList.addCommand(cmdEdit);
            draftsList.addCommand(cmdDelete);
            draftsList.addCommand(cmdSend);
        }
        draftsList.addCommand(backCommand);
        display.setCurrent((Displayable) draftsList);
    }

    /**
     * In non-touch mode a plain SELECT acts as Edit. Delete, Send and Edit do nothing when no row
     * is selected.
     */
    private void handleDraftCommand(Command command) {
        if (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)
            command = cmdEdit;

        if (command == backCommand)
            display.setCurrent((Displayable) mainMenu);
        else if (command == newDraftCommand) {
            setComposeFields(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
            showCompose();
        } else {
            int index;
            if ((command == cmdDelete || command == cmdSend || command == cmdEdit) && (index = draftsList.getSelectedIndex()) != -1) {
                MailMessage draft = (MailMessage) draftsVector.elementAt(index);
                if (command == cmdDelete) {
                    // When confirm deletions is on, deletion waits for confirm code 5; otherwise
                    // the draft is deleted at once.
                    if (settings.confirmDeletes)
                        confirm((byte) 5, format("Are you sure you want to delete the draft: '%1'?", draftsList.getString(index)));
                    else
                        deleteSelectedDraft();
                } else if (accounts == null || accounts.size() == 0)
                    showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                else {
                    // pick the account whose address matches the draft's sender, else the first one
                    EmailAddress r = new EmailAddress(draft.sender);
                    // Entries with an empty address on either side never match; when the loop
                    // finishes without a break, index equals size() and account 0 is used.
                    for (index = 0; index < accounts.size(); index++) {
                        EmailAddress r2 = (EmailAddress) accounts.elementAt(index);
                        if (r2.address == null || r2.address.length() == 0)
                            continue;
                        if (r.address == null || r.address.length() == 0)
                            continue;
                        if (r2.address.equals(r.address))
                            break;
                    }
                    if (index == accounts.size())
                        index = 0;
                    setComposeFields(0, index, draft.to, draft.cc, draft.bcc, draft.rawSubject, draft.date, draft.attachments, null, -1, false, false, true);
                    // Keeps the record id so the compose or preview flow knows which stored draft
                    // it started from.
                    currentDraftId = draft.id;

                    if (command == cmdEdit)
                        showCompose();
                    else if (command == cmdSend)
                        showPreview();
                }
            }
        }
    }

    /**
     * A missing store or record is ignored, so deleting a draft that is already gone has no
     * effect.
     */
    private static void deleteDraft(int draftId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("d", false);
            rs.deleteRecord(draftId);
        } catch (RecordStoreException e) {
        } finally {
            closeRecordResources(null, rs);
        }
    }

    /**
     * Command maps to request type: delete 7, mark read 11, mark unread 12, and
     * anything else 0. The parameters are count 1, folder, 0, uid, then message number, in that
     * order.
     */
    private void sendMessageAction(Command command) {
        byte requestType = 0;
        if (command == cmdDelete)
            requestType = 7;
        else if (command == markReadCommand)
            requestType = 11;
        else if (command == markAsUnreadCommand)
            requestType = 12;

        rowEntries = null;
        startWorker(requestType, true, false, (byte) 0, false);
        sendInt(1);
        MessageSummary item = currentItem(-1);
        sendAccount(item.index);
        sendInt(0);
        sendText(item.folder);
        sendInt(item.messageNumber);
        worker.start();
    }

    /**
     * Import runs on its own thread behind a progress screen; the choice is kept in a field for
     * ContactImportTask to read.
     */
    private void importContacts(boolean includeExisting) {
        activeEntries = contactsVector;
        activeStore = "c";
        showProgress("Importing contacts...");

        contactsImported = includeExisting;
        new Thread(new ContactImportTask(this)).start();
    }

    private void deleteAllAuthRealms() {
        startWorker((byte) 21, true, false, (byte) 0, false);
        sendInt(1);
        // basicAuthDeleteScope records which request form was sent: 1 for the plain request, 2 for
        // the one naming a realm.
        basicAuthDeleteScope = 1;
        worker.start();
    }

    private void deleteSelectedAuthRealm() {
        startWorker((byte) 21, true, false, (byte) 0, false);
        sendInt(2);
        basicAuthDeleteScope = 2;
        sendText(authRealms.getString(authRealms.getSelectedIndex()));
        worker.start();
    }

    /**
     * Draft ids come from the record store, so the list is reloaded after deletion instead of
     * removing the row in memory.
     */
    private void deleteSelectedDraft() {
        MailMessage draft = (MailMessage) draftsVector.elementAt(draftsList.getSelectedIndex());
        deleteDraft(draft.id);
        showDrafts();
    }

    private void deleteSelectedAccount() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(activeStore, false);
            // Reads the selected index before the entry is removed in finally. The memory entry is
            // removed even when the record delete fails.
            rs.deleteRecord(((EmailAddress) activeEntries.elementAt(contactList.getSelectedIndex())).recordId);
        } catch (RecordStoreException e) {
        } finally {
            closeRecordResources(null, rs);
            activeEntries.removeElementAt(contactList.getSelectedIndex());
        }
        // Removing an account clears the saved selection and reloads accounts from storage, so the
        // remaining indexes line up with the records again.
        if (activeEntries == accounts) {
            settings.selectedIds = null;
            settings.selectedCount = 0;
            saveSettings();
            accounts.removeAllElements();
            loadRecords(true, this, accounts);
        }
        showContactList();
        if (activeEntries.size() > 0)
            display.setCurrent((Displayable) contactList);
        else
            display.setCurrent((Displayable) mainMenu);
    }

    /**
     * Capture the index first; the record is deleted from "PicoMailm", and the memory entry is
     * removed even if the store delete fails.
     */
    private void deleteSelectedPage() {
        int index = documentListView.getSelectedIndex();
        RecordLoader r = (RecordLoader) documents.elementAt(index);
        int recordId = r.index;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PicoMailm", false);
            rs.deleteRecord(recordId);
        } catch (Exception e) {
        } finally {
            closeRecordResources(null, rs);
        }
        documents.removeElementAt(index);
        if (documents.size() == 0)
            display.setCurrent((Displayable) mainMenu);
        else
            showSavedPages();
    }

    /**
     * Drops the whole store instead of deleting records one by one; errors such as a missing store
     * are ignored.
     */
    private void clearSavedPages() {
        try {
            RecordStore.deleteRecordStore("PicoMailm");
        } catch (Exception e) {
        }
        documents = new Vector();
        display.setCurrent((Displayable) mainMenu);
    }

    /**
     * Case-insensitive match of the candidate against each whole key; the first match wins, so an
     * empty candidate matches only an empty key.
     */
    private NamedValue findShortcut(String candidate) {
        NamedValue result = null;
        if (candidate != null && quickReplies != null) {
            NamedValue shortcut;
            for (Enumeration e = quickReplies.elements(); e.hasMoreElements(); ) {
                if ((shortcut = (NamedValue) e.nextElement()) != null) {
                    if (candidate.length() == shortcut.key.length() && candidate.regionMatches(true, 0, shortcut.key, 0, candidate.length())) {
                        result = shortcut;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void deleteSelectedShortcut() {
        NamedValue s;
        // The shortcut is looked up by its displayed key, ignoring case, so two equal keys resolve
        // to the earlier one.
        if ((s = findShortcut(typingShortcutList.getString(typingShortcutList.getSelectedIndex()))) != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("PicoMaily", false);
                rs.deleteRecord(s.id);
            } catch (RecordStoreException re) {
            } finally {
                closeRecordResources(null, rs);
                quickReplies.removeElement(s);
            }
        }

        showShortcuts();
    }

   private void handleConfirmCommand(Command command) {
      switch(this.state) {
      case 1:
         if(command == noCommand) {
            this.display.setCurrent(this.homeScreen);
            return;
         }

         this.confirm((byte)6, "Would you like to save this draft message?");
         break;
      case 2:
         if(command == noCommand) {
            this.display.setCurrent(this.contactList);
            return;
         }

         this.deleteSelectedAccount();
         return;
      case 3:
         if(command == noCommand) {
            this.showMessageList(-1, null, 3, null, false);
            return;
         }

         // The prompt flag is cleared first, so that re-running the select command does not ask
         // the same question again.
         deleteAllConfirmed = false;
         this.commandAction(applyActionCommand, this.currentList());
         return;
      case 5:
         if(command == noCommand) {
            this.display.setCurrent(draftsList);
            return;
         }

         this.deleteSelectedDraft();
         return;
      case 6:
         if(command == yesCommand) {
            this.saveDraft();
         }

         // When none of these menu entries is selected, control goes back to the previous step or
         // to the current list; otherwise it returns to the main menu.
         if(!this.isMenuRowSelected(this.newMessageIndex) && !this.isMenuRowSelected(this.aboutIndex) && !this.isMenuRowSelected(this.usersGuideIndex) && !this.isMenuRowSelected(this.privacyIndex) && !this.isMenuRowSelected(this.tellAFriendIndex) && !this.isMenuRowSelected(this.supportIndex) && !this.isMenuRowSelected(this.savedMsgsIndex)) {
            if(this.isMessagePageOnTop((byte)4)) {
               this.restoreLastScreen();
               return;
            }

            this.display.setCurrent(this.currentList());
            return;
         }

         this.display.setCurrent(this.mainMenu);
         return;
      case 7:
         if(command == yesCommand) {
            this.saveDraftWithAlert();
            return;
         }

         this.display.setCurrent(this.homeScreen);
         return;
      case 8:
         if(command == yesCommand) {
            this.deleteSelectedPage();
            return;
         }

         this.display.setCurrent(this.documentListView);
         return;
      case 9:
         if(command == yesCommand) {
            this.clearSavedPages();
            return;
         }

         this.display.setCurrent(this.documentListView);
         return;
      case 10:
         if(command == noCommand) {
            this.display.setCurrent(this.smsForm);
            return;
         }

         if(command == yesCommand) {
            this.display.setCurrent(this.returnScreen);
            return;
         }
         break;
      case 11:
         if(command == noCommand) {
            this.display.setCurrent(this.smsForm);
            return;
         }

         this.captureMedia();
         return;
      case 12:
         if(command == yesCommand) {
            this.sendMessageAction(cmdDelete);
            return;
         }

         if(command == noCommand) {
            // No returns to the form of the newest history entry, so the history must not be empty
            // at this point.
            FormSection section = (FormSection)this.history.lastElement();
            this.display.setCurrent(section.form);
            return;
         }
         break;
      case 13:
         if(command == yesCommand) {
            this.importContacts(true);
            return;
         }

         if(command == noCommand) {
            this.commandAction(newContactCommand, this.contactList);
            return;
         }
         break;
      case 14:
         if(command == yesCommand) {
            this.deleteAllAuthRealms();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.authRealms);
            return;
         }
         break;
      case 15:
         if(command == yesCommand) {
            this.deleteSelectedAuthRealm();
            return;
         }

         this.display.setCurrent(this.previousScreen);
         return;
      case 16:
         if(command == yesCommand) {
            this.deleteAllCookies();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.cookieDomainList);
            return;
         }
         break;
      case 17:
         if(command == yesCommand) {
            this.deleteSelectedCookie();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.cookieNameList);
            return;
         }
         break;
      case 18:
         if(command == yesCommand) {
            this.deleteDomainCookies();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.cookieNameList);
            return;
         }
         break;
      case 19:
         if(command == yesCommand) {
            this.deleteAllFormData();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.formUrlList);
            return;
         }
         break;
      case 20:
         if(command == yesCommand) {
            this.deleteSelectedFormUrl();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.formUrlList);
            return;
         }
         break;
      case 21:
         if(command == yesCommand) {
            this.deleteFormUrlElements();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.formElementList);
            return;
         }
         break;
      case 22:
         if(command == yesCommand) {
            this.deleteSelectedFormElement();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.formElementList);
            return;
         }
         break;
      case 23:
         if(command == yesCommand) {
            this.deleteShownFormElement();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.formElementForm);
            return;
         }
         break;
      case 24:
         if(command == yesCommand) {
            this.removeSmsImage();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.smsForm);
            return;
         }
         break;
      case 27:
         if(command == yesCommand) {
            this.deleteSelectedShortcut();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.typingShortcutList);
            return;
         }
         break;
      default:
         break;
      }

   }

   private void handleEditorCommand(Command command) {
      if(command == cancelCommand) {
         if(this.previousDisplay != null) {
            this.display.setCurrent(this.previousDisplay);
         } else if(this.activeEntries.size() == 0) {
            this.display.setCurrent(this.mainMenu);
         } else {
            this.display.setCurrent(this.contactList);
         }
      } else if(command == saveCommand) {
         if(this.activeEntries == this.accounts) {
            ServerSettings settings = (ServerSettings)this.selectedItem;
            // An account form with a single item means only the address has been entered so far,
            // so Save starts the server lookup prompt instead of storing settings.
            if(this.accountForm.size() == 1) {
               // Only the address is known yet: offer to look up server settings for its domain
               String address;
               int atIndex;
               String domain;
               // Split the address at its first '@' (char 64); with no '@', or nothing after it,
               // the domain stays empty and the user is told to retry with a full address.
               if((address = ((TextField)this.accountForm.get(0)).getString()) != null && address.length() != 0 && (atIndex = address.indexOf(64)) != -1) {
                  domain = address.substring(atIndex + 1);
               } else {
                  domain = null;
               }

               if(domain == null || domain.length() == 0) {
                  this.showAlert((byte)120, (byte)3, "Email address was incomplete. Please retry adding an email account using your full email address, like \'joe@example.com\'");
                  return;
               }

               // The lookup prompt carries Yes, No and Cancel, and its answer comes back through
               // this same command listener.
               this.emailConfigForm = this.createForm("Email Configuration");
               this.emailConfigForm.addCommand(yesCommand);
               this.emailConfigForm.addCommand(noCommand);
               this.emailConfigForm.addCommand(cancelCommand);
               this.emailConfigForm.append((new StringBuffer()).append("Allow PicoMail to find suggested email server settings for: ").append(domain).append("?").toString());
               this.emailConfigForm.setCommandListener(this);
               this.display.setCurrent(this.emailConfigForm);
            } else {
               // Each sub-form is read only if it was opened; a form still null leaves its fields
               // in the settings as they were.
               if(this.accountAdvancedForm != null) {
                  ((EmailAddress)settings).name = ((TextField)this.accountAdvancedForm.get(0)).getString();
                  settings.emailSignature = ((TextField)this.accountAdvancedForm.get(1)).getString();
                  settings.sendFormat = (byte)((ChoiceGroup)this.accountAdvancedForm.get(2)).getSelectedIndex();
                  settings.sendEncoding = ((TextField)this.accountAdvancedForm.get(3)).getString();
                  // Messages per display stays as it was when the entry is empty or non-numeric.
                  try {
                  settings.messagesPerDisplay = Integer.parseInt(((TextField)this.accountAdvancedForm.get(4)).getString());
                  } catch (NumberFormatException ex) {
                  }
                  // One three-slot array serves both multi-choice groups; the second group has two
                  // entries, so only its first two flags are read.
                  boolean[] flags = new boolean[3];
                  ChoiceGroup flagGroup;
                  (flagGroup = (ChoiceGroup)this.accountAdvancedForm.get(5)).getSelectedFlags(flags);
                  // Header choices packed as bits: 1 = From, 2 = Subject, 4 = Date
                  settings.headerFlags = (flags[0]?1:0) | (flags[1]?2:0) | (flags[2]?4:0);
                  // Preview length stays as it was too, so an empty field does not fail the
                  // save just like the messages-per-display field.
                  try {
                  settings.previewChars = Integer.parseInt(((TextField)this.accountAdvancedForm.get(6)).getString());
                  } catch (NumberFormatException ex) {
                  }
                  flagGroup = (ChoiceGroup)this.accountAdvancedForm.get(7);
                  flagGroup.getSelectedFlags(flags);
                  settings.bccSelf = (byte)(flags[0]?1:0);
                  settings.spamFilter = (byte)(flags[1]?1:0);
               }

               if(this.smtpSettingsForm != null) {
                  settings.smtpProtocol = (byte)((ChoiceGroup)this.smtpSettingsForm.get(0)).getSelectedIndex();
                  settings.smtpServer = ((TextField)this.smtpSettingsForm.get(1)).getString();

                  try {
                     // An empty or non-numeric SMTP port falls back to 0, which the checks below
                     // report as a missing port.
                     settings.smtpPort = Integer.parseInt(((TextField)this.smtpSettingsForm.get(2)).getString());
                  } catch (NumberFormatException ex) {
                     settings.smtpPort = 0;
                  }

                  settings.smtpUsername = ((TextField)this.smtpSettingsForm.get(3)).getString();
                  settings.smtpPassword = ((TextField)this.smtpSettingsForm.get(4)).getString();
               }

               if(this.popSettingsForm != null) {
                  settings.popImapProtocol = (byte)((ChoiceGroup)this.popSettingsForm.get(0)).getSelectedIndex();
                  settings.username = ((TextField)this.popSettingsForm.get(1)).getString();
                  settings.popImapServer = ((TextField)this.popSettingsForm.get(2)).getString();

                  try {
                     // An empty or non-numeric incoming port falls back to 0, which the checks
                     // below report as a missing port.
                     settings.popImapPort = Integer.parseInt(((TextField)this.popSettingsForm.get(3)).getString());
                  } catch (NumberFormatException ex) {
                     settings.popImapPort = 0;
                  }

                  // Folder text and folder view come from fields built with the POP/IMAP form, so
                  // they are read only while that form exists.
                  settings.folder = this.folderField.getString();
                  settings.folderView = (byte)this.folderChoice.getSelectedIndex();
               }

               if(this.imageSettingsForm != null) {
                  // Choice 0 is "On", so images are on exactly when the first entry is selected.
                  settings.loadImages = (byte)((ChoiceGroup)this.imageSettingsForm.get(0)).getSelectedIndex() == 0;
                  // The quality group is present only while images are on; with images off the
                  // stored quality is left unchanged.
                  if(this.imageSettingsForm.size() > 1) {
                     settings.imageQuality = (byte)((ChoiceGroup)this.imageSettingsForm.get(1)).getSelectedIndex();
                  }
               }

               ((EmailAddress)settings).address = ((TextField)this.accountForm.get(0)).getString();
               settings.password = ((TextField)this.accountForm.get(1)).getString();
               // The settings are kept even if a check below fails, so the alerts shown there work
               // on the values just entered.
               this.currentSettings = settings;
               // Both servers missing stops with an error alert; a server counts as missing when
               // its host is empty or its port is zero or less.
               if((settings.popImapServer == null || settings.popImapServer.length() == 0 || settings.popImapPort <= 0) && (settings.smtpServer == null || settings.smtpServer.length() == 0 || settings.smtpPort <= 0)) {
                  this.showAlert((byte)105, (byte)3, "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if you need assistance with these settings.");
                  return;
               }

               // A port of exactly 0 is reported as a missing port; any other failure here is
               // reported as a missing server name.
               if(settings.popImapServer == null || settings.popImapServer.length() == 0 || settings.popImapPort <= 0) {
                  if(settings.popImapPort == 0) {
                     this.showAlert((byte)104, (byte)2, "Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                  } else {
                     this.showAlert((byte)104, (byte)2, "Missing Incoming server (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                  }

                  return;
               }

               // The outgoing side follows the same rule as the incoming side: port 0 means a
               // missing port, anything else a missing server.
               if(settings.smtpServer == null || settings.smtpServer.length() == 0 || settings.smtpPort <= 0) {
                  if(settings.smtpPort == 0) {
                     this.showAlert((byte)104, (byte)2, "Missing Outgoing port (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                  } else {
                     this.showAlert((byte)104, (byte)2, "Missing Outgoing server (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                  }

                  return;
               }

               this.returnToMain();
            }
         } else {
            EmailAddress contact;
            // A new contact is built only when the editor was opened with New Contact; otherwise
            // the selected contact is edited in place.
            if(this.editorCommand == newContactCommand) {
               contact = new EmailAddress();
            } else {
               contact = (EmailAddress)this.selectedItem;
            }

            contact.name = ((TextField)this.accountForm.get(0)).getString();
            contact.address = ((TextField)this.accountForm.get(1)).getString();
            contact.group = ((TextField)this.accountForm.get(2)).getString();
            this.saveRecord(contact);
            // The contact is added to the in-memory vector after it is saved, and only when it is
            // new, so edits do not make duplicates.
            if(this.editorCommand == newContactCommand) {
               this.contactsVector.addElement(contact);
            }

            this.showContactList();
            // When the editor was reached from a recipient picker, the new contact is added to
            // every picker list that exists and then selected in the one that opened it.
            if(this.nextDisplay == null) {
               this.display.setCurrent(this.contactList);
            } else {
               String label = contact.format();
               // Index holds the position from the last list appended to; this assumes the picker
               // lists stay the same length so that one index fits every list.
               int index = -1;
               if(this.toRecipientList != null) {
                  index = this.toRecipientList.append(label, null);
               }

               if(this.ccRecipientList != null) {
                  index = this.ccRecipientList.append(label, null);
               }

               if(this.bccRecipientList != null) {
                  index = this.bccRecipientList.append(label, null);
               }

               if(this.nextDisplay == this.toRecipientList) {
                  this.toRecipientList.setSelectedIndex(index, true);
                  this.updateToList();
               } else if(this.nextDisplay == this.ccRecipientList) {
                  this.ccRecipientList.setSelectedIndex(index, true);
                  this.updateCcList();
               } else {
                  this.bccRecipientList.setSelectedIndex(index, true);
                  this.updateBccList();
               }
            }
         }
      } else if(command == advancedCommand) {
         ServerSettings settings = (ServerSettings)this.selectedItem;
         // A protocol kind of -1 is forced to 0, because the sub-forms use it both as a
         // ChoiceGroup selection and as an index into the protocol names.
         if(settings.popImapProtocol == -1) {
            settings.popImapProtocol = 0;
         }

         if(settings.smtpProtocol == -1) {
            settings.smtpProtocol = 0;
         }

         // Advanced Settings is rebuilt on every call, while the three sub-forms below are built
         // once and then reused.
         this.accountAdvancedForm = this.createForm("Advanced Settings");
         this.accountAdvancedForm.setCommandListener(this);
         this.accountAdvancedForm.addCommand(popSettingsCommand);
         this.accountAdvancedForm.addCommand(smtpSettingsCommand);
         this.accountAdvancedForm.addCommand(imageSettingsCommand);
         this.accountAdvancedForm.addCommand(okCommand);
         this.accountAdvancedForm.addCommand(cancelCommand);
         this.accountAdvancedForm.append(this.createTextField("Display name: ", ((EmailAddress)settings).name, 128, 0));
         this.accountAdvancedForm.append(this.createTextField("Signature: ", settings.emailSignature, 512, 0));
         ChoiceGroup formatGroup;
         (formatGroup = new ChoiceGroup("Send email as: ", Choice.EXCLUSIVE, new String[]{"HTML", "Plain text"}, null)).setSelectedIndex(settings.sendFormat, true);
         this.accountAdvancedForm.append(formatGroup);
         this.accountAdvancedForm.append(this.createTextField("Send email character encoding: ", settings.sendEncoding, 16, 0));
         // Type 2 is the numeric TextField constraint, so these fields take only digits.
         this.accountAdvancedForm.append(this.createTextField("Messages per display: ", (new StringBuffer()).append("").append(settings.messagesPerDisplay).toString(), 4, 2));
         ChoiceGroup headerGroup;
         (headerGroup = new ChoiceGroup("Display message headers: ", Choice.MULTIPLE, new String[]{"From", "Subject", "Date"}, null)).setSelectedIndex(0, (settings.headerFlags & 1) == 1);
         headerGroup.setSelectedIndex(1, (settings.headerFlags & 2) == 2);
         headerGroup.setSelectedIndex(2, (settings.headerFlags & 4) == 4);
         this.accountAdvancedForm.append(headerGroup);
         this.accountAdvancedForm.append(this.createTextField("Number of preview characters of message body: ", (new StringBuffer()).append("").append(settings.previewChars).toString(), 3, 2));
         ChoiceGroup miscGroup;
         (miscGroup = new ChoiceGroup("Misc: ", Choice.MULTIPLE, new String[]{"Bcc to self", "Enable spam filter"}, null)).setSelectedIndex(0, settings.bccSelf == 1);
         miscGroup.setSelectedIndex(1, settings.spamFilter == 1);
         this.accountAdvancedForm.append(miscGroup);
         this.display.setCurrent(this.accountAdvancedForm);
      }

   }

   /**
    * The quality group is added only when images are turned on and removed again when they are
    * turned off, so the form always has one item or two, never more.
    */
   private void updateImageQualityItem() {
      ChoiceGroup imagesGroup;
      if((imagesGroup = (ChoiceGroup)this.imageSettingsForm.get(0)).isSelected(0)) {
         if(this.imageSettingsForm.size() == 1) {
            ChoiceGroup qualityGroup = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
            // The stored quality index must be 0 to 2, because it selects an entry in a three-item
            // group.
            qualityGroup.setSelectedIndex(((ServerSettings)this.selectedItem).imageQuality, true);
            this.imageSettingsForm.append(qualityGroup);
         }
      } else if(this.imageSettingsForm.size() > 1) {
         this.imageSettingsForm.delete(1);
      }

   }

   private void handleAccountAdvancedCommand(Command command) {
      ServerSettings settings;
      if(command == cancelCommand) {
         // Cancel drops only the Advanced Settings form, so its values are not read at save time;
         // the sub-forms that were already built remain.
         this.accountAdvancedForm = null;
         this.display.setCurrent(this.accountForm);
      } else if(command == okCommand) {
         this.display.setCurrent(this.accountForm);
      } else if(command == smtpSettingsCommand) {
         if(this.smtpSettingsForm != null) {
            this.display.setCurrent(this.smtpSettingsForm);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.smtpSettingsForm = this.createForm("SMTP Settings");
         this.smtpSettingsForm.setCommandListener(this);
         this.smtpSettingsForm.setItemStateListener(this);
         this.smtpSettingsForm.addCommand(cancelCommand);
         this.smtpSettingsForm.addCommand(okCommand);
         this.deliveryChoice = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, outgoingProtocols, null);
         this.smtpSettingsForm.append(this.deliveryChoice);
         this.deliveryChoice.setSelectedIndex(settings.smtpProtocol, true);
         this.smtpServer = this.createTextField((new StringBuffer()).append(outgoingProtocols[settings.smtpProtocol]).append(" ").append("Server").toString(), settings.smtpServer, 128, 0);
         this.smtpSettingsForm.append(this.smtpServer);
         String portText;
         if(settings.smtpPort <= 0) {
            portText = null;
         } else {
            portText = (new StringBuffer()).append("").append(settings.smtpPort).toString();
         }

         // The port field is six characters wide and numeric; a port of 0 or less is shown as an
         // empty field.
         this.smtpPortField = this.createTextField((new StringBuffer()).append(outgoingProtocols[settings.smtpProtocol]).append(" ").append("Port: ").toString(), portText, 6, 2);
         this.smtpSettingsForm.append(this.smtpPortField);
         String smtpUser;
         // When no SMTP username is stored, a new account starts with its email address as the
         // username.
         if(settings.smtpUsername != null && settings.smtpUsername.length() != 0) {
            smtpUser = settings.smtpUsername;
         } else if(this.editorCommand == newAccountCommand) {
            smtpUser = ((EmailAddress)settings).address;
         } else {
            smtpUser = null;
         }

         this.smtpSettingsForm.append(this.createTextField("SMTP username: ", smtpUser, 128, TextField.ANY));
         String smtpPassword;
         // When no SMTP password is stored, the account password is shown in its place.
         if(settings.smtpPassword != null && settings.smtpPassword.length() != 0) {
            smtpPassword = settings.smtpPassword;
         } else {
            smtpPassword = settings.password;
         }

         this.smtpSettingsForm.append(this.createTextField("SMTP password: ", smtpPassword, 128, TextField.PASSWORD));
         this.display.setCurrent(this.smtpSettingsForm);
      } else if(command == popSettingsCommand) {
         if(this.popSettingsForm != null) {
            this.display.setCurrent(this.popSettingsForm);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.popSettingsForm = this.createForm("POP/IMAP Settings");
         this.popSettingsForm.setCommandListener(this);
         this.popSettingsForm.setItemStateListener(this);
         this.popSettingsForm.addCommand(cancelCommand);
         this.popSettingsForm.addCommand(okCommand);
         this.popProtocol = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocols, null);
         this.popSettingsForm.append(this.popProtocol);
         this.popProtocol.setSelectedIndex(settings.popImapProtocol, true);
         this.popUsername = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.popImapProtocol]).append(" ").append("Username").toString(), settings.username, 64, 0);
         this.popSettingsForm.append(this.popUsername);
         this.popServer = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.popImapProtocol]).append(" ").append("Server").toString(), settings.popImapServer, 128, 0);
         this.popSettingsForm.append(this.popServer);
         String portText;
         if(settings.popImapPort <= 0) {
            portText = null;
         } else {
            portText = (new StringBuffer()).append("").append(settings.popImapPort).toString();
         }

         this.popPort = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.popImapProtocol]).append(" ").append("Port: ").toString(), portText, 6, 2);
         this.popSettingsForm.append(this.popPort);
         this.folderChoice = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[]{"All", "Subscribed"}, null);
         this.folderField = this.createTextField("Start IMAP folder: ", settings.folder, 128, 0);
         // Both indexes are reset to -1 before updateTypeOptions runs, so it treats the protocol
         // choice as changed and adds the fields that fit it.
         this.folderIndex = -1;
         this.lastTypeIndex = -1;
         this.updateTypeOptions();
         this.display.setCurrent(this.popSettingsForm);
      } else if(command == imageSettingsCommand) {
         if(this.imageSettingsForm != null) {
            this.display.setCurrent(this.imageSettingsForm);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.imageSettingsForm = this.createForm("Image Settings");
         this.imageSettingsForm.setItemStateListener(this);
         this.imageSettingsForm.setCommandListener(this);
         this.imageSettingsForm.addCommand(cancelCommand);
         this.imageSettingsForm.addCommand(okCommand);
         ChoiceGroup imagesGroup;
         (imagesGroup = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[]{"On", "Off"}, null)).setSelectedIndex(settings.loadImages?0:1, true);
         this.imageSettingsForm.append(imagesGroup);
         this.updateImageQualityItem();
         this.display.setCurrent(this.imageSettingsForm);
      }

   }

   private void handleReplyCommand(Command command) {
      MessageSummary entry;
      // An index of -1 marks a folder rather than a message, so reply and forward are refused for
      // it.
      if((entry = this.currentItem(-1)).messageNumber == -1) {
         this.showAlert((byte)114, (byte)3, "Cannot reply or forward to a folder");
         return;
      }

      EmailAddress[] recipients;
      if(command == forwardCommand) {
         // Forward is composed with no recipients; reply sends to the sender, and reply-all also
         // adds the original Cc list.
         this.setComposeFields(2, entry.index, null, null, null, (new StringBuffer()).append("FWD: ").append(entry.text).toString(), null, null, entry.folder, entry.messageNumber, false, false, true);
      } else if(command == replyCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.setComposeFields(1, entry.index, recipients, null, null, (new StringBuffer()).append("Re: ").append(entry.text).toString(), null, null, entry.folder, entry.messageNumber, false, false, true);
      } else if(command == replyAllCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.setComposeFields(1, entry.index, recipients, entry.recipients, null, (new StringBuffer()).append("Re: ").append(entry.text).toString(), null, null, entry.folder, entry.messageNumber, false, false, true);
      }

      this.showCompose();
   }

   private void showMessageDetails() {
      MessageSummary entry;
      if((entry = this.currentItem(-1)).messageNumber == -1) {
         this.showAlert((byte)-119, (byte)3, "\'Details\' command only valid for messages, not folders");
         return;
      }

      // The worker is given its arguments through sendText and sendInt in the order list, body,
      // index, and is only started after all of them have been queued.
      this.startWorker((byte)6, false, false, (byte)0, false);
      this.sendAccount(entry.index);
      this.sendText(entry.folder);
      this.sendInt(entry.messageNumber);
      ((Thread)this.worker).start();
   }

   /**
    * Handles commands on a message list. Every branch except the selection-mode ones calls
    * stopWorker first, so two requests are never built into the worker at once.
    */
   private void handleMessageListCommand(Command command)
   {
      if(command==detailsCommand)
      {
         stopWorker();
         showMessageDetails();
      }
      else if(command==moreMessagesCommand)
      {
         stopWorker();
         Vector items=currentItems();
         int requestCount=countSelected(items,false);
         if(requestCount!=0)
         {
            pendingCommand=command;
            // The worker must exist before the send calls below, because they write
            // into its request. It is started only after the whole request is written.
            startWorker((byte)3,true,false,(byte)0,false);
            // The request begins with the number of entries that follow. Each triple after it is
            // the group's account (index and settings), number-1 and folder of its last message.
            sendInt(requestCount);
            // The flag is only true when more than one group is being extended.
            if(countSelected(items,true)>1)
               accountSelected=true;
            else
               accountSelected=false;
            MessageSummary entry=null;
            int index=0;
            while(index<items.size())
            {
               // skip entries that hold no message
               while(index<items.size()&&(entry=(MessageSummary)items.elementAt(index)).messageNumber==-1)
                  index++;
               if(index<items.size())
               {
                  int groupId=entry.index;
                  // move to the last entry of this group
                  while(index<items.size()&&((MessageSummary)items.elementAt(index)).index==groupId)
                     index++;
                  // The inner loop stops one past the group, so step back to its last entry. For
                  // entries with groupId 0,0,1 the index reaches 2, then steps back to 1.
                  index--;
                  entry=(MessageSummary)items.elementAt(index);
                  sendAccount(entry.index);
                  sendInt(entry.messageNumber-1);
                  sendText(entry.folder);
                  // Step past the entry that was just sent so the outer loop moves on to the next
                  // group.
                  index++;
               }
            }
            ((Thread)worker).start();
         }
         else
            showAlert((byte)3,(byte)1,"No more messages");
      }
      else if(command==backCommand)
      {
         stopWorker();
         if(isMenuRowSelected(searchIndex))
         {
            resetState();
            if(accountPickerList!=null)
               display.setCurrent(accountPickerList);
            else
               display.setCurrent(searchForm);
         }
         else if(listViews.size()==1)
         {
            resetState();
            if(folderList==null)
               display.setCurrent(mainMenu);
            else
               display.setCurrent(folderList);
         }
         else
         {
            // Drop the top page. The list on screen becomes the one beneath it.
            listViews.removeElement(currentView());
            display.setCurrent(currentList());
         }
      }
      else if(command==openCommand||command==List.SELECT_COMMAND&&!settings.ignoreSelectKey)
      {
         stopWorker();
         MessageSummary entry=currentItem(-1);
         // A message number of -1 marks a folder row rather than a message. Opening it asks the server
         // for its contents (request type 3) and does not fetch a message (type 4).
         if(entry.messageNumber!=-1)
         {
            clearPageHistory();
            ServerSettings account=(ServerSettings)accounts.elementAt(entry.index);
            // The message is marked read on the device before the fetch starts.
            entry.unread=false;
            pageUrl=null;
            startWorker((byte)4,true,account.loadImages,account.imageQuality,settings.savedMessagesEnabled);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText("");
            ((Thread)worker).start();
         }
         else
         {
            pendingCommand=openCommand;
            startWorker((byte)3,true,false,(byte)0,false);
            accountSelected=false;
            // One entry follows. An index of -1 asks for the folder from its start.
            sendInt(1);
            sendAccount(entry.index);
            sendInt(-1);
            sendText(entry.folderPath);
            ((Thread)worker).start();
         }
      }
      else if(command==stopCommand)
      {
         stopWorker();
         List list=currentList();
         list.removeCommand(stopCommand);
         list.setTicker(null);
      }
      else if(command==cmdDelete||command==markReadCommand||command==markAsUnreadCommand)
      {
         stopWorker();
         // This remembers which bulk action applyActionCommand will carry out when the selection
         // is confirmed.
         selectedAction=command;
         if(command==cmdDelete)
            deleteAllConfirmed=true;
         showMessageList(currentList().getSelectedIndex(),null,2,command,false);
      }
      else if(command==applyActionCommand)
      {
         stopWorker();
         int size=currentList().size();
         // If there is nothing to act on, the list goes back to normal mode.
         if(size==0)
            showMessageList(-1,null,3,null,false);
         else
         {
            boolean[] flags=new boolean[size];
            int selectedCount=currentList().getSelectedFlags(flags);
            if(selectedCount<=0)
               showMessageList(-1,null,3,null,false);
            else if(selectedAction!=cmdDelete||!deleteAllConfirmed||!settings.confirmDeletes)
            {
               // Request types: 7 is cmdDelete, 11 is markReadCommand, 12 is markAsUnreadCommand.
               int requestType=0;
               if(selectedAction==cmdDelete)
                  requestType=7;
               else if(selectedAction==markReadCommand)
                  requestType=11;
               else if(selectedAction==markAsUnreadCommand)
                  requestType=12;
               startWorker((byte)requestType,true,false,(byte)0,false);
               sendInt(selectedCount);
               for(int i=0;i<size;i++)
               {
                  if(flags[i])
                  {
                     // rowEntries maps a list row to its place in the entries, so the row index
                     // i and the entry position can differ.
                     MessageSummary entry=currentItem(rowEntries[i]);
                     sendAccount(entry.index);
                     // The row index goes into the request together with each selected message's
                     // ids.
                     sendInt(i);
                     sendText(entry.folder);
                     sendInt(entry.messageNumber);
                  }
               }
               ((Thread)worker).start();
            }
            else
               confirm((byte)3,"Are you sure you want to delete all selected messages?");
         }
      }
      else if(command==cancelCommand)
      {
         stopWorker();
         showMessageList(-1,null,3,null,false);
      }
      else if(command==replyCommand||command==replyAllCommand||command==forwardCommand)
      {
         stopWorker();
         handleReplyCommand(command);
      }
      else if(command==refreshCommand)
      {
         stopWorker();
         if(listViews.size()==1)
         {
            if(accounts.size()>1)
               commandAction(nextCommand,folderList);
            else
               commandAction(selectCommand,mainMenu);
         }
         else
         {
            // repeat the command that opened the current list
            Command lastCommand=currentView().command;
            listViews.removeElement(listViews.lastElement());
            commandAction(lastCommand,currentList());
         }
      }
   }

   /**
    * Saves the page's bytes to the "PicoMailm" record store. The title, padded or cut to 64
    * characters, is written over bytes 1..64 of the stored page.
    */
   private void saveDocument(FormSection lastSection, boolean email)
   {
      RecordStore savedMessages=null;
      
      boolean saved=true;
      try 
	  {
         savedMessages=RecordStore.openRecordStore("PicoMailm",true);
         Displayable page=lastSection.form;
   		 String fieldName=null;
   		 // get title
   		 if(page!=null)
            fieldName=page.getTitle();
         if(fieldName==null)
            fieldName="<Untitled>";
         // The title is cut to 64 characters and padded to at least 65, so the 64-byte copy below
         // always has enough source bytes. This holds only for characters that encode to one byte.
         if(fieldName.length()>64)
            fieldName=fieldName.substring(0,64);
         while (fieldName.length()<=64)
            fieldName+=" ";
         byte[] docBytes=lastSection.data;
  		 byte[] fieldBytes=fieldName.getBytes();
		 
		 // the title fills bytes 1..64 of the stored page
		 System.arraycopy(fieldBytes,0,docBytes,1,64);
		 
   	     int key=savedMessages.addRecord(docBytes,0,docBytes.length);
		 documents.addElement(new RecordLoader(key,docBytes));
      } 
      catch(Exception ex)
	  {
		// Any failure, including a data array shorter than 65 bytes, ends up as the "Unable to
		// save" alert.
		saved=false;
      }  
      finally
      {
         // The store is closed whether or not the save worked.
         closeRecordResources(null,savedMessages);
      } 
     
      if(saved)
      {
         String sizeText;
         if(email)
            sizeText="Email message has been successfully saved in 'PicoMail -> Saved Msgs'";
         else
            sizeText="Web page has been successfully saved in 'PicoMail -> Saved Msgs'";
         // After a successful save both save commands are removed and the data is released. This
         // means a page can be saved only once.
         lastSection.form.removeCommand(PicoMail.savePageCommand);
         lastSection.form.removeCommand(PicoMail.saveMessageCommand);
         lastSection.data=null;
         showAlert((byte)-105,(byte)1,sizeText);
      }
      else 
         showAlert((byte)-104,(byte)3,"Unable to save this document"); 
   }
 
   /**
    * Handles commands on a message or web page viewer. history holds the stack of open pages, and
    * each page's options hold its own nested lists and items.
    */
   private void handleViewerCommand(Command command)
   {
      FormSection sectionForm=(FormSection)history.lastElement();         
      Object object;
      Item firstItem;
      
      if(command==backCommand)
      {  
         stopWorker();
         // This is the last page and it has nothing nested in it. Leave the viewer and go back to
         // the screen that opened it, based on the main menu entry that is selected.
         if(history.size()<=1&&(sectionForm.options==null||sectionForm.options.size()<=0))
         {
            if(history.size()==1)
            {
               sectionForm=(FormSection)history.lastElement();
               sectionForm.stopAnimations();
            }
            clearPageHistory();
            if(isMenuRowSelected(aboutIndex)||
               isMenuRowSelected(PicoMail.this.usersGuideIndex)||isMenuRowSelected(privacyIndex)||
               isMenuRowSelected(PicoMail.this.supportIndex))
               display.setCurrent(mainMenu);
            else if(isMenuRowSelected(savedMsgsIndex))
               display.setCurrent(documentListView);
            else if(isMenuRowSelected(settingsIndex))
               display.setCurrent(mainSettingsForm);
            else
               display.setCurrent((List)currentList());
         }
         else
         {
            // With no nested view left on the top page, that page is dropped and its animations
            // are stopped. Back then works on the page below it.
            if(sectionForm.options==null||sectionForm.options.size()==0)
            {
               history.removeElement(sectionForm);
               sectionForm.stopAnimations();
               sectionForm=(FormSection)history.lastElement();
            }
            
            if(sectionForm.options==null||sectionForm.options.size()==0)
            {
               
               display.setCurrent((Displayable)sectionForm.form);
            }
            else
            {
               // Nested views are taken off last-in first-out. A List is shown directly, and an
               // Item gets focus inside its form.
               object=sectionForm.options.lastElement();
               sectionForm.options.removeElement(object);
               if(object instanceof List)            
                  display.setCurrent((List)object);
               else
                  setCurrentItemOrForm((Item)object,(Form)sectionForm.form);
            }
         }
      }
      else if(command==stopCommand)
      {
         stopWorker();
         ((Form)sectionForm.form).removeCommand(stopCommand);
         ((Form)sectionForm.form).setTicker(null);
      }    
      else if(command==PicoMail.savePageCommand)
      {
         saveDocument(sectionForm,false);
      }
      else if(command==PicoMail.saveMessageCommand)
      {
         saveDocument(sectionForm,true);
      }
      else if(command==okCommand)
      {
         display.setCurrent(mainSettingsForm);
      }
      else if(command==topCommand)
      {
         if((firstItem=findAnchorItem(sectionForm,"#top"))!=null)
            setCurrentItemOrForm(firstItem,(Form)sectionForm.form);
      }
      else if(command==bottomCommand)
      {
         if((firstItem=findAnchorItem(sectionForm,"#bottom"))!=null)
            setCurrentItemOrForm(firstItem,(Form)sectionForm.form);
      }
      else if(command==replyCommand||command==replyAllCommand||command==forwardCommand)
         handleReplyCommand(command);
      else if(command==cmdDelete)
      {
         // With confirmDeletes set, deleting a message asks for confirmation first.
         if(PicoMail.settings.confirmDeletes)
            confirm((byte)12,"Are you sure you want to delete this message?");
         else 
            sendMessageAction(cmdDelete);
        
      }
      else if(command==markReadCommand||command==markAsUnreadCommand)
      {
         sendMessageAction(command);
      }
      else if(command==detailsCommand)
      {
         showMessageDetails();
      }
      else if(command==smsUrlCommand)
      {
         buildSmsForm(null,null,null,pageUrl);
      }
      else if(command==reloadCommand)
      {
         // Reload takes the top page off the history and fetches its title again with request type
         // 5, using that page's own options. The result comes back as a new page.
         if(history!=null&&history.size()>0)
         {
            sectionForm=(FormSection) history.lastElement();
            if(sectionForm!=null&&sectionForm.title!=null)
            {
               history.removeElement(sectionForm);
               sectionForm.stopAnimations();
               startWorker((byte)5,true,sectionForm.loadImages,sectionForm.imageQuality,sectionForm.logEnabled);
               pageUrl=sectionForm.title;
               sendText(sectionForm.title);
               ((Thread)worker).start();
            }
         }
      }
      else if(command==findCommand)
      {
         findForm=createForm("Find");
         
         // The search field is limited to 128 characters and starts with the previous search text.
         findForm.append(createTextField("Search for: ",lastSearchText,128,TextField.ANY));
         ChoiceGroup group;
         group=new ChoiceGroup(null,ChoiceGroup.MULTIPLE,new String[]{"Exact match"},null);
         // The "Exact match" box starts from settings.caseSensitiveSearch, the choice last made.
         group.setSelectedIndex(0,settings.caseSensitiveSearch);
         findForm.append(group);
         ((Form)findForm).addCommand(cancelCommand);
         ((Form)findForm).addCommand(findFirstCommand);
         ((Form)findForm).addCommand(findNextCommand);
         ((Form)findForm).setCommandListener(this);
         display.setCurrent(findForm);
         
      }
   }
   
   
   /**
    * The letter sublist's OK writes its choices back into browseList. Cancel goes back to the
    * letter picker and leaves the choices unchanged.
    */
   private void handleAlphaFilterCommand(Command command)
   {
      if(command==cancelCommand)
         display.setCurrent(alphaList);
      else if(command==okCommand)
      {
         applySelection(contactList2);
         display.setCurrent(browseList);
      }
   }
   private void handleNumericFilterCommand(Command command)
   {
      if(command==cancelCommand)
         display.setCurrent(digitsList);
      else if(command==okCommand)
      {
         applySelection(attachmentList);
         display.setCurrent(browseList);
      }
   }
   /**
    * Builds a sublist of the browseList contacts that match the chosen letter. Each row keeps its
    * current selection state.
    */
   private void handleAlphaListCommand(Command command)
   {
      if(command==backCommand)
         display.setCurrent(browseList);
      else if(command==selectCommand||command==List.SELECT_COMMAND&&!PicoMail.settings.ignoreSelectKey)
      {
         String header=alphaList.getString(alphaList.getSelectedIndex());
         // In compact mode only one choice can be made. Otherwise several can be chosen.
         contactList2=new List(header,singlePick?Choice.EXCLUSIVE:Choice.MULTIPLE);
         
         int n=browseList.size();
         for(int i=0;i<n;i++)
         {
            String label=browseList.getString(i);
            EmailAddress address=new EmailAddress(label);
            
            if( matchesEntry(header,address)) 
            {
               int index=contactList2.append(address.format(),null);
               if(browseList.isSelected(i))
                  contactList2.setSelectedIndex(index,true);
            }
         }
         (contactList2).setCommandListener(this);
         
         (contactList2).addCommand(cancelCommand);
         (contactList2).addCommand(okCommand);
         display.setCurrent(contactList2);
      }
   }
   /**
    * Works like handleAlphaListCommand, but filters by the chosen digit header with
    * matchesDescription.
    */
   private void handleNumericListCommand(Command command)
   {
      if(command==backCommand)
         display.setCurrent(browseList);
      else if(command==selectCommand||command==List.SELECT_COMMAND&&!settings.ignoreSelectKey)
      { 
         
         String header=digitsList.getString(digitsList.getSelectedIndex());
         attachmentList=new List(header,singlePick?Choice.EXCLUSIVE:Choice.MULTIPLE);
         
         int n=browseList.size();
         for(int i=0;i<n;i++)
         {
            String label=browseList.getString(i);
            EmailAddress address=new EmailAddress(label);
            
            if(matchesDescription(header,address))
            {
               int index = attachmentList.append(address.format(),null);
               if(browseList.isSelected(i))
                  attachmentList.setSelectedIndex(index,true);
            }
         }
         (attachmentList).setCommandListener(this);
         
         (attachmentList).addCommand(cancelCommand);
         (attachmentList).addCommand(okCommand);
         display.setCurrent(attachmentList);
      }
   }
   
   
   /**
    * Exit saves the settings before quitting. OK only opens the main menu when the field matches
    * settings.lockPassword.
    */
   private void handleLockCommand(Command command)
   {
      if(command==exitCommand)
      {
         saveSettings();
         this.notifyDestroyed();
      }
      else if(command==okCommand)
      {
         if(PicoMail.settings.lockPassword.equals(((TextField) lockForm.get(0)).getString()))
            display.setCurrent(mainMenu);
         else
         {
            // wrong entry: clear the field and ask again
            TextField field=(TextField) lockForm.get(0);
            // The field is cleared so a wrong entry is never left on screen.
            field.delete(0,field.size());
            display.setCurrent(lockForm);
            
         }
      }
   }
   
   private void handleFromListCommand(Command command)
   {
      if(command==backCommand)
         display.setCurrent(mainMenu);
      else if(command==okCommand)
      {
         // The first time OK is pressed, the Back command is replaced with Cancel. After that,
         // leaving the list cancels the choices.
         if(confirmPending)
         {
            confirmPending=false; 
            fromList.removeCommand(backCommand);
            fromList.addCommand(cancelCommand);
         }   
         display.setCurrent(homeScreen);
      }
      
      else if(command==cancelCommand)
      {
         // Cancel puts back the selection that was there before editing, then returns to the form
         // that opened the list.
         restoreSelection(fromList);
         display.setCurrent(homeScreen);
         
      }
   }
   private void handleRecipientListCommand(Command command, Displayable current)
   {
      if(command==alphaCommand)
      {
         // Only letters that match at least one item are listed. Select is added only when at
         // least one letter matched.
         StringBuffer alphas=new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
         browseList=(List)display.getCurrent();
         alphaList=new List("A-Z",Choice.IMPLICIT);
         alphaList.setCommandListener( this);
         
         
         (alphaList).addCommand(backCommand);
         StringBuffer desc=new StringBuffer();
         int n=alphas.length();
         for(int i=0;i<n;i++)
         {
            desc.setLength(0);
            desc.append(alphas.charAt(i));
            
            if( hasMatchingItem(desc.toString()))
               alphaList.append(desc.toString(),null);
         }
         if(alphaList.size()>0)
            (alphaList).addCommand(selectCommand);
         display.setCurrent(alphaList);
      } 
      else if(command==numericCommand)
      {
         showDigitsList();
      }  
      else if(command==mostPopularCommand)
      {
         showPopularList();
      }  
      else if(command==cancelCommand)
      {   
         restoreSelection((List)current);
         display.setCurrent(homeScreen);
      } 
      else if(command==okCommand)
      {	          
         if(homeScreen==smsForm)
         {
            StringBuffer selectedPhones=new StringBuffer();
            // The return value is false when a selected contact could not be added as a recipient.
            // In that case an alert is shown instead of returning straight to the form.
            boolean allPhones=appendSelectedItems(null,toRecipientList,selectedPhones); 
            if(selectedPhones.length()==0)
            {
               selectedPhones.append("None\n");
            }
            
            toField=new StringItem("To: ",selectedPhones.toString());
            // The last item of smsForm is taken to be the "To: " line. It is replaced with the
            // new one.
            smsForm.delete(smsForm.size()-1);
            smsForm.append(toField);
            
            if(allPhones) // Take me back to Messaging
            {
               display.setCurrent(smsForm);
            }
            else
               showAlert((byte)-92,(byte)2,"Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
            
         }
         else if(homeScreen==phoneForm)
         {
            boolean found=false;            
            int selectedIndex=-1;
            String selected=null;
            // This needs a selection that is not empty. Only the group part of the address is
            // copied into the form's first field.
            if((selectedIndex=toRecipientList.getSelectedIndex())!=-1&&(selected=toRecipientList.getString(selectedIndex))!=null&&selected.length()!=0)
            {
               EmailAddress accountAddress=new EmailAddress(selected);
               if(accountAddress.group!=null&&accountAddress.group.length()!=0)
               {
                  TextField tfield=(TextField)  phoneForm.get(0);
                  tfield.setString(accountAddress.group);
                  found=true;                                                             
               }
            }
            if(!found)
               showAlert((byte)-87,(byte)3,"This contact has no phone number");
            else
               display.setCurrent(phoneForm);
         }
         else 
            display.setCurrent(homeScreen);
      } 
      else if(command==newContactCommand)
      {
         
         // The edit form works on the contacts Vector and the "c" store. A null selectedItem means
         // a new entry.
         activeEntries=contactsVector;
         activeStore="c";
         selectedItem=null;
         editorCommand=newContactCommand;
         showEditForm(homeScreen,current); 
      } 
      else if(command==selectAllCommand || command==unselectAllCommand) 
      {
         boolean selectState=command==selectAllCommand; 
         List contactsList =(List)current;
         // Sets every row to the same state. The order the rows are visited in makes no difference
         // to the result.
         for(int i=contactsList.size()-1;i>=0;i--)
            contactsList.setSelectedIndex(i,selectState);
         
      }   
   } 

    /**
     * Reads fail with the stream's own exception, passed on unchecked (as ServerRequest does).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Writes the message being composed to the drafts store "d" in the order MailMessage reads
     * it: From address, the To, Cc and Bcc selections, subject, body, then the attachment count
     * and names. A draft opened from the store is overwritten; otherwise a record is added and
     * currentDraftId keeps its id.
     */
    private boolean saveDraft() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        RecordStore store = null;
        try {
            int i = fromList == null ? accountIndex : fromList.getSelectedIndex();
            stream.writeUTF(i >= 0 && i < accounts.size() ? ((ServerSettings) accounts.elementAt(i)).format() : "");
            writeSelectedList(stream, toRecipientList);
            writeSelectedList(stream, ccRecipientList);
            writeSelectedList(stream, bccRecipientList);
            stream.writeUTF(isSubjectEmpty() ? "" : ((TextField) subjectForm.get(0)).getString());
            stream.writeUTF(isTextBoxEmpty(bodyBox) ? "" : bodyBox.getString());
            int count = attachedFilesList == null ? 0 : attachedFilesList.size();
            stream.writeInt(count);
            for (int j = 0; j < count; j++) {
                stream.writeUTF(attachedFilesList.getString(j));
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("d", true);
            if (currentDraftId != -1) {
                try {
                    store.setRecord(currentDraftId, data, 0, data.length);
                    return true;
                } catch (InvalidRecordIDException e) {
                }
            }
            currentDraftId = store.addRecord(data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordResources(null, store);
        }
    }

    private void writeSelectedList(DataOutputStream stream, List list) throws IOException {
        int count = countSelected(list);
        stream.writeInt(count);
        for (int i = 0; count > 0 && i < list.size(); i++) {
            if (list.isSelected(i)) {
                stream.writeUTF(list.getString(i));
            }
        }
    }

    /**
     * Yes on confirm code 7: the draft is saved and the outcome shown; the composer stays open.
     */
    private void saveDraftWithAlert() {
        boolean newDraft = currentDraftId == -1;
        if (!saveDraft()) {
            showAlert((byte) -117, (byte) 3, "Failed to save this draft");
        } else if (newDraft) {
            showAlert((byte) -116, (byte) 1, "Successfully saved message as draft");
        } else {
            showAlert((byte) -115, (byte) 1, "Successfully updated message draft");
        }
    }


    private void handleContactListCommand(Command command)
    {
        // Selecting a list entry means Edit, unless settings are read-only; in that case
        // SELECT_COMMAND falls through and matches no branch.
        if(command == List.SELECT_COMMAND && !settings.ignoreSelectKey)
        {
            command = cmdEdit;
        }

        editorCommand = command;

        // Every per-dialog reference is dropped before System.gc so forms from the previous action
        // can be collected. Each branch below then rebuilds only what it needs.
        emailAddress  = null;
        selectedItem  = null;
        accountForm      = null;
        accountAdvancedForm     = null;
        popSettingsForm = null;
        imageSettingsForm     = null;
        smtpSettingsForm     = null;
        popServer     = null;
        popPort    = null;
        smtpServer    = null;
        smtpPortField    = null;
        emailConfigForm    = null;
        popProtocol    = null;
        deliveryChoice  = null;
        folderChoice = null;
        folderIndex  = -1;
        lastTypeIndex  = -1;
        folderField    = null;
        currentSettings = null;
        System.gc();

        if( command == addCommand )
        {
            selectedItem = null;
            showEditForm((Displayable) null, (Displayable) null);
        }
        else if(command == cmdEdit)
        {
            selectedItem = activeEntries.elementAt(contactList.getSelectedIndex());
            showEditForm((Displayable) null, (Displayable) null);
        }
        else if(command == cmdDelete)
        {
            // With settings.confirmDeletes set, deletion goes through confirmation type 2. Otherwise
            // it happens at once.
            if(settings.confirmDeletes)
            {
                EmailAddress contact = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
                String str = format("Are you sure you want to delete '%1'?",  contact.format());
                confirm((byte) 2, str);
            }
            else
            {
                deleteSelectedAccount();
            }
        }
        else if(command == backCommand)
        {
            display.setCurrent(mainMenu);
        }
        else if(command == cmdPhone)
        {
            EmailAddress contact = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
            // A contact without a phone number (kept in group) cannot open the Phone form.
            if(contact.group == null || contact.group.length() == 0)
            {
                showAlert((byte) -114, (byte) 3, format("Missing phone number for contact: '%1'",  contact.format()));
                return;
            }

            returnScreen = display.getCurrent();
            phoneForm = createForm("Phone");
            String phone = (contact == null) ? null : contact.group;
            TextField phoneNumber = createTextField("Phone #: ", phone, 32, TextField.PHONENUMBER);
            phoneForm.append(phoneNumber);
            prepareRecipientLists(phoneForm, true, contact);
            phoneForm.addCommand(cmdContacts);
            phoneForm.addCommand(cmdPhone);
            phoneForm.addCommand(cancelCommand);
            phoneForm.setCommandListener(this);
            display.setCurrent(phoneForm);
        }
        else if(command == cmdSendSms)
        {
            EmailAddress contact = (EmailAddress)activeEntries.elementAt(contactList.getSelectedIndex());
            // SMS needs a usable address. The alert text depends on which send service exists, and
            // with neither service no alert is shown.
            if(canReceiveMessage(contact))
            {
                buildSmsForm(contact, null, null, null);
            }
            else
            {
                if(mmsSender != null)
                {
                    showAlert((byte) -88, (byte) 3, format("To send message, a phone number or email address is required for contact: '%1'",  contact.format()));
                }
                else if(smsService != null)
                {
                    showAlert((byte) -114, (byte) 3, format("Missing phone number for contact: '%1'",  contact.format()));
                }
                return;
            }
        }
        else if(command == cmdImport)
        {
            importContacts(false);
        }
    }

    private boolean isMessagePageOnTop(byte type)
    {
        if(history != null && history.size() > 0)
        {
            FormSection fs = (FormSection)history.lastElement();
            if(fs != null)
            {
                // True only when the most recent history entry has type 4. Empty or missing
                // history gives false.
                if(fs.type == 4)
                {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void restoreLastScreen()
    {
        if(history != null && history.size() > 0)
        {
            FormSection fs = (FormSection)history.lastElement();
            if(fs != null)
            {
                // Shows the last history form without removing it from history.
                display.setCurrent(fs.form);
            }
        }
    }

    private void prepareRecipientLists(Form nextScreen, boolean enableDelete, EmailAddress item)
    {
        // A single contact is wrapped in a one-element array. A null contact passes null, so no
        // recipient is preselected.
        EmailAddress[] items = null;

        if(item != null)
        {
            items = new EmailAddress[1];
            items[0] = item;
        }
        setComposeFields(0, -1, items, null, null, null, null,
                          null, null, -1,
                          enableDelete, enableDelete || mmsSender == null, false);
        // Set after setComposeFields so that this form, not whatever that call chose, becomes the
        // home screen.
        homeScreen = nextScreen;
    }

    private void buildSmsForm(EmailAddress record, String attachmentName, byte[] imageBytes, String messageText)
    {
        // Starting a new SMS discards earlier delivery options, so sending falls back to settings
        // defaults. Priority resets to Normal (1).
        settingsForm        = null;
        priority            = 1;
        this.attachmentName = attachmentName;
        buffer              = imageBytes;

        returnScreen = display.getCurrent();
        smsForm = createForm("Send SMS");
        // The message field must stay item 0: cancel and send read it back with get(0).
        TextField messageField = createTextField("Msg: ", messageText, settings.maxChars, TextField.ANY);
        smsForm.append(messageField);

        if(mmsSender != null)
        {
            StringItem priorityItem   = new StringItem("Priority: ", null);
            String     item = null;
            // Priority 0 is High, 1 is Normal and 2 is Low, matching the index order of the
            // priority choice group.
            if(priority == 0)
            {
                item = "High";
            }
            else if(priority == 1)
            {
                item = "Normal";
            }
            else
            {
                item = "Low";
            }
            priorityItem.setText(item + "\n");
            smsForm.append(priorityItem);
        }

        if(mmsSender != null && fileAccess != null)
        {
            StringItem details = new StringItem("Attachments: ", null);
            attachedFiles = false;
            details.setText("None\n");
            smsForm.addCommand(attachFileCommand);
            smsForm.append(details);
        }
        if (mmsSender != null)
        {
            if (camera != null)
            {
                smsForm.addCommand(cmdSnapPhoto);
            }
            if (buffer == null)
            {
                smsForm.append(new StringItem("Image: ", "None\n"));
                smsImageShown = false;
            }
            else
            {
                try
                {
                    // If the image bytes cannot be decoded, the image is dropped and the form
                    // shows no Image item.
                    ImageItem imageItem = new ImageItem("Image: ", Image.createImage(buffer, 0, buffer.length), ImageItem.LAYOUT_DEFAULT, "[image]");
                    smsForm.append(imageItem);
                    smsForm.addCommand(cmdRemoveImage);
                    // smsImageShown records that an image is shown. captureMedia then omits the
                    // remove-image command it would otherwise pass.
                    smsImageShown = true;
                }
                catch (Exception e)
                {
                    buffer = null;
                }
            }
        }

        toField = new StringItem("To: ", null);
        if(record != null)
        {
            toField.setText(record.format() + "\n");
        }
        else
        {
            toField.setText("None\n");
        }
        smsForm.append(toField);

        prepareRecipientLists(smsForm, false, record);

        if(mmsSender != null)
        {
            smsForm.addCommand(cmdPriority);
        }
        smsForm.addCommand(cmdSendTo);

        homeScreen = smsForm;
        if(mmsSender == null || fileAccess == null)
        {
            // Without both services there is nothing to attach, so any earlier attachment list is
            // discarded and cannot be sent.
            attachedFilesList = null;
        }
        smsForm.addCommand(cancelCommand);

        if(mmsSender != null)
        {
            smsForm.addCommand(cmdDeliveryOptions);
        }
        smsForm.addCommand(cmdSend);

        smsForm.setCommandListener(this);
        display.setCurrent(smsForm);
    }

    private void countContactUse(EmailAddress address)
    {
        EmailAddress contact = findMatchingContact(address, contactsVector);
        if(contact != null)
        {
            // The usage count is raised, and activeEntries and activeStore are pointed at the
            // contacts store before saving this record. Contacts not found in contactsVector are
            // left untouched.
            contact.order ++;
            activeEntries  = contactsVector;
            activeStore    = "c";
            saveRecord(contact);
        }
    }

    private void captureMedia()
    {
        // settings.captureAsImage selects still-image capture. When it is off, video capture is
        // used.
        if (settings.captureAsImage)
        {
            mediaUrl = "capture://image";
        }
        else
        {
            mediaUrl = "capture://video";
        }

        capture = new MediaPlayerForm(display, mediaUrl, smsForm, false, camera, smsImageShown ? null : cmdRemoveImage);
        capture.setCommandListener(this);
        display.setCurrent(capture);

        // startCamera returns an error text or null. On error the alert replaces the capture
        // screen.
        String error = capture.startCamera();
        if (error != null)
        {
            showAlert((byte) -106, (byte) 3, error);
            return;
        }

        display.setCurrent(capture);
    }

    private void handleSmsCommand(Command command)
    {
        if(command == cancelCommand)
        {
            // Cancel leaves at once when the message is empty. Otherwise it asks confirmation type
            // 10.
            String text = ((TextField)smsForm.get(0)).getString();
            if(text == null || text.length() == 0)
            {
                display.setCurrent(returnScreen);
            }
            else
            {
                confirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
            }
        }
        else if(command == cmdSendTo)
        {
            updateToList();
        }
        else if (command == cmdSend)
        {
            // Collect the phone numbers (or email addresses) of the checked recipients
            Vector recipients = new Vector();
            int size = toRecipientList.size();
            if(size > 0)
            {
                boolean[] flags = new boolean[size];
                if(toRecipientList.getSelectedFlags(flags) > 0)
                {
                    for(int index = 0; index < size; index++)
                    {
                        if(flags[index])
                        {
                            boolean added = false;
                            EmailAddress recipient = new EmailAddress(toRecipientList.getString(index));
                            // The group field holds the phone number and is preferred. The email
                            // address is used only when mmsSender is present, because
                            // smsService can only reach phone numbers. A checked entry with
                            // neither is skipped silently.
                            if(recipient.group != null && recipient.group.length() != 0)
                            {
                                recipients.addElement(new String(recipient.group));
                                added = true;
                            }
                            else if(recipient.address != null && recipient.address.length() != 0 && mmsSender != null)
                            {
                                recipients.addElement(new String(recipient.address));
                                added = true;
                            }
                            if(added)
                            {
                                // Only recipients that were actually added bump their usage count
                                // in the contacts store.
                                countContactUse(recipient);
                            }
                        }
                    }
                }
            }

            if(recipients.size() == 0)
            {
                showAlert((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
                return;
            }

            String text = ((TextField)smsForm.get(0)).getString();
            // An empty message is never sent; the alert returns before any progress screen is
            // shown.
            if(text == null || text.length() == 0)
            {
                showAlert((byte) -99, (byte) 3, "'Msg' field is empty");
                return;
            }

            String messageBody = text;

            boolean readNotification = settings.readNotification;
            boolean sendAnonymously  = settings.sendAnonymously;
            // settingsForm is null until Delivery options is opened for this message, so the
            // stored defaults apply. Otherwise item 0 is the MULTIPLE choice group: index 0 is
            // read notification and index 1 is anonymous sending.
            if(settingsForm != null)
            {
                ChoiceGroup otherChoice = (ChoiceGroup)settingsForm.get(0);
                readNotification = otherChoice.isSelected(0);
                sendAnonymously  = otherChoice.isSelected(1);
            }

            List attachments  = attachedFilesList;
            int  messagePriority  = priority;

            showProgress("Sending message...");

            boolean phoneOnly = hasEmailOnlyRecipient(recipients);
            // Route choice: any attachment, image, non-normal priority, delivery option or
            // recipient flagged by hasEmailOnlyRecipient needs the media path. A plain message
            // goes through sendSimple. When mmsSender is absent, smsService is the only
            // fallback, and the extras are then ignored.
            if(mmsSender != null && (
                    (attachments != null && attachments.size() > 0) ||
                    buffer != null ||
                    phoneOnly ||
                    messagePriority != 1 ||
                    readNotification ||
                    sendAnonymously))
            {
                String imageType = null;
                if(buffer != null)
                {
                    if(attachmentName == null)
                    {
                        if(snapshotEncodings == null)
                        {
                            imageType = capture.getImageType();
                        }
                        else
                        {
                            // Reduce the capture encoding (e.g. "encoding=image/jpeg ...") to the image type
                            int index = snapshotEncodings.indexOf(' ');
                            if(index == -1)
                            {
                                imageType = new String(snapshotEncodings).trim();
                            }
                            else
                            {
                                imageType = new String(snapshotEncodings.substring(0, index)).trim();
                            }
                            index = imageType.indexOf('=');
                            if(index != -1)
                            {
                                imageType = imageType.substring(index + 1).trim();
                            }
                            if(imageType.startsWith("image/") || imageType.startsWith("IMAGE/"))
                            {
                                if(imageType.length() > 6)
                                {
                                    imageType = imageType.substring(6);
                                }
                                else
                                {
                                    imageType = "jpg";
                                }
                            }
                        }
                    }
                    else
                    {
                        if(attachmentName == null || attachmentName.length() == 0)
                        {
                            imageType = "jpg";
                        }
                        else
                        {
                            // The type comes from the lowercased file extension, with anything
                            // from '(' on dropped. For example, "Pic.PNG(1)" gives "png". A name
                            // with no dot, or ending in a dot, falls back to "jpg".
                            String file  = new String(attachmentName.toLowerCase());
                            int    index = file.lastIndexOf('.');
                            if(index != -1 && index + 1 < file.length())
                            {
                                imageType = file.substring(index + 1);
                                index = imageType.indexOf('(');
                                if(index != -1)
                                {
                                    imageType = imageType.substring(0, index).trim();
                                }
                            }
                            else
                            {
                                imageType = "jpg";
                            }
                        }
                    }
                }
                mmsSender.send(display, fileAccess, recipients,
                                        phoneOnly, messageBody, messagePriority,
                                        readNotification, sendAnonymously, settings.smsEncoding,
                                        attachments, buffer, imageType,
                                        returnScreen, smsForm);
            }
            else if(mmsSender != null)
            {
                mmsSender.sendSimple(display,           //display
                                          recipients,        //addressesTo
                                          messageBody,       //messageText
                                          settings.smsEncoding, //thisSubject
                                          returnScreen,   //parent
                                          smsForm); //progressForm
            }
            else if(smsService != null)
            {
                smsService.send(display,           //display
                                       recipients,        //addressesTo
                                       messageBody,       //messageText
                                       returnScreen,   //parent
                                       smsForm); //progressForm
            }
        }
        else if(command == attachFileCommand)
        {
            fileAccess.openBrowser(this,
                                          display,
                                          attachedFilesList,
                                          false,
                                          smsForm, //screenToReturn
                                          attachedFiles ? null : cmdRemoveAttachment,
                                          settings.ignoreSelectKey,
                                          settings.confirmDeletes);
        }
        else if(command == cmdSnapPhoto)
        {
            // An existing image is replaced only after confirmation type 11.
            if(buffer == null)
            {
                captureMedia();
            }
            else
            {
                confirm((byte) 11, "This will replace the current image, proceed?");
            }
        }
        else if(command == cmdRemoveAttachment)
        {
            if(attachedFilesList != null)
            {
                display.setCurrent(attachedFilesList);
            }
        }
        else if(command == cmdRemoveImage)
        {
            // Confirmation type 24 is used only when settings.confirmDeletes is set.
            if(settings.confirmDeletes)
            {
                confirm((byte) 24, "Are you sure you want to remove this image?");
            }
            else
            {
                removeSmsImage();
            }
        }
        else if(command == cmdPriority)
        {
            priorityForm = createForm("Message Priority");
            ChoiceGroup group = new ChoiceGroup("Message priority: ", Choice.EXCLUSIVE, new String[]{"High", "Normal", "Low"}, null);
            // priority is used directly as the choice index, so it must stay in 0..2.
            group.setSelectedIndex(priority, true);
            priorityForm.append(group);

            priorityForm.addCommand(okCommand);
            priorityForm.addCommand(cancelCommand);
            priorityForm.setCommandListener(this);
            display.setCurrent(priorityForm);
        }
        else if(command == cmdDeliveryOptions)
        {
            // The form is built once per message, so choices made earlier are kept when it is
            // reopened.
            if(settingsForm == null)
            {
                settingsForm      = createForm("Delivery options");
                ChoiceGroup group = new ChoiceGroup("Delivery options", Choice.MULTIPLE, new String[]{"Get notified when message is read", "Send anonymously"}, null);
                group.setSelectedIndex(0, settings.readNotification);
                group.setSelectedIndex(1, settings.sendAnonymously);
                settingsForm.append(group);
                settingsForm.addCommand(okCommand);
                settingsForm.setCommandListener(this);
            }
            display.setCurrent(settingsForm);
        }
    }

    private void showPhraseForm(String title, String shortcut, String phrase)
    {
        phraseForm = new Form(title);
        // The shortcut is capped at 16 characters and the phrase at 512, which keeps each well
        // under the writeUTF size limit.
        phraseForm.append(createTextField("Shortcut", shortcut, 16, TextField.ANY));
        phraseForm.append(createTextField("Phrase", phrase, 512, TextField.ANY));
        phraseForm.setCommandListener(this);
        phraseForm.addCommand(cmdSave);
        phraseForm.addCommand(cancelCommand);
        display.setCurrent(phraseForm);
    }

    /**
     * Adds or updates a shortcut and its phrase in the store of saved phrases.
     *
     * @param id the RMS index of the phrase to update, -1 for adding a new phrase
     * @param shortcut the shortcut alias
     * @param phrase the text the shortcut resolves to
     */
    private static void saveQuickReply(int id, String shortcut, String phrase)
    {
        //Serialize the data into a byte array:
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream      dos  = new DataOutputStream(baos);
        boolean success = true;
        try
        {
            if(shortcut != null && shortcut.length() != 0)
            {
                dos.writeUTF(shortcut);
            }
            else
            {
                dos.writeUTF("");
            }
            if(phrase != null && phrase.length() != 0)
            {
               dos.writeUTF(phrase);
            }
            else
            {
               dos.writeUTF("");
            }
        }
        catch(IOException ioException)
        {
            success = false;
        }

        //Serialization complete. Check for success:
        if(!success)
        {
            return;
        }
        RecordStore store  = null;
        try
        {
            //Open the record store:
            store = RecordStore.openRecordStore("PicoMaily", true);

            //Write the serialized record:
            byte []    bytes  = baos.toByteArray();
            // id -1 appends a new record. Any other value overwrites that record id, which must
            // already exist.
            if(id != -1)
            {
                store.setRecord(id, bytes, 0, bytes.length);
            }
            else
            {
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch(Exception e)
        {
            // Any RecordStore failure is dropped silently. The caller gets no sign that the phrase
            // was not saved, and the finally block still closes the store.
            return;
        }
        //Finished, close the RecordStore:
        finally
        {
            closeRecordResources(null, store);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // This Ok is checked before the screen dispatch, so it works from any screen. It returns
        // to the current page and focuses the remembered item. It does nothing when no page is
        // open.
        if (command == cmdOk2) {
            if (history != null && history.size() > 0) {
                FormSection page = (FormSection) history.lastElement();
                setCurrentItemOrForm(currentItem2, page.form);
            }
        } else if (displayable == phraseForm) {
            if (command == cmdCancel) {
                display.setCurrent(typingShortcutList);
            } else if (command == cmdSave) {
                String name = ((TextField) phraseForm.get(0)).getString();
                String url = ((TextField) phraseForm.get(1)).getString();
                // A null selection means a new shortcut, passed as id -1. Otherwise the edited
                // shortcut's id is reused.
                if (selectedItem == null) {
                    saveQuickReply(-1, name, url);
                } else {
                    saveQuickReply(((NamedValue) selectedItem).id, name, url);
                }
                // Shortcuts are stored before the list is redrawn, so the list shows the saved
                // state.
                loadQuickReplies(true);
                showShortcuts();
            }
        } else if (displayable == typingShortcutList) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdNewShortcut) {
                selectedItem = null;
                showPhraseForm(command.getLabel(), (String) null, (String) null);
            } else if (command == cmdEdit || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
                // The shortcut is looked up by its displayed name.
                selectedItem = findShortcut(typingShortcutList.getString(typingShortcutList.getSelectedIndex()));
                if (selectedItem != null) {
                    NamedValue shortcut = (NamedValue) selectedItem;
                    showPhraseForm(command.getLabel(), shortcut.key, shortcut.value);
                }
            } else if (command == cmdDelete) {
                // With confirmation on, the delete is carried out later through the confirm
                // screen, so this handler returns without deleting.
                if (settings.confirmDeletes) {
                    confirm((byte) 27,
                            format("Are you sure you want to delete the shortcut: '%1'?",
                            typingShortcutList.getString(typingShortcutList.getSelectedIndex())));
                    return;
                }
                deleteSelectedShortcut();
            }
        } else if (displayable == popularList) {
            if (command == cmdCancel) {
                display.setCurrent(browseList);
            } else if (command == cmdOk) {
                applySelection(popularList);
                display.setCurrent(browseList);
            }
        } else if (displayable == settingsForm) {
            display.setCurrent(smsForm);
        } else if (displayable == linkSetsForm) {
            // Cancel discards the link sets form so its values are not read when the settings are
            // saved. Ok keeps it for that read.
            if (command == cmdCancel) {
                linkSetsForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == priorityForm) {
            if (command == cmdOk) {
                // The priority is stored only on Ok. Any other command returns to the compose form
                // without changing it.
                priority = ((ChoiceGroup) priorityForm.get(0)).getSelectedIndex();
                StringItem item = (StringItem) smsForm.get(1);
                // Priority index 0 means High, 1 Normal and 2 Low, matching the choice order in
                // the priority form.
                item.setText(priority == 0 ? "High" : priority == 1 ? "Normal" : "Low");
            }
            display.setCurrent(smsForm);
        } else if (displayable == fontSizeForm) {
            if (command == cmdCancel) {
                fontSizeForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == findForm) {
            FormSection page = (FormSection) history.lastElement();
            if (command == cmdCancel) {
                display.setCurrent(page.form);
            } else {
                if (command == cmdFindFirst) {
                    // "Find first" forgets the previous hit so the scan starts at element 0
                    // instead of after the last match.
                    page.item = null;
                }
                lastSearchText = ((TextField) findForm.get(0)).getString();
                settings.caseSensitiveSearch = ((ChoiceGroup) findForm.get(1)).isSelected(0);
                // continue after the previous hit, or start at the top of the page
                int start = -1;
                if (page.rows != null && page.rows.size() > 0) {
                    if (page.item != null) {
                        int size = page.rows.size();
                        for (int i = 0; i < size; i++) {
                            MenuEntry element = (MenuEntry) page.rows.elementAt(i);
                            if (element.item == page.item) {
                                // Resume just past the previous hit, wrapping to the top. With 5
                                // elements and the hit at index 2, the scan starts at 3.
                                start = (i + 1) % size;
                                break;
                            }
                        }
                    } else {
                        start = 0;
                    }
                }
                Item found = null;
                // Start stays -1 when the page has no elements, or when the previous hit is no
                // longer among them. Then nothing is scanned and the "not found" alert is shown.
                if (start != -1) {
                    int size = page.rows.size();
                    int stop;
                    if (page.item == null) {
                        // Without a previous hit the scan starts and stops at 0, and the do/while
                        // runs through the whole list exactly once before the index wraps back to
                        // 0.
                        stop = 0;
                    } else {
                        // Stop is the index of the previous hit itself, so one pass covers every
                        // other element once. With size 5 and start 3, stop is 2, so the loop
                        // visits 3, 4, 0 and 1. A hit that occurs only in the previous element is
                        // therefore not found again.
                        stop = (start + size - 1) % size;
                    }
                    String needle;
                    if (settings.caseSensitiveSearch) {
                        needle = lastSearchText;
                    } else {
                        // Both the needle and each element's text are lowercased when the search
                        // is case-insensitive, so the two sides always compare in the same case.
                        needle = lastSearchText.toLowerCase();
                    }
                    int index = start;
                    // A do/while is needed because start may equal stop (a fresh search from 0). A
                    // plain while loop would then never run.
                    do {
                        MenuEntry element = (MenuEntry) page.rows.elementAt(index);
                        String text;
                        // Only StringItems with non-null text are searched; other item types are
                        // skipped but still count toward the wrap.
                        if (element.item instanceof StringItem
                                && (text = ((StringItem) element.item).getText()) != null) {
                            if (!settings.caseSensitiveSearch) {
                                text = text.toLowerCase();
                            }
                            if (text.indexOf(needle) != -1) {
                                found = element.item;
                                break;
                            }
                        }
                    } while ((index = (index + 1) % size) != stop);
                }
                // The result is stored even when it is null, so a failed "find next" makes the
                // next search begin again from the top.
                page.item = found;
                if (page.item != null) {
                    setCurrentItemOrForm(page.item, page.form);
                    return;
                }
                showAlert((byte) -90, (byte) 1, "Search string not found");
            }
        } else if (displayable == formElementForm) {
            if (command == cmdBack) {
                display.setCurrent(formElementList);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 23,
                            format("Are you sure you want to delete the saved form item: '%1'?",
                            formElementList.getString(formElementList.getSelectedIndex())));
                } else {
                    deleteShownFormElement();
                }
            } else if (command == cmdEdit) {
                showFormElementDetails(((TextField) formElementForm.get(0)).getString(), 0, cmdSave, cmdEdit);
            } else if (command == cmdSave) {
                // Worker tasks follow one pattern: prepare the task, add its parameters in the
                // order the task reads them, then start the thread.
                startWorker((byte) 27, true, false, (byte) 0, false);
                // The page name and item name come from the current selections in the two lists
                // and identify which saved item to overwrite.
                sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
                sendText(formElementList.getString(formElementList.getSelectedIndex()));
                TextField field = (TextField) formElementForm.get(0);
                String value = field.getString();
                // A null field value is sent as an empty string so the parameter count stays
                // fixed.
                if (value == null) {
                    value = "";
                }
                sendText(value);
                ((Thread) worker).start();
            }
        } else if (displayable == formElementList) {
            if (command == cmdBack) {
                display.setCurrent(formUrlList);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 21, "Are you sure you want to delete all these saved form items?");
                } else {
                    deleteFormUrlElements();
                }
            } else {
                int selectedIndex;
                String item;
                String formPage;
                // The selection and both names must exist before any task or delete is started.
                // Otherwise the command is ignored.
                if ((selectedIndex = formElementList.getSelectedIndex()) != -1
                        && (item = formElementList.getString(selectedIndex)) != null
                        && (formPage = formUrlList.getString(formUrlList.getSelectedIndex())) != null) {
                    if (command == cmdDetails || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                        startWorker((byte) 26, true, false, (byte) 0, false);
                        sendText(formPage);
                        sendText(item);
                        ((Thread) worker).start();
                        return;
                    }
                    if (command == cmdDelete) {
                        if (settings.confirmDeletes) {
                            confirm((byte) 22,
                                    format("Are you sure you want to delete the saved form item: '%1'?",
                                    formElementList.getString(formElementList.getSelectedIndex())));
                            return;
                        }
                        deleteSelectedFormElement();
                    }
                }
            }
        } else if (displayable == formUrlList) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 19, "Are you sure you want to delete all saved form data?");
                } else {
                    deleteAllFormData();
                }
            } else {
                int selectedIndex;
                String formPage;
                if ((selectedIndex = formUrlList.getSelectedIndex()) != -1
                        && (formPage = formUrlList.getString(selectedIndex)) != null) {
                    if (command == cmdOpen || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                        startWorker((byte) 25, true, false, (byte) 0, false);
                        sendText(formPage);
                        ((Thread) worker).start();
                        return;
                    }
                    if (command == cmdDelete) {
                        if (settings.confirmDeletes) {
                            confirm((byte) 20,
                                    format("Are you sure you want to delete the saved form item: '%1'?",
                                    formUrlList.getString(formUrlList.getSelectedIndex())));
                            return;
                        }
                        deleteSelectedFormUrl();
                    }
                }
            }
        } else if (displayable == savedPagesForm) {
            if (command == cmdCancel) {
                savedPagesForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == documentListView) {
            if (command == cmdBack) {
                display.setCurrent(mainMenu);
            } else if (command == cmdOpen || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
                int selectedIndex = documentListView.getSelectedIndex();
                if (selectedIndex == -1) {
                    return;
                }
                RecordLoader document = (RecordLoader) documents.elementAt(selectedIndex);
                // Open pages are cleared before loading, so the saved document becomes the only
                // page.
                clearPageHistory();
                document.loadRecord();
                if (document.data != null) {
                    showProgress("Loading content...");
                    // the first byte tells how the content is stored
                    byte kind = document.data[0];
                    contentStream = new DataInputStream(new ByteArrayInputStream(document.data));
                    new Thread(new ComposeTask(this, kind)).start();
                    return;
                }
                // If the document has no content after loading, the list is shown again instead of
                // a page.
                display.setCurrent(documentListView);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 8, "Are you sure you want to delete this saved document?");
                    return;
                }
                deleteSelectedPage();
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 9, "Are you sure you want to delete all saved documents?");
                    return;
                }
                clearSavedPages();
            }
        } else if (displayable == imageViewer) {
            if (command == cmdBack) {
                display.setCurrent(imageViewer.getPrevious());
            } else if (command == cmdSave) {
                fileAccess.saveFile(this, imageViewer.getImageData(), imageViewer.getName(), display,
                        null, settings.ignoreSelectKey, settings.confirmDeletes);
            } else if (command == cmdSmsImage) {
                buildSmsForm(null, imageViewer.getName(), imageViewer.getImageData(), null);
            }
        } else if (displayable == smsSettingsForm) {
            if (command == cmdCancel) {
                smsSettingsForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == phoneForm) {
            if (command == cmdCancel) {
                display.setCurrent(returnScreen);
            } else if (command == cmdContacts) {
                showContactList();
            } else if (command == cmdPhone) {
                String number = ((TextField) phoneForm.get(0)).getString();
                // A missing or empty number only raises an alert; no dial is attempted.
                if (number == null || number.length() == 0) {
                    showAlert((byte) -111, (byte) 3, "Missing phone number");
                    return;
                }
                placePhoneCall(number);
            }
        } else if (displayable == smsForm) {
            handleSmsCommand(command);
        } else if (displayable == capture) {
            // The player form handles its own commands, except Save. Save stops the player and
            // leaves the form before the worker is sent the media URL.
            if (command != cmdSave) {
                capture.commandAction(command, displayable);
                return;
            }
            capture.shutdown(true);
            startWorker((byte) 23, true, false, (byte) 0, false);
            sendText(mediaUrl);
            ((Thread) worker).start();
        } else if (displayable == draftsList) {
            handleDraftCommand(command);
        } else if (displayable == attachedFilesList) {
            onAttachedFilesCommand(command);
        } else if (displayable == basicAuthDetails) {
            if (command == cmdBack) {
                display.setCurrent(authRealms);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 15, "Are you sure you want to delete this basic authentication info?");
                    return;
                }
                deleteSelectedAuthRealm();
            }
        } else if (displayable == authRealms) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                } else {
                    deleteAllAuthRealms();
                }
            } else if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
                startWorker((byte) 20, true, false, (byte) 0, false);
                sendText(authRealms.getString(authRealms.getSelectedIndex()));
                ((Thread) worker).start();
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 15,
                            format("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                            authRealms.getString(authRealms.getSelectedIndex())));
                    return;
                }
                deleteSelectedAuthRealm();
            }
        } else if (displayable == languageList) {
            // The worker was prepared earlier. Ok only adds the chosen server and starts it, and
            // an empty selection starts nothing.
            if (command == cmdOk) {
                int selectedIndex = languageList.getSelectedIndex();
                if (selectedIndex != -1) {
                    sendText(languageList.getString(selectedIndex));
                    ((Thread) worker).start();
                }
            } else if (command == cmdBack) {
                showMainScreen();
            }
        } else if (displayable == cookieDetailsForm) {
            if (command == cmdBack) {
                display.setCurrent(cookieNameList);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 17,
                            format("Are you sure you want to delete the cookie: '%1'?",
                            cookieNameList.getString(cookieNameList.getSelectedIndex())));
                    return;
                }
                deleteSelectedCookie();
            }
        } else if (displayable == cookieNameList) {
            if (command == cmdDelete) {
                int domainIndex = cookieDomainList.getSelectedIndex();
                int cookieIndex = cookieNameList.getSelectedIndex();
                // Deleting needs both a domain and a cookie selected. If either is missing, the
                // screen returns to the domain list.
                if (domainIndex != -1 && cookieIndex != -1) {
                    if (!settings.confirmDeletes) {
                        deleteSelectedCookie();
                        return;
                    }
                    confirm((byte) 17,
                            format("Are you sure you want to delete the cookie: '%1'?",
                            cookieNameList.getString(cookieIndex)));
                } else {
                    display.setCurrent(cookieDomainList);
                }
            } else if (command == cmdBack) {
                display.setCurrent(cookieDomainList);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 18, "Are you sure you want to delete all cookies?");
                    return;
                }
                deleteDomainCookies();
            } else if (command == cmdDetails || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                startWorker((byte) 15, true, false, (byte) 0, false);
                sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendText(cookieNameList.getString(cookieNameList.getSelectedIndex()));
                ((Thread) worker).start();
            }
        } else if (displayable == cookieDomainList) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 16, "Are you sure you want to delete all cookies?");
                } else {
                    deleteAllCookies();
                }
            } else if (command == cmdOpen || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                startWorker((byte) 14, true, false, (byte) 0, false);
                sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                ((Thread) worker).start();
            }
        } else if (displayable == contactList2) {
            handleAlphaFilterCommand(command);
        } else if (displayable == alphaList) {
            handleAlphaListCommand(command);
        } else if (displayable == digitsList) {
            handleNumericListCommand(command);
        } else if (displayable == attachmentList) {
            handleNumericFilterCommand(command);
        } else if (displayable == messageForm) {
            handleViewerCommand(command);
        } else if (displayable == mainMenu) {
            handleMainMenu(command);
        } else if (displayable == fromList) {
            handleFromListCommand(command);
        } else if (displayable == toRecipientList || displayable == ccRecipientList || displayable == bccRecipientList) {
            handleRecipientListCommand(command, displayable);
        } else if (displayable == sendForm) {
            if (command == cmdBack) {
                display.setCurrent(homeScreen);
            } else if (command == cmdSend) {
                new Thread(new ListRefreshTask(this)).start();
            }
        } else if (displayable == subjectForm) {
            onComposeCommand(command);
        } else if (displayable == bodyBox) {
            onComposeCommand(command);
        } else if (displayable == lockForm) {
            handleLockCommand(command);
        } else if (displayable == accountPickerList) {
            onSearchAccountsCommand(command);
        } else if (displayable == searchForm) {
            onSearchFormCommand(command);
        } else if (displayable == statisticsForm) {
            if (command == cmdOk) {
                display.setCurrent(mainMenu);
            } else if (command == cmdReset) {
                // Reset clears the running totals and records the reset time. It then re-runs the
                // main menu's Select handler to move on from the usage screen.
                settings.totalBytesTransferred = 0L;
                smsSentTotal = 0L;
                mmsSentTotal = 0L;
                settings.resetTime = new Date().getTime();
                saveSettings();
                commandAction(cmdSelect, mainMenu);
            }
        } else if (displayable == mainSettingsForm) {
            if (command == cmdCancel) {
                display.setCurrent(mainMenu);
            } else if (command == cmdAdvanced) {
                // The advanced form is rebuilt each time it is opened, so it always starts from
                // the current settings.
                advancedSettingsForm = createForm("Advanced Settings");
                advancedSettingsForm.addCommand(cmdCookies);
                advancedSettingsForm.addCommand(cmdAuthentication);
                // The SMS command is offered only when an SMS or media service is available.
                if (mmsSender != null || smsService != null) {
                    advancedSettingsForm.addCommand(cmdSMS);
                }
                advancedSettingsForm.addCommand(cmdSavedMessages);
                advancedSettingsForm.addCommand(cmdFontSize);
                advancedSettingsForm.addCommand(cmdMyInfo);
                advancedSettingsForm.addCommand(cmdFormData);
                advancedSettingsForm.addCommand(cmdLinkSets);
                advancedSettingsForm.addCommand(cmdShortcuts);
                advancedSettingsForm.addCommand(cmdCancel);
                advancedSettingsForm.addCommand(cmdOk);
                ChoiceGroup options = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
                        new String[]{"Identify as firefox", "Cookies enabled",
                        "Enable 'top','bottom' controls", "Save form data",
                        "Show animated GIFs"}, null);
                options.setSelectedIndex(0, settings.identifyAsFirefox);
                options.setSelectedIndex(1, settings.cookiesEnabled);
                options.setSelectedIndex(2, settings.topBottomControls);
                options.setSelectedIndex(3, settings.saveFormData);
                options.setSelectedIndex(4, settings.showAnimatedGifs);
                advancedSettingsForm.append(options);
                String[] ports = {"80", "8080"};
                ChoiceGroup portChoice = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, ports, null);
                // portIndex selects between "80" and "8080" and must stay in range 0..1.
                portChoice.setSelectedIndex(settings.portIndex, true);
                advancedSettingsForm.append(portChoice);
                String maxSize = null;
                // A size of 0 or less is shown as an empty field.
                if (settings.maxMessageSize > 0) {
                    maxSize = "" + settings.maxMessageSize;
                }
                advancedSettingsForm.append(createTextField("Maximum message size: ", maxSize, 8, TextField.NUMERIC));
                advancedSettingsForm.setCommandListener(this);
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdOk) {
                settings.lockPassword = ((TextField) mainSettingsForm.get(0)).getString();
                ChoiceGroup selectKeyChoice = (ChoiceGroup) mainSettingsForm.get(1);
                settings.ignoreSelectKey = selectKeyChoice.isSelected(0);
                ChoiceGroup confirmChoice = (ChoiceGroup) mainSettingsForm.get(2);
                settings.confirmDeletes = confirmChoice.isSelected(0);
                ChoiceGroup additionalChoice = (ChoiceGroup) mainSettingsForm.get(3);
                settings.typingShortcuts = additionalChoice.isSelected(0);
                // the sub-forms are only read if the advanced settings were opened
                if (advancedSettingsForm != null) {
                    // The five flags follow the order of the "Browsing options" strings.
                    boolean[] flags = new boolean[5];
                    // The item indexes (0 options, 1 port, 2 max size) must match the order in
                    // which the advanced form is built above.
                    ChoiceGroup options = (ChoiceGroup) advancedSettingsForm.get(0);
                    options.getSelectedFlags(flags);
                    settings.identifyAsFirefox = flags[0];
                    settings.cookiesEnabled = flags[1];
                    settings.topBottomControls = flags[2];
                    settings.saveFormData = flags[3];
                    settings.showAnimatedGifs = flags[4];
                    settings.portIndex = (byte) ((ChoiceGroup) advancedSettingsForm.get(1)).getSelectedIndex();
                    try {
                        // An empty or non-numeric field parses as an error, and 0 is stored. In
                        // the form, 0 is shown as an empty field, so "no limit entered"
                        // round-trips as 0.
                        settings.maxMessageSize = Integer.parseInt(((TextField) advancedSettingsForm.get(2)).getString());
                    } catch (NumberFormatException e) {
                        settings.maxMessageSize = 0;
                    }
                    if (smsSettingsForm != null) {
                        try {
                            // A bad or non-positive SMS length falls back to 140.
                            settings.maxChars = Integer.parseInt(((TextField) smsSettingsForm.get(0)).getString());
                        } catch (NumberFormatException e) {
                            settings.maxChars = 140;
                        }
                        if (settings.maxChars <= 0) {
                            settings.maxChars = 140;
                        }
                        // The encoding, capture and delivery fields exist only when the form was
                        // built with mmsSender present, so they are read under the same
                        // condition.
                        if (mmsSender != null) {
                            settings.smsEncoding = ((TextField) smsSettingsForm.get(1)).getString();
                            ChoiceGroup captureChoice = (ChoiceGroup) smsSettingsForm.get(2);
                            // Index 1 of the capture choice is "image"; index 0 is "video".
                            settings.captureAsImage = captureChoice.getSelectedIndex() == 1;
                            ChoiceGroup deliveryChoice = (ChoiceGroup) smsSettingsForm.get(3);
                            settings.readNotification = deliveryChoice.isSelected(0);
                            settings.sendAnonymously = deliveryChoice.isSelected(1);
                        }
                    }
                    if (savedPagesForm != null) {
                        settings.savedMessagesEnabled = ((ChoiceGroup) savedPagesForm.get(0)).isSelected(0);
                        if (settings.savedMessagesEnabled) {
                            try {
                                // An unparsable or negative limit turns saved messages off instead
                                // of storing a bad limit.
                                settings.savedMessagesLimit = Integer.parseInt(((TextField) savedPagesForm.get(1))
                                        .getString());
                            } catch (NumberFormatException e) {
                                settings.savedMessagesEnabled = false;
                            }
                            if (settings.savedMessagesLimit < 0) {
                                settings.savedMessagesEnabled = false;
                            }
                        }
                    }
                    if (fontSizeForm != null) {
                        settings.fontSize = ((ChoiceGroup) fontSizeForm.get(0)).getSelectedIndex();
                    }
                    if (linkSetsForm != null) {
                        settings.linkSetsEnabled = ((ChoiceGroup) linkSetsForm.get(0)).isSelected(0);
                        if (settings.linkSetsEnabled) {
                            try {
                                // The link set size defaults to 4 when it cannot be parsed and is
                                // never allowed below 2.
                                settings.linkSetSize = Integer.parseInt(((TextField) linkSetsForm.get(1)).getString());
                            } catch (NumberFormatException e) {
                                settings.linkSetSize = 4;
                            }
                            if (settings.linkSetSize < 2) {
                                settings.linkSetSize = 2;
                            }
                        }
                    }
                }
                // Settings are saved once, after every open form has been read.
                saveSettings();
                display.setCurrent(mainMenu);
            }
        } else if (displayable == advancedSettingsForm) {
            if (command == cmdCookies) {
                startWorker((byte) 13, true, false, (byte) 0, false);
                ((Thread) worker).start();
            } else if (command == cmdCancel) {
                // Cancel drops the advanced form, so Ok on the main settings form skips reading
                // it.
                advancedSettingsForm = null;
                display.setCurrent(mainSettingsForm);
            } else if (command == cmdOk) {
                display.setCurrent(mainSettingsForm);
            } else if (command == cmdAuthentication) {
                startWorker((byte) 19, true, false, (byte) 0, false);
                ((Thread) worker).start();
            } else if (command == cmdSMS) {
                smsSettingsForm = createForm("SMS Settings");
                smsSettingsForm.append(createTextField("Max text msg length: ",
                        "" + settings.maxChars, 4, TextField.NUMERIC));
                if (mmsSender != null) {
                    smsSettingsForm.append(createTextField("SMS character encoding: ", settings.smsEncoding, 32,
                            TextField.ANY));
                    ChoiceGroup captureChoice = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE,
                            new String[]{"video", "image"}, null);
                    captureChoice.setSelectedIndex(settings.captureAsImage ? 1 : 0, true);
                    smsSettingsForm.append(captureChoice);
                    ChoiceGroup deliveryChoice = new ChoiceGroup("Delivery options", Choice.MULTIPLE,
                            new String[]{"Get notified when message is read",
                            "Send anonymously"}, null);
                    deliveryChoice.setSelectedIndex(0, settings.readNotification);
                    deliveryChoice.setSelectedIndex(1, settings.sendAnonymously);
                    smsSettingsForm.append(deliveryChoice);
                }
                smsSettingsForm.addCommand(cmdOk);
                smsSettingsForm.addCommand(cmdCancel);
                smsSettingsForm.setCommandListener(this);
                display.setCurrent(smsSettingsForm);
            } else if (command == cmdSavedMessages) {
                savedPagesForm = createForm("Saved Pages Settings");
                savedMsgsChoice = new ChoiceGroup(null, Choice.MULTIPLE,
                        new String[]{"Enable 'Save msg', 'Save page' commands"}, null);
                savedMsgsChoice.setSelectedIndex(0, settings.savedMessagesEnabled);
                // The item listener updates the form when the checkbox changes, so extra fields
                // appear or disappear with it.
                savedPagesForm.setItemStateListener(this);
                savedPagesForm.append(savedMsgsChoice);
                savedPagesForm.addCommand(cmdCancel);
                savedPagesForm.addCommand(cmdOk);
                savedPagesForm.setCommandListener(this);
                updateSavedPagesOption();
                display.setCurrent(savedPagesForm);
            } else if (command == cmdMyInfo) {
                openUrl("myinfo://", true);
            } else if (command == cmdFormData) {
                startWorker((byte) 24, true, false, (byte) 0, false);
                ((Thread) worker).start();
            } else if (command == cmdFontSize) {
                fontSizeForm = createForm("Font Size");
                ChoiceGroup sizeChoice = new ChoiceGroup("Display content using size: ", Choice.EXCLUSIVE,
                        new String[]{"Small", "Medium", "Large"}, null);
                sizeChoice.setSelectedIndex(settings.fontSize, true);
                fontSizeForm.append(sizeChoice);
                fontSizeForm.addCommand(cmdOk);
                fontSizeForm.addCommand(cmdCancel);
                fontSizeForm.setCommandListener(this);
                display.setCurrent(fontSizeForm);
            } else if (command == cmdLinkSets) {
                linkSetsForm = createForm("Link sets");
                linkSetsForm.setCommandListener(this);
                linkSetsForm.setItemStateListener(this);
                linkSetsForm.addCommand(cmdOk);
                linkSetsForm.addCommand(cmdCancel);
                linkSetsChoice = new ChoiceGroup(null, Choice.MULTIPLE,
                        new String[]{"Enable grouping consecutive links into a '(N) links' button"}, null);
                linkSetsChoice.setSelectedIndex(0, settings.linkSetsEnabled);
                linkSetsForm.append(linkSetsChoice);
                updateLinksOption();
                display.setCurrent(linkSetsForm);
            } else if (command == cmdShortcuts) {
                showShortcuts();
            }
        } else if (displayable == contactList) {
            handleContactListCommand(command);
        } else if (displayable == confirmForm) {
            if (command == cmdYes) {
                MessageSummary entry = currentItem(-1);
                // The Yes answer requests the current message again, with ".Y" appended to
                // the pending confirm action so the server can tell the confirmed request apart
                // from the first one.
                FormSection pageForm = (FormSection) history.lastElement();
                pageUrl = null;
                startWorker((byte) 4, true, pageForm.loadImages, pageForm.imageQuality, settings.savedMessagesEnabled);
                sendAccount(entry.index);
                sendText(entry.folder);
                sendInt(entry.messageNumber);
                sendText(confirmAction + ".Y");
                ((Thread) worker).start();
            } else if (command == cmdNo) {
                // No replays Back on the current page, leaving the form unsent.
                FormSection page = (FormSection) history.lastElement();
                commandAction(cmdBack, page.form);
            }
        } else if (displayable == alertScreen) {
            onAlertCommand(command);
        } else if (displayable == accountForm) {
            handleEditorCommand(command);
        } else if (displayable == emailConfigForm) {
            if (command == cmdCancel) {
                display.setCurrent(accountForm);
            } else {
                emailAddress = ((TextField) accountForm.get(0)).getString();
                if (command == cmdNo) {
                    // The entered address is read before either choice. No loads the entry without
                    // contacting the server; Yes sends the address to the worker.
                    showAccountSetup(-1, false);
                } else if (command == cmdYes) {
                    startWorker((byte) 1, false, true, (byte) 2, false);
                    sendText(emailAddress);
                    ((Thread) worker).start();
                }
            }
        } else if (displayable == accountAdvancedForm) {
            handleAccountAdvancedCommand(command);
        } else if (displayable == imageSettingsForm) {
            if (command == cmdCancel) {
                imageSettingsForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if (displayable == popSettingsForm) {
            if (command == cmdCancel) {
                popSettingsForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if (displayable == smtpSettingsForm) {
            if (command == cmdCancel) {
                smtpSettingsForm = null;
            }
            display.setCurrent(accountAdvancedForm);
        } else if (displayable == folderList) {
            onReceiveAccountsCommand(command);
        } else if (displayable == confirmDialog) {
            handleConfirmCommand(command);
        } else if (displayable == detailsForm) {
            if (command == cmdOk) {
                // When the notice follows a pending type 4 request, Ok goes to the start screen
                // instead of the top of the screen stack.
                if (isMessagePageOnTop((byte) 4)) {
                    showMainScreen();
                    return;
                }
                display.setCurrent(currentList());
            }
        } else {
            // Unmatched screens are tried in order: the current page form first, then the top of
            // the screen stack, then link menus belonging to the current page's elements.
            boolean handled = false;
            if (history != null && history.size() > 0
                    && displayable == ((FormSection) history.lastElement()).form) {
                handled = true;
                handleViewerCommand(command);
            }
            if (!handled && listViews != null && listViews.size() > 0 && currentList() == displayable) {
                handled = true;
                handleMessageListCommand(command);
            }
            FormSection page;
            // link lists opened from a page element
            if (!handled && history != null && (page = (FormSection) history.lastElement()).rows != null) {
                for (int i = 0; i < page.rows.size(); i++) {
                    MenuEntry element = (MenuEntry) page.rows.elementAt(i);
                    if (element.action == 18 && element.data != null && ((ListSelection) element.data).list == displayable) {
                        if (command == cmdBack) {
                            setCurrentItemOrForm(element.item, page.form);
                        } else if (command == cmdOpenLink
                                || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                            ListSelection menu = (ListSelection) element.data;
                            List list = menu.list;
                            String[] urls = menu.labels;
                            boolean[] external = menu.selected;
                            int selectedIndex = list.getSelectedIndex();
                            // The selection must fall inside the urls array and point to a
                            // non-empty URL. Otherwise the command is ignored.
                            if (selectedIndex >= 0
                                    && selectedIndex < urls.length
                                    && urls[selectedIndex] != null
                                    && urls[selectedIndex].length() != 0) {
                                // External links are handed to the platform after loading stops.
                                // Any failure of the platform request only shows an alert.
                                if (external[selectedIndex]) {
                                    stopWorker();
                                    try {
                                        platformRequest(urls[selectedIndex]);
                                    } catch (Exception e) {
                                        showAlert((byte) 117, (byte) 1,
                                                "Opening this advertisement was cancelled");
                                    }
                                } else {
                                    anchorItem = null;
                                    // A link into the same document is resolved to an anchor item
                                    // on the current page, and the page scrolls there without a
                                    // request. Only when no anchor is found is a fetch started.
                                    if (isSameDocument(page.title, urls[selectedIndex])) {
                                        anchorItem = findAnchorItem(page, urls[selectedIndex]);
                                    }
                                    if (anchorItem == null) {
                                        stopWorker();
                                        startWorker((byte) 5, true, page.loadImages, page.imageQuality,
                                                settings.savedMessagesEnabled);
                                        // The pending URL is recorded in both branches, so later
                                        // code sees the target whether it was loaded or only
                                        // scrolled to.
                                        pageUrl = urls[selectedIndex];
                                        sendText(urls[selectedIndex]);
                                        ((Thread) worker).start();
                                    } else {
                                        pageUrl = urls[selectedIndex];
                                        setCurrentItemOrForm(anchorItem, page.form);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Commands of the compose screens: the Subject form and the message body.
    private void onComposeCommand(Command command) {
        if (command == toCommand) {
            updateToList();
        } else if (command == ccCommand) {
            updateCcList();
        } else if (command == bccCommand) {
            updateBccList();
        } else if (command == fromCommand) {
            updateFromList();
        } else if (command == subjectCommand) {
            display.setCurrent(subjectForm);
        } else if (command == bodyCommand) {
            display.setCurrent(bodyBox);
        } else if (command == attachmentsCommand) {
            homeScreen = display.getCurrent();
            display.setCurrent(attachedFilesList);
        } else if (command == expandCommand) {
            bodyBox.setString(expandShortcuts(bodyBox.getString()));
        } else if (command == composePreviewCommand) {
            showPreview();
        } else if (command == saveCommand) {
            saveDraftWithAlert();
        } else if (command == saveExitCommand) {
            saveDraft();
            display.setCurrent(mainMenu);
        } else if (command == cancelCommand) {
            confirm((byte) 1, "Are you sure you want to cancel this message?");
        }
    }

    // Commands of the "Attached files" list of the compose screens.
    private void onAttachedFilesCommand(Command command) {
        if (command == attachFileCommand) {
            fileAccess.openBrowser(this, display, attachedFilesList, false, null, null, settings.ignoreSelectKey,
                    settings.confirmDeletes);
        } else if (command == removeCommand) {
            if (attachedFilesList.getSelectedIndex() != -1) {
                attachedFilesList.delete(attachedFilesList.getSelectedIndex());
            }
            // The SMS/MMS form lists the files in its item 2, as the file browser writes it on Attach.
            if (homeScreen == smsForm) {
                StringBuffer files = new StringBuffer();
                for (int i = 0; i < attachedFilesList.size(); i++) {
                    files.append(attachedFilesList.getString(i)).append('\n');
                }
                ((StringItem) smsForm.get(2)).setText(files.length() == 0 ? "None\n" : files.toString());
            }
        } else if (command == okCommand) {
            display.setCurrent(homeScreen);
        }
    }

    // Search form: Next searches at once with one account, else lets the accounts be chosen first.
    private void onSearchFormCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(mainMenu);
        } else if (command == nextCommand) {
            accountPickerList = null;
            if (accounts.size() > 1) {
                accountPickerList = new List("Select Accounts", List.MULTIPLE);
                accountPickerList.addCommand(backCommand);
                accountPickerList.addCommand(nextCommand);
                accountPickerList.setCommandListener(this);
                for (int i = 0; i < accounts.size(); i++) {
                    accountPickerList.setSelectedIndex(accountPickerList.append(((EmailAddress) accounts.elementAt(i)).format(), null), true);
                }
                display.setCurrent(accountPickerList);
            } else {
                sendSearch();
            }
        }
    }

    // Accounts to search in.
    private void onSearchAccountsCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(searchForm);
        } else if (command == nextCommand) {
            sendSearch();
        }
    }

    // "Select Accounts" of Receive: Next lists the newest mail of each checked account.
    private void onReceiveAccountsCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(mainMenu);
        } else if (command == nextCommand && countSelected(folderList) > 0) {
            accountSelected = countSelected(folderList) > 1;
            pendingCommand = null;
            startWorker((byte) 3, true, false, (byte) 0, false);
            sendInt(countSelected(folderList));
            for (int i = 0; i < folderList.size(); i++) {
                if (folderList.isSelected(i)) {
                    sendAccount(i);
                    sendInt(-1);
                    sendText("");
                }
            }
            worker.start();
        }
    }

    // Ok on an alert: where to go depends on the code the alert was shown with (alertType), as in build 1.9;
    // any other code returns to the screen the alert covered.
    private void onAlertCommand(Command command) {
        if (alertType == 1 || alertType == 120 || alertType == 115) {
            display.setCurrent(accountForm);
        } else if (alertType == 101 || alertType == 106 || alertType == 111) {
            display.setCurrent(mainMenu);
        } else if (alertType == 3 || alertType == 114) {
            showMessageList(-1, null, 3, null, false);
        } else if (alertType == 103) {
            loadMessages((String) null);
        } else if (alertType == 110 || alertType == 112 || alertType == 113 || alertType == -117 || alertType == -116
                || alertType == -115) {
            display.setCurrent(homeScreen);
        } else if ((alertType == -127 || alertType == -120 || alertType == -112 || alertType == 117 || alertType == 119
                || alertType == 122 || alertType == -103) && history.size() > 0) {
            display.setCurrent(((FormSection) history.lastElement()).form);
        } else if (alertType == 125 || alertType == -96 && deleteAction != 1) {
            // A cookie or saved form element was deleted: its row goes, and the row of its domain or
            // form URL too once that has none left.
            List rows = alertType == 125 ? cookieNameList : formElementList;
            rows.delete(rows.getSelectedIndex());
            if (rows.size() > 0) {
                display.setCurrent(rows);
            } else {
                removeSelectedRow(alertType == 125 ? cookieDomainList : formUrlList);
            }
        } else if (alertType == 127 && cookieDeleteScope == 2 || alertType == -96 || alertType == -95 && deleteAction == 4) {
            // The cookies of one domain or the saved elements of one form URL were deleted.
            removeSelectedRow(alertType == 127 ? cookieDomainList : formUrlList);
        } else if (alertType == -125) {
            removeSelectedRow(authRealms);
        } else if (alertType == 123 || alertType == -126 || alertType == 127 || alertType == -123 || alertType == -95) {
            display.setCurrent(advancedSettingsForm);
        } else if (alertType == 124 || alertType == -128) {
            display.setCurrent(cookieDomainList);
        } else if (alertType == 126) {
            display.setCurrent(cookieNameList);
        } else if (alertType == -124 || alertType == -122) {
            display.setCurrent(authRealms);
        } else if (alertType == -94 || alertType == -93) {
            display.setCurrent(deleteAction == 1 || deleteAction == 2 ? formUrlList : formElementList);
        } else if (alertType == -98 || alertType == -97) {
            display.setCurrent(formElementForm);
        } else if (alertType == -89) {
            // The import summary returns to the contact list, rebuilt with the contacts just added.
            contactList = null;
            showContactList();
            display.setCurrent(contactList);
        } else if (alertType == 100) {
            display.setCurrent(searchForm);
        } else {
            display.setCurrent(fallbackScreen);
        }
    }

    // Takes the row of the item just deleted off its list; once the list is empty, Advanced Settings show instead.
    private void removeSelectedRow(List list) {
        list.delete(list.getSelectedIndex());
        display.setCurrent(list.size() > 0 ? list : advancedSettingsForm);
    }

    /**
     * Builds an animated image from the input stream: a frame count, then for each frame a delay,
     * a byte length and that many bytes. Returns null when there are no frames, but the animator
     * is still registered and its thread started.
     */
    private ImageItem createImageItem(FormSection formSection) {
	ImageAnimator animator = new ImageAnimator();
	// A negative count is clamped to 0, so the arrays below are never given a negative size.
	animator.frameCount = Math.max(0, readInt());
	animator.frameDelays = new int[animator.frameCount];
	animator.frames = new Vector();

	for (int i=0; i<animator.frameCount; ++i) {
	    animator.frameDelays[i] = readInt();

	    int width = readInt();
	    byte[] frameData = null;
	    if (width > 0) {
		frameData = readBytes(width);
	    }
	    // A frame whose length is 0 or negative, or whose bytes fail to decode, is stored as null.
	    // This keeps frames and frameDelays the same length and index-aligned.
	    Image frame = null;
	    try {
		frame = Image.createImage(frameData, 0, width);
	    } catch (Exception e) {}
	    animator.frames.addElement(frame);
	}

	ImageItem img = null;
	if ((animator.frames == null) || (animator.frames.size() == 0)) {
	    img = null;
	} else {
	    // Only the first frame is shown at first. The animator thread takes over from here.
	    Image firstFrame = (Image) animator.frames.elementAt(0);
	    animator.imageItem = new ImageItem(null, firstFrame, ImageItem.LAYOUT_DEFAULT, null);
	    img = animator.imageItem;
	}

	formSection.animators.addElement(animator);
	animator.thread = new Thread(animator);
	// Runs just below normal priority (5), so the animation yields to UI and network work.
	animator.thread.setPriority(4);
	animator.stopped = false;
	animator.thread.start();
	return img;
    }

    //-------------------------------------------------------------------------
    // Account setup
    //-------------------------------------------------------------------------

    private void showAccountSetup(int result, boolean retry) {
	// Holds an optional extra note read after the server settings. It is shown only when both
	// incoming and outgoing settings are present.
	String str = null;

	if (result == 1) {
	    try {
		// The argument order must match the stream layout: host/port-style string and int pairs,
		// read in sequence. Any read failure falls back to settings built from the address alone.
		selectedItem = new ServerSettings(emailAddress, readString(), readInt(), readString(), readInt(),
							readString(), readInt(), readString(), readInt(), readString(), readInt(),
							readString(), readInt());
		str = readString();
	    } catch (Exception e) {
		// Clearing result makes the retry path show the "no settings found" text, not a
		// partial-load message.
		result = 0;
		selectedItem = new ServerSettings(emailAddress);
	    }
	} else {
	    selectedItem = new ServerSettings(emailAddress);
	}

	accountForm.append(createTextField(EMAIL_PASSWORD_KEY, null, 128, TextField.SENSITIVE));
	accountForm.addCommand(advancedCommand);
	String message;
	if (retry) {
	    String loadedText;
	    if (result == 1) {
		ServerSettings loaded = (ServerSettings) selectedItem;
		// A missing host, an empty host or a port of 0 or less counts as unset. Each branch tells
		// the user which side still has to be entered under 'Advanced'.
		if (loaded.popImapServer == null || loaded.popImapServer.length() == 0 || loaded.popImapPort <= 0) {
		    loadedText = new StringBuffer("Your outgoing (SMTP) settings were ").append("successfully loaded. Please complete your account setup ").append(
								      "by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account ").append(
																								    "settings.").toString();
		} else if (loaded.smtpServer == null || loaded.smtpServer.length() == 0 || loaded.smtpPort <= 0) {
		    loadedText = new StringBuffer("Your incoming (POP/IMAP) settings were ").append("successfully loaded. Please complete your account setup ").append(
														    "by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account ").append(
																												    "settings.").toString();
		} else {
		    loadedText = new StringBuffer("Your incoming (POP/IMAP) and outgoing (SMTP) account settings ").append("were successfully loaded.").toString();
		    if (str != null) {
			loadedText = new StringBuffer(String.valueOf(loadedText)).append("\n").append(str).toString();
		    }
		}
		message = loadedText;
	    } else {
		message = new StringBuffer("No email server settings found. Please select ").append("'Advanced' and then select 'POP/IMAP' to enter your incoming ").append(
															  "account settings and 'SMTP' to enter your outgoing account ").append(
																								"settings.").toString();
	    }
	    // On retry the alert is shown in place of the form, so the form is not made current here.
	    showAlert((byte) 1, ALERT_INFORMATIVE, message);
	} else {
	    display.setCurrent(accountForm);
	}
    }


    private void showAlert(byte type, byte level, String message) {
	// Records the screen that was current before the alert replaces it. alertType records which
	// alert was raised, for the command handler.
	fallbackScreen = display.getCurrent();
	alertType = type;
	
	String title = "Alert";
	if (level == ALERT_INFORMATIVE) {
	    title = "Info";
	} else if (level == ALERT_WARNING) {
	    title = "Warning";
	} else if (level == ALERT_ERROR) {
	    title = "Error";
	}
	alertScreen = createForm(title);

	// Add text to screen
	alertScreen.append(message);

	// Add commands
	alertScreen.addCommand(okCommand);
	alertScreen.setCommandListener(this);

	// Show screen
	display.setCurrent(alertScreen);
    }

    //-------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------

    private EmailAddress readEmailAddress() {
	// Reads two strings in stream order. The id is -1 and the last field is empty.
	EmailAddress ea = new EmailAddress(-1, readString(), readString(), "");
	return ea;
    }
    
    // Check if the current mainMenu selection is the specified item
    private boolean isMenuRowSelected(int itemIndex) {
	int selectedIndex = mainMenu.getSelectedIndex();
	if (selectedIndex == itemIndex)
	    return true;
	else
	    return false;
    }
    
    //-------------------------------------------------------------------------
    // Mailbox loading
    //-------------------------------------------------------------------------

    private MessageSummary readMessageSummary(int accountIndex) {
	// Folder rows (message number -1) carry an unread count before the unread flag and a folder
	// path after the folder, with no sender, recipients, preview or date. Messages carry a sender,
	// a recipient count, the recipients, a body preview and a date.
	MessageSummary he = new MessageSummary();
	he.index = accountIndex;
	he.messageNumber = readInt();
	he.text = readString();
	if (he.messageNumber == -1) {
	    he.unreadCount = readInt();
	}
	he.unread = readBoolean();
	he.folder = readString();
	if (he.messageNumber == -1) {
	    he.folderPath = readString();
	    he.sender = null;
	    he.recipients = null;
	    he.bodyPreview = null;
	    he.date = null;
	} else {
	    he.sender = readEmailAddress();
	    // A negative recipient count is treated as none.
	    EmailAddress[] rg = new EmailAddress[Math.max(0, readInt())];
	    for (int i=0; i<rg.length; ++i) {
		rg[i] = readEmailAddress();
	    }
	    he.recipients = rg;
	    he.bodyPreview = readString();
	    he.date = readString();
	}
	return he;
    }

    private void loadMessages(String str) {
	// Reads entries until the stream throws IOException, which marks the normal end of the data.
	// Each entry is appended to the view and added to the list as it arrives.
	ScreenState view = currentView();
	Vector entries = view.items;
	try {
	    while (true) {
		int index;
		if ((index = readInt()) < 0) {
		    // Outside a search, a negative index is followed by an account index and an error text
		    if (!isMenuRowSelected(searchIndex)) {
			// The account index read here must be valid for accounts, or elementAt throws.
			EmailAddress account = (EmailAddress) accounts.elementAt(readInt());
			String sb = account.format();
			showAlert((byte) 103, ALERT_ERROR, readString() + " '" + sb + "'");
			return;
		    }
		} else {
		    entries.addElement(readMessageSummary(index));
                
		    // Passing -1 and the existing list appends only the newest entry instead of rebuilding
		    // the list.
		    showMessageList(-1, view.list, List.IMPLICIT, null, true);
                
		    // The ticker and Stop command are added once per load. openFolder resets tickerShown
		    // before each load.
		    if (view.list != null && !tickerShown) {
			view.list.addCommand(stopCommand);
			view.list.setTicker(new Ticker(str));
			tickerShown = true;
		    }
		}
	    }
	} catch (Exception e) {
	    // Loading ended, so the progress ticker and Stop are removed.
	    if (view.list != null) {
		view.list.removeCommand(stopCommand);
		view.list.setTicker(null);
	    }

	    if (view.list != null && view.list.size() != 0) {
		display.setCurrent(view.list);
		return;
	    }

	    // An empty result drops the view from the stack, so going back does not land on an empty
	    // list.
	    listViews.removeElement(view);
	    showAlert((byte) 3, ALERT_INFORMATIVE, "No more messages");
	}
    }

    private void addListCommands(ScreenState view, List list) {
	// The per-message commands are added at most once per list. They are added only when the list
	// holds at least one normal message (complete is false).
	if (!view.enabled && !view.dirty) {
	    view.dirty = true;
	    list.addCommand(cmdDelete);
	    list.addCommand(replyCommand);
	    list.addCommand(replyAllCommand);
	    list.addCommand(forwardCommand);
	    list.addCommand(detailsCommand);
	    list.addCommand(markReadCommand);
	    list.addCommand(markAsUnreadCommand);
	    if (isMenuRowSelected(checkMailIndex))
		list.addCommand(moreMessagesCommand);
	}
    }
    
    private void openFolder(String str) {
	ScreenState view;
	(view = new ScreenState()).command = pendingCommand;
	listViews.addElement(view);
	tickerShown = false;
	loadMessages(str);
    }

    /**
     * With no list given, this builds a new list from all entries of the current view. With a list
     * given, it appends only the last entry. When a command is given, the entries are filtered for
     * it and rowEntries maps each row to its entry index.
     */
    private void showMessageList(int selectIndex, List appendTo, int listType, Command filter,
				 boolean useAccountFlag) {
	// With no open view, this falls back to the screen the user came from: the search screens,
	// then the folder list, then the main menu.
	if (listViews == null || listViews.size() == 0) {
	    if (isMenuRowSelected(searchIndex)) {
		if (accountPickerList != null) {
		    display.setCurrent(accountPickerList);
		} else {
		    display.setCurrent(searchForm);
		}
	    } else if (folderList != null) {
		display.setCurrent(folderList);
	    } else {
		display.setCurrent(mainMenu);
	    }
	    return;
	}
	
	Vector entries = currentItems();
	ScreenState view = currentView();
	
	String label = null;
 	MessageSummary first = null;
	
	int start = 0;
	int end = 0;
	boolean severalAccounts = false;
	List list = null;
	
	if (appendTo == null) {
	    view.enabled = true;
	    view.dirty = false;

	    String title = null;
	    if (filter == null) {
		if (isMenuRowSelected(searchIndex)) {
		    title = "Search Results";
		} else {
		    int size = 0;
		    
		    if (entries != null && entries.size() > 0) {
			first = (MessageSummary) entries.elementAt(0);
		    }
		    
		    size = countSelected(folderList);
		    
		    // When several folders are selected and only one view is open, the title falls through
		    // to the account address or the default.
		    if (size > 1 && listViews != null && listViews.size() <= 1) {
			label = null;
		    } else if (first != null) {
			label = first.folder;
		    }
		    
		    // If no label was provided, use the account address
		    if ((label == null || label.length() == 0) && size <= 1 && first != null && first.index >= 0 && first.index < accounts.size()) {
			EmailAddress emailAddress = (EmailAddress) accounts.elementAt(first.index);
			label = emailAddress.format();
		    }
		    
		    // Default label (if none was provided)
		    if (label == null || label.length() == 0) {
			label = "Message Summary";
		    }
		    title = label;
		}
	    } else {
		title = filter.getLabel();
	    }
	    view.list = list = new List(title, listType);
	    start = 0;
	    end = entries.size();
	    if (!useAccountFlag) {
		// severalAccounts is set when the entries come from more than one account
		int firstAccount = -1;
		int pos = 0;
		// severalAccounts becomes true as soon as an entry's account differs from the first entry's. An empty
		// or single-account list gives false.
		while (true) {
		    if (pos < end) {
			MessageSummary entry = (MessageSummary) entries.elementAt(pos);
			if (pos == 0) {
			    firstAccount = entry.index;
			    ++pos;
			    continue;
			}
			if (firstAccount == entry.index) {
			    ++pos;
			    continue;
			}
		    }
		    if (pos == end) {
			severalAccounts = false;
			break;
		    }
		    severalAccounts = true;
		    break;
		}
	    } else {
		severalAccounts = accountSelected;
	    }
	    view.list.setFitPolicy(Choice.TEXT_WRAP_ON);
	} else {
	    list = appendTo;
	    // The starting index is the last entry, so the loop below runs exactly once.
	    start = entries.size() - 1;
	    end = entries.size();
	    severalAccounts = accountSelected;
	}
	
	if (filter != null) {
	    // Holds one slot per entry in the range; rows are never more than entries.
	    rowEntries = new int[end - start + 1];
	}
	
	for (int i = start; i < end; ++i) {
	    MessageSummary entry;
	    // Folder rows (message number -1) are left out when a command filters the list. Mark-read
	    // shows only unread entries, and mark-unread only read ones.
	    if (((entry = (MessageSummary) entries.elementAt(i)).messageNumber != -1 || filter == null) && (filter != markReadCommand || entry.unread) && (filter != markAsUnreadCommand || !entry.unread)) {

		// Assumes every entry's accountIndex is valid for accounts.
		ServerSettings account = (ServerSettings) accounts.elementAt(entry.index);
		StringBuffer sb = new StringBuffer();
		int headerFlags = account.headerFlags;
		if (entry.messageNumber == -1) {
		    if (entry.text != null && entry.text.length() != 0) {
			sb.append(entry.text);
			if (entry.unread)
			    sb.append(" (" + entry.unreadCount + ")");
			appendAccountTag(severalAccounts, sb, account, false, true, false);
		    }
		} else {
		    // Normal message
		    view.enabled = false;
		    appendMessageFields(severalAccounts, sb, entry, headerFlags, account);
		}
		
		// Get the icon to use
		Image icon = null;
		// The icon depends on whether the entry is a folder row first, then on the unread flag.
		if (entry.messageNumber == -1) {
		    icon = foregroundIcon;
		} else if (entry.unread) {
		    icon = flaggedIcon;
		} else {
		    icon = mailIcon;
		}

		int index = list.append(sb.toString(), icon);
		if (filter != null) {
		    rowEntries[index] = i;
		}
		
		// Flagged entries are shown in bold unless bit 0 of the option is set
		if (entry.unread && (settings.displayFlags & 0x01) == 0) {
		    list.setFont(index, boldFont);
		}
		
		// Select the indicated message index
		if (selectIndex != -1) {
		    if (filter == null) {
			if (selectIndex == index) {
			    list.setSelectedIndex(index, true);
			}
		    } else if (rowEntries[index] == selectIndex) {
			list.setSelectedIndex(index, true);
		    }
		}
	    }
	}
	
	List shownList = currentList();
	if (appendTo == null) {
	    ((Displayable) shownList).setCommandListener(this);
	    // Multiple-choice lists are pickers and get only Refresh and Cancel. Plain lists get the
	    // browse and message commands.
	    if (listType == List.MULTIPLE) {
		((Displayable) shownList).addCommand(applyActionCommand);
		((Displayable) shownList).addCommand(cancelCommand);
	    } else {
		((Displayable) shownList).addCommand(openCommand);
		((Displayable) shownList).addCommand(backCommand);
		if (isMenuRowSelected(checkMailIndex)) {
		    ((Displayable) shownList).addCommand(refreshCommand);
		}
		addListCommands(view, shownList);
	    }
	    display.setCurrent(shownList);
	} else {
	    // While streaming, commands are added once the first normal message arrives.
	    addListCommands(view, shownList);
	}

    }

    private static String cleanName(String name) {
	if (name != null && name.length() != 0) {
            // Parentheses become spaces and the ends are trimmed, e.g. "(Ann)" becomes "Ann". Null
            // and empty names are returned unchanged.
            name = name.replace('(', ' ').replace(')', ' ').trim();
	}
	return name;
    }
    
    //-------------------------------------------------------------------------
    // RichText processing
    //-------------------------------------------------------------------------

    private static void appendLineBreak(FormSection formSection, boolean line) {
	int size = formSection.form.size();
	Item lastItem;
	String lastItemText;
	// Adds a character-wide gap only after a non-empty text item that does not end in a space and
	// does not force a line break, and only when no line break is requested. This stops adjacent
	// words from running together.
	if ((size > 0) && ((lastItem = formSection.form.get(size - 1)) instanceof StringItem) && (lastItemText=((StringItem) lastItem).getText()) != null && lastItemText.length() != 0 && lastItemText.charAt(lastItemText.length() - 1) != ' ' && !line && (lastItem.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {
	    formSection.form.append(new Spacer(charWidth, 4));
	}
    }
    
    private static void applyFont(StringItem stringItem, int kind) {
	// Unknown kinds leave the item's font unchanged.
	if (kind == BOLD_FONT) {
	    stringItem.setFont(boldFont);
	} else if (kind == ITALIC_FONT) {
	    stringItem.setFont(italicFont);
	} else if (kind == BOLDITALIC_FONT) {
	    stringItem.setFont(boldItalicFont);
	} else if (kind == TEXT_FONT) {
	    stringItem.setFont(listFont);
	}
    }

    private void showPage(byte kind) {
        String label = null;

        if (this.zoomImage)
            label = "Zoom Image";
        else if (kind == 5 || kind == 10)
            label = this.pageUrl;
        else if (kind == 18)
            label = "OCR Results";
        if (label == null)
            label = "Msg Body";

        FormSection section = new FormSection(this.settings.typingShortcuts ? this : null, label,
                this.pageUrl, kind, this.loadImages, this.imageQuality, this.logEnabled);

        // Keep the number of saved pages below the configured limit
        if (this.contentStream == null && this.settings.savedMessagesEnabled && this.settings.savedMessagesLimit > 0) {
            int count = 0;
            FormSection saved;
            for (int i = 0, len = this.history.size(); i < len; i++) {
                if ((saved = (FormSection) this.history.elementAt(i)) == null || saved.data == null)
                    continue;
                count++;
            }
            if (count >= this.settings.savedMessagesLimit) {
                count = count - this.settings.savedMessagesLimit + 1;
                for (int i = 0, len = this.history.size(); i < len && count > 0; i++) {
                    if ((saved = (FormSection) this.history.elementAt(i)) == null || saved.data == null)
                        continue;
                    count--;
                    saved.data = null;
                    ((Displayable) saved.form).removeCommand(savePageCommand);
                    ((Displayable) saved.form).removeCommand(saveMessageCommand);
                }
            }
        }
        this.history.addElement(section);
        ((Displayable) section.form).setCommandListener(this);
        ((Displayable) section.form).addCommand(backCommand);
        ((Displayable) section.form).addCommand(stopCommand);
        if (this.settings.topBottomControls) {
            ((Displayable) section.form).addCommand(topCommand);
            ((Displayable) section.form).addCommand(bottomCommand);
        }
        ((Displayable) section.form).setTicker(new Ticker("Loading..."));

        if (section.type == 5 && this.settings.topBottomControls) {
            if (section.title != null && section.title.indexOf('#') == -1)
                display.setCurrent(section.form);
        } else
            display.setCurrent(section.form);
        boolean addedContacts = false;
        String anchorLabel = null;
        try {
            Vector sectionStack = new Vector();
            boolean addGap = false;
            Vector gotoIds = null;
            boolean gapPending = false;

            // Read page elements until the stream ends
            while (true) {
                if (gapPending) {
                    gapPending = false;
                    addGap = true;
                }
                try {
                    byte tag = this.readByte();
                    Item item = null;
                    Command command = null;
                    boolean isButton = false;
                    switch (tag) {
                        case 1: {
                            byte style = this.readByte();
                            String text = this.readString();
                            // Strip leading line breaks and spaces, remembering a line break
                            while (text != null && text.length() != 0) {
                                if (text.charAt(0) == '\n') {
                                    addGap = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(1);
                                    continue;
                                }
                                if (text.charAt(0) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(1);
                            }
                            // Strip trailing line breaks and spaces, a line break applies to the next element
                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    gapPending = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(0, length - 1);
                                    continue;
                                }
                                if (text.charAt(length - 1) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(0, length - 1);
                            }
                            if (text != null && text.length() != 0) {
                                appendLineBreak(section, addGap);
                                StringItem textItem = new StringItem(null, text);
                                section.rows.addElement(new MenuEntry(null, textItem, (byte) 11, null, (String) null,
                                        gotoIds));
                                gotoIds = null;
                                applyFont(textItem, style);
                                if (addGap) {
                                    addGap = false;
                                    textItem.setLayout(16640);
                                }
                                section.form.append(textItem);
                            }
                            break;
                        }

                        case 2: {
                            String name = this.readString();
                            String url = this.readString();
                            int length = this.readInt();
                            byte[] data = null;
                            boolean isImage = false;
                            if (length != -1) {
                                data = this.readBytes(length);
                                isImage = this.readBoolean();
                            }
                            if (data != null) {
                                try {
                                    item = new ImageItem(name, Image.createImage(data, 0, length), 0, name);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }
                            if (item == null)
                                item = new StringItem(null, name, 2);
                            if (item != null) {
                                if (fileAccess != null && this.contentStream == null) {
                                    command = new Command("Save attachment", 8, 4);
                                    item.addCommand(command);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 10, name, url,
                                            null));
                                }
                                if (isImage) {
                                    if (this.contentStream == null || !isNumericTarget(url)) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        item.addCommand(fullsizeCommand);
                                        section.rows.addElement(new MenuEntry(fullsizeCommand, item, (byte) 7,
                                                name, url, null));
                                        Command ocrCommand = new Command("OCR image", 8, 5);
                                        item.addCommand(ocrCommand);
                                        section.rows.addElement(new MenuEntry(ocrCommand, item, (byte) 8, name,
                                                url, null));
                                        command = new Command("Zoom image", 8, 1);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 5, name, url,
                                                null));
                                    }
                                    if (mmsSender != null) {
                                        command = new Command("SMS image", 8, 4);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 12, name, data,
                                                null));
                                    }
                                    break;
                                }
                                if (this.contentStream == null) {
                                    command = new Command("Select", 8, 1);
                                    item.addCommand(command);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 1, name, url,
                                            null));
                                }
                            }
                            break;
                        }

                        case 3: {
                            boolean placeholder = this.readBoolean();
                            byte[] data;
                            String src;
                            String link;
                            if (!placeholder) {
                                isButton = this.readBoolean();
                                data = this.readBytes(this.readInt());
                                src = this.readString();
                                link = this.readString();
                            } else {
                                isButton = false;
                                data = null;
                                src = this.readString();
                                link = this.readString();
                            }
                            if (placeholder) {
                                item = createImageItem(section);
                            } else {
                                try {
                                    item = new ImageItem(null, Image.createImage(data, 0, data.length), 0, null);
                                } catch (Exception e) {
                                    item = null;
                                }
                            }
                            if (item != null) {
                                if (isButton)
                                    item.setLayout(item.getLayout() | 0x200 | 0x4000);
                                if (isButton) {
                                    command = new Command("Open", 8, 1);
                                    section.rows.addElement(new MenuEntry(command, item, (byte) 3, src, src,
                                            gotoIds));
                                } else {
                                    if (!this.zoomImage && !placeholder && (this.contentStream == null || !isNumericTarget(src))) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        item.addCommand(fullsizeCommand);
                                        section.rows.addElement(new MenuEntry(fullsizeCommand, item, (byte) 7, src,
                                                src, gotoIds));
                                        command = new Command("OCR image", 8, 5);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 8, src, src,
                                                null));
                                    }
                                    if (fileAccess != null && !placeholder) {
                                        command = new Command("Save image", 8, 4);
                                        item.addCommand(command);
                                        String saveName;
                                        if (this.zoomImage)
                                            saveName = this.pageUrl;
                                        else
                                            saveName = src;
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 10, saveName,
                                                data, null));
                                    }
                                    if (mmsSender != null && !placeholder) {
                                        command = new Command("SMS image", 8, 4);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 12, src, data,
                                                null));
                                    }
                                    if (!this.zoomImage && !placeholder && (this.contentStream == null || !isNumericTarget(src))) {
                                        command = new Command("Zoom image", 8, 2);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 5, src, src,
                                                null));
                                    }
                                    if (link != null && link.length() != 0) {
                                        command = new Command("Select link", 8, 1);
                                        item.addCommand(command);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 2, src, link,
                                                null));
                                    }
                                }
                                gotoIds = null;
                            }
                            break;
                        }

                        case 4: {
                            isButton = this.readBoolean();
                            String text = this.readString();
                            String link = this.readString();
                            byte style = this.readByte();
                            while (text != null && text.length() != 0 && text.charAt(0) == '\n') {
                                addGap = true;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(1);
                            }
                            while (text != null && text.length() != 0) {
                                int length = text.length();
                                if (text.charAt(length - 1) == '\n') {
                                    gapPending = true;
                                    if (text.length() == 1) {
                                        text = null;
                                        continue;
                                    }
                                    text = text.substring(0, length - 1);
                                    continue;
                                }
                                if (text.charAt(length - 1) != ' ')
                                    break;
                                if (text.length() == 1) {
                                    text = null;
                                    continue;
                                }
                                text = text.substring(0, length - 1);
                            }
                            if (text == null || text.length() == 0) {
                                text = link;
                                if (link == null || text.length() == 0)
                                    break;
                            }
                            appendLineBreak(section, addGap);
                            item = new StringItem(null, text, 1);
                            if (isButton)
                                item.setLayout(16896);
                            applyFont((StringItem) item, style);
                            boolean isMailto = false;
                            String address = null;
                            if (!isButton && link != null && link.length() != 0 && link.startsWith("mailto:")
                                    && (address = stripMailto(link)) != null && address.length() != 0) {
                                isMailto = true;
                                command = new Command(new StringBuffer().append("Email '").append(text).append("'")
                                        .toString(), 8, 1);
                            }
                            if (command == null)
                                command = new Command("Select link", 8, 1);
                            section.rows.addElement(new MenuEntry(command, item, isButton ? (byte) 3 : (byte) 2,
                                    link, link, gotoIds));
                            gotoIds = null;
                            EmailAddress contact;
                            if (isMailto && (smsService != null || mmsSender != null)
                                    && (contact = findMatchingContact(new EmailAddress(address), this.contactsVector)) != null) {
                                if (canReceiveMessage(contact)) {
                                    Command smsCommand = new Command(new StringBuffer().append("SMS '").append(text)
                                            .append("'").toString(), 8, 2);
                                    item.addCommand(smsCommand);
                                    section.rows.addElement(new MenuEntry(smsCommand, item, (byte) 12, address,
                                            address, null));
                                }
                                if (contact.group != null && contact.group.length() != 0) {
                                    Command phoneCommand = new Command(new StringBuffer().append("Phone '")
                                            .append(text).append("'").toString(), 8, 2);
                                    item.addCommand(phoneCommand);
                                    section.rows.addElement(new MenuEntry(phoneCommand, item, (byte) 13, address,
                                            address, null));
                                }
                            }
                            break;
                        }

                        case 5:
                            ((Displayable) section.form).setTitle(this.readString());
                            break;

                        case 6:
                            this.confirmForm = createForm(this.readString());
                            this.confirmForm.append(this.readString());
                            this.confirmAction = this.readString();
                            ((Displayable) this.confirmForm).addCommand(yesCommand);
                            ((Displayable) this.confirmForm).addCommand(noCommand);
                            ((Displayable) this.confirmForm).setCommandListener(this);
                            display.setCurrent(this.confirmForm);
                            break;

                        case 7: {
                            addedContacts = true;
                            String name = this.readString();
                            String address = this.readString();
                            String key = this.readString();
                            name = cleanName(name);
                            EmailAddress ei = new EmailAddress(-1, name, address, key);
                            if (ei.address == null || ei.address.length() == 0)
                                break;
                            if (addContact(ei))
                                section.form.append(new StringBuffer().append("Added: ")
                                        .append(ei.format()).append("\n").toString());
                            else
                                section.form.append(new StringBuffer().append("Duplicate: ")
                                        .append(ei.format()).append(", ").append("skipping").append("\n")
                                        .toString());
                            break;
                        }

                        case 8: {
                            String lastView = this.readString();
                            if (lastView != null && lastView.length() != 0) {
                                this.settings.sessionId = lastView;
                                saveSettings();
                            }
                            break;
                        }

                        case 9: {
                            String url = this.readString();
                            try {
                                this.platformRequest(url);
                            } catch (Exception e) {
                                showAlert((byte) 0x7a, (byte) 1, "Cannot display this URL");
                            }
                            break;
                        }

                        case 10: {
                            Folder container = new Folder();
                            container.url = this.readString();
                            container.selected = this.readBoolean();
                            sectionStack.addElement(container);
                            addGap = true;
                            break;
                        }

                        case 11: {
                            byte fieldType = this.readByte();
                            String text = null;
                            UiItem choiceField = null;
                            if (fieldType == 3 && this.readBoolean())
                                choiceField = new UiItem(fieldType, this.readBytes(this.readInt()));
                            int count = 0;
                            String value = null;
                            String defaultText = null;
                            if (choiceField == null) {
                                if (fieldType != 5 && fieldType != 7)
                                    text = this.readString();
                                if (fieldType == 4)
                                    value = this.readString();
                                else
                                    count = this.readInt();
                                if (fieldType == 4) {
                                    choiceField = new UiItem(fieldType, text, value);
                                } else if (fieldType != 5 && fieldType != 7) {
                                    choiceField = new UiItem(fieldType, text, count);
                                } else {
                                    int listType;
                                    if (fieldType == 5)
                                        listType = 1;
                                    else
                                        listType = 2;
                                    List list = new List("View list", listType);
                                    String[] labels = null;
                                    String[] values = null;
                                    if (count > 0) {
                                        labels = new String[count];
                                        values = new String[count];
                                    }
                                    for (int row = 0; row < count; row++) {
                                        labels[row] = this.readString();
                                        values[row] = this.readString();
                                        int index = list.append(this.readString(), null);
                                        if ((this.settings.displayFlags & 0x01) == 0)
                                            list.setFont(index, listFont);
                                        if (this.readBoolean())
                                            list.setSelectedIndex(index, true);
                                    }
                                    choiceField = new UiItem(fieldType, list, labels, values, okItemCommand,
                                            this);
                                }
                                if ((defaultText = this.readString()) == null || defaultText.length() == 0)
                                    defaultText = null;
                            }
                            if (sectionStack.size() > 0) {
                                Folder openSection = (Folder) sectionStack.lastElement();
                                openSection.items.addElement(choiceField);
                                switch (choiceField.type) {
                                    case 1:
                                    case 2: {
                                        choiceField.item = createTextField(null, defaultText, choiceField.index,
                                                choiceField.type == 2 ? 0x10000 : 0);
                                        Command clearFieldCommand = new Command("Clear", 8, 1);
                                        choiceField.item.addCommand(clearFieldCommand);
                                        section.rows.addElement(new MenuEntry(clearFieldCommand, choiceField.item,
                                                (byte) 17, null, (String) null, null));
                                        choiceField.item.setItemCommandListener(this);
                                        section.form.append(choiceField.item);
                                        break;
                                    }

                                    case 3:
                                        if (choiceField.data == null) {
                                            item = new StringItem(null, choiceField.label, 2);
                                            ((StringItem) item).setFont(listFont);
                                        } else
                                            try {
                                                item = new ImageItem(null, Image.createImage(choiceField.data, 0,
                                                        choiceField.data.length), 0, "Submit");
                                            } catch (Exception e) {
                                                item = null;
                                            }
                                        command = new Command("Submit", 8, 1);
                                        section.rows.addElement(new MenuEntry(command, item, (byte) 4, null,
                                                new StringBuffer().append("").append(openSection.id).toString(),
                                                gotoIds));
                                        gotoIds = null;
                                        break;

                                    case 5:
                                    case 7:
                                        choiceField.item = new StringItem(null, "View list", 2);
                                        item = choiceField.item;
                                        ((StringItem) item).setFont(listFont);
                                        command = new Command("Select", 8, 1);
                                        section.rows.addElement(new MenuEntry(command, item,
                                                choiceField.type == 5 ? (byte) 14 : (byte) 16, choiceField,
                                                gotoIds));
                                        gotoIds = null;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                        }

                        case 12:
                            if (sectionStack.size() > 0) {
                                Folder finished = (Folder) sectionStack.lastElement();
                                sectionStack.removeElement(finished);
                                section.choices.addElement(finished);
                            }
                            break;

                        case 13: {
                            String phone = this.readString();
                            String url = this.readString();
                            item = new StringItem(null, phone, 1);
                            ((StringItem) item).setFont(listFont);
                            command = new Command("Phone", 8, 1);
                            section.rows.addElement(new MenuEntry(command, item, (byte) 6, url, url, gotoIds));
                            gotoIds = null;
                            break;
                        }

                        case 14:
                            this.mediaUrl = this.readString();
                            ((Displayable) section.form).setTitle(this.mediaUrl);
                            this.capture = new MediaPlayerForm(display, this.mediaUrl, section.form, true,
                                    camera, null);
                            ((Displayable) this.capture).setCommandListener(this);
                            display.setCurrent(this.capture);
                            if (!this.capture.startPlayback()) {
                                this.capture.shutdown(false);
                                break;
                            }
                            if (fileAccess != null)
                                ((Displayable) this.capture).addCommand(saveCommand);
                            break;

                        case 15:
                            if (gotoIds == null)
                                gotoIds = new Vector();
                            gotoIds.addElement(this.readString());
                            break;

                        case 16: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                boolean multiple = this.readBoolean();
                                String title = "View list";
                                String name = this.readString();
                                List listDef = new List(title, multiple ? 2 : 1);
                                String[] labels = new String[count];
                                String[] filters = new String[count];
                                for (int row = 0; row < count; row++) {
                                    labels[row] = name;
                                    int index = listDef.append(this.readString(), null);
                                    if ((this.settings.displayFlags & 0x01) == 0)
                                        listDef.setFont(index, listFont);
                                    filters[row] = this.readString();
                                    if (this.readBoolean())
                                        listDef.setSelectedIndex(index, true);
                                }
                                UiItem option = new UiItem((byte) 6, listDef, labels, filters,
                                        okItemCommand, this);
                                if (sectionStack.size() > 0) {
                                    Folder myList = (Folder) sectionStack.lastElement();
                                    myList.items.addElement(option);
                                }
                                item = new StringItem(null, title, 2);
                                ((StringItem) item).setFont(listFont);
                                option.item = item;
                                command = new Command("Select", 8, 1);
                                section.rows.addElement(new MenuEntry(command, item, (byte) 15, option, gotoIds));
                                gotoIds = null;
                            }
                            break;
                        }

                        case 17:
                            anchorLabel = this.readString();
                            break;

                        case 18: {
                            int count;
                            if ((count = this.readInt()) > 0) {
                                String title = format("(%1) links",
                                        new StringBuffer().append("").append(count).toString());
                                List optList = new List(title, List.IMPLICIT);
                                optList.addCommand(backCommand);
                                optList.addCommand(openLinkCommand);
                                optList.setCommandListener(this);
                                String[] targets = new String[count];
                                boolean[] checks = new boolean[count];
                                for (int row = 0; row < count; row++) {
                                    checks[row] = this.readBoolean();
                                    String linkText;
                                    if ((linkText = this.readString()) == null || linkText.length() == 0)
                                        linkText = "link";
                                    targets[row] = this.readString();
                                    this.readByte();
                                    optList.append(linkText, null);
                                }
                                item = new StringItem(null, title, 2);
                                ((StringItem) item).setFont(listFont);
                                command = new Command("Select", 8, 1);
                                section.rows.addElement(new MenuEntry(command, item, (byte) 18,
                                        new ListSelection(optList, targets, checks), gotoIds));
                                gotoIds = null;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    if (item != null && command != null) {
                        item.setDefaultCommand(command);
                        item.setItemCommandListener(this);
                    }
                    if (item != null) {
                        if (addGap) {
                            addGap = false;
                            item.setLayout(16640);
                        }
                        section.form.append(item);
                    }
                    if (isButton) {
                        Spacer spacer = new Spacer(1, 8);
                        spacer.setLayout(16896);
                        section.form.append(spacer);
                    }
                    Item anchorItem;
                    if (anchorLabel != null && (anchorItem = findAnchorItem(section, anchorLabel)) != null) {
                        anchorLabel = null;
                        setCurrentItemOrForm(anchorItem, section.form);
                    }
                } catch (IllegalArgumentException arge) {
                }
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
        } finally {
            this.zoomImage = false;
        }

        Displayable current;
        if (section.type == 5 && this.settings.topBottomControls && (current = display.getCurrent()) != section.form) {
            boolean setForm = true;
            if (section.rows != null) {
                int len = section.rows.size();
                for (int i = 0; i < len; i++) {
                    MenuEntry pal = (MenuEntry) section.rows.elementAt(i);
                    if (pal.action == 18 && ((ListSelection) pal.data).list == current) {
                        setForm = false;
                        break;
                    }
                    UiItem field;
                    if ((pal.action == 14 || pal.action == 15 || pal.action == 16)
                            && (field = (UiItem) pal.data) != null && field.list == current) {
                        setForm = false;
                        break;
                    }
                }
            }
            if (setForm)
                display.setCurrent(section.form);
        }

        ((Displayable) section.form).removeCommand(stopCommand);

        if (section.rows != null) {
            int i = 0;
            int len = section.rows.size();
            MenuEntry pal;
            while (i < len) {
                pal = (MenuEntry) section.rows.elementAt(i);
                if (pal.item instanceof StringItem)
                    break;
                i++;
            }
            if (i < len)
                ((Displayable) section.form).addCommand(findCommand);
        }

        if (kind == 10 && "myinfo://".equals(this.pageUrl))
            ((Displayable) section.form).addCommand(okCommand);
        if (this.contentStream == null) {
            if (kind == 4) {
                if (this.settings.savedMessagesEnabled)
                    ((Displayable) section.form).addCommand(saveMessageCommand);
                ((Displayable) section.form).addCommand(cmdDelete);
                ((Displayable) section.form).addCommand(replyCommand);
                ((Displayable) section.form).addCommand(replyAllCommand);
                ((Displayable) section.form).addCommand(forwardCommand);
                ((Displayable) section.form).addCommand(detailsCommand);
                ((Displayable) section.form).addCommand(markReadCommand);
                ((Displayable) section.form).addCommand(markAsUnreadCommand);
            } else if (this.settings.savedMessagesEnabled && !"myinfo://".equals(this.pageUrl))
                ((Displayable) section.form).addCommand(savePageCommand);
        }
        if ((kind == 5) && this.contentStream == null && !"myinfo://".equals(this.pageUrl))
            ((Displayable) section.form).addCommand(reloadCommand);
        ((Displayable) section.form).setTicker(null);
        if (this.contentStream == null && this.settings.savedMessagesEnabled)
            section.data = this.worker.getRecordedBytes();
        if (this.contentStream != null) {
            try {
                this.contentStream.close();
            } catch (Exception e) {
            }
            this.contentStream = null;
        }
        if (addedContacts)
            reloadContacts();
        if ((kind == 5 || kind == 10) && (smsService != null || mmsSender != null) && this.pageUrl != null
                && this.pageUrl.length() != 0)
            ((Displayable) section.form).addCommand(smsUrlCommand);
    }

    private void updateMessageStatus(byte readFlag) {
        MessageSummary item;
        int index;
        try {
            // the readers end their data with an IOException they do not declare
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                // Reads the index list until the reader signals its end with an IOException; an
                // empty list updates no entry but still shows the result below.
                index = readInt();
                if (rowEntries == null) {
                    item = currentItem(-1);
                } else {
                    // With a column map the value read is a position in rowEntries, so an index
                    // outside that array throws ArrayIndexOutOfBoundsException, which the
                    // IOException handler does not catch.
                    item = currentItem(rowEntries[index]);
                }
                // Event 11 clears the selected flag and event 12 sets it; any other value would
                // also set it.
                if (readFlag == 11) {
                    item.unread = false;
                } else {
                    item.unread = true;
                }
            }
        } catch (IOException ex) {
        }

        // Without a column map one entry was changed, so a confirmation alert is enough; otherwise
        // the message list is redrawn to show the new flags.
        if (rowEntries == null) {
            showAlert((byte) -103, (byte) 1, "Status of message has been successfully updated");
        } else {
            showMessageList(-1, null, 3, null, false);
        }
    }

    private void showMainScreen() {
        // Drains whatever data came with this event so the reader is empty before the main menu is
        // shown again.
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                readInt();
            }
        } catch (IOException e) {
        }
        display.setCurrent(mainMenu);
    }

    private void showCookieNames() {
        String string;
        // The title uses the selected domain, so cookieDomainList must still hold the list from
        // showCookieDomains with a valid selection.
        cookieNameList = new List("Cookie names for: "
                + cookieDomainList.getString(cookieDomainList.getSelectedIndex()), Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                string = readString();
                cookieNameList.append(string, null);
            }
        } catch (IOException e) {
        }
        // An empty answer shows an alert instead of an empty list, and the new list is never
        // shown.
        if (cookieNameList.size() == 0) {
            showAlert((byte) 124, (byte) 1, "No cookies found");
            return;
        }
        cookieNameList.addCommand(cmdDelete);
        cookieNameList.addCommand(deleteAllCommand);
        cookieNameList.addCommand(detailsCommand);
        cookieNameList.addCommand(backCommand);
        cookieNameList.setCommandListener(this);
        display.setCurrent(cookieNameList);
    }

    private void showCookieDomains() {
        String cookieDomain;
        cookieDomainList = new List("Cookie domains",
                Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                cookieDomain = readString();
                // Null or empty domain strings are skipped, so the list can be empty even when the
                // reader returned entries.
                if (cookieDomain != null && cookieDomain.length() != 0) {
                    cookieDomainList.append(cookieDomain, null);
                }
            }
        } catch (IOException e) {
        }

        if (cookieDomainList.size() == 0) {
            showAlert((byte) 123, (byte) 1, "No cookies found");
            return;
        }
        cookieDomainList.addCommand(deleteAllCommand);
        cookieDomainList.addCommand(openCommand);
        cookieDomainList.addCommand(backCommand);
        cookieDomainList.setCommandListener(this);
        display.setCurrent(cookieDomainList);
    }

    private void showAuthRealms() {
        authRealms = new List("Basic Authentication Realms",
                Choice.IMPLICIT);
        try {
            if (false) {
                throw (IOException) null;
            }
            while (true) {
                authRealms.append(readString(), null);
            }
        } catch (IOException e) {
        }
        if (authRealms.size() == 0) {
            showAlert((byte) -126, (byte) 1, "No basic authentication realms found");
            return;
        }
        authRealms.addCommand(cmdDelete);
        authRealms.addCommand(deleteAllCommand);
        authRealms.addCommand(detailsCommand);
        authRealms.addCommand(backCommand);
        authRealms.setCommandListener(this);
        display.setCurrent(authRealms);
    }

    private void showCookieDetails() {
        String name, value;
        cookieDetailsForm = createForm("Cookie details");
        try {
            if (false) {
                throw (IOException) null;
            }
            // Entries come as name/value pairs; if the data ends after a name, the name read so
            // far is dropped with the rest of that pair.
            while (true) {
                name = readString();
                value = readString();
                StringItem item = new StringItem(null, name + ": ");
                item.setFont(boldFont);
                cookieDetailsForm.append(item);
                cookieDetailsForm.append(value + "\n");
            }
        } catch (IOException e) {
        }
        cookieDetailsForm.addCommand(cmdDelete);
        cookieDetailsForm.addCommand(backCommand);
        cookieDetailsForm.setCommandListener(this);
        display.setCurrent(cookieDetailsForm);
    }

    private void appendDetail(String label) {
        // Reads one value from the reader; the IOException that ends the data passes up to
        // showBasicAuthDetails.
        String cookieDomain = readString();
        StringItem item = new StringItem(null, label + ": ");
        item.setFont(boldFont);
        basicAuthDetails.append(item);
        basicAuthDetails.append(cookieDomain + "\n");
    }

    private void showBasicAuthDetails() {
        basicAuthDetails = createForm("Basic Authentication details");
        try {
            if (false) {
                throw (IOException) null;
            }
            // Each record is three values in fixed order: realm, user name and password; data that
            // stops partway leaves the rows already added for that record.
            while (true) {
                appendDetail("Realm");
                appendDetail("Username");
                appendDetail("Password");
            }
        } catch (IOException e) {
        }
        basicAuthDetails.addCommand(cmdDelete);
        basicAuthDetails.addCommand(backCommand);
        basicAuthDetails.setCommandListener(this);
        display.setCurrent(basicAuthDetails);
    }

    private void showSavedFormUrls() {
        String accountLabel;
        formUrlList = new List("Saved Form URLs",
                Choice.IMPLICIT);
        try {
            // Catches every Exception, not only the end-of-data IOException, so a failed read also
            // just ends the list.
            while (true) {
                accountLabel = readString();
                formUrlList.append(accountLabel, null);
            }
        } catch (Exception ex) {
        }
        formUrlList.addCommand(backCommand);
        // Open, Delete and Clear only make sense with an entry to act on, so an empty list offers
        // Back alone.
        if (formUrlList.size() > 0) {
            formUrlList.addCommand(openCommand);
            formUrlList.addCommand(cmdDelete);
            formUrlList.addCommand(deleteAllCommand);
        }

        formUrlList.setCommandListener(this);
        display.setCurrent(formUrlList);
    }

    private void showSavedFormElements() {
        formElementList = new List("Saved Form Elements",
                Choice.IMPLICIT);
        String label;
        try {
            while (true) {
                label = readString();
                formElementList.append(label, null);
            }
        } catch (Exception ex) {
        }
        formElementList.addCommand(backCommand);
        // As with the saved URLs, the commands that act on an entry are added only when the list
        // has one.
        if (formElementList.size() > 0) {
            formElementList.addCommand(detailsCommand);
            formElementList.addCommand(cmdDelete);
            formElementList.addCommand(deleteAllCommand);
        }
        formElementList.setCommandListener(this);
        display.setCurrent(formElementList);
    }

    private void showFormElementDetails(String string, int flags, Command cmd1, Command cmd2) {
        // string must not be null; the length taken here throws a NullPointerException otherwise,
        // for example when event 26 fails to read a value.
        // An empty value still gets a field of one character: a TextField's size must be above 0.
        int maxChars = Math.max(string.length(), 1);
        if ((flags & TextField.UNEDITABLE) == 0) {
            // editable fields get room for 32 more characters
            maxChars += 32;
        }
        // The form holds a single field, so the old one is removed before the new one goes in;
        // this lets the same form switch between read-only and edit modes.
        if (formElementForm.size() > 0) {
            formElementForm.delete(0);
        }
        // The label comes from the selected row of formElementList, so that list must still be the one
        // the user chose from.
        formElementForm.append(createTextField(formElementList.getString(formElementList.getSelectedIndex()) + ": ", string, maxChars, flags));

        // cmd1 is added and cmd2 removed, so the caller swaps commands when switching modes, such
        // as Edit for a save command.
        if (cmd1 != null && formElementForm.size() > 0) {
            formElementForm.addCommand(cmd1);
        }
        if (cmd2 != null) {
            formElementForm.removeCommand(cmd2);
        }
        formElementForm.addCommand(backCommand);
        formElementForm.addCommand(cmdDelete);
        formElementForm.setCommandListener(this);
        display.setCurrent(formElementForm);
    }

    /**
     * Handles a numbered event from the background job and reads that event's data from the shared
     * reader; each case must read its data in the exact order it was written.
     */
    public final void accept(byte command) {
        switch (command) {

            case 1: {
                int type;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    type = readInt();
                } catch (IOException ex) {
                    type = 0;
                }
                showAccountSetup(type, true);
                break;
            }

            case 3:
                showProgress("Loading...");
                openFolder("Loading...");
                break;

            case 4:
            case 5:
            case 10:
            case 18:
                showPage(command);
                break;

            case 6:
                detailsForm = createForm("Details");
                detailsForm.setCommandListener(this);
                detailsForm.addCommand(okCommand);
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // The count comes first, then that many label/value pairs; if the data ends
                    // early, the rows already read stay on the form.
                    int count = readInt();
                    for (int ii = 0; ii < count; ii++) {
                        detailsForm.append(readString() + ": " + readString() + "\n");
                    }
                } catch (IOException ex) {
                }
                display.setCurrent(detailsForm);
                break;

            case 7:
                showMainScreen();
                break;

            case 8:
                // A new search drops any command still waiting from before.
                pendingCommand = null;
                showProgress("Searching...");
                openFolder("Searching...");
                break;

            case 9: {
                boolean failed;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // This value is true when sending failed; an unreadable value counts as
                    // failure, so the draft is kept.
                    failed = readBoolean();
                } catch (IOException e) {
                    failed = true;
                }
                if (!failed) {
                    showAlert((byte) 111, (byte) 1, "Message sent successfully");
                    // The draft is deleted only after a confirmed send, and currentDraftId is
                    // reset to -1 so it cannot be deleted twice.
                    if (currentDraftId != -1) {
                        deleteDraft(currentDraftId);
                        currentDraftId = -1;
                    }
                } else {
                    showAlert((byte) 112, (byte) 3,
                            "Message failed to be sent. Check your username, password and SMTP settings for this account.");
                }
                break;
            }

            case 11:
            case 12:
                updateMessageStatus(command);
                break;

            case 13:
                showCookieDomains();
                break;

            case 14:
                showCookieNames();
                break;

            case 15:
                showCookieDetails();
                break;

            case 16: {
                boolean success;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    success = readBoolean();
                } catch (IOException e) {
                    success = false;
                }
                byte outcome;
                byte type;
                String msg;
                if (success) {
                    // happy message
                    outcome = 1;
                    // cookieDeleteScope chooses between the one-cookie text (1) and the all-cookies
                    // text (any other value); it must be set before the delete request goes out.
                    switch (cookieDeleteScope) {
                        case 1:
                            type = 125;
                            msg = "Cookie was successfully deleted";
                            break;
                        default:
                            type = 127;
                            msg = "Cookies were successfully deleted";
                            break;
                    }
                } else {
                    // sad message
                    outcome = 3;
                    switch (cookieDeleteScope) {
                        case 1:
                            type = 126;
                            msg = "Cookie could not be deleted";
                            break;
                        default:
                            type = -128;
                            msg = "Some of the cookies could not be deleted";
                            break;
                    }
                }
                showAlert(type, outcome, msg);
                break;
            }

            case 17: {
                boolean success;
                try {
                    // Catches Throwable, so an OutOfMemoryError from a large image or a failed
                    // load both end in the failure alert below.
                    success = readBoolean();

                    if (success) {
                        // Assumes the last history entry is a FormSection; a ClassCastException or
                        // an empty history is caught below and shown as a failure.
                        FormSection item = ((FormSection) history.lastElement());
                        byte[] image = readBytes(readInt());
                        imageViewer = new ImageCanvas(item.form, image, fullsizeImageName);
                        success = imageViewer.isLoaded();
                        if (success) {
                            imageViewer.addCommand(backCommand);
                            if (fileAccess != null) {
                                // Save and SMS are offered only when the matching service object
                                // exists.
                                imageViewer.addCommand(saveCommand);
                            }
                            if (mmsSender != null) {
                                imageViewer.addCommand(cmdSmsImage);
                            }
                            imageViewer.setCommandListener(this);
                            display.setCurrent(imageViewer);
                        }
                    }
                } catch (Throwable ex) {
                    success = false;
                }
                if (!success) {
                    showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
                }
                break;
            }

            case 19:
                showAuthRealms();
                break;

            case 20:
                showBasicAuthDetails();
                break;

            case 21: {
                boolean success;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    success = readBoolean();
                } catch (IOException e) {
                    success = false;
                }
                byte outcome;
                byte type;
                String msg;
                if (success) {
                    // happy message
                    outcome = 1;
                    // Scope 2 is a single realm; every other value uses the delete-all wording.
                    switch (basicAuthDeleteScope) {
                        case 2:
                            type = -125;
                            msg = "Basic authentication credentials were successfully deleted";
                            break;
                        default:
                            type = -123;
                            msg = "All basic authentication credentials were successfully deleted";
                            break;
                    }
                } else {
                    // sad message
                    outcome = 3;
                    switch (basicAuthDeleteScope) {
                        case 2:
                            type = -124;
                            msg = "Basic authentication credentials could not be deleted";
                            break;
                        default:
                            type = -122;
                            msg = "Some of the basic authentication credentials could not be deleted";
                            break;
                    }
                }
                showAlert(type, outcome, msg);
                break;
            }

            case 22: {
                byte[] bytes = null;
                boolean success;
                try {
                    success = readBoolean();
                    if (success) {
                        bytes = readBytes(readInt());
                    }
                } catch (Throwable e) {
                    success = false;
                }
                if (success) {
                    // attachmentAction picks what to do with the attachment: mode 10 opens it in the
                    // viewer, mode 12 puts it in an SMS form, and any other mode drops it without
                    // a message.
                    if (attachmentAction == 10) {
                        FormSection item = (FormSection) history.lastElement();
                        // attachmentLabel is passed as the attachment's label or address, so it must
                        // be set before the request goes out.
                        fileAccess.saveFile(this, bytes, attachmentLabel, display, item.form, settings.ignoreSelectKey, settings.confirmDeletes);
                    } else if (attachmentAction == 12) {
                        buildSmsForm(null, attachmentLabel, bytes, null);
                    }
                } else {
                    showAlert((byte) -120, (byte) 3, "Unable to load this attachment");
                }
                break;
            }

            case 23: {
                byte[] bytes = null;
                boolean success;
                try {
                    success = readBoolean();
                    if (success) {
                        bytes = readBytes(readInt());
                    }
                } catch (Throwable e) {
                    success = false;
                }
                if (success) {
                    FormSection lastItem = (FormSection) history.lastElement();
                    fileAccess.saveFile(this, bytes, mediaUrl, display, lastItem.form, settings.ignoreSelectKey, settings.confirmDeletes);
                    break;
                }
                showAlert((byte) -112, (byte) 3, "Unable to load this URL");
                break;
            }

            case 24:
                showSavedFormUrls();
                break;

            case 25:
                showSavedFormElements();
                break;

            case 26: {
                formElementForm = createForm("Saved Form Element Details");

                String string = null;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // If the read fails, string stays null and showFormElementDetails fails on it.
                    string = readString();
                } catch (IOException ex) {
                }
                showFormElementDetails(string, TextField.UNEDITABLE, cmdEdit, null);
                break;
            }

            case 27: {
                boolean success = false;
                try {
                    success = readBoolean();
                } catch (Exception e) {
                }
                if (success) {
                    showAlert((byte) -98, (byte) 1, "Successfully updated form element");
                    break;
                }
                showAlert((byte) -97, (byte) 3, "Failed to update this form element");
                break;
            }

            case 28: {
                // Starts as false, so an unreadable value counts as failure here, as in event 27,
                // which starts as false.
                boolean success = false;
                try {
                    success = readBoolean();
                } catch (Exception e) {
                }
                if (success) {
                    // deleteAction values 2 and 4 are whole-list deletions; all others are single
                    // items.
                    if (deleteAction != 2 && deleteAction != 4) {
                        showAlert((byte) -96, (byte) 1, "Successfully deleted this item");
                    } else {
                        showAlert((byte) -95, (byte) 1, "Successfully deleted all items");
                    }
                    break;
                }
                if (deleteAction != 2 && deleteAction != 4) {
                    showAlert((byte) -94, (byte) 3, "Failed to delete this item");
                    break;
                }
                showAlert((byte) -93, (byte) 3, "Failed to delete some or all items");
                break;
            }

            default:
                // Unknown event numbers go back to the main menu so the screen is not left on a
                // progress display.
                display.setCurrent(mainMenu);
                break;
        }
    }

    private static String stripMailto(String label) {
        // Needs at least 9 characters: the 7-character prefix plus room for a value. Shorter,
        // empty or null labels give null; a label of exactly 7 or 8 characters also gives null.
        if (label != null && label.length() != 0 && label.length() >= 9) {
            // drop the 7-character prefix
            label = label.substring(7);
            label = label.trim();
            return label;
        }
        return null;
    }

    /**
     * Null becomes an empty string so a field with no value is still sent as "name=".
     */
    private static String urlEncode(String source) {
        if (source == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        char ch;
        for (int ii = 0; ii < source.length(); ii++) {
            ch = source.charAt(ii);
            switch (ch) {
                case '#':
                    sb.append("%23");
                    break;
                case '$':
                    sb.append("%24");
                    break;
                case '%':
                    sb.append("%25");
                    break;
                case '&':
                    sb.append("%26");
                    break;
                case '+':
                    sb.append("%2B");
                    break;
                case ',':
                    sb.append("%2C");
                    break;
                case '/':
                    sb.append("%2F");
                    break;
                case ':':
                    sb.append("%3A");
                    break;
                case ';':
                    sb.append("%3B");
                    break;
                case '=':
                    sb.append("%3D");
                    break;
                case '?':
                    sb.append("%3F");
                    break;
                case '@':
                    sb.append("%40");
                    break;
                // A space becomes '+', as in form encoding, not %20. Characters outside the listed
                // set, including non-ASCII ones, are copied unchanged.
                case ' ':
                    sb.append("+");
                    break;
                case '[':
                    sb.append("%5B");
                    break;
                case ']':
                    sb.append("%5D");
                    break;
                case '!':
                    sb.append("%21");
                    break;
                case '\'':
                    sb.append("%27");
                    break;
                case '(':
                    sb.append("%28");
                    break;
                case ')':
                    sb.append("%29");
                    break;
                case '*':
                    sb.append("%2A");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Adds one name=value pair for each selected choice and returns how many pairs are still to
     * come; an '&' follows a pair only while that count is above zero.
     */
    private int appendFormFields(StringBuffer sb, UiItem item, int size) {
        if (item != null) {
            List list = item.list;
            String[] names = item.choices;
            String[] values = item.choiceValues;
            if (list != null) {
                int countSelected = list.size();
                boolean[] flags = new boolean[countSelected];
                int selected = list.getSelectedFlags(flags);
                if (selected > 0) {
                    String label;
                    String name;
                    for (int ii = 0; ii < countSelected; ii++) {
                        if (flags[ii]) {
                            // Skipped choices, whether out of range or without a name, still lower
                            // the count, so the number of separators stays in step with the first
                            // pass in buildQueryString.
                            if (ii < names.length && ii < values.length) {
                                label = names[ii];
                                if (label != null && label.length() != 0) {
                                    name = urlEncode(values[ii]);
                                    sb.append(label + "=" + name);
                                    // The separator is decided by the remaining count, so if the
                                    // last counted choice is skipped the string can end with a
                                    // trailing '&'.
                                    size--;
                                    if (size > 0) {
                                        sb.append("&");
                                    }
                                } else {
                                    size--;
                                }
                            } else {
                                size--;
                            }
                        }
                    }
                }
            }
        }
        return size;
    }

    private String buildQueryString(Folder item) {
        StringBuffer sb = new StringBuffer();
        Vector itemList = item.items;
        if (itemList != null) {
            int size = itemList.size();
            if (size > 0) {
                UiItem choiceItem;
                byte type;
                // first pass counts the name=value pairs
                int bundleSize = 0;
                for (int ii = 0; ii < size; ii++) {
                    choiceItem = (UiItem) itemList.elementAt(ii);
                    type = choiceItem.type;
                    if (type == 1 || type == 2 || type == 4) {
                        bundleSize++;
                    } else if (type == 5 || type == 6 || type == 7) {
                        // countSelected must count the same choices that appendFormFields goes
                        // through, or the separators will come out wrong.
                        bundleSize += countSelected(choiceItem.list);
                    }
                }
                // second pass adds them, separated by '&'
                String selected;
                for (int ii = 0; ii < size; ii++) {
                    choiceItem = (UiItem) itemList.elementAt(ii);
                    type = choiceItem.type;
                    if (type == 1 || type == 2 || type == 4) {
                        if (type == 4) {
                            // Kind 4 sends its fixed value; kinds 1 and 2 read the current text of
                            // their TextField.
                            selected = urlEncode(choiceItem.value);
                        } else {
                            selected = urlEncode(((TextField) choiceItem.item).getString());
                        }
                        sb.append(choiceItem.label + "=" + selected);
                        bundleSize--;
                        if (bundleSize > 0) {
                            sb.append("&");
                        }
                    } else if (type == 5 || type == 6 || type == 7) {
                        bundleSize = appendFormFields(sb, choiceItem, bundleSize);
                    }
                }
            }
        }
        return sb.toString();
    }

    private void recordPageView(Object ui) {
        // collection of used options
        FormSection page;
        // Lists are recorded only when showAnimatedGifs is on, and items only when topBottomControls is on; nothing
        // is recorded if history is empty.
        if (((ui instanceof List) && settings.showAnimatedGifs) || (ui instanceof Item && settings.topBottomControls)) {
            if (ui != null && history != null && history.size() > 0) {
                page = (FormSection) history.lastElement();
                if (page != null) {
                    if (page.options == null) {
                        page.options = new Vector();
                    }
                    page.options.addElement(ui);
                }
            }
        }
    }

    private static boolean isNumericTarget(String a) {
        // Null or empty input counts as an address. Only digits and dots are checked, so "999..1"
        // also passes.
        boolean b = true;
        if (a != null && a.length() != 0) {
            int ii;
            for (ii = 0; ii < a.length(); ii++) {
                char ch = a.charAt(ii);
                if (ch != '.' && !Character.isDigit(ch)) {
                    break;
                }
            }
            if (ii != a.length()) {
                b = false;
            }
        }
        return b;
    }

    private static boolean isSameDocument(String u1, String u2) {
        boolean b = false;

        // With topBottomControls off, no two strings ever match.
        if (settings.topBottomControls == false) {
            return b;
        }

        if (u2 != null && u2.length() != 0 && u1 != null && u1.length() != 0) {
            // compare the parts before the last '#'
            int port1 = u2.lastIndexOf('#');
            if (port1 != -1) {
                String host2 = u2.substring(0, port1);
                String host1;
                int port2 = u1.lastIndexOf('#');
                if (port2 == -1) {
                    host1 = u1;
                } else {
                    host1 = u1.substring(0, port2);
                }
                if (host1.equals(host2)) {
                    return true;
                }
            }
        }
        return b;
    }

  /**
   * Returns the form item a URL's "#fragment" points to within the section, or null when there is
   * no usable fragment or no row carries that anchor.
   */
  private static Item findAnchorItem(FormSection section, String url) {
    MenuEntry row;
    if (url == null || url.length() == 0 || section.rows == null) {
      return null;
    }
    int hashIndex = url.indexOf('#');
    // A URL that ends in '#' has an empty fragment and is treated the same as one without any
    // fragment.
    if (hashIndex == -1 || hashIndex + 1 >= url.length()) {
      return null;
    }
    String anchor = url.substring(hashIndex + 1);
    // "top" and "bottom" are reserved anchors that resolve to the first and last rows, so no row
    // has to declare them.
    if ("top".equals(anchor)) {
      Vector rows;
      if ((rows = section.rows) != null && rows.size() > 0 && (row = (MenuEntry) rows.elementAt(0)) != null) {
        return row.item;
      }
      return null;
    }
    if ("bottom".equals(anchor)) {
      Vector rows;
      if ((rows = section.rows) != null && rows.size() > 0 && (row = (MenuEntry) rows.elementAt(rows.size() - 1)) != null) {
        return row.item;
      }
      return null;
    }
    // Rows are scanned in order, so when two rows declare the same anchor name the first one wins.
    for (int idx = 0; idx < section.rows.size(); idx++) {
      if ((row = (MenuEntry) section.rows.elementAt(idx)).items == null) {
        continue;
      }
      int size = row.items.size();
      for (int j = 0; j < size; j++) {
        if (anchor.equals((String) row.items.elementAt(j))) {
          return row.item;
        }
      }
    }
    return null;
  }

  /**
   * A fresh progress form replaces any earlier one each time; the indefinite, continuously running
   * gauge only shows activity, not a percentage.
   */
  public static void showProgress(String caption) {
    progressForm = new Form("Progress");
    progressForm.append(new Gauge(caption, false, -1, Gauge.CONTINUOUS_RUNNING));
    display.setCurrent(progressForm);
  }

  /**
   * True when at least one entry parses to a non-empty address with no group part; an empty or
   * null vector gives false.
   */
  private static boolean hasEmailOnlyRecipient(Vector vector) {

    if (vector == null || vector.size() <= 0) {
      return false;
    }
    int size = vector.size();
    for (int idx = 0; idx < size; idx++) {
      EmailAddress emailAddr = new EmailAddress((String) vector.elementAt(idx));
      if (emailAddr.address == null || emailAddr.address.length() == 0 || (emailAddr.group != null && emailAddr.group.length() != 0)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Item commands come in two kinds: shortcut expansion on a text field, handled first, and row
   * actions looked up in the section at the top of the history stack.
   */
  public void commandAction(Command command, Item item) {
    if (command == expandCommand && item instanceof TextField) {
      ((TextField) item).setString(expandShortcuts(((TextField) item).getString()));

      return;
    }
    FormSection section;
    if ((section = (FormSection) history.lastElement()).rows == null) {
      return;
    }
    for (int idx = 0; idx < section.rows.size(); idx++) {
      MenuEntry row = (MenuEntry) section.rows.elementAt(idx);
      if (command == row.command) {
        // Actions 14 to 18 only switch screens or clear a field without starting a request, so
        // they leave any running worker alone.
        if (row.action != 18 && row.action != 14 && row.action != 15 && row.action != 16 && row.action != 17) {
          stopWorker();
        }
        MessageSummary entry = null;
        boolean loadImages = section.loadImages;
        byte mode = section.imageQuality;
        // The message entry is fetched only when a list is selected and the attachment list is
        // non-empty. The branches that read entry.index and entry.text depend on that condition
        // having held.
        if (isMenuRowSelected(checkMailIndex) && listViews != null && listViews.size() > 0
            && currentList() != null) {
          entry = currentItem(-1);
        }
        if (row.action == 18) {
          ListSelection link = (ListSelection) row.data;
          display.setCurrent(link.list);
          return;
        }
        if (row.action == 17) {
          TextField field = (TextField) row.item;
          try {
            field.setString("");
          } catch (IllegalArgumentException e1) {
            ;
          }
          return;
        }
        if (row.action == 14 || row.action == 15 || row.action == 16) {
          UiItem choice;
          if ((choice = (UiItem) row.data) != null && choice.list != null) {
            currentItem2 = choice.item;
            display.setCurrent(choice.list);
          }
          return;
        }
        // Worker parameters are queued with sendText and related calls before the thread starts,
        // and the worker reads them back in this same order. Reordering these calls would shift
        // every later value.
        if (row.action == 1) {
          pageUrl = null;
          recordPageView(item);
          startWorker((byte) 4, true, loadImages, mode, settings.savedMessagesEnabled);
          sendAccount(entry.index);
          sendText(entry.folder);
          sendInt(entry.messageNumber);
          sendText(row.value);
          ((Thread) worker).start();
          return;
        } else if (row.action == 2) {
          // A mailto: link opens a new message addressed to the target. It needs a configured
          // account to send from, so it stops early when the account list is empty.
          if (row.value != null && row.value.startsWith("mailto:")) {
            if (accounts.size() == 0) {
               showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
               return;
            }
            String d = row.value;
            String address;
            if ((address = stripMailto(d)) == null || address.length() == 0) {
               showAlert((byte) 116, (byte) 3, "Invalid mailto: URL");
               return;
            }
            EmailAddress[] recipients = new EmailAddress[1];
            recipients[0] = new EmailAddress(-1, "", address, "");

            int entryIndex = -1;
            if (listViews != null && listViews.size() != 0) {
              MessageSummary current;
              if ((current = currentItem(-1)) != null) {
                entryIndex = current.index;
              }
            }
            setComposeFields(0, entryIndex, recipients, null, null, null, null, null,
                             null, -1, false, false, true);
            showCompose();
            return;
          } else {
            recordPageView(item);
            anchorItem = null;
            // In-page anchors are only resolved when the link points at the host of the page on
            // screen. Any other link goes through the worker as a fresh fetch.
            if (isSameDocument(section.title, row.value)) {
              anchorItem = findAnchorItem(section, row.value);
            }

            if (anchorItem != null) {
              pageUrl = row.value;
              setCurrentItemOrForm(anchorItem, section.form);
              return;
            } else {
              startWorker((byte) 5, true, loadImages, mode, settings.savedMessagesEnabled);
              pageUrl = row.value;
              sendText(row.value);
              ((Thread) worker).start();
              return;
            }
          }
        } else if (row.action == 5) {
          zoomImage = true;
          recordPageView(item);
          // Depending on isNumericTarget, the message entry's fields are sent before the URL, so the
          // worker receives the extra context only in that case.
          if (isNumericTarget(row.value)) {
            pageUrl = (String) row.data;
            startWorker((byte) 4, true, loadImages, mode, settings.savedMessagesEnabled);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText(row.value);

          } else {
            startWorker((byte) 5, true, loadImages, mode, settings.savedMessagesEnabled);
            sendText(row.value);
            pageUrl = row.value;
          }
          ((Thread) worker).start();
          return;
        } else if (row.action == 7) {
          recordPageView(item);
          // Action 7 always runs with loadImages set to true and logEnabled set to false, whatever
          // the section says.
          startWorker((byte) 17, true, true, mode, false);
          fullsizeImageName = (String) row.data;
          if (isNumericTarget(row.value)) {
            // The leading flag tells the worker whether the message-entry fields follow, so it
            // knows how many values to read.
            sendFlag(true);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText(row.value);
          } else {
            sendFlag(false);
            sendText(row.value);
          }
          ((Thread) worker).start();
          return;
        } else if (row.action == 10) {
          // With no extra data the lookup runs through the worker; otherwise the address book
          // helper opens the entry directly on this display.
          if (row.extra == null) {
            attachmentLabel = (String) row.data;
            attachmentAction = 10;
            startWorker((byte) 22, true, false, (byte) 0, false);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText(row.value);
            ((Thread) worker).start();
            return;
          } else {
            fileAccess.saveFile(this, row.extra, (String) row.data, display, null, settings.ignoreSelectKey, settings.confirmDeletes);
            return;
          }
        } else if (row.action == 13) {
          // The phone number is taken from the group part of the matching contact, which this line
          // assumes is found.
          placePhoneCall(findMatchingContact(new EmailAddress(row.value), contactsVector).group);
          return;
        } else if (row.action == 12) {
          if (row.data != null && row.value != null) {
            buildSmsForm(findMatchingContact(new EmailAddress(row.value), contactsVector), null, null,
                null);
            return;
          } else if (row.extra == null) {
            attachmentLabel = (String) row.data;
            attachmentAction = 12;
            startWorker((byte) 22, true, false, (byte) 0, false);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText(row.value);
            ((Thread) worker).start();
            return;
          } else {
            buildSmsForm(null, (String) row.data, row.extra, null);
            return;
          }
        } else if (row.action == 8) {
          // The worker is created here but started later, from the language list shown below, once
          // the user picks a document language.
          startWorker((byte) 18, true, true, mode, settings.savedMessagesEnabled);
          recordPageView(item);
          if (isNumericTarget(row.value)) {
            sendFlag(true);
            sendAccount(entry.index);
            sendText(entry.folder);
            sendInt(entry.messageNumber);
            sendText(row.value);
          } else {
            sendFlag(false);
            sendText(row.value);
            pageUrl = row.value;
          }

          // Indexes in this list follow the array order, so any code that maps the selected index
          // to a language must keep that order.
          languageList = new List("Document language", Choice.EXCLUSIVE);
          String languages[] = { "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech",
              "Danish", "Dutch", "English", "Finnish", "French", "German", "Greek", "Hungarian",
              "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish",
              "Portuguese", "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish",
              "Turkish", "Ukranian", "Vietnamese"};

          for (int j = 0; j < languages.length; j++) {
            languageList.append(languages[j], null);
          }

          languageList.addCommand(okCommand);
          languageList.addCommand(backCommand);

          languageList.setCommandListener(this);
          display.setCurrent(languageList);
          return;
        } else if (row.action == 3) {
          try {
            platformRequest(row.value);
          } catch (Exception e1) {
            showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
          }
          return;

        } else if (row.action == 6) {
          try {
            platformRequest(row.value);
          } catch (Exception e1) {
            showAlert((byte) 119, (byte) 3, "Unable to place this phone call");
          }
          return;

        } else if (row.action == 4) {
          // The row value holds the target section's id as text, so ids are compared as decimal
          // strings.
          Folder found = null;
          Enumeration opts = section.choices.elements();

          while (opts.hasMoreElements()) {
            Folder one = (Folder) opts.nextElement();

            if (row.value.equals("" + one.id)) {
              found = one;
              break;
            }
          }
          if (found != null) {
            StringBuffer addr;
            String options = buildQueryString(found);

            recordPageView(item);

            // For a GET the query string is appended to the URL after a '?' only when it is
            // non-empty. For a POST the URL and body are queued separately, and a null body is
            // sent as "".
            if (!found.selected) {
              addr = new StringBuffer(found.url);

              if (options != null && options.length() != 0) {
                addr.append("?").append(options);
              }
              startWorker((byte) 5, true, loadImages, mode, settings.savedMessagesEnabled);
              sendText(addr.toString());

              pageUrl = addr.toString();
              ((Thread) worker).start();
              return;
            } else {
              startWorker((byte) 10, true, loadImages, mode, settings.savedMessagesEnabled);
              sendText(found.url);
              if (options == null) {
                options = "";
              }

              pageUrl = found.url;

              sendText(options);
              ((Thread) worker).start();
            }
          }
          return;
        }
        return;
      }
    }
  }


  /**
   * Marks the end of a word for shortcut expansion.
   */
  private static boolean isSeparatorChar(char c) {
    if (c == ' ' || c == '.' || c == ';' || c == ':' || c == '!' || c == '\'' || c == '"'
        || c == ',' || c == '?' || c == ')' || c == '}' || c == '>' || c == ']' ||c == '-' ) {
      return true;
    } else {
      return false;
    }
  }

  private void expandShortcut(TextField field) {
    String s = field.getString();

    if (s == null || s.length() == 0) {
      return;
    }

    int end = s.length();

    if (end <= 0) {
      return;
    }

    // Expansion fires only when the last character typed is a separator. The word before it is
    // replaced, and the separator is kept at the end.
    char c = s.charAt(end - 1);

    if (!isSeparatorChar(c)) {
      return;
    }

    // skip the separator just typed and collect the preceding word backwards
    end -= 2;

    StringBuffer name = new StringBuffer();

    while (end >= 0) {
      if (isSeparatorChar(s.charAt(end))) {
        break;
      }
      name = name.append(s.charAt(end));
      --end;
    }

    if (name.length() > 0) {
      NamedValue shortcut = findShortcut(name.reverse().toString());

      if (shortcut == null || shortcut.value == null || shortcut.value.length() == 0) {
        return;
      }

      // Keeps everything up to and including the previous separator. For "ok thx." with thx mapped
      // to "thanks", this gives "ok thanks.".
      s = s.substring(0, end + 1) + shortcut.value + c;

      field.setString(s);
    }
  }

  public void itemStateChanged(Item item) {
    if (item == popProtocol) {
      String server = null;
      int port = 0;

      ServerSettings serverSettings = (ServerSettings) selectedItem;
      ChoiceGroup serverList = (ChoiceGroup) item;
      int serverState = serverList.getSelectedIndex();

      // Protocol index 0 to 3 selects the stored default server and port. Any other index leaves
      // the server null and the port 0.
      switch (serverState) {
          case 0:
              server = serverSettings.defaultPopServer;
              port = serverSettings.defaultPopPort;
              break;
          case 1:
              server = serverSettings.defaultSecurePopServer;
              port = serverSettings.defaultSecurePopPort;
              break;
          case 2:
              server = serverSettings.defaultImapServer;
              port = serverSettings.defaultImapPort;
              break;
          case 3:
              server = serverSettings.defaultSecureImapServer;
              port = serverSettings.defaultSecureImapPort;
              break;
          default:
              break;
      }
      popUsername.setLabel(incomingProtocols[serverState] + ' ' + "Username");
      popServer.setLabel(incomingProtocols[serverState] + ' ' + "Server");
      popServer.setString(server == null ? "" : server);
      popPort.setLabel(incomingProtocols[serverState] + ' ' + "Port");
      String portText = "";
      // A port of 0 or less clears the field instead of showing "0".
      if (port > 0) {
        portText = port + "";
      }
      popPort.setString(portText);
      updateTypeOptions();
    } else if (item == deliveryChoice) {
      String server = null;
      int port = 0;
      ServerSettings setting = (ServerSettings) selectedItem;
      ChoiceGroup group = (ChoiceGroup) item;
      int selected = group.getSelectedIndex();

      switch (selected) {
        case 0:
            server = setting.defaultSmtpServer;
            port = setting.defaultSmtpPort;
            break;
        case 1:
            server = setting.defaultSecureSmtpServer;
            port = setting.defaultSecureSmtpPort;
            break;
      }
      smtpServer.setLabel(outgoingProtocols[selected] + ' ' + "Server");
      smtpServer.setString(server == null ? "" : server);
      smtpPortField.setLabel(outgoingProtocols[selected] + ' ' + "Port");
      String portText = "";
      if (port > 0) {
        portText = port + "";
      }
      smtpPortField.setString(portText);
    } else if (item == this.savedMsgsChoice) {
         updateSavedPagesOption();
    } else if (item == linkSetsChoice) {

          updateLinksOption();


    } else if (imageSettingsForm != null && imageSettingsForm.size() > 0 && imageSettingsForm.get(0)==item) {
      updateImageQualityItem();
    } else if (item instanceof TextField) {
      expandShortcut((TextField) item);
    }
  }

  /**
   * Orders records by their first UTF string, case-insensitively, and falls back to the second
   * string when the first is blank. Records that cannot be read sort after the others.
   */
  public int compare(byte[] record1, byte[] record2) {
    DataInputStream firstName = new DataInputStream(new ByteArrayInputStream(record1));
    DataInputStream secondName = new DataInputStream(new ByteArrayInputStream(record2));
    String name1, name2;

    try {
      name1 = firstName.readUTF();
      name2 = secondName.readUTF();

      if (name1 == null || name1.trim().length() == 0) {
        name1 = firstName.readUTF();
      }

      if (name2 == null || name2.trim().length() == 0) {
        name2 = secondName.readUTF();
      }
    } catch (IOException e) {
      // Returning 1 for unreadable data is not symmetric: two bad records each compare greater
      // than the other.
      return 1;
    }

    int compareIt = name1.toLowerCase().compareTo(name2.toLowerCase());


    if (compareIt > 0) {
      return 1;
    } else if (compareIt < 0) {
      return -1;
    } else {
      return 0;
    }
  }

  /**
   * Replaces only the first "%1" in str with s. A null or empty s just removes the marker, so "Hi
   * %1!" with "Bob" gives "Hi Bob!".
   */
  private static String format(String str, String s) {
    if (str == null || str.length() == 0) {
      return str;
    }
    int idx;

    if ((idx = str.indexOf("%1")) == -1) {
      return str;
    }
    StringBuffer result = new StringBuffer(str.substring(0, idx));

    if (s != null && s.length() != 0) {
      result = result.append(s);
    }
    result = result.append(str.substring(idx + "%1".length()));
    return result.toString();
  }

  /**
   * Always asks readBytes for 65 bytes; the size argument is not used.
   */
  static byte[] readBytes(PicoMail mail, int size) {
    return mail.readBytes(65);
  }

  static String setPageUrl(PicoMail mail, String url) {
    mail.pageUrl = url;
    return url;
  }

  static String readString(PicoMail mail) {
    return mail.readString();
  }

  static String getPageUrl(PicoMail mail) {
    return mail.pageUrl;
  }

  static boolean setZoomImage(PicoMail mail, boolean zoomImage) {
    mail.zoomImage = zoomImage;
    return zoomImage;
  }

  static boolean readBoolean(PicoMail mail) {
    return mail.readBoolean();
  }

  static void accept(PicoMail mail, byte status) {
    mail.accept(status);
  }

  static String cleanName(PicoMail mail, String text) {
    return cleanName(text);
  }

  static boolean addContact(PicoMail mail, EmailAddress address) {
    return mail.addContact(address);
  }

  static void reloadContacts(PicoMail mail) {
    mail.reloadContacts();
  }

  /**
   * The code and level arguments are ignored, and every message is shown with code -89 and level
   * 1.
   */
  static void showAlert(PicoMail mail, byte code, byte level, String message) {
    mail.showAlert((byte) -89, (byte) 1, message);
  }

  /**
   * The passed parameters are ignored, and the worker is always created for operation 9 with no
   * progress display, loadImages on, image quality 2 and logEnabled off.
   */
  static void startWorker(PicoMail mail, byte operation, boolean showProgress, boolean loadImages, byte mode,
      boolean logEnabled) {
    mail.startWorker((byte) 9, false, true, (byte) 2, false);
  }

  static List getFromList(PicoMail mail) {
    return mail.fromList;
  }

  static int getAccountIndex(PicoMail mail) {
    return mail.accountIndex;
  }

  // queues every setting of the chosen account for the worker
  static void sendFromAccount(PicoMail mail, int index) {
    // Each account field is queued in a fixed order that the worker reads back positionally. The
    // cast to EmailAddress means ServerSettings must extend it.
    ServerSettings account = (ServerSettings) mail.accounts.elementAt(index);
    mail.sendField(((EmailAddress) account).name);
    mail.sendText(((EmailAddress) account).address);
    mail.sendByte(account.smtpProtocol);
    mail.sendText(account.smtpServer);
    mail.sendInt(account.smtpPort);
    mail.sendText(account.username);
    mail.sendText(account.password);
    mail.sendText(account.emailSignature);
    mail.sendByte(account.sendFormat);
    mail.sendFlag(account.loadImages);
    mail.sendText(account.sendEncoding);
  }

  static int getComposeMode(PicoMail mail) {
    return mail.composeMode;
  }

  static void sendByte(PicoMail mail, byte value) {
    mail.sendByte(value);
  }

  static void sendFlag(PicoMail mail, boolean value) {
    mail.sendFlag(value);
  }

  static void sendAccount(PicoMail mail, int value) {
    mail.sendAccount(value);
  }

  static String getOriginalFolder(PicoMail mail) {
    return mail.originalFolder;
  }

  static void sendText(PicoMail mail, String text) {
    mail.sendText(text);
  }

  static int getOriginalNumber(PicoMail mail) {
    return mail.originalNumber;
  }

  static void sendInt(PicoMail mail, int value) {
    mail.sendInt(value);
  }

  static Form getSubjectForm(PicoMail mail) {
    return mail.subjectForm;
  }

  static List getToRecipientList(PicoMail mail) {
    return mail.toRecipientList;
  }

  // queues the number of selected entries followed by each selected address
  static void sendRecipients(PicoMail mail, List list) {
    if (list == null) {
      mail.sendInt(0);
      return;
    }
    int size;
    boolean[] selected = new boolean[size = list.size()];
    // The count of selected entries is sent first, so the worker knows how many name, address and
    // address-record triples follow. A null list sends a count of 0.
    mail.sendInt(list.getSelectedFlags(selected));
    for (int idx = 0; idx < size; idx++) {
      if (selected[idx]) {
        EmailAddress address = new EmailAddress(list.getString(idx));
        mail.sendField(address.name);
        mail.sendField(address.address);
        mail.sendPhone(address);
      }
    }
  }

  static List getCcRecipientList(PicoMail mail) {
    return mail.ccRecipientList;
  }

  static List getBccRecipientList(PicoMail mail) {
    return mail.bccRecipientList;
  }

  static TextBox getBodyBox(PicoMail mail) {
    return mail.bodyBox;
  }

  static List getAttachedFilesList(PicoMail mail) {
    return mail.attachedFilesList;
  }

  static void sendLong(PicoMail mail, long delay) {
    mail.worker.writeLong(delay);
  }

  static void addFile(PicoMail mail, FileSystemAccess service, String text) {
    mail.worker.addFile(service, text);
  }

  static void runWorker(PicoMail mail) {
    ((Thread) mail.worker).start();
  }

  // Expands every word of the text that names a shortcut; separators stay as they are.
  private String expandShortcuts(String text) {
    StringBuffer out = new StringBuffer();
    int start = 0;
    for (int idx = 0; idx <= text.length(); idx++) {
      if (idx == text.length() || isSeparatorChar(text.charAt(idx))) {
        NamedValue shortcut = idx > start ? findShortcut(text.substring(start, idx)) : null;
        if (shortcut == null || shortcut.value == null || shortcut.value.length() == 0) {
          out.append(text.substring(start, idx));
        } else {
          out.append(shortcut.value);
        }
        if (idx < text.length()) {
          out.append(text.charAt(idx));
        }
        start = idx + 1;
      }
    }
    return out.toString();
  }

  private void placePhoneCall(String number) {
    try {
      platformRequest("tel:" + number);
    } catch (Exception e) {
    }
  }

  // The limit field is shown only while saving pages is enabled.
  private void updateSavedPagesOption() {
    if (savedMsgsChoice.isSelected(0)) {
      if (savedPagesForm.size() == 1) {
        savedPagesForm.append(createTextField("Max saved pages: ", "" + settings.savedMessagesLimit, 3, TextField.NUMERIC));
      }
    } else if (savedPagesForm.size() > 1) {
      savedPagesForm.delete(1);
    }
  }

  // The size field is shown only while link sets are enabled.
  private void updateLinksOption() {
    if (linkSetsChoice.isSelected(0)) {
      if (linkSetsForm.size() == 1) {
        linkSetsForm.append(createTextField("Links per set: ", "" + settings.linkSetSize, 3, TextField.NUMERIC));
      }
    } else if (linkSetsForm.size() > 1) {
      linkSetsForm.delete(1);
    }
  }

  // Third field of each selected recipient of a send: the phone part of the address.
  private void sendPhone(EmailAddress address) {
    sendField(address.group);
  }

    private static final byte ALERT_ERROR = 3;

    private static final byte ALERT_INFORMATIVE = 1;
    private static final byte ALERT_WARNING = 2;
    private static final int BOLDITALIC_FONT = 3;
    private static final int BOLD_FONT = 1;
    private static final String EMAIL_PASSWORD_KEY = "Email password: ";
    private static final int ITALIC_FONT = 2;

    private static final int TEXT_FONT = 0;

    private MediaPlayerForm capture;
    private static Command cmdAdvanced = advancedCommand;
    private static Command cmdBack = backCommand;
    private static Command cmdCancel = cancelCommand;
    private static Command cmdDeleteAll = deleteAllCommand;
    private static Command cmdDetails = detailsCommand;
    private static Command cmdFindFirst = findFirstCommand;
    private static Command cmdNewShortcut = newShortcutCommand;
    private static Command cmdNo = noCommand;
    private static Command cmdOk = okCommand;
    private static Command cmdOk2 = okItemCommand;
    private static Command cmdOpen = openCommand;
    private static Command cmdOpenLink = openLinkCommand;
    private static Command cmdReset = resetCommand;
    private static Command cmdSave = saveCommand;
    private static Command cmdSelect = selectCommand;
    private static Command cmdYes = yesCommand;

    private int  messageIndex;
    private List phraseList;
    private List recipientList;
    private Form emailForm     = null;
    private Form phoneEditForm = null;
    private Form notesForm     = null;
    private Form choiceForm    = null;
    public static int currentState = 0;
    private TextField   emailField;
    private TextField   phoneField;
    private TextField   groupField;
    private ChoiceGroup typeChoice;
    private int         activeFolder;
    private TextField   notesField;
    private List serverChoiceList;
    private List cookieList;
    private Form cookieForm;
    private int cookieCount;
    private List authRealmList;
    private Form authForm;
    private String editorKey;
    private Form loginForm;
    private Form usageForm;
    private Vector pages;
    private int scrollPosition;
    private int retryCount;
    private List historyList = null;
    private List connectionList;
    private List serverList;
    private List messageMenu;
    private List folderMenu;
    private List bookmarkList;
    private List ccPicker;
    private List bccPicker;
    private List toPicker;
    private TextBox bodyEditor;
    private Form draftForm;
    private Displayable sendReturnScreen;
    private List pickParentList;
    private Vector pageForms = new Vector();
    private Form addressForm = null;
    private Form incomingSettingsForm = null;
    private Form outgoingSettingsForm = null;
    private Form extraSettingsForm = null;
    private Form addressConfirmForm = null;
    private Form splashForm;
    private Form urlForm;
    public static int networkState = 0;
    private static List popupList;
    private Displayable phoneReturnScreen;
    private Form composeInfoForm;
    public static boolean started;
    public static boolean stopped;
    private List formPageList;
    private List formItemList;
    private Form formItemForm;
    private List pickList;
    private List shortcutList;
    static final Command cmdStop = new Command("Stop", Command.SCREEN, 1);
    private String enteredAddress;
    private String pendingUrl;
    private Vector screenStack;
    public static String serverPath;
    public static String userAgent;
    private static Item returnFocusItem;
    public static CameraController cookieManager;
    private List settingsList;
    private boolean flagA;
    private boolean flagB;
    private int pendingCount;
    private List groupList = null;
    public static boolean connected;
    public static byte[] dataBuffer;
    private ChoiceGroup savedPagesOption = null;
}
