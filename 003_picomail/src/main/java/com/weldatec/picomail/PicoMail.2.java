package com.weldatec.picomail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.weldatec.contacts.ContactSource;
import com.weldatec.files.MailService;
import com.weldatec.messaging.MediaService;
import com.weldatec.sms.SmsService;

public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    public static long firstCounter = 0L;
    public static long secondCounter = 0L;
    private static Display display;
    private Form searchForm;
    private int checkMailIndex;
    private int toFieldIndex;
    private int draftsIndex;
    private int accountsIndex;
    private int contactsIndex;
    private int settingsIndex;
    private int searchIndex;
    private int lastError;
    private int statisticsIndex;
    private int bodyFieldIndex;
    private int aboutIndex;
    private int supportIndex;
    private int ccFieldIndex;
    private int privacyIndex;
    private int replyToFieldIndex;
    private List mainMenu = null;
    private List contactList = null;
    private List accountPickerList;
    private Vector selectedNames;
    private Displayable previousDisplay;
    private Displayable nextDisplay;
    private Displayable savedDisplay = null;
    private Vector accounts = new Vector();
    private Vector contactsVector = new Vector();
    private Form editForm = null;
    private Form dialogFormA = null;
    private Form dialogFormC = null;
    private Form deliveryForm = null;
    public static int pendingRequests = 0;
    private static boolean accountSelected;
    private Form auxForm;
    public static boolean firstFlag;
    public static boolean secondFlag;
    public static byte[] sharedData;
    private DataInputStream contentStream = null;
    private Vector quickReplies;
    private static Command cmdImport = new Command("Import", 1, 99);
    private static Command cmdSendSms = new Command("Send SMS", 1, 9);
    static final Command stopCommand = new Command("Stop", 1, 1);
    static final Command okCommand = new Command("Ok", 4, 1);
    private static Command cancelCommand = new Command("Cancel", 3, 2);
    private static Command saveCommand = new Command("Save", 1, 2);
    private static Command selectCommand = new Command("Select", 1, 2);
    private static Command exitCommand = new Command("Exit", "Quit", 7, 99);
    private static Command backCommand = new Command("Back", 2, 98);
    private static Command addCommand;
    private static Command newAccountCommand = new Command("New Account", 1, 10);
    private static Command newContactCommand = new Command("New Contact", 1, 10);
    private static Command cmdPhone = new Command("Phone", 1, 11);
    private static Command cmdEdit = new Command("Edit", 1, 11);
    private static Command cmdDelete;
    private static Command advancedCommand;
    private ServerRequest worker = null;
    private Object selectedItem;
    private String currentUrl2;
    private boolean finalBody;
    private byte encoding;
    private boolean lastPart;
    private ChoiceGroup accountChoice;
    private ChoiceGroup folderChoice;
    private int folderIndex;
    private int lastTypeIndex;
    private TextField folderField;
    private Vector activeEntries;
    private String activeTitle;
    private String activeStore;
    private Command lastCommand;
    public static MailOptions settings;
    private Vector viewStack;
    private ServerSettings currentSettings;
    public static String firstText;
    public static String secondText;
    public static String thirdText;
    public static String fourthText;
    public static String fifthText;
    public static String sixthText;
    public static String seventhText;
    private static Font listFont;
    private boolean busy = false;
    public static ContactSource cacheStore;
    public static MailService addressBookHelper;
    public static SmsService smsService;
    public static MediaService contactLookup;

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
        int selected = this.accountChoice.getSelectedIndex();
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
                if (this.lastCommand == newAccountCommand && this.dialogFormC == null) {
                    cc.localPath = new String(cc.address);
                }

                dos.writeUTF(cc.localPath);
                if (this.lastCommand == newAccountCommand && this.dialogFormC == null) {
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
            if (this.lastCommand == cmdEdit) {
                prompt = "Edit Account";
            } else {
                prompt = "New Account";
            }
        } else if (this.lastCommand == cmdEdit) {
            prompt = "Edit Contact";
        } else {
            prompt = "New Contact";
        }

        this.editForm = createForm(prompt);
        if (!isAccountEntry) {
            String nestr = null;
            if (this.lastCommand == cmdEdit) {
                nestr = entry.name;
            }

            // Contacts get a name field; accounts start with the address, so form item indexes
            // differ between the two kinds.
            this.editForm.append(createTextField("Display name: ", nestr, 128, 0));
        }

        String nestr = null;
        if (this.lastCommand == cmdEdit) {
            nestr = entry.address;
        }

        this.editForm.append(createTextField("Email address: ", nestr, 128, 1));
        if (isAccountEntry) {
            if (this.lastCommand == cmdEdit) {
                // A new account has no password field on this form.
                this.editForm.append(createTextField("Email password: ", ((ServerSettings) entry).password, 128, 65536));
            }
        } else {
            nestr = null;
            if (this.lastCommand == cmdEdit) {
                nestr = entry.group;
            }

            this.editForm.append(createTextField("Phone number: ", nestr, 128, 3));
        }

        this.editForm.addCommand(cancelCommand);
        this.editForm.addCommand(saveCommand);
        if (this.lastCommand == cmdEdit && isAccountEntry) {
            this.editForm.addCommand(advancedCommand);
        }

        this.editForm.setCommandListener(this);
        display.setCurrent(this.editForm);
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

    private FolderView currentView() {
        return (FolderView) this.viewStack.lastElement();
    }

    private List currentList() {
        FolderView view = this.currentView();
        return view.list;
    }

    private Vector currentItems() {
        FolderView view = this.currentView();
        return view.items;
    }

    /**
     * An index of -1 means use the current list's selection; the result is null only when the top
     * view has no list.
     */
    private HistoryEntry currentItem(int selectedIndex) {
        if (selectedIndex == -1) {
            List list = this.currentList();
            if (list == null) {
                return null;
            }

            selectedIndex = list.getSelectedIndex();
        }

        Vector items = this.currentItems();
        HistoryEntry item = (HistoryEntry) items.elementAt(selectedIndex);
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
                HistoryEntry entry = (HistoryEntry) items.elementAt(i);
                if ((entry.flag != -1 || entry.flag == -1 && includeAll) && previousIndex != entry.index) {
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
}
