package com.weldatec.picomail;
import java.util.Vector;

import com.weldatec.camera.CameraController;
import com.weldatec.contacts.ContactSource;
import com.weldatec.mail.MailService;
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

// PicoMail MIDlet: confirmation dialogs, account and contact editing, replies and message details.
public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
   public static long lastSyncTime = 0L;
   public static long bytesReceivedMonth = 0L;
   private static Display display;
   private List folderList;
   private List folderList2;
   private List accountList;
   private List attachmentEditList;
   private Form basicAuthDetails;
   private int composeIndex;
   private List authRealms;
   private Form infoForm;
   private int selectionIndex;
   private Form statusForm;
   private Vector history;
   private int toFieldIndex;
   private int bccFieldIndex;
   private int inboxIndex;
   private int outboxIndex;
   private int draftsIndex;
   private int sentIndex;
   private int accountsIndex;
   private int contactsIndex;
   private int bodyFieldIndex;
   private int aboutIndex;
   private int ccFieldIndex;
   private int privacyIndex;
   private int replyToFieldIndex;
   private List mainMenu = null;
   private List contactList = null;
   private List attachmentList;
   private List attachmentList4;
   private List bccList;
   private List attachmentList2;
   private List ccList;
   private Displayable homeScreen;
   private Displayable previousDisplay;
   private Displayable nextDisplay;
   private Vector accounts = new Vector();
   private Vector contactsVector = new Vector();
   private Form accountForm = null;

   // Advanced settings
   private Form advancedSettingsForm = null;

   private Form dialogFormA = null;
   private Form dialogFormB = null;
   private Form dialogFormC = null;
   private Form emailConfigForm = null;
   private byte state;
   private Displayable previousScreen;
   public static int activeCount = 0;
   private static boolean promptPending;
   private static List accountPickerList;
   private Displayable alternateScreen;
   private Form accountsMenuForm;
   public static boolean featureEnabled;
   public static boolean optionEnabled;
   public static byte[] sharedBuffer;
   private List documentListView;
   private List accountMenu;
   private List ccPickList;
   private Form aboutForm3;
   private List confirmList2;

   private static Command replyCommand = new Command("Reply", 1, 89);
   private static Command replyAllCommand = new Command("Reply all", 1, 90);
   private static Command forwardCommand = new Command("Forward", 1, 91);
   static final Command stopCommand = new Command("Stop", 1, 1);
   private static Command yesCommand = new Command("Yes", 1, 1);
   private static Command noCommand = new Command("No", 1, 2);
   static final Command okCommand = new Command("Ok", 4, 1);
   private static Command cancelCommand = new Command("Cancel", 3, 2);
   private static Command saveCommand = new Command("Save", 1, 2);
   private static Command newAccountCommand = new Command("New Account", 1, 10);
   private static Command newContactCommand = new Command("New Contact", 1, 10);
   private static Command cmdDelete;
   private static Command selectCommand;
   private static Command advancedCommand;
   private static Command popSettingsCommand;
   private static Command smtpSettingsCommand;
   private static Command imageSettingsCommand;
   private static String[] incomingProtocols;
   private static String[] outgoingProtocols;
   private ServerRequest worker = null;
   private Object selectedItem;

   // POP/IMAP Settings
   private TextField popUsername;
   private TextField nameField;
   private TextField popPort;

   // SMTP Settings
   private TextField phraseField;
   private TextField addressField;

   private ChoiceGroup popProtocol;
   private ChoiceGroup deliveryChoice;
   private ChoiceGroup folderChoice;
   private int folderIndex;
   private int lastTypeIndex;
   private TextField folderField;
   private Vector activeEntries;
   private Command lastCommand2;
   private ServerSettings currentSettings;
   public static String serverHost;
   public static String labelHeader;
   public static String versionText;
   public static String platformText;
   public static String statusText;
   public static ContactSource contactSource;
   public static MailService mailService;
   public static CameraController cameraController;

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
            this.openView(-1, null, 3, null, false);
            return;
         }

         // The prompt flag is cleared first, so that re-running the select command does not ask
         // the same question again.
         promptPending = false;
         this.commandAction(selectCommand, this.currentList());
         return;
      case 5:
         if(command == noCommand) {
            this.display.setCurrent(accountPickerList);
            return;
         }

         this.confirmAccountPick();
         return;
      case 6:
         if(command == yesCommand) {
            this.saveDraft();
         }

         // When none of these menu entries is selected, control goes back to the previous step or
         // to the current list; otherwise it returns to the main menu.
         if(!this.isListSelected(this.toFieldIndex) && !this.isListSelected(this.aboutIndex) && !this.isListSelected(this.bodyFieldIndex) && !this.isListSelected(this.privacyIndex) && !this.isListSelected(this.ccFieldIndex) && !this.isListSelected(this.bccFieldIndex) && !this.isListSelected(this.replyToFieldIndex)) {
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
            this.confirmSend();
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
            this.display.setCurrent(this.accountList);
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
            this.runOperation4();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.accountMenu);
            return;
         }
         break;
      case 20:
         if(command == yesCommand) {
            this.runOperation6();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.accountMenu);
            return;
         }
         break;
      case 21:
         if(command == yesCommand) {
            this.runOperation5();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.ccPickList);
            return;
         }
         break;
      case 22:
         if(command == yesCommand) {
            this.runOperation7();
            return;
         }

         if(command == noCommand) {
            this.display.setCurrent(this.ccPickList);
            return;
         }
         break;
      case 23:
         if(command == yesCommand) {
            this.runOperation8();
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
               if(this.advancedSettingsForm != null) {
                  ((EmailAddress)settings).name = ((TextField)this.advancedSettingsForm.get(0)).getString();
                  settings.nickname = ((TextField)this.advancedSettingsForm.get(1)).getString();
                  settings.sslMode = (byte)((ChoiceGroup)this.advancedSettingsForm.get(2)).getSelectedIndex();
                  settings.prefix = ((TextField)this.advancedSettingsForm.get(3)).getString();
                  // Messages per display is parsed with no fallback, so an empty or non-numeric
                  // entry throws NumberFormatException out of the save.
                  settings.timeoutSec = Integer.parseInt(((TextField)this.advancedSettingsForm.get(4)).getString());
                  // One three-slot array serves both multi-choice groups; the second group has two
                  // entries, so only its first two flags are read.
                  boolean[] flags = new boolean[3];
                  ChoiceGroup flagGroup;
                  (flagGroup = (ChoiceGroup)this.advancedSettingsForm.get(5)).getSelectedFlags(flags);
                  // Header choices packed as bits: 1 = From, 2 = Subject, 4 = Date
                  settings.retryCount = (flags[0]?1:0) | (flags[1]?2:0) | (flags[2]?4:0);
                  // Preview length is parsed with no fallback either, so an empty field fails the
                  // save just like the messages-per-display field.
                  settings.maxSize = Integer.parseInt(((TextField)this.advancedSettingsForm.get(6)).getString());
                  flagGroup = (ChoiceGroup)this.advancedSettingsForm.get(7);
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
         this.advancedSettingsForm = this.createForm("Advanced Settings");
         this.advancedSettingsForm.setCommandListener(this);
         this.advancedSettingsForm.addCommand(popSettingsCommand);
         this.advancedSettingsForm.addCommand(smtpSettingsCommand);
         this.advancedSettingsForm.addCommand(imageSettingsCommand);
         this.advancedSettingsForm.addCommand(okCommand);
         this.advancedSettingsForm.addCommand(cancelCommand);
         this.advancedSettingsForm.append(this.createTextField("Display name: ", ((EmailAddress)settings).name, 128, 0));
         this.advancedSettingsForm.append(this.createTextField("Signature: ", settings.nickname, 512, 0));
         ChoiceGroup formatGroup;
         (formatGroup = new ChoiceGroup("Send email as: ", 1, new String[]{"HTML", "Plain text"}, null)).setSelectedIndex(settings.sslMode, true);
         this.advancedSettingsForm.append(formatGroup);
         this.advancedSettingsForm.append(this.createTextField("Send email character encoding: ", settings.prefix, 16, 0));
         // Type 2 is the numeric TextField constraint, so these fields take only digits.
         this.advancedSettingsForm.append(this.createTextField("Messages per display: ", (new StringBuffer()).append("").append(settings.timeoutSec).toString(), 4, 2));
         ChoiceGroup headerGroup;
         (headerGroup = new ChoiceGroup("Display message headers: ", 2, new String[]{"From", "Subject", "Date"}, null)).setSelectedIndex(0, (settings.retryCount & 1) == 1);
         headerGroup.setSelectedIndex(1, (settings.retryCount & 2) == 2);
         headerGroup.setSelectedIndex(2, (settings.retryCount & 4) == 4);
         this.advancedSettingsForm.append(headerGroup);
         this.advancedSettingsForm.append(this.createTextField("Number of preview characters of message body: ", (new StringBuffer()).append("").append(settings.maxSize).toString(), 3, 2));
         ChoiceGroup miscGroup;
         (miscGroup = new ChoiceGroup("Misc: ", 2, new String[]{"Bcc to self", "Enable spam filter"}, null)).setSelectedIndex(0, settings.authMode == 1);
         miscGroup.setSelectedIndex(1, settings.logLevel == 1);
         this.advancedSettingsForm.append(miscGroup);
         this.display.setCurrent(this.advancedSettingsForm);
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
         this.advancedSettingsForm = null;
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
      HistoryEntry entry;
      // An index of -1 marks a folder rather than a message, so reply and forward are refused for
      // it.
      if((entry = this.currentItem(-1)).index == -1) {
         this.showAlert((byte)114, (byte)3, "Cannot reply or forward to a folder");
         return;
      }

      EmailAddress[] recipients;
      if(command == forwardCommand) {
         // Forward is composed with no recipients; reply sends to the sender, and reply-all also
         // adds the original Cc list.
         this.composeMessage(2, entry.list, null, null, null, (new StringBuffer()).append("FWD: ").append(entry.subject).toString(), null, null, entry.body, entry.index, false, false, true);
      } else if(command == replyCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.composeMessage(1, entry.list, recipients, null, null, (new StringBuffer()).append("Re: ").append(entry.subject).toString(), null, null, entry.body, entry.index, false, false, true);
      } else if(command == replyAllCommand) {
         (recipients = new EmailAddress[1])[0] = entry.sender;
         this.composeMessage(1, entry.list, recipients, entry.ccAddresses, null, (new StringBuffer()).append("Re: ").append(entry.subject).toString(), null, null, entry.body, entry.index, false, false, true);
      }

      this.showCompose();
   }

   private void showMessageDetails() {
      HistoryEntry entry;
      if((entry = this.currentItem(-1)).index == -1) {
         this.showAlert((byte)-119, (byte)3, "\'Details\' command only valid for messages, not folders");
         return;
      }

      // The worker is given its arguments through sendText and sendInt in the order list, body,
      // index, and is only started after all of them have been queued.
      this.startWorker((byte)6, false, false, (byte)0, false);
      this.sendText(entry.list);
      this.sendText(entry.body);
      this.sendInt(entry.index);
      ((Thread)this.worker).start();
   }
}
