/*
 * Builds and signs a PKCS#10 certificate signing request with the IAIK library from a profile's
 * key pair and requested subject fields. The result is not returned; it is stored as DER or PEM
 * bytes in Ctx.getInstance().pkcs10. The subject always holds country CZ and a generated
 * organizational unit, plus an optional organization, unit and common name. An optional e-mail
 * address goes into a SubjectAltName extension request, and checked library exceptions are wrapped
 * in AppException.
 */
package cz.i.jcrypta.pkcs10;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.PemOutputStream;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectAltName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PKCS10 implements IPKCS10 {
  private static final Log log = LogFactory.getLog(PKCS10.class);
  
  @Override
  public void generatePKCS10(IProfile profile, char[] privatePwd, ASN1Format format) throws AppException {
    try {
      // The key is cast to RSAPrivateKey; a key of any other type throws a ClassCastException,
      // which is not wrapped.
      RSAPrivateKey privateKey = (RSAPrivateKey)ProfileUtils.getKey(profile, privatePwd);
      
      Name subject = new Name();
      subject.addRDN(ObjectID.country, "CZ");
      if (!StringUtils.isNullWhites(profile.getReqOrg())) {
        String org = profile.getReqOrg();
        log.debug("Organization: " + org);
        // The organization, unit and common name values are escaped before they are added as RDNs.
        org = PKIUtils.escapeRDNChars(org);
        log.debug("Escaped organization: " + org);
        subject.addRDN(ObjectID.organization, org);
      }
      String orgUnit = profile.getReqOrgUnit();
      if (!StringUtils.isNullWhites(orgUnit)) {
        orgUnit = PKIUtils.escapeRDNChars(orgUnit);
        subject.addRDN(ObjectID.organizationalUnit, orgUnit);
      }
      // The name comes from the context's current profile, not from the profile argument: a
      // profile named "work" gives "Crypta2-work". This value is always added and never escaped.
      subject.addRDN(ObjectID.organizationalUnit, String.format("Crypta2-%s", Ctx.getInstance().profile.getName()));
      String name = profile.getReqName();
      if (!StringUtils.isNullWhites(name)) {
        name = PKIUtils.escapeRDNChars(name);
        subject.addRDN(ObjectID.commonName, name);
      }
      
      // The request carries the profile's public key; a CSR signature is checked against that key,
      // so it must pair with the private key above.
      CertificateRequest pkcs10 = new CertificateRequest(profile.getSenderPubKey(), subject);
      
      String email = profile.getReqEmail();
      if (!StringUtils.isNullWhites(email)) {
        ExtensionRequest extensionRequest = new ExtensionRequest();
        GeneralNames generalNames = new GeneralNames();
        generalNames.addName(new GeneralName(GeneralName.rfc822Name, email));
        
        SubjectAltName subAltName = new SubjectAltName(generalNames);
        extensionRequest.addExtension(subAltName);
        
        // The single extension-request attribute replaces any attributes on the request.
        pkcs10.setAttributes(new Attribute[] {new Attribute(extensionRequest)});
      }
      
      // Signing comes last because the signature covers the subject, key and attributes set above.
      pkcs10.sign(profile.getHashAlg().getSignIAIKAlgID(), privateKey);
      
      log.debug(pkcs10);
      
      byte[] encCSR = pkcs10.toByteArray();
      // In PEM mode the DER bytes are Base64-wrapped between request headers; the stream is closed
      // before reading the buffer so the trailing data and footer are written.
      if (format == ASN1Format.PEM) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PemOutputStream pout = new PemOutputStream(buffer, "-----BEGIN CERTIFICATE REQUEST-----", "-----END CERTIFICATE REQUEST-----");
        pout.write(encCSR);
        pout.close();
        buffer.close();
        Ctx.getInstance().pkcs10 = buffer.toByteArray();
      } else {
        Ctx.getInstance().pkcs10 = encCSR;
      }
    } catch (CodingException e) {
      throw new AppException(e);
    } catch (X509ExtensionException e) {
      throw new AppException(e);
    } catch (IOException e) {
      throw new AppException(e);
    } catch (SignatureException e) {
      throw new AppException(e);
    } catch (InvalidKeyException e) {
      throw new AppException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new AppException(e);
    }
  }
  
}
