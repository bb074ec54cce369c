/*
 * Stands in for the vendor's proxy server (see Server): reads and writes the message files of the mail
 * store (RFC 822 text, MIME multipart, base64 and quoted-printable, encoded words).
 */
package com.weldatec.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mime {
	final List<String[]> headers = new ArrayList<String[]>();	// name, raw value (unfolded)
	final List<Mime> parts = new ArrayList<Mime>();
	final String id;
	private final byte[] body;

	Mime(byte[] raw, String id) {
		this.id = id;
		String s = new String(raw, StandardCharsets.ISO_8859_1);
		int end = s.indexOf("\r\n\r\n"), skip = 4;
		int end2 = s.indexOf("\n\n");
		if (end < 0 || (end2 >= 0 && end2 < end)) { end = end2; skip = 2; }
		if (end < 0) { end = s.length(); skip = 0; }
		for (String line : s.substring(0, end).split("\r?\n")) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
				String[] h = headers.get(headers.size() - 1);
				h[1] = h[1] + " " + line.trim();
			} else if (line.indexOf(':') > 0) {
				headers.add(new String[] { line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim() });
			}
		}
		body = s.substring(Math.min(s.length(), end + skip)).getBytes(StandardCharsets.ISO_8859_1);
		String boundary = param("content-type", "boundary");
		if (type().startsWith("multipart/") && boundary != null) {
			String b = new String(body, StandardCharsets.ISO_8859_1);
			String[] segs = b.split("(?m)^--" + Pattern.quote(boundary));
			for (int i = 1; i < segs.length; i++) {
				String seg = segs[i];
				if (seg.startsWith("--")) break;
				seg = seg.replaceFirst("^[ \t]*\r?\n", "").replaceFirst("\r?\n$", "");
				String pid = id.length() == 0 ? "" + i : id + "." + i;
				parts.add(new Mime(seg.getBytes(StandardCharsets.ISO_8859_1), pid));
			}
		}
	}

	String header(String name) {
		for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return words(utf8(h[1]));
		return "";
	}

	String type() {
		String t = header("content-type");
		int i = t.indexOf(';');
		t = (i < 0 ? t : t.substring(0, i)).trim().toLowerCase(Locale.ROOT);
		return t.length() == 0 ? "text/plain" : t;
	}

	String param(String header, String name) {
		Matcher m = Pattern.compile(";\\s*" + name + "\\*?\\s*=\\s*(\"[^\"]*\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(header(header));
		if (!m.find()) return null;
		String v = m.group(1);
		return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
	}

	String fileName() {
		String n = param("content-disposition", "filename");
		if (n == null) n = param("content-type", "name");
		return n;
	}

	/** Body with the transfer encoding undone. */
	byte[] data() {
		String enc = header("content-transfer-encoding").toLowerCase(Locale.ROOT);
		if (enc.equals("base64")) return Base64.getMimeDecoder().decode(body);
		if (!enc.equals("quoted-printable")) return body;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String s = new String(body, StandardCharsets.ISO_8859_1).replaceAll("=\r?\n", "");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=' && hex(s, i + 1)) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else o.write(c);
		}
		return o.toByteArray();
	}

	private static boolean hex(String s, int i) {
		return i + 2 <= s.length() && s.substring(i, i + 2).matches("[0-9A-Fa-f]{2}");
	}

	String text() {
		String cs = param("content-type", "charset");
		Charset c = StandardCharsets.UTF_8;
		try { if (cs != null) c = Charset.forName(cs); } catch (Exception e) { }
		return new String(data(), c).replace("\r\n", "\n");
	}

	void leaves(List<Mime> into) {
		if (parts.isEmpty()) into.add(this);
		for (Mime p : parts) p.leaves(into);
	}

	/** The leaf with the given part id; a single-part message is part "1". */
	Mime find(String pid) {
		List<Mime> l = new ArrayList<Mime>();
		leaves(l);
		for (Mime m : l) if (m.id.equals(pid) || (m.id.length() == 0 && pid.equals("1"))) return m;
		return null;
	}

	/** The part shown as the message text: the first text/plain leaf, else the first text/html one. */
	Mime bodyPart() {
		List<Mime> l = new ArrayList<Mime>();
		leaves(l);
		for (Mime m : l) if (m.type().equals("text/plain") && m.fileName() == null) return m;
		for (Mime m : l) if (m.type().equals("text/html") && m.fileName() == null) return m;
		return null;
	}

	private static String utf8(String latin) {
		byte[] b = latin.getBytes(StandardCharsets.ISO_8859_1);
		String u = new String(b, StandardCharsets.UTF_8);
		return u.indexOf('\uFFFD') >= 0 ? latin : u;
	}

	/** Decodes RFC 2047 encoded words. */
	static String words(String s) {
		Matcher m = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(\\s+(?==\\?))?").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String t;
			try {
				byte[] b;
				if (m.group(2).equalsIgnoreCase("b")) b = Base64.getDecoder().decode(m.group(3));
				else {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					String q = m.group(3).replace('_', ' ');
					for (int i = 0; i < q.length(); i++) {
						if (q.charAt(i) == '=' && hex(q, i + 1)) { o.write(Integer.parseInt(q.substring(i + 1, i + 3), 16)); i += 2; }
						else o.write(q.charAt(i));
					}
					b = o.toByteArray();
				}
				t = new String(b, Charset.forName(m.group(1)));
			} catch (Exception e) {
				t = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(t));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Splits an address header into {name, address} pairs. */
	static List<String[]> addresses(String list) {
		List<String[]> r = new ArrayList<String[]>();
		Matcher m = Pattern.compile("\\s*((?:\"[^\"]*\"|[^,<\"])*)(?:<([^>]*)>)?\\s*(?:,|$)").matcher(list);
		while (m.find() && m.end() > m.start()) {
			String name = m.group(1).trim(), addr = m.group(2);
			if (addr == null) { addr = name; name = ""; }
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) name = name.substring(1, name.length() - 1);
			if (addr.trim().length() > 0) r.add(new String[] { name, addr.trim() });
			if (m.end() >= list.length()) break;
		}
		return r;
	}

	static String format(String name, String addr) {
		return name == null || name.length() == 0 ? addr : enc("\"" + name.replace("\"", "") + "\"") + " <" + addr + ">";
	}

	private static String enc(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 126) return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
		}
		return s;
	}

	static String date(Date d) {
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(d);
	}

	/** Writes a message: files are {name, bytes}; with files the message is multipart/mixed. */
	static byte[] build(String from, String to, String cc, String subject, String text, String inReplyTo, List<Object[]> files) throws IOException {
		StringBuilder h = new StringBuilder();
		h.append("From: ").append(from).append("\r\n");
		if (to.length() > 0) h.append("To: ").append(to).append("\r\n");
		if (cc.length() > 0) h.append("Cc: ").append(cc).append("\r\n");
		h.append("Subject: ").append(enc(subject)).append("\r\n");
		h.append("Date: ").append(date(new Date())).append("\r\n");
		h.append("Message-ID: <").append(Long.toString(System.nanoTime(), 36)).append("@stand-in>\r\n");
		if (inReplyTo != null && inReplyTo.length() > 0) h.append("In-Reply-To: ").append(inReplyTo).append("\r\n");
		h.append("MIME-Version: 1.0\r\n");
		String plain = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n";
		String body = text.replace("\r\n", "\n").replace("\n", "\r\n");
		if (files.isEmpty()) {
			h.append(plain).append(body).append("\r\n");
			return h.toString().getBytes(StandardCharsets.UTF_8);
		}
		String b = "part-" + Long.toString(System.nanoTime(), 36);
		h.append("Content-Type: multipart/mixed; boundary=\"").append(b).append("\"\r\n\r\n");
		h.append("--").append(b).append("\r\n").append(plain).append(body).append("\r\n");
		for (Object[] f : files) {
			h.append("--").append(b).append("\r\n");
			String n = ((String) f[0]).replace("\"", "");
			h.append("Content-Type: ").append(guessType(n)).append("; name=\"").append(enc(n)).append("\"\r\n");
			h.append("Content-Disposition: attachment; filename=\"").append(enc(n)).append("\"\r\n");
			h.append("Content-Transfer-Encoding: base64\r\n\r\n");
			h.append(Base64.getMimeEncoder().encodeToString((byte[]) f[1])).append("\r\n");
		}
		h.append("--").append(b).append("--\r\n");
		return h.toString().getBytes(StandardCharsets.UTF_8);
	}

	static String guessType(String name) {
		String t = java.net.URLConnection.guessContentTypeFromName(name);
		return t == null ? "application/octet-stream" : t;
	}
}
