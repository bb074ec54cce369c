/*
 * Stands in for the vendor's proxy server (see Server): the binary request header both client builds
 * send (version 12 = build 1.9, 20 = build 2.3), the account and message references in request bodies,
 * and the reply writer.
 */
package com.weldatec.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Wire {
	final DataInputStream in;
	final int ver;
	final String sid;
	final int width;
	final boolean images;
	final byte quality;
	final byte type;

	Wire(byte[] body) throws IOException {
		in = new DataInputStream(new ByteArrayInputStream(body));
		ver = in.readInt();
		in.readInt();
		in.readInt();
		sid = in.readUTF();
		for (int i = 0; i < 5; i++) in.readUTF();	// platform, profiles, configuration, locale, encoding
		in.readBoolean();
		in.readInt();
		width = in.readInt();
		in.readInt();
		for (int i = 0; i < 3; i++) { if (ver == 12) in.readUTF(); else in.readInt(); }
		images = in.readBoolean();
		quality = in.readByte();
		type = in.readByte();
		for (int i = in.readInt(); i > 0; i--) in.readUTF();	// content types
		if (ver == 12) {
			for (int i = 0; i < 4; i++) in.readUTF();
		} else {
			in.readUTF(); in.readUTF(); in.readUTF(); in.readInt(); in.readInt();
			for (int i = 0; i < 5; i++) in.readBoolean();
			in.readInt(); in.readInt(); in.readInt();
		}
	}

	String s() throws IOException { return in.readUTF(); }
	int i() throws IOException { return in.readInt(); }
	boolean b() throws IOException { return in.readBoolean(); }
	byte y() throws IOException { return in.readByte(); }
	long l() throws IOException { return in.readLong(); }

	/** Account block (protocol.md 2.1). */
	static final class Acc {
		int index, port, pageSize, preview;
		byte protocol;
		String address, host, password, startFolder = "", user;
	}

	Acc acc() throws IOException {
		Acc a = new Acc();
		a.index = i();
		a.address = s();
		a.protocol = y();
		a.host = s();
		a.port = i();
		a.password = s();
		if (a.protocol == 2 || a.protocol == 3) {
			a.startFolder = s();
			y();
		}
		y();	// spam filter
		a.pageSize = i();
		a.preview = i();
		a.user = s();
		return a;
	}

	/** Reply payload: DataOutputStream writing into memory; strings are cut to what writeUTF takes. */
	static final class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }

		void utf(String s) throws IOException {
			if (s == null) s = "";
			writeUTF(s.length() > 20000 ? s.substring(0, 20000) : s);
		}

		void bytes(byte[] b) throws IOException {
			writeInt(b.length);
			write(b);
		}

		byte[] toBytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}
}
