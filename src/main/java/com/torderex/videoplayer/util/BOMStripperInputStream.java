package com.torderex.videoplayer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Passes a stream through with a leading UTF-8 byte-order mark dropped; any other start is
 * passed through unchanged.
 */
public class BOMStripperInputStream extends PushbackInputStream {
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	public BOMStripperInputStream(InputStream in) throws IOException {
		// Three bytes of pushback room, so everything read ahead can be put back.
		super(in, UTF8_BOM.length);
		byte[] start = new byte[UTF8_BOM.length];
		int read = 0;
		int n;
		// read may return fewer bytes than asked, so this loops until three bytes or the end of
		// the stream.
		while (read < start.length && (n = in.read(start, read, start.length - read)) != -1) {
			read += n;
		}
		// A start shorter than three bytes is not a BOM. Its bytes are pushed back, so a two-byte
		// stream reads unchanged.
		boolean is_bom = read == UTF8_BOM.length;
		for (int i = 0; is_bom && i < read; i++) {
			is_bom = start[i] == UTF8_BOM[i];
		}
		if (!is_bom && read > 0) {
			unread(start, 0, read);
		}
	}
}
