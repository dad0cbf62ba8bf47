package eu.evmenia.ipcamviewer.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads an MJPEG stream one JPEG frame per call, using mark and reset to rescan the part-header.
 */
public class MJPEGCameraStream extends DataInputStream {
    private static final int HEADER_MAX_LENGTH = 100;
    /**
     * Upper bound for one header plus frame, 4,000,100 bytes. It is both the buffer size and the
     * mark limit.
     */
    private static final int FRAME_MAX_LENGTH = 4000000 + HEADER_MAX_LENGTH;
    private int contentLength;
    private Bitmap bitmap;
    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 }; // Start Of Image
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 }; // End of File
    private final String CONTENT_LENGTH = "Content-Length";

    public MJPEGCameraStream(InputStream in) {
        // The buffer must hold a whole frame, so reset() can rewind after scanning up to
        // FRAME_MAX_LENGTH bytes.
        super( new BufferedInputStream(in, FRAME_MAX_LENGTH) );
        contentLength = -1;
        bitmap = null;
    }

    // Returns the number of bytes read up to and including the end of the sequence, or -1 if not found
    private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException
    {
        int seqIndex = 0;
        byte c;
        for(int i=0; i < FRAME_MAX_LENGTH; i++) {
            // At end of stream this throws EOFException rather than returning -1.
            c = (byte) in.readUnsignedByte();
            if(sequence[seqIndex] == c)
                seqIndex++;
            else
                seqIndex = 0;

            // Counts the bytes consumed. For two header bytes then FF D8, the match ends at i = 3
            // and 4 is returned.
            if(seqIndex == sequence.length)
                return i + 1;
        }
        return -1;
    }

    // Returns the number of bytes preceding the sequence, or -1 if not found
    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException
    {
        // The stream is left past the marker. With 4 bytes consumed, 2 preceded the marker.
        int endIndex = getEndOfSequence(in, sequence);
        if(endIndex < 0)
            return -1;
        else
            return (endIndex - sequence.length);
    }

    private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException
    {
        Properties props = new Properties();
        // Properties splits "Content-Length: 1234" at the colon. Without that header, getProperty
        // gives null and parseInt(null) throws NumberFormatException, which makes the caller fall
        // back to the end-marker scan.
        props.load(new ByteArrayInputStream(headerBytes));
        int length = Integer.parseInt(props.getProperty(CONTENT_LENGTH));
        // Bounds the frame array that is allocated from this value.
        if (length < 0 || length > FRAME_MAX_LENGTH)
            throw new NumberFormatException("Content-Length out of range: " + length);
        return length;
    }

    public Bitmap readMjpegFrame() throws Exception
    {
        // Cleared so that a failed read returns null, not the previous frame.
        bitmap = null;
        try {
            // Marks before the header so both rewinds below return to this point.
            mark(FRAME_MAX_LENGTH);
                // Find and read the Start Of Image
                int soiIndex = getStartOfSequence(this, SOI_MARKER);
                if (soiIndex >= 0) {
                    reset();
                    // Load the data into a byte array
                    byte[] header = new byte[soiIndex];
                    readFully(header);
                    // First, try to read the content length
                    try {
                        contentLength = parseContentLength(header);
                    } catch (NumberFormatException nfe) {
                        // If it fails we need to find the position of the End Of File marker, which may be a bit slower,
                        // but will work-out on devices that do not have Content-Length header inside the MJPEG stream
                        contentLength = getEndOfSequence(this, EOF_MARKER);
                    }
                    // Load the data into a byte array
                    reset();
                    // reset() rewound to the mark, so the header is skipped again before the frame
                    // bytes are read.
                    byte[] frameData = new byte[contentLength];
                    // Skip the header
                    skipBytes(soiIndex);
                    readFully(frameData);

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inMutable = true;

                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, opt);
                }
        } catch(Exception ignored) { }

        // Null when no SOI was found or any step threw, because all exceptions are caught above.
        return bitmap;
    }
}
