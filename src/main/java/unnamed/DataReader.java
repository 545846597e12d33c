package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Whole resource file in memory with a read cursor. Text files hold one record per line: a
 * header, a tab, then the value.
 */
public final class DataReader {

    /** Bytes of the resource. */
    public byte[] data;

    /** Read cursor into data. */
    public int position;

    /** Reads the resource "/name"; mode 1 is a text file, mode 0 binary, both read whole. */
    public DataReader(GameScreen2 owner, String name, int mode) {
        InputStream in = owner.getClass().getResourceAsStream("/" + name);
        byte[] buffer = new byte[4096];
        int length = 0;
        try {
            int n;
            // The buffer doubles as soon as it fills, so every read asks for at least one byte. A
            // read of zero bytes would return 0 and end the loop before the end of the resource.
            while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
                if (length == buffer.length) {
                    byte[] grown = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
        } catch (IOException e) {
            owner.reportError("read failed: " + name);
        }
        // data is trimmed to the bytes actually read. After a failed read it holds whatever
        // arrived before the failure.
        data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        position = 0;
    }

    public int readByte() {
        // The value is signed, -128 to 127; callers that need 0 to 255 mask it.
        return data[position++];
    }

    /** Two bytes, big-endian, as a signed 16-bit value. */
    public int readSignedShort() {
        int high = data[position++];
        int low = data[position++] & 0xff;
        // Example: bytes 0xFF 0x38 give 0xFF38, which reads as -200.
        return (short) ((high << 8) | low);
    }

    /** Moves past the next tab, the end of a record's header. */
    public void skipHeader() {
        while (position < data.length && data[position++] != '\t') {
        }
    }

    /** Moves past the end of the current line. */
    public void skipRecord() {
        while (position < data.length && data[position++] != '\n') {
        }
    }

    /** The rest of the current line, without its line end; the cursor stops at the line end. */
    public String readString() {
        int start = position;
        // Stopping at '\r' as well keeps CRLF endings out of the value. skipRecord then moves past
        // both characters, since it runs to the '\n'.
        while (position < data.length && data[position] != '\n' && data[position] != '\r') {
            position++;
        }
        return new String(data, start, position - start);
    }

    public int readInt() {
        // Only leading and trailing spaces are trimmed; any other text makes parseInt throw.
        return Integer.parseInt(readString().trim());
    }
}
