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
	final DataInputStream input;
	final int version;
	final String sessionId;
	final int width;
	final boolean images;
	final byte quality;
	final byte type;

	Wire(byte[] body) throws IOException {
		input = new DataInputStream(new ByteArrayInputStream(body));
		version = input.readInt();
		input.readInt();
		input.readInt();
		sessionId = input.readUTF();
		for (int i = 0; i < 5; i++) input.readUTF();	// platform, profiles, configuration, locale, encoding
		input.readBoolean();
		input.readInt();
		width = input.readInt();
		input.readInt();
		for (int i = 0; i < 3; i++) {
			if (version == 12) input.readUTF();
			else input.readInt();
		}
		images = input.readBoolean();
		quality = input.readByte();
		type = input.readByte();
		for (int i = input.readInt(); i > 0; i--) input.readUTF();	// content types
		if (version == 12) {
			for (int i = 0; i < 4; i++) input.readUTF();
		} else {
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readInt();
			input.readInt();
			for (int i = 0; i < 5; i++) input.readBoolean();
			input.readInt();
			input.readInt();
			input.readInt();
		}
	}

	String readString() throws IOException { return input.readUTF(); }
	int readInt() throws IOException { return input.readInt(); }
	boolean readBoolean() throws IOException { return input.readBoolean(); }
	byte readByte() throws IOException { return input.readByte(); }
	long readLong() throws IOException { return input.readLong(); }

	/** The account block of request bodies (protocol 2 and 3 = IMAP, which adds a start folder). */
	static final class Account {
		int index, port, pageSize, preview;
		byte protocol;
		String address, host, password, startFolder = "", user;
	}

	Account readAccount() throws IOException {
		Account account = new Account();
		account.index = readInt();
		account.address = readString();
		account.protocol = readByte();
		account.host = readString();
		account.port = readInt();
		account.password = readString();
		if (account.protocol == 2 || account.protocol == 3) {
			account.startFolder = readString();
			readByte();
		}
		readByte();	// spam filter
		account.pageSize = readInt();
		account.preview = readInt();
		account.user = readString();
		return account;
	}

	/** Reply payload: DataOutputStream writing into memory; strings are cut to what writeUTF takes. */
	static final class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }

		void utf(String text) throws IOException {
			if (text == null) text = "";
			writeUTF(text.length() > 20000 ? text.substring(0, 20000) : text);
		}

		void bytes(byte[] data) throws IOException {
			writeInt(data.length);
			write(data);
		}

		byte[] toBytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}
}
