/*
 * Drives the app's web browser against pages that a local HTTP server answers through serve(...).
 * It covers bookmarks, posting a page form, and the cookie and basic-auth lists under Settings >
 * Advanced. Each test starts the app with mainMenu() and moves between screens with command,
 * select and highlight. Each of these waits until the expected text shows and loading has
 * finished. The page helper writes a complete HTML reply, so handler-based contexts answer the
 * same way as serve(path, html).
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

/** Browser rules of build 1.9: bookmarks, forms, and the proxy's cookie and basic-auth views. */
public class BrowserRulesTest extends PhoneTest {

	@Test
	public void bookmarkIsAddedOpenedAndDeletedAfterAsking() throws Exception {
		String home = serve("/", "<html><head><title>Home</title></head><body>Welcome home</body></html>");
		mainMenu();
		goTo(home, "Welcome home");
		command("Add bookmark", "New Bookmark");
		// The New Bookmark form is filled in with the address of the page that was open when the
		// command was given.
		assertTrue(phone.lines().contains("URL: : " + home));
		command("Save", "Welcome home");
		command("Back", "Main Menu");
		select("Bookmarks", "List Bookmarks");
		select("Home", "Welcome home");
		command("Back", "Main Menu");
		select("Bookmarks", "List Bookmarks");
		highlight("Home");
		command("Delete", "Confirm");
		// Answering No must return to the list with the bookmark still there.
		command("No", "List Bookmarks");
		assertTrue(phone.text(), phone.text().contains("Home\n"));
		command("Delete", "Confirm");
		command("Yes", "List Bookmarks");
		// Polls for up to 5000 ms until the Home row is gone, instead of asserting once.
		phone.waitUntil(d -> !phone.text().contains("Home"), 5000);
	}

	@Test
	public void webFormIsPosted() throws Exception {
		serve("/find", ex -> {
			// The \A delimiter makes next() return the whole request body up to the end of the
			// stream; an empty body would make next() throw.
			String body = new java.util.Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			page(ex, "<html><head><title>Found</title></head><body>" + ex.getRequestMethod() + " " + body + "</body></html>");
		});
		String form = serve("/", "<html><head><title>Find</title></head><body><form action=\"/find\" method=\"post\">"
				+ "<input type=\"text\" name=\"q\"><input type=\"submit\" value=\"Find\"></form></body></html>");
		mainMenu();
		goTo(form, "Find");
		fill("pico mail");
		click("Find");
		// The echoed page shows that the form went out as a POST with its field URL-encoded, so
		// the typed space arrives as +.
		shows("POST q=pico+mail");
		assertEquals("Found", phone.title());
	}

	@Test
	public void cookiesAreListedShownAndDeleted() throws Exception {
		String page = serve("/", ex -> {
			// The header is added before page(...) because response headers must be set before
			// sendResponseHeaders is called.
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			page(ex, "<html><head><title>Cookie</title></head><body>Cookie set</body></html>");
		});
		mainMenu();
		goTo(page, "Cookie set");
		command("Back", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Cookies;");
		command("Cookies", "Cookie domains");
		// Cookies are grouped by the host that set them, which here is the loopback address the
		// page came from.
		assertEquals(Arrays.asList("127.0.0.1"), phone.lines());
		select("127.0.0.1", "Cookie names for: 127.0.0.1");
		assertEquals(Arrays.asList("sid"), phone.lines());
		select("sid", "42");
		command("Delete", "Cookie was successfully deleted");
		command("Ok", "Cookies;");
		command("Cookies", "No cookies found");
	}

	@Test
	public void basicAuthLoginOpensTheSiteIsListedAndDeleted() throws Exception {
		String page = serve("/", ex -> {
			// A request without exactly this Authorization value gets a 401 with a Basic challenge
			// for realm Vault, and the app shows that as its login prompt.
			if (!"Basic YW5uOnB3".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Vault\"");
				// A length of -1 tells HttpServer that no response body follows.
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			page(ex, "<html><head><title>Vault</title></head><body>Inside the vault</body></html>");
		});
		mainMenu();
		goTo(page, "The site asks for a login for \"Vault\".");
		fill("ann", "pw");
		click("Login");
		shows("Inside the vault");
		command("Back", "Login required");
		command("Back", "Main Menu");
		select("Settings", "PicoMail password");
		command("Advanced", "Basic Auth;");
		command("Basic Auth", "Vault");
		select("Vault", "ann");
		command("Delete", "Basic authentication credentials were successfully deleted");
		command("Ok", "Basic Auth;");
		command("Basic Auth", "No basic authentication realms found");
	}

	/**
	 * Sends html as a 200 text/html reply. The length must be the UTF-8 byte count rather than
	 * html.length(), or a body with multi-byte characters would be cut short.
	 */
	private static void page(HttpExchange ex, String html) throws java.io.IOException {
		byte[] b = html.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
