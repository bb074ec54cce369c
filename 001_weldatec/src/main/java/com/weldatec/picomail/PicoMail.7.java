package com.weldatec.picomail;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import com.weldatec.filebrowser.FileBrowserFactory;
import com.weldatec.b.VideoHandler;

public class PicoMail extends MIDlet implements ByteCallback, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	static Display display;
	private List attachmentList;
	private List accountList;
	private List attachList;
	private Form mainForm;
	private int currentIndex;
	private int authScope;
	private MediaPlayerScreen editor;
	private String draftName;
	private String basePath;
	private Form confirmForm;
	private Form attachmentForm;
	private Form accountForm;
	private Vector attachments;
	private Form infoForm = null;
	private List homeList = null;
	private List accountsList = null;
	private List bookmarksList;
	private List accountSelector;
	private static int draftRecordId;
	private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
	private static Command topCommand = new Command("Top", Command.SCREEN, 3);
	private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	private static Command noCommand = new Command("No", Command.SCREEN, 2);
	static final Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command newAccountCommand = new Command("New Account", Command.SCREEN, 10);
	private ResponseReader reader = null;
	private String currentUrl;
	public static Settings settings;
	public static String userAgent = null;
	public static String deviceName = null;
	public static String platformName = null;
	public static String clientVersion = null;
	private static Font boldFont;
	private static Font italicFont;
	private static Font bodyFont;
	private boolean navigatingFromLink = false;
	private String cookieHeader = null;
	private FileBrowserFactory actionHandler = null;
	private String attachmentName;
	private Alert errorAlert;
	private VideoHandler certStore = null;

	// Handles a response code; most codes read their payload from the reader.
	public final void accept(byte action)
	{
		switch(action)
		{
		case 3:
			startLoadingMessages("Loading...");
			break;

		case 1:
			{
				int accountIndex;

				try
				{
					accountIndex = reader.readInt();
				}
				catch (IOException ioe)
				{
					accountIndex = 0;
				}

				showAccountSetup(accountIndex, true);
			}

			break;

		case 9:
			{
				boolean failed;

				try
				{
					failed = reader.readBoolean();
				}
				catch (IOException ioe)
				{
					failed = false;
				}

				if(!failed)
				{
					showAlert((byte) 111, (byte) 1, "Message sent successfully");

					if(draftRecordId != -1)
					{
						deleteDraftRecord(draftRecordId);
						draftRecordId = -1;
					}
				}
				else
				{
					showAlert((byte) 112, (byte) 3, "Message failed to be sent. Check your username, password and SMTP settings for this account.");
				}
			}

			break;

		case 4:
		case 5:
		case 10:
		case 18:
			{
				byte requestType = action;

				String title = null;

				if(navigatingFromLink)
				{
					title = "Zoom Image";
				}
				else
				if((requestType == 5) || (requestType == 10))
					title = currentUrl;
				else
				if(requestType == 18)
					title = "OCR Results";

				if(title == null)
					title = "Message Text";

				ScreenState currentScreenState = new ScreenState(title, currentUrl);
				attachments.addElement(currentScreenState);
				currentScreenState.form.setCommandListener(this);
				currentScreenState.form.addCommand(backCommand);
				currentScreenState.form.addCommand(stopCommand);

				if(settings.scrollCommands)
				{
					currentScreenState.form.addCommand(topCommand);
					currentScreenState.form.addCommand(bottomCommand);
				}

				currentScreenState.form.setTicker(new Ticker("Loading..."));
				display.setCurrent(currentScreenState.form);

				boolean resetCache = false;
				boolean abort = false;

				try
				{
					Vector unreadEmails = new Vector();
					boolean lineBreakRequired = false;
					Vector pendingOptions = null;

					while(true)
					{
						// A bad element is skipped; any other error ends the page.
						try
						{
							byte action2 = reader.readByte();

							Item item = null;
							Command command = null;
							boolean displayLastColumnSpacer = false;

							switch(action2)
							{
							case 12:
								if(unreadEmails.size() > 0)
								{
									MailItem mailItem = (MailItem)unreadEmails.lastElement();
									unreadEmails.removeElement(mailItem);

									currentScreenState.forms.addElement(mailItem);
								}

								break;

							case 10:
								{
									MailItem mailItem = new MailItem();
									mailItem.action = reader.readString();
									mailItem.isPost = reader.readBoolean();
									unreadEmails.addElement(mailItem);
									lineBreakRequired = true;
								}

								break;

							case 11:
								{
									byte style = reader.readByte();
									String heading = reader.readString();

									int i = 0;
									String icon = null;

									if(style == 4)
									{
										icon = reader.readString();
									}
									else
									{
										i = reader.readInt();
									}

									FormField field;

									if(style != 4)
										field = new FormField(style, heading, i);
									else
										field = new FormField(style, heading, icon);

									if(unreadEmails.size() > 0)
									{
										MailItem lastElement = (MailItem)unreadEmails.lastElement();
										lastElement.fields.addElement(field);

										switch(field.type)
										{
										case 1:
										case 2:
											field.textField = createTextField(null, null, field.size, (field.type == 2 ? TextField.PASSWORD : 0));
											currentScreenState.form.append(field.textField);
											break;

										case 3:
											item = new StringItem(null, field.label, Item.BUTTON);
											command = new Command("Submit", Command.ITEM, 1);

											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 4, null, "" + lastElement.id, pendingOptions));
											pendingOptions = null;
											break;
										}
									}
								}

								break;

							case 2:
								{
									String imageTitle = reader.readString();
									String attachmentUrl = reader.readString();
									int dataLength = reader.readInt();
									byte[] rawData = null;
									boolean hasFullSize = false;

									if(dataLength != -1)
									{
										hasFullSize = true;
										rawData = readBytes(dataLength);
									}

									Image image = null;

									if(rawData != null)
										try
										{
											image = Image.createImage(rawData, 0, dataLength);
											item = new ImageItem(imageTitle, image, ImageItem.LAYOUT_DEFAULT, imageTitle);
										}
										catch (Exception e)
										{
											// ignore
										}

									if(item == null)
									{
										item = new StringItem(null, imageTitle, Item.BUTTON);
									}

									if(item != null)
									{
										if(actionHandler != null)
										{
											command = new Command("Save", Command.ITEM, 4);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 10, imageTitle, attachmentUrl, null));
										}

										if(hasFullSize)
										{
											command = new Command("Fullsize", Command.ITEM, 3);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 7, imageTitle, attachmentUrl, null));
											command = new Command("OCR", Command.ITEM, 5);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 8, imageTitle, attachmentUrl, null));

											command = new Command("Zoom", Command.ITEM, 1);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 5, imageTitle, attachmentUrl, null));
										}
										else
										{
											command = new Command("Select", Command.ITEM, 1);
											item.addCommand(command);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 1, imageTitle, attachmentUrl, null));
										}
									}
								}

								break;

							case 3:
								{
									displayLastColumnSpacer = reader.readBoolean();
									byte[] imageData = readBytes(reader.readInt());
									String imageUrl = reader.readString();
									String linkUrl = reader.readString();

									try
									{
										item = new ImageItem(null, Image.createImage(imageData, 0, imageData.length), ImageItem.LAYOUT_DEFAULT, null);
									}
									catch (Exception e)
									{
										item = null;
									}

									if(item != null)
									{
										if(displayLastColumnSpacer)
											item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);

										if(displayLastColumnSpacer)
										{
											// Reached through the default command only
											command = new Command("Open", Command.ITEM, 1);
											currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 3, imageUrl, imageUrl, pendingOptions));
										}
										else
										{
											if(!navigatingFromLink)
											{
												command = new Command("Fullsize", Command.ITEM, 3);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 7, imageUrl, imageUrl, pendingOptions));
												command = new Command("OCR", Command.ITEM, 5);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 8, imageUrl, imageUrl, null));
											}

											if(actionHandler != null)
											{
												command = new Command("Save", Command.ITEM, 4);
												item.addCommand(command);

												String saveName;

												if(navigatingFromLink)
													saveName = currentUrl;
												else
													saveName = imageUrl;

												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 10, saveName, imageData, null));
											}

											if(!navigatingFromLink)
											{
												command = new Command("Zoom", Command.ITEM, 2);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 5, imageUrl, imageUrl, null));
											}

											if(linkUrl != null && linkUrl.length() != 0)
											{
												command = new Command("Select", Command.ITEM, 1);
												item.addCommand(command);
												currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 2, imageUrl, linkUrl, null));
											}
										}

										pendingOptions = null;
									}
								}

								break;

							case 1:
								{
									int currentScreen2 = reader.readByte();
									String currentTextToRender = reader.readString();

									boolean hadCrSuffix = false;

									while(currentTextToRender != null && currentTextToRender.length() != 0)
									{
										if(currentTextToRender.charAt(0) == '\n')
										{
											lineBreakRequired = true;

											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(1);
										}
										else
										if(currentTextToRender.charAt(0) == ' ')
										{
											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(1);
										}
										else
											break;
									}

									if(currentTextToRender == null || currentTextToRender.length() == 0)
										break;

									while(currentTextToRender != null && currentTextToRender.length() != 0)
									{
										int i = currentTextToRender.length();

										if(currentTextToRender.charAt(i-1) == '\n')
										{
											hadCrSuffix = true;

											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(0, i-1);
										}
										else
										if(currentTextToRender.charAt(i-1) == ' ')
										{
											if(currentTextToRender.length() == 1)
												currentTextToRender = null;
											else
												currentTextToRender = currentTextToRender.substring(0, i-1);
										}
										else
											break;
									}

									if(currentTextToRender == null || currentTextToRender.length() == 0)
										break;

									item = new StringItem(null, currentTextToRender);

									currentScreenState.menuEntries.addElement(new MenuEntry(null, item, (byte) 11, null, null, pendingOptions));
									pendingOptions = null;

									if(currentScreen2 == 1)
										((StringItem)item).setFont(boldFont);
									else
									if(currentScreen2 == 2)
										((StringItem)item).setFont(italicFont);
									else
									if(currentScreen2 == 3)
										((StringItem)item).setFont(bodyFont);

									if(lineBreakRequired)
									{
										lineBreakRequired = false;
										item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
									}

									if(hadCrSuffix)
									{
										item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER);
									}

									currentScreenState.form.append(item);
								}

								break;

							case 4:
								{
									displayLastColumnSpacer = reader.readBoolean();

									item = new StringItem(null, " " + reader.readString() + " ", StringItem.HYPERLINK);

									if(displayLastColumnSpacer)
										item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

									command = new Command("Select", Command.ITEM, 1);
									String linkUrl = reader.readString();

									currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (displayLastColumnSpacer ? (byte) 3 : (byte) 2), linkUrl, linkUrl, pendingOptions));
									pendingOptions = null;
								}

								break;

							case 5:
								currentScreenState.form.setTitle(reader.readString());
								break;

							case 6:
								confirmForm = new Form(reader.readString());
								confirmForm.append(reader.readString());
								basePath = reader.readString();
								confirmForm.addCommand(yesCommand);
								confirmForm.addCommand(noCommand);
								confirmForm.setCommandListener(this);
								display.setCurrent(confirmForm);
								break;

							case 7:
								{
									resetCache = true;

									String displayName = reader.readString();
									String emailAddress = reader.readString();
									EmailAddress contact = new EmailAddress(-1, displayName, emailAddress, reader.readString());

									if(contact.email != null && contact.email.length() != 0)
									{
										if(tryAddContact(contact))
											currentScreenState.form.append("Added: " + contact.format(true) + "\n");
										else
											currentScreenState.form.append("Duplicate: " + contact.format(true) + ", skipping...\n");
									}
								}

								break;

							case 8:
								{
									String buffer = reader.readString();

									if(buffer != null && buffer.length() != 0)
									{
										settings.serverToken = buffer;
										saveSettings();
									}
								}

								break;

							case 9:
								{
									String requestUrl = reader.readString();

									try
									{
										platformRequest(requestUrl);
									}
									catch (Exception e)
									{
										showAlert((byte) 122, (byte) 1, "Cannot display this URL");
									}
								}

								break;

							case 13:
								{
									String phoneLabel = reader.readString();
									String phoneNumberText = reader.readString();
									item = new StringItem(null, phoneLabel, StringItem.HYPERLINK);
									command = new Command("Phone", Command.ITEM, 1);

									currentScreenState.menuEntries.addElement(new MenuEntry(command, item, (byte) 6, phoneNumberText, phoneNumberText, pendingOptions));
									pendingOptions = null;
								}

								break;

							case 14:
								draftName = reader.readString();
								currentScreenState.form.setTitle(draftName);

								editor = new MediaPlayerScreen(display, draftName, currentScreenState.form, certStore);
								editor.setCommandListener(this);
								display.setCurrent(editor);

								if(!editor.play())
								{
									editor.shutdown(false);
								}
								else
								{
									if(actionHandler != null)
										editor.addCommand(saveCommand);
								}

								break;

							case 15:
								if(pendingOptions == null)
									pendingOptions = new Vector();

								pendingOptions.addElement(reader.readString());
								break;

							default:
								break;
							}

							if(item != null && command != null)
							{
								item.setDefaultCommand(command);
								item.setItemCommandListener(this);

								if(lineBreakRequired)
								{
									lineBreakRequired = false;
									item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
								}

								currentScreenState.form.append(item);

								if(displayLastColumnSpacer)
								{
									Spacer spacer = new Spacer(1, 8);
									spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
									currentScreenState.form.append(spacer);
								}
							}
						}
						catch (IllegalArgumentException iae)
						{
						}
					}
				}
				catch (Throwable t)
				{
					if(t instanceof OutOfMemoryError)
					{
						System.gc();
						abort = true;
					}
				}
				finally
				{
					navigatingFromLink = false;
				}

				currentScreenState.form.removeCommand(PicoMail.stopCommand);

				if(requestType == 5)
					currentScreenState.form.addCommand(addBookmarkCommand);

				currentScreenState.form.setTicker(null);

				if(resetCache)
				{
					resetContacts();
				}

				if(abort)
				{
					System.gc();
					display.setCurrent(errorAlert, currentScreenState.form);
				}
			}

			break;

		default:
			display.setCurrent(homeList);
			break;

		case 6:
			showDetails();
			break;

		case 7:
			deleteSelected();
			break;

		case 8:
			startLoadingMessages("Searching...");
			break;

		case 17:
			{
				boolean result;

				try
				{
					result = reader.readBoolean();

					if(result)
					{
						ScreenState currentScreen = (ScreenState)attachments.lastElement();

						byte[] data = readBytes(reader.readInt());
						ImageViewer viewer = new ImageViewer(this, display, currentScreen.form, data, actionHandler, cookieHeader);

						result = viewer.isLoaded();

						if(result)
						{
							display.setCurrent(viewer);
						}
					}
				}
				catch (Throwable t)
				{
					result = false;
				}

				if(!result)
					showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
			}

			break;

		case 13:
			showCookieNames();
			break;

		case 14:
			showCookieDomains();
			break;

		case 11:
		case 12:
			toggleSelectedRead();
			break;

		case 16:
			{
				boolean result;

				try
				{
					result = reader.readBoolean();
				}
				catch (IOException ioe)
				{
					result = false;
				}

				String formattedMessage;
				int messageType;
				int alertCategory;

				if(result)
				{
					messageType = 1;

					switch(currentIndex)
					{
					case 1:
						alertCategory = 125;
						formattedMessage = "Cookie was successfully deleted";
						break;

					default:
						alertCategory = 127;
						formattedMessage = "Cookies were successfully deleted";
						break;
					}
				}
				else
				{
					messageType = 3;

					switch(currentIndex)
					{
					case 1:
						alertCategory = 126;
						formattedMessage = "Cookie could not be deleted";
						break;

					default:
						alertCategory = -128;
						formattedMessage = "Some of the cookies could not be deleted";
						break;
					}
				}

				showAlert((byte) alertCategory, (byte) messageType, formattedMessage);
			}

			break;

		case 15:
			showAuthRealms();
			break;

		case 19:
			showCookieDetails();
			break;

		case 20:
			showBasicAuthDetails();
			break;

		case 21:
			{
				boolean deleteSuccessful;

				try
				{
					deleteSuccessful = reader.readBoolean();
				}
				catch (IOException ioe)
				{
					deleteSuccessful = false;
				}

				int messageType;
				String message;
				int alertCode;

				if(deleteSuccessful)
				{
					messageType = 1;

					switch(authScope)
					{
					case 2:
						alertCode = -125;
						message = "Basic authentication credentials were successfully deleted";
						break;

					default:
						alertCode = -123;
						message = "All basic authentication credentials were successfully deleted";
						break;
					}
				}
				else
				{
					messageType = 3;

					switch(authScope)
					{
					case 2:
						alertCode = -124;
						message = "Basic authentication credentials could not be deleted";
						break;

					default:
						alertCode = -122;
						message = "Some of the basic authentication credentials could not be deleted";
						break;
					}
				}

				showAlert((byte) alertCode, (byte) messageType, message);
			}

			break;

		case 22:
			{
				boolean success;
				byte[] data = null;

				try
				{
					success = reader.readBoolean();

					if(success)
					{
						data = readBytes(reader.readInt());
					}
				}
				catch (Throwable t)
				{
					success = false;
				}

				if(success)
				{
					attachmentName = extractFolderName(attachmentName);
					ScreenState currentScreen = (ScreenState)attachments.lastElement();

					actionHandler.startSave(this, data, attachmentName, display, currentScreen.form);
				}
				else
				{
					showAlert((byte) -120, (byte) 3, "Unable to load this attachment");
				}
			}

			break;

		case 23:
			{
				boolean success;
				byte[] data = null;

				try
				{
					success = reader.readBoolean();

					if(success)
					{
						data = readBytes(reader.readInt());
					}
				}
				catch (Throwable t)
				{
					success = false;
				}

				if(success)
				{
					ScreenState currentScreen = (ScreenState)attachments.lastElement();

					actionHandler.startSave(this, data, extractFolderName(draftName), display, currentScreen.form);
				}
				else
				{
					showAlert((byte) -112, (byte) 3, "Unable to load this URL");
				}
			}

			break;
		}
	}
}
