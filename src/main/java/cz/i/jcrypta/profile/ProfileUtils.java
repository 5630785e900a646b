/*
 * Checks a profile name's characters and fetches the sender's private key and certificate from the
 * profile keystore under the fixed alias "jcalias1". A missing keystore, key or chain becomes
 * AppException, and so do keystore errors.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class ProfileUtils {
	
	private ProfileUtils() {}
	
	/**
	 * Built once when the class initialises, so Ctx must already supply its resource bundle by
	 * then.
	 */
	public static final String checkCharsMESSAGE = Ctx.getInstance().resourceBundle
			.getString("ProfileUtils.MSG_profileName_denyChars") + " \\ : / ? * \"";
	
	/**
	 * Returns false on the first backslash, slash, question mark, colon, asterisk or double quote.
	 * An empty name passes, and a null one throws NullPointerException.
	 */
	public static boolean checkChars(String n) {
		char[] chars = n.toCharArray();
		for (int i=0; i<chars.length; i++) {
			char ch = chars[i];
			if (ch == '\\' || ch == '/' || ch == '?' || ch == ':' || ch == '*' || ch == '"') {
				return false;
			}
		}
		return true;
	}
	
	public static Key getKey(IProfile p, char[] psw) throws AppException {
		try {
			KeyStore ks = p.getSender();
			if (ks==null) throw new AppException("Profile keystore not exists.");
			// psw also serves as the key password; a wrong one raises UnrecoverableKeyException,
			// wrapped as AppException.
			Key key = ks.getKey("jcalias1", psw);
			if (key==null) throw new AppException("Profile private key not exists.");
			return key;
		} catch (UnrecoverableKeyException e) {
			throw new AppException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new AppException(e);
		} catch (KeyStoreException e) {
			throw new AppException(e);
		}
	}
	
	public static X509Certificate getCertificate(IProfile p) throws AppException {
		try {
			KeyStore ks = p.getSender();
			if (ks==null) throw new AppException("Profile keystore not exists.");
			Certificate[] chain = ks.getCertificateChain("jcalias1");
			if (chain==null || chain.length==0) {
				throw new AppException("Profile certificate not exists.");
			}
			// A keystore chain starts with the entry's own certificate, so element 0 is the sender
			// certificate.
			return (X509Certificate) chain[0];
		} catch (KeyStoreException e) {
			throw new AppException(e);
		}
	}

}
