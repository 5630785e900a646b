/*
 * Contract for building a certificate signing request from a profile in a chosen encoding.
 */
package cz.i.jcrypta.pkcs10;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.profile.IProfile;

public interface IPKCS10 {

  public void generatePKCS10(IProfile profile, char[] privatePwd, ASN1Format format) throws AppException;
  
}
