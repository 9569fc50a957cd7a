package lv.eme.lib.util.encoding.base64.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An output stream that writes the Base64 text (MIME form: lines of 76 characters separated by
 * "\n", no line break after the last line) of the bytes written to it. {@link #close()} writes the
 * final quantum with its padding and closes the underlying stream. The encoding is done by
 * {@link java.util.Base64}.
 */
public class Base64EncoderStream extends FilterOutputStream {

    private static final int LINE_LENGTH = 76;
    private static final byte[] LINE_SEPARATOR = "\n".getBytes(StandardCharsets.US_ASCII);

    private Base64EncoderStream(OutputStream out) {
        super(Base64.getMimeEncoder(LINE_LENGTH, LINE_SEPARATOR).wrap(out));
    }

    /**
     * @param out the stream that receives the Base64 text
     * @return the encoding stream; close it to finish the text
     */
    public static Base64EncoderStream wrap(OutputStream out) {
        return new Base64EncoderStream(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
