/*
 * Build step after Debian's aapt (version 1): aapt always gives the first resource type id to
 * "attr", so this app's drawables come out as 0x7f02xxxx and its mipmaps as 0x7f03xxxx, while
 * R.java names them 0x7f01xxxx and 0x7f02xxxx. This renumbers the types inside the packaged
 * resources.arsc (type string pool, typeSpec and type chunks) and the references in the binary
 * AndroidManifest.xml, so the table matches R.java. Usage: java build/ResourceIds.java FILE.ap_
 */
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Works on a whole .ap_ held in memory. The resources.arsc table is read at fixed offsets of the
 * Android binary resource format, rebuilt, and written back with the patched manifest.
 */
public class ResourceIds {
    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[0]);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            // Entries keep their read order, so the rewritten archive lists them as before.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        String[] names = typeNames(entries.get("resources.arsc"));
        // New order: every type but attr keeps its relative order and moves one id down; attr goes last.
        List<String> order = new ArrayList<>(Arrays.asList(names));
        // If attr is not the first type, the method returns before anything is written, so the
        // archive stays as it was.
        if (!order.get(0).equals("attr")) return;
        order.remove(0); order.add("attr");
        int[] map = new int[names.length + 1];
        // map is indexed by the old 1-based type id and holds the new id; index 0 stays 0. With
        // names attr, drawable, mipmap, the order becomes drawable, mipmap, attr, so map[1]=3,
        // map[2]=1 and map[3]=2.
        for (int i = 0; i < names.length; i++) map[i + 1] = order.indexOf(names[i]) + 1;
        entries.put("resources.arsc", renumber(entries.get("resources.arsc"), order, map));
        entries.put("AndroidManifest.xml", references(entries.get("AndroidManifest.xml"), map));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry z = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32(); crc.update(e.getValue());
                // Every entry is written STORED, and ZipOutputStream needs the size and CRC of a
                // STORED entry set before putNextEntry.
                z.setMethod(ZipEntry.STORED); z.setSize(e.getValue().length); z.setCrc(crc.getValue());
                out.putNextEntry(z); out.write(e.getValue()); out.closeEntry();
            }
        }
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    /**
     * Starts after the table header, at its header size, and skips chunk by chunk using the size
     * at offset 4 until it reaches type 0x200, the first package chunk.
     */
    static int packageStart(ByteBuffer d) {
        int o = d.getShort(2);
        while (d.getShort(o) != 0x200) o += d.getInt(o + 4);
        return o;
    }

    static String[] typeNames(byte[] arsc) {
        ByteBuffer d = le(arsc);
        // Offset 268 of the package header holds the type string pool's offset from the package
        // start, and 276 holds the key pool's offset.
        int p = packageStart(d), pool = p + d.getInt(p + 268);
        // In the pool header, offset 8 is the string count and offset 20 is where string data
        // starts. The per-string offset table begins at 28.
        int count = d.getInt(pool + 8), start = pool + d.getInt(pool + 20);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            int s = start + d.getInt(pool + 28 + 4 * i);
            s += (arsc[s] & 0x80) != 0 ? 2 : 1; // UTF-16 length
            int len = arsc[s] & 0x7f; s += (arsc[s] & 0x80) != 0 ? 2 : 1; // UTF-8 length (short names)
            out[i] = new String(arsc, s, len, StandardCharsets.UTF_8);
        }
        return out;
    }

    /**
     * Builds a UTF-8 pool with no styles. Both lengths use the one-byte form, so each name must be
     * ASCII and under 128 bytes for the counts to hold.
     */
    static byte[] pool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < offsets.length; i++) {
            byte[] s = strings.get(i).getBytes(StandardCharsets.UTF_8);
            offsets[i] = data.size();
            data.write(s.length); data.write(s.length); data.write(s, 0, s.length); data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        int start = 28 + 4 * offsets.length;
        ByteBuffer b = ByteBuffer.allocate(start + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        // Type 1 (string pool), header size 28, total size, count, zero styles, flag 0x100
        // (UTF-8), strings start, styles start 0.
        b.putShort((short) 1).putShort((short) 28).putInt(b.capacity())
                .putInt(offsets.length).putInt(0).putInt(0x100).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        b.put(data.toByteArray());
        return b.array();
    }

    static byte[] renumber(byte[] arsc, List<String> order, int[] map) throws IOException {
        ByteBuffer d = le(arsc);
        int p = packageStart(d), header = d.getShort(p + 2), size = d.getInt(p + 4);
        int typePool = p + d.getInt(p + 268), keyPool = p + d.getInt(p + 276);
        byte[] types = pool(order);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(types);
        // The old type pool sits between the header and the key pool and is dropped. The key pool
        // is copied byte for byte.
        body.write(arsc, keyPool, d.getInt(keyPool + 4));
        // Type (0x201) and typeSpec (0x202) chunks keep their type id in the byte at offset 8.
        // Only that byte is remapped.
        for (int o = keyPool + d.getInt(keyPool + 4); o < p + size; o += d.getInt(o + 4)) {
            byte[] chunk = Arrays.copyOfRange(arsc, o, o + d.getInt(o + 4));
            int type = d.getShort(o) & 0xffff;
            if (type == 0x201 || type == 0x202) chunk[8] = (byte) map[chunk[8] & 0xff];
            body.write(chunk);
        }
        byte[] head = Arrays.copyOfRange(arsc, p, p + header);
        ByteBuffer h = le(head);
        // The type pool now sits right after the header, lastPublicType equals the type count, and
        // the key pool follows the new pool.
        h.putInt(4, header + body.size());
        h.putInt(268, header);
        h.putInt(272, order.size());
        h.putInt(276, header + types.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arsc, 0, p); out.write(head); out.write(body.toByteArray());
        byte[] result = out.toByteArray();
        // Only the bytes before the package and the rebuilt package are written, so the table size
        // at offset 4 is reset to the new length.
        le(result).putInt(4, result.length);
        return references(result, map);
    }

    // Rewrites every 0x7fTTxxxx value (resource references) to the new type ids.
    static byte[] references(byte[] file, int[] map) {
        ByteBuffer d = le(file);
        // For example, 0x7f020005 has type 2; map[2]=1 gives 0x7f010005. Type bytes outside 1 to
        // map.length-1 are left unchanged, and the array is changed in place.
        for (int o = 0; o + 4 <= file.length; o += 4) {
            int v = d.getInt(o);
            int t = (v >>> 16) & 0xff;
            if ((v >>> 24) == 0x7f && t > 0 && t < map.length) d.putInt(o, (v & 0xff00ffff) | (map[t] << 16));
        }
        return file;
    }
}
