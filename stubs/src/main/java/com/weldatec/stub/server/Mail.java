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
	private final MailStore st;
	private final Wire w;
	private final Wire.Out o;

	Mail(MailStore st, Wire w, Wire.Out o) { this.st = st; this.w = w; this.o = o; }

	/** Type 3: messages of a folder per account, newest first, at most a page; IMAP also gets folder rows. */
	void list() throws IOException {
		String error = null;
		int errorIndex = 0;
		for (int n = w.i(); n > 0; n--) {
			Wire.Acc a = w.acc();
			int start = w.i();
			String path = w.s();
			String e = st.login(a);
			File acct = st.account(a.address), folder = e == null ? st.folder(acct, path, a) : null;
			if (e == null && !folder.isDirectory()) e = "No folder '" + path + "' in";
			if (e != null) {
				if (error == null) { error = e; errorIndex = a.index; }
				continue;
			}
			String name = st.path(acct, folder);
			if (start == -1 && path.length() == 0 && (a.protocol == 2 || a.protocol == 3)) {
				for (File f : st.folders(acct, new ArrayList<File>())) {
					if (f.equals(folder)) continue;
					int unread = st.unread(f);
					o.writeInt(a.index); o.writeInt(-1); o.utf(st.path(acct, f)); o.writeInt(unread);
					o.writeBoolean(unread > 0); o.utf(name); o.utf(st.path(acct, f));
				}
			}
			int left = a.pageSize > 0 ? a.pageSize : 10;
			TreeSet<Integer> seen = st.seen(folder);
			for (File f : st.messages(folder)) {
				int num = MailStore.number(f);
				if (start != -1 && num > start) continue;
				if (left-- <= 0) break;
				entry(a, acct, name, f, !seen.contains(num));
			}
		}
		if (error != null) { o.writeInt(-1); o.writeInt(errorIndex); o.utf(error); }
	}

	private void entry(Wire.Acc a, File acct, String folder, File f, boolean unread) throws IOException {
		Mime m = new Mime(Files.readAllBytes(f.toPath()), "");
		o.writeInt(a.index);
		o.writeInt(MailStore.number(f));
		String subject = m.header("subject");
		o.utf(subject.length() > 0 ? subject : "(no subject)");
		o.writeBoolean(unread);
		o.utf(folder);
		List<String[]> from = Mime.addresses(m.header("from"));
		o.utf(from.isEmpty() ? "" : from.get(0)[0]);
		o.utf(from.isEmpty() ? "" : from.get(0)[1]);
		List<String[]> rcpt = new ArrayList<String[]>();
		for (String[] r : Mime.addresses(m.header("to") + "," + m.header("cc"))) {
			if (!r[1].equalsIgnoreCase(a.address)) rcpt.add(r);
		}
		o.writeInt(rcpt.size());
		for (String[] r : rcpt) { o.utf(r[0]); o.utf(r[1]); }
		String preview = "";
		Mime body = m.bodyPart();
		if (a.preview > 0 && body != null) {
			preview = plain(body).replaceAll("\\s+", " ").trim();
			if (preview.length() > a.preview) preview = preview.substring(0, a.preview);
		}
		o.utf(preview);	// always shown
		o.utf(m.header("date"));	// shown when the account shows the Date header
	}

	private static String plain(Mime part) {
		String t = part.text();
		return part.type().equals("text/html") ? Html.decode(t.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ")) : t;
	}

	/** Type 8: every folder of each account; a message matches when all words occur in the chosen fields. */
	void search() throws IOException {
		String[] words = w.s().toLowerCase(Locale.ROOT).trim().split("\\s+");
		boolean[] in = { w.b(), w.b(), w.b(), w.b(), w.b() };	// from, to, cc, subject, body
		int found = 0;
		for (int n = w.i(); n > 0; n--) {
			Wire.Acc a = w.acc();
			if (st.login(a) != null) continue;
			File acct = st.account(a.address);
			for (File folder : st.folders(acct, new ArrayList<File>())) {
				TreeSet<Integer> seen = st.seen(folder);
				for (File f : st.messages(folder)) {
					Mime m = new Mime(Files.readAllBytes(f.toPath()), "");
					StringBuilder hay = new StringBuilder();
					if (in[0]) hay.append(m.header("from")).append('\n');
					if (in[1]) hay.append(m.header("to")).append('\n');
					if (in[2]) hay.append(m.header("cc")).append('\n');
					if (in[3]) hay.append(m.header("subject")).append('\n');
					if (in[4] && m.bodyPart() != null) hay.append(plain(m.bodyPart()));
					String h = hay.toString().toLowerCase(Locale.ROOT);
					boolean all = h.length() > 0;
					for (String word : words) all &= h.contains(word);
					if (all && found++ < 100) entry(a, acct, st.path(acct, folder), f, !seen.contains(MailStore.number(f)));
				}
			}
		}
	}

	/** The message an MREF names, or null. */
	private File message(Wire.Acc a, String folder, int number) throws IOException {
		if (st.login(a) != null) return null;
		File acct = st.account(a.address);
		return st.message(st.folder(acct, folder, a), number);
	}

	/** Types 7, 11, 12: the rows done are answered. */
	void change(int type) throws IOException {
		for (int n = w.i(); n > 0; n--) {
			Wire.Acc a = w.acc();
			int row = w.i();
			String folder = w.s();
			File f = message(a, folder, w.i());
			if (f == null) continue;
			boolean ok = true;
			if (type == 7) {
				ok = f.delete();
				st.setSeen(f.getParentFile(), MailStore.number(f), false);
			} else st.setSeen(f.getParentFile(), MailStore.number(f), type == 11);
			if (ok) o.writeInt(row);
		}
	}

	/** Type 6. */
	void details() throws IOException {
		File f = message(w.acc(), w.s(), w.i());
		if (f == null) { o.writeInt(0); return; }
		Mime m = new Mime(Files.readAllBytes(f.toPath()), "");
		o.writeInt(m.headers.size() + 1);
		for (String[] h : m.headers) { o.utf(h[0]); o.utf(m.header(h[0])); }
		o.utf("Size"); o.utf(f.length() + " bytes");
	}

	/** Type 17 (after its isPart flag) and 22: bool ok; int len; bytes. Images for 17 go out as PNG. */
	void partBytes(boolean image) throws IOException {
		File f = message(w.acc(), w.s(), w.i());
		String pid = w.s();
		Mime part = f == null ? null : new Mime(Files.readAllBytes(f.toPath()), "").find(pid);
		byte[] b = part == null ? null : image ? Web.png(part.data(), 1024) : part.data();
		o.writeBoolean(b != null);
		if (b != null) o.bytes(b);
	}

	/** Type 4: the message (part "") or one of its parts, as a page. */
	void page(Page p, Session s) throws IOException {
		Wire.Acc a = w.acc();
		String folder = w.s();
		int number = w.i();
		String pid = w.s();
		File f = message(a, folder, number);
		if (f == null) { p.title("Error"); p.text(0, "This message is no longer on the server."); return; }
		Mime m = new Mime(Files.readAllBytes(f.toPath()), "");
		if (pid.length() == 0) {
			st.setSeen(f.getParentFile(), number, true);
			show(p, s, m);
			return;
		}
		Mime part = m.find(pid);
		if (part == null) { p.title("Error"); p.text(0, "No part " + pid + " in this message."); return; }
		String type = part.type(), name = part.fileName() == null ? "Part " + pid : part.fileName();
		p.title(name);
		byte[] png = type.startsWith("image/") ? Web.png(part.data(), 2 * w.width) : null;
		if (png != null) p.image(png, pid, "");
		else if (type.equals("text/html")) new Html(p, s, "", w.images, w.width).render(part.text());
		else if (type.startsWith("text/")) p.text(0, part.text());
		else if (type.equals("message/rfc822")) show(p, s, new Mime(part.data(), ""));
		else {
			p.text(0, name + " (" + type + ", " + part.data().length + " bytes)");
			p.attachment(name, pid, null, false);
		}
	}

	private void show(Page p, Session s, Mime m) throws IOException {
		p.title(m.header("subject"));
		for (String h : new String[] { "From", "To", "Cc", "Date" }) {
			if (m.header(h).length() > 0) p.text(h.equals("From") ? 1 : 0, "\n" + h + ": " + m.header(h));
		}
		Mime body = m.bodyPart();
		if (body != null && body.type().equals("text/html")) {
			p.text(0, "\n ");
			new Html(p, s, "", w.images, w.width).render(body.text());
		} else if (body != null) p.text(0, "\n" + body.text() + "\n");
		List<Mime> leaves = new ArrayList<Mime>();
		m.leaves(leaves);
		for (Mime part : leaves) {
			if (part == body) continue;
			String pid = part.id.length() == 0 ? "1" : part.id;
			String name = part.fileName() == null ? "Part " + pid + " (" + part.type() + ")" : part.fileName();
			byte[] thumb = part.type().startsWith("image/") && w.images ? Web.png(part.data(), w.width / 2) : null;
			p.attachment(name, pid, thumb, thumb != null);
		}
	}

	/** Type 9: store in the sender's Sent and in each local recipient's INBOX; answers "failed". */
	void send() throws IOException {
		String name = w.s(), email = w.s(), signature;
		if (w.ver == 12) {
			w.s(); w.s(); w.i(); w.s(); w.s(); w.s(); w.s(); w.s();
			signature = w.s();
		} else {
			w.y(); w.s(); w.i(); w.s(); w.s();
			signature = w.s();
			w.y(); w.b(); w.s();
		}
		byte mode = w.y();
		boolean forward = false;
		File original = null;
		if (mode > 0) {
			forward = w.b();
			original = message(w.acc(), w.s(), w.i());
		}
		String subject = w.s();
		List<String[]> to = addresses(), cc = addresses(), bcc = addresses();
		String text = w.s();
		List<Object[]> files = new ArrayList<Object[]>();
		List<Long> sizes = new ArrayList<Long>();
		for (int n = w.i(); n > 0; n--) {
			if (!w.b()) continue;
			String path = w.s();
			sizes.add(w.ver == 12 ? w.i() : w.l());
			files.add(new Object[] { path.substring(path.lastIndexOf('/') + 1), null });
		}
		for (int i = 0; i < files.size(); i++) {
			byte[] b = new byte[(int) (long) sizes.get(i)];
			int got = 0;
			try { w.in.readFully(b); got = b.length; } catch (EOFException e) { got = -1; }
			if (got < 0) { files.subList(i, files.size()).clear(); break; }
			files.get(i)[1] = b;
		}
		if (signature.length() > 0) text += "\n-- \n" + signature;
		String inReplyTo = null;
		if (original != null) {
			Mime m = new Mime(Files.readAllBytes(original.toPath()), "");
			inReplyTo = m.header("message-id");
			String old = m.bodyPart() == null ? "" : plain(m.bodyPart());
			if (forward) {
				text += "\n\n---------- Forwarded message ----------\nFrom: " + m.header("from") + "\nDate: " + m.header("date")
					+ "\nSubject: " + m.header("subject") + "\nTo: " + m.header("to") + "\n\n" + old;
				List<Mime> leaves = new ArrayList<Mime>();
				m.leaves(leaves);
				for (Mime part : leaves) {
					if (part != m.bodyPart()) files.add(new Object[] { part.fileName() == null ? "part" + part.id : part.fileName(), part.data() });
				}
			} else {
				text += "\n\nOn " + m.header("date") + ", " + m.header("from") + " wrote:\n> " + old.trim().replace("\n", "\n> ");
			}
		}
		if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) { o.writeBoolean(true); return; }
		byte[] raw = Mime.build(Mime.format(name, email), join(to), join(cc), subject, text, inReplyTo, files);
		File sender = st.account(email);
		if (sender == null) sender = new File(st.root, email.trim().toLowerCase(Locale.ROOT));
		st.deliver(new File(sender, "Sent"), raw, true);
		Set<String> done = new LinkedHashSet<String>();
		for (List<String[]> l : new List[] { to, cc, bcc }) {
			for (String[] r : l) {
				File acct = st.account(r[1]);
				if (acct != null && done.add(acct.getName())) st.deliver(new File(acct, "INBOX"), raw, false);
			}
		}
		o.writeBoolean(false);
	}

	private List<String[]> addresses() throws IOException {
		List<String[]> l = new ArrayList<String[]>();
		for (int k = w.i(); k > 0; k--) {
			String[] a = { w.s(), w.s() };
			if (w.ver != 12) w.s();
			if (a[1].length() > 0) l.add(a);
		}
		return l;
	}

	private static String join(List<String[]> l) {
		StringBuilder b = new StringBuilder();
		for (String[] a : l) b.append(b.length() > 0 ? ", " : "").append(Mime.format(a[0], a[1]));
		return b.toString();
	}
}
