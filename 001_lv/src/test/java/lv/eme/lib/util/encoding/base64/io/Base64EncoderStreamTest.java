package lv.eme.lib.util.encoding.base64.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base64EncoderStreamTest {

    @Test
    void closeWritesTheFinalQuantumWithPadding() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        OutputStream out = Base64EncoderStream.wrap(target);
        out.write(data, 0, 50);
        out.write(data[50]);
        out.write(data, 51, 49);
        out.close();

        String text = target.toString(StandardCharsets.US_ASCII);
        assertEquals("==", text.substring(text.length() - 2));
        assertArrayEquals(data, java.util.Base64.getMimeDecoder().decode(text));
    }
}
