/*
 * Stands in for the vendor's proxy server (see Server): turns an HTML page into the page tags - text
 * with bold/italic, links, images (fetched and sent as PNG), forms with their fields.
 */
package com.weldatec.stub.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Html {
	private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
	private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li ul ol dl dt dd tr table blockquote pre hr section article header footer nav center address ";
	private static final Map<String, String> ENTITIES = new HashMap<String, String>();
	static {
		String[] entities = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ", "copy", "\u00a9", "reg", "\u00ae",
			"mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb", "euro", "\u20ac",
			"middot", "\u00b7", "bull", "\u2022", "rsquo", "\u2019", "lsquo", "\u2018", "rdquo", "\u201d", "ldquo", "\u201c" };
		for (int i = 0; i < entities.length; i += 2) ENTITIES.put(entities[i], entities[i + 1]);
	}

	private final Page page;
	private final Session session;
	private final boolean images;
	private final int width;
	private String base;
	private final StringBuilder text = new StringBuilder();
	private StringBuilder capture;	// title, option, textarea or link text
	private String captureTag;
	private boolean newline;
	private int bold, italic, skip, pictures;
	private String href, selectName, areaName, formAction;
	private boolean selectMultiple, linkImage;
	private String[] option;
	private List<String[]> options;
	private final Map<String, List<String[]>> radios = new LinkedHashMap<String, List<String[]>>();
	private TreeMap<String, String> formFields;

	Html(Page page, Session session, String base, boolean images, int width) {
		this.page = page;
		this.session = session;
		this.base = base;
		this.images = images;
		this.width = width;
	}

	void render(String html) throws IOException {
		int position = 0, length = html.length();
		while (position < length) {
			int open = html.indexOf('<', position);
			if (open < 0) open = length;
			chars(html.substring(position, open));
			if (open >= length) break;
			if (html.startsWith("<!--", open)) {
				int end = html.indexOf("-->", open);
				position = end < 0 ? length : end + 3;
				continue;
			}
			int close = html.indexOf('>', open);
			if (close < 0) break;
			String tagText = html.substring(open + 1, close);
			position = close + 1;
			String name = tagText.replaceFirst("^/?\\s*([a-zA-Z0-9]*).*$", "$1").toLowerCase(Locale.ROOT);
			if (!tagText.startsWith("/") && (name.equals("script") || name.equals("style"))) {
				int end = html.toLowerCase(Locale.ROOT).indexOf("</" + name, position);
				position = end < 0 ? length : end;
				continue;
			}
			tag(name, tagText.startsWith("/"), tagText);
		}
		endCapture();
		flush();
		endForm();
	}

	private void chars(String raw) {
		if (raw.length() == 0) return;
		String decoded = decode(raw);
		if (capture != null) capture.append(captureTag.equals("textarea") ? decoded : decoded.replaceAll("\\s+", " "));
		else if (skip == 0) text.append(decoded.replaceAll("\\s+", " "));
	}

	static String decode(String html) {
		Matcher matcher = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);").matcher(html);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1), replacement;
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				else if (entity.startsWith("#")) replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				else replacement = ENTITIES.containsKey(entity) ? ENTITIES.get(entity) : matcher.group();
			} catch (Exception e) {
				replacement = matcher.group();
			}
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}

	private void flush() throws IOException {
		String flushed = text.toString().trim();
		text.setLength(0);
		if (flushed.length() == 0) return;
		page.text((bold > 0 ? 1 : 0) | (italic > 0 ? 2 : 0), (newline ? "\n" : "") + flushed);
		newline = false;
	}

	private void tag(String name, boolean close, String raw) throws IOException {
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher matcher = ATTRIBUTE.matcher(raw.replaceFirst("^/?\\s*[a-zA-Z0-9]*", ""));
		while (matcher.find()) {
			String value = matcher.group(2) == null ? "" : matcher.group(2);
			if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1, value.length() - 1);
			attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), decode(value));
		}
		if (capture != null && close && name.equals(captureTag)) {
			endCapture();
			return;
		}
		if (name.equals("option") && options != null) {
			endCapture();
			if (!close) {
				option = new String[] { selectName, attributes.containsKey("value") ? attributes.get("value") : null, "", attributes.containsKey("selected") ? "1" : null };
				startCapture("option");
			}
			return;
		}
		if (BLOCKS.contains(" " + name + " ")) {
			flush();
			newline = true;
		}
		String anchor = close ? null : name.equals("a") && attributes.containsKey("name") ? attributes.get("name") : name.matches("a|h[1-6]") ? attributes.get("id") : null;
		if (anchor != null && anchor.length() > 0) {
			flush();
			page.anchor(anchor);
		}
		if (name.matches("audio|video|source|embed") && !close && Web.resolve(base, attributes.get("src")) != null && skip == 0) {
			flush();
			page.link(name + ": " + attributes.get("src"), Web.resolve(base, attributes.get("src")), true);	// the reply to that link opens the player
		}
		if (name.equals("head")) skip = close ? 0 : 1;
		else if (name.equals("body")) skip = 0;
		else if (name.equals("title") && !close) startCapture("title");
		else if (name.equals("base") && attributes.containsKey("href")) base = Web.resolve(base, attributes.get("href"));
		else if (name.matches("b|strong|h[1-6]|th")) {
			flush();
			bold += close ? (bold > 0 ? -1 : 0) : 1;
		} else if (name.matches("i|em|cite")) {
			flush();
			italic += close ? (italic > 0 ? -1 : 0) : 1;
		} else if (name.equals("a") && !close && Web.resolve(base, attributes.get("href")) != null) {
			if ("a".equals(captureTag)) endCapture();
			flush();
			href = Web.resolve(base, attributes.get("href"));
			linkImage = false;
			startCapture("a");
		} else if (name.equals("img") && !close) image(attributes);
		else if (name.equals("form")) {
			flush();
			if (close) endForm();
			else {
				String action = Web.resolve(base, attributes.containsKey("action") ? attributes.get("action") : "");
				formAction = action == null ? base : action;
				boolean post = "post".equalsIgnoreCase(attributes.get("method"));
				page.form(formAction, post);
				session.shownForms.put(formAction, formFields = new TreeMap<String, String>());
			}
		} else if (name.equals("input") && !close) input(attributes);
		else if (name.equals("textarea") && !close) {
			areaName = attributes.get("name");
			startCapture("textarea");
		} else if (name.equals("select")) {
			if (close) endSelect();
			else {
				selectName = attributes.get("name");
				selectMultiple = attributes.containsKey("multiple");
				options = new ArrayList<String[]>();
			}
		}
	}

	private void startCapture(String tag) throws IOException {
		if (!tag.equals("title")) flush();
		capture = new StringBuilder();
		captureTag = tag;
	}

	private void endCapture() throws IOException {
		if (capture == null) return;
		String captured = capture.toString(), tag = captureTag;
		capture = null;
		if (tag.equals("title")) page.title(captured.trim());
		else if (tag.equals("option")) {
			option[2] = captured.trim();
			if (option[1] == null) option[1] = option[2];
			options.add(option);
		} else if (tag.equals("textarea") && areaName != null) field(1, areaName, 2000, captured);
		else if (tag.equals("a")) {
			if (href.startsWith("tel:")) page.phone(captured.trim().length() > 0 ? captured.trim() : href.substring(4), href);
			else if (captured.trim().length() > 0 || !linkImage) page.link(captured.trim().length() > 0 ? captured.trim() : href, href, newline);
			newline = false;
			href = null;
		}
	}

	private void endSelect() throws IOException {
		endCapture();
		if (options != null && selectName != null) page.choice(selectMultiple, true, selectName, options);
		options = null;
	}

	private void image(Map<String, String> attributes) throws IOException {
		String src = Web.resolve(base, attributes.get("src"));
		String alt = attributes.containsKey("alt") ? attributes.get("alt") : "";
		byte[] png = null;
		if (images && src != null && pictures < 20 && src.startsWith("http")) {
			try {
				Web response = Web.fetch(src, null, session);
				if (response.code == 200) png = Web.png(response.data, width);
			} catch (IOException e) {
				png = null;
			}
		}
		if (png == null) {
			if (capture != null) capture.append(alt);
			else text.append(alt);
			return;
		}
		pictures++;
		linkImage = href != null;
		flush();
		page.image(png, src, href);
	}

	private void input(Map<String, String> attributes) throws IOException {
		String type = attributes.containsKey("type") ? attributes.get("type").toLowerCase(Locale.ROOT) : "text";
		String name = attributes.get("name"), value = attributes.containsKey("value") ? attributes.get("value") : "";
		if (type.matches("submit|image|button")) {
			flush();
			page.submit(value.length() > 0 ? value : "Submit");
			return;
		}
		if (name == null || type.matches("reset|file")) return;
		if (type.equals("hidden")) {
			page.hidden(name, value);
			return;
		}
		if (type.equals("checkbox")) {
			flush();
			List<String[]> checkbox = new ArrayList<String[]>();
			checkbox.add(new String[] { name, value.length() > 0 ? value : "on", value.length() > 0 ? value : name, attributes.containsKey("checked") ? "1" : null });
			page.choice(true, false, name, checkbox);
			return;
		}
		if (type.equals("radio")) {
			if (!radios.containsKey(name)) radios.put(name, new ArrayList<String[]>());
			radios.get(name).add(new String[] { name, value, value, attributes.containsKey("checked") ? "1" : null });
			return;
		}
		int size = 32;
		try {
			size = Integer.parseInt(attributes.containsKey("maxlength") ? attributes.get("maxlength") : attributes.get("size"));
		} catch (Exception e) {
			// no number given: the default stands
		}
		field(type.equals("password") ? 2 : 1, name, Math.max(size, 32), value);
	}

	private void field(int type, String name, int size, String value) throws IOException {
		flush();
		if (type == 1 && formFields != null) {
			formFields.put(name, "");
			String saved = session.saved(formAction, name);
			if (value.length() == 0 && saved != null) value = saved;
		}
		page.textField(type, name, size, value);
	}

	private void endForm() throws IOException {
		for (Map.Entry<String, List<String[]>> radio : radios.entrySet()) page.choice(false, false, radio.getKey(), radio.getValue());
		radios.clear();
		page.endForm();
		formFields = null;
	}
}
