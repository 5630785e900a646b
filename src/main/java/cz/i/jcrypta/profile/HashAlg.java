/*
 * Binds each supported digest algorithm to its RSA signature algorithm and keeps every name and
 * identifier form of both: a digest name, OID and IAIK AlgorithmID, plus a JDK signature name, two
 * IAIK signature names, an IAIK signature AlgorithmID and a signature OID. The static lookups scan
 * values() in declaration order and return the first match, or null, so a name or ID from one
 * library can be mapped to the form another needs through the getters.
 */
package cz.i.jcrypta.profile;

import iaik.asn1.structures.AlgorithmID;

/**
 * Podporované hashovací algoritmy a k nim příslušné podpisové algoritmy.
 */
public enum HashAlg
{
	/**
	 * Arguments follow the constructor order. Digest names are not uniform: SHA-1 keeps its hyphen
	 * while the others have none, so getByDigestName("SHA-256") finds nothing.
	 */
	SHA_1("SHA-1", "1.3.14.3.2.26", AlgorithmID.sha1, "SHA1withRSA", "SHA/RSA", "sha1WithRSAEncryption", AlgorithmID.sha1WithRSAEncryption, "1.2.840.113549.1.1.5"),
	SHA_256("SHA256", "2.16.840.1.101.3.4.2.1", AlgorithmID.sha256, "SHA256withRSA", "SHA256/RSA", "sha256WithRSAEncryption", AlgorithmID.sha256WithRSAEncryption, "1.2.840.113549.1.1.11"),
	SHA_512("SHA512", "2.16.840.1.101.3.4.2.3", AlgorithmID.sha512, "SHA512withRSA", "SHA512/RSA", "sha512WithRSAEncryption", AlgorithmID.sha512WithRSAEncryption, "1.2.840.113549.1.1.13");
	
	private final String digestName;
	private final String digestOID;
	private final AlgorithmID digestIAIKAlgID;
	private final String signJDKName;
	private final String signIAIKImplName;
	private final String signIAIKName;
	private final AlgorithmID signIAIKAlgID;
	private final String signOID;
	
	HashAlg(String digestName, String digestOID, AlgorithmID digestIAIKAlgID, String signJDKName, String signIAIKImplName, String signIAIKName, AlgorithmID signIAIKAlgID, String signOID)
	{
		this.digestName = digestName;
		this.digestOID = digestOID;
		this.digestIAIKAlgID = digestIAIKAlgID;
		this.signJDKName = signJDKName;
		this.signIAIKImplName = signIAIKImplName;
		this.signIAIKName = signIAIKName;
		this.signIAIKAlgID = signIAIKAlgID;
		this.signOID = signOID;
	}
	
	/**
	 * Ignores case, so "sha256" gives SHA_256; a null name matches nothing because
	 * equalsIgnoreCase(null) is false, and null is returned.
	 */
	public static HashAlg getByDigestName(String digestName)
	{
		for( HashAlg m : values() )
		{
			if( m.digestName.equalsIgnoreCase(digestName) ) return m;
		}
		return null;
	}
	
	public static HashAlg getByDigestIAIKAlgID(AlgorithmID algID)
	{
		for( HashAlg m : values() )
		{
			if( m.digestIAIKAlgID.equals(algID) ) return m;
		}
		return null;
	}
	
	/**
	 * Each constant is tried against its JDK, IAIK implementation and IAIK names in that order,
	 * all ignoring case; "sha256withrsa", "SHA256/RSA" and "sha256WithRSAEncryption" all yield
	 * SHA_256.
	 */
	public static HashAlg getBySignName(String signName)
	{
		for( HashAlg m : values() )
		{
			if( m.signJDKName.equalsIgnoreCase(signName) ) return m;
			if( m.signIAIKImplName.equalsIgnoreCase(signName) ) return m;
			if( m.signIAIKName.equalsIgnoreCase(signName) ) return m;
		}
		return null;
	}
	
	public static HashAlg getBySignIAIKAlgID(AlgorithmID algID)
	{
		for( HashAlg m : values() )
		{
			if( m.signIAIKAlgID.equals(algID) ) return m;
		}
		return null;
	}
	
	/**
	 * Prints the digest name, not the constant name, so HashAlg.valueOf(toString()) fails;
	 * getByDigestName is the way back.
	 */
	@Override
	public String toString() { return digestName; }
	
	public String getDigestName() { return digestName; }
	public String getSignIAIKImplName() { return signIAIKImplName; }
	public String getSignIAIKName() { return signIAIKName; }
	public String getSignJDKName() { return signJDKName; }
	public String getSignOID() { return signOID; }
	public String getDigestOID() { return digestOID; }
	public AlgorithmID getDigestIAIKAlgID() { return digestIAIKAlgID; }
	public AlgorithmID getSignIAIKAlgID() { return signIAIKAlgID; }
}
