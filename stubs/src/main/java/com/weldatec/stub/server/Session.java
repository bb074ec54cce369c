/*
 * Stands in for the vendor's proxy server (see Server): what the proxy keeps per session id (the
 * X-PICOSID header) - cookies by domain, basic-auth logins by realm, saved form data by form URL - kept
 * in <store>/.sessions/<id>.ser, and the request types that list, show, change and delete them.
 */
package com.weldatec.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	final TreeMap<String, TreeMap<String, String>> cookies = new TreeMap<String, TreeMap<String, String>>();
	final TreeMap<String, String[]> logins = new TreeMap<String, String[]>();	// realm -> host, user, password
	final TreeMap<String, TreeMap<String, String>> forms = new TreeMap<String, TreeMap<String, String>>();
	/** Form action URL -> names of its text fields, as last sent to the client. */
	final HashMap<String, TreeMap<String, String>> shownForms = new HashMap<String, TreeMap<String, String>>();

	static Session load(File f) {
		if (f.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				return (Session) in.readObject();
			} catch (Exception e) {
				// unreadable: start afresh
			}
		}
		return new Session();
	}

	void save(File f) throws IOException {
		f.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(this);
		}
	}

	/** Keeps the submitted values of the text fields of a form the client was shown. */
	void saveForm(String action, Map<String, String> values) {
		TreeMap<String, String> fields = shownForms.get(action);
		if (fields == null) return;
		TreeMap<String, String> saved = forms.get(action);
		if (saved == null) forms.put(action, saved = new TreeMap<String, String>());
		for (String n : fields.keySet()) if (values.containsKey(n) && values.get(n).length() > 0) saved.put(n, values.get(n));
		if (saved.isEmpty()) forms.remove(action);
	}

	String saved(String action, String field) {
		TreeMap<String, String> saved = forms.get(action);
		return saved == null ? null : saved.get(field);
	}

	/** Request types 13-16, 19-21 and 24-28. */
	void handle(Wire w, Wire.Out o) throws IOException {
		switch (w.type) {
		case 13:
			for (String d : cookies.keySet()) o.utf(d);
			break;
		case 14: {
			TreeMap<String, String> c = cookies.get(w.s());
			if (c != null) for (String n : c.keySet()) o.utf(n);
			break;
		}
		case 15: {
			TreeMap<String, String> c = cookies.get(w.s());
			String name = w.s();
			if (c != null && c.containsKey(name)) { o.utf(name); o.utf(c.get(name)); }
			break;
		}
		case 16: {
			int mode = w.i();
			boolean ok = true;
			if (mode == 1) {
				TreeMap<String, String> c = cookies.get(w.s());
				ok = c != null && c.remove(w.s()) != null;
				cookies.values().removeIf(Map::isEmpty);
			} else if (mode == 2) ok = cookies.remove(w.s()) != null;
			else cookies.clear();
			o.writeBoolean(ok);
			break;
		}
		case 19:
			for (String r : logins.keySet()) o.utf(r);
			break;
		case 20: {
			String r = w.s();
			String[] l = logins.get(r);
			if (l != null) { o.utf(r); o.utf(l[1]); o.utf(l[2]); }
			break;
		}
		case 21:
			if (w.i() == 2) o.writeBoolean(logins.remove(w.s()) != null);
			else { logins.clear(); o.writeBoolean(true); }
			break;
		case 24:
			for (String u : forms.keySet()) o.utf(u);
			break;
		case 25: {
			TreeMap<String, String> f = forms.get(w.s());
			if (f != null) for (String n : f.keySet()) o.utf(n);
			break;
		}
		case 26: {
			String v = saved(w.s(), w.s());
			o.utf(v == null ? "" : v);
			break;
		}
		case 27: {
			TreeMap<String, String> f = forms.get(w.s());
			String n = w.s(), v = w.s();
			if (f != null && f.containsKey(n)) f.put(n, v);
			o.writeBoolean(f != null && f.containsKey(n));
			break;
		}
		case 28: {
			int action = w.i();
			boolean ok;
			if (action == 2) { forms.clear(); ok = true; }
			else if (action == 1 || action == 4) ok = forms.remove(w.s()) != null;
			else {
				TreeMap<String, String> f = forms.get(w.s());
				ok = f != null && f.remove(w.s()) != null;
				forms.values().removeIf(Map::isEmpty);
			}
			o.writeBoolean(ok);
			break;
		}
		default:
			break;
		}
	}
}
