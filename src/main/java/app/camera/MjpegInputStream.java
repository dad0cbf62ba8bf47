/*
 * Splits a stream of header-prefixed frames into single frames and decodes each one to a mutable
 * Bitmap. readFrame first marks the buffered position and scans for the start marker to learn the
 * header length. It then rewinds, reads the header and takes its Content-Length, rewinds again,
 * skips the header and reads the frame bytes for decoding. The rewinds depend on the buffer being
 * as large as the frame cap, so both scans stay inside the marked region.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

	public final byte[] SOI_MARKER = { (byte)0xFF, (byte)0xD8 };
	public final byte[] EOF_MARKER = { (byte)0xFF, (byte)0xD9 };
	private final static int FRAME_MAX_LENGTH = 4000100;

	public int mContentLength = -1;

	public MjpegInputStream(InputStream source) {
		super(new BufferedInputStream(source, FRAME_MAX_LENGTH));
	}

	/**
	 * Consumes bytes until the whole sequence has been read and returns how many were consumed,
	 * the marker included; for example, two header bytes followed by the two marker bytes give 4.
	 * It returns -1 after FRAME_MAX_LENGTH bytes without a match.
	 */
	public final int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int seqIndex = 0;
		for(int c = 0; c < FRAME_MAX_LENGTH; c++ ) {
			byte one = (byte) in.readUnsignedByte();
			if(one == sequence[seqIndex]) {
				seqIndex++;
				if(seqIndex == sequence.length) return c + 1;
			} else seqIndex = (one == sequence[0]) ? 1 : 0;
		}
		return -1;
	}
	public final int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int end = getEndOfSequence(in, sequence);
		return end < 0 ? -1 : end - sequence.length;
	}
	public final int parseContentLength(byte[] headerBytes) throws IOException {

		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty("Content-Length"));
	}

	public Bitmap frame = null;
	public Bitmap readFrame() {
		this.frame = null;
		try {
			mark(FRAME_MAX_LENGTH);
			int headerLen = getStartOfSequence(this, SOI_MARKER);
			if(headerLen >= 0 ) {

				reset();
				byte[] header = new byte[headerLen];
				readFully(header);
				int contentLength;
				try {

					contentLength = parseContentLength(header);

				} catch (NumberFormatException nfe) {

					contentLength = -1;

				}
				if (contentLength < 0 || contentLength > FRAME_MAX_LENGTH) {

					// Without a usable Content-Length header, scan for the end-of-image marker
					contentLength = getEndOfSequence(this, EOF_MARKER);

				}
				mContentLength = contentLength;
				if (mContentLength < 0) {
					return this.frame;
				}
				// Rewinds to the mark and skips the header, so the read starts at the start
				// marker; in the fallback case the length is counted from there and includes both
				// markers.
				reset();
				byte[] frameData = new byte[mContentLength];
				skipBytes(headerLen);
				readFully(frameData);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				this.frame = BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, options);
			}
		} catch (Exception ignored) {}
		return this.frame;
	}
}
