/*
 * Stands in for the vendor's proxy server (see Server): fetches web pages, images and media over HTTP
 * with the session's cookies and basic-auth logins, and turns images into PNG sized for the phone.
 */
package com.weldatec.stub.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Web {
	int code;
	String url, type = "", charset, realm;
	byte[] data;

	/** GET (post == null) or POST of a form query; follows redirects, keeping cookies on each hop. */
	static Web fetch(String url, String post, Session session) throws IOException {
		Web response = new Web();
		for (int hop = 0; hop < 6; hop++) {
			URL address = new URL(ascii(url));
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; mobile mail proxy)");
			StringBuilder cookieHeader = new StringBuilder();
			for (Map.Entry<String, TreeMap<String, String>> domain : session.cookies.entrySet()) {
				if (!domainMatch(address.getHost(), domain.getKey())) continue;
				for (Map.Entry<String, String> cookie : domain.getValue().entrySet()) {
					cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
				}
			}
			if (cookieHeader.length() > 0) connection.setRequestProperty("Cookie", cookieHeader.toString());
			for (String[] login : session.logins.values()) {
				if (login[0].equalsIgnoreCase(address.getHost())) {
					String credentials = login[1] + ":" + login[2];
					connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
				}
			}
			if (post != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.getOutputStream().write(ascii(post).getBytes(StandardCharsets.US_ASCII));
			}
			response.code = connection.getResponseCode();
			response.url = url;
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
				for (String value : header.getValue()) {
					for (HttpCookie cookie : HttpCookie.parse(value)) {
						String domain = cookie.getDomain() == null ? address.getHost() : cookie.getDomain().replaceFirst("^\\.", "").toLowerCase();
						TreeMap<String, String> domainCookies = session.cookies.get(domain);
						if (domainCookies == null) session.cookies.put(domain, domainCookies = new TreeMap<String, String>());
						if (cookie.hasExpired()) domainCookies.remove(cookie.getName());
						else domainCookies.put(cookie.getName(), cookie.getValue());
						if (domainCookies.isEmpty()) session.cookies.remove(domain);
					}
				}
			}
			String location = connection.getHeaderField("Location");
			if (response.code / 100 == 3 && location != null) {
				url = resolve(url, location).replaceFirst("^(https?://[^/?#]+)$", "$1/");
				if (response.code != 307 && response.code != 308) post = null;
				connection.disconnect();
				continue;
			}
			String authenticate = connection.getHeaderField("WWW-Authenticate");
			if (response.code == 401 && authenticate != null) {
				Matcher matcher = Pattern.compile("realm=\"?([^\",]*)", Pattern.CASE_INSENSITIVE).matcher(authenticate);
				response.realm = matcher.find() ? matcher.group(1) : address.getHost();
			}
			String contentType = connection.getContentType();
			if (contentType != null) {
				response.type = contentType.replaceFirst(";.*", "").trim().toLowerCase();
				Matcher matcher = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
				if (matcher.find()) response.charset = matcher.group(1);
			}
			InputStream stream = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response.data = stream == null ? new byte[0] : readAll(stream);
			return response;
		}
		throw new IOException("Too many redirects");
	}

	static String hostOf(String url) {
		try {
			return new URL(ascii(url)).getHost();
		} catch (IOException e) {
			return "";
		}
	}

	static boolean domainMatch(String host, String domain) {
		host = host.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = input.read(buffer)) > 0;) bytes.write(buffer, 0, count);
		input.close();
		return bytes.toByteArray();
	}

	/** Percent-encodes what the client leaves raw: spaces and characters outside ASCII. */
	static String ascii(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte character : text.getBytes(StandardCharsets.UTF_8)) {
			if (character < 0 || character == ' ' || character == '"' || character == '<' || character == '>' || character == '|' || character == '\\' || character == '^' || character == '`' || character == '{' || character == '}') {
				encoded.append('%').append(String.format("%02X", character & 0xff));
			} else encoded.append((char) character);
		}
		return encoded.toString();
	}

	/** Resolves a link against the page address; null for what cannot be followed. */
	static String resolve(String base, String href) {
		if (href == null) return null;
		href = href.trim();
		if (href.length() == 0 || href.toLowerCase().startsWith("javascript:")) return null;
		if (href.toLowerCase().startsWith("mailto:") || href.toLowerCase().startsWith("tel:")) return href;
		try {
			return new URI(ascii(base)).resolve(new URI(ascii(href))).toString();
		} catch (Exception e) {
			return join(base, href);
		}
	}

	/** Fallback for links java.net.URI refuses. */
	private static String join(String base, String href) {
		if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return href;
		if (href.startsWith("/")) return base.replaceFirst("^([a-zA-Z]+://[^/]+).*", "$1") + href;
		return base.replaceFirst("[^/]*$", "") + href;
	}

	/** Decodes an image and writes it as PNG no wider than maxWidth; null if it is not an image. */
	static byte[] png(byte[] data, int maxWidth) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null) return null;
			int width = image.getWidth(), height = image.getHeight();
			if (maxWidth > 0 && width > maxWidth) {
				int newHeight = Math.max(1, height * maxWidth / width);
				BufferedImage scaled = new BufferedImage(maxWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = scaled.createGraphics();
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				graphics.drawImage(image, 0, 0, maxWidth, newHeight, null);
				graphics.dispose();
				image = scaled;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bytes);
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
