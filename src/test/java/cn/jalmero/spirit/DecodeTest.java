/*
 * Checks Client.decode by feeding it Base64 text of bytes packed here with Deflater and comparing
 * what comes back with the input. One generated sample text serves a full round trip, a stream cut
 * in half and a raw deflate stream with no zlib wrapper, and an empty string covers the trivial
 * case.
 */
package cn.jalmero.spirit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Client.decode: Base64, then zlib inflate.
 */
public class DecodeTest {

    /**
     * nowrap true gives raw deflate with no zlib header or Adler-32 trailer, false gives the zlib
     * format decode reads; the loop drains output 1024 bytes at a time until the stream is
     * finished, and end frees the native memory.
     */
    private static byte[] deflate(byte[] data, boolean nowrap) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * i * 7919 % 1000 cycles through numbers such as 919 for i = 1 and 838 for i = 2, giving
     * repetitive text that is long enough for half of its packed form to still inflate to a
     * non-empty prefix.
     */
    private static byte[] text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append("label ").append(i * 7919 % 1000).append(' ');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void decodeGivesBackWhatWasDeflated() throws Exception {
        byte[] data = text();
        assertArrayEquals(data, Client.decode(Base64.getEncoder().encodeToString(deflate(data, false))));
    }

    @Test
    public void emptyStringGivesEmptyArray() throws Exception {
        // An empty string yields zero bytes rather than an exception.
        assertEquals(0, Client.decode("").length);
    }

    @Test
    public void dataCutShortGivesWhatWasInflatedSoFar() throws Exception {
        byte[] data = text();
        byte[] packed = deflate(data, false);
        // Keeping half the packed bytes drops the end of the stream and its checksum; decode must
        // then return what it inflated so far, which matches the start of the original.
        byte[] cut = Arrays.copyOf(packed, packed.length / 2);
        byte[] result = Client.decode(Base64.getEncoder().encodeToString(cut));
        assertTrue(result.length > 0 && result.length < data.length);
        assertArrayEquals(Arrays.copyOf(data, result.length), result);
    }

    /**
     * Raw deflate has no zlib header, so inflating it is expected to fail with
     * DataFormatException.
     */
    @Test(expected = DataFormatException.class)
    public void rawDeflateWithoutZlibHeaderIsRefused() throws Exception {
        Client.decode(Base64.getEncoder().encodeToString(deflate(text(), true)));
    }
}
