/*
 * Stand-in for IAIK-S/MIME iaik.smime.SMimeMultipart (the real IAIK library is not
 * available here): a JavaMail MIME multipart (multipart/mixed) for S/MIME messages.
 */
package iaik.smime;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

    public SMimeMultipart() {
        super();
    }

    /** Sets the headers of the part (message) this multipart is the content of. */
    public void setHeaders(Part part) throws MessagingException {
        part.setHeader("Content-Type", getContentType());
    }
}
