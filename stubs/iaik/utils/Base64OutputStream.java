/*
 * Stand-in for IAIK-JCE iaik.utils.Base64OutputStream (the real IAIK library is not
 * available here): writes the bytes written to it Base64 encoded (MIME lines) when
 * closed.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean closed;

    public Base64OutputStream(OutputStream out) {
        super(out);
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
        out.write(Base64.getMimeEncoder().encode(data.toByteArray()));
        out.close();
    }
}
