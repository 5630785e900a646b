package cz.i.jcrypta.profile;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Obsahuje metody pro práci s profily. 
 */
public interface IProfileManager
{
	/**
	 * Vrací seznam jmen profilů.
	 * @return výsledek.
	 */
	List<String> list();
	
	/**
	 * Smaže profil.
	 * @param name jméno profilu.
	 * @return true pokud existoval a byl smazán, false pokud neexistoval.
 	 */
	boolean delete(String name);
	/**
	 * Only rename and copy take a password and can throw AppException. delete, exists and list do
	 * not.
	 */
	boolean exists(String name);
	void rename(String srcName, String dstName, char[] password) throws AppException;
	void copy(String srcName, String dstName, char[] password) throws AppException;
	
	/**
	 * Hledá jméno profilu podle certifikátu.
	 * @param senderCert certifikát.
	 * @return jméno profilu nebo null pokud nebyl nalezen profil.
	 */
	String find(X509Certificate senderCert) throws AppException;
	
	/**
	 * Hledá jméno profilu podle IssuerAndSerialNumber.
	 * @param iasn IssuerAndSerialNumber.
	 * @return jméno profilu nebo null pokud nebyl nalezen profil.
	 */
	String find(IssuerAndSerialNumber iasn) throws AppException;

	/**
	 * Finds the profile by name. The overload below takes an already loaded profile.
	 */
	void changePassword(String name, char[] oldPassword, char[] newPassword) throws AppException;

	/**
	 * Takes no password and throws no checked exception, unlike load.
	 */
	IProfile create(String name);
	
	/**
	 * Načítá pouze veřejnou část profilu.
	 * @param name jméno profilu.
	 * @return profil.
	 * @throws AppException
	 */
	IProfile loadPublic(String name) throws AppException;
	/**
	 * Needs the password, unlike loadPublic, which returns only the public part.
	 */
	IProfile load(String name, char[] password) throws AppException;
	void changePassword(IProfile profile, char[] oldPassword, char[] newPassword) throws AppException;
	void exportSenderCert(IProfile profile, ASN1Format format) throws AppException;
	/**
	 * Takes two passwords: the profile password and a separate exportPassword.
	 */
	void exportSender(IProfile profile, char[] password, char[] exportPassword) throws AppException;
	void generateRequest(IProfile profile, char[] password) throws AppException;
	
	void importSenderCert(IProfile profile, char[] password, X509Certificate senderCert) throws AppException;

	/**
	 * password belongs to the profile, and senderPassword belongs to the imported key store.
	 */
	void importSender(IProfile profile, char[] password, KeyStore sender,
			char[] senderPassword) throws AppException;
	
	SenderState getSenderState(IProfile profile) throws AppException;
	void setReqValuesFromCert(IProfile profile) throws AppException;
	
	/**
	 * Ukládá profil.
	 * @param profile profil.
	 * @param password heslo profilu.
	 * @throws AppException
	 */
	void store(IProfile profile, char[] password) throws AppException;
	
	
}
