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
	static Web fetch(String url, String post, Session s) throws IOException {
		Web r = new Web();
		for (int hop = 0; hop < 6; hop++) {
			URL u = new URL(ascii(url));
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; mobile mail proxy)");
			StringBuilder ck = new StringBuilder();
			for (Map.Entry<String, TreeMap<String, String>> d : s.cookies.entrySet()) {
				if (!domainMatch(u.getHost(), d.getKey())) continue;
				for (Map.Entry<String, String> e : d.getValue().entrySet()) {
					ck.append(ck.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
				}
			}
			if (ck.length() > 0) c.setRequestProperty("Cookie", ck.toString());
			for (String[] l : s.logins.values()) {
				if (l[0].equalsIgnoreCase(u.getHost())) {
					String up = l[1] + ":" + l[2];
					c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)));
				}
			}
			if (post != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(ascii(post).getBytes(StandardCharsets.US_ASCII));
			}
			r.code = c.getResponseCode();
			r.url = url;
			for (Map.Entry<String, List<String>> hd : c.getHeaderFields().entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(hd.getKey())) continue;
				for (String h : hd.getValue()) {
					for (HttpCookie k : HttpCookie.parse(h)) {
						String d = k.getDomain() == null ? u.getHost() : k.getDomain().replaceFirst("^\\.", "").toLowerCase();
						TreeMap<String, String> m = s.cookies.get(d);
						if (m == null) s.cookies.put(d, m = new TreeMap<String, String>());
						if (k.hasExpired()) m.remove(k.getName());
						else m.put(k.getName(), k.getValue());
						if (m.isEmpty()) s.cookies.remove(d);
					}
				}
			}
			String loc = c.getHeaderField("Location");
			if (r.code / 100 == 3 && loc != null) {
				url = resolve(url, loc).replaceFirst("^(https?://[^/?#]+)$", "$1/");
				if (r.code != 307 && r.code != 308) post = null;
				c.disconnect();
				continue;
			}
			String auth = c.getHeaderField("WWW-Authenticate");
			if (r.code == 401 && auth != null) {
				Matcher m = Pattern.compile("realm=\"?([^\",]*)", Pattern.CASE_INSENSITIVE).matcher(auth);
				r.realm = m.find() ? m.group(1) : u.getHost();
			}
			String t = c.getContentType();
			if (t != null) {
				r.type = t.replaceFirst(";.*", "").trim().toLowerCase();
				Matcher m = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(t);
				if (m.find()) r.charset = m.group(1);
			}
			InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
			r.data = in == null ? new byte[0] : readAll(in);
			return r;
		}
		throw new IOException("Too many redirects");
	}

	static String hostOf(String url) {
		try { return new URL(ascii(url)).getHost(); } catch (IOException e) { return ""; }
	}

	static boolean domainMatch(String host, String domain) {
		host = host.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) o.write(b, 0, n);
		in.close();
		return o.toByteArray();
	}

	/** Percent-encodes what the client leaves raw: spaces and characters outside ASCII. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			if (x < 0 || x == ' ' || x == '"' || x == '<' || x == '>' || x == '|' || x == '\\' || x == '^' || x == '`' || x == '{' || x == '}') {
				b.append('%').append(String.format("%02X", x & 0xff));
			} else b.append((char) x);
		}
		return b.toString();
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
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) return null;
			int w = img.getWidth(), h = img.getHeight();
			if (maxWidth > 0 && w > maxWidth) {
				int nh = Math.max(1, h * maxWidth / w);
				BufferedImage s = new BufferedImage(maxWidth, nh, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = s.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(img, 0, 0, maxWidth, nh, null);
				g.dispose();
				img = s;
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "png", o);
			return o.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
