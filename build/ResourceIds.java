/*
 * Build step, run by the pom after aapt: aapt always gives type 1 to attr, while R.java, which
 * has no attrs, numbers drawable, id and layout from 1. This moves attr last in resources.arsc
 * and every reference of the package in the compiled XML down one type, so that the packaged
 * table agrees with R.java.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResourceIds {

    /**
     * Number of strings in the package's type string pool, which equals the highest type id;
     * table() sets it and move() reads it, so it must be set before any XML is rewritten.
     */
    static int types;

    public static void main(String[] args) throws IOException {
        // Output goes to a .tmp sibling that replaces the archive only once both zip streams are
        // closed.
        Path apk = Path.of(args[0]), moved = Path.of(args[0] + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(moved))) {
            ZipEntry table = zip.getEntry("resources.arsc");
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                // The buffer shares the array written out below, so in-place edits by table() or
                // xml() reach the copied entry.
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals(table.getName())) {
                    table(buffer);
                } else if (entry.getName().endsWith(".xml")) {
                    // An XML entry can come before resources.arsc, so a throwaway copy of the
                    // table is parsed only to set types; the real entry is still rewritten when it
                    // is reached.
                    if (types == 0) {
                        table(ByteBuffer.wrap(zip.getInputStream(table).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
                    }
                    xml(buffer);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs size and CRC before a STORED entry; the edits never change
                // the length.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    copy.setSize(bytes.length);
                    copy.setCompressedSize(bytes.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(bytes);
                out.closeEntry();
            }
        }
        Files.move(moved, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Only package 0x7f ids with a nonzero type move, and package and entry bits stay: with types
     * = 4, 0x7f010005 becomes 0x7f040005 and 0x7f030002 becomes 0x7f020002.
     */
    static int move(int id) {
        int type = id >>> 16 & 0xff;
        if (id >>> 24 != 0x7f || type == 0) {
            return id;
        }
        return id & 0xff00ffff | (type == 1 ? types : type - 1) << 16;
    }

    static void table(ByteBuffer table) {
        // Steps through top-level chunks by each chunk's size, starting after the table header;
        // only package chunks are edited.
        for (int at = table.getShort(2); at < table.limit(); at += table.getInt(at + 4)) {
            if (table.getShort(at) != 0x0200) {
                continue;
            }
            int pool = at + table.getInt(at + 268);
            types = table.getInt(pool + 8);
            int offsets = pool + table.getShort(pool + 2), strings = pool + table.getInt(pool + 20);
            int end = pool + table.getInt(pool + 4);
            // first is the old offset of string 1, which is the byte length of string 0; data gets
            // strings 1..n-1 at its start and string 0 at its tail.
            byte[] data = new byte[end - strings];
            int first = table.getInt(offsets + 4);
            table.get(strings + first, data, 0, end - strings - first);
            // Each later offset moves down one slot and back by first, so string i becomes string
            // i-1.
            for (int i = 1; i < types; i++) {
                table.putInt(offsets + 4 * (i - 1), table.getInt(offsets + 4 * i) - first);
            }
            table.putInt(offsets + 4 * (types - 1), end - strings - first);
            table.get(strings, data, end - strings - first, first);
            table.put(strings, data);
            // Type spec and type chunks hold their type id byte at offset 8, which move() remaps
            // to follow the rotated pool.
            for (int chunk = at + table.getShort(at + 2); chunk < at + table.getInt(at + 4); chunk += table.getInt(chunk + 4)) {
                int kind = table.getShort(chunk);
                if (kind == 0x0201 || kind == 0x0202) {
                    table.put(chunk + 8, (byte) (move(0x7f000000 | table.get(chunk + 8) << 16) >>> 16));
                }
            }
        }
    }

    static void xml(ByteBuffer xml) {
        for (int at = xml.getShort(2); at < xml.limit(); at += xml.getInt(at + 4)) {
            if (xml.getShort(at) != 0x0102) {
                continue;
            }
            int ext = at + xml.getShort(at + 2);
            int size = xml.getShort(ext + 10), count = xml.getShort(ext + 12);
            for (int i = 0, attribute = ext + xml.getShort(ext + 8); i < count; i++, attribute += size) {
                // Byte 15 is the typed value's data type and 16 its data; types 1 and 2, reference
                // and attribute, are the ones that hold resource ids.
                int type = xml.get(attribute + 15);
                if (type == 1 || type == 2) {
                    xml.putInt(attribute + 16, move(xml.getInt(attribute + 16)));
                }
            }
        }
    }
}
