/*
 * Loads 157 strings, indexed 0 to 156, at construction from /lang/strings.txt, one per line. The
 * file is read in 1024-byte chunks, with each byte taken as one character.
 */
package unnamed;

import java.io.InputStream;

public final class StringTable {
    
    private String[] strings;
    
    private static StringTable instance = new StringTable();
    
    private StringTable() {
        strings = new String[157];
        try {
            InputStream is = getClass().getResourceAsStream("/lang/strings.txt");
            byte[] buf = new byte[1024];
            int offset = 0;
            int len = 0;
            for (int idx = 0; idx < strings.length; idx++) {
                StringBuffer sb = new StringBuffer();
                while (true) {
                    if (offset == len) {
                        len = is.read(buf);
                        offset = 0;
                    }
                    char ch = (char) buf[offset++];
                    // Control characters are dropped and only a newline ends an entry, so a
                    // carriage return before it is removed.
                    if (ch < 0x20) {
                        if ('\n' == ch) {
                            String s = sb.toString();
                            // A line starting with NULL stores null in place of text.
                            if (s.startsWith("NULL")) {
                                s = null;
                            }
                            strings[idx] = s;
                            break;
                        }
                    } else {
                        sb.append(ch);
                    }
                }
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static StringTable getInstance() {
        return instance;
    }
    
    public String getString(int index) {
        return strings[index];
    }
}
