/*
 * Converts the readable sources into the binary files the game loads, and writes blank PNG images
 * and silent WAV tracks. read parses a source into Section objects and of picks the sections of
 * one kind. Each writer method then streams their fields through a DataOutputStream in a fixed
 * order, field by field, to match the reader it serves. file buffers each output in memory and
 * writes it only after its body has finished. effects fills effectNames, and entities uses that
 * list to turn item-kind effect names into indices, so main runs effects before entities.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the readable sources in this folder, each exactly as its
 * reader in the game reads it, and the blank placeholder art and music.
 *
 * Usage: java DataWriter.java SOURCE_DIR OUTPUT_DIR
 *
 * Sources are sections "[kind id]" followed by "field = value" lines; a field may repeat, and
 * lists are separated by commas. Language files are "KEY = text" lines, "\n" standing for a line
 * break.
 */
public class DataWriter {

    /** One "[kind id]" section. */
    static final class Section {
        final String kind;
        final String id;
        /**
         * Values per field name in the order they appeared. A repeated field, such as several
         * "action" lines, appends to one list, and LinkedHashMap keeps the fields in file order.
         */
        final Map<String, List<String>> fields = new LinkedHashMap<>();

        Section(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        /**
         * Returns the first value of the field, ignoring later repeats, or the fallback when the
         * field never appeared.
         */
        String get(String name, String fallback) {
            List<String> v = fields.get(name);
            return v == null ? fallback : v.get(0);
        }

        /**
         * A required field: a missing one aborts the whole run, with the section's kind and id in
         * the message.
         */
        String get(String name) {
            String v = get(name, null);
            if (v == null) {
                throw new IllegalArgumentException("[" + kind + " " + id + "] lacks " + name);
            }
            return v;
        }

        /**
         * Parses the first value, or the fallback turned into text; a value that is not a decimal
         * integer throws NumberFormatException.
         */
        int num(String name, int fallback) {
            return Integer.parseInt(get(name, "" + fallback));
        }

        /**
         * Every value of a repeated field. A missing field gives a new empty list that is not
         * stored in the map.
         */
        List<String> all(String name) {
            List<String> v = fields.get(name);
            return v == null ? new ArrayList<>() : v;
        }

        /**
         * Splits the first value on commas, trims the parts and drops empty ones: "a, ,b," gives
         * [a, b], and a missing field gives an empty list.
         */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String part : get(name, "").split(",")) {
                if (part.trim().length() > 0) {
                    out.add(part.trim());
                }
            }
            return out;
        }
    }

    /**
     * Parses a source line by line. Blank lines and lines starting with # after trimming are
     * skipped, and a line starting with [ opens a new section. Any other line is split at its
     * first = into a field of the current section.
     */
    static List<Section> read(File file) throws IOException {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[")) {
                // "[effect fire bolt]" gives kind "effect" and id "fire bolt", since the split
                // stops after the first run of whitespace; "[archive]" gives id "".
                String[] head = t.substring(1, t.indexOf(']')).trim().split("\\s+", 2);
                current = new Section(head[0], head.length > 1 ? head[1] : "");
                sections.add(current);
                continue;
            }
            // Only the first = splits, so a value may itself contain =. Both sides are trimmed, so
            // spaces at the ends of a value are lost.
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            current.fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return sections;
    }

    /**
     * Keeps the sections of one kind in file order.
     */
    static List<Section> of(List<Section> all, String kind) {
        List<Section> out = new ArrayList<>();
        for (Section s : all) {
            if (s.kind.equals(kind)) {
                out.add(s);
            }
        }
        return out;
    }

    final File source;
    final File output;
    /**
     * Effect ids in the order they are written to effects.bin, so an id's position here is its
     * index in that file.
     */
    final List<String> effectNames = new ArrayList<>();

    DataWriter(File source, File output) {
        this.source = source;
        this.output = output;
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs body against an in-memory buffer and only then opens the target, so a body that throws
     * never leaves a partly written file. Parent folders are created for names such as
     * languages/xx.bin.
     */
    void file(String name, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.flush();
        File target = new File(output, name);
        target.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(target)) {
            f.write(bytes.toByteArray());
        }
    }

    /** BitArray: a byte count, then bit k in byte k/8, lowest bit first. */
    static void bits(DataOutputStream out, List<String> set) throws IOException {
        // Bit indices are decimal strings, and the byte count comes from the highest one. For {0,
        // 9}: max 9 gives (9+8)/8 = 2 bytes, byte 0 gets 0x01 and byte 1 gets 0x02. An empty set
        // still writes one zero byte.
        int max = -1;
        for (String s : set) {
            max = Math.max(max, Integer.parseInt(s));
        }
        byte[] data = new byte[Math.max(1, (max + 8) / 8)];
        for (String s : set) {
            int k = Integer.parseInt(s);
            data[k / 8] |= 1 << (k % 8);
        }
        // The count is a single byte, so indices must stay below 2040 (255 bytes × 8).
        out.writeByte(data.length);
        out.write(data);
    }

    /** Bits given by name, at their place in the names list. */
    static List<String> named(List<String> set, String[] names) {
        // Maps each flag name to its position in names, as a decimal string for bits: with
        // EFFECT_FLAGS, "HEALING" becomes "2". A name not in the table aborts the run, and a
        // repeated name sets the same bit twice.
        List<String> out = new ArrayList<>();
        for (String s : set) {
            int k = java.util.Arrays.asList(names).indexOf(s);
            if (k < 0) {
                throw new IllegalArgumentException("unknown flag " + s);
            }
            out.add("" + k);
        }
        return out;
    }

    /**
     * Positions in this table are the type codes written as one byte, so the entries must keep
     * their order; NONE is 0.
     */
    static final String[] EFFECT_TYPES = { "NONE", "FIRE", "SLOW", "POISON", "HEAL", "TELEPORT", "ENCHANT", "RECHARGE", "DRAIN", "DAMAGE", "CLONE", "CHARM", "MAPPING", "TRAIN", "SUMMONEVIL", "SUMMONRANDOMALLY", "DISEASE", "DISARM", "KNOCKBACK", "CUREPOISON", "STUN", "RECALL", "MUTATION", "MELEE", "DETECTMONSTERS", "SHAPESHIFT", "CANCELSHAPESHIFT", "FALLDOWN", "CREATERANDOMITEM", "CREATEBOOK", "TRIGGERMAP", "DART", "CLEANSE", "LEVITATE", "ENDLEVITATE", "SLEEP", "MAGICPOISON", "WAKE", "SUMMON", "BANISH", "USEPORTAL", "TICKLE", "SUMMONALLY", "MISSILE", "ADDMOVEEFFECT", "REMOVEMOVEEFFECT", "MERGESAMETYPE", "MERGEANYWEAKER", "DEPLETE", "ADDACTIONEFFECT", "REMOVEACTIONEFFECT", "CREATEITEM", "EXTINGUISHFIRE", "CREATECELL" };
    /**
     * Bit positions for effect flags, with INVENTORYONLY as bit 0.
     */
    static final String[] EFFECT_FLAGS = { "INVENTORYONLY", "CLEANSABLE", "HEALING", "NOSPAM", "SUMMON", "NODESCRIPTION", "NOFAIL", "NORANDOM" };
    static final String[] AREA_FLAGS = { "STARTATTARGET", "EXCLUDETARGET" };

    /** effects.bin: int count, then each Effect record (area.Effect). */
    void effects() throws IOException {
        List<Section> effects = of(read(new File(source, "effects.txt")), "effect");
        file("effects.bin", out -> {
            out.writeInt(effects.size());
            for (Section e : effects) {
                // Recorded in write order so that entities() can look an effect up by its index.
                effectNames.add(e.id);
                out.writeUTF(e.id);
                out.writeByte(java.util.Arrays.asList(EFFECT_TYPES).indexOf(e.get("type")));
                bits(out, named(e.list("flags"), EFFECT_FLAGS));
                // The area name is written as text and also decides the width of the length that
                // follows. CIRCLE has an int, NONE, SINGLE and VISIBLE have none, and any other
                // area has a byte.
                String area = e.get("area", "SINGLE");
                out.writeUTF(area);
                bits(out, named(e.list("areaflags"), AREA_FLAGS));
                if (area.equals("CIRCLE")) {
                    out.writeInt(e.num("length", 1));
                } else if (!area.equals("NONE") && !area.equals("SINGLE") && !area.equals("VISIBLE")) {
                    out.writeByte(e.num("length", 1));
                }
                out.writeShort(e.num("cost", 0));
                out.writeShort(e.num("power", 0));
                out.writeByte(e.num("duration", 0));
                out.writeUTF(e.get("description", ""));
                out.writeUTF(e.get("suffix", ""));
            }
        });
    }

    /** ActionEffects: byte count, then per action UTF name, byte count, UTF effect names. */
    static void actions(DataOutputStream out, Section s) throws IOException {
        // Each "action" line is a name followed by effect names, separated by whitespace: "onhit
        // fire poison" writes "onhit", 2, "fire", "poison".
        List<String> lines = s.all("action");
        out.writeByte(lines.size());
        for (String line : lines) {
            String[] parts = line.split("\\s+");
            out.writeUTF(parts[0]);
            out.writeByte(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                out.writeUTF(parts[i]);
            }
        }
    }

    /** One EntityData record, in the order of its reading constructor. */
    static void entity(DataOutputStream out, Section e) throws IOException {
        out.writeUTF(e.id);
        out.writeUTF(e.get("name"));
        out.writeUTF(e.get("description"));
        out.writeUTF(e.get("names", ""));
        out.writeByte(e.num("depth", 0));
        out.writeByte(e.num("maxdepth", 0));
        out.writeShort(e.num("weight", 0));
        out.writeByte(e.num("rolled", 0));
        out.writeByte(e.num("tier", 0));
        // Each stat is "value bonus". "attack = 12 3" writes short 12 and byte 3, "attack = 12"
        // writes 12 and 0, and a missing stat writes 0 and 0.
        for (String stat : new String[] { "count", "attack", "defense", "magic", "speed", "hp", "mana", "xp" }) {
            String[] v = e.get(stat, "0").split("\\s+");
            out.writeShort(Integer.parseInt(v[0]));
            out.writeByte(v.length > 1 ? Integer.parseInt(v[1]) : 0);
        }
        out.writeByte(e.num("shield", 0));
        actions(out, e);
        out.writeByte(0);
        // Only the first character of the glyph is kept, written as two bytes, so a glyph field
        // that is given must not be empty.
        out.writeChar(e.get("glyph", "?").charAt(0));
        out.writeShort(e.num("tile", 0));
        out.writeByte(e.num("state", 2));
        // Entity flags are given as bit numbers, not names.
        bits(out, e.list("flags"));
        List<String> tags = e.list("tags");
        out.writeByte(tags.size());
        for (String tag : tags) {
            out.writeUTF(tag);
        }
    }

    static void spawns(DataOutputStream out, Section e) throws IOException {
        // Each "carries" line is an id with an optional count: "gold 50" writes "gold" and 50, and
        // "potion" writes a count of 1.
        List<String> lines = e.all("carries");
        out.writeByte(lines.size());
        for (String line : lines) {
            String[] parts = line.split("\\s+");
            out.writeUTF(parts[0]);
            out.writeShort(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        }
    }

    /** Groups of one kind, in the order the kinds first appear. */
    static Map<Integer, List<Section>> byKind(List<Section> sections) {
        // Groups on the numeric kind field, 0 when it is absent. LinkedHashMap keeps
        // first-appearance order, so the group order follows the source.
        Map<Integer, List<Section>> groups = new LinkedHashMap<>();
        for (Section s : sections) {
            groups.computeIfAbsent(s.num("kind", 0), k -> new ArrayList<>()).add(s);
        }
        return groups;
    }

    /**
     * monsters.bin, items.bin, players.bin: short count, byte group count, then per group byte
     * kind (items: byte count and effect indices) and byte count of records; monsters and players
     * follow each record with what they carry.
     */
    void entities() throws IOException {
        List<Section> all = read(new File(source, "entities.txt"));
        // Per item kind, the comma list of effect names shared by every item of that kind. The
        // itemkind id must be the kind's decimal number to be found by the lookup below.
        Map<String, String> kindEffects = new HashMap<>();
        for (Section k : of(all, "itemkind")) {
            kindEffects.put(k.id, k.get("effects", ""));
        }
        for (String kind : new String[] { "monster", "item", "player" }) {
            List<Section> list = of(all, kind);
            String name = kind.equals("player") ? "players.bin" : kind + "s.bin";
            file(name, out -> {
                // The total record count goes first, even though the records are then written
                // grouped by kind.
                out.writeShort(list.size());
                Map<Integer, List<Section>> groups = byKind(list);
                out.writeByte(groups.size());
                for (Map.Entry<Integer, List<Section>> g : groups.entrySet()) {
                    out.writeByte(g.getKey());
                    if (kind.equals("item")) {
                        List<String> effects = new ArrayList<>();
                        // Example: [itemkind 3] with effects = heal, fire makes group 3 write 2
                        // and then the positions of heal and fire in effectNames.
                        for (String n : kindEffects.getOrDefault("" + g.getKey(), "").split(",")) {
                            if (n.trim().length() > 0) {
                                effects.add(n.trim());
                            }
                        }
                        out.writeByte(effects.size());
                        for (String n : effects) {
                            out.writeByte(effectNames.indexOf(n));
                        }
                    }
                    out.writeByte(g.getValue().size());
                    for (Section e : g.getValue()) {
                        entity(out, e);
                        // Items carry nothing, so only monster and player records are followed by
                        // their carries list.
                        if (!kind.equals("item")) {
                            spawns(out, e);
                        }
                    }
                }
            });
        }
    }

    /** names.bin: byte count, then UTF identifier and UTF pattern. */
    void names() throws IOException {
        List<Section> names = of(read(new File(source, "names.txt")), "names");
        file("names.bin", out -> {
            // writeByte keeps only the low eight bits, so this file holds at most 255 name
            // sections.
            out.writeByte(names.size());
            for (Section n : names) {
                out.writeUTF(n.id);
                out.writeUTF(n.get("pattern"));
            }
        });
    }

    /**
     * cells.bin: int count, then CellData records; then int count of symbols, each byte symbol
     * and UTF cell id.
     */
    void cells() throws IOException {
        List<Section> cells = of(read(new File(source, "cells.txt")), "cell");
        file("cells.bin", out -> {
            out.writeInt(cells.size());
            // Symbol mappings are gathered across all cells and written after the last cell
            // record.
            List<String[]> symbols = new ArrayList<>();
            for (Section c : cells) {
                out.writeUTF(c.id);
                out.writeUTF(c.get("description"));
                out.writeUTF(c.get("key", ""));
                out.writeChar(c.get("glyph", " ").charAt(0));
                out.writeByte(c.num("color", 0));
                // The known colour and the known and found tiles fall back to the plain colour and
                // tile when they are not given.
                out.writeByte(c.num("colorknown", c.num("color", 0)));
                out.writeShort(c.num("tile", 0));
                out.writeShort(c.num("tileknown", c.num("tile", 0)));
                out.writeShort(c.num("tilefound", c.num("tile", 0)));
                List<String> frames = c.list("frames");
                out.writeByte(frames.size());
                for (String f : frames) {
                    out.writeShort(Integer.parseInt(f));
                }
                out.writeByte(c.num("movecost", 1));
                bits(out, c.list("flags"));
                List<String> effects = c.all("effect");
                out.writeByte(effects.size());
                for (String line : effects) {
                    // An effect line is a trigger, a comma list of names, a target or - for none,
                    // and then free text. The limit of 4 keeps the spaces in that text: "onenter
                    // fire,slow - burns you" writes "onenter", 2, "fire", "slow", "", "burns you".
                    String[] p = line.split("\\s+", 4);
                    out.writeUTF(p[0]);
                    String[] names = p[1].split(",");
                    out.writeByte(names.length);
                    for (String n : names) {
                        out.writeUTF(n);
                    }
                    out.writeUTF(p.length > 2 && !p[2].equals("-") ? p[2] : "");
                    out.writeUTF(p.length > 3 ? p[3] : "");
                }
                // Each character of symbols maps to this cell: symbols = #% on cell wall adds (#,
                // wall) and (%, wall).
                for (char ch : c.get("symbols", "").toCharArray()) {
                    symbols.add(new String[] { "" + ch, c.id });
                }
            }
            out.writeInt(symbols.size());
            for (String[] s : symbols) {
                // writeByte keeps the low eight bits of the character, so only characters below
                // 256 come through unchanged.
                out.writeByte(s[0].charAt(0));
                out.writeUTF(s[1]);
            }
        });
    }

    /** themes.bin: int count, then UTF tag, UTF music, UTF floor and wall cell ids. */
    void themes() throws IOException {
        List<Section> themes = of(read(new File(source, "themes.txt")), "theme");
        file("themes.bin", out -> {
            out.writeInt(themes.size());
            for (Section t : themes) {
                out.writeUTF(t.id);
                out.writeUTF(t.get("music"));
                out.writeUTF(t.get("floor"));
                out.writeUTF(t.get("wall"));
            }
        });
    }

    /** world.bin: int count, then each Level record (dungeon.Level). */
    void world() throws IOException {
        List<Section> levels = of(read(new File(source, "world.txt")), "level");
        file("world.bin", out -> {
            out.writeInt(levels.size());
            for (Section l : levels) {
                out.writeUTF(l.id);
                out.writeUTF(l.get("name"));
                out.writeByte(l.num("depth", 1));
                out.writeUTF(l.get("theme"));
                out.writeUTF(l.get("parent", ""));
                for (String tile : new String[] { "up", "down", "default", "alt", "base" }) {
                    out.writeUTF(l.get(tile, ""));
                }
                for (String count : new String[] { "hills", "trees", "ruins", "lakes" }) {
                    out.writeInt(l.num(count, 0));
                }
                // finished and flagall are numbers in the source, written as true for any nonzero
                // value.
                out.writeBoolean(l.num("finished", 0) != 0);
                out.writeBoolean(l.num("flagall", 0) != 0);
                List<String> pieces = l.list("pieces");
                out.writeByte(pieces.size());
                for (String p : pieces) {
                    out.writeUTF(p);
                }
            }
        });
    }

    /**
     * A map-piece archive: byte block width and height, then per piece short weight, byte flags,
     * byte count and UTF entity keys, byte width and height, and the rows' characters.
     */
    void pieces() throws IOException {
        // Each file in the pieces folder, which must exist, becomes one archive named by the id of
        // its first archive section.
        File dir = new File(source, "pieces");
        for (File f : dir.listFiles()) {
            List<Section> all = read(f);
            Section archive = of(all, "archive").get(0);
            file(archive.id, out -> {
                // Block width and height default to 35.
                out.writeByte(archive.num("blockwidth", 35));
                out.writeByte(archive.num("blockheight", 35));
                for (Section p : of(all, "piece")) {
                    // Rows are the repeated row fields in order. read trims each one, so a row
                    // cannot begin or end with spaces.
                    List<String> rows = p.all("row");
                    List<String> entities = p.list("entities");
                    out.writeShort(p.num("weight", 1));
                    // Weight defaults to 1 and flags to 4.
                    out.writeByte(p.num("flags", 4));
                    out.writeByte(entities.size());
                    for (String e : entities) {
                        out.writeUTF(e);
                    }
                    // Width is the first row's length and height is the row count. Rows are
                    // written back to back with no separator, so every row must be as long as the
                    // first for the reader to split them. Characters outside ASCII become ?.
                    out.writeByte(rows.get(0).length());
                    out.writeByte(rows.size());
                    for (String row : rows) {
                        out.write(row.getBytes(StandardCharsets.US_ASCII));
                    }
                }
            });
        }
    }

    /**
     * quests.bin: int count, then each QuestData record; the reward effect and next quest are
     * named by id ("" for none).
     */
    void quests() throws IOException {
        List<Section> quests = of(read(new File(source, "quests.txt")), "quest");
        file("quests.bin", out -> {
            out.writeInt(quests.size());
            for (Section q : quests) {
                out.writeUTF(q.id);
                out.writeUTF(q.get("name"));
                out.writeUTF(q.get("description"));
                out.writeByte(q.num("rank", 0));
                out.writeUTF(q.get("giver", ""));
                out.writeUTF(q.get("turnin", ""));
                out.writeUTF(q.get("objective"));
                out.writeUTF(q.get("target", ""));
                out.writeShort(q.num("count", 1));
                List<String> rewards = q.all("reward");
                out.writeByte(rewards.size());
                for (String r : rewards) {
                    // Each reward line is an id with an optional count, 1 by default.
                    String[] p = r.split("\\s+");
                    out.writeUTF(p[0]);
                    out.writeShort(p.length > 1 ? Integer.parseInt(p[1]) : 1);
                }
                out.writeUTF(q.get("effect", ""));
                out.writeShort(q.num("mindepth", 0));
                out.writeUTF(q.get("next", ""));
                // Options fold into a bit mask: ENDSGAME 1, NOABANDON 2, FROMSTART 4, and 0 for
                // any other name. "ENDSGAME, FROMSTART" gives 5.
                int options = 0;
                for (String o : q.list("options")) {
                    options |= o.equals("ENDSGAME") ? 1 : o.equals("NOABANDON") ? 2 : o.equals("FROMSTART") ? 4 : 0;
                }
                out.writeByte(options);
            }
        });
    }

    /** languages/xx.bin: short count, then UTF key and UTF text. */
    void languages() throws IOException {
        for (File f : new File(source, "languages").listFiles()) {
            Map<String, String> texts = new LinkedHashMap<>();
            // Language files are raw KEY = text lines, not sections. # marks a comment only at the
            // very start of a line, and lines without = are skipped.
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (line.trim().isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                // A literal backslash-n in the text becomes a line break, so "Hi\nthere" gives two
                // lines. A repeated key takes the later text but keeps its first position in the
                // LinkedHashMap.
                texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\\n", "\n"));
            }
            // xx.txt becomes languages/xx.bin.
            file("languages/" + f.getName().replace(".txt", ".bin"), out -> {
                out.writeShort(texts.size());
                for (Map.Entry<String, String> t : texts.entrySet()) {
                    out.writeUTF(t.getKey());
                    out.writeUTF(t.getValue());
                }
            });
        }
    }

    /** Blank images: "name width height" lines. */
    void images() throws IOException {
        for (String line : Files.readAllLines(new File(source, "images.txt").toPath())) {
            // Each line is "name width height". Lines with fewer than three words or starting with
            // # are skipped.
            String[] p = line.trim().split("\\s+");
            if (p.length < 3 || p[0].startsWith("#")) {
                continue;
            }
            // A new TYPE_INT_ARGB image has every pixel zero, so the PNG is fully transparent.
            BufferedImage image = new BufferedImage(Integer.parseInt(p[1]), Integer.parseInt(p[2]), BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(image, "png", new File(output, p[0]));
        }
    }

    /**
     * Silent tracks under the names the game asks for. The host plays sampled sound only, so each
     * is a second of 8 kHz, 8-bit mono silence in a RIFF WAVE container.
     */
    void music() throws IOException {
        for (String line : Files.readAllLines(new File(source, "music.txt").toPath())) {
            String name = line.trim();
            if (name.isEmpty() || name.startsWith("#")) {
                continue;
            }
            file(name, out -> {
                int samples = 8000;
                out.writeBytes("RIFF");
                // WAV fields are little-endian, while DataOutputStream writes big-endian, hence
                // reverseBytes. The RIFF size 36 + samples counts WAVE (4), the fmt chunk (24) and
                // the data header (8) plus the samples: 8036, for a file of 8044 bytes.
                out.writeInt(Integer.reverseBytes(36 + samples));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                // Format 1 is PCM, followed by a channel count of 1.
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 1));
                // Sample rate 8000, and a byte rate of 8000 × 1 channel × 1 byte; then block align
                // 1 and 8 bits per sample.
                out.writeInt(Integer.reverseBytes(8000));
                out.writeInt(Integer.reverseBytes(8000));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 8));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(samples));
                for (int i = 0; i < samples; i++) {
                    // 8-bit PCM is unsigned, so 0x80 is the zero level and the whole track is
                    // silent.
                    out.write(0x80);
                }
            });
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the source folder and args[1] the output folder.
        DataWriter w = new DataWriter(new File(args[0]), new File(args[1]));
        w.output.mkdirs();
        // effects must come before entities, which reads effectNames; the writers after it do not
        // depend on each other.
        w.effects();
        w.entities();
        w.names();
        w.cells();
        w.themes();
        w.world();
        w.pieces();
        w.quests();
        w.languages();
        w.images();
        w.music();
    }
}
