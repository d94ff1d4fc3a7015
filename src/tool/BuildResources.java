// Build step: writes the game's binary resource files (images, fonts, strings, tracks, ...) from src/main/res.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class BuildResources {
    /**
     * Glyph advance widths in declareFont depend on these sets: a character in NARROW gets half
     * the cell width, one in WIDE gets the full cell width, and any other character gets the cell
     * width minus two.
     */
    static final String NARROW = " .,:;'!|ilI", WIDE = "MWmw@%";

    static Path resDir;
    /**
     * Caches parsed string tables by file name, so pass 0 and pass 2 of build read each table file
     * once and both see the same list.
     */
    static final Map<String, List<String>> tables = new HashMap<>();
    /**
     * Filled by font lines in pass 1 and read in pass 2 by the font-sheet, font-map and
     * font-widths kinds.
     */
    static final Map<String, Font> fonts = new HashMap<>();
    /**
     * Code points above 126 found in any string table. The set is sorted, so the glyph order of a
     * font in strings mode, and therefore its glyph indexes, does not depend on the order of the
     * manifest lines.
     */
    static final TreeSet<Integer> extraChars = new TreeSet<>();

    /**
     * The sheet size is in pixels. The map has one byte per character 32..255 giving its glyph
     * index, and widths has one byte per glyph in glyph order.
     */
    record Font(int sheetW, int sheetH, byte[] map, byte[] widths) {}

    // A DataOutputStream collecting into memory.
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * DataOutputStream writes straight through to the byte array, so no flush is needed before
         * copying.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * Writes each decimal as a 4-byte 16.16 value, in argument order.
         */
        void fixed(String... values) throws IOException { for (String v : values) writeInt(BuildResources.fixed(v)); }
    }

    public static void main(String[] args) throws IOException {
        // Exits with 2 on a usage error and with 1 on a manifest error. An IOException from
        // writing leaves main uncaught.
        if (args.length != 2) {
            System.err.println("usage: java BuildResources.java <resDir> <outDir>");
            System.exit(2);
        }
        resDir = Paths.get(args[0]);
        try {
            System.out.println("BuildResources: wrote " + build(Paths.get(args[1])) + " files to " + args[1]);
        } catch (IllegalArgumentException e) {
            System.err.println("BuildResources: " + e.getMessage());
            System.exit(1);
        }
    }

    static int build(Path outDir) throws IOException {
        List<String> lines = readLines("resources.txt");
        TreeMap<String, TreeMap<Integer, byte[]>> files = new TreeMap<>();
        // Pass 0 collects the characters of all string tables, pass 1 declares fonts, pass 2 builds resources.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < lines.size(); i++) {
                String[] f = tokens(lines.get(i));
                if (f.length == 0) continue;
                boolean font = f[0].equals("font");
                try {
                    if (pass == 0 && !font) {
                        // Every non-font line must have a path and a kind; this is checked early,
                        // even for kinds that pass 0 otherwise ignores.
                        min(f, 2);
                        if (f[1].equals("strings")) {
                            need(f, 3);
                            // Only code points above 126 are collected, because declareFont always
                            // adds 32..126. Newlines from \n escapes are not collected.
                            for (String s : table(f[2])) s.codePoints().filter(c -> c > 126).forEach(extraChars::add);
                        }
                    } else if (pass == 1 && font) {
                        declareFont(f);
                    } else if (pass == 2 && !font) {
                        store(files, f[0], produce(f));
                    }
                } catch (IllegalArgumentException e) {
                    // Errors from a table or track file already carry that file's name and line,
                    // so the message names both the manifest line and the nested line.
                    throw fail("resources.txt:" + (i + 1) + ": " + e.getMessage());
                }
            }
        }
        Map<String, byte[]> out = new TreeMap<>();
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : files.entrySet()) {
            TreeMap<Integer, byte[]> entries = e.getValue();
            // Keys are -1 or 0..65535, so a negative first key means a plain entry was given under
            // this name, and that entry becomes the file's contents.
            out.put(e.getKey(), entries.firstKey() < 0 ? entries.get(-1) : pack("/" + e.getKey(), entries));
        }
        for (Map.Entry<String, byte[]> e : out.entrySet()) {
            // A name may contain slashes, such as "/img/a.png", which is why parent directories
            // are created first.
            Path p = outDir.resolve(e.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, e.getValue());
        }
        return out.size();
    }

    // Files are keyed by name; a plain file is entry -1, packed entries are 0..max.
    static void store(Map<String, TreeMap<Integer, byte[]>> files, String path, byte[] data) {
        int colon = path.indexOf(':');
        // Example: "/fonts.bin:3" gives name "fonts.bin" and index 3; "/title.png" gives index -1.
        String name = path.substring(1, colon < 0 ? path.length() : colon);
        if (!path.startsWith("/") || name.isEmpty()) throw fail("bad path " + path + " (expected /name or /name:N)");
        int index = colon < 0 ? -1 : num(path.substring(colon + 1), 0, 65535);
        TreeMap<Integer, byte[]> entries = files.computeIfAbsent(name, k -> new TreeMap<>());
        // A plain entry and a numbered entry use different keys, so both can be stored under one
        // name without this error.
        if (entries.containsKey(index)) throw fail(path + " given twice");
        entries.put(index, data);
    }

    // Packed file: per entry two unsigned shorts (offset from file start, length), then the entries;
    // an index the manifest leaves out (nothing loads it) is an empty entry.
    static byte[] pack(String name, TreeMap<Integer, byte[]> entries) throws IOException {
        // The header takes 4 bytes per index, so with indexes up to 2 the first entry starts at
        // offset 12.
        int n = entries.lastKey() + 1, offset = 4 * n;
        Out o = new Out();
        for (int i = 0; i < n; i++) {
            // A missing index gets length 0 and the offset of the entry that follows it.
            byte[] b = entries.getOrDefault(i, new byte[0]);
            // The offset checked is where entry i starts. With three entries of 40000 bytes, the
            // third would start past 65535 and fail.
            if (offset > 65535 || b.length > 65535) throw fail(name + ":" + i + ": offset or length exceeds 65535");
            o.writeShort(offset);
            o.writeShort(b.length);
            offset += b.length;
        }
        // values() iterates in ascending index order, matching the header. Missing indexes add no
        // bytes, which agrees with their zero lengths.
        for (byte[] b : entries.values()) o.write(b);
        return o.bytes();
    }

    static byte[] produce(String[] f) throws IOException {
        switch (f[1]) {
            case "image":
                need(f, 5);
                return png(num(f[2], 1, 4096), num(f[3], 1, 4096), new int[] {colour(f[4])}, false);
            case "indexed":
                min(f, 5);
                // Every pixel is index 0, so the first colour fills the image, and any further
                // colours appear only in the PLTE chunk.
                return png(num(f[2], 1, 4096), num(f[3], 1, 4096), colours(f, 4), true);
            case "palette":
                min(f, 3);
                byte[] p = paletteBytes(colours(f, 2));
                Out o = new Out();
                // Stores the colour count minus one (a one-colour palette writes 0), then the RGB
                // triples, then the CRC a PNG PLTE chunk would carry for them.
                o.writeByte(p.length / 3 - 1);
                o.write(p);
                o.writeInt(crc("PLTE", p));
                return o.bytes();
            case "frameset":
                need(f, 6);
                return frameset(num(f[2], 1, 4096), num(f[3], 1, 4096), num(f[4], 1, 65535), colour(f[5]));
            case "midi":
                need(f, 2);
                // MThd: length 6, format 0, 1 track, division 96; MTrk: length 4, end of track
                return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
            case "strings":
                need(f, 3);
                Out s = new Out();
                List<String> t = table(f[2]);
                // table() allows at most 255 strings, so the count fits in the byte. writeUTF
                // gives each string a two-byte length prefix in modified UTF-8.
                s.writeByte(t.size());
                for (String text : t) s.writeUTF(text);
                return s.bytes();
            case "font-sheet":
                need(f, 4);
                // The sheet size comes from the font declaration: columns times cell width by rows
                // times cell height.
                return png(font(f[2]).sheetW(), font(f[2]).sheetH(), new int[] {colour(f[3])}, false);
            case "font-map":
                need(f, 3);
                return font(f[2]).map();
            case "font-widths":
                need(f, 3);
                return font(f[2]).widths();
            case "track":
                need(f, 3);
                return track(f[2]);
            default:
                throw fail("unknown kind " + f[1]);
        }
    }

    // PNG with every pixel colours[0] (truecolour) or palette index 0 (indexed, PLTE right after IHDR).
    static byte[] png(int w, int h, int[] colours, boolean indexed) throws IOException {
        Out ihdr = new Out();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8; colour type 3 (palette) or 2 (RGB); compression, filter and interlace all
        // 0.
        ihdr.write(new byte[] {8, (byte) (indexed ? 3 : 2), 0, 0, 0});
        // Each PNG scanline begins with a filter-type byte, left 0 (no filter). After it come one
        // index byte per pixel, or three RGB bytes per pixel.
        int rowLen = 1 + (indexed ? w : 3 * w);
        byte[] raw = new byte[rowLen * h];
        // An indexed image keeps raw all zero, meaning filter 0 and palette index 0 everywhere. In
        // truecolour the +1 skips each row's filter byte.
        for (int y = 0; y < h && !indexed; y++) {
            for (int x = 0; x < w; x++) rgb(colours[0], raw, y * rowLen + 1 + 3 * x);
        }
        // Deflater's default zlib format is what IDAT requires. The loop drains output until the
        // stream is finished, and end() frees the native state.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        Out o = new Out();
        o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", ihdr.bytes());
        if (indexed) chunk(o, "PLTE", paletteBytes(colours));
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    /**
     * A PNG chunk is laid out as data length, type, data, then the CRC over type and data.
     */
    static void chunk(Out o, String type, byte[] data) throws IOException {
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        // The cast keeps the low 32 bits, which are exactly the CRC bits that writeInt emits.
        return (int) c.getValue();
    }

    static byte[] paletteBytes(int[] colours) {
        byte[] b = new byte[3 * colours.length];
        for (int i = 0; i < colours.length; i++) rgb(colours[i], b, 3 * i);
        return b;
    }

    /**
     * Takes 0xRRGGBB and writes R, G, B. For example, 0x12AB34 gives 0x12, 0xAB, 0x34.
     */
    static void rgb(int c, byte[] b, int at) {
        b[at] = (byte) (c >> 16);
        b[at + 1] = (byte) (c >> 8);
        b[at + 2] = (byte) c;
    }

    /**
     * One PNG is encoded once and its bytes repeated for every frame, each after a zero short and
     * the PNG length. Frame count, width and height go in the header as shorts.
     */
    static byte[] frameset(int w, int h, int frames, int colour) throws IOException {
        byte[] p = png(w, h, new int[] {colour}, false);
        Out o = new Out();
        o.writeInt(1397772851);
        o.writeShort(frames);
        o.writeShort(w);
        o.writeShort(h);
        o.writeInt(1178878292);
        o.writeInt(0);
        for (int i = 0; i < frames; i++) {
            o.writeShort(0); // dx, dy
            o.writeInt(p.length);
            o.write(p);
        }
        o.writeInt(0);
        return o.bytes();
    }

    // String table source: INDEX=TEXT lines, '#' comment lines, \n and \\ escapes in TEXT.
    static List<String> table(String file) {
        if (tables.containsKey(file)) return tables.get(file);
        List<String> lines = readLines(file);
        // There are 255 slots for indexes 0..254, so the count later fits the single count byte in
        // produce.
        String[] t = new String[255];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            String where = file + ":" + (i + 1) + ": ";
            // A comment needs '#' in the first column; an indented '#' line must still be
            // INDEX=TEXT.
            if (s.isBlank() || s.startsWith("#")) continue;
            int eq = s.indexOf('=');
            // Indexes are limited to 9 digits, so parseInt cannot overflow. Text after '=' is not
            // trimmed, so leading spaces are kept.
            if (eq < 0 || !s.substring(0, eq).trim().matches("\\d{1,9}")) throw fail(where + "expected INDEX=TEXT");
            int index = Integer.parseInt(s.substring(0, eq).trim());
            if (index > 254) throw fail(where + "index " + index + " makes more than 255 strings");
            if (t[index] != null) throw fail(where + "duplicate index " + index);
            StringBuilder b = new StringBuilder();
            for (int j = eq + 1; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c == '\\') {
                    // A backslash at the end of a line reads as a space, which the check below
                    // rejects.
                    char e = ++j < s.length() ? s.charAt(j) : ' ';
                    if (e != 'n' && e != '\\') throw fail(where + "bad escape (only \\n and \\\\ are allowed)");
                    c = e == 'n' ? '\n' : '\\';
                }
                b.append(c);
            }
            t[index] = b.toString();
            count = Math.max(count, index + 1);
        }
        List<String> result = new ArrayList<>();
        // Gaps become empty strings. For example, indexes 0 and 3 give [text0, "", "", text3].
        for (int i = 0; i < count; i++) result.add(t[i] == null ? "" : t[i]);
        tables.put(file, result);
        return result;
    }

    // font <name> <cellW> <cellH> <columns> <rows> <glyphs|strings>
    static void declareFont(String[] f) {
        need(f, 7);
        // cellW is capped at 255 because widths are stored as bytes; cellH has no such limit.
        int cellW = num(f[2], 1, 255), cellH = num(f[3], 1, 4096); // widths are bytes
        int cols = num(f[4], 1, 4096), rows = num(f[5], 1, 4096);
        List<Integer> glyphs = new ArrayList<>();
        if (f[6].equals("strings")) {
            // Strings mode puts the 95 printable ASCII characters first, then extraChars in
            // ascending order, so ASCII glyph indexes stay fixed.
            for (int c = 32; c < 127; c++) glyphs.add(c);
            glyphs.addAll(extraChars);
        } else {
            // Fields are split on whitespace, so a space cannot be listed here.
            f[6].codePoints().forEach(glyphs::add);
        }
        if (glyphs.size() > cols * rows) throw fail("font " + f[1] + ": " + glyphs.size() + " glyphs exceed " + cols + "x" + rows);
        // map covers characters 32..255. A character not listed keeps 0, which is the index of
        // glyph 0.
        byte[] map = new byte[224], widths = new byte[glyphs.size()];
        boolean[] seen = new boolean[224];
        for (int i = 0; i < glyphs.size(); i++) {
            int c = glyphs.get(i);
            // extraChars may hold code points above 255 from the tables, and a strings-mode font
            // then stops here.
            if (c < 32 || c > 255) throw fail(String.format("font %s: character U+%04X is outside 32..255", f[1], c));
            if (seen[c - 32]) throw fail("font " + f[1] + ": character " + (char) c + " occurs twice");
            seen[c - 32] = true;
            map[c - 32] = (byte) i;
            // NARROW includes ':' and '.', so it also covers those glyphs of literal strings.
            int w = NARROW.indexOf(c) >= 0 ? cellW / 2 : WIDE.indexOf(c) >= 0 ? cellW : cellW - 2;
            widths[i] = (byte) Math.max(1, w);
        }
        if (fonts.containsKey(f[1])) throw fail("font " + f[1] + " declared twice");
        fonts.put(f[1], new Font(cols * cellW, rows * cellH, map, widths));
    }

    static Font font(String name) {
        if (!fonts.containsKey(name)) throw fail("unknown font " + name);
        return fonts.get(name);
    }

    /**
     * Layers, objects, points and markers go into separate buffers and are joined at the end, so
     * their lines may interleave. A name must be defined before a line refers to it.
     */
    static byte[] track(String file) throws IOException {
        List<String> lines = readLines(file);
        Map<String, Integer> layers = new HashMap<>(), objects = new HashMap<>();
        Out lo = new Out(), oo = new Out(), po = new Out(), mo = new Out();
        int points = 0, markers = 0, lastZ = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] f = tokens(lines.get(i));
            if (f.length == 0) continue;
            try {
                switch (f[0]) {
                    case "layer":
                        min(f, 4);
                        define(layers, f[1], "layer");
                        lo.fixed(f[2]);
                        // Colours start at field 3, so this is the colour count.
                        lo.writeInt(f.length - 3);
                        for (int c : colours(f, 3)) lo.writeInt(c);
                        break;
                    case "object":
                        min(f, 3);
                        boolean ground = f[2].equals("ground");
                        need(f, ground ? 9 : 8);
                        // A wall needs "-" in the layer field and stores layer 0.
                        if (!ground && !(f[2].equals("wall") && f[3].equals("-"))) {
                            throw fail("expected object <name> ground <layer> ... or object <name> wall - ...");
                        }
                        int layer = ground ? lookup(layers, f[3], "layer") : 0;
                        define(objects, f[1], "object");
                        oo.writeByte(ground ? 0 : 1);
                        oo.writeByte(layer);
                        // Ground records also carry f[8] between f[5] and f[6], so a ground record
                        // is 19 bytes and a wall record is 15.
                        oo.fixed(f[4], f[5]);
                        if (ground) oo.fixed(f[8]);
                        oo.fixed(f[6]);
                        oo.writeByte(num(f[7], 0, 255));
                        break;
                    case "point":
                        min(f, 3);
                        int z = fixed(f[1]);
                        // z must strictly increase; the first point is accepted whatever its
                        // value.
                        if (points > 0 && z <= lastZ) throw fail("point z must increase");
                        po.writeInt(z);
                        po.fixed(f[2]);
                        po.writeByte(f.length - 3);
                        // Each object is written as its one-byte definition index.
                        for (int j = 3; j < f.length; j++) po.writeByte(lookup(objects, f[j], "object"));
                        lastZ = z;
                        points++;
                        break;
                    case "sprites":
                        need(f, 10);
                        if (!f[3].matches("even|random")) throw fail("expected even or random, not " + f[3]);
                        int count = num(f[4], 1, 127);
                        // The leading byte is the marker type: 0 for sprites, 2 for rect.
                        mo.writeByte(0);
                        mo.fixed(f[1], f[2]);
                        mo.writeByte(f[3].equals("random") ? 1 : 0);
                        mo.writeByte(count);
                        mo.fixed(f[5], f[6], f[7]);
                        mo.writeByte(num(f[8], 0, 5));
                        mo.writeByte(num(f[9], 0, 3));
                        // The marker count counts sprites, not records. A sprites line with count
                        // 5 writes one record but adds 5.
                        markers += count;
                        break;
                    case "rect":
                        need(f, 7);
                        mo.writeByte(2);
                        mo.fixed(f[1], f[2], f[3], f[4], f[5]);
                        mo.writeInt(colour(f[6]));
                        markers++;
                        break;
                    default:
                        throw fail("unknown line type " + f[0]);
                }
            } catch (IllegalArgumentException e) {
                throw fail(file + ":" + (i + 1) + ": " + e.getMessage());
            }
        }
        if (points < 3) throw fail(file + ": a track needs at least 3 points");
        Out o = new Out();
        // Output is each section's int count followed by its bytes, in the order layers, objects,
        // points, markers.
        int[] counts = {layers.size(), objects.size(), points, markers};
        Out[] parts = {lo, oo, po, mo};
        for (int i = 0; i < 4; i++) {
            o.writeInt(counts[i]);
            o.write(parts[i].bytes());
        }
        return o.bytes();
    }

    // Names get indexes in declaration order.
    static void define(Map<String, Integer> names, String name, String what) {
        if (names.containsKey(name)) throw fail(what + " " + name + " declared twice");
        // Indexes start at 0 and follow declaration order, because size() grows with each put.
        names.put(name, names.size());
    }

    static int lookup(Map<String, Integer> names, String name, String what) {
        if (!names.containsKey(name)) throw fail("unknown " + what + " " + name);
        return names.get(name);
    }

    // Whitespace-separated fields; '#' at the start of a field starts a comment.
    static String[] tokens(String line) {
        // Only a '#' at the start or after whitespace starts a comment, so "a#b" stays one field.
        // For example, "/x image 4 4 ff0000 # red" gives 5 fields.
        String s = line.replaceFirst("(^|\\s)#.*", "").strip();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    static List<String> readLines(String file) {
        try {
            // Paths are relative to resDir, which main sets before build runs.
            return Files.readAllLines(resDir.resolve(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw fail("cannot read " + resDir.resolve(file) + " (" + e + ")");
        }
    }

    static void need(String[] f, int n) {
        if (f.length != n) throw fail("expected " + n + " fields, found " + f.length);
    }

    static void min(String[] f, int n) {
        if (f.length < n) throw fail("expected at least " + n + " fields, found " + f.length);
    }

    static int num(String s, int min, int max) {
        // At most 9 digits, so parseInt cannot overflow before the range check.
        if (!s.matches("-?\\d{1,9}")) throw fail("not an integer: " + s);
        int v = Integer.parseInt(s);
        if (v < min || v > max) throw fail(s + " is out of range " + min + ".." + max);
        return v;
    }

    // A decimal number as 16.16 fixed point.
    static int fixed(String s) {
        // Accepts forms such as "3", "3.", "1.5" and "-.25", with no exponent. For example, "1.5"
        // becomes 98304 and "-0.25" becomes -16384.
        if (!s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) throw fail("not a number: " + s);
        long v = Math.round(Double.parseDouble(s) * 65536);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw fail(s + " is too large for 16.16 fixed point");
        return (int) v;
    }

    static int colour(String s) {
        if (!s.matches("[0-9A-Fa-f]{6}")) throw fail("not a RRGGBB colour: " + s);
        return Integer.parseInt(s, 16);
    }

    static int[] colours(String[] f, int from) {
        // Returns an empty array when from equals the field count; callers use min or need to
        // require at least one colour.
        int[] c = new int[f.length - from];
        for (int i = 0; i < c.length; i++) c[i] = colour(f[from + i]);
        return c;
    }

    /**
     * Returning the exception lets callers write throw fail(...), which the compiler treats as
     * ending that path, as in the switch defaults.
     */
    static IllegalArgumentException fail(String message) {
        return new IllegalArgumentException(message);
    }
}
