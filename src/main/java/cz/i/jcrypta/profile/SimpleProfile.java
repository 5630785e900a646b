/*
 * Fixed profile that, when constructed, reads a sender certificate, a JKS keystore and a recipient
 * certificate from files in a test data directory. Every request setting is a constant, with a key
 * length of 1024, a hash of SHA-1 and verification at the current time. Signing settings, parent
 * name and request ID are all null.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.cfg.VerifyTimeType;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleProfile implements IProfile{
	
	private static final Log log = LogFactory.getLog(SimpleProfile.class);
	
	private KeyStore ks;
	private X509Certificate cert;
	private IssuerAndSerialNumber iasn;
	private X509Certificate recipient;
	private final String name;

	/**
	 * Loading failures are only printed, so the profile is still created. Fields set before the
	 * failing step keep their values, and the rest stay null.
	 */
	public SimpleProfile(String n) {
		
		this.name = n;
		
		try {
			InputStream inStream = new FileInputStream("_data/_test/user1.pem");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();
			
			// The issuer-and-serial is derived from the loaded sender certificate, not read
			// separately.
			iasn = new IssuerAndSerialNumber(cert);
			
			ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream("_data/_test/user1.jks"), "asdf".toCharArray());
			
			inStream = new FileInputStream("_data/_test/recipient.pem");
			recipient = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public X509Certificate getRecipient() {
		return recipient;
	}
	
	public KeyStore getSender() {
		return ks;
	}
	
	public IssuerAndSerialNumber getSenderIASN() {
		return iasn;
	}
	
	/**
	 * The public key is taken from the certificate on each call, not from the keystore.
	 */
	public PublicKey getSenderPubKey() {
		return cert.getPublicKey();
	}

	public String getName() {
		return name;
	}

	public String getReqEmail() {
		return "user1@mail.example";
	}

	public String getReqOrgId() {
		return "12345678";
	}

	public String getReqICExt() {
		return "000";
	}

	public String getReqName() {
		return "Uzivatel 1";
	}

	public String getReqOrg() {
		return "Organizace";
	}

	public String getReqOrgUnit() {
		return "Jednotka 1";
	}

	public ReqKeylen getReqKeylen() {
		return ReqKeylen.KEYLEN_1024;
	}

	public HashAlg getHashAlg() {
		return HashAlg.SHA_1;
	}

	/**
	 * A new params object is created on every call, so two calls return distinct instances.
	 */
	public IProfileParams getProfileParams() {
		return new DefaultProfileParams();
	}

	public boolean getUseOldCRL() {
		return false;
	}

	public VerifyTimeType getVerifyTimeType() {
		return VerifyTimeType.CURRENT_TIME;
	}

	/**
	 * Every null returned from here on is written by ProfileManagerCoder as the "!" marker and
	 * read back as null.
	 */
	public String getSignEncWorkDir() {
		return null;
	}

	public String getSignWorkDir() {
		return null;
	}

	public String getSignEncOutFile() {
		return null;
	}

	public File[] getSignEncSelFiles() {
		return null;
	}

	public String getSignEncSelMask() {
		return null;
	}

	public String getSignOutFile() {
		return null;
	}

	public File[] getSignSelFiles() {
		return null;
	}

	public String getSignSelMask() {
		return null;
	}

	public String getParentName() {
		return null;
	}

	public String getRequestID() {
		return null;
	}

}
