package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Score table of one difficulty and the name entry for it, kept in a record store: record 1
 * holds the settings, record 2 the table.
 */
public final class ScoreTable {

    private static final int SETTINGS_RECORD = 1;
    private static final int TABLE_RECORD = 2;
    private static final int NAME_LENGTH = 6;

    /** Music setting: 0 = off, 1 = on. */
    public int soundState;

    /** Score to be placed by startEntry and confirm. */
    public int entryScore;

    private String storeName;
    private String[] names;
    private int[] scores;
    private char[] entry;
    private int cursor;
    private int place;

    /** A table of count entries, read back from the store; unset entries have defaultName. */
    public ScoreTable(int count, String storeName, String defaultName) {
        this.storeName = storeName;
        soundState = 1;
        names = new String[count];
        scores = new int[count];
        entry = new char[NAME_LENGTH];
        for (int i = 0; i < count; i++) {
            names[i] = defaultName;
        }
        byte[] table = readRecord(TABLE_RECORD);
        if (table != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
            try {
                for (int i = 0; i < count; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Reads the stored settings. */
    public void loadSettings() {
        byte[] settings = readRecord(SETTINGS_RECORD);
        if (settings != null && settings.length > 0) {
            // Only the first byte is used; any further bytes are ignored.
            soundState = settings[0];
        }
    }

    /** Writes the settings back to the store. */
    public void saveSettings() {
        writeRecord(SETTINGS_RECORD, new byte[] {(byte) soundState});
    }

    /** True when entryScore earns a place in the table; the name entry then starts. */
    public boolean startEntry() {
        // The place is the first entry with a strictly lower score, so a tie ranks below the score
        // already in the table. When the method returns false, place equals scores.length.
        for (place = 0; place < scores.length; place++) {
            if (entryScore > scores[place]) {
                // Every new entry starts as six 'A's, with the cursor on the first letter.
                for (int i = 0; i < NAME_LENGTH; i++) {
                    entry[i] = 'A';
                }
                cursor = 0;
                return true;
            }
        }
        return false;
    }

    public void stepUp() {
        // Letters wrap from 'Z' to 'A', and stepDown wraps the other way.
        entry[cursor] = entry[cursor] == 'Z' ? 'A' : (char) (entry[cursor] + 1);
    }

    public void stepDown() {
        entry[cursor] = entry[cursor] == 'A' ? 'Z' : (char) (entry[cursor] - 1);
    }

    public void stepLeft() {
        // Adding NAME_LENGTH - 1 instead of subtracting 1 keeps the value non-negative; 0 goes to
        // 5.
        cursor = (cursor + NAME_LENGTH - 1) % NAME_LENGTH;
    }

    public void stepRight() {
        cursor = (cursor + 1) % NAME_LENGTH;
    }

    /** Puts the entered name and entryScore into their place, drops the lowest and saves. */
    public void confirm() {
        // Call this only after startEntry has returned true; otherwise place is past the end of
        // the table. Copying from the bottom up moves each entry before it is overwritten, and the
        // last entry is dropped.
        for (int i = scores.length - 1; i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = new String(entry);
        scores[place] = entryScore;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < scores.length; i++) {
                // Each entry is written as a UTF name followed by an int, the same order the
                // constructor reads.
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
        } catch (IOException e) {
        }
        writeRecord(TABLE_RECORD, bytes.toByteArray());
    }

    /** The name being entered, in the Graphics' own font, with the cursor's letter framed. */
    public void drawEntry(Graphics g, int x, int y, int letters, int spacing) {
        g.setColor(0xffffff);
        for (int i = 0; i < letters; i++) {
            // letters must not exceed NAME_LENGTH.
            g.drawChar(entry[i], x + i * spacing, y, Graphics.TOP | Graphics.LEFT);
            if (i == cursor) {
                // The frame starts 2 pixels left of and above the letter.
                g.drawRect(x + i * spacing - 2, y - 2, spacing - 4, g.getFont().getHeight() + 3);
            }
        }
    }

    /** The table, one row per place: place, name and score. */
    public void drawTable(FontRenderer font, Graphics g, int y, int spacing) {
        for (int i = 0; i < scores.length; i++) {
            font.drawString(40, y, Integer.toString(i + 1), g);
            font.drawString(64, y, names[i], g);
            String score = Integer.toString(scores[i]);
            // Scores are right-aligned so that they end at x 200.
            font.drawString(200 - font.stringWidth(score), y, score, g);
            y += spacing;
        }
    }

    private byte[] readRecord(int id) {
        try {
            // Passing false means reading never creates the store; a missing store or record
            // returns null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                return store.getRecord(id);
            } finally {
                // The store is closed even when getRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds empty records up to id when the store is new, then sets record id. */
    private void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Record ids in a new store start at 1. Adding empty records until the next id passes
            // id makes setRecord find its record. In a new store, writing record 2 first adds
            // records 1 and 2.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
