package com.weldatec.file;

import com.weldatec.picomail.ImageCanvas;
import com.weldatec.picomail.PicoMail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
* Class FileBrowser.
*<p>
* 文件浏览器
*/

class FileBrowser extends FileSystemAccess implements CommandListener
{
	Display display;

	private Image fileIcon;
	private Image folderIcon;
	private Vector pathStack;
	private String currentPath;
	private List sourceList;
	private String separator;	
	List browserList;
	private TextBox textBox;
	private Displayable previousScreen;
	private boolean saveMode;
	private boolean editable;
	private Form saveForm;
	private String fileName;
	private byte[] attachmentData;	
	Displayable returnScreen;

	private MIDlet midlet;
	private Form composeForm;
	private Command composeCommand;
	private ImageCanvas imageViewer;
	private Form detailsForm;
	private Form renameForm;
	private Form newFolderForm;
	private int confirmAction;
	private Form deleteConfirmForm;
	private Displayable errorReturn;
	private int errorAction;
	private Form errorForm;
	private boolean touchscreen;
	private boolean confirmDelete;

	private static Command openCommand = new Command("Mở", Command.SCREEN, 2);
	private static Command cancelCommand = new Command("Hủy", Command.CANCEL, 4);
	private static Command backCommand = new Command("Trở lại", Command.BACK, 98);
	private static Command attachCommand = new Command("Đính kèm", Command.SCREEN, 1);
	private static Command saveToCommand = new Command("Lưu tới", Command.SCREEN, 1);
	private static Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command runCommand = new Command("Khởi chạy", Command.SCREEN, 3);
	private static Command detailsCommand = new Command("Chi Tiết", Command.SCREEN, 4);
	private static Command renameCommand = new Command("Đổi tên", Command.SCREEN, 4);
	private static Command newFolderCommand = new Command("Thư mục mới", Command.SCREEN, 4);
	private static Command deleteCommand = new Command("Xóa", Command.SCREEN, 4);
	private static Command yesCommand = new Command("Đồng ý", Command.SCREEN, 4);
	private static Command noCommand = new Command("Không", Command.SCREEN, 4);

	private boolean iconsLoaded = false;

	/**
	*
	* <p>加载资源
	*/
	private void loadResources()
	{
		if (!iconsLoaded) {
			try {
				folderIcon = Image.createImage("/f.png");
			} catch (Exception e) {
				folderIcon = null;
			}
			try {
				fileIcon = Image.createImage("/d.png");
			} catch (Exception e) {
				fileIcon = null;
			}

			separator = System.getProperty("file.separator");

			if ((separator == null) || (separator.length() == 0)) {
				separator = "/";
			}

			iconsLoaded = true;
		}
	}

	/**
	*
	* <p>初始化
	*/
	FileBrowser()
	{
		loadResources();
	}

	/**
	*
	* <p>
	* <p>打印错误信息
	*@param action
	*@param returnParam: unused
	*@param message
	*/
	private void showError(int action, int returnParam, String message)
	{
		errorReturn = display.getCurrent();
		errorAction = action;
		errorForm = null;

		errorForm = new Form("Lỗi");
		errorForm.append(message);
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
		display.setCurrent(errorForm);
	}

	
	private String getParentPath()
	{
		String parentPath = null;

		if (pathStack.size() > 0) {
			// The path stack holds one List per directory level, and a full path is the
			// concatenation of each level's selected entry. Dropping the top List makes
			// getSelectedPath() return only the directory being shown, which is then used as a
			// prefix for new names.
			List currentList = (List)pathStack.lastElement();

			pathStack.removeElement(currentList);

			parentPath = getSelectedPath();

			// The top List is pushed back so the stack is left as it was found.
			pathStack.addElement(currentList);
		}

		return parentPath;
	}

	/**
	* <p>
	*  拼接当前选中的完整路径
	*/
	private String getSelectedPath()
	{
		StringBuffer path = new StringBuffer();
		// For example, with root "E:/" selected, then "photos/", then "a.jpg", the result is
		// "E:/photos/a.jpg". It relies on every List on the stack having a selection;
		// getSelectedIndex() returns -1 on an empty List, and getString(-1) would throw.
		int depth = pathStack.size();

		for (int i = 0; i < depth; i++) {
			List currentList = (List)pathStack.elementAt(i);

			path.append(currentList.getString(currentList.getSelectedIndex()));
		}

		return path.toString();
	}

	/**
	* <p>
	*  打开文件连接（mode为-99时使用默认访问模式）
	*/private static FileConnection openConnection(String path, int mode)
	{
		FileConnection fileConnection;

		// A mode of -99 means no access mode is passed to Connector.open, so the platform's
		// default applies.
		if (mode == -99) {

			try {
				fileConnection = (FileConnection)Connector.open("file://localhost/" + path);
			} catch (Exception e1) {
				try {
					fileConnection = (FileConnection)Connector.open("file:///" + path);
				} catch (Exception e2) {
					fileConnection = null;
				}
			}

		} else {
			try {
				fileConnection = (FileConnection)Connector.open("file://localhost/" + path, mode);
			} catch (Exception e1) {
				try {
					fileConnection = (FileConnection)Connector.open("file:///" + path, mode);
				} catch (Exception e2) {
					fileConnection = null;
				}
			}
		}

		return fileConnection;
	}

	/**
	* <p>
	* 输入输出的打开
	*/
	public final InputStream openStream(String entryPath)
	{
		InputStream is = null;
		FileConnection fileConnection = null;

		try {
			fileConnection = openConnection(entryPath, Connector.READ);

			// The connection is closed in the finally block before the stream is returned. Whether
			// the returned stream stays readable after that depends on the platform.
			if ((fileConnection != null) && (fileConnection.canRead())) {
				is = fileConnection.openInputStream();
			}
		} catch (Exception e) {
		} finally {
			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (Exception ex) {
				}
			}
		}

		return is;
	}

	/**
	* <p>
	*  查看文件的大小
	*/
	public final long fileSize(String entryPath)
	{
		// -1 is returned when the file cannot be opened or its size cannot be read.
		long size = -1;
		FileConnection fileConnection = null;

		if ((fileConnection = openConnection(entryPath, Connector.READ)) != null) {
			try {
				size = fileConnection.fileSize();
			} catch (Exception ex) {
			} finally {
				try {
					fileConnection.close();
				} catch (Exception ex) {
				}
			}
		}

		return size;
	}

	/**
	* <p>
	*  读取文件的全部内容
	*/
	private byte[] readFileBytes(String path)
	{
		byte[] fileData = null;
		FileConnection fileConnection = null;
		InputStream is = null;

		try {
			if (((fileConnection = openConnection(path, Connector.READ)) != null) && (fileConnection.canRead()) && ((is = fileConnection.openInputStream()) != null)) {
				long noBytes = fileConnection.fileSize();

				if (noBytes != -1) {
					// The whole file is read into one array sized from fileSize(), so a file
					// larger than Integer.MAX_VALUE would give a wrong length after the cast.
					fileData = new byte[(int)noBytes];

					int len;
					int currentPosition = 0;

					// read() may return fewer bytes than asked for, so the loop continues until
					// the array is full or the stream ends. On an early end, the tail of the array
					// stays zero.
					while (currentPosition < noBytes) {

						if ((len = is.read(fileData, currentPosition, (int)(noBytes - currentPosition))) == -1) {
							break;
						}

						currentPosition += len;
					}
				}
			}
		} catch (Throwable t) {
			System.gc();
			fileData = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (Exception ex) {
				}
			}
		}

		return fileData;
	}

	// Open a list containing the contents of a directory

	/**
	* <p>
	*  打开目录
	*/
	private void openDirectory(String path)
	{
		loadResources();

		currentPath = path;

		// Listing runs on its own thread so that file I/O, and any permission prompt it raises,
		// does not block the UI event thread. A null currentPath lists the file-system roots.
		new Thread(new ListDirectoryTask(this)).start();
	}

	/**
     * <p>打开文件浏览器</p>
     * 
     * @param midlet A MIDlet associated.
     * @param display A Display instance.
     * @param sourceList The List which to append the selected file.
     * @param fileSystemEditable The flag of a file system editable.
     * @param composeForm The Form after attaching a file.
     * @param composeCommand The new Command after attaching a file.
     * @param touchscreen The flag of the touchscreen interface, under which a plain select does not open an entry.
     * @param confirmDelete The flag of a confirmation dialog when deleting a file.
     */
	public final void openBrowser(MIDlet midlet, Display display, List sourceList, boolean fileSystemEditable, Form composeForm, Command composeCommand, boolean touchscreen, boolean confirmDelete)
	{
		// Record which screen we came from
		this.returnScreen = display.getCurrent();

		this.midlet = midlet;
		saveMode = false;
		editable = fileSystemEditable;
		this.display = display;
		this.sourceList = sourceList;
		// A fresh stack means every browse session starts at the roots.
		this.pathStack = new Vector();
		this.composeForm = composeForm;
		this.composeCommand = composeCommand;
		this.touchscreen = touchscreen;
		this.confirmDelete = confirmDelete;

		openDirectory(null);
	}

	/**
     * <p>保存文件至文件系统</p>
     * 
     * @param midlet A MIDlet associated.
     * @param data A byte arrays of a file content which to save.
     * @param suggestedName The name of a file which to save.
     * @param display A Display instance.
     * @param screenAfterSave The screen which will be displayed once the file has been 
     *				        copied to the File System.
     * @param touchscreen The flag of the touchscreen interface, under which a plain select does not open an entry.
     * @param confirmDelete The flag of a confirmation dialog when deleting a file.
     */
	public final void saveFile(MIDlet midlet, byte[] data, String suggestedName, Display display, Displayable screenAfterSave, boolean touchscreen, boolean confirmDelete)
	{
		// A bit of tidying up on the filename
		String filename = suggestedName;

		if ((filename != null) && (filename.length() != 0)) {
			int idx;

			// remove any text from '(' onwards
			if ((idx = filename.indexOf('(')) > 0) {
				filename = filename.substring(0, idx).trim();
			}

			// remove anything preceeding a '/'
			if ((idx = filename.lastIndexOf('/', filename.length() - 1)) != -1) {
				idx++;
				filename = filename.substring(idx);
			}

			// remove anything preceeding a '\'
			if ((idx = filename.lastIndexOf('\\', filename.length() - 1)) != -1) {
				idx++;
				filename = filename.substring(idx);
			}
		}

		this.fileName = filename;

		if ((fileName == null) || (fileName.length() == 0)) {
			fileName = "";
		}

		this.midlet = midlet;
		saveMode = true;
		this.display = display;
		attachmentData = data;

		// Record which screen we came from
		if (screenAfterSave != null) {
			returnScreen = screenAfterSave;
		} else {
			returnScreen = display.getCurrent();
		}

		this.touchscreen = touchscreen;
		this.confirmDelete = confirmDelete;
		// The stack is reset before openDirectory, since populateList pushes the new List onto it.
		pathStack = new Vector();	
		openDirectory(null);
	}

	/**
* <p>
*  保存文件
*/
	private boolean saveFile()
	{
		boolean ok = true;
		FileConnection fc = null;
		OutputStream os = null;
		String path;

		// Retrieve currently selected 'path'
		if ((path = getParentPath()) == null) {
			path = "";
		}

		String filename;

		// Retrieve possible user requested filename
		if (((filename = ((TextField)saveForm.get(0)).getString().trim()) == null) || (filename.length() == 0)) {
			// else use the default (ie. the previous filename)
			filename = fileName;
		}

		// Concatenate user's requested filename to current path
		String fullPath = path + filename;

		try {
			if ((fc = openConnection(fullPath, Connector.READ_WRITE)) != null) {
				// If the file exists, then delete it.
				if (fc.exists()) {
					fc.delete();
				}

				// Create the new file
				fc.create();

				// Open an OuputStream to it
				if ((os = fc.openOutputStream()) != null) {
					// Write data to it
					os.write(attachmentData);
					os.flush();
				}
			} else {
				ok = false;
			}
		} catch (Exception e) {
			ok = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {
				}
			}

			if (fc != null) {
				try {
					fc.close();
				} catch (Exception ex) {
				}
			}
		}

		return ok;
	}

	/**
* <p>
*  取得选择项目
*/
	private static String getSelectedItem(Displayable disp)
	{
		String selectedItem = null;
		// Retrieve the file name of the indicated filename.
		List list = (List)disp;
		int selectedIndex;

		if ((selectedIndex = list.getSelectedIndex()) != -1) {
			selectedItem = list.getString(selectedIndex);
		}

		return selectedItem;
	}

	// Pop the current list off the path stack and reload the list
	// for the entry selected in the list beneath it

	/**
* <p>
*  重新读取目录
*/
	private void reloadDirectory()
	{
		if (pathStack != null) {
			List topofStack;

			// lastElement() throws NoSuchElementException on an empty stack rather than returning
			// null.
			if ((topofStack = (List)pathStack.lastElement()) != null) {
				// The current level is popped, and the same directory is then listed again from
				// the level beneath. This rebuilds the view after a delete, rename or mkdir.
				pathStack.removeElement(topofStack);

				String directoryName = topofStack.getString(topofStack.getSelectedIndex());

				openDirectory(directoryName);
			}
		}
	}

	/**
* <p>
* 删除任务的启动
*/
	private void startDeleteTask()
	{
		new Thread(new DeleteFileTask(this)).start();
	}

	/**
* <p>
*  命令监听器
*/
	public void commandAction(Command command, Displayable disp)
	{
		// errorAction selects the screen to return to after an error is dismissed. 1 returns to
		// the rename form, 3 to the browser list, and 4 and 5 to the new-folder form; any other
		// value returns to the screen that was current when the error was shown.
		if (disp == errorForm) {
			switch (errorAction) {
				case 1:
					display.setCurrent(renameForm);

					break;

				case 2:
				case 0:
				default:
					display.setCurrent(errorReturn);

					break;

				case 3:
					display.setCurrent(browserList);

					break;

				case 4:
					display.setCurrent(newFolderForm);

					break;

				case 5:
					display.setCurrent(newFolderForm);

					break;
			}
		} else if (disp == detailsForm) {
			if (command == okCommand) {
				// Return to the list
				display.setCurrent(browserList);

				return;
			}
		} else if (disp == deleteConfirmForm) {
			if (command == yesCommand) {
				// Only confirmAction 1 (delete) does anything. On the yes path, no screen change
				// happens here.
				switch (confirmAction) {
					case 0:
						break;

					case 1:
						startDeleteTask();

						break;

					case 2:
					default:
						break;
				}
			} else if (command == noCommand) {

				// returns to the browser
				display.setCurrent(browserList);

				return;
			}
		} else if (disp == saveForm) {
			if (command == cancelCommand) {
				display.setCurrent(browserList);

				return;
			} else if (command == okCommand) {
				// Delegate to another thread to perform ...save
				new Thread(new CopyResultNotifier(this)).start();

				return;
			}
		} else if (disp == imageViewer) {
			if (command == backCommand) {
				display.setCurrent(imageViewer.getPrevious());

				return;
			}
		} else if (disp == textBox) {
			if (command == backCommand) {
				display.setCurrent(previousScreen);

				return;
			}
		} else if (disp == newFolderForm) {
			if (command == cancelCommand) {
				display.setCurrent(browserList);

				return;
			} else if (command == okCommand) {
				new Thread(new CreateFolderTask(this)).start();

				return;
			}
		} else if (disp == renameForm) {
			if (command == cancelCommand) {
				display.setCurrent(browserList);

				return;
			} else if (command == okCommand) {
				new Thread(new RenameTask(this)).start();

				return;
			}
		} else if (command == saveToCommand) {
			// Present save to Form
			saveForm = new Form("Lưu Tới");

			// make sure filename won't 'overflow' the text field size
			if (fileName.length() > 64) {
				fileName = fileName.substring(0, 63);
			}

			saveForm.append(new TextField("Tên File: ", fileName, 64, TextField.ANY));
			saveForm.addCommand(okCommand);
			saveForm.addCommand(cancelCommand);
			saveForm.setCommandListener(this);
			display.setCurrent(saveForm);

			return;
		} else if (command == runCommand) {
			try {
				// try to launch the file
				midlet.platformRequest("file://localhost/" + getSelectedPath());

				return;
			} catch (Exception e1) {
				try {
					midlet.platformRequest("file:///" + getSelectedPath());

					return;
				} catch (Exception e2) {
					try {
						midlet.platformRequest(getSelectedPath());

						return;
					} catch (Exception e3) {
						Alert alert;

						alert = new Alert("Khởi chạy thất bại", "EMail không tìm được chương trình để chạy file. Bạn có thể chọn 'Mở'", null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert, browserList);

						return;
					}
				}
			}
		} else if (command == attachCommand) {
			// The attachment is appended to the caller's list, and then the whole list is
			// rewritten into item 2 of the compose form, which must be a StringItem.
			sourceList.append(getSelectedPath(), null);

			if (composeForm != null) {
				StringBuffer attachmentsText = new StringBuffer();
				int fileCount = sourceList.size();

				for (int i = 0; i < fileCount; i++) {
					attachmentsText.append(sourceList.getString(i) + "\n");
				}

				StringItem attachmentsItem;

				attachmentsItem = (StringItem)composeForm.get(2);
				attachmentsItem.setText(attachmentsText.toString());

				if (composeCommand != null) {
					composeForm.addCommand(composeCommand);
					PicoMail.attachedFiles = true;
				}

				display.setCurrent(composeForm);
			} else {
				display.setCurrent(sourceList);

				return;
			}

			return;
		} else if (command == detailsCommand) {
			new Thread(new ShowDetailsTask(this)).start();

			return;
		} else if (command == renameCommand) {
			String selectedItem;
			selectedItem = getSelectedItem(disp);
			new Thread(new ShowRenameTask(this, selectedItem)).start();
		} else if (command == newFolderCommand) {
			// Create dialog
			newFolderForm = new Form("Thư mục mới");

			newFolderForm.append(new TextField("Tên: ", null, 32, TextField.ANY));
			newFolderForm.addCommand(cancelCommand);
			newFolderForm.addCommand(okCommand);
			newFolderForm.setCommandListener(this);

			display.setCurrent(newFolderForm);

			return;
		} else if (command == deleteCommand) {
			String itemToDelete;

			// Retrieve the file name of the indicated filename.
			itemToDelete = getSelectedItem(disp);

			if (confirmDelete) {
				if ((itemToDelete != null) && (itemToDelete.length() != 0)) {
					// construct message to confirm deletion of the file
					String message = "Bạn muốn xóa thư mục/file: '" + itemToDelete + "'?";
					confirmAction = 1;
					deleteConfirmForm = new Form("Xác nhận");
					deleteConfirmForm.addCommand(yesCommand);
					deleteConfirmForm.addCommand(noCommand);
					deleteConfirmForm.setCommandListener(this);
					deleteConfirmForm.append(message);
					display.setCurrent(deleteConfirmForm);
				}
			} else {
				startDeleteTask();
			}

			return;
		} else if ((command == openCommand) || ((command == List.SELECT_COMMAND) && (!touchscreen))) {
			String openFile;

			if (((openFile = getSelectedItem(disp)) != null) && (openFile.length() != 0)) {
				// An entry that ends in the platform separator, '/' or '\' is treated as a
				// directory and pushes a new level. Anything else is opened as a file on a
				// background thread.
				if ((openFile.length() > 0) && ((openFile.endsWith(separator)) || (openFile.charAt(openFile.length() - 1) == '/') || (openFile.charAt(openFile.length() - 1) == '\\'))) {
					openDirectory(openFile);
				} else {
					new Thread(new OpenFileTask(this)).start();

					return;
				}
			}
		} else if (command == cancelCommand) {
			// back to source
			display.setCurrent(returnScreen);

			return;
		} else if ((command == backCommand) && (pathStack.size() > 0)) {
			// The top List is popped and the List beneath is redisplayed without being listed
			// again. The guard on size() > 0 alone still lets a one-level stack be emptied, and
			// lastElement() then throws.
			pathStack.removeElement(pathStack.lastElement());
			browserList = (List)pathStack.lastElement();
			display.setCurrent(browserList);

			return;
		}
	}

	/**
* <p>
* 建立浏览列表
*/
	static void populateList(FileBrowser fileBrowser)
	{

		Enumeration directoryListing = null;

		FileConnection fc = null;
		String path = fileBrowser.currentPath;

		try {
			// If the path is null then we must want all file Roots
			if (path == null) {
				// Retrieve a list off all the file roots
				directoryListing = FileSystemRegistry.listRoots();
			} else // Else retrieve the currently selected path
			if ((fc = openConnection(path = fileBrowser.getSelectedPath(), -99)) != null) {
				// Retrieve contents
				directoryListing = fc.list();
			}
		} catch (SecurityException se) {
			Alert alert;

			alert = new Alert("Truy cập bị từ chối", "EMail Không thể truy cập file hệ thống", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);

			// When access is denied, the alert returns to the caller's screen. The code still goes
			// on to build and show an empty list.
			if (fileBrowser.saveMode) {
				fileBrowser.display.setCurrent(alert, fileBrowser.returnScreen);
			} else {
				fileBrowser.display.setCurrent(alert, fileBrowser.sourceList);
			}
		} catch (Exception e) {
			// Dont do anything here - an empty list will be displayed
		}

		String presentText;

		if (path == null) {
			presentText = "Thư mục Gốc";
		} else {
			presentText = path;
		}

		// Create a blank list
		fileBrowser.browserList = new List(presentText, List.IMPLICIT);

		int noFiles = 0;

		// Populate list from result of query
		if (directoryListing != null) {
			while (directoryListing.hasMoreElements()) {
				String nextElement;

				if ((nextElement = (String)directoryListing.nextElement()) != null) {
					if ((nextElement.length() > 0) && ((nextElement.endsWith(fileBrowser.separator)) || (nextElement.charAt(nextElement.length() - 1) == '/') || (nextElement.charAt(nextElement.length() - 1) == '\\'))) {
						fileBrowser.browserList.append(nextElement, fileBrowser.folderIcon);
					} else {
						// Only non-directory entries are counted, and that count decides whether
						// Run and Attach are offered.
						noFiles++;
						fileBrowser.browserList.append(nextElement, fileBrowser.fileIcon);
					}
				}
			}
		}

		// Close connection
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException ioe) {
			}
		}

		// Only present the open command if there's something in the list
		if (fileBrowser.browserList.size() > 0) {
			fileBrowser.browserList.addCommand(openCommand);
			fileBrowser.browserList.addCommand(detailsCommand);
		}

		// Present 'run' command if there's any files present
		if (noFiles > 0) {
			fileBrowser.browserList.addCommand(runCommand);
		}

		if (fileBrowser.saveMode) {
			fileBrowser.browserList.addCommand(saveToCommand);
		} else if ((noFiles > 0) && (!fileBrowser.editable)) {
			fileBrowser.browserList.addCommand(attachCommand);
		}

		if (fileBrowser.editable) {
			// Present folder/file specific commands (only
			// will do something if the class has been
			// instructed to edit the File System)
			fileBrowser.browserList.addCommand(renameCommand);
			fileBrowser.browserList.addCommand(deleteCommand);
			fileBrowser.browserList.addCommand(newFolderCommand);
		}

		// Always allow 'cancelling' the browser
		fileBrowser.browserList.addCommand(cancelCommand);

		if (path != null) { // Add back navigation unless at root
			fileBrowser.browserList.addCommand(backCommand);
		}

		fileBrowser.browserList.setCommandListener(fileBrowser);

		// Add panel to display stack
		fileBrowser.pathStack.addElement(fileBrowser.browserList);

		// Go get it displayed already...
		fileBrowser.display.setCurrent(fileBrowser.browserList);
	}

	/**
* <p>
* 删除单个文档
*/
	static void deleteEntry(FileBrowser fileBrowser)
	{
		boolean success = true;
		FileConnection fc = null;

		// Retrieve selected item
		if ((fc = openConnection(fileBrowser.getSelectedPath(), Connector.WRITE)) == null) {
			success = false;
		} else {
			// Now perform the actual delete
			try {
				fc.delete();
			} catch (Exception e) {
				success = false;
			}

			try {
				fc.close();
			} catch (Exception ex) {
			}

			if (success) {
				// Reloading only happens on success. Failures show error 3, which returns to the
				// browser list.
				fileBrowser.reloadDirectory();
			}
		}

		// Tell user if it failed
		if (!success) {
			fileBrowser.showError(3, 1, "Không thể xóa file");
		}
	}

	/**
* <p>
* 将文件保存到目录
*/
	static boolean saveAndReturn(FileBrowser fileBrowser)
	{
		return fileBrowser.saveFile();
	}

	/**
* <p>
* 创建一个新的文件夹
*/
	static void createFolder(FileBrowser fileBrowser)
	{
		boolean success = true;
		FileConnection fc = null;
		String newFolder;

		// Retrieve new folder name
		newFolder = ((TextField)fileBrowser.newFolderForm.get(0)).getString();

		if ((newFolder == null) || (newFolder.length() == 0)) {
			// Has to be a name
			fileBrowser.showError(4, 1, "Tên thư mục không được để trống");
		} else {
			// Retrieve current 'path'

			String path;
			// The folder is created in the directory currently shown, not inside the highlighted
			// entry.
			if ((path = fileBrowser.getParentPath()) == null) {
				path = "";
			}

			String fullPath = path + newFolder;

			if ((fc = openConnection(fullPath, Connector.WRITE)) == null) {
				success = false;
			} else {
				try {
					// create the folder
					fc.mkdir();

				} catch (Exception e) {
					success = false;
				}

				try {
					fc.close();
				} catch (Exception ex) {
				}
			}

			// Did it work?
			if (!success) {
				fileBrowser.showError(5, 1, "Không thể tạo file/thư mục");
			} else {
				// Need to refresh the path stack and then refresh the list
				fileBrowser.reloadDirectory();
			}
		}
	}

	/**
* <p>
* 重新定义文档名
*/
	static void renameEntry(FileBrowser fileBrowser)
	{
		String oldName;
		String newName;
		boolean success = true;
		FileConnection fc = null;

		// Retrieve old/new name
		oldName = ((TextField)fileBrowser.renameForm.get(0)).getString();
		newName = ((TextField)fileBrowser.renameForm.get(1)).getString();

		// The old name comes from the uneditable field that showRename fills in, so in practice
		// only an empty new name triggers this error.
		if ((oldName == null) || (oldName.length() == 0) || (newName == null) || (newName.length() == 0)) {
			// Has to be names
			fileBrowser.showError(1, 1, "Không được bỏ trống 1 mục nào");
		} else {
			// Retrieve selected item
			if ((fc = openConnection(fileBrowser.getSelectedPath(), Connector.WRITE)) == null) {
				fileBrowser.showError(3, 1, "Không thể mở: " + oldName);
			} else {
				// Now perform the rename
				try {
					// FileConnection.rename takes a bare name, not a path, so the entry stays in
					// the same directory.
					fc.rename(newName);
				} catch (Exception e) {
					success = false;
				}

				try {
					// close file
					fc.close();
				} catch (Exception ex) {
				}

				if (!success) {
					fileBrowser.showError(2, 1, "Không thể đổi tên File");
				} else {
					// Need to refresh the path stack and then refresh the list
					fileBrowser.reloadDirectory();
				}
			}
		}
	}

	/**
* <p>
* 浏览文件细节
*/
	static void showDetails(FileBrowser fileBrowser)
	{
		String pathAndFilename = fileBrowser.getSelectedPath();
		FileConnection fc = null;
		fileBrowser.detailsForm = null;
		fileBrowser.detailsForm = new Form("Chi Tiết");

		fileBrowser.detailsForm.addCommand(okCommand);
		fileBrowser.detailsForm.setCommandListener(fileBrowser);

		if (((pathAndFilename != null) && (pathAndFilename.length() != 0)) && ((fc = openConnection(pathAndFilename, Connector.READ)) != null)) {
			try {
				boolean readable = fc.canRead();
				boolean writeable = fc.canWrite();
				String access;

				if ((readable) && (writeable)) {
					access = "read, write";
				} else if ((readable) && (!writeable)) {
					access = "read only";
				} else if ((writeable) && (!readable)) {
					access = "write only";
				} else {
					access = "no access";
				}

				fileBrowser.detailsForm.append("Địa Chỉ: " + access + "\n");
			} catch (Exception ex) {
			}// Unobtrusive really

			try {
				long size = fc.fileSize();

				if (size != -1) {
					fileBrowser.detailsForm.append("Kích Thước: " + size + " " + "bytes" + "\n");
				}
			} catch (Exception ex) {
			}// Unobtrusive really

			try {
				long date = fc.lastModified();

				// A value of 0 means the modification time is unknown, so the line is left out.
				if (date != 0) {
					Date dt = new Date(date);

					fileBrowser.detailsForm.append("Lần sửa cuối: " + dt.toString() + "\n");
				}
			} catch (Exception ex) {
			}// Unobtrusive really

			try {
				fc.close();
			} catch (IOException ioe) {
			}
		}

		// Display the form
		fileBrowser.display.setCurrent(fileBrowser.detailsForm);
	}

	/**
* <p>
* 显示重命名表单
*/
	static void showRename(FileBrowser fileBrowser, String filename)
	{
		String original = filename;

		if ((original == null) || (original.length() == 0)) {
			return;
		}

		// Create the rename form with the original filename
		int lengthRequired = Math.max(32, original.length() + 1);
		fileBrowser.renameForm = null;
		fileBrowser.renameForm = new Form("Đổi tên");

		TextField originalText = new TextField("Hiện tại: ", original, lengthRequired, TextField.UNEDITABLE);
		TextField newText;
		newText = new TextField("Mới: ", null, 32, TextField.ANY);

		fileBrowser.renameForm.append(originalText);
		fileBrowser.renameForm.append(newText);

		fileBrowser.renameForm.addCommand(cancelCommand);
		fileBrowser.renameForm.addCommand(okCommand);
		fileBrowser.renameForm.setCommandListener(fileBrowser);

		fileBrowser.display.setCurrent(fileBrowser.renameForm);
		fileBrowser.display.setCurrentItem(newText);
	}

	/**
* <p>
* 查看文件
*/
	static void viewFile(FileBrowser fileBrowser)
	{
		boolean displayed = false;
		String path = fileBrowser.getSelectedPath();
		byte[] data = null;

		if ((path != null) && (path.length() != 0)) {
			data = fileBrowser.readFileBytes(path);

			if (data != null) {
				// ImageCanvas is given the current screen as the place to return to, which
				// imageViewer.getPrevious() later restores.
				fileBrowser.imageViewer = new ImageCanvas(fileBrowser.display.getCurrent(), data, null);

				// See if the display canvas can display said data
				if (fileBrowser.imageViewer.isLoaded()) {
					// I can display the attachment, so add some options ...
					fileBrowser.imageViewer.addCommand(backCommand);
					fileBrowser.imageViewer.setCommandListener(fileBrowser);
					displayed = true;

					// Display the attachment
					fileBrowser.display.setCurrent(fileBrowser.imageViewer);
				}
			}
		}

		// See if we managed to display the data
		if ((!displayed) && (path != null) && (path.length() != 0) && (data != null) && (data.length > 0)) {
			try {
				// So it might be some text - try and show it..
				// first present a Text box to the user to display the text in
				fileBrowser.previousScreen = fileBrowser.display.getCurrent();
				fileBrowser.textBox = new TextBox(path, null, 1024, TextField.UNEDITABLE);
				fileBrowser.textBox.addCommand(backCommand);
				fileBrowser.textBox.setCommandListener(fileBrowser);

				String txt;

				// The byte array is cut to 1024 before decoding, and the text is cut again
				// afterwards, because the TextBox holds at most 1024 characters. Cutting to 1023
				// keeps the result within that limit.
				if (data.length > 1024) {
					txt = new String(data, 0, 1024);
				} else {
					txt = new String(data);
				}

				if (txt.length() > 1024) {
					txt = txt.substring(0, 1023);
				}

				fileBrowser.textBox.setString(txt);
				displayed = true;
				fileBrowser.display.setCurrent(fileBrowser.textBox);
			} catch (Exception th) {
				displayed = false;
			}
		}

		if (!displayed) {
			Alert alert;
			alert = new Alert("Lỗi", "EMail không thể xem file này", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			fileBrowser.display.setCurrent(alert, fileBrowser.display.getCurrent());
		}
	}
}
