/*
 * Stands in for the vendor's proxy server that both client builds post to: a request is a binary header
 * (see Wire; version 12 = build 1.9 on /Pico/, 20 = build 2.3 on /mail/) and a body by request type,
 * and the reply is that type's payload alone.
 * HTTP on 127.0.0.1; mail comes from and goes to a store folder (see MailStore), web pages are fetched
 * over HTTP, account auto-configuration is answered from <store>/autoconfig.properties, and cookies,
 * basic-auth logins and form data are kept per session id (see Session).
 *
 * Start: java -cp stubs/target/classes com.weldatec.stub.server.Server <port, 0 = free> <store folder>
 * (followed by a main class and its arguments, e.g. MicroEmulator's, it starts that pointed at itself).
 * The clients find it through the system property picomail.server=http://127.0.0.1:<port>.
 */
package com.weldatec.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Server {
	private static HttpServer http;
	private static File store;

	private Server() { }

	/** Starts the server on 127.0.0.1; port 0 takes a free one. Returns the port. */
	public static synchronized int start(int port, File storeFolder) throws IOException {
		stop();
		store = storeFolder;
		store.mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", Server::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	/** With a main class after the store folder, starts that (the phone) too, pointed at this server. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Server <port, 0 = free> <store folder> [<main class> <its arguments>...]");
			System.exit(2);
		}
		if (args.length == 2) System.setProperty("java.awt.headless", "true");
		int port = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Server stand-in on http://127.0.0.1:" + port + " (store " + store.getAbsolutePath() + ")");
		if (args.length > 2) {
			System.setProperty("picomail.server", "http://127.0.0.1:" + port);
			String[] rest = java.util.Arrays.copyOfRange(args, 3, args.length);
			Class.forName(args[2]).getMethod("main", String[].class).invoke(null, (Object) rest);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] reply = new byte[0];
		try {
			byte[] body = Web.readAll(exchange.getRequestBody());
			synchronized (Server.class) {
				Wire wire = new Wire(body);
				String sessionId = wire.sessionId;
				if (sessionId.length() == 0) {
					byte[] random = new byte[9];
					new SecureRandom().nextBytes(random);
					sessionId = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(random);
					exchange.getResponseHeaders().set("X-PICOSID", sessionId);
				}
				File sessionFile = new File(store, ".sessions/" + sessionId.replaceAll("[^A-Za-z0-9_-]", "_") + ".ser");
				Session session = Session.load(sessionFile);
				try {
					reply = answer(wire, session);
				} catch (Exception e) {
					e.printStackTrace();
					reply = failure(wire, e);
				}
				session.save(sessionFile);
			}
		} catch (Exception e) {
			e.printStackTrace();	// unreadable request header: nothing the client can parse
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** The reply a request type gets when its work failed. */
	private static byte[] failure(Wire wire, Exception error) throws IOException {
		Wire.Out out = new Wire.Out();
		if (wire.type == 4 || wire.type == 5 || wire.type == 10 || wire.type == 18) {
			Page page = new Page(wire);
			page.title("Error");
			page.text(0, "The request failed: " + error);
			return page.finish();
		}
		if (wire.type == 9) out.writeBoolean(true);
		if (wire.type == 17 || wire.type == 22 || wire.type == 23) out.writeBoolean(false);
		return out.toBytes();
	}

	private static byte[] answer(Wire wire, Session session) throws IOException {
		Wire.Out out = new Wire.Out();
		Mail mail = new Mail(new MailStore(store), wire, out);
		switch (wire.type) {
		case 1:
			autoconfig(wire.readString(), out);
			break;
		case 3:
			mail.list();
			break;
		case 4: {
			Page page = new Page(wire);
			mail.page(page, session);
			return page.finish();
		}
		case 5:
			return web(wire, session, wire.readString(), null);
		case 6:
			mail.details();
			break;
		case 7:
		case 11:
		case 12:
			mail.change(wire.type);
			break;
		case 8:
			mail.search();
			break;
		case 9:
			mail.send();
			break;
		case 10:
			return web(wire, session, wire.readString(), wire.readString());
		case 17:
			if (wire.readBoolean()) mail.partBytes(true);
			else download(wire.readString(), session, out, true);
			break;
		case 18: {
			Page page = new Page(wire);
			page.title("OCR Results");
			page.text(0, "Text recognition is not available on this server.");
			return page.finish();
		}
		case 22:
			mail.partBytes(false);
			break;
		case 23:
			download(wire.readString(), session, out, false);
			break;
		default:
			session.handle(wire, out);
			break;
		}
		return out.toBytes();
	}

	/** Type 1: status 1 and the six (host, port) pairs IMAP, IMAP-SSL, POP, POP-SSL, SMTP, SMTP-SSL, then a note. */
	private static void autoconfig(String address, Wire.Out out) throws IOException {
		Properties settings = new Properties();
		File file = new File(store, "autoconfig.properties");
		if (file.isFile()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				settings.load(reader);
			}
		}
		String domain = address.substring(address.indexOf('@') + 1).trim().toLowerCase();
		String[] keys = { "imap", "imaps", "pop", "pops", "smtp", "smtps" };
		boolean any = false;
		for (String key : keys) any |= settings.getProperty(domain + "." + key) != null;
		if (!any) {
			out.writeInt(0);
			return;
		}
		out.writeInt(1);
		for (String key : keys) {
			String value = settings.getProperty(domain + "." + key, "").trim();
			int colon = value.lastIndexOf(':');
			out.utf(colon < 0 ? value : value.substring(0, colon));
			out.writeInt(colon < 0 ? 0 : Integer.parseInt(value.substring(colon + 1).trim()));
		}
		out.utf(settings.getProperty(domain + ".note", ""));
	}

	/** Types 17 (by address) and 23: bool ok; int len; bytes. */
	private static void download(String url, Session session, Wire.Out out, boolean image) throws IOException {
		Web response = Web.fetch(url, null, session);
		byte[] data = response.code == 200 ? (image ? Web.png(response.data, 1024) : response.data) : null;
		out.writeBoolean(data != null);
		if (data != null) out.bytes(data);
	}

	/** Decodes the client's form query: '+' is a space, %XX a character, the rest stands as sent. */
	private static Map<String, String> query(String query) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() == 0) continue;
			int equals = pair.indexOf('=');
			values.put(unescape(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : unescape(pair.substring(equals + 1)));
		}
		return values;
	}

	private static String unescape(String text) {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '%' && i + 3 <= text.length() && text.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] encoded = String.valueOf(character == '+' ? ' ' : character).getBytes(StandardCharsets.UTF_8);
				bytes.write(encoded, 0, encoded.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Types 5 and 10: fetch the page (post == null for GET) and write it as page tags. */
	private static byte[] web(Wire wire, Session session, String url, String post) throws IOException {
		Page page = new Page(wire);
		if (url.startsWith("auth:") && post != null) {	// the login form below
			Map<String, String> form = query(post);
			url = url.substring(5);
			session.logins.put(form.get("realm"), new String[] { Web.hostOf(url), form.get("user"), form.get("password") });
			post = null;
		}
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) url = "http://" + url;
		if (wire.version != 12) {
			if (post != null) session.saveForm(url, query(post));
			else if (url.indexOf('?') > 0) session.saveForm(url.substring(0, url.indexOf('?')), query(url.substring(url.indexOf('?') + 1)));
		}
		Web response;
		try {
			response = Web.fetch(url, post, session);
		} catch (Exception e) {
			page.title("Error");
			page.text(0, "Unable to load " + url + " (" + e + ")");
			return page.finish();
		}
		if (response.code == 401 && response.realm != null) {
			page.title("Login required");
			page.text(0, "The site asks for a login for \"" + response.realm + "\".");
			page.form("auth:" + response.url, true);
			page.hidden("realm", response.realm);
			page.text(0, "\nUser name:");
			page.textField(1, "user", 64, "");
			page.text(0, "\nPassword:");
			page.textField(2, "password", 64, "");
			page.submit("Login");
			return page.finish();
		}
		if (response.type.contains("html") || (response.type.length() == 0 && new String(response.data, 0, Math.min(64, response.data.length), StandardCharsets.ISO_8859_1).trim().startsWith("<"))) {
			new Html(page, session, response.url, wire.images, wire.width).render(new String(response.data, charset(response)));
		} else if (response.type.startsWith("image/") && Web.png(response.data, 2 * wire.width) != null) {
			page.image(Web.png(response.data, 2 * wire.width), response.url, "");
		} else if (response.type.startsWith("audio/") || response.type.startsWith("video/")) {
			page.media(response.url);
		} else if (response.type.startsWith("text/")) {
			page.text(0, new String(response.data, charset(response)));
		} else {
			page.text(0, response.url + ": " + response.type + ", " + response.data.length + " bytes");
		}
		return page.finish();
	}

	private static Charset charset(Web response) {
		String name = response.charset;
		if (name == null) {
			Matcher matcher = Pattern.compile("charset=[\"']?([-\\w.:]+)", Pattern.CASE_INSENSITIVE)
				.matcher(new String(response.data, 0, Math.min(4096, response.data.length), StandardCharsets.ISO_8859_1));
			if (matcher.find()) name = matcher.group(1);
		}
		try {
			return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}
}
