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
public interface IProfile
{
	String getName();
	String getParentName();
	IProfileParams getProfileParams();
	
	/**
	 * In Profile these stay null until a setter assigns them.
	 */
	X509Certificate getRecipient();
	KeyStore getSender();
	IssuerAndSerialNumber getSenderIASN();
	PublicKey getSenderPubKey();
	
	/**
	 * Profile starts with KEYLEN_2048, SHA_256, CURRENT_TIME and useOldCRL false. The other values
	 * begin as null.
	 */
	ReqKeylen getReqKeylen();
	HashAlg getHashAlg();
	VerifyTimeType getVerifyTimeType();
	boolean getUseOldCRL();
	
	String getReqName();
	String getReqOrg();
	String getReqOrgUnit();
	String getReqOrgId();
	String getReqICExt();
	String getReqEmail();
	String getRequestID();
	
	// Šifrované a nešifrované zprávy.
	String getSignWorkDir();
	String getSignOutFile();
	String getSignSelMask();
	/**
	 * Profile returns its stored array, which may be null. Changing the returned array changes the
	 * profile.
	 */
	File[] getSignSelFiles();
	
	// Pouze šifrované zprávy.
	String getSignEncWorkDir();
	String getSignEncOutFile();
	String getSignEncSelMask();
	File[] getSignEncSelFiles();
}
