/*
 * Takes the family name (name ID 1) out of a TrueType font file by reading the table directory,
 * finding the table tagged "name", and scanning that table's records. parse clears the name first
 * and then hands over to readNameTable. Any exception while reading, including a truncated or
 * missing file, ends with the name empty.
 */
package com.ixvodor.wewinprinter_utils;

import java.io.RandomAccessFile;
import java.nio.charset.Charset;

//TrueType字体文件属性解析：从name表读取字体名称
public class ixvodorPrinterTTFAttributesParser {
    //字体名称（name表中的字体族名，ID 1），未解析到时为空
    private String fontName = "";

    public String getFontName() {
        return fontName;
    }

    /**
     * Reads the family name from the font's name table. A missing or unreadable file only leaves
     * the name empty.
     */
    public void parse(String fontPath) {
        fontName = "";
        try (RandomAccessFile file = new RandomAccessFile(fontPath, "r")) {
            // Offset 4 of the font header holds the table count, after the 4-byte version.
            file.seek(4);
            int numTables = file.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                // Directory records start at byte 12 and are 16 bytes each: tag, checksum, offset,
                // length.
                file.seek(12 + i * 16);
                byte[] tag = new byte[4];
                file.readFully(tag);
                file.readInt();
                int offset = file.readInt();
                // ISO-8859-1 maps each tag byte to one char, so the four bytes compare directly
                // with "name".
                if ("name".equals(new String(tag, "ISO-8859-1"))) {
                    readNameTable(file, offset);
                    return;
                }
            }
        } catch (Exception e) {
            // A record that reads fine followed by one that throws still ends empty, because this
            // resets a name readNameTable may already have set.
            fontName = "";
        }
    }

    private void readNameTable(RandomAccessFile file, int tableOffset) throws Exception {
        // The name table header is format, count and string storage offset, and the storage offset
        // is relative to the table start.
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        int storageOffset = tableOffset + file.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // Name records start 6 bytes into the table and are 12 bytes each: platform, encoding,
            // language, name ID, length, offset.
            file.seek(tableOffset + 6 + i * 12);
            int platformId = file.readUnsignedShort();
            file.readUnsignedShort();
            file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            // Only family-name records on the Macintosh (1) or Windows (3) platform are read;
            // language is not filtered.
            if (nameId != 1 || (platformId != 1 && platformId != 3)) {
                continue;
            }
            byte[] data = new byte[length];
            file.seek(storageOffset + offset);
            file.readFully(data);
            //Windows平台为UTF-16BE，Macintosh平台为单字节编码
            fontName = new String(data, Charset.forName(platformId == 3 ? "UTF-16BE" : "ISO-8859-1"));
            // A Windows record ends the search at once, but a Macintosh one is only kept until a
            // later match overwrites it, so Windows wins over Macintosh and the last Macintosh
            // record wins over earlier ones.
            if (platformId == 3) {
                return;
            }
        }
    }
}
