/*
 * Declares the PKCS#7 operations the application runs on a stream: probing its type, signing,
 * verifying, enveloping for recipients and decrypting with a profile key. In PKCS7, the
 * profile-based overloads of sign and encrypt only look up a key or certificate and then call the
 * overloads that take them directly, and results go into shared context instead of return values.
 */
package cz.i.jcrypta.pkcs7;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.cfg.ECipherAlgorithm;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface IPKCS7 {

	/**
	 * Each probe reads the start of the stream, so each needs its own freshly opened stream.
	 */
	public boolean isPKCS7SignedData(InputStream in);
	public boolean isPKCS7EnvelopedData(InputStream in);

	public void sign(InputStream in, IProfile profile, char[] password, HashAlg alg, ASN1Format format) throws AppException;
	public void sign(InputStream in, PrivateKey pKey, X509Certificate x509, HashAlg alg, ASN1Format format) throws AppException;

	public void verify(InputStream in, boolean writeData) throws AppException;

	public void encrypt(InputStream in, X509Certificate[] rCerts, IProfile owner, ECipherAlgorithm alg, ASN1Format format) throws AppException;
	public void encrypt(InputStream in, X509Certificate[] rCerts, X509Certificate owner, ECipherAlgorithm alg, ASN1Format format) throws AppException;

	/**
	 * Gives the name of a profile that matches a recipient, which decrypt can then be called with
	 * on a new stream.
	 */
	public String decryptFindProfileByRecipient(InputStream in, IProfileManager pm) throws AppException;

	public void decrypt(InputStream in, IProfile profile, char[] password) throws AppException;

}
