package com.weldatec.picomail;

import com.weldatec.filebrowser.FileBrowserFactory;
import java.util.Date;
import java.util.Vector;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * Central MIDlet: one commandAction dispatches on the identity of the screen the command came
 * from, so each screen field must be a distinct object for its branch to be reached.
 */
public class PicoMail extends MIDlet implements CommandListener,
                                                ItemCommandListener,
                                                ItemStateListener,
                                                RecordComparator,
                                                ByteCallback {
    static Display display;
    private List attachmentList;
    private List folderList;
    // screen shown again once a shortcut has been picked
    private Displayable shortcutCaller;
    private List shortcutList;
    private List cookieDomainList;
    private List cookieList;
    private Form cookieForm;
    // 1: the selected cookie, 2: all cookies of the selected domain, 3: all cookies
    private int cookieDeleteMode;
    private List authList;
    private Form authForm;
    // 1: all entries, 2: the selected entry
    private int authDeleteMode;
    private TextEditorScreen textEditor;
    private String editedFileName;
    private String folderName;
    private Form messageConfirmForm;
    private Form searchForm;
    private Form browseInfoForm;
    private Form statisticsForm;
    private Form gotoUrlForm;
    // ScreenState entries; the last one holds the screen currently browsed
    private Vector screenStack;
    private Form welcomeForm = null;
    private List homeList = null;
    private List entryList = null;
    private List bookmarkList;
    private List fileList;
    private List browseList;
    private List searchResultList;
    private List messageList;
    private List accountSelectList;
    private List fromList;
    private boolean fromListFirstShow;
    private List ccList;
    private List bccList;
    private List toList;
    private TextBox bodyBox;
    private TextBox subjectBox;
    private Form previewForm;
    private Displayable composeScreen;
    private Displayable emptyEntriesScreen;
    // screen from which the contact form was opened
    private Displayable contactCaller;
    private Vector accounts = new Vector();
    private Vector contacts = new Vector();
    private Vector bookmarks = null;
    private Form bookmarkForm;
    private Form entryForm = null;
    private Form accountAdvancedForm = null;
    private Form incomingForm = null;
    private Form imagesForm = null;
    private Form smtpForm = null;
    private Form settingsForm = null;
    private Form advancedSettingsForm = null;
    private Form lockForm = null;
    private Form emailConfigForm = null;
    private Form aboutForm;
    private Form tellFriendForm;
    private static int currentDraftId;
    private static Vector drafts;
    private static List draftList;
    private static Command draftSaveCommand;
    private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);
    private static Command fromCommand = new Command("From", Command.SCREEN, 2);
    private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);
    private static Command toCommand = new Command("To", Command.SCREEN, 2);
    private static Command subjectCommand = new Command("Subject", Command.SCREEN, 2);
    private static Command textCommand = new Command("Text", Command.SCREEN, 2);
    private static Command attachmentsCommand = new Command("Attachments", Command.SCREEN, 2);
    private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);
    private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);
    private static Command basicAuthCommand = new Command("Basic Auth", Command.SCREEN, 2);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand = new Command("Ok", Command.OK, 2);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command saveExitCommand = new Command("Save & Exit", Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    private static Command openCommand = new Command("Open", Command.SCREEN, 12);
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 1);
    private static Command addEntryCommand;
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 10);
    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 11);
    private static Command editCommand = new Command("Edit", Command.SCREEN, 11);
    private static Command newCommand = new Command("New", Command.SCREEN, 10);
    private static Command newDraftCommand = new Command("New Draft", Command.SCREEN, 1);
    private static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    private static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command previewCommand = new Command("Preview", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 1);
    private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
    private static Command imagesCommand = new Command("Images", Command.SCREEN, 3);
    private PendingRequest pendingRequest = null;
    private String configEmail;
    private Object editedEntry;
    private Bookmark bookmarkToDelete;
    private String statusText;
    private TextField emailField;
    private TextField passwordField;
    private TextField hostField;
    private TextField portField;
    private ChoiceGroup accountTypeGroup;
    private ChoiceGroup outgoingSecurityGroup;
    private ChoiceGroup protocolGroup;
    private ChoiceGroup incomingSecurityGroup;
    private int selectedTypeIndex;
    private int selectedSecurityIndex;
    private TextField incomingFolderField;
    // either the accounts or the contacts vector, shown in entryList
    private Vector entries;
    private Command entryCommand;
    public static Settings settings;
    private Account savedAccount;
    public static String platform = null;
    public static String deviceName = null;
    public static String appVersion = null;
    public static String userAgent = null;
    public static String serverHost = null;
    public static String serverPath = null;
    private FileBrowserFactory fileBrowser = null;

    /**
     * Screens are matched by reference in a fixed order; a screen left null matches nothing unless
     * the incoming screen is also null, and the final branch catches whatever screen sits on top
     * of screenStack.
     */
    public void commandAction(Command command, Displayable screen) {
        if(screen == textEditor) {
            if(command != saveCommand) {
                textEditor.commandAction(command, screen);
                return;
            }
            // The editor is marked as saving before the request starts, so it can tell a pending
            // save apart from plain editing while the reply is outstanding.
            textEditor.setSaving(true);
            beginRequest((byte) 23, true, false, (byte) 0);
            queueString(editedFileName);
            sendRequest();
        } else if(screen == draftList) {
            // SELECT_COMMAND is rewritten to Edit, so choosing a draft opens it in the composer
            // just as the Edit command does.
            if(command == List.SELECT_COMMAND) {
                command = editCommand;
            }
            if(command == backCommand) {
                display.setCurrent(homeList);
            } else if(command != newDraftCommand) {
                int selected = draftList.getSelectedIndex();
                if(selected != -1) {
                    Draft draft = (Draft) drafts.elementAt(selected);
                    if(command == deleteCommand) {
                        String label = draftList.getString(selected);
                        showConfirm((byte) 5,
                                    "Are you sure you want to delete the draft: '" + label + "'");
                        return;
                    }
                    // Opening or sending a draft needs an account to send from, so with no
                    // accounts the user is sent to configure one first.
                    if(accounts == null || accounts.size() == 0) {
                        showAlert((byte) 101, (byte) 3,
                                  "No accounts configured. Select: Accounts to configure an email account.");
                        return;
                    }
                    Contact sender = new Contact(draft.from);
                    // find the account sending from the draft's address, the first one if none
                    int accountIndex;
                    // Stops at the first account whose non-empty address equals the draft's
                    // sender; when nothing matches, the loop runs out at accounts.size() and the
                    // first account is used.
                    for(accountIndex = 0; accountIndex < accounts.size(); accountIndex++) {
                        Contact account = (Contact) accounts.elementAt(accountIndex);
                        if(account.email != null && account.email.length() != 0
                           && sender.email != null && sender.email.length() != 0
                           && account.email.equals(sender.email)) {
                            break;
                        }
                    }
                    if(accountIndex == accounts.size()) {
                        accountIndex = 0;
                    }
                    prepareMessage(0, accountIndex, draft.to, draft.cc, draft.bcc,
                                   draft.subject, draft.body, draft.attachments, null, -1);
                    // Set after prepareMessage, so the composer and later draft saves refer to
                    // this draft's id.
                    currentDraftId = draft.id;
                    if(command == editCommand) {
                        showComposer();
                        return;
                    }
                    if(command == sendCommand) {
                        showPreview();
                    }
                }
            } else {
                // A new draft starts with no account chosen and every field empty.
                prepareMessage(0, -1, null, null, null, null, null, null, null, -1);
                showComposer();
            }
        } else if(screen == attachmentList) {
            if(command == doneCommand) {
                display.setCurrent(composeScreen);
            } else if(command == removeCommand) {
                int selected = attachmentList.getSelectedIndex();
                if(selected != -1) {
                    attachmentList.delete(selected);
                }
            } else if(command == attachFileCommand) {
                fileBrowser.browse(this, display, attachmentList, false);
            }
        } else if(screen == authForm) {
            if(command == backCommand) {
                display.setCurrent(authList);
            } else if(command == deleteCommand) {
                beginRequest((byte) 21, true, false, (byte) 0);
                queueInt(2);
                // The mode is kept so the reply handler knows whether one entry or all entries
                // were removed.
                authDeleteMode = 2;
                // Takes the label of the selected entry; the getString call expects a selected
                // entry, since an index of -1 is not a valid position.
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == authList) {
            if(command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if(command == deleteAllCommand) {
                beginRequest((byte) 21, true, false, (byte) 0);
                queueInt(1);
                authDeleteMode = 1;
                sendRequest();
            } else if(command == detailsCommand || command == List.SELECT_COMMAND) {
                beginRequest((byte) 20, true, false, (byte) 0);
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            } else if(command == deleteCommand) {
                beginRequest((byte) 21, true, false, (byte) 0);
                queueInt(2);
                authDeleteMode = 2;
                queueString(authList.getString(authList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == folderList) {
            if(command == okCommand) {
                int selected = folderList.getSelectedIndex();
                if(selected != -1) {
                    // Only the folder name is queued and sent here; the request itself was begun
                    // by whoever showed this list, so it completes that pending request.
                    queueString(folderList.getString(selected));
                    sendRequest();
                }
            } else if(command == backCommand) {
                // Going back drops the half-built request and returns to the screen on top of the
                // stack.
                pendingRequest = null;
                ScreenState state = (ScreenState) screenStack.lastElement();
                display.setCurrent(state.screen);
            }
        } else if(screen == shortcutList) {
            if(command != backCommand) {
                if(command != selectCommand && command != List.SELECT_COMMAND) {
                    return;
                }
                int index;
                Form form;
                // In mode 4 the shortcut goes to the first field of the URL form; otherwise it
                // goes to the second field of the bookmark form.
                if(hasMode(4)) {
                    index = 0;
                    form = gotoUrlForm;
                } else {
                    index = 1;
                    form = bookmarkForm;
                }
                TextField field = (TextField) form.get(index);
                int selected = shortcutList.getSelectedIndex();
                if(selected >= 0) {
                    // The shortcut text is appended to what is already typed, not put in its
                    // place.
                    field.setString(field.getString() + shortcutList.getString(selected));
                }
            }
            display.setCurrent(shortcutCaller);
        } else if(screen == cookieForm) {
            if(command == backCommand) {
                display.setCurrent(cookieList);
            } else if(command == deleteCommand) {
                beginRequest((byte) 16, true, false, (byte) 0);
                queueInt(1);
                // Mode 1 removes a single cookie, named by the selected domain and the selected
                // cookie.
                cookieDeleteMode = 1;
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                queueString(cookieList.getString(cookieList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == cookieList) {
            if(command == deleteCommand) {
                int domainIndex = cookieDomainList.getSelectedIndex();
                int cookieIndex = cookieList.getSelectedIndex();
                // With no domain or no cookie selected there is nothing to delete, so the view
                // goes back to the domain list.
                if(domainIndex != -1 && cookieIndex != -1) {
                    beginRequest((byte) 16, true, false, (byte) 0);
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
                beginRequest((byte) 16, true, false, (byte) 0);
                queueInt(2);
                // Mode 2 removes every cookie of the selected domain; only the domain name is
                // sent.
                cookieDeleteMode = 2;
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendRequest();
            } else if(command == detailsCommand || command == List.SELECT_COMMAND) {
                beginRequest((byte) 15, true, false, (byte) 0);
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                queueString(cookieList.getString(cookieList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == cookieDomainList) {
            if(command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if(command == deleteAllCommand) {
                beginRequest((byte) 16, true, false, (byte) 0);
                queueInt(3);
                // Mode 3 removes all cookies, so no name is queued.
                cookieDeleteMode = 3;
                sendRequest();
            } else if(command == openCommand || command == List.SELECT_COMMAND) {
                beginRequest((byte) 14, true, false, (byte) 0);
                queueString(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendRequest();
            }
        } else if(screen == gotoUrlForm) {
            if(command != shortcutsCommand) {
                if(command == okCommand) {
                    String url = ((TextField) gotoUrlForm.get(0)).getString();
                    if(url != null && url.length() != 0) {
                        ChoiceGroup options = (ChoiceGroup) gotoUrlForm.get(1);
                        // The first choice in the form's second item is passed on as the page-load
                        // option.
                        loadPage(url, options.isSelected(0));
                        return;
                    }
                    // An empty URL opens the prompt again instead of loading.
                    promptForUrl();
                } else if(command == cancelCommand) {
                    display.setCurrent(homeList);
                }
                return;
            }
            showShortcuts();
        } else if(screen == bookmarkForm) {
            handleBookmarkFormCommand(command);
        } else if(screen == bookmarkList) {
            if(command == backCommand) {
                display.setCurrent(homeList);
            } else {
                int selected = bookmarkList.getSelectedIndex();
                Bookmark selectedBookmark = null;
                if(selected != -1) {
                    // The bookmark at a list position is the one at the same index in bookmarks,
                    // so the list and the vector must be kept in the same order.
                    selectedBookmark = (Bookmark) bookmarks.elementAt(selected);
                }
                if(command == gotoCommand || command == List.SELECT_COMMAND) {
                    if(selectedBookmark != null && selectedBookmark.url != null
                       && selectedBookmark.url.length() != 0) {
                        loadPage(selectedBookmark.url, selectedBookmark.option);
                    } else {
                        showAlert((byte) 121, (byte) 3, "URL is empty");
                    }
                } else if(command == newCommand) {
                    showBookmarkForm(false, null);
                } else if(command == deleteCommand) {
                    if(selectedBookmark != null) {
                        String label = selectedBookmark.label;
                        if(label == null || label.length() == 0) {
                            // A bookmark without a label is named by its URL in the confirmation.
                            label = selectedBookmark.url;
                        }
                        // Kept for the confirm handler, which only receives the confirm id 4.
                        bookmarkToDelete = selectedBookmark;
                        showConfirm((byte) 4,
                                    "Are you sure you want to delete the bookmark: '" + label + "'?");
                    }
                } else if(command == editCommand) {
                    if(selectedBookmark == null) {
                        display.setCurrent(bookmarkList);
                        return;
                    }
                    showBookmarkForm(false, selectedBookmark);
                }
            }
        } else if(screen == accountSelectList) {
            handleAccountSelectCommand(command);
        } else if(screen == messageList) {
            handleMessageListCommand(command);
        } else if(screen == welcomeForm) {
            if(command == okCommand) {
                // The main menu is built only once the welcome screen is accepted; the position of
                // each entry is what the main menu handler goes by, so reordering entries changes
                // what each one does.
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
                // When a password is set, the lock screen appears before the main menu; homeList
                // already exists by then, so unlocking can show it.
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
                // The first time the list is accepted it swaps Back for Cancel: after that,
                // leaving the list returns to the composer and does not abort.
                if(fromListFirstShow) {
                    fromListFirstShow = false;
                    fromList.removeCommand(backCommand);
                    fromList.addCommand(cancelCommand);
                }
                display.setCurrent(composeScreen);
            } else if(command == cancelCommand) {
                // Cancel brings back the selection the list had before it was opened.
                restoreSelection(fromList);
                display.setCurrent(composeScreen);
            }
        } else if(screen == toList || screen == ccList || screen == bccList) {
            handleRecipientListCommand(command, screen);
        } else if(screen == previewForm) {
            if(command == backCommand) {
                display.setCurrent(composeScreen);
            } else if(command == sendCommand) {
                // Sending runs on its own thread so the network work does not block the UI event
                // thread.
                new Thread(new MessageSender(this)).start();
            }
        } else if(screen == subjectBox) {
            if(command == cancelCommand) {
                // Remembers the editor currently shown, so the confirmation can return to it.
                composeScreen = display.getCurrent();
                // In mode 2 the message is a draft, so the user is asked whether to save it rather
                // than whether to abort.
                if(hasMode(2)) {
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
                showPreview();
            } else if(command == attachmentsCommand) {
                openAttachmentPicker();
            } else if(command == saveCommand || command == saveExitCommand) {
                // Keeps which save was chosen, so saveDraft can tell a plain save from Save &
                // Exit.
                draftSaveCommand = command;
                saveDraft();
            }
        } else if(screen == bodyBox) {
            if(command == cancelCommand) {
                // Same cancel handling as the subject box, since either editor can be on screen.
                composeScreen = display.getCurrent();
                if(hasMode(2)) {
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
                showPreview();
            } else if(command == attachmentsCommand) {
                openAttachmentPicker();
            } else if(command == saveCommand || command == saveExitCommand) {
                draftSaveCommand = command;
                saveDraft();
            }
        } else if(screen == searchForm) {
            handleSearchCommand(command);
        } else if(screen == searchResultList) {
            handleSearchResultCommand(command);
        } else if(screen == statisticsForm) {
            if(command == okCommand) {
                display.setCurrent(homeList);
            } else if(command == resetCommand) {
                // The counters are reset with the current time as the new start, and then the
                // main-menu select is run again to reopen the statistics screen.
                settings.trafficBytes = 0L;
                Date now = new Date();
                settings.statsResetTime = now.getTime();
                saveSettings();
                commandAction(selectCommand, homeList);
            }
        } else if(screen == settingsForm) {
            if(command == cancelCommand) {
                display.setCurrent(homeList);
            } else if(command == advancedCommand) {
                // The advanced form is built again each time it is opened, filled from the current
                // settings; edits made here only take effect when the settings form is confirmed.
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
                // The offered ports depend on the saved protocol: protocol 0 is http (80 or 8080),
                // otherwise https (443 or 8443). portIndex picks from whichever pair is shown.
                if(settings.protocol == 0) {
                    ports = new String[] {"80", "8080"};
                } else {
                    ports = new String[] {"443", "8443"};
                }
                ChoiceGroup portGroup = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, ports, null);
                portGroup.setSelectedIndex(settings.portIndex, true);
                advancedSettingsForm.append(portGroup);
                String maxSize = null;
                // A maximum size of zero or less is shown as an empty field.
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
                // The advanced values are read only if that form was opened; a null form leaves
                // those settings unchanged.
                if(advancedSettingsForm != null) {
                    boolean[] flags = new boolean[3];
                    ((ChoiceGroup) advancedSettingsForm.get(0)).getSelectedFlags(flags);
                    settings.identifyAsFirefox = flags[0];
                    settings.cookiesEnabled = flags[1];
                    settings.pageControlsEnabled = flags[2];
                    // Item positions 0 to 3 follow the order the items were appended when the
                    // advanced form was built.
                    settings.protocol = (byte) ((ChoiceGroup) advancedSettingsForm.get(1)).getSelectedIndex();
                    settings.portIndex = (byte) ((ChoiceGroup) advancedSettingsForm.get(2)).getSelectedIndex();
                    try {
                        settings.maxMessageSize =
                            Integer.parseInt(((TextField) advancedSettingsForm.get(3)).getString());
                    } catch(NumberFormatException e) {
                        // An empty or non-numeric size is stored as 0, which the form shows again
                        // as empty.
                        settings.maxMessageSize = 0;
                    }
                }
                saveSettings();
                display.setCurrent(homeList);
            }
        } else if(screen == advancedSettingsForm) {
            if(command == cookiesCommand) {
                beginRequest((byte) 13, true, false, (byte) 0);
                sendRequest();
            } else if(command == cancelCommand) {
                // Cancel throws the advanced form away, so the settings OK handler skips it and
                // its edits are lost.
                advancedSettingsForm = null;
                display.setCurrent(settingsForm);
            } else if(command == okCommand) {
                display.setCurrent(settingsForm);
            } else if(command == basicAuthCommand) {
                beginRequest((byte) 19, true, false, (byte) 0);
                sendRequest();
            }
        } else if(screen == entryList) {
            // SELECT_COMMAND is handled as Edit, so choosing an entry opens it.
            if(command == List.SELECT_COMMAND) {
                command = editCommand;
            }
            entryCommand = command;
            // All editing state from the last entry is cleared before a new form is built, so no
            // fields or forms from a previous account carry over; gc then asks the runtime to
            // reclaim them on a memory-limited device.
            configEmail = null;
            editedEntry = null;
            entryForm = null;
            accountAdvancedForm = null;
            incomingForm = null;
            imagesForm = null;
            smtpForm = null;
            emailField = null;
            passwordField = null;
            hostField = null;
            portField = null;
            emailConfigForm = null;
            accountTypeGroup = null;
            outgoingSecurityGroup = null;
            incomingSecurityGroup = null;
            selectedTypeIndex = -1;
            selectedSecurityIndex = -1;
            incomingFolderField = null;
            savedAccount = null;
            System.gc();
            if(command == addEntryCommand) {
                editedEntry = null;
                showEntryForm(homeList, homeList);
            } else if(command == editCommand) {
                // The entry list must be in the same order as the entries vector, since the
                // selected index is used on the vector directly.
                editedEntry = entries.elementAt(entryList.getSelectedIndex());
                showEntryForm(homeList, homeList);
            } else if(command == deleteCommand) {
                showConfirm((byte) 2,
                            "Are you sure you want to delete '"
                            + formatContact(entries.elementAt(entryList.getSelectedIndex()), false)
                            + "'?");
            } else if(command == backCommand) {
                display.setCurrent(homeList);
            } else if(command == phoneCommand) {
                Contact contact = (Contact) entries.elementAt(entryList.getSelectedIndex());
                if(contact.phone == null || contact.phone.length() == 0) {
                    showAlert((byte) -114, (byte) 3,
                              "Missing phone number for contact: '" + formatContact(contact, false) + "'");
                    return;
                }
                try {
                    // platformRequest with a tel: URI asks the device to place a call; if it
                    // throws, an alert is shown.
                    platformRequest("tel:" + contact.phone);
                    return;
                } catch(Exception e) {
                    showAlert((byte) -114, (byte) 3, "PicoMail was unable to place this phone call");
                }
            }
        } else if(screen == messageConfirmForm) {
            if(command == yesCommand) {
                // -1 takes the message reference currently in use.
                MessageRef message = getMessageRef(-1);
                Account account = (Account) accounts.elementAt(message.accountIndex);
                statusText = null;
                beginRequest((byte) 4, true, account.showImages, account.imageMode);
                queueAccountIndex(message.accountIndex);
                queueString(message.uid);
                queueInt(message.number);
                // The folder name is sent with ".Y" appended, for the confirmed case.
                queueString(folderName + ".Y");
                sendRequest();
            } else if(command == noCommand) {
                ScreenState state = (ScreenState) screenStack.lastElement();
                // No is handled as Back on the screen on top of the stack.
                commandAction(backCommand, state.screen);
            }
        } else if(screen == tellFriendForm) {
            handleTellFriendCommand(command);
        } else if(screen == entryForm) {
            if(command == cancelCommand) {
                // Cancel goes to the empty-entries screen when there is nothing to list.
                if(entries.size() == 0) {
                    display.setCurrent(emptyEntriesScreen);
                } else {
                    display.setCurrent(entryList);
                }
            } else if(command == saveCommand) {
                boolean editingAccounts = entries == accounts;
                if(editingAccounts) {
                    Account account = (Account) editedEntry;
                    // A form holding a single item means only the address has been entered, so the
                    // next step depends on whether the address has a domain.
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
                        // Each sub-form is read only if it was opened during this edit; unopened
                        // ones leave the account fields as they were.
                        if(accountAdvancedForm != null) {
                            account.name = ((TextField) accountAdvancedForm.get(0)).getString();
                            account.signature = ((TextField) accountAdvancedForm.get(1)).getString();
                            account.sendFormat =
                                (byte) ((ChoiceGroup) accountAdvancedForm.get(2)).getSelectedIndex();
                            account.charset = ((TextField) accountAdvancedForm.get(3)).getString();
                            account.messagesPerDisplay =
                                Integer.parseInt(((TextField) accountAdvancedForm.get(4)).getString());
                            boolean[] flags = new boolean[3];
                            ((ChoiceGroup) accountAdvancedForm.get(5)).getSelectedFlags(flags);
                            // Header choices are packed as bits: From=1, Subject=2, Date=4; all
                            // three give 7.
                            account.headerFlags = (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0) | (flags[2] ? 4 : 0);
                            account.previewLength =
                                Integer.parseInt(((TextField) accountAdvancedForm.get(6)).getString());
                            ((ChoiceGroup) accountAdvancedForm.get(7)).getSelectedFlags(flags);
                            account.bccSelf = (byte) (flags[0] ? 1 : 0);
                            account.spamFilter = (byte) (flags[1] ? 1 : 0);
                        }
                        if(smtpForm != null) {
                            account.smtpMode = (byte) ((ChoiceGroup) smtpForm.get(0)).getSelectedIndex();
                            account.smtpHost = ((TextField) smtpForm.get(1)).getString();
                            try {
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
                            account.incomingFolder = incomingFolderField.getString();
                            account.incomingSecurity = (byte) incomingSecurityGroup.getSelectedIndex();
                        }
                        if(imagesForm != null) {
                            // Index 0 in the first choice group stands for showing images.
                            account.showImages = ((ChoiceGroup) imagesForm.get(0)).getSelectedIndex() == 0;
                            account.imageMode = (byte) ((ChoiceGroup) imagesForm.get(1)).getSelectedIndex();
                        }
                        account.email = ((TextField) entryForm.get(0)).getString();
                        account.password = ((TextField) entryForm.get(1)).getString();
                        savedAccount = account;
                        // Without a complete incoming or outgoing server the account is not saved;
                        // an alert is shown and the method returns first. A host with port 0 or
                        // less counts as incomplete.
                        if((account.incomingHost == null || account.incomingHost.length() == 0
                            || account.incomingPort <= 0)
                           && (account.smtpHost == null || account.smtpHost.length() == 0
                               || account.smtpPort <= 0)) {
                            showAlert((byte) 105, (byte) 3,
                                      "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info. Consult an IT professional if you need assistance with these settings.");
                            return;
                        }
                        if(account.incomingHost == null || account.incomingHost.length() == 0
                           || account.incomingPort <= 0) {
                            showAlert((byte) 104, (byte) 2,
                                      "Missing Incoming " + (account.incomingPort == 0 ? "port" : "server")
                                      + " (" + "POP/IMAP"
                                      + ") account setting. You will not be able to receive email on this account until this setting is entered.");
                            return;
                        }
                        if(account.smtpHost == null || account.smtpHost.length() == 0
                           || account.smtpPort <= 0) {
                            showAlert((byte) 104, (byte) 2,
                                      "Missing Outgoing " + (account.smtpPort == 0 ? "port" : "server")
                                      + " (" + "SMTP"
                                      + ") account setting. You will not be able to send email from this account until this setting is entered.");
                            return;
                        }
                        saveAccount();
                    }
                } else {
                    Contact contact;
                    if(entryCommand == newContactCommand) {
                        contact = new Contact();
                    } else {
                        contact = (Contact) editedEntry;
                    }
                    contact.name = ((TextField) entryForm.get(0)).getString();
                    contact.email = ((TextField) entryForm.get(1)).getString();
                    contact.phone = ((TextField) entryForm.get(2)).getString();
                    // A contact is saved only with an email address; the new contact is added to
                    // the contacts vector after saving.
                    if(contact.email != null && contact.email.length() != 0) {
                        saveContact(contact);
                        if(entryCommand == newContactCommand) {
                            contacts.addElement(contact);
                        }
                        if(contactCaller == homeList) {
                            display.setCurrent(homeList);
                        } else {
                            // add the contact to the recipient lists and select it in the calling one
                            String label = formatContact(contact, false);
                            // The new contact is appended to every recipient list that exists, and
                            // index ends up as its position in the last list appended. The
                            // selection further down relies on the three lists having the same
                            // length, so this index is correct for each of them.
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
                                // Any caller other than the To or Cc list is handled as the Bcc
                                // list.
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
                Account account = (Account) editedEntry;
                // An unset protocol or SMTP mode (-1) falls back to 0, so the choice groups always
                // start with a valid selection.
                if(account.incomingProtocol == -1) {
                    account.incomingProtocol = 0;
                }
                if(account.smtpMode == -1) {
                    account.smtpMode = 0;
                }
                // Item order here (0 name … 7 misc) is the order the save branch reads back by
                // index.
                accountAdvancedForm = new Form("Advanced Settings");
                accountAdvancedForm.setCommandListener(this);
                accountAdvancedForm.addCommand(popImapCommand);
                accountAdvancedForm.addCommand(smtpCommand);
                accountAdvancedForm.addCommand(imagesCommand);
                accountAdvancedForm.addCommand(okCommand);
                accountAdvancedForm.addCommand(cancelCommand);
                accountAdvancedForm.append(createTextField("Display name: ", account.name, 128, TextField.ANY));
                accountAdvancedForm.append(createTextField("Signature: ", account.signature, 512, TextField.ANY));
                ChoiceGroup formatGroup = new ChoiceGroup("Send email as: ",
                                                          Choice.EXCLUSIVE,
                                                          new String[] {"HTML", "Plain text"},
                                                          null);
                formatGroup.setSelectedIndex(account.sendFormat, true);
                accountAdvancedForm.append(formatGroup);
                accountAdvancedForm.append(createTextField("Send email character encoding: ",
                                                           account.charset, 16, TextField.ANY));
                accountAdvancedForm.append(createTextField("Messages per display: ",
                                                           "" + account.messagesPerDisplay,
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
                // The address is taken from the entry form before either branch, so both the
                // manual setup and the server lookup use it.
                configEmail = ((TextField) entryForm.get(0)).getString();
                if(command == noCommand) {
                    showAccountForm(-1, false);
                } else if(command == yesCommand) {
                    // Looks up suggested server settings for the typed address.
                    beginRequest((byte) 1, false, true, (byte) 2);
                    queueString(configEmail);
                    sendRequest();
                }
            }
        } else if(screen == accountAdvancedForm) {
            handleAccountAdvancedCommand(command);
        } else if(screen == imagesForm) {
            if(command == cancelCommand) {
                // Cancel drops the sub-form so save ignores it; the other commands keep it, so its
                // values are applied on save.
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
        } else if(screen == fileList) {
            handleFileListCommand(command);
        } else if(screen == browseList) {
            handleBrowseListCommand(command);
        } else if(screen == aboutForm) {
            closeAboutForm();
        } else if(screen == browseInfoForm) {
            if(command == okCommand) {
                display.setCurrent(browseList);
            }
        } else if(screenStack != null && screenStack.size() > 0
                  && screen == ((ScreenState) screenStack.lastElement()).screen) {
            handleScreenCommand(command);
        }
    }
}
