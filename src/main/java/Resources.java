/*
 * Loads and caches game data by pack id. path maps an id to a file, read turns it into a string
 * table, level bytes, sound bytes or an Image, and get stores the result in cache under a lock. An
 * unreadable file is cached as MISSING, so it is not read again until released, and callers get
 * null. A sprite id maps through spriteData to a region of a sheet pack, where -1 means the
 * tileset loadGroup last chose. Changing language releases the string pack.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Strings, sprites, map tiles, level data and sounds, kept in a cache of resource packs indexed
 * by pack id: 0 the string table of the current language, 1 the start-up pictures, 4 and 5 the
 * two map tilesets, 11 the interface sheet, 12 the menu background, 13 the people and effects
 * sheet, 15 to 23 the level pictures, 25 to 30 the sounds and 31 the level data. A pack is loaded
 * by enqueue (or on first use) and dropped by release; a group loads and commits several packs.
 */
public final class Resources {

    /**
     * get and release ignore ids at or above this.
     */
    private static final int PACK_COUNT = 32;
    private static final int LEVELS = 31;
    /** Marks a pack whose file is missing or unreadable until it is released. */
    private static final Object MISSING = new Object();
    /**
     * Serialises loads and releases; get reads cache once without it, so a loaded pack costs no
     * lock.
     */
    private static final Object lock = new Object();
    private static final Object[] cache = new Object[PACK_COUNT];
    /**
     * Group 0 is the splash, 1 and 2 a tileset each, 3 the six sounds.
     */
    private static final int[][] groups = {{1}, {4}, {5}, {25, 26, 27, 28, 29, 30}};

    private static int language = 0;
    /**
     * The language of the cached string table, -1 before one is read.
     */
    private static int tableLanguage = -1;
    /**
     * Sheet for sprites with pack -1 and for map tiles; loadGroup(1) sets 4 and loadGroup(2) sets
     * 5.
     */
    private static int tilesetPack = 5;
    private static String[] languages;

    /** Per sprite id: x, y, width, height, x offset, y offset, pack of its sheet (-1 = tileset). */
    public static short[][] spriteData = loadSpriteTable();

    private Resources() {
    }

    /**
     * Ids 2, 3, 6 to 10, 14 and 24 have no file; read returns null for them, which get does not
     * cache.
     */
    private static String path(int pack) {
        switch (pack) {
            case 0:
                return "/lang/" + locale(language) + ".txt";
            case 1:
                return "/splash.png";
            case 4:
                return "/tiles1.png";
            case 5:
                return "/tiles2.png";
            case 11:
                return "/sprites.png";
            case 12:
                return "/menu.png";
            case 13:
                return "/actors.png";
            case LEVELS:
                return "/levels.txt";
            default:
                if (pack >= 15 && pack <= 23) {
                    // E.g. pack 15 is /pic0.png and 23 is /pic8.png.
                    return "/pic" + (pack - 15) + ".png";
                }
                if (pack >= 25 && pack <= 30) {
                    return "/snd/" + pack + ".wav";
                }
                return null;
        }
    }

    /**
     * Returns null when the resource is absent or a read fails; the stream is closed either way.
     */
    private static byte[] readAll(String name) {
        InputStream in = null;
        try {
            in = Resources.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A missing file reads as empty text; UTF-8 is tried first, then the platform default.
     */
    private static String readText(String name) {
        byte[] data = readAll(name);
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    /** Splits text into lines, dropping carriage returns. */
    private static String[] lines(String text) {
        // One more line than newlines, so a trailing newline gives a final empty line.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        String[] out = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            out[i] = line;
            start = end + 1;
        }
        return out;
    }

    /** Decimal numbers separated by anything else; '#' comments run to the end of the line. */
    private static int[] parseNumbers(byte[] data) {
        int[] values = new int[256];
        int count = 0;
        int value = 0;
        int sign = 1;
        boolean inNumber = false;
        boolean comment = false;
        for (int i = 0; i <= data.length; i++) {
            int c = i < data.length ? data[i] : '\n';
            if (comment) {
                comment = c != '\n';
                continue;
            }
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                inNumber = true;
                continue;
            }
            if (inNumber) {
                // Doubles the array when full.
                if (count == values.length) {
                    int[] grown = new int[count * 2];
                    System.arraycopy(values, 0, grown, 0, count);
                    values = grown;
                }
                values[count++] = sign * value;
            }
            inNumber = false;
            value = 0;
            sign = c == '-' ? -1 : 1;
            comment = c == '#';
        }
        int[] out = new int[count];
        System.arraycopy(values, 0, out, 0, count);
        return out;
    }

    /**
     * Reads groups of eight numbers (id, pack, x, y, width, height, x offset, y offset) and stores
     * them with the pack moved last. The table has at least 600 slots, more if an id is larger.
     * Numbers short of a full group are ignored, and ids with no row stay null.
     */
    private static short[][] loadSpriteTable() {
        byte[] data = readAll("/sprites.txt");
        int[] v = parseNumbers(data == null ? new byte[0] : data);
        int size = 600;
        for (int i = 0; i + 7 < v.length; i += 8) {
            if (v[i] >= size) {
                size = v[i] + 1;
            }
        }
        short[][] table = new short[size][];
        for (int i = 0; i + 7 < v.length; i += 8) {
            if (v[i] >= 0) {
                table[v[i]] = new short[]{(short) v[i + 2], (short) v[i + 3], (short) v[i + 4],
                        (short) v[i + 5], (short) v[i + 6], (short) v[i + 7], (short) v[i + 1]};
            }
        }
        return table;
    }

    /** Reads `id=text` lines; `\n` in the text is a line break, `\\` a backslash. */
    private static String[] loadStrings(String name) {
        // Only ids 0 to 255 are kept. Rows with no '=' after the first character, rows starting
        // with '#' and rows with a non-numeric id are skipped. A later row with the same id
        // replaces an earlier one.
        String[] table = new String[256];
        String[] rows = lines(readText(name));
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int eq = row.indexOf('=');
            if (eq <= 0 || row.startsWith("#")) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(row.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0 || id >= table.length) {
                continue;
            }
            StringBuffer text = new StringBuffer();
            for (int i = eq + 1; i < row.length(); i++) {
                char c = row.charAt(i);
                // A backslash before any other character keeps that character, and one at the end
                // of the row is kept as is.
                if (c == '\\' && i + 1 < row.length()) {
                    char next = row.charAt(++i);
                    text.append(next == 'n' ? '\n' : next);
                } else {
                    text.append(c);
                }
            }
            table[id] = text.toString();
        }
        return table;
    }

    private static Object read(int pack) {
        String name = path(pack);
        if (name == null) {
            return null;
        }
        if (pack == 0) {
            // Recorded so setLanguage can tell whether the cached table is in the chosen language.
            tableLanguage = language;
            return loadStrings(name);
        }
        if (pack == LEVELS) {
            byte[] text = readAll(name);
            if (text == null) {
                return MISSING;
            }
            int[] v = parseNumbers(text);
            // Each number is cast to a byte; e.g. 200 is stored as -56.
            byte[] data = new byte[v.length];
            for (int i = 0; i < v.length; i++) {
                data[i] = (byte) v[i];
            }
            return new Object[]{data};
        }
        if (name.endsWith(".wav")) {
            byte[] sound = readAll(name);
            return sound == null ? MISSING : sound;
        }
        // If the file is missing, png.length throws, which is caught below and cached as MISSING.
        byte[] png = readAll(name);
        try {
            return Image.createImage(png, 0, png.length);
        } catch (Throwable e) {
            return MISSING;
        }
    }

    /** Returns the loaded pack, loading it first if needed; null when it has no data. */
    private static Object get(int pack) {
        if (pack < 0 || pack >= PACK_COUNT) {
            return null;
        }
        Object value = cache[pack];
        // The re-check under the lock stops two threads reading the same file.
        if (value == null) {
            synchronized (lock) {
                if (cache[pack] == null) {
                    cache[pack] = read(pack);
                }
                value = cache[pack];
            }
        }
        return value == MISSING ? null : value;
    }

    /**
     * Loads at once on the calling thread.
     */
    public static void enqueue(int id) {
        get(id);
    }

    /**
     * Clearing also forgets MISSING, so the next get tries the file again.
     */
    public static void release(int id) {
        if (id >= 0 && id < PACK_COUNT) {
            synchronized (lock) {
                cache[id] = null;
            }
        }
    }

    private static int[] group(int g) {
        return g >= 0 && g < groups.length ? groups[g] : new int[0];
    }

    /**
     * The tileset is chosen before loading; an unknown group loads nothing.
     */
    public static void loadGroup(int g) {
        int[] packs = group(g);
        if (g == 1 || g == 2) {
            tilesetPack = packs[0];
        }
        for (int i = 0; i < packs.length; i++) {
            get(packs[i]);
        }
    }

    /**
     * Releases each pack of the group and leaves tilesetPack as it was.
     */
    public static void commit(int g) {
        int[] packs = group(g);
        for (int i = 0; i < packs.length; i++) {
            release(packs[i]);
        }
    }

    /**
     * Read once and kept, with blank lines skipped and the rest trimmed; a missing file gives an
     * empty list.
     */
    public static String[] getLanguages() {
        if (languages == null) {
            String[] rows = lines(readText("/lang/languages.txt"));
            int count = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].trim().length() > 0) {
                    count++;
                }
            }
            String[] list = new String[count];
            count = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].trim().length() > 0) {
                    list[count++] = rows[i].trim();
                }
            }
            languages = list;
        }
        return languages;
    }

    /**
     * An entry may be "label;code", and only the part after the first ';' names the file. An
     * out-of-range index falls back to 0 and an empty list to "en".
     */
    private static String locale(int index) {
        String[] list = getLanguages();
        if (index < 0 || index >= list.length) {
            index = 0;
        }
        if (list.length == 0) {
            return "en";
        }
        int sep = list[index].indexOf(';');
        return sep < 0 ? list[index] : list[index].substring(sep + 1);
    }

    /**
     * Releases the string table only if it holds another language; the next getString reads the
     * new file.
     */
    public static void setLanguage(int index) {
        language = index < 0 || index >= getLanguages().length ? 0 : index;
        if (tableLanguage != language) {
            release(0);
        }
    }

    /**
     * An unknown id, a missing table or a missing row gives an empty string.
     */
    public static String getString(int id) {
        String[] table = (String[]) get(0);
        if (table == null || id < 0 || id >= table.length || table[id] == null) {
            return "";
        }
        return table[id];
    }

    /**
     * Replaces {n} with args[n] for one digit n; e.g. "Level {0} of {1}" with "3" and "9" gives
     * "Level 3 of 9". A placeholder with no matching arg stays as written.
     */
    public static String format(int id, String[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}') {
                int n = text.charAt(i + 1) - '0';
                if (args != null && n >= 0 && n < args.length) {
                    out.append(args[n]);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Fields follow the stored layout: 0 x, 1 y, 2 width, 3 height, 4 and 5 offsets, 6 pack; a bad
     * id or field returns 0.
     */
    public static int getSpriteInfo(int id, int field) {
        if (id < 0 || id >= spriteData.length || spriteData[id] == null || field < 0 || field >= spriteData[id].length) {
            return 0;
        }
        return spriteData[id][field];
    }

    /**
     * Skips a region not wholly inside the image, since Graphics.drawRegion throws for one.
     */
    private static void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, Graphics g) {
        if (image != null && sx >= 0 && sy >= 0 && w > 0 && h > 0
                && sx + w <= image.getWidth() && sy + h <= image.getHeight()) {
            g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawSprite(int x, int y, int id, Graphics g) {
        if (id < 0 || id >= spriteData.length || spriteData[id] == null) {
            return;
        }
        short[] s = spriteData[id];
        // A negative pack means the current tileset.
        Object image = get(s[6] < 0 ? tilesetPack : s[6]);
        if (image instanceof Image) {
            drawRegion((Image) image, s[0], s[1], s[2], s[3], x + s[4], y + s[5], g);
        }
    }

    public static void drawImageTile(int x, int y, int tile, Graphics g) {
        Object image = get(tilesetPack);
        if (tile >= 0 && image instanceof Image) {
            // Tiles are 16x16 in rows of 16; e.g. tile 37 is taken from (80, 32).
            drawRegion((Image) image, (tile % 16) * 16, (tile / 16) * 16, 16, 16, x, y, g);
        }
    }

    public static Object loadResource(int id) {
        return get(id);
    }

    public static void freeResource(int id) {
        release(id);
    }

    /**
     * Keeps only packs whose file ends in .wav, so group 3 gives 25 to 30; an unknown group gives
     * none.
     */
    public static short[] getSoundIds(int group) {
        int[] packs = group(group);
        short[] ids = new short[packs.length];
        int count = 0;
        for (int i = 0; i < packs.length; i++) {
            if (path(packs[i]).endsWith(".wav")) {
                ids[count++] = (short) packs[i];
            }
        }
        short[] out = new short[count];
        System.arraycopy(ids, 0, out, 0, count);
        return out;
    }

    /**
     * Loads the pack if needed; anything other than raw bytes, including a missing file, gives
     * null.
     */
    public static Object getSound(int id) {
        Object data = get(id);
        return data instanceof byte[] ? data : null;
    }
}
