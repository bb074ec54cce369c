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

	static Session load(File file) {
		if (file.isFile()) {
			try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
				return (Session) input.readObject();
			} catch (Exception e) {
				// unreadable: start afresh
			}
		}
		return new Session();
	}

	void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		}
	}

	/** Keeps the submitted values of the text fields of a form the client was shown. */
	void saveForm(String action, Map<String, String> values) {
		TreeMap<String, String> fields = shownForms.get(action);
		if (fields == null) return;
		TreeMap<String, String> saved = forms.get(action);
		if (saved == null) forms.put(action, saved = new TreeMap<String, String>());
		for (String name : fields.keySet()) if (values.containsKey(name) && values.get(name).length() > 0) saved.put(name, values.get(name));
		if (saved.isEmpty()) forms.remove(action);
	}

	String saved(String action, String field) {
		TreeMap<String, String> saved = forms.get(action);
		return saved == null ? null : saved.get(field);
	}

	/** Request types 13-16, 19-21 and 24-28. */
	void handle(Wire wire, Wire.Out out) throws IOException {
		switch (wire.type) {
		case 13:
			for (String domain : cookies.keySet()) out.utf(domain);
			break;
		case 14: {
			TreeMap<String, String> domainCookies = cookies.get(wire.readString());
			if (domainCookies != null) for (String name : domainCookies.keySet()) out.utf(name);
			break;
		}
		case 15: {
			TreeMap<String, String> domainCookies = cookies.get(wire.readString());
			String name = wire.readString();
			if (domainCookies != null && domainCookies.containsKey(name)) {
				out.utf(name);
				out.utf(domainCookies.get(name));
			}
			break;
		}
		case 16: {
			int mode = wire.readInt();
			boolean done = true;
			if (mode == 1) {
				TreeMap<String, String> domainCookies = cookies.get(wire.readString());
				done = domainCookies != null && domainCookies.remove(wire.readString()) != null;
				cookies.values().removeIf(Map::isEmpty);
			} else if (mode == 2) done = cookies.remove(wire.readString()) != null;
			else cookies.clear();
			out.writeBoolean(done);
			break;
		}
		case 19:
			for (String realm : logins.keySet()) out.utf(realm);
			break;
		case 20: {
			String realm = wire.readString();
			String[] login = logins.get(realm);
			if (login != null) {
				out.utf(realm);
				out.utf(login[1]);
				out.utf(login[2]);
			}
			break;
		}
		case 21:
			if (wire.readInt() == 2) out.writeBoolean(logins.remove(wire.readString()) != null);
			else {
				logins.clear();
				out.writeBoolean(true);
			}
			break;
		case 24:
			for (String action : forms.keySet()) out.utf(action);
			break;
		case 25: {
			TreeMap<String, String> form = forms.get(wire.readString());
			if (form != null) for (String name : form.keySet()) out.utf(name);
			break;
		}
		case 26: {
			String value = saved(wire.readString(), wire.readString());
			out.utf(value == null ? "" : value);
			break;
		}
		case 27: {
			TreeMap<String, String> form = forms.get(wire.readString());
			String name = wire.readString(), value = wire.readString();
			if (form != null && form.containsKey(name)) form.put(name, value);
			out.writeBoolean(form != null && form.containsKey(name));
			break;
		}
		case 28: {
			int action = wire.readInt();
			boolean done;
			if (action == 2) {
				forms.clear();
				done = true;
			} else if (action == 1 || action == 4) done = forms.remove(wire.readString()) != null;
			else {
				TreeMap<String, String> form = forms.get(wire.readString());
				done = form != null && form.remove(wire.readString()) != null;
				forms.values().removeIf(Map::isEmpty);
			}
			out.writeBoolean(done);
			break;
		}
		default:
			break;
		}
	}
}
