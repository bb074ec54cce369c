/*
 * Stands in for the vendor's proxy server (see Server): writes the page tags (a tag byte, then its fields)
 * in the layout of the asking build, 1.9 (header version 12) or 2.3 (version 20).
 */
package com.weldatec.stub.server;

import java.io.IOException;
import java.util.List;

final class Page {
	final Wire.Out out = new Wire.Out();
	private final boolean build23;
	private boolean formOpen;

	Page(Wire wire) { build23 = wire.version != 12; }

	/** Tag 1; long text goes out in several elements. */
	void text(int style, String text) throws IOException {
		for (int i = 0; i < text.length(); i += 20000) {
			out.writeByte(1);
			out.writeByte(style);
			out.utf(text.substring(i, Math.min(text.length(), i + 20000)));
		}
	}

	void title(String title) throws IOException {
		out.writeByte(5);
		out.utf(title);
	}

	/** Tag 4: a link followed through the server. */
	void link(String text, String url, boolean newline) throws IOException {
		out.writeByte(4);
		out.writeBoolean(false);
		out.utf((newline && build23 ? "\n" : "") + text);
		out.utf(url);
		if (build23) out.writeByte(0);
	}

	/** Tag 2: an attachment of the open message; data is a thumbnail (null = none). */
	void attachment(String name, String target, byte[] data, boolean image) throws IOException {
		out.writeByte(2);
		out.utf(name);
		out.utf(target);
		if (data == null || (!build23 && !image)) {
			out.writeInt(-1);
			return;
		}
		out.bytes(data);
		if (build23) out.writeBoolean(image);
	}

	/** Tag 3: an inline image (PNG bytes), optionally inside a link. */
	void image(byte[] png, String src, String link) throws IOException {
		out.writeByte(3);
		if (build23) out.writeBoolean(false);	// not animated
		out.writeBoolean(false);	// not a banner button
		out.bytes(png);
		out.utf(src);
		out.utf(link == null ? "" : link);
	}

	/** Tag 13: a phone number; the phone dials the tel: address itself. */
	void phone(String label, String url) throws IOException {
		out.writeByte(13);
		out.utf(label);
		out.utf(url);
	}

	/** Tag 14: a media stream the phone's player opens itself. */
	void media(String url) throws IOException {
		out.writeByte(14);
		out.utf(url);
	}

	/** Tag 15: a name the next item can be scrolled to by (#name). */
	void anchor(String name) throws IOException {
		out.writeByte(15);
		out.utf(name);
	}

	void form(String action, boolean post) throws IOException {
		if (formOpen) endForm();
		out.writeByte(10);
		out.utf(action);
		out.writeBoolean(post);
		formOpen = true;
	}

	void endForm() throws IOException {
		if (!formOpen) return;
		out.writeByte(12);
		formOpen = false;
	}

	/** Tag 11 types 1 (text) and 2 (password); 1.9 takes no initial text. */
	void textField(int type, String name, int size, String initial) throws IOException {
		if (!formOpen) return;
		out.writeByte(11);
		out.writeByte(type);
		out.utf(name);
		out.writeInt(size > 0 ? size : 32);
		if (build23) out.utf(initial);
	}

	void submit(String label) throws IOException {
		if (!formOpen) return;
		out.writeByte(11);
		out.writeByte(3);
		if (build23) out.writeBoolean(false);
		out.utf(label);
		out.writeInt(0);
		if (build23) out.utf("");
	}

	void hidden(String name, String value) throws IOException {
		if (!formOpen) return;
		out.writeByte(11);
		out.writeByte(4);
		out.utf(name);
		out.utf(value);
		if (build23) out.utf("");
	}

	/**
	 * A choice: options are {fieldName, value, display, selected ("1")}. 2.3 gets tag 11 type 5/7, or tag 16
	 * for a select list; 1.9 has no choice fields, so the chosen values go as hidden fields.
	 */
	void choice(boolean multiple, boolean selectTag, String name, List<String[]> options) throws IOException {
		if (!formOpen || options.isEmpty()) return;
		if (!build23) {
			boolean any = false;
			for (String[] option : options) {
				if (option[3] != null) {
					hidden(option[0], option[1]);
					any = true;
					if (!multiple) break;
				}
			}
			if (!any && selectTag) hidden(options.get(0)[0], options.get(0)[1]);
			return;
		}
		if (selectTag) {
			out.writeByte(16);
			out.writeInt(options.size());
			out.writeBoolean(multiple);
			out.utf(name);
			for (String[] option : options) {
				out.utf(option[2]);
				out.utf(option[1]);
				out.writeBoolean(option[3] != null);
			}
			return;
		}
		out.writeByte(11);
		out.writeByte(multiple ? 7 : 5);
		out.writeInt(options.size());
		for (String[] option : options) {
			out.utf(option[0]);
			out.utf(option[1]);
			out.utf(option[2]);
			out.writeBoolean(option[3] != null);
		}
		out.utf("");
	}

	byte[] finish() throws IOException {
		endForm();
		return out.toBytes();
	}
}
