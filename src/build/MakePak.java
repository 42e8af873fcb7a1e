import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds /data.pak, the archive DataPak reads, from the readable sources in one folder: each
 * sub-folder becomes an inner pack "/name.pak" holding its files, stored plain (not compressed).
 * <ul>
 * <li>images.txt: "file width height colour[,colour...]" makes a flat-colour PNG placeholder,
 * one vertical band per colour (the frames of a tile sheet);</li>
 * <li>*.s, *.ini: UTF-8 text, given a BOM (DataPak drops the first char) and CRLF lines;</li>
 * <li>*.tab: a table; "layout" names the field types (b byte, s short, n 8-byte name, "-" when
 * blank), then one record a line; written as a 2-byte record count and the records;</li>
 * <li>*.map: a map; "tiles w h", "spawn t", "key c layer0 layer1", "trigger col row script",
 * then "grid" and one line of key chars a row;</li>
 * <li>anything else is copied as it is.</li>
 * </ul>
 * Lines starting with '#' are comments in images.txt and tables.
 * Usage: java MakePak.java SOURCE_DIR OUTPUT_FILE
 */
public class MakePak {

    public static void main(String[] args) throws IOException {
        // Sorting makes the pack order, and so the output bytes, the same on every run. The source
        // folder must exist, since listFiles gives null otherwise.
        File[] packs = sorted(new File(args[0]));
        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        for (File pack : packs) {
            // Plain files at the top level are skipped. Only folders become inner packs.
            if (pack.isDirectory()) {
                names.add(pack.getName() + ".pak");
                entries.add(pack(pack));
            }
        }
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), archive(names, entries));
    }

    static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    static byte[] pack(File dir) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        for (File file : sorted(dir)) {
            String name = file.getName();
            // Only ".o" files are not read as text. They always fall through to the raw copy
            // below.
            List<String> lines = name.endsWith(".o") ? null : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (name.equals("images.txt")) {
                for (String line : lines) {
                    String[] f = line.trim().split("\\s+");
                    // A line with any field count but four is skipped, and blank lines split to
                    // one field. A '#' counts only in the first column, because it is tested
                    // before trimming.
                    if (f.length == 4 && !line.startsWith("#")) {
                        names.add(f[0]);
                        entries.add(image(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3].split(",")));
                    }
                }
                // images.txt itself is never stored. Only the images it describes are.
                continue;
            }
            byte[] data;
            if (name.endsWith(".s") || name.endsWith(".ini")) {
                // Lines are joined with CRLF and get no line break after the last one.
                data = ("\uFEFF" + String.join("\r\n", lines)).getBytes(StandardCharsets.UTF_8);
            } else if (name.endsWith(".tab")) {
                data = table(lines);
                // The extension is dropped, so "items.tab" is stored as "items".
                name = name.substring(0, name.length() - 4);
            } else if (name.endsWith(".map")) {
                data = map(lines);
            } else {
                data = Files.readAllBytes(file.toPath());
            }
            names.add(name);
            entries.add(data);
        }
        return archive(names, entries);
    }

    /** A 12-byte header (total size, index size, entry count), the index, then the entries. */
    static byte[] archive(List<String> names, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            byte[] entry = entries.get(i);
            // The build stops on any entry of 32768 bytes or more. The limit is per entry, not per
            // pack.
            if (entry.length >= 32768) {
                throw new IOException(names.get(i) + " is over 32767 bytes");
            }
            // Each index record is a 4-byte big-endian length, the ASCII name, then byte 13. A
            // 2-byte entry "x" gives 00 00 00 02 'x' 0D, 6 bytes.
            new DataOutputStream(index).writeInt(entry.length);
            index.write(names.get(i).getBytes(StandardCharsets.US_ASCII));
            index.write(13);
            body.write(entry);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The total counts the 12-byte header too. One 2-byte entry "x" gives 12 + 6 + 2 = 20.
        out.writeInt(12 + index.size() + body.size());
        out.writeInt(index.size());
        out.writeInt(names.size());
        index.writeTo(out);
        body.writeTo(out);
        return bytes.toByteArray();
    }

    static byte[] image(int width, int height, String[] colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The integer division leaves the remainder columns at the right unpainted, black in a new
        // RGB image. Width 50 with 3 colours gives bands of 16, with columns 48 and 49 black.
        int band = width / colours.length;
        for (int i = 0; i < colours.length; i++) {
            // Colours are hex RGB without '#', as "ff0000".
            g.setColor(new Color(Integer.parseInt(colours[i], 16)));
            g.fillRect(i * band, 0, band, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static List<String[]> fields(List<String> lines) {
        List<String[]> result = new ArrayList<>();
        for (String line : lines) {
            String text = line.trim();
            // Unlike images.txt, '#' is tested after trimming, and blank lines are dropped.
            if (!text.isEmpty() && !text.startsWith("#")) {
                result.add(text.split("\\s+"));
            }
        }
        return result;
    }

    static byte[] table(List<String> lines) throws IOException {
        List<String[]> rows = fields(lines);
        // The first kept line is the layout. Its own first field is the word "layout", so types
        // start at index 1 and map to row field i - 1. A table with no lines at all fails here.
        String[] layout = rows.remove(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only the low 16 bits of the count are written.
        out.writeShort(rows.size());
        for (String[] row : rows) {
            for (int i = 1; i < layout.length; i++) {
                String value = row[i - 1];
                switch (layout[i]) {
                    // writeByte keeps the low 8 bits, so 200 is stored as 0xC8.
                    case "b" -> out.writeByte(Integer.parseInt(value));
                    case "s" -> out.writeShort(Integer.parseInt(value));
                    // Any type but b or s is a name padded with spaces to 8. "-" gives 8 spaces,
                    // and writeBytes keeps one byte per char.
                    default -> out.writeBytes(String.format("%-8s", value.equals("-") ? "" : value));
                }
            }
        }
        return bytes.toByteArray();
    }

    static byte[] map(List<String> lines) throws IOException {
        int[] tiles = new int[2];
        int spawn = 0;
        int[][] keys = new int[128][];
        List<String[]> triggers = new ArrayList<>();
        List<String> grid = new ArrayList<>();
        for (String line : lines) {
            // Once "grid" is seen, every later line is grid, blank or not.
            if (!grid.isEmpty() || line.equals("grid")) {
                grid.add(line);
                continue;
            }
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "tiles" -> tiles = new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2])};
                case "spawn" -> spawn = Integer.parseInt(f[1]);
                // Key chars index a 128-slot table, so they must be ASCII.
                case "key" -> keys[f[1].charAt(0)] = new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3])};
                case "trigger" -> triggers.add(f);
                default -> { }
            }
        }
        // This drops the "grid" line itself. The width comes from the first row, and every row
        // must be at least that long.
        grid.remove(0);
        int cols = grid.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Sizes are single bytes, so only the low 8 bits are kept.
        out.writeByte(cols);
        out.writeByte(grid.size());
        out.writeByte(tiles[0]);
        out.writeByte(tiles[1]);
        for (String row : grid) {
            for (int col = 0; col < cols; col++) {
                int[] cell = keys[row.charAt(col)];
                out.writeByte(cell[0]);
                out.writeByte(cell[1]);
            }
        }
        out.writeByte(triggers.size());
        for (String[] t : triggers) {
            // The cell is numbered row * cols + col. Column 3 of row 2 in a 20-wide map gives 43.
            out.writeShort(Integer.parseInt(t[2]) * cols + Integer.parseInt(t[1]));
            // The script name is stored as a one-byte length followed by its bytes.
            out.writeByte(t[3].length());
            out.writeBytes(t[3]);
        }
        // The spawn is written last, after the triggers.
        out.writeByte(spawn);
        return bytes.toByteArray();
    }
}
