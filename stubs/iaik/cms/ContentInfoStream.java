/*
 * Stand-in for IAIK-CMS iaik.cms.ContentInfoStream (the real IAIK library is not
 * available here): a CMS ContentInfo around a SignedData or EnvelopedData, parsed and
 * encoded by BouncyCastle. Reading buffers the whole structure in memory.
 */
package iaik.cms;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Exception;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

public class ContentInfoStream {

    private final ContentStream content;

    /** Parses a (DER or BER encoded) ContentInfo with SignedData or EnvelopedData content. */
    public ContentInfoStream(InputStream is) throws CMSParsingException, IOException {
        ContentInfo ci;
        try {
            ASN1Primitive p = new ASN1InputStream(is).readObject();
            if (p == null) {
                throw new CMSParsingException("No ContentInfo found (empty input).");
            }
            ci = ContentInfo.getInstance(p);
        } catch (ASN1Exception e) {
            throw new CMSParsingException("Not a CMS ContentInfo: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new CMSParsingException("Not a CMS ContentInfo: " + e.getMessage(), e);
        }
        if (CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
            content = new SignedDataStream(ci);
        } else if (CMSObjectIdentifiers.envelopedData.equals(ci.getContentType())) {
            content = new EnvelopedDataStream(ci);
        } else {
            // Any other content type, such as Data or DigestedData, is rejected by this stub,
            // whereas IAIK-CMS ContentInfoStream also parses those.
            throw new CMSParsingException("Unsupported CMS content type: " + ci.getContentType());
        }
    }

    /** A ContentInfo to be written, around the given content. */
    public ContentInfoStream(ContentStream content) {
        this.content = content;
    }

    public ObjectID getContentType() {
        return content.getContentType();
    }

    public ContentStream getContent() {
        return content;
    }

    /** Writes the ContentInfo (signing / encrypting the content now). */
    public void writeTo(OutputStream os) throws IOException {
        ContentInfo ci;
        if (content instanceof SignedDataStream) {
            ci = ((SignedDataStream) content).toContentInfo();
        } else if (content instanceof EnvelopedDataStream) {
            ci = ((EnvelopedDataStream) content).toContentInfo();
        } else {
            throw new IOException("Unsupported content: " + content);
        }
        // definite length, SET elements kept in their order (recipients, certificates)
        os.write(ci.getEncoded(ASN1Encoding.DL));
        os.flush();
    }
}
