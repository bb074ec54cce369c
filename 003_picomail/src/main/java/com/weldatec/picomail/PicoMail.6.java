package com.weldatec.picomail;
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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import com.weldatec.camera.CameraController;
import com.weldatec.mail.MailService;
import com.weldatec.media.MediaService;

/**
 * Main screen controller. It receives every command event and sends each one on to the handler for
 * the current screen. It also compares records when record stores are sorted.
 */
public class PicoMail extends MIDlet implements Callback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
   public static long lastSyncTime=0L;
   public static long bytesReceivedMonth=0L;   
   private static Display display;
   private List folderList;
   private Session session;
   private String from2;
   private String to;
   private Form searchForm;
   private Form messageForm;
   private Vector history;
   private int settingsIndex;
   private int searchIndex;
   private int bodyFieldIndex;
   private int aboutIndex;
   private int supportIndex;
   private int privacyIndex;
   private int replyToFieldIndex;
   private List mainMenu=null;
   private List accountPickerList;
   private List searchResultList;
   private List alphaList;
   private List contactList2;
   private List digitsList;
   private List attachmentList;
   private boolean compactMode;
   private List confirmList;
   private boolean confirmPending;
   private List ccList;
   private Displayable homeScreen;
   private List browseList;
   private Vector accounts=new Vector();
   private Vector contactsVector=new Vector();
   private Form advancedSettingsMenu=null;
   private Form deliveryForm=null;
   public static int pendingRequests=0;
   private static boolean deleteAllConfirmed;
   private static boolean accountSelected;
   private Form accountsMenuForm;
   private Form phoneForm;
   private StringItem toField=null;
   public static boolean debugEnabled;
   public static boolean busy2;
   public static byte[] buffer;
   private Vector documents=new Vector();
   private List documentListView;
   private Form findForm;
   private String lastSearchText=null;
   private static Command mostPopularCommand=new Command("Most popular",Command.SCREEN,13);
   private Command pendingCommand=null;
   private static Command refreshCommand=new Command("Refresh",Command.SCREEN,3);
   private static Command findCommand=new Command("Find",Command.SCREEN,101);
   private static Command findNextCommand=new Command("Find next",Command.SCREEN,2);
   private static Command findFirstCommand=new Command("Find first",Command.SCREEN,1);
   private static Command moreMessagesCommand=new Command("More msgs",Command.SCREEN,2);
   private static Command smsUrlCommand=new Command("SMS URL",Command.SCREEN,99);
   private static Command saveMessageCommand=new Command("Save msg",Command.SCREEN,99);
   private static Command savePageCommand=new Command("Save page",Command.SCREEN,99);
   private static Command reloadCommand=new Command("Reload",Command.SCREEN,100);
   private static Command topCommand=new Command("Top",Command.SCREEN,3);
   private static Command bottomCommand=new Command("Bottom",Command.SCREEN,4);
   private static Command detailsCommand=new Command("Details",Command.SCREEN,99);
   private static Command replyCommand=new Command("Reply",Command.SCREEN,89);
   private static Command replyAllCommand=new Command("Reply all",Command.SCREEN,90);
   private static Command forwardCommand=new Command("Forward",Command.SCREEN,91);
   static final Command stopCommand=new Command("Stop",Command.SCREEN,1);
   static final Command okCommand=new Command("Ok",Command.OK,1);
   private static Command nextCommand=new Command("Next",Command.SCREEN,9);
   private static Command cancelCommand=new Command("Cancel",Command.CANCEL,2);
   private static Command selectCommand=new Command("Select",Command.SCREEN,2);
   private static Command exitCommand=new Command("Exit","Quit",Command.EXIT,99);
   private static Command backCommand=new Command("Back",Command.BACK,98);
   private static Command openCommand=new Command("Open",Command.SCREEN,1);
   private static Command newContactCommand=new Command("New Contact",Command.SCREEN,10);
   private static Command selectAllCommand=new Command("Select all",Command.SCREEN,11);
   private static Command unselectAllCommand=new Command("Unselect all",Command.SCREEN,12);
   private static Command alphaCommand=new Command("A-Z",Command.SCREEN,13);
   private static Command numericCommand=new Command("0-9",Command.SCREEN,13);
   private static Command cmdDelete;
   private static Command markReadCommand;
   private static Command deleteCommand;
   private static Command selectedAction;
   private static Command applyActionCommand;
   private ServerRequest worker=null;
   private Object selectedItem;
   private String currentUrl;
   private Vector activeEntries;
   private String activeStore;
   private Command lastCommand2;
   public static MailOptions settings;   
   private Vector listHistory;
   public static String serverHost;
   public static String accountName;
   public static String appName;
   public static String labelHeader;
   public static String labelSuffix;
   public static String serverDomain;
   public static String attachmentPath;
   private int columnWidths[];
   public static MailService mailService;
   public static CameraController formStore;   
   public static MediaService contactLookup;   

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
         int requestCount=countEntries(items,false);
         if(requestCount!=0)
         {
            pendingCommand=command;
            // The worker must exist before the sendIndex/sendInt calls below, because they write
            // into its request. It is started only after the whole request is written.
            startWorker((byte)3,true,false,(byte)0,false);
            // The request begins with the number of entries that follow. Each triple after it is
            // groupId, messageId-1 and messageUid for the last message of one group.
            sendIndex(requestCount);
            // The flag is only true when more than one group is being extended.
            if(countEntries(items,true)>1)
               accountSelected=true;
            else
               accountSelected=false;
            HistoryEntry entry=null;
            int index=0;
            while(index<items.size())
            {
               // skip entries that hold no message
               while(index<items.size()&&(entry=(HistoryEntry)items.elementAt(index)).messageId==-1)
                  index++;
               if(index<items.size())
               {
                  int groupId=entry.groupId;
                  // move to the last entry of this group
                  while(index<items.size()&&((HistoryEntry)items.elementAt(index)).groupId==groupId)
                     index++;
                  // The inner loop stops one past the group, so step back to its last entry. For
                  // entries with groupId 0,0,1 the index reaches 2, then steps back to 1.
                  index--;
                  entry=(HistoryEntry)items.elementAt(index);
                  sendInt(entry.groupId);
                  sendIndex(entry.messageId-1);
                  sendInt(entry.messageUid);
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
            resetLists();
            if(searchResultList!=null)
               display.setCurrent(searchResultList);
            else
               display.setCurrent(searchForm);
         }
         else if(listHistory.size()==1)
         {
            resetLists();
            if(accountPickerList==null)
               display.setCurrent(mainMenu);
            else
               display.setCurrent(accountPickerList);
         }
         else
         {
            // Drop the top page. The list on screen becomes the one beneath it.
            listHistory.removeElement(currentListPage());
            display.setCurrent(currentList());
         }
      }
      else if(command==openCommand||command==List.SELECT_COMMAND&&!settings.readOnly)
      {
         stopWorker();
         HistoryEntry entry=currentItem(-1);
         // A messageId of -1 marks a folder row rather than a message. Opening it asks the server
         // for its contents (request type 3) and does not fetch a message (type 4).
         if(entry.messageId!=-1)
         {
            resetState();
            ServerSettings account=(ServerSettings)accounts.elementAt(entry.groupId);
            // The message is marked read on the device before the fetch starts.
            entry.unread=false;
            currentUrl=null;
            startWorker((byte)4,true,account.useTls,account.retries,settings.notify);
            sendInt(entry.groupId);
            sendInt(entry.messageUid);
            sendIndex(entry.messageId);
            sendText("");
            ((Thread)worker).start();
         }
         else
         {
            pendingCommand=openCommand;
            startWorker((byte)3,true,false,(byte)0,false);
            accountSelected=false;
            // One entry follows. An index of -1 asks for the folder from its start.
            sendIndex(1);
            sendInt(entry.groupId);
            sendIndex(-1);
            sendInt(entry.folderId);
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
         setSelectionMode(currentList().getSelectedIndex(),null,2,command,false);
      }
      else if(command==applyActionCommand)
      {
         stopWorker();
         int size=currentList().size();
         // If there is nothing to act on, the list goes back to normal mode.
         if(size==0)
            setSelectionMode(-1,null,3,null,false);
         else
         {
            boolean[] flags=new boolean[size];
            int selectedCount=currentList().getSelectedFlags(flags);
            if(selectedCount<=0)
               setSelectionMode(-1,null,3,null,false);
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
               sendIndex(selectedCount);
               for(int i=0;i<size;i++)
               {
                  if(flags[i])
                  {
                     // columnWidths maps a list row to its place in the entries, so the row index
                     // i and the entry position can differ.
                     HistoryEntry entry=currentItem(columnWidths[i]);
                     sendInt(entry.groupId);
                     // The row index goes into the request together with each selected message's
                     // ids.
                     sendIndex(i);
                     sendInt(entry.messageUid);
                     sendIndex(entry.messageId);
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
         setSelectionMode(-1,null,3,null,false);
      }
      else if(command==replyCommand||command==replyAllCommand||command==forwardCommand)
      {
         stopWorker();
         handleReplyCommand(command);
      }
      else if(command==refreshCommand)
      {
         stopWorker();
         if(listHistory.size()==1)
         {
            if(accounts.size()>1)
               commandAction(nextCommand,accountPickerList);
            else
               commandAction(selectCommand,mainMenu);
         }
         else
         {
            // repeat the command that opened the current list
            Command lastCommand=currentListPage().command;
            listHistory.removeElement(listHistory.lastElement());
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
		 documents.addElement(new SavedDocument(key,docBytes));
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
               display.setCurrent(advancedSettingsMenu);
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
         display.setCurrent(advancedSettingsMenu);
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
         openUrl(null,null,null,currentUrl);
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
               currentUrl=sectionForm.title;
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
            confirmList.removeCommand(backCommand);
            confirmList.addCommand(cancelCommand);
         }   
         display.setCurrent(homeScreen);
      }
      
      else if(command==cancelCommand)
      {
         // Cancel puts back the selection that was there before editing, then returns to the form
         // that opened the list.
         restoreSelection(confirmList);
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
         if(homeScreen==phoneForm)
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
            phoneForm.delete(phoneForm.size()-1);
            phoneForm.append(toField);
            
            if(allPhones) // Take me back to Messaging
            {
               display.setCurrent(phoneForm);
            }
            else
               showAlert((byte)-92,(byte)2,"Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
            
         }
         else if(homeScreen==accountsMenuForm)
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
                  TextField tfield=(TextField)  accountsMenuForm.get(0);
                  tfield.setString(accountAddress.group);
                  found=true;                                                             
               }
            }
            if(!found)
               showAlert((byte)-87,(byte)3,"This contact has no phone number");
            else
               display.setCurrent(accountsMenuForm);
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
}
