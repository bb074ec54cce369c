/*
 * Stands in for the mail servers behind the vendor's proxy (see Server): a store folder with a folder
 * per account address, a sub-folder per mail folder (INBOX, Sent, ...), a file per message named
 * <number>.eml, and a ".seen" file per mail folder listing the numbers of read messages. An optional
 * ".password" file in an account folder holds the password the account must give.
 */
package com.weldatec.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class MailStore {
	final File root;

	MailStore(File root) { this.root = root; }

	/** The account folder of an address (case-insensitive), or null. */
	File account(String address) {
		File[] all = root.listFiles();
		if (all != null && address != null) {
			for (File file : all) if (file.isDirectory() && file.getName().equalsIgnoreCase(address.trim())) return file;
		}
		return null;
	}

	/** Null if the account may log in, else the error text. */
	String login(Wire.Account account) throws IOException {
		File accountFolder = account(account.address);
		if (accountFolder == null) return "No mailbox in the store for";
		File passwordFile = new File(accountFolder, ".password");
		if (passwordFile.isFile() && !new String(Files.readAllBytes(passwordFile.toPath()), StandardCharsets.UTF_8).trim().equals(account.password)) {
			return "Wrong password for";
		}
		return null;
	}

	/** A mail folder by path; "" is the account's default folder. */
	File folder(File accountFolder, String path, Wire.Account account) {
		if (path == null || path.length() == 0) path = account != null && account.startFolder.length() > 0 ? account.startFolder : "INBOX";
		File folder = new File(accountFolder, path);
		if (!folder.isDirectory() && path.equalsIgnoreCase("INBOX")) folder.mkdirs();
		return folder;
	}

	String path(File accountFolder, File folder) {
		return accountFolder.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
	}

	/** All mail folders of an account, by path. */
	List<File> folders(File directory, List<File> into) {
		File[] all = directory.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File file : all) {
				if (file.isDirectory() && !file.getName().startsWith(".")) {
					into.add(file);
					folders(file, into);
				}
			}
		}
		return into;
	}

	static int number(File file) {
		String name = file.getName();
		int dot = name.indexOf('.');
		try {
			return Integer.parseInt(dot < 0 ? name : name.substring(0, dot));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Message files, newest (highest number) first; files not yet numbered get the next numbers. */
	List<File> messages(File folder) {
		List<File> messages = new ArrayList<File>();
		File[] all = folder.listFiles();
		if (all == null) return messages;
		Arrays.sort(all);
		int max = 0;
		for (File file : all) max = Math.max(max, number(file));
		for (File file : all) {
			if (!file.isFile() || file.getName().startsWith(".")) continue;
			if (number(file) <= 0) {
				File numbered = new File(folder, (++max) + ".eml");
				if (!file.renameTo(numbered)) continue;
				file = numbered;
			}
			messages.add(file);
		}
		Collections.sort(messages, (first, second) -> number(second) - number(first));
		return messages;
	}

	File message(File folder, int number) {
		for (File file : messages(folder)) if (number(file) == number) return file;
		return null;
	}

	TreeSet<Integer> seen(File folder) throws IOException {
		TreeSet<Integer> seen = new TreeSet<Integer>();
		File file = new File(folder, ".seen");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath())) if (line.trim().length() > 0) seen.add(Integer.valueOf(line.trim()));
		}
		return seen;
	}

	void setSeen(File folder, int number, boolean seen) throws IOException {
		TreeSet<Integer> numbers = seen(folder);
		if (seen ? !numbers.add(number) : !numbers.remove(number)) return;
		StringBuilder lines = new StringBuilder();
		for (Integer seenNumber : numbers) lines.append(seenNumber).append('\n');
		Files.write(new File(folder, ".seen").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	int unread(File folder) throws IOException {
		TreeSet<Integer> seen = seen(folder);
		int unread = 0;
		for (File file : messages(folder)) if (!seen.contains(number(file))) unread++;
		return unread;
	}

	/** Stores a message as the folder's newest; returns its number. */
	synchronized int deliver(File folder, byte[] data, boolean seen) throws IOException {
		folder.mkdirs();
		List<File> messages = messages(folder);
		int number = messages.isEmpty() ? 1 : number(messages.get(0)) + 1;
		Files.write(new File(folder, number + ".eml").toPath(), data);
		if (seen) setSeen(folder, number, true);
		return number;
	}
}
