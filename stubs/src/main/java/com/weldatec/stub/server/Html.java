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
	private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
	private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li ul ol dl dt dd tr table blockquote pre hr section article header footer nav center address ";
	private static final Map<String, String> ENT = new HashMap<String, String>();
	static {
		String[] e = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ", "copy", "\u00a9", "reg", "\u00ae",
			"mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb", "euro", "\u20ac",
			"middot", "\u00b7", "bull", "\u2022", "rsquo", "\u2019", "lsquo", "\u2018", "rdquo", "\u201d", "ldquo", "\u201c" };
		for (int i = 0; i < e.length; i += 2) ENT.put(e[i], e[i + 1]);
	}

	private final Page p;
	private final Session s;
	private final boolean images;
	private final int width;
	private String base;
	private final StringBuilder text = new StringBuilder();
	private StringBuilder capture;	// title, option, textarea or link text
	private String captureTag;
	private boolean nl;
	private int bold, italic, skip, pictures;
	private String href, selectName, areaName, formAction;
	private boolean selectMultiple, linkImage;
	private String[] option;
	private List<String[]> options;
	private final Map<String, List<String[]>> radios = new LinkedHashMap<String, List<String[]>>();
	private TreeMap<String, String> formFields;

	Html(Page p, Session s, String base, boolean images, int width) {
		this.p = p; this.s = s; this.base = base; this.images = images; this.width = width;
	}

	void render(String html) throws IOException {
		int i = 0, n = html.length();
		while (i < n) {
			int lt = html.indexOf('<', i);
			if (lt < 0) lt = n;
			chars(html.substring(i, lt));
			if (lt >= n) break;
			if (html.startsWith("<!--", lt)) {
				int e = html.indexOf("-->", lt);
				i = e < 0 ? n : e + 3;
				continue;
			}
			int gt = html.indexOf('>', lt);
			if (gt < 0) break;
			String t = html.substring(lt + 1, gt);
			i = gt + 1;
			String name = t.replaceFirst("^/?\\s*([a-zA-Z0-9]*).*$", "$1").toLowerCase(Locale.ROOT);
			if (!t.startsWith("/") && (name.equals("script") || name.equals("style"))) {
				int e = html.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
				i = e < 0 ? n : e;
				continue;
			}
			tag(name, t.startsWith("/"), t);
		}
		endCapture();
		flush();
		endForm();
	}

	private void chars(String raw) {
		if (raw.length() == 0) return;
		String t = decode(raw);
		if (capture != null) capture.append(captureTag.equals("textarea") ? t : t.replaceAll("\\s+", " "));
		else if (skip == 0) text.append(t.replaceAll("\\s+", " "));
	}

	static String decode(String s) {
		Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String e = m.group(1), r;
			try {
				if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else r = ENT.containsKey(e) ? ENT.get(e) : m.group();
			} catch (Exception x) {
				r = m.group();
			}
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		m.appendTail(b);
		return b.toString();
	}

	private void flush() throws IOException {
		String t = text.toString().trim();
		text.setLength(0);
		if (t.length() == 0) return;
		p.text((bold > 0 ? 1 : 0) | (italic > 0 ? 2 : 0), (nl ? "\n" : "") + t);
		nl = false;
	}

	private void tag(String name, boolean close, String raw) throws IOException {
		Map<String, String> a = new HashMap<String, String>();
		Matcher m = ATTR.matcher(raw.replaceFirst("^/?\\s*[a-zA-Z0-9]*", ""));
		while (m.find()) {
			String v = m.group(2) == null ? "" : m.group(2);
			if (v.startsWith("\"") || v.startsWith("'")) v = v.substring(1, v.length() - 1);
			a.put(m.group(1).toLowerCase(Locale.ROOT), decode(v));
		}
		if (capture != null && close && name.equals(captureTag)) { endCapture(); return; }
		if (name.equals("option") && options != null) {
			endCapture();
			if (!close) { option = new String[] { selectName, a.containsKey("value") ? a.get("value") : null, "", a.containsKey("selected") ? "1" : null }; startCapture("option"); }
			return;
		}
		if (BLOCKS.contains(" " + name + " ")) { flush(); nl = true; }
		String anchor = close ? null : name.equals("a") && a.containsKey("name") ? a.get("name") : name.matches("a|h[1-6]") ? a.get("id") : null;
		if (anchor != null && anchor.length() > 0) { flush(); p.anchor(anchor); }
		if (name.matches("audio|video|source|embed") && !close && Web.resolve(base, a.get("src")) != null && skip == 0) {
			flush();
			p.link(name + ": " + a.get("src"), Web.resolve(base, a.get("src")), true);	// the reply to that link opens the player
		}
		if (name.equals("head")) skip = close ? 0 : 1;
		else if (name.equals("body")) skip = 0;
		else if (name.equals("title") && !close) startCapture("title");
		else if (name.equals("base") && a.containsKey("href")) base = Web.resolve(base, a.get("href"));
		else if (name.matches("b|strong|h[1-6]|th")) { flush(); bold += close ? (bold > 0 ? -1 : 0) : 1; }
		else if (name.matches("i|em|cite")) { flush(); italic += close ? (italic > 0 ? -1 : 0) : 1; }
		else if (name.equals("a") && !close && Web.resolve(base, a.get("href")) != null) {
			if ("a".equals(captureTag)) endCapture();
			flush();
			href = Web.resolve(base, a.get("href"));
			linkImage = false;
			startCapture("a");
		} else if (name.equals("img") && !close) img(a);
		else if (name.equals("form")) {
			flush();
			if (close) endForm();
			else {
				String act = Web.resolve(base, a.containsKey("action") ? a.get("action") : "");
				formAction = act == null ? base : act;
				boolean post = "post".equalsIgnoreCase(a.get("method"));
				p.form(formAction, post);
				s.shownForms.put(formAction, formFields = new TreeMap<String, String>());
			}
		} else if (name.equals("input") && !close) input(a);
		else if (name.equals("textarea") && !close) { areaName = a.get("name"); startCapture("textarea"); }
		else if (name.equals("select")) {
			if (close) endSelect();
			else { selectName = a.get("name"); selectMultiple = a.containsKey("multiple"); options = new ArrayList<String[]>(); }
		}
	}

	private void startCapture(String tag) throws IOException {
		if (!tag.equals("title")) flush();
		capture = new StringBuilder();
		captureTag = tag;
	}

	private void endCapture() throws IOException {
		if (capture == null) return;
		String t = capture.toString(), tag = captureTag;
		capture = null;
		if (tag.equals("title")) p.title(t.trim());
		else if (tag.equals("option")) {
			option[2] = t.trim();
			if (option[1] == null) option[1] = option[2];
			options.add(option);
		} else if (tag.equals("textarea") && areaName != null) field(1, areaName, 2000, t);
		else if (tag.equals("a")) {
			if (href.startsWith("tel:")) p.phone(t.trim().length() > 0 ? t.trim() : href.substring(4), href);
			else if (t.trim().length() > 0 || !linkImage) p.link(t.trim().length() > 0 ? t.trim() : href, href, nl);
			nl = false;
			href = null;
		}
	}

	private void endSelect() throws IOException {
		endCapture();
		if (options != null && selectName != null) p.choice(selectMultiple, true, selectName, options);
		options = null;
	}

	private void img(Map<String, String> a) throws IOException {
		String src = Web.resolve(base, a.get("src"));
		String alt = a.containsKey("alt") ? a.get("alt") : "";
		byte[] png = null;
		if (images && src != null && pictures < 20 && src.startsWith("http")) {
			try {
				Web w = Web.fetch(src, null, s);
				if (w.code == 200) png = Web.png(w.data, width);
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
		p.image(png, src, href);
	}

	private void input(Map<String, String> a) throws IOException {
		String type = a.containsKey("type") ? a.get("type").toLowerCase(Locale.ROOT) : "text";
		String name = a.get("name"), value = a.containsKey("value") ? a.get("value") : "";
		if (type.matches("submit|image|button")) { flush(); p.submit(value.length() > 0 ? value : "Submit"); return; }
		if (name == null || type.matches("reset|file")) return;
		if (type.equals("hidden")) { p.hidden(name, value); return; }
		if (type.equals("checkbox")) {
			flush();
			List<String[]> o = new ArrayList<String[]>();
			o.add(new String[] { name, value.length() > 0 ? value : "on", value.length() > 0 ? value : name, a.containsKey("checked") ? "1" : null });
			p.choice(true, false, name, o);
			return;
		}
		if (type.equals("radio")) {
			if (!radios.containsKey(name)) radios.put(name, new ArrayList<String[]>());
			radios.get(name).add(new String[] { name, value, value, a.containsKey("checked") ? "1" : null });
			return;
		}
		int size = 32;
		try { size = Integer.parseInt(a.containsKey("maxlength") ? a.get("maxlength") : a.get("size")); } catch (Exception e) { }
		field(type.equals("password") ? 2 : 1, name, Math.max(size, 32), value);
	}

	private void field(int type, String name, int size, String value) throws IOException {
		flush();
		if (type == 1 && formFields != null) {
			formFields.put(name, "");
			String saved = s.saved(formAction, name);
			if (value.length() == 0 && saved != null) value = saved;
		}
		p.textField(type, name, size, value);
	}

	private void endForm() throws IOException {
		for (Map.Entry<String, List<String[]>> r : radios.entrySet()) p.choice(false, false, r.getKey(), r.getValue());
		radios.clear();
		p.endForm();
		formFields = null;
	}
}
