/*
 * Extends the read-only profile view with one setter per property, letting code that builds or
 * edits a profile change it while other code receives only the IProfile getters.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.cfg.VerifyTimeType;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.io.File;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Obsahuje nastavení specifická pro konkrétního uživatele. 
 * Data potřebná k šifrování, dešifrování, tvorbě elektronického podpisu,
 * ověřování elektronického podpisu šifrované a nešifrované zprávy.
 * 
 */
public interface IMutableProfile extends IProfile
{
	void setName(String name);
	void setParentName(String parentName);
	void setProfileParams(IProfileParams profileParams);
	void setRecipient(X509Certificate recipient);

	/**
	 * Request key length and hash algorithm take enum values; the chosen HashAlg fixes both the
	 * digest and the RSA signature algorithm.
	 */
	void setReqKeylen(ReqKeylen reqKeylen);
	void setHashAlg(HashAlg hashAlg);
	void setVerifyTimeType(VerifyTimeType verifyTimeType);
	void setUseOldCRL(boolean useOldCRL);
	
	void setReqEmail(String reqEmail);
	void setReqOrgId(String reqOrgId);
	void setReqICExt(String reqICExt);
	void setReqName(String reqName);
	void setReqOrg(String reqOrg);
	void setReqOrgUnit(String reqOrgUnit);
	void setSender(KeyStore sender);
	/**
	 * The sender identity is split over the KeyStore, its issuer-and-serial and its public key,
	 * each with its own setter; nothing in this interface requires them to be set together or to
	 * agree.
	 */
	void setSenderIASN(IssuerAndSerialNumber senderIASN);
	void setSenderPubKey(PublicKey senderPubKey);
	void setRequestID(String requestID);
	
	// Šifrované a nešifrované zprávy.
	void setSignWorkDir(String signWorkDir);
	
	void setSignOutFile(String signOutFile);
	void setSignSelMask(String signSelMask);
	void setSignSelFiles(File[] signSelFiles);

	// Pouze šifrované zprávy.
	void setSignEncWorkDir(String signEncWorkDir);
	
	void setSignEncOutFile(String signEncOutFile);
	void setSignEncSelMask(String signEncSelMask);
	void setSignEncSelFiles(File[] signEncSelFiles);

}
