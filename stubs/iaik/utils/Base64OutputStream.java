/*
 * Stand-in for IAIK-JCE iaik.utils.Base64OutputStream (the real IAIK library is not
 * available here): writes the bytes written to it Base64 encoded (MIME lines) when
 * closed.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends ByteArrayOutputStream {

    private final OutputStream out;

    public Base64OutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void close() throws IOException {
        out.write(Base64.getMimeEncoder().encode(toByteArray()));
        out.close();
    }
}
