/*
 * Keeps a 16-byte options block and a ten-entry high-score table in record stores, through one
 * shared instance. load reads record 1 of the options store into data, or writes the current
 * defaults through save when the store is empty or cannot be opened. High scores are stored as one
 * text record in which each entry is a four-character score followed by a name padded to eight
 * characters. saveHighScores builds that record with formatScore and padRight, and loadHighScores
 * parses it back by fixed offsets.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class OptionsStore {

    private static OptionsStore instance = new OptionsStore();

    public byte[] data = new byte[16];

    private OptionsStore() {
        for (int i = 0; i < 4 * 4; i++) {
            data[i] = 0;
        }

        // Options - set the first byte of each group of four to 1
        data[0] = 1;
        data[4] = 1;
        data[8] = 1;
        data[12] = 1;
    }

    public static OptionsStore getInstance() {
        return instance;
    }

    public void load() {
        try {
            // open options record store or create empty one
            RecordStore rs = RecordStore.openRecordStore("options", true);
            if (0 != rs.getNumRecords()) {
                try {
                    // Replaces the whole array with the stored record. If the read fails, the
                    // defaults set by the constructor stay in place.
                    data = rs.getRecord(1);
                } catch (Exception _e) {
                }
                rs.closeRecordStore();
            } else {
                rs.closeRecordStore();
                // An empty store gets the defaults written, so record 1 exists for later reads and
                // setRecord calls.
                save();
            }
        } catch (RecordStoreException e) {
            save();
        }
    }

    public void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("options", true);
            if (0 != rs.getNumRecords()) {
                // Only record 1 is ever used. On an empty store, addRecord creates it.
                rs.setRecord(1, data, 0, 16);
            } else {
                rs.addRecord(data, 0, 16);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                rs.closeRecordStore();
            } catch (Exception _e) {
            }
        }
    }

    public void loadHighScores(String[] playerName, int[] playerScore) {
        try {
            // open highscore record store or create empty one
            RecordStore rs = RecordStore.openRecordStore("hiscores", true);
            if (0 != rs.getNumRecords()) {
                byte buf[] = rs.getRecord(1);
                String s = new String(buf);
                // parse high scores: 4-char score followed by 8-char name, 10 entries
                int offset = 0;
                // Each entry takes 12 characters, so entry i starts at offset 12*i. For example,
                // the third entry reads its score from characters 24 to 27 and its name from 28 to
                // 35.
                for (int i = 0; i < 10; i++) {
                    playerScore[i] = Integer.parseInt(s.substring(offset,
                            offset + 4));
                    offset += 4;
                    playerName[i] = s.substring(offset, offset + 8);
                    offset += 8;
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException _e) {
        }
    }

    public void saveHighScores(String[] playerName, int[] playerScore) {
        String s = "";
        for (int i = 0; i < 10; i++) {
            // score (4 chars)
            s += formatScore(playerScore[i], 4);
            // player name (8 chars)
            s += padRight(playerName[i], 8);
        }
        byte buf[] = s.getBytes();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hiscores", true);
            if (0 != rs.getNumRecords()) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                rs.closeRecordStore();
            } catch (Exception _e) {
            }
        }
    }

    private String padRight(String s, int length) {
        if (null == s) {
            // A null name becomes blanks of the full width, which keeps later entries at their
            // fixed offsets.
            return padRight(" ", length);
        }
        String res = s;
        while (res.length() < length) {
            res += " ";
        }
        return res;
    }

    private String formatScore(int val, int digits) {
        String res = "";
        int div = 10000;
        // The loop tries divisors 10000 down to 10 and emits the digit for place i only when
        // digits >= i. With digits 4 and val 57 it skips the 10000s place and emits 0, 0 and 5,
        // and the line after the loop adds 7, giving "0057".
        for (int i = 5; div > 1; i--) {
            if (digits >= i) {
                res += String.valueOf((char) ('0' + (val / div) % 10));
            }
            div = div / 10;
        }
        res += (val % 10);
        return res;
    }

}
