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
			for (File f : all) if (f.isDirectory() && f.getName().equalsIgnoreCase(address.trim())) return f;
		}
		return null;
	}

	/** Null if the account may log in, else the error text. */
	String login(Wire.Acc a) throws IOException {
		File acct = account(a.address);
		if (acct == null) return "No mailbox in the store for";
		File pw = new File(acct, ".password");
		if (pw.isFile() && !new String(Files.readAllBytes(pw.toPath()), StandardCharsets.UTF_8).trim().equals(a.password)) {
			return "Wrong password for";
		}
		return null;
	}

	/** A mail folder by path; "" is the account's default folder. */
	File folder(File acct, String path, Wire.Acc a) {
		if (path == null || path.length() == 0) path = a != null && a.startFolder.length() > 0 ? a.startFolder : "INBOX";
		File f = new File(acct, path);
		if (!f.isDirectory() && path.equalsIgnoreCase("INBOX")) f.mkdirs();
		return f;
	}

	String path(File acct, File folder) {
		return acct.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
	}

	/** All mail folders of an account, by path. */
	List<File> folders(File dir, List<File> into) {
		File[] all = dir.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (f.isDirectory() && !f.getName().startsWith(".")) { into.add(f); folders(f, into); }
			}
		}
		return into;
	}

	static int number(File f) {
		String n = f.getName();
		int dot = n.indexOf('.');
		try { return Integer.parseInt(dot < 0 ? n : n.substring(0, dot)); } catch (NumberFormatException e) { return -1; }
	}

	/** Message files, newest (highest number) first; files not yet numbered get the next numbers. */
	List<File> messages(File folder) {
		List<File> r = new ArrayList<File>();
		File[] all = folder.listFiles();
		if (all == null) return r;
		Arrays.sort(all);
		int max = 0;
		for (File f : all) max = Math.max(max, number(f));
		for (File f : all) {
			if (!f.isFile() || f.getName().startsWith(".")) continue;
			if (number(f) <= 0) {
				File g = new File(folder, (++max) + ".eml");
				if (!f.renameTo(g)) continue;
				f = g;
			}
			r.add(f);
		}
		Collections.sort(r, (x, y) -> number(y) - number(x));
		return r;
	}

	File message(File folder, int number) {
		for (File f : messages(folder)) if (number(f) == number) return f;
		return null;
	}

	TreeSet<Integer> seen(File folder) throws IOException {
		TreeSet<Integer> s = new TreeSet<Integer>();
		File f = new File(folder, ".seen");
		if (f.isFile()) {
			for (String l : Files.readAllLines(f.toPath())) if (l.trim().length() > 0) s.add(Integer.valueOf(l.trim()));
		}
		return s;
	}

	void setSeen(File folder, int number, boolean seen) throws IOException {
		TreeSet<Integer> s = seen(folder);
		if (seen ? !s.add(number) : !s.remove(number)) return;
		StringBuilder b = new StringBuilder();
		for (Integer n : s) b.append(n).append('\n');
		Files.write(new File(folder, ".seen").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
	}

	int unread(File folder) throws IOException {
		TreeSet<Integer> s = seen(folder);
		int n = 0;
		for (File f : messages(folder)) if (!s.contains(number(f))) n++;
		return n;
	}

	/** Stores a message as the folder's newest; returns its number. */
	synchronized int deliver(File folder, byte[] data, boolean seen) throws IOException {
		folder.mkdirs();
		List<File> m = messages(folder);
		int n = m.isEmpty() ? 1 : number(m.get(0)) + 1;
		Files.write(new File(folder, n + ".eml").toPath(), data);
		if (seen) setSeen(folder, n, true);
		return n;
	}
}
