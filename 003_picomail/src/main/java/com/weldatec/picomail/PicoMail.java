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

/**
 * Main MIDlet: it owns every screen and acts as the command, item-command and item-state listener
 * and as the comparator for record enumerations.
 */
public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long lastSyncTime = 0;
    public static long bytesReceivedTotal = 0;
    public static long bytesSentMonth = 0;

    public static long bytesReceivedMonth = 0;

    private static final int KB = 1024;
    private static final int MB = (KB * KB);

    private static Display myHarness;
    private List accountList;
    private List messageList;
    private List mailboxList;
    private List menuList;
    private Form accountForm;
    private int accountIndex;
    private List addressList;
    private Form contactForm;
    private int contactIndex;
    private Account account;
    private String selectedName;
    private String selectedAddress;
    private Form editForm;
    private Form detailsForm;
    private Form optionsForm;
    private Form infoForm;
    private Vector entries;
    private int messageCount;
    private int unreadCount;
    private int newCount;
    private int totalCount;
    private int firstMessage;
    private int lastMessage;
    private int pageStart;
    private int pageEnd;
    private int scrollIndex;
    private int linkIndex;
    private int imageIndex;
    private int fieldIndex;
    private int attachmentIndex;
    private int folderPosition;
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
    private int selectionStart;
    private int selectionEnd;
    private Vector selectedNames;
    private List confirmList;
    private boolean confirmPending;
    private List bccList;
    private Vector ccVector;
    private List attachmentList2;
    private Vector linksVector;
    private List ccList;
    private Vector bodyVector;
    private TextBox bodyBox;
    private Form shortcutForm;
    private Form sendForm;
    private Displayable homeScreen;
    private List browseList;
    private Displayable previousDisplay;
    private Displayable nextDisplay;
    private Displayable savedDisplay = null;
    private Vector primaryEntries = new Vector<>();
    private Vector secondaryEntries = new Vector<>();
    private Form helpForm = null;
    private Form aboutInfoForm = null;
    private Form statsForm = null;
    private Form storageForm = null;
    private Form displayForm = null;
    private Form imagesForm = null;
    private Form accountsInfoForm = null;
    private Form serverForm = null;
    private Form smtpForm = null;
    private Form popForm = null;
    private Form signatureForm = null;
    private Form limitsForm = null;
    private Form confirmForm;
    private byte confirmType;
    private Displayable confirmReturn;
    private Form alertForm;
    private byte pendingAction;
    private Displayable actionReturn;
    public static int requestCount = 0;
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
    private StringItem statusItem = null;
    private String attachmentName;
    private int priority;
    private Form priorityForm;
    private Form settingsForm;
    public static boolean initialized;
    public static boolean paused;
    public static byte[] sharedBuffer;
    private byte messageMode;
    private Vector savedMessages = new Vector<>();
    private List savedMessageList;
    private DataInputStream contentStream = null;
    private ChoiceGroup optionChoice = null;
    private Form findForm;
    private String lastSearchText = null;
    private List accountMenu, ccPickList;
    private Form aboutForm3;
    private int deleteAction = -1;
    private Form linkSetsForm;
    private ChoiceGroup encryptChoice;
    private List linkSetList;
    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
    private Vector quickReplies;
    private Form phraseForm;
    private List confirmList2;
    private static Command expandCommand = new Command("Expand shortcuts", Command.SCREEN, 100);
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99);
    private static Command newShortcutCommand = new Command("New shortcut", Command.SCREEN, 99);
    private static Command cmdDeliveryOptions = new Command("Delivery options", Command.SCREEN, 12);
    private static Command cmdLinkSets = new Command("Link sets", Command.SCREEN, 99);
    private static Command cmdPriority = new Command("Priority", Command.SCREEN, 10);
    private static Command cmdImport = new Command("Import", Command.SCREEN, 99);
    private Command pendingCommand = null;
    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private static Command cmdSendTo = new Command("Send to", Command.SCREEN, 2);
    private static Command findCommand = new Command("Find", Command.SCREEN, 101);
    private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
    private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
    private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);
    private static Command fontSizeCommand = new Command("Font size", Command.SCREEN, 99);
    private static Command formDataCommand = new Command("Form data", Command.SCREEN, 99);
    private static Command smsUrlCommand = new Command("SMS URL", Command.SCREEN, 99);
    private static Command saveMessageCommand = new Command("Save msg", Command.SCREEN, 99);
    private static Command savedMsgsCommand = new Command("Saved msgs", Command.SCREEN, 99);
    private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);
    private static Command reloadCommand = new Command("Reload", Command.SCREEN, 100);
    private static Command topCommand = new Command("Top", Command.SCREEN, 3);
    private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);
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
    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);
    private static Command basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2);
    private static Command cmdSms = new Command("SMS", Command.SCREEN, 3);
    private static Command myInfoCommand = new Command("My info", Command.SCREEN, 4);
    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static Command okItemCommand = new Command("Ok", Command.OK, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command saveExitCommand = new Command("Save & exit", Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    private static Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command contextCommand;
    private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 10);
    private static Command cmdPhone = new Command("Phone", Command.SCREEN, 11);
    private static Command selectAllCommand = new Command("Select all", Command.SCREEN, 11);
    private static Command unselectAllCommand = new Command("Unselect all", Command.SCREEN, 12);
    private static Command alphaCommand = new Command("A-Z", Command.SCREEN, 13);
    private static Command numericCommand = new Command("0-9", Command.SCREEN, 13);
    private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);

    static {
        new Command("New", Command.SCREEN, 10);
    }

    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command clearCommand = new Command("Delete all", Command.SCREEN, 12);
    private static Command openLinkCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command extraCommand;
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
    private String currentUrl2;

    private boolean changed;
    private byte encoding;

    private boolean saved;
    private TextField popUsername, nameField, popPort, smtpPort, phraseField;
    private ChoiceGroup popProtocol, smtpEncryption, deliveryChoice;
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
    private static Item currentItem = null;
    private static Item currentItem2 = null;
    private int[] columnWidths;
    private boolean busy = false;
    private String currentFormAction = null;
    private ComposeForm composeForm3 = null;
    private String currentStatus;

    public static com.weldatec.contacts.ContactSource cacheStore = null;
    private boolean contactSourceReady = false;
    public static com.weldatec.mail.MailService addressBookHelper = null;
    private boolean mailServiceReady = false;
    public static com.weldatec.camera.CameraController formStore = null;
    private boolean cameraReady = false;
    public static com.weldatec.sms.SmsService smsService = null;
    private boolean smsReady = false;
    public static com.weldatec.media.MediaService contactLookup = null;
    private boolean mediaReady = false;
    private boolean tickerShown;
    private static ItemStateListener itemStateHandler;
    private static ItemCommandListener itemCommandHandler;
    private boolean contactsImported = false;

    public PicoMail() {
        // These static handles let static helpers such as createTextField and createForm register
        // this instance as a listener. They must be set before any form is built.
        itemStateHandler = this;
        itemCommandHandler = this;

        // Optional modules: a missing class leaves its handler null.
        if (!mailServiceReady) {
            mailServiceReady = true;

            try {
                addressBookHelper = com.weldatec.mail.MailService.getInstance();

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
                smsService = com.weldatec.sms.SmsService.getInstance();

            } catch (ClassNotFoundException e) {
                smsService = null;

            }
        }

        if (!mediaReady) {
            mediaReady = true;

            try {
                contactLookup = com.weldatec.media.MediaService.getInstance();

            } catch (ClassNotFoundException e) {
                contactLookup = null;

            }
        }


        // Stored entries load before settings. Anything that builds text fields or forms must wait
        // until loadSettings has run, because those helpers read settings.
        loadRecords(true, this, primaryEntries);
        loadRecords(false, this, secondaryEntries);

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
        myHarness = Display.getDisplay(this);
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
            myHarness.setCurrentItem(i);

        } catch (Exception e) {
            myHarness.setCurrent(f);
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
                StoredMessage message = new StoredMessage(recordId, data);
                savedMessages.addElement(message);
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
            settings.startTime = stream.readLong();
            settings.endTime = stream.readLong();
            settings.selectedIndex = stream.readInt();
            settings.lastModified = stream.readLong();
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
            settings.lastModified = 0;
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
            stream.writeLong(settings.startTime);
            stream.writeLong(settings.endTime);
            stream.writeInt(settings.selectedIndex);
            stream.writeLong(settings.lastModified);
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


}
