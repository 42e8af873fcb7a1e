import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The archive format: an index of several entries with a nested pack, plain and LZ-compressed
 * entries, and UTF-8 text. DataPak reads /data.pak from its own class loader, so each test loads
 * DataPak in a loader that serves a hand-built archive under that name, a few bytes a read, as a
 * compressed entry of a jar is read.
 */
public class DataPakTest {

    /** A 12-byte header (total size, index size, count), the index, the entries. */
    static byte[] archive(Object... namesAndEntries) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Arguments alternate: a name, then its bytes.
        for (int i = 0; i < namesAndEntries.length; i += 2) {
            byte[] entry = (byte[]) namesAndEntries[i + 1];
            new DataOutputStream(index).writeInt(entry.length);
            index.write(((String) namesAndEntries[i]).getBytes(StandardCharsets.US_ASCII));
            index.write(13);
            body.write(entry);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(12 + index.size() + body.size());
        out.writeInt(index.size());
        out.writeInt(namesAndEntries.length / 2);
        index.writeTo(out);
        body.writeTo(out);
        return bytes.toByteArray();
    }

    /** The archive with the index's last byte 13 taken out: the last record ends with the index. */
    static byte[] unterminated(byte[] archive) {
        // The index ends at 12 plus the index size stored at offset 4.
        int indexEnd = 12 + ByteBuffer.wrap(archive).getInt(4);
        byte[] cut = new byte[archive.length - 1];
        // Everything is copied except the byte just before the index end.
        System.arraycopy(archive, 0, cut, 0, indexEnd - 1);
        System.arraycopy(archive, indexEnd, cut, indexEnd - 1, cut.length - indexEnd + 1);
        // Both the total size and the index size shrink by one. An index of 20 ends at 32 and
        // becomes 19, which is 32 - 13.
        ByteBuffer.wrap(cut).putInt(0, cut.length).putInt(4, indexEnd - 13);
        return cut;
    }

    /** DataPak, loaded afresh with the archive as its /data.pak. */
    static Class<?> dataPak(byte[] archive) throws Exception {
        // DataPak is defined afresh in each new loader, so its static state starts empty in every
        // test. Every other class comes from the parent.
        ClassLoader loader = new ClassLoader(DataPakTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("DataPak")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream in = getParent().getResourceAsStream("DataPak.class")) {
                        byte[] code = in.readAllBytes();
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream("/data.pak") strips the slash before asking the
                // loader, so the name here has none.
                if (!name.equals("data.pak")) {
                    return super.getResourceAsStream(name);
                }
                return new ByteArrayInputStream(archive) {
                    public int read(byte[] buffer, int offset, int length) {
                        // At most 7 bytes come back per read, so DataPak must handle short reads.
                        return super.read(buffer, offset, Math.min(length, 7));
                    }
                };
            }
        };
        Class<?> pak = loader.loadClass("DataPak");
        pak.getMethod("init").invoke(null);
        return pak;
    }

    static Object open(Class<?> pak, String name) throws Exception {
        return pak.getConstructor(String.class, boolean.class).newInstance(name, true);
    }

    static Object call(Object pak, String method, String entry) throws Exception {
        return pak.getClass().getMethod(method, String.class).invoke(pak, entry);
    }

    @Test
    public void indexFindsEntriesOfANestedPackPlainAndCompressed() throws Exception {
        byte[] plain = "plain text".getBytes(StandardCharsets.US_ASCII);
        // Flag byte 0b0111: three literals, then a back-reference to window position 0xFEE
        // (where writing starts) copying 3 + 3 bytes.
        byte[] compressed = {10, 11, 12, 46, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        // These are the same first three bytes as the compressed entry, but with 33. The loader
        // returns only what follows, "ab".
        byte[] marked = {10, 11, 12, 33, 'a', 'b'};
        // Starts like a marker but not quite: stored as it is.
        byte[] nearly = {10, 11, 13, 33, 1};
        byte[] inner = archive("one.t", plain, "two.z", compressed, "three.n", nearly, "four.p", marked);
        // A small first pack puts in.pak second in the top index, and not at the start of the
        // data.
        Class<?> pak = dataPak(archive("first.pak", archive("x", new byte[]{1}), "in.pak", unterminated(inner)));

        Object in = open(pak, "/in.pak");
        // Entry two is index 1. A prefix of a name, as "/two", is not found.
        assertEquals(1, pak.getMethod("indexOf", String.class).invoke(in, "/two.z"));
        assertEquals(-1, pak.getMethod("indexOf", String.class).invoke(in, "/two"));
        assertArrayEquals(plain, (byte[]) call(in, "loadEntry", "/one.t"));
        assertArrayEquals("abcabcabc".getBytes(StandardCharsets.US_ASCII), (byte[]) call(in, "loadEntry", "/two.z"));
        assertArrayEquals(nearly, (byte[]) call(in, "loadEntry", "/three.n"));
        assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), (byte[]) call(in, "loadEntry", "/four.p"));
    }

    @Test
    public void aPackOver32KbIsReadWhole() throws Exception {
        // Two 20000-byte entries make a pack over 32767 bytes, though each entry is under
        // MakePak's limit. The 5 in the last byte shows that the read reaches the end.
        byte[] second = new byte[20000];
        second[19999] = 5;
        Class<?> pak = dataPak(archive("big.pak", archive("a", new byte[20000], "b", second)));
        assertArrayEquals(second, (byte[]) call(open(pak, "/big.pak"), "loadEntry", "/b"));
    }

    @Test
    public void stringsAreUtf8WithTheFirstCharDropped() throws Exception {
        // The BOM is the dropped first char. "é" takes 2 bytes and "中" takes 3.
        byte[] text = "\uFEFFa\u00e9\u4e2d,".getBytes(StandardCharsets.UTF_8);
        Class<?> pak = dataPak(archive("t.pak", archive("s.ini", text)));
        assertEquals("a\u00e9\u4e2d,", call(open(pak, "/t.pak"), "getString", "/s.ini"));
    }
}
