/*
 * Stand-in for IAIK-JCE iaik.utils.PemOutputStream (the real IAIK library is not
 * available here): writes the bytes written to it as PEM (header line, Base64 in lines
 * of 64 characters, footer line) when closed.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PemOutputStream extends FilterOutputStream {

    private final String header;
    private final String footer;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean closed;

    public PemOutputStream(OutputStream out, String header, String footer) {
        super(out);
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void write(int b) {
        data.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        String b64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data.toByteArray());
        StringBuilder sb = new StringBuilder();
        sb.append(header).append('\n');
        if (b64.length() > 0) {
            sb.append(b64).append('\n');
        }
        sb.append(footer).append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
    }
}
