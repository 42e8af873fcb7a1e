/*
 * Reads a packed archive from the /data.pak resource: a 12-byte header of three big-endian ints
 * (total size, index size, entry count), then an index of records separated by byte 13, each a
 * 4-byte size followed by a name, then the entry bytes laid end to end. init must run first. It
 * builds the shared top-level instance from the header and index alone. Nested instances use that
 * instance's offsets to skip to their own header inside the same resource, and they also load
 * their data. Lookups go through indexOf, which compares names without the caller's first
 * character; loadEntry, getImage and getString then read that entry's slice of data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class DataPak {

    /**
     * Entry bytes of a nested archive, starting right after its index; stays null when nested is
     * false, so the top-level instance serves lookups only.
     */
    private byte[] data;                    //数据文件
    private int totalSize, indexSize, entryCount;
    private byte[][] entryNames;                        //names
    private short[] entrySizes;
    /**
     * Start of each entry within data, as a running sum of the sizes before it: sizes 300, 120 and
     * 50 give offsets 0, 300 and 420.
     */
    public int[] entryOffsets;
    /**
     * Set by init; the nested constructor reads its index, so init must come first.
     */
    public static DataPak instance = null;
    /**
     * A stored entry starting with these four bytes is returned by loadEntry without them;
     * lzMarker differs only in its last byte and marks LZ-compressed data.
     */
    public static final byte[] plainMarker = {10, 11, 12, 33};
    public static final byte[] lzMarker = {10, 11, 12, 46};

    public DataPak(String archivePath, boolean nested) {
        try {
            int baseOffset = 0;
            if (nested) {
                // The nested archive's bytes start after the top-level 12-byte header and index:
                // an entry at offset 300 with indexSize 80 begins at 12 + 80 + 300 = 392.
                int rank = DataPak.instance.indexOf(archivePath);
                baseOffset += 12 + DataPak.instance.indexSize + DataPak.instance.entryOffsets[rank];
            }

            DataInputStream is = new DataInputStream(DataPak.class.getResourceAsStream("/data.pak"));
            is.skip(baseOffset);
            byte[] tmp = new byte[4];
            is.readFully(tmp);
            totalSize = readInt(tmp);
            is.readFully(tmp);
            indexSize = readInt(tmp);
            is.readFully(tmp);
            entryCount = readInt(tmp);

            byte[] index = new byte[indexSize];
            is.readFully(index);

            entryNames = new byte[entryCount][];
            entryOffsets = new int[entryCount];
            entrySizes = new short[entryCount];

            int nameStart = 0, entryCounter = 0;
            int totalCounter = 0;
            // The loop runs one past the end so the last record, which has no trailing 13, is
            // still closed off.
            for (int i = 0; i <= index.length; i++) {
                // A 13 counts as a separator only when more than four bytes lie past nameStart, so
                // a 13 inside the size field is not taken as one.
                if (i < index.length && index[i] != 13
                        || i - nameStart - 4 <= 0)
                    continue;

                // Only the low 16 bits survive the cast to short: size bytes 00 00 01 2C give 300.
                entrySizes[entryCounter] = (short) (index[nameStart] << 24 | index[nameStart + 1] << 16 | index[nameStart + 2] << 8 | index[nameStart + 3] & 0xFF);
                entryOffsets[entryCounter] = totalCounter;
                totalCounter += entrySizes[entryCounter];


                int len = i - nameStart - 4;
                entryNames[entryCounter] = new byte[len];
                for (int j = 0; j < len; j++)
                    entryNames[entryCounter][j] = index[nameStart + 4 + j];
                nameStart = i + 1;
                entryCounter++;
            }

            if (nested) {
                // The data block is the archive's total size less its index and the 12-byte
                // header.
                data = new byte[totalSize - indexSize - 12];
                is.readFully(data);
            }
            is.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Big-endian, with each byte masked so it is not sign-extended: bytes 00 00 01 2C give 300.
     */
    private int readInt(byte[] buffer) {
        return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3]
                & 0xff;
    }

    /**
     * The first byte of search is skipped, so "/ab" matches a stored name "ab"; lengths must
     * differ by exactly one.
     */
    private boolean matches(int rank, byte[] search) {
        if (entryNames[rank].length != search.length - 1)
            return false;
        for (int i = 1; i < search.length; i++)
            if (entryNames[rank][i - 1] != search[i])
                return false;
        return true;
    }

    /**
     * name must be present: a -1 rank from indexOf is used directly as an array index.
     */
    public byte[] loadEntry(String name) {
        int rank = indexOf(name);
        byte[] result = new byte[entrySizes[rank]];
        System.arraycopy(data, entryOffsets[rank], result, 0, result.length);

        int method = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(result);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] magic = new byte[4];
            // An entry shorter than four bytes leaves the rest of magic zero, so it is treated as
            // raw.
            bais.read(magic);
            for (int i = 2; i >= 0; i--)
                if (magic[i] != plainMarker[i])
                    method = 1;

            // With the first three bytes matching, the fourth picks plain (33), LZ (46) or raw for
            // anything else.
            if (method == 0 && magic[3] != plainMarker[3])
                if (magic[3] == lzMarker[3])
                    method = 2;
                else
                    method = 1;

            // A plain entry (method 0) loses its marker and an LZ entry (method 2) runs through
            // lzDecompress; a raw entry is returned as stored.
            if (method != 1) {
                if (method == 0)
                    baos.write(result, 4, result.length - 4);
                else
                    lzDecompress(bais, baos, 0, 1);
                result = baos.toByteArray();
            }

        } catch (Exception e) {
        }
        // If decoding throws, result still holds the stored bytes, marker included.
        return result;
    }

    public int indexOf(String entryName) {
        if (entryName == null) return -1;
        // Name bytes use the platform default charset; if names repeat, the first match wins.
        byte[] search = entryName.getBytes();
        for (int i = 0; i < entryOffsets.length; i++)
            if (matches(i, search))
                return i;
        return -1;
    }

    public static void init() {
        // With nested false, only the header and index are read, from offset 0.
        DataPak.instance = new DataPak("/data.pak", false);
    }

    public Image getImage(String name) {
        Image img = null;
        int rank = indexOf(name);
        if (rank == -1) return null;

        try {
            // The stored bytes are decoded as they are, without removing any marker; null comes
            // back when the name is absent or decoding fails.
            img = Image.createImage(data, entryOffsets[rank], entrySizes[rank]);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Decodes the entry as one- to three-byte UTF-8-style sequences: E4 B8 AD gives (4 << 12) +
     * (0x38 << 6) + 0x2D = 0x4E2D. The first decoded character is left out of the result.
     */
    public String getString(String name) {
        int rank = indexOf(name);
        int offset = entryOffsets[rank];
        short length = entrySizes[rank];

        char[] result = new char[length * 2];
        int resultIndex = 0;
        int byteIndex = 0;
        while (byteIndex < length) {
            char ch;
            if ((data[byteIndex + offset] & 0x80) != 0) {
                // Lead bit 0x20 set means three bytes, otherwise two: C3 A9 gives (3 << 6) + 0x29
                // = 0xE9.
                if ((data[byteIndex + offset] & 0x20) != 0) {
                    ch = (char) ((data[byteIndex + offset] & 0xf) << 12);
                    ch += (char) ((data[1 + byteIndex + offset] & 0x3f) << 6);
                    ch += (char) (data[2 + byteIndex + offset] & 0x3f);
                    byteIndex += 3;
                } else {
                    ch = (char) ((data[byteIndex + offset] & 0x1f) << 6);
                    ch += (char) (data[1 + byteIndex + offset] & 0x3f);
                    byteIndex += 2;
                }
            } else {
                ch = (char) data[byteIndex + offset];
                byteIndex++;
            }
            result[resultIndex++] = ch;
        }
        return new String(result, 1, resultIndex - 1);
    }

    /**
     * LZSS decoder over a 4096-byte ring window: copies from inStream to outStream until input
     * runs out and returns the bytes written, or -1 if none.
     */
    public final int lzDecompress(ByteArrayInputStream inStream, ByteArrayOutputStream outStream, int outTotalSize, int dataSize) {
        final int N = 0x1000;        // 4096
        final int F = 18;
        final int THRESHOLD = 2;

        // The window starts zero-filled and writing starts at N - F = 4078.
        byte[] window = new byte[N + (F - 1)];
        int writeIndex = 0, nodeOut = 0, matchRank = 0, matchSize = 0, bytesCopied = 0, bytesWritten = 0, flagByte = 0,
                state = 0;

        if (state == 0) {
            writeIndex = N - F;
            flagByte = 0;
        }


        int index = 0, inputByte = 0, fetchedByte = 0;
        while (true) {
            // Copies one byte of a pending match per pass; each byte enters the window before
            // later ones are read, so an overlapping match repeats recent output.
            if (state == 2 && bytesCopied <= matchSize) {
                nodeOut = (matchRank + bytesCopied) & (N - 1);
                index = window[nodeOut];
                window[writeIndex++] = (byte) index;
                outStream.write((byte) index);
                outTotalSize++;
                writeIndex &= N - 1;
                bytesCopied++;
                bytesWritten++;
                continue;
            }

            // Flag bits are used lowest first; the 0xff00 sentinel keeps bit 8 set for eight
            // shifts, after which a new flag byte is read.
            flagByte = flagByte >>> 1;
            if ((flagByte & 0x100) == 0) {
                // End of input ends decoding, even in the middle of a token.
                if ((fetchedByte = inStream.read()) == -1) break;
                flagByte = 0xff00 | fetchedByte;
            }
            if ((flagByte & 1) == 1) {
                if ((fetchedByte = inStream.read()) == -1) break;
                state = 1;
                window[writeIndex++] = (byte) fetchedByte;
                writeIndex &= N - 1;
                outStream.write((byte) fetchedByte);
                outTotalSize++;
                bytesWritten++;
            } else {
                if ((inputByte = inStream.read()) == -1) break;
                if ((index = inStream.read()) == -1) break;
                // A reference holds a 12-bit position and a 4-bit length: bytes 34 52 give
                // position 0x534 and matchSize 4, and bytesCopied running 0 to 4 copies 5 bytes.
                matchRank = ((index & 0xf0) << 4) | inputByte;
                matchSize = (index & 0xf) + THRESHOLD;
                state = 2;
                bytesCopied = 0;
            }
        }
        if (bytesWritten == 0) return -1;
        return bytesWritten;
    }
}
