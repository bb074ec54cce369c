package com.weldatec.picomail;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PicoMail extends MIDlet implements ByteCallback,
        CommandListener,
        ItemCommandListener,
        ItemStateListener,
        RecordComparator {

    static Display display;

    private Object accountSettings;

    private List homeList = null;
    private List accountsList = null;
    private List accountSelector;
    private List accountSelector2;
    private List accountsPicker;
    private List filteredContactList;
    private List bookmarksList;
    private List bookmarkMenuList;
    private List contactList;
    private List folderList;
    private List attachmentList;
    private List attachList;

    private Form mainForm;
    private Form accountForm2 = null;
    private Form addressForm = null;
    private Form contactForm = null;
    private Form cancelForm = null;
    private Form confirmForm;
    private Form confirmForm3 = null;
    private Form searchForm;
    private Form lockForm = null;

    private Displayable previousScreen;
    private Displayable nextScreen;

    private Account currentAccount;

    private int currentIndex;
    private int imapEndIndex;

    private Vector accounts = new Vector();
    private Vector contacts = new Vector();
    private Vector bookmarks = null;
    private Vector attachments;

    private Vector attachmentQueue;

    private byte confirmAction;

    private String basePath;

    public static String accountName = null;
    public static String userName = null;
    public static String configuration = null;

    public static String charsetName = null;

    private TextField hostField;
    private TextField nameField;
    private TextField addressField;
    private TextField smtpHostField;
    private TextField smtpPortField;
    private ChoiceGroup encodingGroup;
    private ChoiceGroup authGroup;
    private ChoiceGroup encodingGroup2;

    private static boolean deleteConfirmed;
    private static boolean multipleSelection;

    private Command lastCommand;
    private String currentUrl;

    public static ViewState settings;

    //drafts
    private static Vector draftRecords;
    private static List draftList;

    private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
    private static Command topCommand = new Command("Top", Command.SCREEN, 3);
    private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 99);
    private static Command replyAllCommand = new Command("Reply All", Command.SCREEN, 99);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 99);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
    private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
    private static Command newDraftCommand = new Command("New Draft", Command.SCREEN, 1);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 13);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 14);

    private static Command clearCommand;
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static String[] incomingProtocols = {"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};
    private static String[] outgoingProtocols = {"SMTP", "SMTP(Secure)"};
    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 1);
    private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
    private static Command imagesCommand = new Command("Images", Command.SCREEN, 3);

    private ServerRequest reader = null;

    private int authIndex;
    private int fromIndex;

    private TextField imapStartFolder;

    private Vector entries;
    private String storeName;
    private int contactCount;

    private int[] selectedIndexes;


    /**
     * Reads the stored drafts and shows them in the drafts list.
     */
    private void loadDrafts() {
        draftRecords = new Vector();
        int n = 0;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("d", false);
            // Sorts with this class's compare and reads a snapshot, not kept in step with later
            // store changes.
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, this, false);
            while (recordEnumeration.hasNextElement()) {
                n = recordEnumeration.nextRecordId();
                byte[] byArray = recordStore.getRecord(n);
                try {
                    // A draft record that cannot be parsed is skipped, and the rest still load.
                    draftRecords.addElement(new Message(n, byArray));
                } catch (IOException iOException) {
                    /* empty */
                }
            }
        } catch (Exception exception) {
            /* empty */
        }
        draftList = new List("Drafts", Choice.IMPLICIT);
        int n2 = 0;
        while (n2 < draftRecords.size()) {
            Message message3 = (Message) draftRecords.elementAt(n2);
            draftList.append(message3.title, null);
            ++n2;
        }
        draftList.setCommandListener(this);
        draftList.addCommand(newDraftCommand);
        // Edit, Delete and Send act on a selected draft, so they are offered only when at least
        // one exists.
        if (draftRecords.size() > 0) {
            draftList.addCommand(editCommand);
            draftList.addCommand(deleteCommand);
            draftList.addCommand(sendCommand);
        }
        draftList.addCommand(backCommand);
        display.setCurrent(draftList);
    }

    private static void deleteDraftRecord(int n) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("d", false);
            recordStore.deleteRecord(n);
        } catch (RecordStoreException recordStoreException) {
            // empty catch block
        } finally {
            // The store is closed in every case so each open here is matched by a close.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException closeException) {
                // empty catch block
            }
        }
    }

    private void handleDialogCommand(Command command) {
        if (confirmAction == 7) {
            if (command == yesCommand) {
                saveOrUpdateDraft();
            } else {
                display.setCurrent(previousScreen);
            }
            return;
        }
        if (confirmAction == 6) {
            if (command == yesCommand) {
                saveDraftRecord();
            }
            // Home choices 1, 2, 11, 12, 13 and 14 return to the home list after the save
            // question; every other path goes back to the message list.
            if (!(this.isSelectedIndex(1) || this.isSelectedIndex(12) || this.isSelectedIndex(11)) && !this.isSelectedIndex(14) && !this.isSelectedIndex(13) && !this.isSelectedIndex(2)) {
                display.setCurrent(accountSelector2);
            } else {
                display.setCurrent(homeList);
            }
            return;
        }
        if (confirmAction == 5) {
            if (command == noCommand) {
                display.setCurrent(draftList);
            } else {
                // The draft list rows follow draftRecords order, so the selected row gives the
                // record id to delete.
                deleteDraftRecord(((Message) draftRecords.elementAt(draftList.getSelectedIndex())).recordId);
                // Reloading rebuilds both the vector and the list, keeping rows and records
                // aligned and dropping Edit and Delete once no drafts remain.
                this.loadDrafts();
            }
            return;
        }
        if (confirmAction == 4) {
            if (command == noCommand) {
                display.setCurrent(bookmarksList);
            } else {
                // currentAccount holds the bookmark picked for deletion here, not a mail account.
                bookmarks.removeElement(currentAccount);
                Account account = currentAccount;
                RecordStore recordStore = null;
                try {
                    RecordStore recordStore2 = recordStore = RecordStore.openRecordStore("b", false);
                    recordStore2.deleteRecord(account.recordId);
                    // -1 marks the bookmark as no longer stored, so a later save adds a new
                    // record.
                    account.recordId = -1;
                } catch (Exception exception) {
                    /* empty */
                } finally {
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException recordStoreException) {
                            // empty catch block
                        }
                    }
                }
                // Reloads the accounts and bookmarks from storage so the shown bookmark list
                // matches what was deleted.
                this.loadAccounts(true);
                if (bookmarks == null || bookmarks.size() == 0) {
                    display.setCurrent(homeList);
                } else {
                    this.showBookmarks();
                }
            }
            return;
        }
        if (confirmAction == 3) {
            if (command == noCommand) {
                this.showMessageList(-1, -1, null, (int) 3, null, null, false);
            } else {
                // Resetting the flag lets the repeated Done command pass the confirmation check
                // and send the delete.
                deleteConfirmed = false;
                this.commandAction(doneCommand, accountSelector2);
            }
            return;
        }
        if (confirmAction == 2) {
            if (command == noCommand) {
                display.setCurrent(accountsList);
            } else {
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore(storeName, false);
                    recordStore.deleteRecord(((EmailAddress) entries.elementAt(accountsList.getSelectedIndex())).recordId);
                } catch (RecordStoreException recordStoreException) {
                    /* empty */
                } finally {
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (RecordStoreException recordStoreException) {
                        // empty catch block
                    }
                    // Removes the entry in finally, so it leaves the screen even when the record
                    // delete failed.
                    entries.removeElementAt(accountsList.getSelectedIndex());
                }
                // The same list screen shows either contacts or another entry store; comparing
                // with contacts picks which one to rebuild.
                this.buildEntryList(entries == contacts);
                if (entries.size() <= 0) {
                    display.setCurrent(homeList);
                } else {
                    display.setCurrent(accountsList);
                }
            }
        } else if (confirmAction == 1) {
            if (command == noCommand) {
                display.setCurrent(previousScreen);
            } else {
                // Discarding the message first asks whether to keep it as a draft, which then
                // leads to confirmAction 6.
                this.showConfirm((byte) 6, "Would you like to save this draft message?");
            }
        }
    }

    private void handleSettingsCommand(Command command) {
        if (command == cancelCommand) {
            // Cancel drops the address form so it is built again from saved values next time; Ok
            // keeps the edited form.
            addressForm = null;
            display.setCurrent(accountForm2);
            return;
        }
        if (command == okCommand) {
            display.setCurrent(accountForm2);
            return;
        }
        if (command == smtpCommand) {
            String string;
            // The form is built once and kept, so edits survive going back and coming in again
            // until Cancel.
            if (contactForm != null) {
                display.setCurrent(contactForm);
                return;
            }
            ContactRecord config = (ContactRecord) accountSettings;
            contactForm = new Form("SMTP Settings");
            contactForm.setCommandListener(this);
            contactForm.setItemStateListener(this);
            contactForm.addCommand(cancelCommand);
            contactForm.addCommand(okCommand);
            authGroup = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, outgoingProtocols, null);
            contactForm.append(authGroup);
            // The stored protocol is an index into outgoingProtocols, and labels are taken from
            // the same index, so it must stay in 0..1.
            authGroup.setSelectedIndex(config.outgoingProtocol, true);
            smtpHostField = PicoMail.createTextField(outgoingProtocols[config.outgoingProtocol] + " Server", config.smtpHost, 128, 0);
            contactForm.append(smtpHostField);
            // A port of zero or less means none is set, so the field is left empty.
            String addr = config.smtpPort <= 0 ? null : String.valueOf(config.smtpPort);
            smtpPortField = PicoMail.createTextField(outgoingProtocols[config.outgoingProtocol] + " " + "Port: ", addr, 6, 2);
            contactForm.append(smtpPortField);
            // A new account with no SMTP user fills in its mail address; an edited account leaves
            // the field empty.
            if (config.smtpUser == null || config.smtpUser.length() == 0) {
                string = lastCommand == newAccountCommand ? config.address : null;
            } else {
                string = config.smtpUser;
            }
            contactForm.append(PicoMail.createTextField("SMTP username: ", string, 128, 0));
            // Without a separate SMTP password the incoming password is offered.
            if (config.smtpPassword == null || config.smtpPassword.length() == 0) {
                string = config.password;
            } else {
                string = config.smtpPassword;
            }
            // 65536 is the TextField password flag, so the entry is masked.
            contactForm.append(PicoMail.createTextField("SMTP password: ", string, 128, 65536));
            display.setCurrent(contactForm);
            return;
        }
        if (command == popImapCommand) {

            if (cancelForm != null) {
                display.setCurrent(cancelForm);
                return;
            }
            ContactRecord config = (ContactRecord) accountSettings;
            cancelForm = new Form("POP/IMAP Settings");
            cancelForm.setCommandListener(this);
            cancelForm.setItemStateListener(this);
            cancelForm.addCommand(cancelCommand);
            cancelForm.addCommand(okCommand);
            encodingGroup = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocols, null);
            cancelForm.append(encodingGroup);
            // incomingProtocol indexes incomingProtocols and must stay in 0..3.
            encodingGroup.setSelectedIndex(config.incomingProtocol, true);
            hostField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " " + "Username", config.incomingUser, 64, 0);
            cancelForm.append(hostField);
            nameField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " Server", config.incomingHost, 128, 0);
            cancelForm.append(nameField);
            addressField = PicoMail.createTextField(incomingProtocols[config.incomingProtocol] + " " + "Port: ", config.incomingPort <= 0 ? null : "" + config.incomingPort, 6, 2);
            cancelForm.append(addressField);
            encodingGroup2 = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[]{"All", "Subscribed"}, null);

            imapStartFolder = PicoMail.createTextField("Start IMAP folder: ", config.startFolder, 128, 0);
            // -1 makes updateSelectionFields treat both index fields as not yet placed on the
            // form.
            authIndex = fromIndex = -1;
            this.updateSelectionFields();
            display.setCurrent(cancelForm);
        } else if (command == imagesCommand) {
            if (confirmForm3 != null) {
                display.setCurrent(confirmForm3);
                return;
            }
            ContactRecord config = (ContactRecord) accountSettings;
            confirmForm3 = new Form("Image Settings");
            confirmForm3.setCommandListener(this);
            confirmForm3.addCommand(cancelCommand);
            confirmForm3.addCommand(okCommand);
            ChoiceGroup imageOptions = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[]{"On", "Off"}, null);
            // Choice 0 means images are on and choice 1 off.
            imageOptions.setSelectedIndex(config.images ? 0 : 1, true);
            confirmForm3.append(imageOptions);
            ChoiceGroup quality = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
            // imageQuality is used as the choice index: 0 low, 1 medium, 2 high.
            quality.setSelectedIndex(config.imageQuality, true);
            confirmForm3.append(quality);
            display.setCurrent(confirmForm3);
        }
    }

    private void handleMessageCommand(Command command) {
        MessageSummary summary;
        this.stopSender();
        if (command == detailsCommand) {
            // show the details of the selected message
            summary = getEntry(-1);
            if (summary.messageNumber != -1) {
                createSender((byte) 6, false, false, (byte) 0);
                sendEntry(summary.accountIndex);
                queueString(summary.folder);
                queueInt(summary.messageNumber);
                reader.start();
                return;
            }
            showAlert((byte) -119, (byte) 3, "'Details' command only valid for messages, not folders.");
        } else if (command == nextCommand) {
            // fetch the next messages of every account in the current list
            Vector vector = (Vector) attachmentQueue.elementAt(contactCount);
            // Counts the accounts that still have messages to fetch; zero means every list is
            // exhausted and only the alert is shown.
            int j = countEntries(vector, false);
            if (j != 0) {
                createSender((byte) 3, true, false, (byte) 0);
                queueInt(j);
                // With more than one account in the request, the result list has to show entries
                // from several accounts at once.
                int i = countEntries(vector, true);
                if (i > 1) {
                    multipleSelection = true;
                } else {
                    multipleSelection = false;
                }
                MessageSummary messageSummary = null;
                int k = 0;
                while (k < vector.size()) {
                    // Skips folder rows, whose messageNumber is -1, so only real messages count
                    // toward an account's next fetch.
                    while (k < vector.size() && (messageSummary = (MessageSummary) vector.elementAt(k)).messageNumber == -1) {
                        ++k;
                    }
                    if (k < vector.size()) {
                        i = messageSummary.accountIndex;
                        // Entries of one account sit next to each other; this walks to the last
                        // entry of the run so one request per account is queued.
                        while (k < vector.size() && ((MessageSummary) vector.elementAt(k)).accountIndex == i) {
                            ++k;
                        }
                        // Steps back onto the last entry of the run, since the inner loop stops
                        // one past it. For messages 40, 39, 38 of one account, the fetch starts
                        // below 38.
                        messageSummary = (MessageSummary) vector.elementAt(--k);
                        sendEntry(messageSummary.accountIndex);
                        // Asks for messages below the oldest shown one. If the last number shown
                        // is 38, the request starts at 37.
                        queueInt(messageSummary.messageNumber - 1);
                        queueString(messageSummary.folder);
                        // Moves past the entry just queued so the outer loop goes on with the next
                        // account's run.
                        ++k;
                    }
                }
                reader.start();
            } else {
                showAlert((byte) 3, (byte) 1, "No more messages");
            }
            return;
        } else {
            if (command == backCommand) {
                // For choice 8 on the home list, the list came from the search or account picker
                // screen, so Back returns there.
                if (isSelectedIndex(8)) {
                    resetSession();
                    if (accountsPicker != null) {
                        display.setCurrent(accountsPicker);
                    } else {
                        display.setCurrent(searchForm);
                    }
                    return;
                }
                // Level zero is the top of the folder stack, so Back leaves the message lists
                // altogether.
                if (contactCount == 0) {
                    resetSession();
                    if (accountSelector == null) {
                        display.setCurrent(homeList);
                    } else {
                        display.setCurrent(accountSelector);
                    }
                    return;
                }
                // Drops the current folder level and steps down to the parent one, whose list is
                // then rebuilt from its kept entries.
                attachmentQueue.removeElementAt(contactCount--);
                showMessageList(contactCount, -1, null, 3, null, null, false);
                return;
            }
            // display selected message or folder
            if (command == selectCommand || command == List.SELECT_COMMAND) {
                summary = getEntry(-1);
                // A messageNumber of -1 marks a folder row; only real messages are opened, and
                // folders are listed instead.
                if (summary.messageNumber != -1) {
                    resetAttachments();
                    ContactRecord contact = (ContactRecord) accounts.elementAt(summary.accountIndex);
                    // Clears the local flag before the fetch, so the entry is no longer drawn as
                    // new once opened.
                    summary.seen = false;
                    currentUrl = null;
                    createSender((byte) 4, true, contact.images, contact.imageQuality);
                    sendEntry(summary.accountIndex);
                    queueString(summary.folder);
                    queueInt(summary.messageNumber);
                    // The empty string is queued as the last request argument when a message is
                    // opened from the list.
                    queueString("");
                    reader.start();
                    return;
                }
                createSender((byte) 3, true, false, (byte) 0);
                multipleSelection = false;
                queueInt(1);
                sendEntry(summary.accountIndex);
                // -1 asks for a folder listing from its start rather than from a given message
                // number.
                queueInt(-1);
                queueString(summary.path);
                reader.start();
                return;
            }
            if (command == stopCommand) {
                accountSelector2.removeCommand(stopCommand);
                accountSelector2.setTicker(null);
                return;
            }
            if (command == deleteCommand || command == markReadCommand || command == markUnreadCommand) {
                clearCommand = command;
                // A delete needs a confirmation round; deleteConfirmed makes the Done step ask
                // first.
                if (command == deleteCommand) {
                    deleteConfirmed = true;
                }
                this.showMessageList(contactCount, accountSelector2.getSelectedIndex(), null, 2, command, null, false);
            } else if (command == doneCommand) {
                int n = accountSelector2.size();
                if (n == 0) {
                    this.showMessageList(contactCount, -1, null, 3, null, null, false);
                } else {
                    boolean[] booleanArray = new boolean[n];
                    int msgCount = accountSelector2.getSelectedFlags(booleanArray);
                    if (msgCount <= 0) {
                        this.showMessageList(contactCount, -1, null, 3, null, null, false);
                    } else if (clearCommand != deleteCommand || !deleteConfirmed) {
                        int batchCommand = 0;
                        if (clearCommand == deleteCommand) {
                            batchCommand = 7;
                        } else if (clearCommand == markReadCommand) {
                            batchCommand = 11;
                        } else if (clearCommand == markUnreadCommand) {
                            batchCommand = 12;
                        }
                        createSender((byte) batchCommand, true, false, (byte) 0);
                        queueInt(msgCount);
                        // The queued count equals the number of set flags, so exactly one group of
                        // fields follows for each checked row.
                        for (int j = 0; j < n; ++j) {
                            if (!booleanArray[j]) continue;
                            // Checked rows are mapped through selectedIndexes back to positions in
                            // the full entry list, because the selection list can hold a subset.
                            summary = this.getEntry(this.selectedIndexes[j]);
                            this.sendEntry(summary.accountIndex);
                            // The row position goes before folder and number, so the reply can be
                            // matched to a row.
                            queueInt(j);
                            this.queueString(summary.folder);
                            this.queueInt(summary.messageNumber);
                        }
                        this.reader.start();
                    } else {
                        // Clearing deleteConfirmed and calling Done again on Yes makes this branch
                        // fall through to the batch run.
                        this.showConfirm((byte) 3, "Are you sure you want to delete all selected messages?");
                    }
                }
            } else if (command == cancelCommand) {
                this.showMessageList(contactCount, -1, null, 3, null, null, false);
            } else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
                summary = this.getEntry(-1);
                if (summary.messageNumber == -1) {
                    this.showAlert((byte) 114, (byte) 3, "Cannot reply or forward to a folder.");
                    return;
                }
                if (command == forwardCommand) {
                    this.showMessageEditor((int) 2, summary.accountIndex, null, null, null, new StringBuffer().append("FWD: ").append(summary.subject).toString(), null, null, summary.folder, summary.messageNumber);
                } else if (command == replyCommand) {
                    EmailAddress[] emailAddressArray = new EmailAddress[1];
                    emailAddressArray[0] = summary.from;
                    this.showMessageEditor((int) 1, summary.accountIndex, emailAddressArray, null, null, new StringBuffer().append("Re: ").append(summary.subject).toString(), null, null, summary.folder, summary.messageNumber);
                } else if (command == replyAllCommand) {
                    EmailAddress[] emailAddressArray = new EmailAddress[1];
                    emailAddressArray[0] = summary.from;
                    this.showMessageEditor((int) 1, summary.accountIndex, emailAddressArray, summary.cc, null, new StringBuffer().append("Re: ").append(summary.subject).toString(), null, null, summary.folder, summary.messageNumber);
                }
                openNewMessage();
            }
        }
    }

    public static String extractFolderName(String string) {
        int n;
        if (string != null && string.length() != 0) {
            // Text from a '(' on is cut off. For "Inbox (3)" this gives "Inbox".
            if ((n = string.indexOf('(')) > 0) {
                string = string.substring(0, n).trim();
            }
            // Keeps the last '/' and the text after it. For "a/b/Sent" this gives "/Sent"; a name
            // with no '/' is left whole.
            if ((n = string.lastIndexOf('/', string.length() - 1)) != -1) {
                string = string.substring(n);
            }
        }
        return string;
    }

    private void handleViewCommand(Command command) {
        ScreenState screenState = (ScreenState) attachments.lastElement();
        Item item = null;
        if (command == backCommand) {
            stopSender();
            // Back leaves the viewer only when this is the first screen and it has no earlier item
            // to return to.
            if (attachments.size() <= 1 && (screenState.items == null || screenState.items.size() <= 0)) {
                // These home choices opened the viewer straight from the home list, so Back goes
                // there instead of to a message list.
                if (isSelectedIndex(12) || isSelectedIndex(11) || isSelectedIndex(3)
                    || isSelectedIndex(4) || isSelectedIndex(14)) {
                    display.setCurrent(homeList);
                } else {
                    showMessageList(contactCount, accountSelector2.getSelectedIndex(), null, (int) 3, null, null, false);
                }
                return;
            }
            // An emptied screen is dropped so Back lands on the screen before it.
            if (screenState.items == null || screenState.items.size() == 0) {
                // nothing left on this screen, drop it and return to the previous one
                attachments.removeElement(screenState);
                screenState = (ScreenState) attachments.lastElement();
            }
            if (screenState.items != null && screenState.items.size() != 0) {
                //go back to previous item
                item = (Item) screenState.items.lastElement();
                screenState.items.removeElement(item);
                showItemOrForm(item, screenState.displayable);
            } else {
                display.setCurrent(screenState.displayable);
            }
            return;
        } else if (command == stopCommand) {
            stopSender();
            screenState.displayable.removeCommand(stopCommand);
            screenState.displayable.setTicker(null);
        } else if (command == addBookmarkCommand) {
            // -1 is the record id of a bookmark not yet stored; title and URL come from the page
            // shown.
            showBookmarkForm(true, new Account(-1, screenState.displayable.getTitle(), screenState.url, true));
        } else if (command == topCommand) {
            item = findAnchorItem(screenState, "#top");
            if (item != null) {
                showItemOrForm(item, screenState.displayable);
            }
        } else if (command == bottomCommand) {
            item = findAnchorItem(screenState, "#bottom");
            if (item != null) {
                showItemOrForm(item, screenState.displayable);
            }
        }
    }

    private void applySelectedContacts(Command command) {
        if (command == cancelCommand) {
            display.setCurrent(bookmarkMenuList);
            return;
        }
        if (command == okCommand) {
            int n;
            int n2;
            PicoMail picoMail = this;
            int n3 = picoMail.filteredContactList.size();
            List list = (List) picoMail.nextScreen;
            int n4 = list.size();
            // Each checked contact is matched by its display text against the recipient list, and
            // every equal row is selected.
            for (n2 = 0; n2 < n3; ++n2) {
                if (!picoMail.filteredContactList.isSelected(n2)) continue;
                String string = picoMail.filteredContactList.getString(n2);
                n = 0;
                while (n < n4) {
                    if (list.getString(n).equals(string)) {
                        list.setSelectedIndex(n, true);
                    }
                    ++n;
                }
            }
            // Moving selected rows first shows the chosen recipients at the head of the list.
            picoMail.moveSelectedToTop(list);
            display.setCurrent(this.nextScreen);
        }
    }

    private void handleContactListCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(nextScreen);
            return;
        }
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            // The chosen menu text is both the title of the filtered list and the filter for the
            // contacts.
            String string = bookmarkMenuList.getString(bookmarkMenuList.getSelectedIndex());
            PicoMail picoMail = this;
            // Type 2 is List.MULTIPLE, so several contacts can be checked at once.
            picoMail.filteredContactList = new List(string, 2);
            int n = picoMail.contacts.size();
            int n2 = 0;
            while (n2 < n) {
                EmailAddress emailAddress = (EmailAddress) picoMail.contacts.elementAt(n2);
                if (picoMail.matchesEntry(string, emailAddress)) {
                    picoMail.filteredContactList.append(PicoMail.formatEntry(emailAddress, false), null);
                }
                ++n2;
            }
            picoMail.filteredContactList.setCommandListener(picoMail);
            picoMail.filteredContactList.addCommand(cancelCommand);
            picoMail.filteredContactList.addCommand(okCommand);
            display.setCurrent(picoMail.filteredContactList);
        }
    }

    private void handlePasswordCommand(Command command) {
        if (command == exitCommand) {
            // Settings are saved before the MIDlet ends, because nothing runs after
            // notifyDestroyed.
            PicoMail.saveSettings();
            this.notifyDestroyed();
            return;
        }
        if (command == okCommand) {
            // The password form holds its only field at index 0.
            if (settings.password.equals(((TextField) lockForm.get(0)).getString())) {
                display.setCurrent(homeList);
            } else {
                TextField textField = (TextField) lockForm.get(0);
                // A wrong entry clears the field and shows the lock form again.
                textField.delete(0, textField.size());
                display.setCurrent(lockForm);
            }
        }
    }
}
