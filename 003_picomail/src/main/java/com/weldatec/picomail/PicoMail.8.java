package com.weldatec.picomail;

import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;


public class PicoMail extends MIDlet
    implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long lastSyncTime = 0L;

    public static long bytesSentMonth = 0L;

    public static long bytesReceivedMonth = 0L;

    private static Display display;

    private List accountList;

    private List serverChoiceList;

    private List cookieDomainList;

    private List cookieList;

    private Form cookieForm;

    private int cookieCount;

    private List authRealmList;

    private Form authForm;

    private MediaPlayerForm editorForm;

    private String editorKey;

    private String confirmAction;

    private Form confirmForm;

    private Form loginForm;

    private Form noticeForm;

    private Form usageForm;

    // pages opened so far, the current one last
    private Vector pages;

    private int messageCount;

    private int messageIndex;

    private int folderIndex;

    private int accountIndex;

    private int scrollPosition;

    private int retryCount;

    private List mainMenu = null;

    private List historyList = null;

    private List connectionList;

    private List serverList;

    private List messageList;

    private List folderList;

    private List messageMenu;

    private List folderMenu;

    private List bookmarkList;

    private List ccPicker;

    private List bccPicker;

    private List toPicker;

    private TextBox bodyEditor;

    private Form draftForm;

    private Form sendForm;

    private Displayable sendReturnScreen;

    private List pickParentList;

    private Vector pageForms = new Vector();

    private Form addressForm = null;

    private Form accountForm = null;

    private Form incomingSettingsForm = null;

    private Form outgoingSettingsForm = null;

    private Form extraSettingsForm = null;

    private Form settingsForm = null;

    private Form advancedSettingsForm = null;

    private Form messageForm = null;

    private Form smsSettingsForm = null;

    private Form savedPagesForm = null;

    private Form fontSizeForm = null;

    private Form addressConfirmForm = null;

    private Form splashForm;

    private Form urlForm;

    public static int networkState = 0;

    private static List popupList;

    private Form phoneForm;

    private Displayable phoneReturnScreen;

    private Form composeForm;

    private int priority;

    private Form priorityForm;

    private Form composeInfoForm;

    public static boolean started;

    public static boolean stopped;

    public static byte[] sharedBuffer;

    private Vector documents = new Vector();

    private List documentListView;

    private DataInputStream contentStream = null;

    private ChoiceGroup savedMsgsChoice = null;

    private Form findForm;

    private String lastSearchText = null;

    private List formPageList;

    private List formItemList;

    private Form formItemForm;

    private Form linkSetsForm;

    private ChoiceGroup linkSetsChoice;

    private List pickList;

    private Form shortcutForm;

    private List shortcutList;

    private static Command cmdShortcuts = new Command("Shortcuts", Command.SCREEN, 99);

    private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);

    private static Command cmdLinkSets = new Command("Link sets", Command.SCREEN, 99);

    private static Command cmdFindFirst = new Command("Find first", Command.SCREEN, 1);

    private static Command cmdFontSize = new Command("Font size", Command.SCREEN, 99);

    private static Command cmdFormData = new Command("Form data", Command.SCREEN, 99);

    private static Command cmdSavedMessages = new Command("Saved msgs", Command.SCREEN, 99);

    private static Command cmdContacts = new Command("Contacts", Command.SCREEN, 2);

    private static Command cmdSmsImage = new Command("SMS image", Command.SCREEN, 5);

    private static Command cmdSend = new Command("Send", Command.SCREEN, 11);

    private static Command cmdDetails = new Command("Details", Command.SCREEN, 99);

    private static Command cmdCookies = new Command("Cookies", Command.SCREEN, 1);

    private static Command cmdAuthentication = new Command("Basic auth", Command.SCREEN, 2);

    private static Command cmdSMS = new Command("SMS", Command.SCREEN, 3);

    private static Command cmdMyInfo = new Command("My info", Command.SCREEN, 4);

    private static Command cmdReset = new Command("Reset", Command.SCREEN, 2);

    static final Command cmdStop = new Command("Stop", Command.SCREEN, 1);

    private static Command cmdYes = new Command("Yes", Command.SCREEN, 1);

    private static Command cmdNo = new Command("No", Command.SCREEN, 2);

    static final Command cmdOk = new Command("Ok", Command.OK, 1);

    private static Command cmdOk2 = new Command("Ok", Command.OK, 2);

    private static Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);

    private static Command cmdSave = new Command("Save", Command.SCREEN, 2);

    private static Command cmdSelect = new Command("Select", Command.SCREEN, 2);

    private static Command cmdBack = new Command("Back", Command.BACK, 98);

    private static Command cmdOpen = new Command("Open", Command.SCREEN, 1);

    private static Command cmdPhone = new Command("Phone", Command.SCREEN, 11);

    private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);

    private static Command cmdDelete;

    private static Command cmdDeleteAll;

    private static Command cmdOpenLink;

    private static Command cmdAdvanced;

    // communication object with worker thread
    private ServerRequest worker = null;

    private String enteredAddress;

    private Object selectedItem;

    private String pendingUrl;

    public static MailOptions settings;

    private Vector screenStack;

    public static String appName;

    public static String appVersion;

    public static String serverHost;

    public static String serverPath;

    public static String userAgent;

    public static String platform;

    public static String locale;

    private static Item anchorItem;

    private static Item returnFocusItem;

    private ImageCanvas imageViewer = null;

    public static ContactSource cacheStore;

    public static FileSystemAccess addressBookHelper;

    public static CameraController cookieManager;

    public static MessageSenderBase smsService;

    public static MmsSenderBase contactLookup;

    public void commandAction(Command command, Displayable displayable) {
        // This Ok is checked before the screen dispatch, so it works from any screen. It returns
        // to the current page and focuses the remembered item. It does nothing when no page is
        // open.
        if (command == cmdOk2) {
            if (pages != null && pages.size() > 0) {
                FormSection page = (FormSection) pages.lastElement();
                showItem(returnFocusItem, page.form);
            }
        } else if (displayable == shortcutForm) {
            if (command == cmdCancel) {
                display.setCurrent(shortcutList);
            } else if (command == cmdSave) {
                String name = ((TextField) shortcutForm.get(0)).getString();
                String url = ((TextField) shortcutForm.get(1)).getString();
                // A null selection means a new shortcut, passed as id -1. Otherwise the edited
                // shortcut's id is reused.
                if (selectedItem == null) {
                    saveShortcut(-1, name, url);
                } else {
                    saveShortcut(((NamedValue) selectedItem).id, name, url);
                }
                // Shortcuts are stored before the list is redrawn, so the list shows the saved
                // state.
                storeShortcuts(true);
                showShortcuts();
            }
        } else if (displayable == shortcutList) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdNewShortcut) {
                selectedItem = null;
                showShortcutEditor(command.getLabel(), (String) null, (String) null);
            } else if (command == cmdEdit || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
                // The shortcut is looked up by its displayed name.
                selectedItem = findShortcut(shortcutList.getString(shortcutList.getSelectedIndex()));
                if (selectedItem != null) {
                    NamedValue shortcut = (NamedValue) selectedItem;
                    showShortcutEditor(command.getLabel(), shortcut.name, shortcut.url);
                }
            } else if (command == cmdDelete) {
                // With confirmation on, the delete is carried out later through the confirm
                // screen, so this handler returns without deleting.
                if (settings.confirmDeletes) {
                    confirm((byte) 27,
                            format("Are you sure you want to delete the shortcut: '%1'?",
                            shortcutList.getString(shortcutList.getSelectedIndex())));
                    return;
                }
                deleteShortcut();
            }
        } else if (displayable == pickList) {
            if (command == cmdCancel) {
                display.setCurrent(pickParentList);
            } else if (command == cmdOk) {
                applySelection(pickList);
                display.setCurrent(pickParentList);
            }
        } else if (displayable == composeInfoForm) {
            display.setCurrent(composeForm);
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
                StringItem item = (StringItem) composeForm.get(1);
                // Priority index 0 means High, 1 Normal and 2 Low, matching the choice order in
                // the priority form.
                item.setText(priority == 0 ? "High" : priority == 1 ? "Normal" : "Low");
            }
            display.setCurrent(composeForm);
        } else if (displayable == fontSizeForm) {
            if (command == cmdCancel) {
                fontSizeForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == findForm) {
            FormSection page = (FormSection) pages.lastElement();
            if (command == cmdCancel) {
                display.setCurrent(page.form);
            } else {
                if (command == cmdFindFirst) {
                    // "Find first" forgets the previous hit so the scan starts at element 0
                    // instead of after the last match.
                    page.searchHit = null;
                }
                lastSearchText = ((TextField) findForm.get(0)).getString();
                settings.caseSensitiveSearch = ((ChoiceGroup) findForm.get(1)).isSelected(0);
                // continue after the previous hit, or start at the top of the page
                int start = -1;
                if (page.elements != null && page.elements.size() > 0) {
                    if (page.searchHit != null) {
                        int size = page.elements.size();
                        for (int i = 0; i < size; i++) {
                            MenuEntry element = (MenuEntry) page.elements.elementAt(i);
                            if (element.item == page.searchHit) {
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
                    int size = page.elements.size();
                    int stop;
                    if (page.searchHit == null) {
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
                        MenuEntry element = (MenuEntry) page.elements.elementAt(index);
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
                page.searchHit = found;
                if (page.searchHit != null) {
                    showItem(page.searchHit, page.form);
                    return;
                }
                showAlert((byte) -90, (byte) 1, "Search string not found");
            }
        } else if (displayable == formItemForm) {
            if (command == cmdBack) {
                display.setCurrent(formItemList);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 23,
                            format("Are you sure you want to delete the saved form item: '%1'?",
                            formItemList.getString(formItemList.getSelectedIndex())));
                } else {
                    deleteEditedFormItem();
                }
            } else if (command == cmdEdit) {
                editText(((TextField) formItemForm.get(0)).getString(), 0, cmdSave, cmdEdit);
            } else if (command == cmdSave) {
                // Worker tasks follow one pattern: prepare the task, add its parameters in the
                // order the task reads them, then start the thread.
                prepareTask((byte) 27, true, false, (byte) 0, false);
                // The page name and item name come from the current selections in the two lists
                // and identify which saved item to overwrite.
                addParam(formPageList.getString(formPageList.getSelectedIndex()));
                addParam(formItemList.getString(formItemList.getSelectedIndex()));
                TextField field = (TextField) formItemForm.get(0);
                String value = field.getString();
                // A null field value is sent as an empty string so the parameter count stays
                // fixed.
                if (value == null) {
                    value = "";
                }
                addParam(value);
                ((Thread) worker).start();
            }
        } else if (displayable == formItemList) {
            if (command == cmdBack) {
                display.setCurrent(formPageList);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 21, "Are you sure you want to delete all these saved form items?");
                } else {
                    deleteFormItems();
                }
            } else {
                int selectedIndex;
                String item;
                String formPage;
                // The selection and both names must exist before any task or delete is started.
                // Otherwise the command is ignored.
                if ((selectedIndex = formItemList.getSelectedIndex()) != -1
                        && (item = formItemList.getString(selectedIndex)) != null
                        && (formPage = formPageList.getString(formPageList.getSelectedIndex())) != null) {
                    if (command == cmdDetails || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                        prepareTask((byte) 26, true, false, (byte) 0, false);
                        addParam(formPage);
                        addParam(item);
                        ((Thread) worker).start();
                        return;
                    }
                    if (command == cmdDelete) {
                        if (settings.confirmDeletes) {
                            confirm((byte) 22,
                                    format("Are you sure you want to delete the saved form item: '%1'?",
                                    formItemList.getString(formItemList.getSelectedIndex())));
                            return;
                        }
                        deleteSelectedFormItem();
                    }
                }
            }
        } else if (displayable == formPageList) {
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
                if ((selectedIndex = formPageList.getSelectedIndex()) != -1
                        && (formPage = formPageList.getString(selectedIndex)) != null) {
                    if (command == cmdOpen || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                        prepareTask((byte) 25, true, false, (byte) 0, false);
                        addParam(formPage);
                        ((Thread) worker).start();
                        return;
                    }
                    if (command == cmdDelete) {
                        if (settings.confirmDeletes) {
                            confirm((byte) 20,
                                    format("Are you sure you want to delete the saved form item: '%1'?",
                                    formPageList.getString(formPageList.getSelectedIndex())));
                            return;
                        }
                        deleteFormPage();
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
                clearPages();
                document.load();
                if (document.content != null) {
                    showProgress("Loading content...");
                    // the first byte tells how the content is stored
                    byte kind = document.content[0];
                    contentStream = new DataInputStream(new ByteArrayInputStream(document.content));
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
                deleteSavedDocument();
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 9, "Are you sure you want to delete all saved documents?");
                    return;
                }
                deleteAllSavedDocuments();
            }
        } else if (displayable == imageViewer) {
            if (command == cmdBack) {
                display.setCurrent(imageViewer.getPreviousScreen());
            } else if (command == cmdSave) {
                addressBookHelper.saveImage(this, imageViewer.getContent(), imageViewer.getContentName(), display,
                        null, settings.ignoreSelectKey, settings.confirmDeletes);
            } else if (command == cmdSmsImage) {
                sendImage(null, imageViewer.getContentName(), imageViewer.getContent(), null);
            }
        } else if (displayable == smsSettingsForm) {
            if (command == cmdCancel) {
                smsSettingsForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == phoneForm) {
            if (command == cmdCancel) {
                display.setCurrent(phoneReturnScreen);
            } else if (command == cmdContacts) {
                pickContact();
            } else if (command == cmdPhone) {
                String number = ((TextField) phoneForm.get(0)).getString();
                // A missing or empty number only raises an alert; no dial is attempted.
                if (number == null || number.length() == 0) {
                    showAlert((byte) -111, (byte) 3, "Missing phone number");
                    return;
                }
                placePhoneCall(number);
            }
        } else if (displayable == composeForm) {
            onComposeFormCommand(command);
        } else if (displayable == editorForm) {
            // The editor form handles its own commands, except Save. Save commits the edits before
            // the worker is sent the key.
            if (command != cmdSave) {
                editorForm.commandAction(command, displayable);
                return;
            }
            editorForm.commit(true);
            prepareTask((byte) 23, true, false, (byte) 0, false);
            addParam(editorKey);
            ((Thread) worker).start();
        } else if (displayable == popupList) {
            onPopupListCommand(command);
        } else if (displayable == accountList) {
            onAccountListCommand(command);
        } else if (displayable == authForm) {
            if (command == cmdBack) {
                display.setCurrent(authRealmList);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 15, "Are you sure you want to delete this basic authentication info?");
                    return;
                }
                deleteAuthRealm();
            }
        } else if (displayable == authRealmList) {
            if (command == cmdBack) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == cmdDeleteAll) {
                if (settings.confirmDeletes) {
                    confirm((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                } else {
                    deleteAllAuthRealms();
                }
            } else if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.ignoreSelectKey)) {
                prepareTask((byte) 20, true, false, (byte) 0, false);
                addParam(authRealmList.getString(authRealmList.getSelectedIndex()));
                ((Thread) worker).start();
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 15,
                            format("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                            authRealmList.getString(authRealmList.getSelectedIndex())));
                    return;
                }
                deleteAuthRealm();
            }
        } else if (displayable == serverChoiceList) {
            // The worker was prepared earlier. Ok only adds the chosen server and starts it, and
            // an empty selection starts nothing.
            if (command == cmdOk) {
                int selectedIndex = serverChoiceList.getSelectedIndex();
                if (selectedIndex != -1) {
                    addParam(serverChoiceList.getString(selectedIndex));
                    ((Thread) worker).start();
                }
            } else if (command == cmdBack) {
                showStartScreen();
            }
        } else if (displayable == cookieForm) {
            if (command == cmdBack) {
                display.setCurrent(cookieList);
            } else if (command == cmdDelete) {
                if (settings.confirmDeletes) {
                    confirm((byte) 17,
                            format("Are you sure you want to delete the cookie: '%1'?",
                            cookieList.getString(cookieList.getSelectedIndex())));
                    return;
                }
                deleteCookie();
            }
        } else if (displayable == cookieList) {
            if (command == cmdDelete) {
                int domainIndex = cookieDomainList.getSelectedIndex();
                int cookieIndex = cookieList.getSelectedIndex();
                // Deleting needs both a domain and a cookie selected. If either is missing, the
                // screen returns to the domain list.
                if (domainIndex != -1 && cookieIndex != -1) {
                    if (!settings.confirmDeletes) {
                        deleteCookie();
                        return;
                    }
                    confirm((byte) 17,
                            format("Are you sure you want to delete the cookie: '%1'?",
                            cookieList.getString(cookieIndex)));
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
                prepareTask((byte) 15, true, false, (byte) 0, false);
                addParam(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                addParam(cookieList.getString(cookieList.getSelectedIndex()));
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
                prepareTask((byte) 14, true, false, (byte) 0, false);
                addParam(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                ((Thread) worker).start();
            }
        } else if (displayable == folderList) {
            onFolderListCommand(command);
        } else if (displayable == messageList) {
            onMessageListCommand(command);
        } else if (displayable == messageMenu) {
            onMessageMenuCommand(command);
        } else if (displayable == folderMenu) {
            onFolderMenuCommand(command);
        } else if (displayable == messageForm) {
            onMessageFormCommand(command);
        } else if (displayable == mainMenu) {
            onMainMenuCommand(command);
        } else if (displayable == bookmarkList) {
            onBookmarkListCommand(command);
        } else if (displayable == toPicker || displayable == ccPicker || displayable == bccPicker) {
            onAddressPickerCommand(command, displayable);
        } else if (displayable == sendForm) {
            if (command == cmdBack) {
                display.setCurrent(sendReturnScreen);
            } else if (command == cmdSend) {
                new Thread(new ListRefreshTask(this)).start();
            }
        } else if (displayable == draftForm) {
            onDraftFormCommand(command);
        } else if (displayable == bodyEditor) {
            onBodyEditorCommand(command);
        } else if (displayable == loginForm) {
            onLoginFormCommand(command);
        } else if (displayable == serverList) {
            onServerListCommand(command);
        } else if (displayable == usageForm) {
            if (command == cmdOk) {
                display.setCurrent(mainMenu);
            } else if (command == cmdReset) {
                // Reset clears the running totals and records the reset time. It then re-runs the
                // main menu's Select handler to move on from the usage screen.
                settings.totalBytes = 0L;
                lastSyncTime = 0L;
                bytesSentMonth = 0L;
                settings.resetTime = new Date().getTime();
                saveSettings();
                commandAction(cmdSelect, mainMenu);
            }
        } else if (displayable == settingsForm) {
            if (command == cmdCancel) {
                display.setCurrent(mainMenu);
            } else if (command == cmdAdvanced) {
                // The advanced form is rebuilt each time it is opened, so it always starts from
                // the current settings.
                advancedSettingsForm = createForm("Advanced Settings");
                advancedSettingsForm.addCommand(cmdCookies);
                advancedSettingsForm.addCommand(cmdAuthentication);
                // The SMS command is offered only when an SMS or media service is available.
                if (contactLookup != null || smsService != null) {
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
                settings.accountName = ((TextField) settingsForm.get(0)).getString();
                ChoiceGroup selectKeyChoice = (ChoiceGroup) settingsForm.get(1);
                settings.ignoreSelectKey = selectKeyChoice.isSelected(0);
                ChoiceGroup confirmChoice = (ChoiceGroup) settingsForm.get(2);
                settings.confirmDeletes = confirmChoice.isSelected(0);
                ChoiceGroup additionalChoice = (ChoiceGroup) settingsForm.get(3);
                settings.additionalOption = additionalChoice.isSelected(0);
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
                            settings.maxSmsLength = Integer.parseInt(((TextField) smsSettingsForm.get(0)).getString());
                        } catch (NumberFormatException e) {
                            settings.maxSmsLength = 140;
                        }
                        if (settings.maxSmsLength <= 0) {
                            settings.maxSmsLength = 140;
                        }
                        // The encoding, capture and delivery fields exist only when the form was
                        // built with contactLookup present, so they are read under the same
                        // condition.
                        if (contactLookup != null) {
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
                prepareTask((byte) 13, true, false, (byte) 0, false);
                ((Thread) worker).start();
            } else if (command == cmdCancel) {
                // Cancel drops the advanced form, so Ok on the main settings form skips reading
                // it.
                advancedSettingsForm = null;
                display.setCurrent(settingsForm);
            } else if (command == cmdOk) {
                display.setCurrent(settingsForm);
            } else if (command == cmdAuthentication) {
                prepareTask((byte) 19, true, false, (byte) 0, false);
                ((Thread) worker).start();
            } else if (command == cmdSMS) {
                smsSettingsForm = createForm("SMS Settings");
                smsSettingsForm.append(createTextField("Max text msg length: ",
                        "" + settings.maxSmsLength, 4, TextField.NUMERIC));
                if (contactLookup != null) {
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
                updateCacheOption();
                display.setCurrent(savedPagesForm);
            } else if (command == cmdMyInfo) {
                openUrl("myinfo://", true);
            } else if (command == cmdFormData) {
                prepareTask((byte) 24, true, false, (byte) 0, false);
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
        } else if (displayable == historyList) {
            onHistoryListCommand(command);
        } else if (displayable == confirmForm) {
            if (command == cmdYes) {
                Folder submission = buildSubmission(-1);
                // The Yes answer resubmits the form built from the fields, with ".Y" appended to
                // the pending confirm action so the server can tell the confirmed request apart
                // from the first one.
                FormSection pageForm = (FormSection) pageForms.elementAt(submission.formIndex);
                pendingUrl = null;
                prepareTask((byte) 4, true, pageForm.connectFlag, pageForm.connectMode, settings.savedMessagesEnabled);
                addIntParam(submission.formIndex);
                addParam(submission.action);
                addParams(submission.fields);
                addParam(confirmAction + ".Y");
                ((Thread) worker).start();
            } else if (command == cmdNo) {
                // No replays Back on the current page, leaving the form unsent.
                FormSection page = (FormSection) pages.lastElement();
                commandAction(cmdBack, page.form);
            }
        } else if (displayable == urlForm) {
            onUrlFormCommand(command);
        } else if (displayable == addressForm) {
            onAddressFormCommand(command);
        } else if (displayable == addressConfirmForm) {
            if (command == cmdCancel) {
                display.setCurrent(addressForm);
            } else {
                enteredAddress = ((TextField) addressForm.get(0)).getString();
                if (command == cmdNo) {
                    // The entered address is read before either choice. No loads the entry without
                    // contacting the server; Yes sends the address to the worker.
                    loadEntry(-1, false);
                } else if (command == cmdYes) {
                    prepareTask((byte) 1, false, true, (byte) 2, false);
                    addParam(enteredAddress);
                    ((Thread) worker).start();
                }
            }
        } else if (displayable == accountForm) {
            onAccountFormCommand(command);
        } else if (displayable == outgoingSettingsForm) {
            if (command == cmdCancel) {
                outgoingSettingsForm = null;
            }
            display.setCurrent(accountForm);
        } else if (displayable == incomingSettingsForm) {
            if (command == cmdCancel) {
                incomingSettingsForm = null;
            }
            display.setCurrent(accountForm);
        } else if (displayable == extraSettingsForm) {
            if (command == cmdCancel) {
                extraSettingsForm = null;
            }
            display.setCurrent(accountForm);
        } else if (displayable == connectionList) {
            onConnectionListCommand(command);
        } else if (displayable == splashForm) {
            closeSplash();
        } else if (displayable == noticeForm) {
            if (command == cmdOk) {
                // When the notice follows a pending type 4 request, Ok goes to the start screen
                // instead of the top of the screen stack.
                if (hasPendingTask((byte) 4)) {
                    showStartScreen();
                    return;
                }
                display.setCurrent(topScreen());
            }
        } else {
            // Unmatched screens are tried in order: the current page form first, then the top of
            // the screen stack, then link menus belonging to the current page's elements.
            boolean handled = false;
            if (pages != null && pages.size() > 0
                    && displayable == ((FormSection) pages.lastElement()).form) {
                handled = true;
                onPageCommand(command);
            }
            if (!handled && screenStack != null && screenStack.size() > 0 && topScreen() == displayable) {
                handled = true;
                onStackedScreenCommand(command);
            }
            FormSection page;
            // link lists opened from a page element
            if (!handled && pages != null && (page = (FormSection) pages.lastElement()).elements != null) {
                for (int i = 0; i < page.elements.size(); i++) {
                    MenuEntry element = (MenuEntry) page.elements.elementAt(i);
                    if (element.type == 18 && element.data != null && ((ListSelection) element.data).list == displayable) {
                        if (command == cmdBack) {
                            showItem(element.item, page.form);
                        } else if (command == cmdOpenLink
                                || command == List.SELECT_COMMAND && !settings.ignoreSelectKey) {
                            ListSelection menu = (ListSelection) element.data;
                            List list = menu.list;
                            String[] urls = menu.urls;
                            boolean[] external = menu.external;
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
                                    stopLoading();
                                    try {
                                        platformRequest(urls[selectedIndex]);
                                    } catch (Exception e) {
                                        showAlert((byte) 117, (byte) 1,
                                                "Opening this advertisement was cancelled");
                                    }
                                } else {
                                    // The link list is released before the page navigates or
                                    // scrolls away from it.
                                    releaseList(list);
                                    anchorItem = null;
                                    // A link into the same document is resolved to an anchor item
                                    // on the current page, and the page scrolls there without a
                                    // request. Only when no anchor is found is a fetch started.
                                    if (isSameDocument(page.address, urls[selectedIndex])) {
                                        anchorItem = findAnchor(page, urls[selectedIndex]);
                                    }
                                    if (anchorItem == null) {
                                        stopLoading();
                                        prepareTask((byte) 5, true, page.connectFlag, page.connectMode,
                                                settings.savedMessagesEnabled);
                                        // The pending URL is recorded in both branches, so later
                                        // code sees the target whether it was loaded or only
                                        // scrolled to.
                                        pendingUrl = urls[selectedIndex];
                                        addParam(urls[selectedIndex]);
                                        ((Thread) worker).start();
                                    } else {
                                        pendingUrl = urls[selectedIndex];
                                        showItem(anchorItem, page.form);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
