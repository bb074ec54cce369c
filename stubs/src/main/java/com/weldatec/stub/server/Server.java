/*
 * Stands in for the vendor's proxy server that both client builds post to (protocol of
 * ../shared/notes/protocol.md: header version 12 = build 1.9 on /Pico/, 20 = build 2.3 on /mail/).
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

	private static void handle(HttpExchange ex) throws IOException {
		byte[] reply = new byte[0];
		try {
			byte[] body = Web.readAll(ex.getRequestBody());
			synchronized (Server.class) {
				Wire w = new Wire(body);
				String sid = w.sid;
				if (sid.length() == 0) {
					byte[] b = new byte[9];
					new SecureRandom().nextBytes(b);
					sid = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
					ex.getResponseHeaders().set("X-PICOSID", sid);
				}
				File sf = new File(store, ".sessions/" + sid.replaceAll("[^A-Za-z0-9_-]", "_") + ".ser");
				Session s = Session.load(sf);
				try {
					reply = answer(w, s);
				} catch (Exception e) {
					e.printStackTrace();
					reply = failure(w, e);
				}
				s.save(sf);
			}
		} catch (Exception e) {
			e.printStackTrace();	// unreadable request header: nothing the client can parse
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) ex.getResponseBody().write(reply);
		ex.close();
	}

	/** The reply a request type gets when its work failed. */
	private static byte[] failure(Wire w, Exception e) throws IOException {
		Wire.Out o = new Wire.Out();
		if (w.type == 4 || w.type == 5 || w.type == 10 || w.type == 18) {
			Page p = new Page(w);
			p.title("Error");
			p.text(0, "The request failed: " + e);
			return p.finish();
		}
		if (w.type == 9) o.writeBoolean(true);
		if (w.type == 17 || w.type == 22 || w.type == 23) o.writeBoolean(false);
		return o.toBytes();
	}

	private static byte[] answer(Wire w, Session s) throws IOException {
		Wire.Out o = new Wire.Out();
		Mail mail = new Mail(new MailStore(store), w, o);
		switch (w.type) {
		case 1: autoconfig(w.s(), o); break;
		case 3: mail.list(); break;
		case 4: { Page p = new Page(w); mail.page(p, s); return p.finish(); }
		case 5: return web(w, s, w.s(), null);
		case 6: mail.details(); break;
		case 7: case 11: case 12: mail.change(w.type); break;
		case 8: mail.search(); break;
		case 9: mail.send(); break;
		case 10: return web(w, s, w.s(), w.s());
		case 17:
			if (w.b()) mail.partBytes(true);
			else download(w.s(), s, o, true);
			break;
		case 18: {
			Page p = new Page(w);
			p.title("OCR Results");
			p.text(0, "Text recognition is not available on this server.");
			return p.finish();
		}
		case 22: mail.partBytes(false); break;
		case 23: download(w.s(), s, o, false); break;
		default: s.handle(w, o); break;
		}
		return o.toBytes();
	}

	/** Type 1: status 1 and the six (host, port) pairs IMAP, IMAP-SSL, POP, POP-SSL, SMTP, SMTP-SSL, then a note. */
	private static void autoconfig(String address, Wire.Out o) throws IOException {
		Properties p = new Properties();
		File f = new File(store, "autoconfig.properties");
		if (f.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { p.load(r); }
		}
		String domain = address.substring(address.indexOf('@') + 1).trim().toLowerCase();
		String[] keys = { "imap", "imaps", "pop", "pops", "smtp", "smtps" };
		boolean any = false;
		for (String k : keys) any |= p.getProperty(domain + "." + k) != null;
		if (!any) { o.writeInt(0); return; }
		o.writeInt(1);
		for (String k : keys) {
			String v = p.getProperty(domain + "." + k, "").trim();
			int colon = v.lastIndexOf(':');
			o.utf(colon < 0 ? v : v.substring(0, colon));
			o.writeInt(colon < 0 ? 0 : Integer.parseInt(v.substring(colon + 1).trim()));
		}
		o.utf(p.getProperty(domain + ".note", ""));
	}

	/** Types 17 (by address) and 23: bool ok; int len; bytes. */
	private static void download(String url, Session s, Wire.Out o, boolean image) throws IOException {
		Web r = Web.fetch(url, null, s);
		byte[] b = r.code == 200 ? (image ? Web.png(r.data, 1024) : r.data) : null;
		o.writeBoolean(b != null);
		if (b != null) o.bytes(b);
	}

	/** Decodes the client's form query: '+' is a space, %XX a character, the rest stands as sent. */
	private static Map<String, String> query(String q) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : q.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			m.put(unescape(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : unescape(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String unescape(String s) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 3 <= s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] u = String.valueOf(c == '+' ? ' ' : c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Types 5 and 10: fetch the page (post == null for GET) and write it as page tags. */
	private static byte[] web(Wire w, Session s, String url, String post) throws IOException {
		Page p = new Page(w);
		if (url.startsWith("auth:") && post != null) {	// the login form below
			Map<String, String> q = query(post);
			url = url.substring(5);
			s.logins.put(q.get("realm"), new String[] { Web.hostOf(url), q.get("user"), q.get("password") });
			post = null;
		}
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) url = "http://" + url;
		if (w.ver != 12) {
			if (post != null) s.saveForm(url, query(post));
			else if (url.indexOf('?') > 0) s.saveForm(url.substring(0, url.indexOf('?')), query(url.substring(url.indexOf('?') + 1)));
		}
		Web r;
		try {
			r = Web.fetch(url, post, s);
		} catch (Exception e) {
			p.title("Error");
			p.text(0, "Unable to load " + url + " (" + e + ")");
			return p.finish();
		}
		if (r.code == 401 && r.realm != null) {
			p.title("Login required");
			p.text(0, "The site asks for a login for \"" + r.realm + "\".");
			p.form("auth:" + r.url, true);
			p.hidden("realm", r.realm);
			p.text(0, "\nUser name:");
			p.textField(1, "user", 64, "");
			p.text(0, "\nPassword:");
			p.textField(2, "password", 64, "");
			p.submit("Login");
			return p.finish();
		}
		if (r.type.contains("html") || (r.type.length() == 0 && new String(r.data, 0, Math.min(64, r.data.length), StandardCharsets.ISO_8859_1).trim().startsWith("<"))) {
			new Html(p, s, r.url, w.images, w.width).render(new String(r.data, charset(r)));
		} else if (r.type.startsWith("image/") && Web.png(r.data, 2 * w.width) != null) {
			p.image(Web.png(r.data, 2 * w.width), r.url, "");
		} else if (r.type.startsWith("audio/") || r.type.startsWith("video/")) {
			p.media(r.url);
		} else if (r.type.startsWith("text/")) {
			p.text(0, new String(r.data, charset(r)));
		} else {
			p.text(0, r.url + ": " + r.type + ", " + r.data.length + " bytes");
		}
		return p.finish();
	}

	private static Charset charset(Web r) {
		String cs = r.charset;
		if (cs == null) {
			Matcher m = Pattern.compile("charset=[\"']?([-\\w.:]+)", Pattern.CASE_INSENSITIVE)
				.matcher(new String(r.data, 0, Math.min(4096, r.data.length), StandardCharsets.ISO_8859_1));
			if (m.find()) cs = m.group(1);
		}
		try { return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs); } catch (Exception e) { return StandardCharsets.UTF_8; }
	}
}
