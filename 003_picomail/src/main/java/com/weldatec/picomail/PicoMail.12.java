package com.weldatec.picomail;

import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.file.FileSystemAccess;
import com.weldatec.messaging.MessageSenderBase;
import com.weldatec.mms.MmsSenderBase;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;


public class PicoMail extends MIDlet
  implements CommandListener, ItemCommandListener, ByteCallback, ItemStateListener,RecordComparator {

  public static long lastSyncTime = 0L;
  public static long bytesReceivedMonth = 0L;
  private static Display display;
  private List mainMenu;
  private List folderList2;
  private MediaPlayerForm capture;
  private Form composeForm2;
  private Vector history;
  private int checkMailIndex;
  private int replyCount;
  private int pendingCount;
  private List contactList = null;
  private List groupList = null;
  private String currentTitle;
  private int accountIndex;
  private int folderIndex;
  private int messageIndex;
  private List confirmList;
  private List bccList;
  private List ccList;
  private List attachmentList2;
  private TextBox bodyBox;
  private Form shortcutForm;
  private Vector accounts = new Vector();
  private Vector contactsVector = new Vector();
  private Form dialogFormB = null;
  public static int pendingRequests = 0;
  private static Form progressForm;
  private Form settingsForm;
  public static boolean initialized;
  public static boolean connected;
  public static byte[] dataBuffer;
  private byte operationMode;
  private ChoiceGroup savedMsgsChoice = null;
  private ChoiceGroup linkSetsChoice;
  private static Command expandCommand = new Command("Expand shortcuts", 1, 100);
  static final Command stopCommand = new Command("Stop", 1, 1);
  static final Command okCommand = new Command("Ok", 4, 1);
  private static Command backCommand = new Command("Back", 2, 98);
  private static String[] incomingProtocols;
  private static String[] outgoingProtocols;
  private ServerRequest worker = null;
  private Object selectedItem;
  private String currentUrl2;
  private TextField popUsername;
  private TextField nameField;
  private TextField popPort;
  private TextField phraseField;
  private TextField addressField;
  private ChoiceGroup popProtocol;
  private ChoiceGroup deliveryChoice;
  public static MailOptions settings = null;
  private Vector attachmentList3;
  public static String serverHost;
  public static String labelSuffix;
  public static String accountName;
  public static String labelHeader;
  public static String appVersion;
  public static String attachmentPath;
  public static String appName;
  private static Item anchorItem;
  private static Item currentItem2;
  private boolean busy = false;
  private String currentFormAction = null;
  private String currentStatus;
  public static ContactSource cacheStore;
  public static FileSystemAccess addressBookHelper;
  public static CameraController formStore;
  public static MmsSenderBase contactLookup;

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
  private static boolean hasUnconfiguredAccount(Vector vector) {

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
        if (row.action != 18 && row.action != 14 && row.action != 15 && row.action != 16) {
          stopWorker();
        }
        MessageSummary entry = null;
        boolean multiSelect = section.multiSelect;
        byte mode = section.mode;
        // The history entry is fetched only when a list is selected and the attachment list is
        // non-empty. The branches that read entry.index and entry.text depend on that condition
        // having held.
        if (isListSelected(checkMailIndex) && attachmentList3 != null && attachmentList3.size() > 0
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
            field.setString(null);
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
          currentUrl2 = null;
          recordHistory(item);
          startWorker((byte) 4, true, multiSelect, mode, settings.notify);
          fillEditFields(entry.index);
          sendText(entry.text);
          createForm(entry.label);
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
            if ((address = stripHeaderPrefix(d)) == null || address.length() == 0) {
               showAlert((byte) 116, (byte) 3, "Invalid mailto: URL");
               return;
            }
            EmailAddress[] recipients = new EmailAddress[1];
            recipients[0] = new EmailAddress(-1, "", address, "");

            int entryIndex = -1;
            if (attachmentList3 != null && attachmentList3.size() != 0) {
              MessageSummary current;
              if ((current = currentItem(-1)) != null) {
                entryIndex = current.index;
              }
            }
            startCompose(0, entryIndex, recipients, null, null, null, null, null,
                             null, -1, false, false, true);
            showCompose();
            return;
          } else {
            recordHistory(item);
            anchorItem = null;
            // In-page anchors are only resolved when the link points at the host of the page on
            // screen. Any other link goes through the worker as a fresh fetch.
            if (matchesHost(section.title, row.value)) {
              anchorItem = findAnchorItem(section, row.value);
            }

            if (anchorItem != null) {
              currentUrl2 = row.value;
              setCurrentItemOrForm(anchorItem, section.form);
              return;
            } else {
              startWorker((byte) 5, true, multiSelect, mode, settings.notify);
              currentUrl2 = row.value;
              sendText(row.value);
              ((Thread) worker).start();
              return;
            }
          }
        } else if (row.action == 5) {
          busy = true;
          recordHistory(item);
          // Depending on isIpAddress, the history entry's fields are sent before the URL, so the
          // worker receives the extra context only in that case.
          if (isIpAddress(row.value)) {
            currentUrl2 = (String) row.data;
            startWorker((byte) 4, true, multiSelect, mode, settings.notify);
            fillEditFields(entry.index);
            sendText(entry.text);
            createForm(entry.label);
            sendText(row.value);

          } else {
            startWorker((byte) 5, true, multiSelect, mode, settings.notify);
            sendText(row.value);
            currentUrl2 = row.value;
          }
          ((Thread) worker).start();
          return;
        } else if (row.action == 7) {
          recordHistory(item);
          // Action 7 always runs with multiSelect set to true and notify set to false, whatever
          // the section says.
          startWorker((byte) 17, true, true, mode, false);
          currentFormAction = (String) row.data;
          if (isIpAddress(row.value)) {
            // The leading flag tells the worker whether the history-entry fields follow, so it
            // knows how many values to read.
            sendFlag(true);
            fillEditFields(entry.index);
            sendText(entry.text);
            createForm(entry.label);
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
            currentStatus = (String) row.data;
            operationMode = 10;
            startWorker((byte) 22, true, false, (byte) 0, false);
            fillEditFields(entry.index);
            sendText(entry.text);
            createForm(entry.label);
            sendText(row.value);
            ((Thread) worker).start();
            return;
          } else {
            addressBookHelper.saveFile(this, row.extra, (String) row.data, display, null, settings.readOnly, settings.fullscreen);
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
            currentStatus = (String) row.data;
            operationMode = 12;
            startWorker((byte) 22, true, false, (byte) 0, false);
            fillEditFields(entry.index);
            sendText(entry.text);
            createForm(entry.label);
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
          startWorker((byte) 18, true, true, mode, settings.notify);
          recordHistory(item);
          if (isIpAddress(row.value)) {
            sendFlag(true);
            fillEditFields(entry.index);
            sendText(entry.text);
            createForm(entry.label);
            sendText(row.value);
          } else {
            sendFlag(false);
            sendText(row.value);
            currentUrl2 = row.value;
          }

          // Indexes in this list follow the array order, so any code that maps the selected index
          // to a language must keep that order.
          folderList2 = new List("Document language", Choice.EXCLUSIVE);
          String languages[] = { "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech",
              "Danish", "Dutch", "English", "Finnish", "French", "German", "Greek", "Hungarian",
              "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish",
              "Portuguese", "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish",
              "Turkish", "Ukranian", "Vietnamese"};

          for (int j = 0; j < languages.length; j++) {
            folderList2.append(languages[j], null);
          }

          folderList2.addCommand(okCommand);
          folderList2.addCommand(backCommand);

          folderList2.setCommandListener(this);
          display.setCurrent(folderList2);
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

            recordHistory(item);

            // For a GET the query string is appended to the URL after a '?' only when it is
            // non-empty. For a POST the URL and body are queued separately, and a null body is
            // sent as "".
            if (!found.selected) {
              addr = new StringBuffer(found.url);

              if (options != null && options.length() != 0) {
                addr.append("?").append(options);
              }
              startWorker((byte) 5, true, multiSelect, mode, settings.notify);
              sendText(addr.toString());

              currentUrl2 = addr.toString();
              ((Thread) worker).start();
              return;
            } else {
              startWorker((byte) 10, true, multiSelect, mode, settings.notify);
              sendText(found.url);
              if (options == null) {
                options = "";
              }

              currentUrl2 = found.url;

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
              server = serverSettings.server0;
              port = serverSettings.port0;
              break;
          case 1:
              server = serverSettings.server1;
              port = serverSettings.port1;
              break;
          case 2:
              server = serverSettings.server2;
              port = serverSettings.port2;
              break;
          case 3:
              server = serverSettings.server3;
              port = serverSettings.port3;
              break;
          default:
              break;
      }
      popUsername.setLabel(incomingProtocols[serverState] + ' ' + "Username");
      nameField.setLabel(incomingProtocols[serverState] + ' ' + "Server");
      nameField.setString(server);
      popPort.setLabel(incomingProtocols[serverState] + ' ' + "Port");
      String portText = null;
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
            server = setting.altServer0;
            port = setting.altPort0;
            break;
        case 1:
            server = setting.altServer1;
            port = setting.altPort1;
            break;
      }
      phraseField.setLabel(outgoingProtocols[selected] + ' ' + "Server");
      phraseField.setString(server);
      addressField.setLabel(outgoingProtocols[selected] + ' ' + "Port");
      String portText = null;
      if (port > 0) {
        portText = port + "";
      }
      addressField.setString(portText);
    } else if (item == this.savedMsgsChoice) {
         updateCacheOption();
    } else if (item == linkSetsChoice) {

          updateLinksOption();


    } else if (dialogFormB != null && dialogFormB.size() > 0 && dialogFormB.get(0)==item) {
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
  private static String replacePlaceholder(String str, String s) {
    if (str == null || str.length() == 0) {
      return str;
    }
    int idx;

    if ((idx = str.indexOf("%1")) == -1) {
      return str;
    }
    StringBuffer b1 = new StringBuffer(str.substring(0, idx));

    if (s != null && s.length() != 0) {
      b1 = b1.append(s);
    }
    b1 = b1.append(str.substring(idx + "%1".length()));
    return b1.toString();
  }

  /**
   * Always asks receiveBytes for 65 bytes; the size argument is not used.
   */
  static byte[] showScreen(PicoMail mail, int size) {
    return mail.readBytes(65);
  }

  static String setRecipients(PicoMail mail, String url) {
    mail.currentUrl2 = url;
    return url;
  }

  static String getRecipients(PicoMail mail) {
    return mail.readString();
  }

  static String getSubject(PicoMail mail) {
    return mail.currentUrl2;
  }

  static boolean setAttachments(PicoMail mail, boolean busy) {
    mail.busy = busy;
    return busy;
  }

  static boolean getAttachments(PicoMail mail) {
    return mail.readBoolean();
  }

  static void returnToScreen(PicoMail mail, byte status) {
    mail.accept(status);
  }

  static String formatComment(PicoMail mail, String text) {
    return cleanName(text);
  }

  static boolean addContact(PicoMail mail, EmailAddress address) {
    return mail.addRecipient(address);
  }

  static void saveContacts(PicoMail mail) {
    mail.clearRecipients();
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
   * progress display, multiSelect on, mode 2 and notify off.
   */
  static void openScreen(PicoMail mail, byte operation, boolean showProgress, boolean multiSelect, byte mode,
      boolean notify) {
    mail.startWorker((byte) 9, false, true, (byte) 2, false);
  }

  static List getMessageList(PicoMail mail) {
    return mail.accountList;
  }

  static int getSavedSelection(PicoMail mail) {
    return mail.accountIndex;
  }

  // queues every setting of the chosen account for the worker
  static void setSelection(PicoMail mail, int index) {
    // Each account field is queued in a fixed order that the worker reads back positionally. The
    // cast to EmailAddress means ServerSettings must extend it.
    ServerSettings account = (ServerSettings) mail.accounts.elementAt(index);
    mail.sendOrEmpty(((EmailAddress) account).name);
    mail.sendText(((EmailAddress) account).address);
    mail.sendByte(account.altKind);
    mail.sendText(account.altHost);
    mail.sendInt(account.altPort);
    mail.sendText(account.username);
    mail.sendText(account.password);
    mail.sendText(account.nickname);
    mail.sendByte(account.sslMode);
    mail.sendFlag(account.useTls);
    mail.sendText(account.prefix);
  }

  static int getFilterMode(PicoMail mail) {
    return mail.replyCount;
  }

  static void setFilterMode(PicoMail mail, byte value) {
    mail.sendByte(value);
  }

  static void setMatched(PicoMail mail, boolean flag) {
    mail.sendFlag(flag);
  }

  static void selectMessage(PicoMail mail, int value) {
    mail.fillEditFields(value);
  }

  static String getTotalCount(PicoMail mail) {
    return mail.currentTitle;
  }

  static void applyText(PicoMail mail, String text) {
    mail.sendText(text);
  }

  static int getUnreadCount(PicoMail mail) {
    return mail.currentIndex;
  }

  static void setFolderCount(PicoMail mail, int value) {
    mail.sendInt(value);
  }

  static Form getSearchField(PicoMail mail) {
    return mail.shortcutForm;
  }

  static List getSenderFilter(PicoMail mail) {
    return mail.ccList;
  }

  // queues the number of selected entries followed by each selected address
  static void applyFilter(PicoMail mail, List list) {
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
        mail.sendOrEmpty(address.name);
        mail.sendOrEmpty(address.address);
        mail.sendAddress(address);
      }
    }
  }

  static List getDateFilter(PicoMail mail) {
    return mail.bccList;
  }

  static List getStatusFilter(PicoMail mail) {
    return mail.attachmentList2;
  }

  static TextBox getQueryField(PicoMail mail) {
    return mail.bodyBox;
  }

  static List getFolderList(PicoMail mail) {
    return mail.attachedFilesList;
  }

  static void setFolderId(PicoMail mail, long delay) {
    mail.worker.writeLong(delay);
  }

  static void openFolder(PicoMail mail, FileSystemAccess service, String text) {
    mail.worker.addFile(service, text);
  }

  static void finishRefresh(PicoMail mail) {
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
  private void updateCacheOption() {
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
  private void sendAddress(EmailAddress address) {
    sendOrEmpty(address.group);
  }
}
