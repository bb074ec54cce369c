package com.weldatec.picomail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.util.MIDletSystemProperties;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weldatec.harness.Phone;
import com.weldatec.stub.server.Server;

/**
 * Shared setup: the server stand-in on a free loopback port with a small store of its own, and build 1.9 in
 * MicroEmulator with no window, started as a new user up to its main menu.
 */
public abstract class PhoneTest {

	static final String USER = "user@example.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Phone phone;
	File store;
	int port;
	private HttpServer web;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own store folder, so files never carry over between tests.
		store = tmp.newFolder("store");
		// Points example.com at the local server for auto-configuration. The note is the text
		// shown after accepting it.
		write("autoconfig.properties", "example.com.imap = 127.0.0.1:143\nexample.com.smtp = 127.0.0.1:25\n"
				+ "example.com.note = Local store.\n");
		write(USER + "/INBOX/1.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: Welcome\n"
				+ "Date: Thu, 1 Jan 2026 09:00:00 +0000\n\nHello from the store.\n");
		// Bob's INBOX exists so mail sent to him has a folder to land in.
		new File(store, "bob@example.com/INBOX").mkdirs();
		// Port 0 lets the server take a free port, and the port in use is returned.
		port = Server.start(0, store);
	}

	@After
	public void stop() {
		// phone stays null when a test fails before starting it.
		if (phone != null) {
			phone.close();
		}
		Server.stop();
		// The web server exists only if the test served something.
		if (web != null) {
			web.stop(0);
		}
	}

	/** Serves the body at the path from a web server on localhost; returns its address. */
	String serve(String path, final String type, final byte[] body) throws Exception {
		return serve(path, ex -> {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
	}

	String serve(String path, HttpHandler handler) throws Exception {
		// One web server per test, made on first use. Later paths are added to it as contexts.
		if (web == null) {
			// Port 0 takes a free port, and backlog 0 means the system default.
			web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			web.start();
		}
		web.createContext(path, handler);
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}

	String serve(String path, String html) throws Exception {
		return serve(path, "text/html", html.getBytes(StandardCharsets.UTF_8));
	}

	/** From now on the phone's requests go to the handler (on the web server) in place of the stand-in. */
	void serverIs(HttpHandler handler) throws Exception {
		String url = serve("/Pico/", handler);
		// The property is the base address without "/Pico/", in the same form start() sets it.
		MIDletSystemProperties.setProperty("picomail.server", url.substring(0, url.length() - "/Pico/".length()));
	}

	/** Hands the phone's request on to the stand-in and returns the stand-in's reply. */
	byte[] standIn(HttpExchange ex) throws IOException {
		// setDoOutput makes this a POST to the server's /Pico/ path carrying the phone's body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/Pico/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(readAll(ex.getRequestBody()));
		}
		try (InputStream in = c.getInputStream()) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// The buffer is non-empty, so read never returns 0, and the loop ends only at end of
		// stream.
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	void write(String path, String text) throws Exception {
		File f = new File(store, path);
		// Makes missing folders, so tests can write into mailboxes that do not exist yet.
		f.getParentFile().mkdirs();
		// Every char below 256 becomes one byte, and read() decodes the same way.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** INBOX message 2, "With file", whose attachment notes.txt holds "hello file". */
	void writeMessageWithFile() throws Exception {
		write(USER + "/INBOX/2.eml", "From: Ann <ann@example.com>\nTo: " + USER + "\nSubject: With file\n"
				+ "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n--b\nContent-Type: text/plain\n\n"
				+ "See the file.\n--b\nContent-Type: text/plain; name=\"notes.txt\"\n"
				+ "Content-Disposition: attachment; filename=\"notes.txt\"\nContent-Transfer-Encoding: base64\n\n"
				+ "aGVsbG8gZmlsZQ==\n--b--\n");
	}

	/** The file's text with its line ends as \n. */
	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
	}

	/**
	 * Fires the screen's command and waits until the screen shows the text and has done loading (no Stop command):
	 * a list or page loading on its own thread still changes its commands, and MicroEmulator's command menu is not
	 * safe against a key press at the same moment (its event thread dies).
	 */
	void command(String label, String then) {
		phone.command(label);
		shows(then);
	}

	/** On the compose form: To -> New Contact with that address, which is then the one picked. */
	void addRecipient(String address) {
		command("To", "New Contact");
		command("New Contact", "Display name");
		phone.set("Email address: ", address);
		command("Save", "> " + address);
	}

	/** Selects the List element and waits as command(...) does. */
	void select(String element, String then) {
		phone.select(element);
		shows(then);
	}

	void shows(final String text) {
		// Polls for up to 30 s. The text must show, and unless it names Stop itself, no "Stop;"
		// command may be listed.
		phone.waitUntil(d -> phone.text().contains(text) && (text.contains("Stop") || !phone.text().contains("Stop;")), 30000);
	}

	/** From the main menu: Goto URL, and waits until the page has loaded (its Add bookmark command is back) and shows the text. */
	void goTo(String url, String shows) {
		select("Goto URL", "URL: ");
		phone.set("URL: ", url);
		// "Add bookmark;" only returns once loading is over. The page text may still follow, hence
		// the extra wait.
		command("Ok", "Add bookmark;");
		phone.waitFor(shows);
	}

	/** Types the values into the Form's text fields, in order (page form fields have no label). */
	void fill(final String... values) {
		final Form form = (Form) phone.current();
		// setString does not notify the form's listener, so it is fired by reflection on the event
		// thread.
		phone.onEventThread(() -> {
			Method changed = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
			changed.setAccessible(true);
			// i walks the items and n the values. Spare values are dropped, and fields beyond them
			// are left as they were.
			for (int i = 0, n = 0; i < form.size() && n < values.length; i++) {
				if (form.get(i) instanceof TextField) {
					((TextField) form.get(i)).setString(values[n++]);
					changed.invoke(form, form.get(i));
				}
			}
		});
	}

	/** Moves the List's highlight to the element without pressing select. */
	void highlight(String element) {
		final List list = (List) phone.current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(element)) {
				final int index = i;
				// The second argument true selects the element, and the default command is not
				// fired.
				phone.onEventThread(() -> list.setSelectedIndex(index, true));
				return;
			}
		}
		// Lists the screen's text so a failure shows what was there.
		throw new AssertionError("no element '" + element + "' on\n" + phone.text());
	}

	/** Fires the default command of the Form item showing this text (a page's link, image or button), as its key press does. */
	void click(String text) throws Exception {
		Form form = (Form) phone.current();
		for (int i = 0; i < form.size(); i++) {
			final Item item = form.get(i);
			// Text items match on their text, images on their alt text, and other items on their
			// label.
			String shown = item instanceof StringItem ? ((StringItem) item).getText()
					: item instanceof ImageItem ? ((ImageItem) item).getAltText() : item.getLabel();
			if (shown != null && shown.contains(text)) {
				// These private fields hold the default command and its listener. Calling the
				// listener is what the key press does.
				final Command c = (Command) field("defaultCommand").get(item);
				final ItemCommandListener l = (ItemCommandListener) field("commandListener").get(item);
				phone.onEventThread(() -> l.commandAction(c, item));
				return;
			}
		}
		throw new AssertionError("no item '" + text + "' on\n" + phone.text());
	}

	private static Field field(String name) throws Exception {
		Field f = Item.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Starts PicoMail as a new user and passes its welcome screen to the main menu. */
	Phone mainMenu() throws Exception {
		// A fresh phone folder holds no record stores, so PicoMail starts as a new user.
		start(tmp.newFolder("phone"));
		phone.waitFor("Main Menu");
		return phone;
	}

	/** Starts PicoMail on the phone folder (record stores and files kept there) and passes its welcome screen. */
	void start(File folder) throws Exception {
		// picomail.server points the phone at the local server. The harness waits up to 30 s.
		phone = new Phone(folder).property("picomail.server", "http://127.0.0.1:" + port).timeout(30000)
				.start("com.weldatec.picomail.PicoMail");
		// Dismisses the welcome screen and waits until it is gone, so the next step does not act
		// on it.
		phone.waitFor("Sample Soft");
		phone.command("Ok");
		phone.waitUntil(d -> !phone.text().contains("Sample Soft"), 30000);
	}

	/** From the main menu: a new account for USER, its server settings found by auto-configuration; back on the main menu. */
	void account() throws Exception {
		select("Accounts", "New Account");
		phone.set("Email address: ", USER);
		command("Save", "example.com?");
		// Yes accepts the auto-configuration, and "successfully loaded" confirms it.
		command("Yes", "successfully loaded");
		command("Ok", "Email password");
		phone.set("Email password: ", "secret");
		command("Save", "Main Menu");
	}
}
