/*
 * Stands in for the vendor's proxy server (see Server): the mail request types - list a folder (3),
 * show a message or part (4), details (6), delete / mark read / mark unread (7, 11, 12), search (8),
 * send (9), part bytes (17 for a part, 22) - done on the MailStore.
 */
package com.weldatec.stub.server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class Mail {
	private final MailStore store;
	private final Wire wire;
	private final Wire.Out out;

	Mail(MailStore store, Wire wire, Wire.Out out) {
		this.store = store;
		this.wire = wire;
		this.out = out;
	}

	/** Type 3: messages of a folder per account, newest first, at most a page; IMAP also gets folder rows. */
	void list() throws IOException {
		String error = null;
		int errorIndex = 0;
		for (int count = wire.readInt(); count > 0; count--) {
			Wire.Account account = wire.readAccount();
			int start = wire.readInt();
			String path = wire.readString();
			String loginError = store.login(account);
			File accountFolder = store.account(account.address), folder = loginError == null ? store.folder(accountFolder, path, account) : null;
			if (loginError == null && !folder.isDirectory()) loginError = "No folder '" + path + "' in";
			if (loginError != null) {
				if (error == null) {
					error = loginError;
					errorIndex = account.index;
				}
				continue;
			}
			String name = store.path(accountFolder, folder);
			if (start == -1 && path.length() == 0 && (account.protocol == 2 || account.protocol == 3)) {
				for (File subfolder : store.folders(accountFolder, new ArrayList<File>())) {
					if (subfolder.equals(folder)) continue;
					int unread = store.unread(subfolder);
					out.writeInt(account.index);
					out.writeInt(-1);
					out.utf(store.path(accountFolder, subfolder));
					out.writeInt(unread);
					out.writeBoolean(unread > 0);
					out.utf(name);
					out.utf(store.path(accountFolder, subfolder));
				}
			}
			int left = account.pageSize > 0 ? account.pageSize : 10;
			TreeSet<Integer> seen = store.seen(folder);
			for (File file : store.messages(folder)) {
				int number = MailStore.number(file);
				if (start != -1 && number > start) continue;
				if (left-- <= 0) break;
				entry(account, accountFolder, name, file, !seen.contains(number));
			}
		}
		if (error != null) {
			out.writeInt(-1);
			out.writeInt(errorIndex);
			out.utf(error);
		}
	}

	private void entry(Wire.Account account, File accountFolder, String folder, File file, boolean unread) throws IOException {
		Mime message = new Mime(Files.readAllBytes(file.toPath()), "");
		out.writeInt(account.index);
		out.writeInt(MailStore.number(file));
		String subject = message.header("subject");
		out.utf(subject.length() > 0 ? subject : "(no subject)");
		out.writeBoolean(unread);
		out.utf(folder);
		List<String[]> from = Mime.addresses(message.header("from"));
		out.utf(from.isEmpty() ? "" : from.get(0)[0]);
		out.utf(from.isEmpty() ? "" : from.get(0)[1]);
		List<String[]> recipients = new ArrayList<String[]>();
		for (String[] recipient : Mime.addresses(message.header("to") + "," + message.header("cc"))) {
			if (!recipient[1].equalsIgnoreCase(account.address)) recipients.add(recipient);
		}
		out.writeInt(recipients.size());
		for (String[] recipient : recipients) {
			out.utf(recipient[0]);
			out.utf(recipient[1]);
		}
		String preview = "";
		Mime body = message.bodyPart();
		if (account.preview > 0 && body != null) {
			preview = plain(body).replaceAll("\\s+", " ").trim();
			if (preview.length() > account.preview) preview = preview.substring(0, account.preview);
		}
		out.utf(preview);	// always shown
		out.utf(message.header("date"));	// shown when the account shows the Date header
	}

	private static String plain(Mime part) {
		String text = part.text();
		return part.type().equals("text/html") ? Html.decode(text.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ")) : text;
	}

	/** Type 8: every folder of each account; a message matches when all words occur in the chosen fields. */
	void search() throws IOException {
		String[] words = wire.readString().toLowerCase(Locale.ROOT).trim().split("\\s+");
		boolean[] fields = { wire.readBoolean(), wire.readBoolean(), wire.readBoolean(), wire.readBoolean(), wire.readBoolean() };	// from, to, cc, subject, body
		int found = 0;
		for (int count = wire.readInt(); count > 0; count--) {
			Wire.Account account = wire.readAccount();
			if (store.login(account) != null) continue;
			File accountFolder = store.account(account.address);
			for (File folder : store.folders(accountFolder, new ArrayList<File>())) {
				TreeSet<Integer> seen = store.seen(folder);
				for (File file : store.messages(folder)) {
					Mime message = new Mime(Files.readAllBytes(file.toPath()), "");
					StringBuilder hay = new StringBuilder();
					if (fields[0]) hay.append(message.header("from")).append('\n');
					if (fields[1]) hay.append(message.header("to")).append('\n');
					if (fields[2]) hay.append(message.header("cc")).append('\n');
					if (fields[3]) hay.append(message.header("subject")).append('\n');
					if (fields[4] && message.bodyPart() != null) hay.append(plain(message.bodyPart()));
					String haystack = hay.toString().toLowerCase(Locale.ROOT);
					boolean all = haystack.length() > 0;
					for (String word : words) all &= haystack.contains(word);
					if (all && found++ < 100) entry(account, accountFolder, store.path(accountFolder, folder), file, !seen.contains(MailStore.number(file)));
				}
			}
		}
	}

	/** The message an MREF names, or null. */
	private File message(Wire.Account account, String folder, int number) throws IOException {
		if (store.login(account) != null) return null;
		File accountFolder = store.account(account.address);
		return store.message(store.folder(accountFolder, folder, account), number);
	}

	/** Types 7, 11, 12: the rows done are answered. */
	void change(int type) throws IOException {
		for (int count = wire.readInt(); count > 0; count--) {
			Wire.Account account = wire.readAccount();
			int row = wire.readInt();
			String folder = wire.readString();
			File file = message(account, folder, wire.readInt());
			if (file == null) continue;
			boolean done = true;
			if (type == 7) {
				done = file.delete();
				store.setSeen(file.getParentFile(), MailStore.number(file), false);
			} else store.setSeen(file.getParentFile(), MailStore.number(file), type == 11);
			if (done) out.writeInt(row);
		}
	}

	/** Type 6. */
	void details() throws IOException {
		File file = message(wire.readAccount(), wire.readString(), wire.readInt());
		if (file == null) {
			out.writeInt(0);
			return;
		}
		Mime message = new Mime(Files.readAllBytes(file.toPath()), "");
		out.writeInt(message.headers.size() + 1);
		for (String[] header : message.headers) {
			out.utf(header[0]);
			out.utf(message.header(header[0]));
		}
		out.utf("Size");
		out.utf(file.length() + " bytes");
	}

	/** Type 17 (after its isPart flag) and 22: bool ok; int len; bytes. Images for 17 go out as PNG. */
	void partBytes(boolean image) throws IOException {
		File file = message(wire.readAccount(), wire.readString(), wire.readInt());
		String partId = wire.readString();
		Mime part = file == null ? null : new Mime(Files.readAllBytes(file.toPath()), "").find(partId);
		byte[] data = part == null ? null : image ? Web.png(part.data(), 1024) : part.data();
		out.writeBoolean(data != null);
		if (data != null) out.bytes(data);
	}

	/** Type 4: the message (part "") or one of its parts, as a page. */
	void page(Page page, Session session) throws IOException {
		Wire.Account account = wire.readAccount();
		String folder = wire.readString();
		int number = wire.readInt();
		String partId = wire.readString();
		File file = message(account, folder, number);
		if (file == null) {
			page.title("Error");
			page.text(0, "This message is no longer on the server.");
			return;
		}
		Mime message = new Mime(Files.readAllBytes(file.toPath()), "");
		if (partId.length() == 0) {
			store.setSeen(file.getParentFile(), number, true);
			show(page, session, message);
			return;
		}
		Mime part = message.find(partId);
		if (part == null) {
			page.title("Error");
			page.text(0, "No part " + partId + " in this message.");
			return;
		}
		String type = part.type(), name = part.fileName() == null ? "Part " + partId : part.fileName();
		page.title(name);
		byte[] png = type.startsWith("image/") ? Web.png(part.data(), 2 * wire.width) : null;
		if (png != null) page.image(png, partId, "");
		else if (type.equals("text/html")) new Html(page, session, "", wire.images, wire.width).render(part.text());
		else if (type.startsWith("text/")) page.text(0, part.text());
		else if (type.equals("message/rfc822")) show(page, session, new Mime(part.data(), ""));
		else {
			page.text(0, name + " (" + type + ", " + part.data().length + " bytes)");
			page.attachment(name, partId, null, false);
		}
	}

	private void show(Page page, Session session, Mime message) throws IOException {
		page.title(message.header("subject"));
		for (String header : new String[] { "From", "To", "Cc", "Date" }) {
			if (message.header(header).length() > 0) page.text(header.equals("From") ? 1 : 0, "\n" + header + ": " + message.header(header));
		}
		Mime body = message.bodyPart();
		if (body != null && body.type().equals("text/html")) {
			page.text(0, "\n ");
			new Html(page, session, "", wire.images, wire.width).render(body.text());
		} else if (body != null) page.text(0, "\n" + body.text() + "\n");
		List<Mime> leaves = new ArrayList<Mime>();
		message.leaves(leaves);
		for (Mime part : leaves) {
			if (part == body) continue;
			String partId = part.partId.length() == 0 ? "1" : part.partId;
			String name = part.fileName() == null ? "Part " + partId + " (" + part.type() + ")" : part.fileName();
			byte[] thumb = part.type().startsWith("image/") && wire.images ? Web.png(part.data(), wire.width / 2) : null;
			page.attachment(name, partId, thumb, thumb != null);
		}
	}

	/** Type 9: store in the sender's Sent and in each local recipient's INBOX; answers "failed". */
	void send() throws IOException {
		String name = wire.readString(), email = wire.readString(), signature;
		if (wire.version == 12) {
			wire.readString();
			wire.readString();
			wire.readInt();
			wire.readString();
			wire.readString();
			wire.readString();
			wire.readString();
			wire.readString();
			signature = wire.readString();
		} else {
			wire.readByte();
			wire.readString();
			wire.readInt();
			wire.readString();
			wire.readString();
			signature = wire.readString();
			wire.readByte();
			wire.readBoolean();
			wire.readString();
		}
		byte mode = wire.readByte();
		boolean forward = false;
		File original = null;
		if (mode > 0) {
			forward = wire.readBoolean();
			original = message(wire.readAccount(), wire.readString(), wire.readInt());
		}
		String subject = wire.readString();
		List<String[]> to = addresses(), cc = addresses(), bcc = addresses();
		String text = wire.readString();
		List<Object[]> files = new ArrayList<Object[]>();
		List<Long> sizes = new ArrayList<Long>();
		for (int count = wire.readInt(); count > 0; count--) {
			if (!wire.readBoolean()) continue;
			String path = wire.readString();
			sizes.add(wire.version == 12 ? wire.readInt() : wire.readLong());
			files.add(new Object[] { path.substring(path.lastIndexOf('/') + 1), null });
		}
		for (int i = 0; i < files.size(); i++) {
			byte[] data = new byte[(int) (long) sizes.get(i)];
			int got = 0;
			try {
				wire.input.readFully(data);
				got = data.length;
			} catch (EOFException e) {
				got = -1;
			}
			if (got < 0) {
				files.subList(i, files.size()).clear();
				break;
			}
			files.get(i)[1] = data;
		}
		if (signature.length() > 0) text += "\n-- \n" + signature;
		String inReplyTo = null;
		if (original != null) {
			Mime message = new Mime(Files.readAllBytes(original.toPath()), "");
			inReplyTo = message.header("message-id");
			String old = message.bodyPart() == null ? "" : plain(message.bodyPart());
			if (forward) {
				text += "\n\n---------- Forwarded message ----------\nFrom: " + message.header("from") + "\nDate: " + message.header("date")
					+ "\nSubject: " + message.header("subject") + "\nTo: " + message.header("to") + "\n\n" + old;
				List<Mime> leaves = new ArrayList<Mime>();
				message.leaves(leaves);
				for (Mime part : leaves) {
					if (part != message.bodyPart()) files.add(new Object[] { part.fileName() == null ? "part" + part.partId : part.fileName(), part.data() });
				}
			} else {
				text += "\n\nOn " + message.header("date") + ", " + message.header("from") + " wrote:\n> " + old.trim().replace("\n", "\n> ");
			}
		}
		if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
			out.writeBoolean(true);
			return;
		}
		byte[] raw = Mime.build(Mime.format(name, email), join(to), join(cc), subject, text, inReplyTo, files);
		File sender = store.account(email);
		if (sender == null) sender = new File(store.root, email.trim().toLowerCase(Locale.ROOT));
		store.deliver(new File(sender, "Sent"), raw, true);
		Set<String> done = new LinkedHashSet<String>();
		for (List<String[]> list : new List[] { to, cc, bcc }) {
			for (String[] recipient : list) {
				File accountFolder = store.account(recipient[1]);
				if (accountFolder != null && done.add(accountFolder.getName())) store.deliver(new File(accountFolder, "INBOX"), raw, false);
			}
		}
		out.writeBoolean(false);
	}

	private List<String[]> addresses() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (int count = wire.readInt(); count > 0; count--) {
			String[] address = { wire.readString(), wire.readString() };
			if (wire.version != 12) wire.readString();
			if (address[1].length() > 0) list.add(address);
		}
		return list;
	}

	private static String join(List<String[]> list) {
		StringBuilder joined = new StringBuilder();
		for (String[] address : list) joined.append(joined.length() > 0 ? ", " : "").append(Mime.format(address[0], address[1]));
		return joined.toString();
	}
}
