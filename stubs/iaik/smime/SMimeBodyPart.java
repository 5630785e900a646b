/*
 * Stand-in for IAIK-S/MIME iaik.smime.SMimeBodyPart (the real IAIK library is not
 * available here): a JavaMail MIME body part for S/MIME messages.
 */
package iaik.smime;

import javax.mail.internet.MimeBodyPart;

public class SMimeBodyPart extends MimeBodyPart {

    public SMimeBodyPart() {
        super();
    }
}
