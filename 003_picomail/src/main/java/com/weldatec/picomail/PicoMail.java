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

/**
 * Main MIDlet: it owns every screen and acts as the command, item-command and item-state listener
 * and as the comparator for record enumerations.
 * Central MIDlet controller: builds every screen, routes commands and keeps shared state in
 * statics so worker and importer threads can reach it.
 * PicoMail MIDlet: confirmation dialogs, account and contact editing, replies and message details.
 * Main screen controller. It receives every command event and sends each one on to the handler for
 * the current screen. It also compares records when record stores are sorted.
 */
public class PicoMail extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long lastSyncTime = 0L;
    public static long bytesReceivedTotal = 0L;
    public static long bytesSentMonth = 0L;

    public static long bytesReceivedMonth = 0L;

    private static final int KB = 1024;
    private static final int MB = (KB * KB);

    private static Display display;
    private static Display myHarness;
    private List attachedFilesList;
    private List folderList2;
    private List messageList;
    private List cookieDomainList;
    private List mailboxList;
    private List attachmentEditList;
    private List menuList;
    private Form composeForm;
    private int composeIndex;
    private List authRealms;
    private List addressList;
    private Form basicAuthDetails;
    private Form contactForm;
    private int basicAuthDeleteScope;
    private int contactIndex;
    private ServerSettings account;
    private String currentUrl;
    private String selectedName;
    private String confirmAction;
    private String selectedAddress;
    private Form editForm;
    private Form detailsForm;
    private Form noticeForm;
    private Form optionsForm;
    private Form aboutForm2;
    private Form infoForm;
    private Vector history;
    private int checkMailIndex;
    private int messageCount;
    private int toFieldIndex;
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
    private int lastError;
    private int pageEnd;
    private int statisticsIndex;
    private int scrollIndex;
    private int bodyFieldIndex;
    private int linkIndex;
    private int aboutIndex;
    private int imageIndex;
    private int supportIndex;
    private int fieldIndex;
    private int ccFieldIndex;
    private int attachmentIndex;
    private int privacyIndex;
    private int folderPosition;
    private int replyToFieldIndex;
    private int sortColumn;
    private List mainMenu = null;
    private List contactList = null;
    private List folderList;
    private List accountPickerList;
    private List alphaList;
    private List contactList2;
    private List digitsList;
    private List attachmentList;
    private boolean compactMode;
    private boolean errorFlag;
    private boolean busyFlag;
    private String currentTitle;
    private int currentIndex;
    private int replyCount;
    private int selectionStart;
    private int accountIndex;
    private int selectionEnd;
    private Vector selectedNames;
    private List accountList;
    private List confirmList;
    private boolean confirmPending;
    private List bccList;
    private Vector ccRecipients;
    private Vector ccVector;
    private List attachmentList2;
    private Vector bccRecipients;
    private Vector linksVector;
    private List ccList;
    private Vector toRecipients;
    private Vector bodyVector;
    private TextBox bodyBox;
    private Form shortcutForm;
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
    private Form dialogFormA = null;
    private Form statsForm = null;
    private Form dialogFormB = null;
    private Form storageForm = null;
    private Form dialogFormC = null;
    private Form displayForm = null;
    private Form imagesForm = null;
    private Form accountsInfoForm = null;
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
    private Form aboutPage;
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
    private Displayable alternateScreen;
    private static Form progressForm;
    private Form accountsMenuForm;
    private StringItem toField=null;
    private StringItem statusItem = null;
    private String attachmentName;
    private int priority;
    private Form priorityForm;
    private Form settingsForm;
    public static boolean attachedFiles;
    public static boolean initialized;
    public static boolean busy2;
    public static boolean paused;
    public static byte[] buffer;
    public static byte[] sharedBuffer;
    private byte operationMode;
    private byte messageMode;
    private Vector documents = new Vector();
    private List documentListView;
    private List savedMessageList;
    private DataInputStream contentStream = null;
    private ChoiceGroup savedMsgsChoice = null;
    private ChoiceGroup optionChoice = null;
    private Form findForm;
    private String lastSearchText = null;
    private List accountMenu, ccPickList;
    private Form aboutForm3;
    private int deleteAction = -1;
    private Form linkSetsForm;
    private ChoiceGroup linkSetsChoice;
    private ChoiceGroup encryptChoice;
    private List linkSetList;
    private static Command mostPopularCommand=new Command("Most popular",Command.SCREEN,13);
    private Vector quickReplies;
    private Form phraseForm;
    private List confirmList2;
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
    private static Command clearCommand = new Command("Delete all", Command.SCREEN, 12);
    private static Command openLinkCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);
    private static Command deleteCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command selectedAction;
    private static Command extraCommand;
    private static Command applyActionCommand = new Command("Done", Command.SCREEN, 3);
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command refreshCommand2 = new Command("Preview", Command.SCREEN, 3);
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
    private String currentUrl2;

    private boolean finalBody;
    private boolean changed;
    private byte encoding;

    private boolean lastPart;
    private TextField popUsername, nameField, popPort, smtpPort, phraseField;
    private TextField addressField;
    private ChoiceGroup popProtocol, smtpEncryption, deliveryChoice;
    private ChoiceGroup folderChoice;
    private int folderIndex;
    private int lastTypeIndex;
    private TextField folderField;
    private Vector activeEntries;
    private String activeTitle;
    private String activeStore;
    private Command lastCommand2;
    public static MailOptions settings;
    private Vector attachmentList3;
    private Image foregroundIcon, flaggedIcon, mailIcon;
    private ServerSettings currentSettings;
    public static String serverHost;
    public static String labelSuffix;
    public static String accountName;
    public static String labelHeader;
    public static String appVersion;
    public static String attachmentPath;
    public static String appName;

    private static int charWidth = 4;
    private static Font listFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;
    private static Item anchorItem;
    private static Item currentItem2;
    private int[] columnWidths;
    private boolean busy = false;
    private String currentFormAction = null;
    private ImageCanvas composeForm3 = null;
    private String currentStatus;

    public static ContactSource cacheStore;
    private boolean contactSourceReady = false;
    public static FileSystemAccess addressBookHelper;
    private boolean mailServiceReady = false;
    public static CameraController formStore;
    private boolean cameraReady = false;
    public static MessageSenderBase smsService;
    private boolean smsReady = false;
    public static MmsSenderBase contactLookup;
    private boolean mediaReady = false;
    private boolean tickerShown;
    private static ItemStateListener itemStateHandler;
    private static ItemCommandListener itemCommandHandler;
    private boolean contactsImported;

    public static long firstCounter = 0L;
    public static long secondCounter = 0L;
    private Form searchForm;
    private Form deliveryForm = null;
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
    private Form saveDocForm;
    private static Command addressCommand;
    private Vector tempVector;
    public static String uri;
    public static ContactSource contactSource;
    public static CameraController cameraController;
    private String baseHost;
    private Form composeForm2;
    private Form aboutForm;
    private Form advancedSettingsForm2 = null;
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
        if (!mailServiceReady) {
            mailServiceReady = true;

            try {
                addressBookHelper = com.weldatec.file.FileSystemAccess.getInstance();

            } catch (ClassNotFoundException e) {
                addressBookHelper = null;

            }
        }

        if (!contactSourceReady) {
            contactSourceReady = true;

            try {
                cacheStore = com.weldatec.contacts.ContactSource.getInstance();

            } catch (ClassNotFoundException e) {
                cacheStore = null;

            }
        }

        if (!cameraReady) {
            cameraReady = true;

            try {
                formStore = com.weldatec.camera.CameraController.getInstance();

            } catch (ClassNotFoundException e) {
                formStore = null;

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

        if (!mediaReady) {
            mediaReady = true;

            try {
                contactLookup = com.weldatec.mms.MmsSenderBase.getInstance();

            } catch (ClassNotFoundException e) {
                contactLookup = null;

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
        loadMessageRecords();

        // If any icon is missing, the icons not yet loaded stay null and the screens must cope
        // without them.
        try {
            foregroundIcon = Image.createImage("/f.png");
            flaggedIcon = Image.createImage("/s.png");
            mailIcon = Image.createImage("/m.png");

        } catch (IOException e) {
        }

        try {
            // getAppProperty returns null when the attribute is absent, so attachmentPath can be
            // null.
            attachmentPath = getAppProperty("MIDlet-Jar-Size");

        } catch (Exception e) {
        }

        try {
            serverHost = System.getProperty("microedition.platform");

        } catch (Exception e) {
        }

        try {
            labelSuffix = System.getProperty("microedition.profiles");

        } catch (Exception e) {
        }

        try {
            accountName = System.getProperty("microedition.configuration");

        } catch (Exception e) {
        }

        try {
            labelHeader = System.getProperty("microedition.locale");

        } catch (Exception e) {
        }

        try {
            appVersion = System.getProperty("microedition.encoding");

        } catch (Exception e) {
        }

        try {
            appName = System.getProperty("video.snapshot.encodings");

        } catch (Exception e) {
        }

        // An absent or blank snapshot-encodings property leaves appName null, so null is the only
        // "not supported" value checked for it.
        if (appName != null) {
            appName = appName.trim();

            if ((appName == null) || (appName.length() == 0)) {
                appName = null;
            }
        }

        // The other platform properties are turned from null into empty strings, so later code can
        // concatenate them without null checks.
        if (serverHost == null) {
            serverHost = "";
        }

        if (labelSuffix == null) {
            labelSuffix = "";
        }

        if (labelHeader == null) {
            labelHeader = "";
        }

        if (appVersion == null) {
            appVersion = "";
        }

        if (accountName == null) {
            accountName = "";
        }

        // The display is fetched last. Static helpers that use myHarness must not run before the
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

        // Only when compressAttachments is set does the field get the expand command, handled by
        // the MIDlet registered in the constructor.
        if (settings.compressAttachments) {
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
        if (settings.compressAttachments) {
            documentForm.setItemStateListener(itemStateHandler);
        }

        return documentForm;
    }


    private static void loadSupportedContentTypes() {
        // Content types are lower-cased before matching, so "IMAGE/GIF" and "image/gif" count
        // alike. A null array or null entries leave both flags unchanged.
        settings.attachmentNames = Manager.getSupportedContentTypes("http");

        if (settings.attachmentNames != null) {
            for (int j = 0; j < settings.attachmentNames.length; j++) {
                if (settings.attachmentNames[j] != null) {
                    settings.attachmentNames[j] = settings.attachmentNames[j].toLowerCase();

                    // GIF support sets showHeaders, and JPEG under either spelling sets
                    // showImages.
                    if (settings.attachmentNames[j].startsWith("image/gif")) {
                        settings.showHeaders = true;

                    } else if (settings.attachmentNames[j].startsWith("image/jpeg") || settings.attachmentNames[j].startsWith("image/jpg")) {
                        settings.showImages = true;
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


    private void loadMessageRecords() {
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
            settings.signature = stream.readUTF();
            // Skips the placeholder byte that saveSettings writes as zero.
            stream.readByte();
            settings.sortOrder = stream.readByte();
            settings.pageSize = stream.readInt();
            settings.totalBytesTransferred = stream.readLong();
            settings.endTime = stream.readLong();
            settings.selectedIndex = stream.readInt();
            settings.bytesTransferred = stream.readLong();
            settings.filter = stream.readUTF();
            settings.rangeStart = stream.readInt();
            settings.rangeEnd = stream.readInt();
            // mode is the number of selected ids that follow; zero means none are stored and
            // selectedIds stays null.
            settings.mode = stream.readInt();

            if (settings.mode == 0) {
                settings.selectedIds = null;

            } else {
                settings.selectedIds = new int[settings.mode];

                for (int j = 0; j < settings.mode; j++) {
                    settings.selectedIds[j] = stream.readInt();
                }
            }

            settings.sendReceipt = stream.readBoolean();
            settings.autoSave = stream.readBoolean();
            settings.autoSync = stream.readBoolean();
            settings.maxChars = stream.readInt();
            settings.greeting = stream.readUTF();
            settings.confirmDelete = stream.readBoolean();
            settings.notify = stream.readBoolean();
            settings.copies = stream.readInt();
            settings.readOnly = stream.readBoolean();
            settings.compact = stream.readBoolean();
            settings.indent = stream.readInt();
            lastSyncTime = stream.readLong();
            bytesReceivedTotal = stream.readLong();
            bytesSentMonth = stream.readLong();
            bytesReceivedMonth = stream.readLong();
            settings.wrapText = stream.readBoolean();
            settings.columns = stream.readBoolean();
            settings.showThumbs = stream.readInt();
            settings.sortDescending = stream.readBoolean();
            settings.encrypt = stream.readBoolean();
            settings.saveCopies = stream.readBoolean();
            settings.compressAttachments = stream.readBoolean();

        } catch (Exception e) {
        } finally {
            closeRecordResources(null, store);
            // Runs in finally so the supported-type flags are set even when no settings were
            // stored. It also overrides any stored showHeaders and showImages values.
            loadSupportedContentTypes();
        }

        Date now = new Date();
        Calendar calendar = Calendar.getInstance ();
        calendar.setTime (now);

        // Calendar months run from 0 (January) to 11. selectedIndex holds the month of the last
        // reset.
        int month = calendar.get (Calendar.MONTH);

        // A new month resets the monthly counters.
        if ((month != settings.selectedIndex)) {
            settings.selectedIndex = month;
            settings.bytesTransferred = 0;
            bytesReceivedTotal = 0;
            bytesReceivedMonth = 0;
            saveSettings();
        }
    }


    private static void updateFonts() {
        int style = Font.STYLE_PLAIN;
        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;

        // indent picks the font size: 0 small, 1 medium, 2 large. Any other value falls back to
        // medium.
        if (settings.indent == 0) {
            size = Font.SIZE_SMALL;

        } else if (settings.indent == 1) {
            size = Font.SIZE_MEDIUM;

        } else if (settings.indent == 2) {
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
            stream.writeUTF(settings.signature);
            // A fixed zero byte keeps the slot that loadSettings reads and discards, so both sides
            // stay aligned.
            stream.writeByte(0);
            stream.writeByte(settings.sortOrder);
            stream.writeInt(settings.pageSize);
            stream.writeLong(settings.totalBytesTransferred);
            stream.writeLong(settings.endTime);
            stream.writeInt(settings.selectedIndex);
            stream.writeLong(settings.bytesTransferred);
            stream.writeUTF(settings.filter);
            stream.writeInt(settings.rangeStart);
            stream.writeInt(settings.rangeEnd);
            // The count is written first so loadSettings knows how many ids follow. It must equal
            // selectedIds.length when positive, or the loop below reads past the array.
            stream.writeInt(settings.mode);

            if (settings.mode > 0) {
                for (int index = 0; index < settings.mode; index++) {
                    stream.writeInt(settings.selectedIds[index]);
                }
            }

            stream.writeBoolean(settings.sendReceipt);
            stream.writeBoolean(settings.autoSave);
            stream.writeBoolean(settings.autoSync);
            stream.writeInt(settings.maxChars);
            stream.writeUTF(settings.greeting);
            stream.writeBoolean(settings.confirmDelete);
            stream.writeBoolean(settings.notify);
            stream.writeInt(settings.copies);
            stream.writeBoolean(settings.readOnly);
            stream.writeBoolean(settings.compact);
            stream.writeInt(settings.indent);
            stream.writeLong(lastSyncTime);
            stream.writeLong(bytesReceivedTotal);
            stream.writeLong(bytesSentMonth);
            stream.writeLong(bytesReceivedMonth);
            stream.writeBoolean(settings.wrapText);
            stream.writeBoolean(settings.columns);
            stream.writeInt(settings.showThumbs);
            stream.writeBoolean(settings.sortDescending);
            stream.writeBoolean(settings.encrypt);
            stream.writeBoolean(settings.saveCopies);
            stream.writeBoolean(settings.compressAttachments);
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

        // Fonts are rebuilt after every save, so a changed indent (font size) takes effect without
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
                savePhrase(-1, "omw", "On my way");
                savePhrase(-1, "lu", "Love you");
                savePhrase(-1, "bts", "Be there soon");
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
                    account.activeKind = is.readByte();
                    account.activeHost = is.readUTF();
                    account.activePort = is.readInt();
                    account.password = is.readUTF();
                    account.altKind = is.readByte();
                    account.altHost = is.readUTF();
                    account.altPort = is.readInt();
                    account.localPath = is.readUTF();
                    account.domain = is.readUTF();
                    account.nickname = is.readUTF();
                    account.sslMode = is.readByte();
                    account.authMode = is.readByte();
                    account.folder = is.readUTF();
                    account.encoding = is.readByte();
                    account.logLevel = is.readByte();
                    account.timeoutSec = is.readInt();
                    account.retryCount = is.readInt();
                    account.maxSize = is.readInt();
                    account.useTls = is.readBoolean();
                    account.retries = is.readByte();

                    // Older records may end before these fields
                    try {
                        account.username = is.readUTF();
                    } catch (Exception ex) {
                        account.username = entry.address;
                    }

                    try {
                        account.prefix = is.readUTF();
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

        // Bit 0 of rangeStart marks that the one-time font probe has run, so the probe happens
        // once per install; the result is persisted by saveSettings.
        if ((settings.rangeStart & 1) == 0) {
            settings.rangeStart |= 1;

            // Probe whether the device supports fonts on list elements
            try {
                List banner = new List("", 3);
                display.setCurrent(banner);
                banner.setFont(banner.append("", null), listFont);
                banner.append("", null);
            } catch (IndexOutOfBoundsException ex) {
                settings.rangeEnd |= 1;
            }

            saveSettings();
        }

        this.mainMenu = new List("PicoMail 2.3", 3);
        this.checkMailIndex = this.mainMenu.append("Receive", null);
        this.toFieldIndex = this.mainMenu.append("Send", null);
        this.settingsIndex = this.mainMenu.append("Settings", null);
        this.contactsIndex = this.mainMenu.append("Contacts", null);
        this.accountsIndex = this.mainMenu.append("Accounts", null);
        this.draftsIndex = this.mainMenu.append("Drafts", null);
        this.replyToFieldIndex = this.mainMenu.append("Saved Msgs", null);
        this.searchIndex = this.mainMenu.append("Search", null);
        // "My Files" exists only when addressBookHelper is present; lastError is set to -1
        // otherwise so no selected index ever matches it.
        if (addressBookHelper != null) {
            this.lastError = this.mainMenu.append("My Files", null);
        } else {
            this.lastError = -1;
        }

        this.statisticsIndex = this.mainMenu.append("Statistics", null);
        this.bodyFieldIndex = this.mainMenu.append("Users Guide", null);
        this.aboutIndex = this.mainMenu.append("About", null);
        this.ccFieldIndex = this.mainMenu.append("Tell A Friend", null);
        this.supportIndex = this.mainMenu.append(replacePlaceholder("Support %1", "PicoMail"), null);
        this.privacyIndex = this.mainMenu.append("Privacy", null);
        this.mainMenu.addCommand(selectCommand);
        this.mainMenu.addCommand(exitCommand);
        this.mainMenu.setCommandListener(this);
        // A non-empty signature is used as the lock password: the password form is shown first and
        // the main menu only after it.
        if (settings.signature != null && settings.signature.length() != 0) {
            this.deliveryForm = createForm("PicoMail Locked");
            this.deliveryForm.append(createTextField("PicoMail password: ", null, 32, 65536));
            this.deliveryForm.addCommand(exitCommand);
            this.deliveryForm.addCommand(okCommand);
            this.deliveryForm.setCommandListener(this);
            display.setCurrent(this.deliveryForm);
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
            this.contactList = new List(this.activeTitle, 3);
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
            if (smsService != null || contactLookup != null) {
                this.contactList.addCommand(cmdSendSms);
            }
        }

        this.contactList.addCommand(addCommand);
        this.contactList.addCommand(cmdDelete);
        if (cacheStore != null && this.activeEntries == this.contactsVector) {
            this.contactList.addCommand(cmdImport);
        }

        this.contactList.setCommandListener(this);
    }

    /**
     * The flags are kept on this object as well as passed to the worker, so later steps can see
     * how the current request was started.
     */
    private void startWorker(byte cmd, boolean pop, boolean finalBody, byte encoding, boolean lastPart) {
        this.finalBody = finalBody;
        this.encoding = encoding;
        this.lastPart = lastPart;
        this.worker = new ServerRequest(display, this, cmd, pop, finalBody, encoding, lastPart, this.currentUrl2, this.busy);
    }

    private void sendText(String data) {
        this.worker.writeString(data);
    }

    private void sendFlag(boolean flag) {
        this.worker.writeBoolean(flag);
    }

    /**
     * Null and empty both go out as an empty string, so the stream always gets a string field.
     */
    private void sendOrEmpty(String data) {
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
     * Kinds 2 and 3 carry extra folder and encoding fields. The folder choice and field are added
     * only when switching into those kinds and removed when leaving them; lastTypeIndex prevents
     * adding them twice.
     */
    private void updateTypeOptions() {
        int selected = this.deliveryChoice.getSelectedIndex();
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
                this.dialogFormA.delete(this.folderIndex);
                this.folderIndex = -1;
                // The folder field is always the last item appended, so deleting the last item
                // removes it.
                this.dialogFormA.delete(this.dialogFormA.size() - 1);
            }
        } else if (add) {
            this.folderChoice.setSelectedIndex(cc.encoding, true);
            this.folderIndex = this.dialogFormA.append(this.folderChoice);
            this.dialogFormA.append(this.folderField);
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
                dos.writeByte(cc.activeKind);
                dos.writeUTF(cc.activeHost);
                dos.writeInt(cc.activePort);
                dos.writeUTF(cc.password);
                dos.writeByte(cc.altKind);
                dos.writeUTF(cc.altHost);
                dos.writeInt(cc.altPort);
                // For a new account saved without the advanced form, the local path copies the
                // address and the domain copies the password.
                if (this.lastCommand2 == newAccountCommand && this.dialogFormC == null) {
                    cc.localPath = new String(cc.address);
                }

                dos.writeUTF(cc.localPath);
                if (this.lastCommand2 == newAccountCommand && this.dialogFormC == null) {
                    cc.domain = new String(cc.password);
                }

                dos.writeUTF(cc.domain);
                dos.writeUTF(cc.nickname);
                dos.writeByte(cc.sslMode);
                dos.writeByte(cc.authMode);
                dos.writeUTF(cc.folder);
                dos.writeByte(cc.encoding);
                dos.writeByte(cc.logLevel);
                dos.writeInt(cc.timeoutSec);
                dos.writeInt(cc.retryCount);
                dos.writeInt(cc.maxSize);
                dos.writeBoolean(cc.useTls);
                dos.writeByte(cc.retries);
                dos.writeUTF(cc.username);
                dos.writeUTF(cc.prefix);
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
            if (this.lastCommand2 == cmdEdit) {
                prompt = "Edit Account";
            } else {
                prompt = "New Account";
            }
        } else if (this.lastCommand2 == cmdEdit) {
            prompt = "Edit Contact";
        } else {
            prompt = "New Contact";
        }

        this.accountForm = createForm(prompt);
        if (!isAccountEntry) {
            String nestr = null;
            if (this.lastCommand2 == cmdEdit) {
                nestr = entry.name;
            }

            // Contacts get a name field; accounts start with the address, so form item indexes
            // differ between the two kinds.
            this.accountForm.append(createTextField("Display name: ", nestr, 128, 0));
        }

        String nestr = null;
        if (this.lastCommand2 == cmdEdit) {
            nestr = entry.address;
        }

        this.accountForm.append(createTextField("Email address: ", nestr, 128, 1));
        if (isAccountEntry) {
            if (this.lastCommand2 == cmdEdit) {
                // A new account has no password field on this form.
                this.accountForm.append(createTextField("Email password: ", ((ServerSettings) entry).password, 128, 65536));
            }
        } else {
            nestr = null;
            if (this.lastCommand2 == cmdEdit) {
                nestr = entry.group;
            }

            this.accountForm.append(createTextField("Phone number: ", nestr, 128, 3));
        }

        this.accountForm.addCommand(cancelCommand);
        this.accountForm.addCommand(saveCommand);
        if (this.lastCommand2 == cmdEdit && isAccountEntry) {
            this.accountForm.addCommand(advancedCommand);
        }

        this.accountForm.setCommandListener(this);
        display.setCurrent(this.accountForm);
    }

    /**
     * Writes one account's connection fields to the worker. Folder and encoding are sent only for
     * kinds 2 and 3, so the receiver must apply the same rule to stay aligned.
     */
    private void fillEditFields(int index) {
        ServerSettings cc = (ServerSettings) this.accounts.elementAt(index);
        this.sendInt(index);
        this.sendText(cc.address);
        this.sendByte(cc.activeKind);
        this.sendText(cc.activeHost);
        this.sendInt(cc.activePort);
        this.sendText(cc.password);
        if (cc.activeKind == 2 || cc.activeKind == 3) {
            this.sendText(cc.folder);
            this.sendByte(cc.encoding);
        }

        this.sendByte(cc.logLevel);
        this.sendInt(cc.timeoutSec);
        this.sendInt(cc.maxSize);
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
        return (ScreenState) this.attachmentList3.lastElement();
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
                if ((entry.kind != -1 || entry.kind == -1 && includeAll) && previousIndex != entry.index) {
                    ++count;
                    previousIndex = entry.index;
                }
            }
        }

        return count;
    }

    //发送搜索请求
    private void sendMessage() {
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
            this.fillEditFields(0);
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
                    this.fillEditFields(i);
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
        settings.mode = 0;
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

    private void fillContactList(List list, Vector items, Vector selectedItems, boolean emailOnly, boolean phoneOnly) {
        for (int i = 0; i < items.size(); ++i) {
            EmailAddress item = (EmailAddress) items.elementAt(i);
            // Entries with neither an address nor a group are never listed. The emailOnly filter
            // tests group and phoneOnly tests address, as written.
            if ((!emailOnly || item.group != null && item.group.length() != 0) && (!phoneOnly || item.address != null && item.address.length() != 0) && ((item.address != null && item.address.length() != 0 || item.group != null && item.group.length() != 0))) {
                int ix = list.append(item.format(), null);
                EmailAddress matchedItem = findMatchingContact(item, selectedItems);
                if (matchedItem != null) {
                    list.setSelectedIndex(ix, true);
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

    private List buildRecipientList(List list, Vector vector, String s, boolean flag, boolean flag1, boolean flag2)
    {
        boolean flag3 = false;
        // The list is built only on the first call, and its mode and flags are fixed then. Later
        // calls reuse it, so flags passed on later calls are ignored.
        if(list == null)
        {
            flag3 = true;
            compactMode = flag;
            errorFlag = flag1;
            busyFlag = flag2;
            // Choice type 1 is exclusive and 2 is multiple, so flag = true allows just one
            // recipient. Select all and Unselect all are added only in multiple mode.
            list = new List(s, flag ? 1 : 2);
            list.addCommand(newContactCommand);
            if(!compactMode)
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
            fillContactList(list, contactsVector, vector, errorFlag, busyFlag);
        }
        saveSelection(list);
        Displayable displayable = display.getCurrent();
        // The compose screen the picker was opened from is remembered so the picker can return to
        // it. Other screens leave homeScreen unchanged.
        if(displayable == shortcutForm || displayable == bodyBox)
            homeScreen = displayable;
        if(s != null)
            moveSelectedToTop(list);
        // A list that was just created is not shown. startCompose builds all three lists before
        // the user opens any of them.
        if(!flag3)
            display.setCurrent(list);
        return list;
    }

    private void updateToList()
    {
        ccList = buildRecipientList(ccList, toRecipients, "To", false, false, false);
    }

    private void updateCcList()
    {
        bccList = buildRecipientList(bccList, ccRecipients, "Cc", false, false, false);
    }

    private void updateBccList()
    {
        attachmentList2 = buildRecipientList(attachmentList2, bccRecipients, "Bcc", false, false, false);
    }

    private void updateFromList()
    {
        // The account list is not stored back, and null is passed as the title, so no reordering
        // to the top is done for it.
        buildRecipientList(accountList, null, null, false, false, false);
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
        boolean aflag[] = new boolean[i];
        try
        {
            return list.getSelectedFlags(aflag);
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    private static boolean isTextBoxEmpty(TextBox textbox)
    {
        return textbox == null || textbox.size() == 0;
    }

    private boolean isSubjectEmpty()
    {
        return shortcutForm == null || ((TextField)shortcutForm.get(0)).size() == 0;
    }

    private static boolean hasAddress(EmailAddress emailaddress)
    {
        boolean flag = false;
        // When contactLookup is null, only a non-empty group together with an smsService counts.
        // Otherwise a group, or a non-empty address, is enough.
        if(contactLookup == null)
        {
            if(smsService != null && emailaddress.group != null && emailaddress.group.length() != 0)
                flag = true;
        }
        else
        {
            if(emailaddress.group == null || emailaddress.group.length() == 0)
            {
                if(emailaddress.address != null && emailaddress.address.length() != 0)
                    flag = true;
            } else
            {
                flag = true;
            }
            if(smsService != null && emailaddress.group != null && emailaddress.group.length() != 0)
                flag = true;
        }
        return flag;
    }

    private boolean appendSelectedItems(String s, List list, StringBuffer stringbuffer)
    {
        boolean flag = true;
        if(s != null)
        {
            stringbuffer.append((new StringBuffer()).append(s).append("\n").toString());
        }
        int i = list.size();
        boolean aflag[] = new boolean[i];
        list.getSelectedFlags(aflag);
        for(int j = 0; j < i; j++)
            if(aflag[j])
            {
                EmailAddress emailaddress = new EmailAddress(list.getString(j));
                boolean flag1;
                // The entry is checked with hasAddress only while the compose home screen is
                // accountsMenuForm. An entry that fails is unselected in the list itself, and the
                // method returns false.
                if(homeScreen == accountsMenuForm)
                    flag1 = hasAddress(emailaddress);
                else
                    flag1 = true;
                if(!flag1)
                {
                    flag = false;
                    list.setSelectedIndex(j, false);
                } else
                {
                    stringbuffer.append((new StringBuffer()).append(" ").append(emailaddress.format()).append("\n").toString());
                }
            }

        return flag;
    }

    private void showPreview()
    {
        homeScreen = display.getCurrent();
        // With no account list, for example on a reply, accountIndex picks the account. It must be
        // a valid index into accounts.
        int i = accountList == null ? accountIndex : accountList.getSelectedIndex();
        ServerSettings serversettings = (ServerSettings)accounts.elementAt(i);
        // The selected account needs an outgoing host and a positive port before a preview is
        // built. If not, an alert is shown and nothing changes.
        if(serversettings.altHost == null || serversettings.altHost.length() == 0 || serversettings.altPort <= 0)
        {
            showAlert((byte)113, (byte)3, "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.");
            return;
        }
        // At least one of To, Cc or Bcc must have a selection. A list that was never built counts
        // as empty.
        if(countSelected(ccList) == 0 && countSelected(bccList) == 0 && countSelected(attachmentList2) == 0)
        {
            showAlert((byte)110, (byte)3, "No message recipients have been selected. Select 'To' to select a message recipient.");
            return;
        }
        StringBuffer stringbuffer = new StringBuffer();
        sendForm = createForm("Preview");
        if(countSelected(accountList) > 0)
        {
            appendSelectedItems("From: ", accountList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(ccList) > 0)
        {
            appendSelectedItems("To: ", ccList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(bccList) > 0)
        {
            appendSelectedItems("Cc: ", bccList, stringbuffer);
            stringbuffer.append("\n");
        }
        if(countSelected(attachmentList2) > 0)
        {
            appendSelectedItems("Bcc: ", attachmentList2, stringbuffer);
            stringbuffer.append("\n");
        }
        if(attachedFilesList != null && attachedFilesList.size() > 0)
        {
            stringbuffer.append("Attachments:\n");
            for(int j = 0; j < attachedFilesList.size(); j++)
                stringbuffer.append((new StringBuffer()).append(" ").append(attachedFilesList.getString(j)).append("\n").toString());

            stringbuffer.append("\n");
        }
        if(!isSubjectEmpty())
        {
            stringbuffer.append((new StringBuffer()).append("Subject: ").append("\n").toString());
            stringbuffer.append((new StringBuffer()).append(" ").append(((TextField)shortcutForm.get(0)).getString()).append("\n").toString());
            stringbuffer.append("\n");
        }
        // The index is looked up again in the same way. The nickname it gives is appended after
        // the body as a signature.
        i = accountList == null ? accountIndex : accountList.getSelectedIndex();
        ServerSettings serversettings1 = (ServerSettings)accounts.elementAt(i);
        String s = serversettings1.nickname;
        if(!isTextBoxEmpty(bodyBox))
        {
            StringBuffer stringbuffer1 = stringbuffer;
            TextBox textbox = bodyBox;
            stringbuffer1.append((new StringBuffer()).append("Msg Body: ").append("\n").toString());
            stringbuffer1.append((new StringBuffer()).append(" ").append(textbox.getString()).append("\n").toString());
        } else
        {
            stringbuffer.append("Msg Body: \n");
        }
        if(s != null && s.length() != 0)
            stringbuffer.append(s);
        sendForm.append(stringbuffer.toString());
        sendForm.addCommand(cmdSend);
        sendForm.addCommand(backCommand);
        sendForm.setCommandListener(this);
        display.setCurrent(sendForm);
    }

    /**
     * Each runOperation call writes the operation code first, then its text arguments, and only
     * then starts the worker. The code is 3, 2 or 1, and 1 and 2 also need selections in
     * selectionList and attachmentEditList.
     */
    private void runOperation3()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(3);
        composeIndex = 3;
        worker.start();
    }

    private void runOperation2()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(2);
        composeIndex = 2;
        sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
        worker.start();
    }

    private void runOperation1()
    {
        startWorker((byte)16, true, false, (byte)0, false);
        sendInt(1);
        composeIndex = 1;
        sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
        sendText(attachmentEditList.getString(attachmentEditList.getSelectedIndex()));
        worker.start();
    }

    /**
     * Each runAction call writes deleteAction as the first value, followed by the names it needs.
     * Actions 3 and 5 also need a selection in ccPickList, and actions 1, 3, 4 and 5 need one in
     * accountMenu.
     */
    private void runAction2()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 2;
        sendInt(deleteAction);
        worker.start();
    }

    private void runAction4()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 4;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        worker.start();
    }

    private void runAction1()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 1;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        worker.start();
    }

    private void runAction3()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 3;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        sendText(ccPickList.getString(ccPickList.getSelectedIndex()));
        worker.start();
    }

    private void runAction5()
    {
        startWorker((byte)28, true, false, (byte)0, false);
        deleteAction = 5;
        sendInt(deleteAction);
        sendText(accountMenu.getString(accountMenu.getSelectedIndex()));
        sendText(ccPickList.getString(ccPickList.getSelectedIndex()));
        worker.start();
    }

    private void resetImage()
    {
        // Item 3 of accountsMenuForm is taken as the image line. The form must already hold at
        // least four items.
        accountsMenuForm.set(3, new StringItem("Image: ", "None\n"));
        buffer = null;
        attachmentName = null;
        accountsMenuForm.removeCommand(cmdRemoveImage);
        busy2 = false;
        display.setCurrent(accountsMenuForm);
    }

    private void showConfirm(byte byte0, String s)
    {
        // state records which action the Yes and No answers apply to. previousScreen is where No
        // returns to.
        state = byte0;
        previousScreen = display.getCurrent();
        confirmForm = createForm("Confirm Action");
        confirmForm.addCommand(yesCommand);
        confirmForm.addCommand(noCommand);
        confirmForm.setCommandListener(this);
        confirmForm.append(s);
        display.setCurrent(confirmForm);
    }

    // Adds the address to the contacts and stores it, unless it is already known.
    private boolean addRecipient(EmailAddress emailaddress)
    {
        if(emailaddress == null)
            return false;
        // An address already in contacts is neither added nor saved again. The return value is
        // true only when the address was new.
        boolean found = findMatchingContact(emailaddress, contactsVector) != null;
        if(!found)
        {
            // activeEntries and activeStore are set before saveRecord, which writes to the "c"
            // store.
            activeEntries = contactsVector;
            activeStore = "c";
            contactsVector.addElement(emailaddress);
            saveRecord(emailaddress);
        }
        return !found;
    }

    private boolean addRecipients(EmailAddress aemailaddress[])
    {
        boolean flag = false;
        if(aemailaddress != null)
        {
            int i = aemailaddress.length;
            for(int j = 0; j < i; j++)
            {
                EmailAddress emailaddress = aemailaddress[j];
                // This returns true if any entry was new. A null array changes nothing and gives
                // false.
                if(addRecipient(emailaddress))
                    flag = true;
            }

        }
        return flag;
    }

    private void clearRecipients()
    {
        contactsVector.removeAllElements();
        // The in-memory contacts are dropped and loaded again, so the entries added just above
        // must already be saved by saveRecord.
        loadRecords(false, this, contactsVector);
    }

    private void resetAttachments()
    {
        history = new Vector();
        pendingRequests = 0;
    }

    private void resetState()
    {
        resetAttachments();
        attachmentList3 = new Vector();
        pendingCommand = null;
        System.gc();
    }

    private void showAttachments(Vector vector, boolean flag)
    {
        attachedFilesList = new List("Attached files", 3);
        if(addressBookHelper != null)
            attachedFilesList.addCommand(attachFileCommand);
        attachedFilesList.addCommand(removeCommand);
        attachedFilesList.addCommand(okCommand);
        attachedFilesList.setCommandListener(this);
        if(vector != null)
        {
            int i = vector.size();
            for(int j = 0; j < i; j++)
            {
                String s = (String)vector.elementAt(j);
                attachedFilesList.append(s, null);
            }

        }
    }

    private void startCompose(int i, int j, EmailAddress aemailaddress[], EmailAddress aemailaddress1[], EmailAddress aemailaddress2[], String s, String s1, Vector vector, String s2, int k, 
            boolean flag, boolean flag1, boolean flag2)
    {
        // -1 marks a new message, not a saved draft. showCompose uses this to decide whether to
        // offer the From picker.
        currentDraftId = -1;
        homeScreen = null;
        addRecipients(aemailaddress);
        addRecipients(aemailaddress1);
        addRecipients(aemailaddress2);
        clearRecipients();
        currentTitle = s2;
        currentIndex = k;
        replyCount = i;
        accountIndex = j;
        // replyCount is 0 for a new message, which gets a From list. Replies keep the account
        // given by accountIndex and get no list.
        if(replyCount == 0)
        {
            if(accounts.size() == 0)
            {
                accountList = null;
            } else
            {
                accountList = new List("From", 1);
                for(int l = 0; l < accounts.size(); l++)
                {
                    ServerSettings serversettings = (ServerSettings)accounts.elementAt(l);
                    accountList.append(serversettings.format(), null);
                }

                // An index of -1 falls back to the first account. An index past the end leaves
                // nothing preselected.
                if(accountIndex == -1)
                    accountIndex = 0;
                if(accountIndex < accountList.size())
                    accountList.setSelectedIndex(accountIndex, true);
                accountList.setCommandListener(this);
                // With a single account, Cancel is offered. With several, Back leads into the rest
                // of compose.
                if(accountList.size() == 1)
                {
                    confirmPending = false;
                    accountList.addCommand(cancelCommand);
                } else
                {
                    confirmPending = true;
                    accountList.addCommand(backCommand);
                }
                accountList.addCommand(okCommand);
            }
        } else
        {
            accountList = null;
        }
        shortcutForm = createForm("Subject");
        shortcutForm.append(createTextField("Subject", s, 1024, 0));
        shortcutForm.addCommand(cancelCommand);
        // The From command is offered only when there is more than one account to choose between.
        if(accountList != null && accountList.size() > 1)
            shortcutForm.addCommand(fromCommand);
        shortcutForm.addCommand(toCommand);
        shortcutForm.addCommand(ccCommand);
        shortcutForm.addCommand(bccCommand);
        shortcutForm.addCommand(bodyCommand);
        if(addressBookHelper != null)
            shortcutForm.addCommand(attachmentsCommand);
        shortcutForm.addCommand(saveCommand);
        shortcutForm.addCommand(saveExitCommand);
        shortcutForm.addCommand(addressCommand);
        shortcutForm.setCommandListener(this);
        bodyBox = new TextBox("Msg Body", null, 4096, 0);
        bodyBox.setString(s1);
        bodyBox.addCommand(cancelCommand);
        if(accountList != null && accountList.size() > 1)
            bodyBox.addCommand(fromCommand);
        bodyBox.addCommand(toCommand);
        bodyBox.addCommand(ccCommand);
        bodyBox.addCommand(bccCommand);
        bodyBox.addCommand(subjectCommand);
        if(addressBookHelper != null)
            bodyBox.addCommand(attachmentsCommand);
        bodyBox.addCommand(expandCommand);
        bodyBox.addCommand(saveCommand);
        bodyBox.addCommand(saveExitCommand);
        bodyBox.addCommand(addressCommand);
        bodyBox.setCommandListener(this);
        showAttachments(vector, true);
        ccList = null;
        if(aemailaddress == null)
        {
            toRecipients = null;
        } else
        {
            toRecipients = new Vector();
            for(int i1 = 0; i1 < aemailaddress.length; i1++)
            {
                EmailAddress emailaddress = aemailaddress[i1];
                toRecipients.addElement(emailaddress);
            }

        }
        bccList = null;
        if(aemailaddress1 == null)
        {
            ccRecipients = null;
        } else
        {
            ccRecipients = new Vector();
            for(int j1 = 0; j1 < aemailaddress1.length; j1++)
            {
                EmailAddress emailaddress1 = aemailaddress1[j1];
                ccRecipients.addElement(emailaddress1);
            }

        }
        // Cc and Bcc are built before To, and each uses the flags of this call. Because the lists
        // were reset to null just above, the flags take effect.
        bccList = buildRecipientList(bccList, ccRecipients, "Cc", flag, flag1, flag2);
        attachmentList2 = null;
        if(aemailaddress2 == null)
        {
            bccRecipients = null;
        } else
        {
            bccRecipients = new Vector();
            for(int k1 = 0; k1 < aemailaddress2.length; k1++)
            {
                EmailAddress emailaddress2 = aemailaddress2[k1];
                bccRecipients.addElement(emailaddress2);
            }

        }
        attachmentList2 = buildRecipientList(attachmentList2, bccRecipients, "Bcc", flag, flag1, flag2);
        ccList = buildRecipientList(ccList, toRecipients, "To", flag, flag1, flag2);
        sendForm = null;
    }

    private void showCompose()
    {
        // A new message needs an account. When there are several accounts and this is not a draft,
        // the From list is shown first.
        if(replyCount <= 0)
        {
            if(accountList == null)
            {
                showAlert((byte)106, (byte)3, "You must configure an email account first by selecting: 'Accounts'");
                return;
            }
            homeScreen = shortcutForm;
            if(accountList.size() > 1 && currentDraftId == -1)
            {
                display.setCurrent(accountList);
                return;
            }
        }
        display.setCurrent(shortcutForm);
    }

    // Appends the "[account]" tag once when several folders are selected.
    private boolean appendSender(boolean flag, StringBuffer stringbuffer, ServerSettings serversettings, boolean flag1, boolean flag2, boolean flag3)
    {
        if(flag)
        {
            // flag1 records that the tag was already written, so each later call with the same
            // flag1 writes nothing more. The tag appears only when more than one folder is
            // selected.
            if(!flag1 && countSelected(folderList) > 1)
            {
                if(flag2)
                    stringbuffer.append("\n");
                stringbuffer.append((new StringBuffer()).append("[").append(((EmailAddress) (serversettings)).format()).append("]").toString());
                if(flag3)
                    stringbuffer.append("\n");
            }
            // This is set whenever flag holds, even if nothing was appended, so a single-folder
            // view also marks the tag as handled.
            flag1 = true;
        }
        return flag1;
    }

    private void appendMessageFields(boolean flag, StringBuffer stringbuffer, MessageSummary historyentry, int i, ServerSettings serversettings)
    {
        boolean flag1 = false;
        // i is a bit mask of fields: 2 adds the title, 1 the sender, 4 the date. The fields are
        // written in that order whatever the bit order, so i = 7 gives title, sender, date.
        if((i & 2) == 2)
        {
            stringbuffer.append((new StringBuffer()).append(historyentry.text).append(" \n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, false, false, true);
        }
        if((i & 1) == 1)
        {
            // When the sender has no display name, the bare address is shown instead.
            if(historyentry.sender.name == null || historyentry.sender.name.length() == 0)
                stringbuffer.append((new StringBuffer()).append(historyentry.sender.address).append("\n").toString());
            else
                stringbuffer.append((new StringBuffer()).append(historyentry.sender.name).append("\n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        }
        if((i & 4) == 4 && historyentry.body != null && historyentry.body.length() != 0)
        {
            stringbuffer.append((new StringBuffer()).append(historyentry.body).append(" \n").toString());
            flag1 = appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        }
        // This last call puts the tag just before the body when no field bit (2 title, 1 sender, 4
        // date) wrote it. For example, i = 0 with two folders selected gives "[account]\n"
        // followed by the body.
        appendSender(flag, stringbuffer, serversettings, flag1, false, true);
        if(historyentry.subject != null && historyentry.subject.length() != 0)
            stringbuffer.append((new StringBuffer()).append(historyentry.subject).append("\n").toString());
        // Strip trailing newlines
        if(stringbuffer != null)
        {
            int j;
            // Trailing newlines are trimmed from the end one at a time, so an all-newline buffer
            // ends up empty and an empty buffer is left as it is.
            for(; (j = stringbuffer.length()) > 0; stringbuffer = stringbuffer.deleteCharAt(j - 1))
                if(stringbuffer.charAt(j - 1) != '\n')
                    break;
        }
    }

    private void sendMessage(String s, boolean flag)
    {
        // State is cleared before the worker starts. currentUrl2 keeps the text that was sent, for
        // later use.
        resetState();
        startWorker((byte)5, true, true, (byte)1, settings.notify);
        currentUrl2 = s;
        sendText(s);
        worker.start();
    }

    private static boolean containsCode(int i)
    {
        boolean flag = false;
        // A mode of 0 or less, or no id array, means no code matches. settings.mode is used as the
        // count of ids, so it must not be larger than selectedIds.length.
        if(settings.mode <= 0 || settings.selectedIds == null)
            return flag;
        for(int j = 0; j < settings.mode; j++)
            if(settings.selectedIds[j] == i)
                return true;

        return flag;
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
        linkSetList = new List("Most Popular", compactMode ? List.EXCLUSIVE : List.MULTIPLE);
        Vector entries = new Vector();
        loadRecords(false, new EmailAddress(), entries);
        fillContactList(linkSetList, entries, include, errorFlag, busyFlag);
        linkSetList.setCommandListener(this);
        linkSetList.addCommand(cancelCommand);
        linkSetList.addCommand(okCommand);
        display.setCurrent((Displayable) linkSetList);
    }

    /**
     * Lists only the digits that start at least one group of an entry in browseList, so every
     * choice leads somewhere; with no match the list stays empty and has no Select command.
     */
    private void showDigitsList() {
        StringBuffer s = new StringBuffer("0123456789");
        browseList = (List) display.getCurrent();
        digitsList = new List("0-9", List.IMPLICIT);
        digitsList.setCommandListener(this);
        digitsList.addCommand(backCommand);

        StringBuffer ss = new StringBuffer();
        for (int i = 0, length = s.length(); i < length; i++) {
            // The buffer is reused for each digit, so it is cleared before the single character is
            // appended.
            ss.setLength(0);
            ss.append(s.charAt(i));
            if (hasMatchingDescription(ss.toString()))
                digitsList.append(ss.toString(), null);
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
        confirmList2 = new List("Typing Shortcuts", List.IMPLICIT);
        for (int i = 0, size = quickReplies.size(); i < size; i++) {
            NamedValue s = (NamedValue) quickReplies.elementAt(i);
            confirmList2.append(s.key, null);
        }
        confirmList2.addCommand(backCommand);
        confirmList2.addCommand(newShortcutCommand);
        if (confirmList2.size() > 0) {
            confirmList2.addCommand(cmdEdit);
            confirmList2.addCommand(cmdDelete);
        }

        confirmList2.setCommandListener(this);
        display.setCurrent((Displayable) confirmList2);
    }

    /**
     * After the loop, i equals the number of saved documents, so commands that need a selected row
     * are added only when the list is not empty.
     */
    private void showSavedPages() {
        ccPickList = new List("Saved Documents", List.IMPLICIT);
        int i = 0, size;
        for (size = documents.size(); i < size; i++) {
            RecordLoader r = (RecordLoader) documents.elementAt(i);
            ccPickList.append(r.name, null);
        }
        if (i > 0) {
            ccPickList.addCommand(openCommand);
            ccPickList.addCommand(cmdDelete);
            ccPickList.addCommand(clearCommand);
        }
        ccPickList.addCommand(backCommand);
        ccPickList.setCommandListener(this);
        display.setCurrent((Displayable) ccPickList);
    }

    /**
     * Dispatches main-menu choices by comparing the selected row with the stored index fields.
     * Plain SELECT counts only while the touchscreen option (settings.readOnly) is off; the
     * explicit Select command always counts.
     */
    private void handleMainMenu(Command command) {
        if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.readOnly)) {
            int index;

            // The index field named replyToFieldIndex is the row for saved pages here, so the
            // names of these fields do not match their rows.
            if ((index = mainMenu.getSelectedIndex()) == replyToFieldIndex) {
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
                    fillEditFields(0);
                    sendInt(-1);
                    sendText("");
                    worker.start();
                }
            } else if (index == toFieldIndex) {
                startCompose(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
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
                    if (cacheStore == null)
                        commandAction(newContactCommand, contactList);
                    else
                        showConfirm((byte) 13, "Import contacts from phone contact list into PicoMail?");
                } else
                    display.setCurrent((Displayable) contactList);
            } else if (index == settingsIndex) {
                advancedSettingsForm2 = createForm("Settings");
                // The settings fields are mapped in a fixed way: the password shows
                // settings.signature, touchscreen uses readOnly, confirm deletions uses
                // fullscreen, shortcuts use compressAttachments. Reading the form back must follow
                // the same mapping.
                advancedSettingsForm2.append(createTextField("PicoMail password: ", settings.signature,
                        32, TextField.PASSWORD));
                ChoiceGroup options;
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable touchscreen interface"},
                        null)).setSelectedIndex(0, settings.readOnly);
                advancedSettingsForm2.append(options);
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Confirm deletions"},
                        null)).setSelectedIndex(0, settings.fullscreen);
                advancedSettingsForm2.append(options);
                (options = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Enable typing shortcuts"},
                        null)).setSelectedIndex(0, settings.compressAttachments);
                advancedSettingsForm2.append(options);

                advancedSettingsForm2.addCommand(okCommand);
                advancedSettingsForm2.addCommand(advancedCommand);
                advancedSettingsForm2.addCommand(cancelCommand);
                advancedSettingsForm2.setCommandListener(this);
                display.setCurrent((Displayable) advancedSettingsForm2);
            } else if (index == searchIndex) {
                if (accounts.size() == 0)
                    showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                else {
                    resetState();
                    folderList = null;
                    searchForm = createForm("Search");
                    searchForm.append(createTextField("Find messages containing words: ", null, 256, 0));

                    ChoiceGroup types = new ChoiceGroup("Search within items: ", Choice.MULTIPLE,
                            new String[]{"From", "To", "Cc", "Subject", "Msg body"}, null);
                    searchForm.append(types);
                    searchForm.addCommand(backCommand);
                    searchForm.addCommand(nextCommand);
                    searchForm.setCommandListener(this);
                    display.setCurrent((Displayable) searchForm);
                }
            } else if (index == lastError) {
                addressBookHelper.openBrowser(this, display, mainMenu, true, null, null, settings.readOnly, settings.fullscreen);
            } else if (index == statisticsIndex) {
                aboutForm2 = createForm("Statistics");
                aboutForm2.addCommand(okCommand);
                aboutForm2.addCommand(resetCommand);
                // SMS and MMS counts appear only when the matching service exists; MMS needs
                // contactLookup, while SMS shows with either service.
                String s = "Since reset: " + formatSize(settings.totalBytesTransferred) + " " + "data";
                if (smsService != null || contactLookup != null)
                    s += ", " + lastSyncTime + " SMS";
                if (contactLookup != null)
                    s += ", " + bytesSentMonth + " MMS";
                if (smsService != null || contactLookup != null)
                    s += " messages";
                aboutForm2.append(s + "\n");
                String resetTime;
                // An endTime of 0 means no reset has happened. Otherwise the date is built as
                // day/month/year, with the zero-based month shifted up by one, for example
                // 5/3/2024.
                if (settings.endTime == 0)
                    resetTime = "Never";
                else {
                    Date date = new Date(settings.endTime);
                    Calendar cal;
                    (cal = Calendar.getInstance()).setTime(date);
                    resetTime = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
                }
                aboutForm2.append("Reset date: " + resetTime + "\n");
                aboutForm2.append("Data this month: " + formatSize(settings.bytesTransferred) + "\n");
                if (smsService != null || contactLookup != null)
                    aboutForm2.append("SMS this month: " + bytesReceivedTotal + "\n");
                if (contactLookup != null)
                    aboutForm2.append("MMS this month: " + bytesReceivedMonth + "\n");

                aboutForm2.setCommandListener(this);
                display.setCurrent((Displayable) aboutForm2);
            } else if (index == bodyFieldIndex) {
                sendMessage("http://proxy.acmemobile.example/PicoMail/2.3/usersguide.html", true);
            } else if (index == aboutIndex) {
                sendMessage("http://proxy.acmemobile.example/PicoMail/2.3/about.html", true);
            } else if (index == ccFieldIndex) {
                // The invite goes by email when an account exists, by SMS when only a messaging
                // service exists, and otherwise an alert is shown.
                if (accounts != null && accounts.size() > 0) {
                    startCompose(0, -1, null, null, null,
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
                } else if (smsService != null || contactLookup != null)
                    buildSmsForm(null, null, null, "Check out PicoMail, a free email app from Acme Mobile. Download by entering http://acmemobile.example/wap into the browser on your phone.");
                else
                    showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
            } else if (index == privacyIndex) {
                sendMessage("http://proxy.acmemobile.example/PicoMail/2.3/privacy.html", true);
            } else if (index == draftsIndex) {
                showDrafts();
            } else if (index == supportIndex) {
                sendMessage("http://support/", true);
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
        if (command == List.SELECT_COMMAND && !settings.readOnly)
            command = cmdEdit;

        if (command == backCommand)
            display.setCurrent((Displayable) mainMenu);
        else if (command == newDraftCommand) {
            startCompose(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
            showCompose();
        } else {
            int index;
            if ((command == cmdDelete || command == cmdSend || command == cmdEdit) && (index = draftsList.getSelectedIndex()) != -1) {
                MailMessage draft = (MailMessage) draftsVector.elementAt(index);
                if (command == cmdDelete) {
                    // When confirm deletions is on, deletion waits for confirm code 5; otherwise
                    // the draft is deleted at once.
                    if (settings.fullscreen)
                        showConfirm((byte) 5, replacePlaceholder("Are you sure you want to delete the draft: '%1'?", draftsList.getString(index)));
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
                    startCompose(0, index, draft.to, draft.cc, draft.bcc, draft.rawSubject, draft.date, draft.attachments, null, -1, false, false, true);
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
     * Command maps to request type: delete 7, mark read 11, the other delete command 12, and
     * anything else 0. The parameters are count 1, folder, 0, uid, then message number, in that
     * order.
     */
    private void handleSendCommand(Command command) {
        byte requestType = 0;
        if (command == cmdDelete)
            requestType = 7;
        else if (command == markReadCommand)
            requestType = 11;
        else if (command == deleteCommand)
            requestType = 12;

        columnWidths = null;
        startWorker(requestType, true, false, (byte) 0, false);
        sendInt(1);
        MessageSummary item = currentItem(-1);
        fillEditFields(item.index);
        sendInt(0);
        sendText(item.label);
        sendInt(item.kind);
        worker.start();
    }

    /**
     * Import runs on its own thread behind a progress screen; the flag is kept in a field for
     * ContactImporter to read.
     */
    private void importContacts(boolean includeExisting) {
        activeEntries = contactsVector;
        activeStore = "c";
        showProgress("Importing contacts...");

        contactsImported = includeExisting;
        new Thread(new ContactImportTask(this)).start();
    }

    private void startCheckMail() {
        startWorker((byte) 21, true, false, (byte) 0, false);
        sendInt(1);
        // basicAuthDeleteScope records which request form was sent: 1 for the plain request, 2 for
        // the one naming a realm.
        basicAuthDeleteScope = 1;
        worker.start();
    }

    private void requestSelectedRealm() {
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
            settings.mode = 0;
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
        int index = ccPickList.getSelectedIndex();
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
     * Case-insensitive match of the candidate against the start of each key; the first match wins,
     * and an empty candidate matches the first entry.
     */
    private NamedValue findShortcut(String candidate) {
        NamedValue result = null;
        if (candidate != null && quickReplies != null) {
            NamedValue shortcut;
            for (Enumeration e = quickReplies.elements(); e.hasMoreElements(); ) {
                if ((shortcut = (NamedValue) e.nextElement()) != null) {
                    if (candidate.regionMatches(true, 0, shortcut.key, 0, candidate.length())) {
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
        // The shortcut is looked up by its displayed key, so two keys sharing a prefix can resolve
        // to the earlier one.
        if ((s = findShortcut(confirmList2.getString(confirmList2.getSelectedIndex()))) != null) {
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

         this.showConfirm((byte)6, "Would you like to save this draft message?");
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
         accountSelected = false;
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
         if(!this.isListSelected(this.toFieldIndex) && !this.isListSelected(this.aboutIndex) && !this.isListSelected(this.bodyFieldIndex) && !this.isListSelected(this.privacyIndex) && !this.isListSelected(this.ccFieldIndex) && !this.isListSelected(this.supportIndex) && !this.isListSelected(this.replyToFieldIndex)) {
            if(this.isLastStepSent((byte)4)) {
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
            this.handleSaveCommand();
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
            this.display.setCurrent(this.accountsMenuForm);
            return;
         }

         if(command == yesCommand) {
            this.display.setCurrent(this.alternateScreen);
            return;
         }
         break;
      case 11:
         if(command == noCommand) {
            this.display.setCurrent(this.accountsMenuForm);
            return;
         }

         this.captureMedia();
         return;
      case 12:
         if(command == yesCommand) {
            this.handleSendCommand(cmdDelete);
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
            this.startCheckMail();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.authRealms);
            return;
         }
         break;
      case 15:
         if(command == yesCommand) {
            this.requestSelectedRealm();
            return;
         }

         this.display.setCurrent(this.previousScreen);
         return;
      case 16:
         if(command == yesCommand) {
            this.runOperation3();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.cookieDomainList);
            return;
         }
         break;
      case 17:
         if(command == yesCommand) {
            this.runOperation1();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.attachmentEditList);
            return;
         }
         break;
      case 18:
         if(command == yesCommand) {
            this.runOperation2();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.attachmentEditList);
            return;
         }
         break;
      case 19:
         if(command == yesCommand) {
            this.runAction2();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.accountMenu);
            return;
         }
         break;
      case 20:
         if(command == yesCommand) {
            this.runAction1();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.accountMenu);
            return;
         }
         break;
      case 21:
         if(command == yesCommand) {
            this.runAction4();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.ccPickList);
            return;
         }
         break;
      case 22:
         if(command == yesCommand) {
            this.runAction3();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.ccPickList);
            return;
         }
         break;
      case 23:
         if(command == yesCommand) {
            this.runAction5();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.aboutForm3);
            return;
         }
         break;
      case 24:
         if(command == yesCommand) {
            this.resetImage();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.accountsMenuForm);
            return;
         }
         break;
      case 27:
         if(command == yesCommand) {
            this.deleteSelectedShortcut();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.confirmList2);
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
               this.groupForm = this.createForm("Email Configuration");
               this.groupForm.addCommand(yesCommand);
               this.groupForm.addCommand(noCommand);
               this.groupForm.addCommand(cancelCommand);
               this.groupForm.append((new StringBuffer()).append("Allow PicoMail to find suggested email server settings for: ").append(domain).append("?").toString());
               this.groupForm.setCommandListener(this);
               this.display.setCurrent(this.groupForm);
            } else {
               // Each sub-form is read only if it was opened; a form still null leaves its fields
               // in the settings as they were.
               if(this.accountsInfoForm != null) {
                  ((EmailAddress)settings).name = ((TextField)this.accountsInfoForm.get(0)).getString();
                  settings.nickname = ((TextField)this.accountsInfoForm.get(1)).getString();
                  settings.sslMode = (byte)((ChoiceGroup)this.accountsInfoForm.get(2)).getSelectedIndex();
                  settings.prefix = ((TextField)this.accountsInfoForm.get(3)).getString();
                  // Messages per display is parsed with no fallback, so an empty or non-numeric
                  // entry throws NumberFormatException out of the save.
                  settings.timeoutSec = Integer.parseInt(((TextField)this.accountsInfoForm.get(4)).getString());
                  // One three-slot array serves both multi-choice groups; the second group has two
                  // entries, so only its first two flags are read.
                  boolean[] flags = new boolean[3];
                  ChoiceGroup flagGroup;
                  (flagGroup = (ChoiceGroup)this.accountsInfoForm.get(5)).getSelectedFlags(flags);
                  // Header choices packed as bits: 1 = From, 2 = Subject, 4 = Date
                  settings.retryCount = (flags[0]?1:0) | (flags[1]?2:0) | (flags[2]?4:0);
                  // Preview length is parsed with no fallback either, so an empty field fails the
                  // save just like the messages-per-display field.
                  settings.maxSize = Integer.parseInt(((TextField)this.accountsInfoForm.get(6)).getString());
                  flagGroup = (ChoiceGroup)this.accountsInfoForm.get(7);
                  flagGroup.getSelectedFlags(flags);
                  settings.authMode = (byte)(flags[0]?1:0);
                  settings.logLevel = (byte)(flags[1]?1:0);
               }

               if(this.dialogFormC != null) {
                  settings.altKind = (byte)((ChoiceGroup)this.dialogFormC.get(0)).getSelectedIndex();
                  settings.altHost = ((TextField)this.dialogFormC.get(1)).getString();

                  try {
                     // An empty or non-numeric SMTP port falls back to 0, which the checks below
                     // report as a missing port.
                     settings.altPort = Integer.parseInt(((TextField)this.dialogFormC.get(2)).getString());
                  } catch (NumberFormatException ex) {
                     settings.altPort = 0;
                  }

                  settings.localPath = ((TextField)this.dialogFormC.get(3)).getString();
                  settings.domain = ((TextField)this.dialogFormC.get(4)).getString();
               }

               if(this.dialogFormA != null) {
                  settings.activeKind = (byte)((ChoiceGroup)this.dialogFormA.get(0)).getSelectedIndex();
                  settings.username = ((TextField)this.dialogFormA.get(1)).getString();
                  settings.activeHost = ((TextField)this.dialogFormA.get(2)).getString();

                  try {
                     // An empty or non-numeric incoming port falls back to 0, which the checks
                     // below report as a missing port.
                     settings.activePort = Integer.parseInt(((TextField)this.dialogFormA.get(3)).getString());
                  } catch (NumberFormatException ex) {
                     settings.activePort = 0;
                  }

                  // Folder text and folder view come from fields built with the POP/IMAP form, so
                  // they are read only while that form exists.
                  settings.folder = this.folderField.getString();
                  settings.encoding = (byte)this.folderChoice.getSelectedIndex();
               }

               if(this.dialogFormB != null) {
                  // Choice 0 is "On", so images are on exactly when the first entry is selected.
                  settings.useTls = (byte)((ChoiceGroup)this.dialogFormB.get(0)).getSelectedIndex() == 0;
                  // The quality group is present only while images are on; with images off the
                  // stored quality is left unchanged.
                  if(this.dialogFormB.size() > 1) {
                     settings.retries = (byte)((ChoiceGroup)this.dialogFormB.get(1)).getSelectedIndex();
                  }
               }

               ((EmailAddress)settings).address = ((TextField)this.accountForm.get(0)).getString();
               settings.password = ((TextField)this.accountForm.get(1)).getString();
               // The settings are kept even if a check below fails, so the alerts shown there work
               // on the values just entered.
               this.currentSettings = settings;
               // Both servers missing stops with an error alert; a server counts as missing when
               // its host is empty or its port is zero or less.
               if((settings.activeHost == null || settings.activeHost.length() == 0 || settings.activePort <= 0) && (settings.altHost == null || settings.altHost.length() == 0 || settings.altPort <= 0)) {
                  this.showAlert((byte)105, (byte)3, "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if you need assistance with these settings.");
                  return;
               }

               // A port of exactly 0 is reported as a missing port; any other failure here is
               // reported as a missing server name.
               if(settings.activeHost == null || settings.activeHost.length() == 0 || settings.activePort <= 0) {
                  if(settings.activePort == 0) {
                     this.showAlert((byte)104, (byte)2, "Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                  } else {
                     this.showAlert((byte)104, (byte)2, "Missing Incoming server (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                  }

                  return;
               }

               // The outgoing side follows the same rule as the incoming side: port 0 means a
               // missing port, anything else a missing server.
               if(settings.altHost == null || settings.altHost.length() == 0 || settings.altPort <= 0) {
                  if(settings.altPort == 0) {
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
            if(this.lastCommand2 == newContactCommand) {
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
            if(this.lastCommand2 == newContactCommand) {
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
               if(this.ccList != null) {
                  index = this.ccList.append(label, null);
               }

               if(this.bccList != null) {
                  index = this.bccList.append(label, null);
               }

               if(this.attachmentList2 != null) {
                  index = this.attachmentList2.append(label, null);
               }

               if(this.nextDisplay == this.ccList) {
                  this.ccList.setSelectedIndex(index, true);
                  this.updateToList();
               } else if(this.nextDisplay == this.bccList) {
                  this.bccList.setSelectedIndex(index, true);
                  this.updateCcList();
               } else {
                  this.attachmentList2.setSelectedIndex(index, true);
                  this.updateBccList();
               }
            }
         }
      } else if(command == advancedCommand) {
         ServerSettings settings = (ServerSettings)this.selectedItem;
         // A protocol kind of -1 is forced to 0, because the sub-forms use it both as a
         // ChoiceGroup selection and as an index into the protocol names.
         if(settings.activeKind == -1) {
            settings.activeKind = 0;
         }

         if(settings.altKind == -1) {
            settings.altKind = 0;
         }

         // Advanced Settings is rebuilt on every call, while the three sub-forms below are built
         // once and then reused.
         this.accountsInfoForm = this.createForm("Advanced Settings");
         this.accountsInfoForm.setCommandListener(this);
         this.accountsInfoForm.addCommand(popSettingsCommand);
         this.accountsInfoForm.addCommand(smtpSettingsCommand);
         this.accountsInfoForm.addCommand(imageSettingsCommand);
         this.accountsInfoForm.addCommand(okCommand);
         this.accountsInfoForm.addCommand(cancelCommand);
         this.accountsInfoForm.append(this.createTextField("Display name: ", ((EmailAddress)settings).name, 128, 0));
         this.accountsInfoForm.append(this.createTextField("Signature: ", settings.nickname, 512, 0));
         ChoiceGroup formatGroup;
         (formatGroup = new ChoiceGroup("Send email as: ", 1, new String[]{"HTML", "Plain text"}, null)).setSelectedIndex(settings.sslMode, true);
         this.accountsInfoForm.append(formatGroup);
         this.accountsInfoForm.append(this.createTextField("Send email character encoding: ", settings.prefix, 16, 0));
         // Type 2 is the numeric TextField constraint, so these fields take only digits.
         this.accountsInfoForm.append(this.createTextField("Messages per display: ", (new StringBuffer()).append("").append(settings.timeoutSec).toString(), 4, 2));
         ChoiceGroup headerGroup;
         (headerGroup = new ChoiceGroup("Display message headers: ", 2, new String[]{"From", "Subject", "Date"}, null)).setSelectedIndex(0, (settings.retryCount & 1) == 1);
         headerGroup.setSelectedIndex(1, (settings.retryCount & 2) == 2);
         headerGroup.setSelectedIndex(2, (settings.retryCount & 4) == 4);
         this.accountsInfoForm.append(headerGroup);
         this.accountsInfoForm.append(this.createTextField("Number of preview characters of message body: ", (new StringBuffer()).append("").append(settings.maxSize).toString(), 3, 2));
         ChoiceGroup miscGroup;
         (miscGroup = new ChoiceGroup("Misc: ", 2, new String[]{"Bcc to self", "Enable spam filter"}, null)).setSelectedIndex(0, settings.authMode == 1);
         miscGroup.setSelectedIndex(1, settings.logLevel == 1);
         this.accountsInfoForm.append(miscGroup);
         this.display.setCurrent(this.accountsInfoForm);
      }

   }

   /**
    * The quality group is added only when images are turned on and removed again when they are
    * turned off, so the form always has one item or two, never more.
    */
   private void updateImageQualityItem() {
      ChoiceGroup imagesGroup;
      if((imagesGroup = (ChoiceGroup)this.dialogFormB.get(0)).isSelected(0)) {
         if(this.dialogFormB.size() == 1) {
            ChoiceGroup qualityGroup = new ChoiceGroup("Image quality: ", 1, new String[]{"Low", "Medium", "High"}, null);
            // The stored quality index must be 0 to 2, because it selects an entry in a three-item
            // group.
            qualityGroup.setSelectedIndex(((ServerSettings)this.selectedItem).retries, true);
            this.dialogFormB.append(qualityGroup);
         }
      } else if(this.dialogFormB.size() > 1) {
         this.dialogFormB.delete(1);
      }

   }

   private void handleSettingsCommand(Command command) {
      ServerSettings settings;
      if(command == cancelCommand) {
         // Cancel drops only the Advanced Settings form, so its values are not read at save time;
         // the sub-forms that were already built remain.
         this.accountsInfoForm = null;
         this.display.setCurrent(this.accountForm);
      } else if(command == okCommand) {
         this.display.setCurrent(this.accountForm);
      } else if(command == smtpSettingsCommand) {
         if(this.dialogFormC != null) {
            this.display.setCurrent(this.dialogFormC);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.dialogFormC = this.createForm("SMTP Settings");
         this.dialogFormC.setCommandListener(this);
         this.dialogFormC.setItemStateListener(this);
         this.dialogFormC.addCommand(cancelCommand);
         this.dialogFormC.addCommand(okCommand);
         this.deliveryChoice = new ChoiceGroup("Outgoing protocol: ", 1, outgoingProtocols, null);
         this.dialogFormC.append(this.deliveryChoice);
         this.deliveryChoice.setSelectedIndex(settings.altKind, true);
         this.phraseField = this.createTextField((new StringBuffer()).append(outgoingProtocols[settings.altKind]).append(" ").append("Server").toString(), settings.altHost, 128, 0);
         this.dialogFormC.append(this.phraseField);
         String portText;
         if(settings.altPort <= 0) {
            portText = null;
         } else {
            portText = (new StringBuffer()).append("").append(settings.altPort).toString();
         }

         // The port field is six characters wide and numeric; a port of 0 or less is shown as an
         // empty field.
         this.addressField = this.createTextField((new StringBuffer()).append(outgoingProtocols[settings.altKind]).append(" ").append("Port: ").toString(), portText, 6, 2);
         this.dialogFormC.append(this.addressField);
         String smtpUser;
         // When no SMTP username is stored, a new account starts with its email address as the
         // username.
         if(settings.localPath != null && settings.localPath.length() != 0) {
            smtpUser = settings.localPath;
         } else if(this.lastCommand2 == newAccountCommand) {
            smtpUser = ((EmailAddress)settings).address;
         } else {
            smtpUser = null;
         }

         this.dialogFormC.append(this.createTextField("SMTP username: ", smtpUser, 128, 0));
         String smtpPassword;
         // When no SMTP password is stored, the account password is shown in its place.
         if(settings.domain != null && settings.domain.length() != 0) {
            smtpPassword = settings.domain;
         } else {
            smtpPassword = settings.password;
         }

         // 65536 is the TextField PASSWORD modifier, so the entry is masked.
         this.dialogFormC.append(this.createTextField("SMTP password: ", smtpPassword, 128, 65536));
         this.display.setCurrent(this.dialogFormC);
      } else if(command == popSettingsCommand) {
         if(this.dialogFormA != null) {
            this.display.setCurrent(this.dialogFormA);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.dialogFormA = this.createForm("POP/IMAP Settings");
         this.dialogFormA.setCommandListener(this);
         this.dialogFormA.setItemStateListener(this);
         this.dialogFormA.addCommand(cancelCommand);
         this.dialogFormA.addCommand(okCommand);
         this.popProtocol = new ChoiceGroup("Incoming protocol: ", 1, incomingProtocols, null);
         this.dialogFormA.append(this.popProtocol);
         this.popProtocol.setSelectedIndex(settings.activeKind, true);
         this.popUsername = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.activeKind]).append(" ").append("Username").toString(), settings.username, 64, 0);
         this.dialogFormA.append(this.popUsername);
         this.nameField = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.activeKind]).append(" ").append("Server").toString(), settings.activeHost, 128, 0);
         this.dialogFormA.append(this.nameField);
         String portText;
         if(settings.activePort <= 0) {
            portText = null;
         } else {
            portText = (new StringBuffer()).append("").append(settings.activePort).toString();
         }

         this.popPort = this.createTextField((new StringBuffer()).append(incomingProtocols[settings.activeKind]).append(" ").append("Port: ").toString(), portText, 6, 2);
         this.dialogFormA.append(this.popPort);
         this.folderChoice = new ChoiceGroup("IMAP Folder view", 1, new String[]{"All", "Subscribed"}, null);
         this.folderField = this.createTextField("Start IMAP folder: ", settings.folder, 128, 0);
         // Both indexes are reset to -1 before updateTypeOptions runs, so it treats the protocol
         // choice as changed and adds the fields that fit it.
         this.folderIndex = -1;
         this.lastTypeIndex = -1;
         this.updateTypeOptions();
         this.display.setCurrent(this.dialogFormA);
      } else if(command == imageSettingsCommand) {
         if(this.dialogFormB != null) {
            this.display.setCurrent(this.dialogFormB);
            return;
         }

         settings = (ServerSettings)this.selectedItem;
         this.dialogFormB = this.createForm("Image Settings");
         this.dialogFormB.setItemStateListener(this);
         this.dialogFormB.setCommandListener(this);
         this.dialogFormB.addCommand(cancelCommand);
         this.dialogFormB.addCommand(okCommand);
         ChoiceGroup imagesGroup;
         (imagesGroup = new ChoiceGroup("Images: ", 1, new String[]{"On", "Off"}, null)).setSelectedIndex(settings.useTls?0:1, true);
         this.dialogFormB.append(imagesGroup);
         this.updateImageQualityItem();
         this.display.setCurrent(this.dialogFormB);
      }

   }

   private void handleReplyCommand(Command command) {
      MessageSummary entry;
      // An index of -1 marks a folder rather than a message, so reply and forward are refused for
      // it.
      if((entry = this.currentItem(-1)).kind == -1) {
         this.showAlert((byte)114, (byte)3, "Cannot reply or forward to a folder");
         return;
      }

      EmailAddress[] recipients;
      if(command == forwardCommand) {
         // Forward is composed with no recipients; reply sends to the sender, and reply-all also
         // adds the original Cc list.
         this.startCompose(2, entry.index, null, null, null, (new StringBuffer()).append("FWD: ").append(entry.text).toString(), null, null, entry.label, entry.kind, false, false, true);
      } else if(command == replyCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.startCompose(1, entry.index, recipients, null, null, (new StringBuffer()).append("Re: ").append(entry.text).toString(), null, null, entry.label, entry.kind, false, false, true);
      } else if(command == replyAllCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.startCompose(1, entry.index, recipients, entry.recipients, null, (new StringBuffer()).append("Re: ").append(entry.text).toString(), null, null, entry.label, entry.kind, false, false, true);
      }

      this.showCompose();
   }

   private void showMessageDetails() {
      MessageSummary entry;
      if((entry = this.currentItem(-1)).kind == -1) {
         this.showAlert((byte)-119, (byte)3, "\'Details\' command only valid for messages, not folders");
         return;
      }

      // The worker is given its arguments through sendText and sendInt in the order list, body,
      // index, and is only started after all of them have been queued.
      this.startWorker((byte)6, false, false, (byte)0, false);
      this.fillEditFields(entry.index);
      this.sendText(entry.label);
      this.sendInt(entry.kind);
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
            // The worker must exist before the sendIndex/sendInt calls below, because they write
            // into its request. It is started only after the whole request is written.
            startWorker((byte)3,true,false,(byte)0,false);
            // The request begins with the number of entries that follow. Each triple after it is
            // groupId, messageId-1 and messageUid for the last message of one group.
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
               while(index<items.size()&&(entry=(MessageSummary)items.elementAt(index)).kind==-1)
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
                  fillEditFields(entry.index);
                  sendInt(entry.kind-1);
                  sendText(entry.label);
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
         if(isListSelected(searchIndex))
         {
            resetState();
            if(accountPickerList!=null)
               display.setCurrent(accountPickerList);
            else
               display.setCurrent(searchForm);
         }
         else if(attachmentList3.size()==1)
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
            attachmentList3.removeElement(currentView());
            display.setCurrent(currentList());
         }
      }
      else if(command==openCommand||command==List.SELECT_COMMAND&&!settings.readOnly)
      {
         stopWorker();
         MessageSummary entry=currentItem(-1);
         // A messageId of -1 marks a folder row rather than a message. Opening it asks the server
         // for its contents (request type 3) and does not fetch a message (type 4).
         if(entry.kind!=-1)
         {
            resetState();
            ServerSettings account=(ServerSettings)accounts.elementAt(entry.index);
            // The message is marked read on the device before the fetch starts.
            entry.flagged=false;
            currentUrl2=null;
            startWorker((byte)4,true,account.useTls,account.retries,settings.notify);
            fillEditFields(entry.index);
            sendText(entry.label);
            sendInt(entry.kind);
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
            fillEditFields(entry.index);
            sendInt(-1);
            sendText(entry.summary);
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
      else if(command==cmdDelete||command==markReadCommand||command==deleteCommand)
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
            else if(selectedAction!=cmdDelete||!deleteAllConfirmed||!settings.fullscreen)
            {
               // Request types: 7 is cmdDelete, 11 is markReadCommand, 12 is deleteCommand.
               int requestType=0;
               if(selectedAction==cmdDelete)
                  requestType=7;
               else if(selectedAction==markReadCommand)
                  requestType=11;
               else if(selectedAction==deleteCommand)
                  requestType=12;
               startWorker((byte)requestType,true,false,(byte)0,false);
               sendInt(selectedCount);
               for(int i=0;i<size;i++)
               {
                  if(flags[i])
                  {
                     // columnWidths maps a list row to its place in the entries, so the row index
                     // i and the entry position can differ.
                     MessageSummary entry=currentItem(columnWidths[i]);
                     fillEditFields(entry.index);
                     // The row index goes into the request together with each selected message's
                     // ids.
                     sendInt(i);
                     sendText(entry.label);
                     sendInt(entry.kind);
                  }
               }
               ((Thread)worker).start();
            }
            else
               showConfirm((byte)3,"Are you sure you want to delete all selected messages?");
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
         if(attachmentList3.size()==1)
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
            attachmentList3.removeElement(attachmentList3.lastElement());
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
            resetState();
            if(isListSelected(aboutIndex)||
               isListSelected(PicoMail.this.bodyFieldIndex)||isListSelected(privacyIndex)||
               isListSelected(PicoMail.this.supportIndex))
               display.setCurrent(mainMenu);
            else if(isListSelected(replyToFieldIndex))
               display.setCurrent(documentListView);
            else if(isListSelected(settingsIndex))
               display.setCurrent(confirmForm);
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
         display.setCurrent(confirmForm);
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
         // In fullscreen mode, deleting a message asks for confirmation first.
         if(PicoMail.settings.fullscreen)
            showConfirm((byte)12,"Are you sure you want to delete this message?");
         else 
            handleSendCommand(cmdDelete);
        
      }
      else if(command==markReadCommand||command==deleteCommand)
      {
         handleSendCommand(command);
      }
      else if(command==detailsCommand)
      {
         showMessageDetails();
      }
      else if(command==smsUrlCommand)
      {
         buildSmsForm(null,null,null,currentUrl2);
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
               startWorker((byte)5,true,sectionForm.multiSelect,sectionForm.mode,sectionForm.enabled);
               currentUrl2=sectionForm.title;
               sendText(sectionForm.title);
               ((Thread)worker).start();
            }
         }
      }
      else if(command==findCommand)
      {
         findForm=createForm("Find");
         
         // The search field is limited to 128 characters and starts with the previous search text.
         findForm.append(createTextField("Search for: ",lastSearchText,128,0));
         ChoiceGroup group;
         group=new ChoiceGroup(null,ChoiceGroup.MULTIPLE,new String[]{"Exact match"},null);
         // The "Exact match" box starts from settings.dirty.
         group.setSelectedIndex(0,settings.dirty);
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
      else if(command==selectCommand||command==List.SELECT_COMMAND&&!PicoMail.settings.readOnly)
      {
         String header=alphaList.getString(alphaList.getSelectedIndex());
         // In compact mode only one choice can be made. Otherwise several can be chosen.
         contactList2=new List(header,compactMode?Choice.EXCLUSIVE:Choice.MULTIPLE);
         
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
      else if(command==selectCommand||command==List.SELECT_COMMAND&&!settings.readOnly)
      { 
         
         String header=digitsList.getString(digitsList.getSelectedIndex());
         attachmentList=new List(header,compactMode?Choice.EXCLUSIVE:Choice.MULTIPLE);
         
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
    * settings.signature.
    */
   private void handleAccountCommand(Command command)
   {
      if(command==exitCommand)
      {
         saveSettings();
         this.notifyDestroyed();
      }
      else if(command==okCommand)
      {
         if(PicoMail.settings.signature.equals(((TextField) deliveryForm.get(0)).getString()))
            display.setCurrent(mainMenu);
         else
         {
            // wrong entry: clear the field and ask again
            TextField field=(TextField) deliveryForm.get(0);
            // The field is cleared so a wrong entry is never left on screen.
            field.delete(0,field.size());
            display.setCurrent(deliveryForm);
            
         }
      }
   }
   
   private void handleAddressPickCommand(Command command)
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
            accountList.removeCommand(backCommand);
            accountList.addCommand(cancelCommand);
         }   
         display.setCurrent(homeScreen);
      }
      
      else if(command==cancelCommand)
      {
         // Cancel puts back the selection that was there before editing, then returns to the form
         // that opened the list.
         restoreSelection(accountList);
         display.setCurrent(homeScreen);
         
      }
   }
   private void handleDisplayCommand(Command command, Displayable current)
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
         if(homeScreen==accountsMenuForm)
         {
            StringBuffer selectedPhones=new StringBuffer();
            // The return value is false when a selected contact could not be added as a recipient.
            // In that case an alert is shown instead of returning straight to the form.
            boolean allPhones=appendSelectedItems(null,ccList,selectedPhones); 
            if(selectedPhones.length()==0)
            {
               selectedPhones.append("None\n");
            }
            
            toField=new StringItem("To: ",selectedPhones.toString());
            // The last item of phoneForm is taken to be the "To: " line. It is replaced with the
            // new one.
            accountsMenuForm.delete(accountsMenuForm.size()-1);
            accountsMenuForm.append(toField);
            
            if(allPhones) // Take me back to Messaging
            {
               display.setCurrent(accountsMenuForm);
            }
            else
               showAlert((byte)-92,(byte)2,"Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
            
         }
         else if(homeScreen==progressForm)
         {
            boolean found=false;            
            int selectedIndex=-1;
            String selected=null;
            // This needs a selection that is not empty. Only the group part of the address is
            // copied into the form's first field.
            if((selectedIndex=ccList.getSelectedIndex())!=-1&&(selected=ccList.getString(selectedIndex))!=null&&selected.length()!=0)
            {
               EmailAddress accountAddress=new EmailAddress(selected);
               if(accountAddress.group!=null&&accountAddress.group.length()!=0)
               {
                  TextField tfield=(TextField)  progressForm.get(0);
                  tfield.setString(accountAddress.group);
                  found=true;                                                             
               }
            }
            if(!found)
               showAlert((byte)-87,(byte)3,"This contact has no phone number");
            else
               display.setCurrent(progressForm);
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
         lastCommand2=newContactCommand;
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
            int i = accountList == null ? accountIndex : accountList.getSelectedIndex();
            stream.writeUTF(i >= 0 && i < accounts.size() ? ((ServerSettings) accounts.elementAt(i)).format() : "");
            writeSelectedList(stream, ccList);
            writeSelectedList(stream, bccList);
            writeSelectedList(stream, attachmentList2);
            stream.writeUTF(isSubjectEmpty() ? "" : ((TextField) shortcutForm.get(0)).getString());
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
    private void handleSaveCommand() {
        boolean newDraft = currentDraftId == -1;
        if (!saveDraft()) {
            showAlert((byte) -117, (byte) 3, "Failed to save this draft");
        } else if (newDraft) {
            showAlert((byte) -116, (byte) 1, "Successfully saved message as draft");
        } else {
            showAlert((byte) -115, (byte) 1, "Successfully updated message draft");
        }
    }
}
