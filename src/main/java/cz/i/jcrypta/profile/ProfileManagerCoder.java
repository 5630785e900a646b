/*
 * Turns a profile into two byte blobs and back. The public blob holds the name, the sender's DER
 * issuer-and-serial, the encoded sender public key, and a salt with an iteration count. The
 * private blob holds the keystore, the recipient certificate and every request and signing
 * setting, and it is encrypted with a key made from the password. Binary fields carry a 16-bit
 * length prefix, strings use writeUTF, and "!" stands for null. The salt and count are stored into
 * the profile, so publicToBytes must run before privateToBytesEnc, and publicFromBytes before
 * privateFromBytesDec.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.CryptoUtils;
import cz.i.jcrypta.cfg.VerifyTimeType;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.security.cipher.PBEKeyBMP;
import iaik.x509.PublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileManagerCoder {
	
	// markers written in place of absent values
	private static final byte[] nullByteArray = new byte[] {'!'};
	/**
	 * Any string field read back as "!" becomes null, including a stored value that was exactly
	 * "!".
	 */
	private static final String nullString = "!";
	
	/**
	 * Written as the count of a null file list; an empty list writes 0 and reads back as an empty
	 * array, not null.
	 */
	private static final int nullStringArray = -1;

	private static final Log log = LogFactory.getLog(ProfileManagerCoder.class);
	
	/**
	 * Reads fields in the order publicToBytes writes them and stores each one into the profile. A
	 * profile that is not mutable is only logged and returns with no exception. A name that
	 * differs from the profile's own throws before anything is set, wrapped as AppException.
	 */
	public static void publicFromBytes(IProfile p, byte[] data)
			throws AppException {

		IMutableProfile pm = null;
		if (p instanceof IMutableProfile) {
			pm = (IMutableProfile) p;
		}

		if (pm == null) {
			log.fatal("Profile isn't mutable.");
			return;
		}
		
		DataInputStream in = null;
		try {
			in = new DataInputStream(new ByteArrayInputStream(data));
			
			String n = in.readUTF();
			if ( !n.equals(pm.getName()) ) {
				throw new IOException("public profile data: name is different: instance=" + pm.getName()
						+ ", data=" + n);
			}
			
			// Each binary field is a 16-bit length followed by that many bytes; a read returning a
			// different count fails the whole decode.
			int len = in.readShort();
			byte[] bytes = new byte[len];
			int readLen = in.read(bytes);
			if (len != readLen) {
				throw new IOException("public profile data: IASN : different length of data read");
			}

			IssuerAndSerialNumber iasn = null;
			// Bytes equal to the one-byte marker mean the value was absent, so null is stored
			// without decoding.
			if ( !Arrays.equals(bytes, nullByteArray) ) {
				ASN1Object asn1 = DerCoder.decode(bytes);
				iasn = new IssuerAndSerialNumber(asn1);
			}
			pm.setSenderIASN(iasn);
			
			len = in.readShort();
			bytes = new byte[len];
			readLen = in.read(bytes);
			if (len != readLen) {
				throw new IOException("public profile data: public key : different length of data read");
			}
			
			PublicKey pubKey = null;
			if ( !Arrays.equals(bytes, nullByteArray) ) {
				pubKey = PublicKeyInfo.getPublicKey(bytes);
			}
			pm.setSenderPubKey(pubKey);
			
			len = in.readShort();
			bytes = new byte[len];
			readLen = in.read(bytes);
			if (len != readLen) {
				throw new IOException("public profile data: PBE params : different length of data read");
			}

			// These params replace the profile's own, and privateFromBytesDec later derives its
			// decryption key from exactly this salt and count.
			int iterationCount = in.readInt();
			pm.setProfileParams(new ProfileParams(bytes, iterationCount));

		} catch (InvalidKeyException e) {
			throw new AppException(e);
		} catch (CodingException e) {
			throw new AppException(e);
		} catch (IOException e) {
			throw new AppException(e);
		} finally {
			try {
				if (in!=null) in.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Every call generates a new salt and count and stores them into a mutable profile. A private
	 * blob encrypted before this call therefore no longer matches the profile's params. A
	 * non-mutable profile is still encoded, but its new params exist only in the returned bytes.
	 */
	public static byte[] publicToBytes(IProfile p)
			throws AppException {
		
		IMutableProfile pm = null;
		if (p instanceof IMutableProfile) {
			pm = (IMutableProfile) p;
		}

		DataOutputStream out = null;
		try {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			out = new DataOutputStream(bos);
			
			String value = p.getName();
			// A null name is written as "!", which publicFromBytes then compares with the
			// profile's name.
			if (value==null) value = nullString;
			out.writeUTF(value);
			
			IssuerAndSerialNumber iasn = p.getSenderIASN();
			byte[] bytes;
			if (iasn==null) {
				bytes = nullByteArray;
			} else {
				ASN1Object asn1 = iasn.toASN1Object();
				bytes = DerCoder.encode(asn1);
			}
			out.writeShort(bytes.length);
			out.write(bytes);
			
			PublicKey pub = p.getSenderPubKey();
			if (pub==null) {
				bytes = nullByteArray;
			} else {
				bytes = pub.getEncoded();
			}
			out.writeShort(bytes.length);
			out.write(bytes);
			
			PBEParameterSpec pbeParams = CryptoUtils.generatePBEParameterSpec();
			
			ProfileParams params = new ProfileParams(pbeParams.getSalt(),
				pbeParams.getIterationCount());
			// Storing the params here is what lets a following privateToBytesEnc encrypt with the
			// salt recorded in this blob.
			if (pm!=null) pm.setProfileParams(params);
			
			bytes = params.getSalt();
			out.writeShort(bytes.length);
			out.write(bytes);
			out.writeInt(params.getIterationCount());

			// Closing flushes everything into bos, and nulling out keeps the finally block from
			// closing it again.
			out.close();
			out = null;
			
			return bos.toByteArray();
			
		} catch (IOException e) {
			throw new AppException(e);
		} finally {
			try {
				if (out!=null) out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Parses the decrypted blob in the exact order privateToBytes writes it, so adding or moving a
	 * field needs the same change on both sides. psw also unlocks the embedded JKS keystore, so it
	 * must be the password used when the blob was written.
	 */
	private static void privateFromBytes(IProfile p, byte[] decd, char[] psw)
			throws AppException {
		
		IMutableProfile pm = null;
		if (p instanceof IMutableProfile) {
			pm = (IMutableProfile) p;
		}

		if (pm == null) {
			log.fatal("Profile isn't mutable.");
			return;
		}
		
		DataInputStream in = null;

		try {
		
			in = new DataInputStream(new ByteArrayInputStream(decd));
			
			int len = in.readShort();
			byte[] bytes = new byte[len];
			int readLen = in.read(bytes);
			if (len != readLen) {
				throw new IOException("private profile data: keystore : different length of data read");
			}
			
			KeyStore ks = null;
			if ( !Arrays.equals(bytes, nullByteArray) ) {
				ByteArrayInputStream ksin = new ByteArrayInputStream(bytes);
				// KeyStore.load checks integrity against psw and throws IOException on a mismatch,
				// which ends up as AppException.
				ks = KeyStore.getInstance("JKS");
				ks.load(ksin, psw);
				ksin.close();
			}
			pm.setSender(ks);
			
			len = in.readShort();
			bytes = new byte[len];
			readLen = in.read(bytes);
			if (len != readLen) {
				throw new IOException("private profile data: recipient certificate : different length of data read");
			}
			
			X509Certificate rcert = null;
			if ( !Arrays.equals(bytes, nullByteArray) ) {
				ByteArrayInputStream certIn = new ByteArrayInputStream(bytes);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				rcert = (X509Certificate) cf.generateCertificate(certIn);
				certIn.close();
			}
			pm.setRecipient(rcert);
			
			String value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setParentName(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) {
				pm.setReqKeylen(null);
			} else {
				// getByName returns null for a name no constant has, so an unknown key length
				// reads back as null instead of failing.
				pm.setReqKeylen(ReqKeylen.getByName(value));
			}
			
			value = in.readUTF();
			if (value.equals(nullString)) {
				pm.setHashAlg(null);
			} else { 
				pm.setHashAlg(HashAlg.getByDigestName(value));
			}
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqName(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqOrg(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqOrgUnit(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqOrgId(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqICExt(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setReqEmail(value);
			
			boolean useOldCrl = in.readBoolean();
			pm.setUseOldCRL(useOldCrl);
			
			value = in.readUTF();
			if (value.equals(nullString)) {
				pm.setVerifyTimeType(null);
			} else {
				pm.setVerifyTimeType(VerifyTimeType.getByName(value));
			}

			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setRequestID(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignWorkDir(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignOutFile(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignSelMask(value);
			
			// A count of -1 restores a null array; any other count is followed by that many bare
			// file names.
			int count = in.readShort();
			File[] files;
			if (count==nullStringArray) {
				files = null;
			} else {
				files = new File[count];
				for (int idx=0; idx<count; idx++) {
					value = in.readUTF();
					// Each name is joined to the sign work dir decoded a few steps earlier, which
					// is why the directory field comes first. For example, "a.txt" with dir "/w"
					// gives "/w/a.txt". With a null dir, new File(null, name) is just the name.
					File file = new File(pm.getSignWorkDir(), value);
					files[idx] = file;
				}
			}
			pm.setSignSelFiles(files);

			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignEncWorkDir(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignEncOutFile(value);
			
			value = in.readUTF();
			if (value.equals(nullString)) value = null;
			pm.setSignEncSelMask(value);			
			
			files = null;
			count = in.readShort();
			if (count==nullStringArray) {
				files = null;
			} else {
				files = new File[count];
				for (int idx=0; idx<count; idx++) {
					value = in.readUTF();
					File file = new File(pm.getSignEncWorkDir(), value);
					files[idx] = file;
				}
			}
			pm.setSignEncSelFiles(files);			

		} catch (GeneralSecurityException e) {
			throw new AppException(e);
		} catch (IOException e) {
			throw new AppException(e);
		} finally {
			try {
				if (in!=null) in.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Decrypts with PBE using SHA and three-key triple DES in CBC mode from the IAIK provider. The
	 * key comes from psw, and the salt and count are the ones the profile currently holds. The
	 * result is then parsed by privateFromBytes. Every failure, including a wrong password that
	 * breaks padding, surfaces as AppException.
	 */
	public static void privateFromBytesDec(IProfile p, byte[] encd, char[] psw)
			throws AppException {

		try {
			
			String alg = "PbeWithSHAAnd3_KeyTripleDES_CBC";
			PBEKeyBMP secretKey = new PBEKeyBMP(psw);
			
			// Only the concrete ProfileParams carries the salt and count needed here; any other
			// IProfileParams type is rejected.
			if ( !(p.getProfileParams() instanceof ProfileParams) ) {
				throw new IllegalStateException("IProfile isn't instance of "
					+ "ProfileParams: " + p.getProfileParams().getClass());
			}

			ProfileParams pp = (ProfileParams) p.getProfileParams();
			PBEParameterSpec pbeParams = new PBEParameterSpec(pp.getSalt(), pp.getIterationCount());
			Cipher cipher = Cipher.getInstance(alg, "IAIK");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParams,
				CryptoUtils.srnd);
			byte[] decrypted = cipher.doFinal(encd);
			
			ProfileManagerCoder.privateFromBytes(p, decrypted, psw);
			
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	/**
	 * Writes the keystore (stored with psw), the recipient certificate in DER, and each setting as
	 * a UTF string with "!" for null. The CRL flag is written as a boolean. The two file lists are
	 * written as a count followed by bare file names.
	 */
	private static byte[] privateToBytes(IProfile p, char[] psw)
			throws AppException {

		DataOutputStream out = null;
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			out = new DataOutputStream(bos);

			KeyStore ks = p.getSender();
			byte[] bytes;
			if (ks == null) {
				bytes = nullByteArray;
			} else {
				ByteArrayOutputStream ksout = new ByteArrayOutputStream();
				// Storing with psw means privateFromBytes can reload the keystore only with the
				// same password.
				ks.store(ksout, psw);
				ksout.close();
				bytes = ksout.toByteArray();
			}
			out.writeShort(bytes.length);
			out.write(bytes);
			
			X509Certificate rcert = p.getRecipient();
			if (rcert == null) {
				bytes = nullByteArray;
			} else {
				bytes = rcert.getEncoded();
			}
			out.writeShort(bytes.length);
			out.write(bytes);

			String value = p.getParentName();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			if ( p.getReqKeylen()==null ) {
				value = nullString;
			} else {
				// Enum values are written by name and looked up by name when read.
				value = p.getReqKeylen().getName();
			}
			out.writeUTF(value);
		
			if ( p.getHashAlg()==null ) {
				value = nullString;
			} else {
				value = p.getHashAlg().getDigestName();
			}
			out.writeUTF(value);
			
			value = p.getReqName();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getReqOrg();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getReqOrgUnit();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getReqOrgId();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getReqICExt();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getReqEmail();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			boolean useOldCrl = p.getUseOldCRL();
			out.writeBoolean(useOldCrl);

			if ( p.getVerifyTimeType()==null ) {
				value = nullString;
			} else {
				value = p.getVerifyTimeType().getName();
			}
			out.writeUTF(value);
			
			value = p.getRequestID();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getSignWorkDir();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getSignOutFile();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getSignSelMask();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			File[] files = p.getSignSelFiles();
			// -1 marks a null list so it stays distinct from an empty list, which writes 0.
			int count = nullStringArray;
			if (files!=null) {
				count = files.length;
			}
			out.writeShort(count);
			if (files!=null) {
				for (int idx=0; idx<files.length; idx++) {
					// Only getName() is written, so the directory part of each File is dropped;
					// reading rebuilds it from the sign work dir.
					out.writeUTF(files[idx].getName());
				}
			}
			
			value = p.getSignEncWorkDir();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getSignEncOutFile();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			value = p.getSignEncSelMask();
			if ( value==null ) value = nullString;
			out.writeUTF(value);
			
			files = p.getSignEncSelFiles();
			count = nullStringArray;
			if (files!=null) {
				count = files.length;
			}
			out.writeShort(count);
			if (files!=null) {
				for (int idx=0; idx<files.length; idx++) {
					out.writeUTF(files[idx].getName());
				}
			}
			
			out.close();
			out = null;
			
			bos.toByteArray();
			return bos.toByteArray();

		} catch (GeneralSecurityException e) {
			throw new AppException(e);
			
		} catch (IOException e) {
			throw new AppException(e);

		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Encrypts the private blob with the same cipher, key, salt and count that privateFromBytesDec
	 * uses to decrypt. privateToBytes runs outside the try, so its own AppException passes
	 * straight through.
	 */
	public static byte[] privateToBytesEnc(IProfile p, char[] psw) throws AppException {
		
		byte[] bytes = privateToBytes(p, psw);

		try {
			
			String alg = "PbeWithSHAAnd3_KeyTripleDES_CBC";
			PBEKeyBMP secretKey = new PBEKeyBMP(psw);

			if ( !(p.getProfileParams() instanceof ProfileParams) ) {
				throw new IllegalStateException("IProfile isn't instance of "
					+ "ProfileParams: " + p.getProfileParams().getClass());
			}
			ProfileParams pp = (ProfileParams) p.getProfileParams();

			PBEParameterSpec pbeParams = new PBEParameterSpec(pp.getSalt(), pp.getIterationCount());
			// Naming the provider means IAIK must be registered with the JCA before this runs.
			Cipher cipher = Cipher.getInstance(alg, "IAIK");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParams,
				CryptoUtils.srnd);
			byte[] encrypted = cipher.doFinal(bytes);
			
			return encrypted;
		
		} catch (GeneralSecurityException e) {
			throw new AppException(e);
		}

	}

}
