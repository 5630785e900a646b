/*
 * Stand-in for IAIK-CMS iaik.cms.ContentStream (the real IAIK library is not available
 * here): the content of a ContentInfoStream (SignedDataStream or EnvelopedDataStream).
 */
package iaik.cms;

import iaik.asn1.ObjectID;

public interface ContentStream {

    ObjectID getContentType();
}
