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
	final String partId;
	private final byte[] body;

	Mime(byte[] raw, String partId) {
		this.partId = partId;
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n"), skip = 4;
		int bareEnd = text.indexOf("\n\n");
		if (end < 0 || (bareEnd >= 0 && bareEnd < end)) {
			end = bareEnd;
			skip = 2;
		}
		if (end < 0) {
			end = text.length();
			skip = 0;
		}
		for (String line : text.substring(0, end).split("\r?\n")) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
				String[] header = headers.get(headers.size() - 1);
				header[1] = header[1] + " " + line.trim();
			} else if (line.indexOf(':') > 0) {
				headers.add(new String[] { line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim() });
			}
		}
		body = text.substring(Math.min(text.length(), end + skip)).getBytes(StandardCharsets.ISO_8859_1);
		String boundary = parameter("content-type", "boundary");
		if (type().startsWith("multipart/") && boundary != null) {
			String bodyText = new String(body, StandardCharsets.ISO_8859_1);
			String[] segments = bodyText.split("(?m)^--" + Pattern.quote(boundary));
			for (int i = 1; i < segments.length; i++) {
				String segment = segments[i];
				if (segment.startsWith("--")) break;
				segment = segment.replaceFirst("^[ \t]*\r?\n", "").replaceFirst("\r?\n$", "");
				String childId = partId.length() == 0 ? "" + i : partId + "." + i;
				parts.add(new Mime(segment.getBytes(StandardCharsets.ISO_8859_1), childId));
			}
		}
	}

	String header(String name) {
		for (String[] header : headers) if (header[0].equalsIgnoreCase(name)) return words(utf8(header[1]));
		return "";
	}

	String type() {
		String type = header("content-type");
		int semicolon = type.indexOf(';');
		type = (semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
		return type.length() == 0 ? "text/plain" : type;
	}

	String parameter(String header, String name) {
		Matcher matcher = Pattern.compile(";\\s*" + name + "\\*?\\s*=\\s*(\"[^\"]*\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(header(header));
		if (!matcher.find()) return null;
		String value = matcher.group(1);
		return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}

	String fileName() {
		String name = parameter("content-disposition", "filename");
		if (name == null) name = parameter("content-type", "name");
		return name;
	}

	/** Body with the transfer encoding undone. */
	byte[] data() {
		String encoding = header("content-transfer-encoding").toLowerCase(Locale.ROOT);
		if (encoding.equals("base64")) return Base64.getMimeDecoder().decode(body);
		if (!encoding.equals("quoted-printable")) return body;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String text = new String(body, StandardCharsets.ISO_8859_1).replaceAll("=\r?\n", "");
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '=' && hex(text, i + 1)) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else bytes.write(character);
		}
		return bytes.toByteArray();
	}

	private static boolean hex(String text, int index) {
		return index + 2 <= text.length() && text.substring(index, index + 2).matches("[0-9A-Fa-f]{2}");
	}

	String text() {
		String charsetName = parameter("content-type", "charset");
		Charset charset = StandardCharsets.UTF_8;
		try {
			if (charsetName != null) charset = Charset.forName(charsetName);
		} catch (Exception e) {
			// unknown charset: read as UTF-8
		}
		return new String(data(), charset).replace("\r\n", "\n");
	}

	void leaves(List<Mime> into) {
		if (parts.isEmpty()) into.add(this);
		for (Mime part : parts) part.leaves(into);
	}

	/** The leaf with the given part id; a single-part message is part "1". */
	Mime find(String wanted) {
		List<Mime> leaves = new ArrayList<Mime>();
		leaves(leaves);
		for (Mime leaf : leaves) if (leaf.partId.equals(wanted) || (leaf.partId.length() == 0 && wanted.equals("1"))) return leaf;
		return null;
	}

	/** The part shown as the message text: the first text/plain leaf, else the first text/html one. */
	Mime bodyPart() {
		List<Mime> leaves = new ArrayList<Mime>();
		leaves(leaves);
		for (Mime leaf : leaves) if (leaf.type().equals("text/plain") && leaf.fileName() == null) return leaf;
		for (Mime leaf : leaves) if (leaf.type().equals("text/html") && leaf.fileName() == null) return leaf;
		return null;
	}

	private static String utf8(String latin) {
		byte[] bytes = latin.getBytes(StandardCharsets.ISO_8859_1);
		String decoded = new String(bytes, StandardCharsets.UTF_8);
		return decoded.indexOf('\uFFFD') >= 0 ? latin : decoded;
	}

	/** Decodes RFC 2047 encoded words. */
	static String words(String header) {
		Matcher matcher = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(\\s+(?==\\?))?").matcher(header);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String word;
			try {
				byte[] bytes;
				if (matcher.group(2).equalsIgnoreCase("b")) bytes = Base64.getDecoder().decode(matcher.group(3));
				else {
					ByteArrayOutputStream quoted = new ByteArrayOutputStream();
					String encoded = matcher.group(3).replace('_', ' ');
					for (int i = 0; i < encoded.length(); i++) {
						if (encoded.charAt(i) == '=' && hex(encoded, i + 1)) {
							quoted.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
							i += 2;
						} else quoted.write(encoded.charAt(i));
					}
					bytes = quoted.toByteArray();
				}
				word = new String(bytes, Charset.forName(matcher.group(1)));
			} catch (Exception e) {
				word = matcher.group();
			}
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(word));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}

	/** Splits an address header into {name, address} pairs. */
	static List<String[]> addresses(String list) {
		List<String[]> addresses = new ArrayList<String[]>();
		Matcher matcher = Pattern.compile("\\s*((?:\"[^\"]*\"|[^,<\"])*)(?:<([^>]*)>)?\\s*(?:,|$)").matcher(list);
		while (matcher.find() && matcher.end() > matcher.start()) {
			String name = matcher.group(1).trim(), address = matcher.group(2);
			if (address == null) {
				address = name;
				name = "";
			}
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) name = name.substring(1, name.length() - 1);
			if (address.trim().length() > 0) addresses.add(new String[] { name, address.trim() });
			if (matcher.end() >= list.length()) break;
		}
		return addresses;
	}

	static String format(String name, String address) {
		return name == null || name.length() == 0 ? address : encodeWord("\"" + name.replace("\"", "") + "\"") + " <" + address + ">";
	}

	private static String encodeWord(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 126) return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
		}
		return text;
	}

	static String date(Date date) {
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(date);
	}

	/** Writes a message: files are {name, bytes}; with files the message is multipart/mixed. */
	static byte[] build(String from, String to, String cc, String subject, String text, String inReplyTo, List<Object[]> files) throws IOException {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(from).append("\r\n");
		if (to.length() > 0) message.append("To: ").append(to).append("\r\n");
		if (cc.length() > 0) message.append("Cc: ").append(cc).append("\r\n");
		message.append("Subject: ").append(encodeWord(subject)).append("\r\n");
		message.append("Date: ").append(date(new Date())).append("\r\n");
		message.append("Message-ID: <").append(Long.toString(System.nanoTime(), 36)).append("@stand-in>\r\n");
		if (inReplyTo != null && inReplyTo.length() > 0) message.append("In-Reply-To: ").append(inReplyTo).append("\r\n");
		message.append("MIME-Version: 1.0\r\n");
		String plain = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n";
		String body = text.replace("\r\n", "\n").replace("\n", "\r\n");
		if (files.isEmpty()) {
			message.append(plain).append(body).append("\r\n");
			return message.toString().getBytes(StandardCharsets.UTF_8);
		}
		String boundary = "part-" + Long.toString(System.nanoTime(), 36);
		message.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
		message.append("--").append(boundary).append("\r\n").append(plain).append(body).append("\r\n");
		for (Object[] file : files) {
			message.append("--").append(boundary).append("\r\n");
			String name = ((String) file[0]).replace("\"", "");
			message.append("Content-Type: ").append(guessType(name)).append("; name=\"").append(encodeWord(name)).append("\"\r\n");
			message.append("Content-Disposition: attachment; filename=\"").append(encodeWord(name)).append("\"\r\n");
			message.append("Content-Transfer-Encoding: base64\r\n\r\n");
			message.append(Base64.getMimeEncoder().encodeToString((byte[]) file[1])).append("\r\n");
		}
		message.append("--").append(boundary).append("--\r\n");
		return message.toString().getBytes(StandardCharsets.UTF_8);
	}

	static String guessType(String name) {
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		return type == null ? "application/octet-stream" : type;
	}
}
