package com.weldatec.picomail;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import com.weldatec.mail.MailService;
import com.weldatec.contacts.ContactSource;
import com.weldatec.sms.SmsService;
import com.weldatec.media.MediaService;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Central MIDlet controller: builds every screen, routes commands and keeps shared state in
 * statics so worker and importer threads can reach it.
 */
public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    public static long lastSyncTime = 0L;
    public static long bytesReceivedTotal = 0L;
    public static long bytesSentMonth = 0L;
    public static long bytesReceivedMonth = 0L;
    private static Display display;
    private List folderList2;

    private List authRealms;
    private Form basicAuthDetails;
    private int basicAuthDeleteScope;
    private String baseHost;
    private Form composeForm2;
    private Form searchForm;
    private Form aboutForm;
    private Form aboutForm2;

    private Vector history;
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
    private List folderList;
    private List digitsList;
    private boolean compactMode;
    private boolean errorFlag;
    private boolean busyFlag;
    private List browseList;
    private Vector accounts = new Vector();
    private Vector contactsVector = new Vector();
    private Form advancedSettingsForm2 = null;
    public static int pendingRequests = 0;

    private static boolean accountSelected;
    private static int currentDraftId;
    private static Vector draftsVector;
    private static List draftsList;
    public static boolean debugEnabled;
    public static boolean busy2;
    private Vector documents = new Vector();
    private List documentListView;
    private List linkSetList;
    private Vector quickReplies;
    private List confirmList2;
    private static Command newShortcutCommand = new Command("New shortcut", 1, 99);
    private Command pendingCommand = null;
    private static Command cmdSend = new Command("Send", 1, 11);
    private static Command resetCommand = new Command("Reset", 1, 2);
    static final Command stopCommand = new Command("Stop", 1, 1);
    static final Command okCommand = new Command("Ok", 4, 1);
    private static Command nextCommand = new Command("Next", 1, 9);
    private static Command cancelCommand = new Command("Cancel", 3, 2);
    private static Command selectCommand = new Command("Select", 1, 2);
    private static Command exitCommand = new Command("Exit", "Quit", 7, 99);
    private static Command backCommand = new Command("Back", 2, 98);
    private static Command openCommand = new Command("Open", 1, 1);
    private static Command newAccountCommand = new Command("New Account", 1, 10);
    private static Command newContactCommand = new Command("New Contact", 1, 10);
    private static Command cmdEdit = new Command("Edit", 1, 11);
    private static Command newDraftCommand;
    private static Command cmdDelete;
    private static Command clearCommand;
    private static Command markReadCommand;
    private static Command deleteCommand;
    private static Command advancedCommand;

    private ServerRequest worker = null;
    private Vector activeEntries;
    private String activeTitle;
    private String activeStore;
    public static MailOptions settings;
    public static String appVersion;
    public static String appName;

    private int[] columnWidths;
    public static ContactSource cacheStore;
    public static MailService addressBookHelper;
    public static SmsService smsService;
    public static MediaService contactLookup;

    private boolean contactsImported;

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
        documentListView = new List("Saved Documents", List.IMPLICIT);
        int i = 0, size;
        for (size = documents.size(); i < size; i++) {
            SavedDocument r = (SavedDocument) documents.elementAt(i);
            documentListView.append(r.title, null);
        }
        if (i > 0) {
            documentListView.addCommand(openCommand);
            documentListView.addCommand(cmdDelete);
            documentListView.addCommand(clearCommand);
        }
        documentListView.addCommand(backCommand);
        documentListView.setCommandListener(this);
        display.setCurrent((Displayable) documentListView);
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
                        Account account = (Account) accounts.elementAt(i);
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
                addressBookHelper.show(this, display, mainMenu, true, null, null, settings.readOnly, settings.fullscreen);
            } else if (index == statisticsIndex) {
                aboutForm2 = createForm("Statistics");
                aboutForm2.addCommand(okCommand);
                aboutForm2.addCommand(resetCommand);
                // SMS and MMS counts appear only when the matching service exists; MMS needs
                // contactLookup, while SMS shows with either service.
                String s = "Since reset: " + formatSize(settings.startTime) + " " + "data";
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
                aboutForm2.append("Data this month: " + formatSize(settings.lastModified) + "\n");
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
                } else if (smsService != null || contactLookup != null)
                    composeSms(null, null, null, "Check out PicoMail, a free email app from Acme Mobile. Download by entering http://acmemobile.example/wap into the browser on your phone.");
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
                    draftsVector.addElement(new Draft(i, b));
                } catch (IOException ioe) {
                }
            }
        } catch (Exception e) {
        } finally {
            closeRecordResources(re, rs);
        }

        draftsList = new List("Drafts", List.IMPLICIT);
        for (int i = 0; i < draftsVector.size(); i++) {
            Draft d = (Draft) draftsVector.elementAt(i);
            draftsList.append(d.title, null);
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
            setComposeFields(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
            showCompose();
        } else {
            int index;
            if ((command == cmdDelete || command == cmdSend || command == cmdEdit) && (index = draftsList.getSelectedIndex()) != -1) {
                Draft draft = (Draft) draftsVector.elementAt(index);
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
                    EmailAddress r = new EmailAddress(draft.from);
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
                    setComposeFields(0, index, draft.to, draft.cc, draft.bcc, draft.subject, draft.body, draft.attachments, null, -1, false, false, true);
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
        HistoryEntry item = currentItem(-1);
        sendText(item.folder);
        sendInt(0);
        sendText(item.uid);
        sendInt(item.number);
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
        new Thread(new ContactImporter(this)).start();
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
        Draft draft = (Draft) draftsVector.elementAt(draftsList.getSelectedIndex());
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
        int index = documentListView.getSelectedIndex();
        SavedDocument r = (SavedDocument) documents.elementAt(index);
        int recordId = r.id;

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
}
