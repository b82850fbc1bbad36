import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's data packs from text files: java PackGen.java <packs dir> <out dir>.
 * Every *.txt in the packs dir feeds the pack named by its file name up to the first '.':
 * "p" (properties), "l<lang>_<chunk>" (strings) or "r<n>" (resources). Each pack is written to
 * the out dir under that name. The token syntax of r files is described at readResources.
 */
public class PackGen {
    record Tok(String text, int line) {}

    /** A sprite frame: elements (5 numbers each) and boxes (X, Y, W, H, RGB each). */
    static class Frame {
        int dur, alpha;
        List<Integer> els = new ArrayList<>(), boxes = new ArrayList<>();
        Frame(int dur, int alpha) { this.dur = dur; this.alpha = alpha; }
    }

    /** One r entry being built: its bytes, labels, label uses, and sprite if it is one. */
    static class Entry {
        int id;
        Tok at;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Map<String, Integer> labels = new HashMap<>();
        List<Object[]> uses = new ArrayList<>(); // byte offset, width, label, token
        int[] sprite; // OX, OY, W, H, RGB
        List<Frame> frames = new ArrayList<>();
    }

    static String file;
    static List<Tok> toks;
    static int pos;

    public static void main(String[] args) throws IOException {
        // Lets ImageIO and BufferedImage run without a display.
        System.setProperty("java.awt.headless", "true");
        Path out = Files.createDirectories(Path.of(args[1]));
        TreeMap<String, List<Path>> packs = new TreeMap<>();
        try (var list = Files.list(Path.of(args[0]))) {
            // Sorting makes the files of one pack read in path order, so a duplicate id is
            // reported against the later file.
            list.filter(p -> p.toString().endsWith(".txt")).sorted().forEach(p -> {
                String n = p.getFileName().toString();
                // Every listed name ends in .txt and so holds a '.'. For example, "l1_2.menu.txt"
                // goes to pack "l1_2".
                packs.computeIfAbsent(n.substring(0, n.indexOf('.')), k -> new ArrayList<>()).add(p);
            });
        }
        try {
            for (var pack : packs.entrySet()) {
                String name = pack.getKey();
                TreeMap<Integer, byte[]> entries = new TreeMap<>();
                ByteArrayOutputStream props = new ByteArrayOutputStream();
                for (Path p : pack.getValue()) {
                    file = p.toString();
                    String text = Files.readString(p, StandardCharsets.UTF_8);
                    if (name.equals("p")) readLines(text, -1, entries, new DataOutputStream(props));
                    else if (name.matches("l\\d+_\\d+")) readLines(text, Integer.parseInt(name.split("_")[1]), entries, null);
                    else if (name.matches("r\\d+")) readResources(text, Integer.parseInt(name.substring(1)), entries);
                    else throw fail(name, "unknown pack name");
                }
                Files.write(out.resolve(name), name.equals("p") ? props.toByteArray() : pack(entries, name.startsWith("l")));
            }
        } catch (IllegalArgumentException ex) {
            System.err.println("PackGen: " + ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Returned, not thrown, so callers write "throw fail(...)" and the compiler sees the branch
     * end.
     */
    static IllegalArgumentException fail(Object where, String msg) {
        return new IllegalArgumentException(file + ": " + where + ": " + msg);
    }

    /** u32 total size, u32 count, count x u32 offset, then the entries; gaps are empty. */
    static byte[] pack(TreeMap<Integer, byte[]> entries, boolean strings) throws IOException {
        // Gaps count too: entries 0 and 3 give count 4 and a header of 8 + 16 = 24 bytes.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1, size = 8 + 4 * count;
        // Fills every missing index below count, so the loops below see 0..count-1 in order. A
        // string gap gets two zero bytes (an empty writeUTF) and any other gap gets none, so its
        // offset equals the next one's.
        for (int i = 0; i < count; i++) size += entries.computeIfAbsent(i, k -> new byte[strings ? 2 : 0]).length;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        d.writeInt(size);
        d.writeInt(count);
        // Offsets run from the start of the pack, header included. Two entries of 5 and 3 bytes
        // give offsets 16 and 21 and a size of 24.
        int offset = 8 + 4 * count;
        for (byte[] entry : entries.values()) {
            d.writeInt(offset);
            offset += entry.length;
        }
        for (byte[] entry : entries.values()) d.write(entry);
        return all.toByteArray();
    }

    /** Lines "<id> <text to end of line>": properties (into props) or strings of a chunk. */
    static void readLines(String text, int chunk, TreeMap<Integer, byte[]> entries, DataOutputStream props) throws IOException {
        int n = 0;
        for (String line : text.split("\r?\n")) {
            // Counted before blank and comment lines are skipped, so the number matches the file.
            String where = "line " + ++n;
            if (line.isBlank() || line.startsWith("#")) continue;
            // Splits at the first space only, so the text keeps its inner spaces. A line holding
            // just an id gets the empty text.
            String[] parts = line.split(" ", 2);
            int id = (int) number(parts[0], where);
            String value = parts.length > 1 ? parts[1] : "";
            if (props != null) {
                // Each property is written as one id byte, then its writeUTF text.
                if (id < 1 || id > 22) throw fail(where, "property id not in 1..22: " + id);
                props.writeByte(id);
                props.writeUTF(value);
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                new DataOutputStream(b).writeUTF(value);
                put(entries, id, chunk, b.toByteArray(), where);
            }
        }
    }

    static void put(TreeMap<Integer, byte[]> entries, int id, int pack, byte[] data, String where) {
        // The top 16 bits of an id name the pack and the low 16 bits give its index, so 65550 is
        // index 14 of pack 1.
        if (id >>> 16 != pack) throw fail(where, "id " + id + " is not in pack " + pack);
        if (entries.put(id & 0xffff, data) != null) throw fail(where, "duplicate id " + id);
    }

    static long number(String s, Object where) {
        try {
            // Long.decode reads decimal, 0x or # hex, and a leading 0 means octal, so 010 is 8.
            return Long.decode(s);
        } catch (NumberFormatException e) {
            throw fail(where, "bad number '" + s + "'");
        }
    }

    static String where(Tok t) {
        return "line " + t.line + " '" + t.text + "'";
    }

    /** Splits into words and "quoted texts" (kept with their quotes); drops # comments. */
    static List<Tok> tokens(String s) {
        List<Tok> list = new ArrayList<>();
        // The quoted alternative comes first, so a # inside quotes stays text. An unclosed quote
        // falls through to a plain word, which unquote rejects.
        Matcher m = Pattern.compile("\"(\\\\.|[^\"\\\\\\n])*\"|#.*|[^\\s#]+").matcher(s);
        int line = 1, last = 0;
        while (m.find()) {
            // Only the text between matches can hold a newline, since quoted texts, comments and
            // words never span one. This keeps the line count right.
            for (; last < m.start(); last++) if (s.charAt(last) == '\n') line++;
            if (!m.group().startsWith("#")) list.add(new Tok(m.group(), line));
        }
        return list;
    }

    /** Drops the quotes and the backslash of \" and \\; with newlines set, \n becomes a newline. */
    static String unquote(Tok t, boolean newlines) {
        String s = t.text;
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) throw fail(where(t), "quoted text expected");
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i), n = s.charAt(i + 1);
            // Any other backslash pair stays as written, and \n stays two characters in utf texts.
            if (c == '\\' && (n == '"' || n == '\\' || newlines && n == 'n')) {
                b.append(n == 'n' ? '\n' : n);
                i++;
            } else b.append(c);
        }
        return b.toString();
    }

    /**
     * The missing token has no place of its own, so the error cites the token it should follow.
     */
    static Tok next(Tok after) {
        if (pos >= toks.size()) throw fail(where(after), "more tokens expected");
        return toks.get(pos++);
    }

    static int num(Tok after) {
        Tok t = next(after);
        return (int) number(t.text, where(t));
    }

    static int rgb(Tok after) {
        Tok t = next(after);
        if (!t.text.matches("[0-9a-fA-F]{6}")) throw fail(where(t), "RGB colour like ff8800 expected");
        return Integer.parseInt(t.text, 16);
    }

    /** Writes v in the given width (s8, s16, le16 or s32), checking its range. */
    static void write(DataOutputStream d, String width, long v, Tok t) throws IOException {
        int bits = width.equals("s8") ? 8 : width.equals("s32") ? 32 : 16;
        // Accepts values from the signed minimum to the unsigned maximum, so s8 takes -128..255
        // and 200 is written as the byte 0xC8.
        if (v < -(1L << (bits - 1)) || v >= 1L << bits) throw fail(where(t), "out of range for " + width);
        // s8 and s32 write the low bits big-endian and s16 is big-endian. le16 writes the low byte
        // first.
        if (bits == 8) d.writeByte((int) v);
        else if (bits == 32) d.writeInt((int) v);
        else if (width.equals("s16")) d.writeShort((int) v);
        else { d.writeByte((int) v); d.writeByte((int) v >> 8); }
    }

    /**
     * Tokens; '#' to end of line is a comment. "@id" starts an entry (the full resource id,
     * decimal or 0x hex). s8, s16, le16, s32 set the width of the plain numbers that follow.
     * "name:" marks the entry's current byte offset and "*name" writes it as such a number.
     * utf "text" (writeUTF; \" and \\ escapes), ascii "text" (bytes; \n is a newline too),
     * png W H (blank image), sprite OX OY W H RGB, frame DUR ALPHA, el ID A B C D, box X Y W H RGB.
     */
    static void readResources(String text, int pack, TreeMap<Integer, byte[]> entries) throws IOException {
        toks = tokens(text);
        pos = 0;
        Entry e = null;
        // Every run of plain numbers needs its width keyword again after an @id or any other
        // keyword.
        String width = null;
        while (pos < toks.size()) {
            Tok t = toks.get(pos++);
            String w = t.text;
            if (w.startsWith("@")) {
                // The previous entry is closed before the new one starts; finish ignores null.
                finish(e, pack, entries);
                e = new Entry();
                e.id = (int) number(w.substring(1), where(t));
                e.at = t;
                width = null;
                continue;
            }
            if (e == null) throw fail(where(t), "data before the first @id");
            // Once the sprite is set, numbers, widths and labels are refused. The sprite's own
            // numbers are read by num and never reach this loop.
            if (e.sprite != null && !w.matches("frame|el|box")) throw fail(where(t), "a sprite entry holds only frame, el and box");
            if (w.matches("s8|s16|le16|s32")) { width = w; continue; }
            if (w.matches("\\w+:")) {
                if (e.labels.put(w.substring(0, w.length() - 1), e.bytes.size()) != null) throw fail(where(t), "label defined twice");
                continue;
            }
            if (w.matches("-?[0-9].*|\\*\\w+")) {
                if (width == null) throw fail(where(t), "number without a width keyword before it");
                // A label's offset is only known in finish, so the position and width are kept and
                // a 0 of the same width holds its place. This also lets a use come before its
                // label.
                if (w.startsWith("*")) e.uses.add(new Object[]{e.bytes.size(), width, w.substring(1), t});
                write(e.out, width, w.startsWith("*") ? 0 : number(w, where(t)), t);
                continue;
            }
            width = null;
            switch (w) {
                case "utf" -> e.out.writeUTF(unquote(next(t), false));
                // Characters above 0xFF become '?' in ISO-8859-1.
                case "ascii" -> e.out.write(unquote(next(t), true).getBytes(StandardCharsets.ISO_8859_1));
                // The arguments are read left to right, width then height. The image is blank and
                // transparent.
                case "png" -> ImageIO.write(new BufferedImage(num(t), num(t), BufferedImage.TYPE_INT_ARGB), "png", e.out);
                case "sprite" -> {
                    // No byte may come before the sprite, and the check above keeps out anything
                    // but frames after it, so the entry holds only the sprite shorts.
                    if (e.bytes.size() > 0) throw fail(where(t), "a sprite entry holds only the sprite");
                    e.sprite = new int[]{num(t), num(t), num(t), num(t), rgb(t)};
                }
                case "frame" -> {
                    if (e.sprite == null) throw fail(where(t), "frame outside a sprite");
                    Frame f = new Frame(num(t), num(t));
                    if (f.dur <= 0 || f.alpha < 0 || f.alpha > 255) throw fail(where(t), "frame needs DUR > 0 and ALPHA 0..255");
                    e.frames.add(f);
                }
                case "el", "box" -> {
                    if (e.frames.isEmpty()) throw fail(where(t), w + " outside a sprite frame");
                    Frame f = e.frames.get(e.frames.size() - 1);
                    if (w.equals("el")) f.els.addAll(List.of(num(t), num(t), num(t), num(t), num(t)));
                    else f.boxes.addAll(List.of(num(t), num(t), num(t), num(t), rgb(t)));
                }
                default -> throw fail(where(t), "bad token");
            }
        }
        // Closes the last entry. A file with no @id adds nothing.
        finish(e, pack, entries);
    }

    /** Writes the sprite, if the entry is one, fills in the label uses and adds the entry. */
    static void finish(Entry e, int pack, TreeMap<Integer, byte[]> entries) throws IOException {
        if (e == null) return;
        if (e.sprite != null) for (int v : spriteShorts(e)) e.out.writeShort(v);
        byte[] data = e.bytes.toByteArray();
        for (Object[] use : e.uses) {
            Integer at = e.labels.get((String) use[2]);
            if (at == null) throw fail(where((Tok) use[3]), "no such label in this entry");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            write(new DataOutputStream(b), (String) use[1], at, (Tok) use[3]);
            // The patch has the placeholder's width, so no later byte moves. write rejects an
            // offset too large for that width.
            System.arraycopy(b.toByteArray(), 0, data, (Integer) use[0], b.size());
        }
        put(entries, e.id, pack, data, where(e.at));
    }

    /**
     * Sprite.java's layout: OX, OY, W, H, frame count, (offset, duration, alpha) per frame, then
     * per frame: element count, 5 shorts per element, command count, commands (box: 2, r, gb,
     * x, y, w, h). No frame means one frame 1000 255; a frame with no box gets 0 0 W H RGB.
     */
    static List<Integer> spriteShorts(Entry e) {
        int[] s = e.sprite;
        // When no frame is given, one default frame is added to the entry itself.
        if (e.frames.isEmpty()) e.frames.add(new Frame(1000, 255));
        List<Integer> head = new ArrayList<>(List.of(s[0], s[1], s[2], s[3], e.frames.size())), body = new ArrayList<>();
        // Frame offsets count shorts from the start of the sprite data: 5 header shorts plus 3 per
        // frame. With two frames the first body starts at 11.
        int base = 5 + 3 * e.frames.size();
        for (Frame f : e.frames) {
            // A frame without boxes gets one box over the whole sprite in the sprite's colour.
            List<Integer> b = f.boxes.isEmpty() ? List.of(0, 0, s[2], s[3], s[4]) : f.boxes;
            head.addAll(List.of(base + body.size(), f.dur, f.alpha));
            body.add(f.els.size() / 5);
            body.addAll(f.els);
            body.add(b.size() / 5);
            // Each box is 7 shorts: command 2, the top 8 bits of RGB, its low 16 bits, then X, Y,
            // W, H. The colour ff8800 gives 0xff and 0x8800.
            for (int i = 0; i < b.size(); i += 5)
                body.addAll(List.of(2, b.get(i + 4) >> 16, b.get(i + 4) & 0xffff, b.get(i), b.get(i + 1), b.get(i + 2), b.get(i + 3)));
        }
        // Frame offsets are written as shorts, so the whole list must stay within 0x7fff shorts.
        if (base + body.size() > 0x7fff) throw fail(where(e.at), "sprite data too long");
        head.addAll(body);
        return head;
    }
}
