/*
 * Stand-in for IAIK-JCE iaik.utils.PemOutputStream (the real IAIK library is not
 * available here): writes the bytes written to it as PEM (header line, Base64 in lines
 * of 64 characters, footer line) when closed.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PemOutputStream extends ByteArrayOutputStream {

    private final OutputStream out;
    private final String header;
    private final String footer;

    public PemOutputStream(OutputStream out, String header, String footer) {
        this.out = out;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void close() throws IOException {
        String b64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(toByteArray());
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
