/*
 * Implements PKCS#7 signing, verification, enveloping and decryption on top of the IAIK CMS stream
 * classes. Each operation parses or builds a ContentInfoStream around the caller's stream. Results
 * and messages are handed back through fields of the shared Ctx singleton, and certificate checks
 * use the trust store and CRL settings that Ctx also holds. decryptFindProfileByRecipient can pick
 * the profile that decrypt then uses. Every parse reads its stream forward, so each call needs the
 * input from its start.
 */
package cz.i.jcrypta.pkcs7;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.cfg.ECipherAlgorithm;
import cz.i.jcrypta.cfg.VerifyTimeType;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ProfileUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.ContentStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.PemOutputStream;
import iaik.utils.StreamCopier;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

public class PKCS7 implements IPKCS7 {

	private static final Log log = LogFactory.getLog(PKCS7.class);


	/**
	 * Reports whether the stream holds a ContentInfo with SignedData content. Unreadable or
	 * non-CMS input gives false rather than an exception, and the stream is partly consumed
	 * afterwards.
	 */
	@Override
	public boolean isPKCS7SignedData(InputStream in) {
		try {
			ContentInfoStream cis = new ContentInfoStream(in);
			log.debug("ContentInfoStream: contentType=" + cis.getContentType().getName());
			ContentStream cs = cis.getContent();

			if (cs instanceof SignedDataStream) {
				return true;
			}
			return false;
		} catch(IOException ioe) {
			return false;
		} catch(CMSParsingException cmse) {
			return false;
		}
	}

	/**
	 * Same probe as above but for EnvelopedData, so a SignedData input returns false here.
	 */
	@Override
	public boolean isPKCS7EnvelopedData(InputStream in) {
		try {
			ContentInfoStream cis = new ContentInfoStream(in);
			log.debug("ContentInfoStream: contentType=" + cis.getContentType().getName());
			ContentStream cs = cis.getContent();

			if (cs instanceof EnvelopedDataStream) {
				return true;
			}
			return false;
		} catch(IOException ioe) {
			return false;
		} catch(CMSParsingException cmse) {
			return false;
		}
	}

	/**
	 * Unlocks the profile's private key with the password, takes its certificate, and signs
	 * through the overload below.
	 */
	@Override
	public void sign(InputStream in, IProfile profile, char[] password, HashAlg alg, ASN1Format format) throws AppException {
		PrivateKey pKey = (PrivateKey)ProfileUtils.getKey(profile, password);
		X509Certificate x509 = ProfileUtils.getCertificate(profile);
		sign(in, pKey, x509, alg, format);
	}

	/**
	 * Produces an implicit SignedData with one signer and stores it in ctx.pkcs7sign, as DER or
	 * PEM-armoured when format is PEM. Any failure, including an invalid signer certificate,
	 * reaches the caller as an AppException that wraps the cause.
	 */
	@Override
	public void sign(InputStream in, PrivateKey pKey, X509Certificate x509, HashAlg alg, ASN1Format format) throws AppException {
		Ctx ctx = Ctx.getInstance();
		try {
			try {
				// The signer certificate must pass the trust-store and CRL checks before anything
				// is signed. The AppException thrown here is wrapped once more by the outer catch.
				PKIUtils.validateCertificate(x509, ctx.cacertsKS, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
			} catch(AppException apchde) {
				throw new AppException("Signer certificate isn't valid: subject=" + x509.getSubjectX500Principal(), apchde);
			}

			iaik.x509.X509Certificate[] chain = PKIUtils.createIAIKX509CertificateChain(x509);
			// The first element of the chain identifies the signer by issuer and serial number.
			iaik.x509.X509Certificate sender = chain[0];
			// IMPLICIT embeds the input content in the output, which verify requires.
			SignedDataStream signedData = new SignedDataStream(in, SignedDataStream.IMPLICIT);
			signedData.setCertificates(chain);
			IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(sender);
			SignerInfo signerInfo = new SignerInfo(iasn, alg.getDigestIAIKAlgID(), alg.getSignIAIKAlgID(), pKey);
			// The signing time is a signed attribute because verify rejects any signer that lacks
			// it.
			Attribute[] attributes = new Attribute[2];
			attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
			attributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] { (new ChoiceOfTime()).toASN1Object() });
			signerInfo.setSignedAttributes(attributes);
			signedData.addSignerInfo(signerInfo);
			ContentInfoStream cis = new ContentInfoStream(signedData);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Writing the ContentInfo pulls the input through and computes the signature, so the
			// whole encoding is held in memory.
			cis.writeTo(bos);
			bos.close();
			byte[] p7e = bos.toByteArray();
			if (format == ASN1Format.PEM) {
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				// pout is closed before res is read so that the Base64 body and end line are
				// complete.
				PemOutputStream pout = new PemOutputStream(res,
						"-----BEGIN PKCS7-----", "-----END PKCS7-----");
				pout.write(p7e);
				pout.close();
				res.close();
				ctx.pkcs7sign = res.toByteArray();
			} else {
				ctx.pkcs7sign = p7e;
			}
		} catch(Exception e) {
			throw new AppException(e);
		}
	}

	/**
	 * Checks an implicit SignedData: it reads the content, verifies each signer's signature, then
	 * validates that signer's certificate at a chosen date. On success ctx.verifyOkMsgSignerCN
	 * holds one "OK: " line with a common name per signer. Because it is cleared first and set
	 * only after the loop, any failure leaves it null.
	 */
	@Override
	public void verify(InputStream in, boolean writeData) throws AppException {
		Ctx ctx = Ctx.getInstance();
		ctx.verifyOkMsgSignerCN = null;
		// Progress messages go to the main task output only when one is set, hence the null
		// checks.
		ITaskOutput out = ctx.mainFTaskOutput;
		try {
			ContentInfoStream cis = new ContentInfoStream(in);
			log.debug("ContentInfoStream: contentType=" + cis.getContentType().getName());
			ContentStream cs = cis.getContent();

			if (!(cs instanceof SignedDataStream)) {
				throw new AppException("Content isn't instance of SignedDataStream.");
			}
			
			SignedDataStream signedData = (SignedDataStream)cs;
			// Detached signatures are rejected because the content being checked must come from
			// this same stream.
			if (signedData.getMode() != SignedDataStream.IMPLICIT) {
				throw new AppException("No IMPLICIT mode found in PKCS#7 SignedData.");
			}

			InputStream data = signedData.getInputStream();
			// With writeData the extracted content is kept in ctx.signedData; otherwise
			// ctx.signedData is cleared.
			if (writeData) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamCopier sc = new StreamCopier(data, bos);
				sc.copyStream();
				bos.close();
				ctx.signedData = bos.toByteArray();
			} else {
				// the content must be read through before the signature can be verified
				while (data.read() != -1) {}
				ctx.signedData = null;
			}
			data.close();

			SignerInfo[] signerInfos = signedData.getSignerInfos();
			if (signerInfos == null || signerInfos.length == 0) {
				throw new AppException("No SignerInfo found in PKCS#7.");
			}
			// More than one signer is allowed but logged. Each one below must pass or the whole
			// verify fails.
			if (signerInfos.length != 1) {
				log.warn("PKCS#7 contain more than 1 SignerInfo: " + signerInfos.length);
			}
			StringBuffer signerSb = new StringBuffer();
			for (int i = 0; i < signerInfos.length; i++) {
				SignerInfo si = signerInfos[i];
				X509Certificate signerCert = null;
				try {
					// verify(i) checks signer i's signature over the content read above and
					// returns its certificate. A mismatch raises SignatureException, which is
					// reported with that signer's subject.
					signerCert = signedData.verify(i);
					signerSb.append("OK: ");
					signerSb.append(PKIUtils.getX500PrincipalRDNAVACommonName(signerCert.getSubjectX500Principal()));
					signerSb.append("\n");
					if (out != null) {
						out.appendln(i18n("PKCS7.MSG_out_verify_hash_ok"));
					}
				} catch(SignatureException se) {
					throw new AppException("Signature error from signer: " + signedData.getCertificate(si.getSignerIdentifier()).getSubjectX500Principal());
				}

				Attribute signingTime = si.getSignedAttribute(ObjectID.signingTime);
				if (signingTime == null) {
					throw new AppException("No signingTime attribute found in PKCS#7.");
				} else {
					// The first value of the attribute is decoded as the signing date.
					ChoiceOfTime cot = new ChoiceOfTime(signingTime.getValue()[0]);
					Date signingDate = cot.getDate();
					log.debug("SigningDate=" + signingDate);
					if (out != null) {
						out.appendln(i18n("PKCS7.MSG_out_verify_signingTime", DateUtils.formatDateTime(signingDate)));
					}
					Date date;
					// The certificate is judged either as of now or as of the signing time it
					// claims, so the two modes can differ when its validity changed between
					// signing and now.
					if (ctx.verifyTimeType == VerifyTimeType.CURRENT_TIME) {
						date = new Date();
					} else {
						date = signingDate;
					}
					log.debug("Signer validity: date=" + date);
					if (out != null) {
						out.appendln(i18n("PKCS7.MSG_out_verify_date", DateUtils.formatDateTime(date)));
					}
					try {
						PKIUtils.validateCertificate(signerCert, ctx.cacertsKS, date, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
					} catch(AppException apche) {
						throw new AppException("Signer certificate isn't valid: subject=" + signerCert.getSubjectX500Principal() + "; date=" + date, apche);
					}
					log.debug("PKCS#7 SignedData verified by signer: " + signerCert.getSubjectX500Principal());
					if (out != null) {
						out.appendln(i18n("PKCS7.MSG_out_verify_ok"));
					}
					// With saveSigner, each verified signer certificate is added to
					// ctx.recipients. The log line appears only when add reports that the
					// collection changed.
					if (ctx.saveSigner) {
						boolean ret = ctx.recipients.add(signerCert);
						if (ret) {
							log.info("Signer certificate has been updated.");
						}
					}
				}
			}
			ctx.verifyOkMsgSignerCN = signerSb.toString();
		} catch(CMSException cmse) {
			throw new AppException(cmse);
		} catch(CodingException ce) {
			throw new AppException(ce);
		} catch(IOException ioe) {
			throw new AppException(ioe);
		}
	}

	/**
	 * Takes the owner's certificate from the profile so that the owner also becomes a recipient.
	 */
	@Override
	public void encrypt(InputStream in, X509Certificate[] rCerts, IProfile owner, ECipherAlgorithm alg, ASN1Format format) throws AppException {
		X509Certificate x509 = ProfileUtils.getCertificate(owner);
		encrypt(in, rCerts, x509, alg, format);
	}

	/**
	 * Builds EnvelopedData for the given recipients plus the owner and stores it in ctx.pkcs7enc
	 * as DER or PEM. With an empty rCerts array the owner is the only recipient. An invalid
	 * certificate propagates its AppException uncaught before any output is stored.
	 */
	@Override
	public void encrypt(InputStream in, X509Certificate[] rCerts, X509Certificate owner, ECipherAlgorithm alg, ASN1Format format) throws AppException {
		Ctx ctx = Ctx.getInstance();

		try {
			// The content cipher comes from alg, and each recipient receives the content key
			// through RSA key transport below.
			EnvelopedDataStream envelopedData =  new EnvelopedDataStream(in, alg.getEncIAIKAlgID());

			// the owner is added as the last recipient
			KeyTransRecipientInfo[] recipients = new KeyTransRecipientInfo[rCerts.length + 1];
			for (int i=0; i<recipients.length; i++) {
				X509Certificate rc;
				// The extra slot at index rCerts.length takes the owner. For example, with two
				// recipients the loop uses i = 0 and 1 for them and i = 2 for the owner.
				if (i == rCerts.length) {
					rc = owner;
				} else {
					rc = rCerts[i];
				}
				try {
					PKIUtils.validateCertificate(rc, ctx.cacertsKS, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
				} catch(AppException apche) {
					throw new AppException("Recipient certificate isn't valid: subject=" + rc.getSubjectX500Principal(), apche);
				}
				// Re-parsing the DER encoding turns the JDK certificate into the IAIK type that
				// KeyTransRecipientInfo takes.
				iaik.x509.X509Certificate rcIAIK = new iaik.x509.X509Certificate(rc.getEncoded());
				recipients[i] = new KeyTransRecipientInfo(rcIAIK, AlgorithmID.rsaEncryption);
			}
			envelopedData.setRecipientInfos(recipients);

			ContentInfoStream cis = new ContentInfoStream(envelopedData);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The input is read and encrypted while the ContentInfo is written, so the whole
			// envelope ends up in memory.
			cis.writeTo(bos);
			bos.close();
			byte[] p7e = bos.toByteArray();
			if (format == ASN1Format.PEM) {
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				PemOutputStream pout = new PemOutputStream(res,
						"-----BEGIN PKCS7-----", "-----END PKCS7-----");
				pout.write(p7e);
				pout.close();
				res.close();
				ctx.pkcs7enc = res.toByteArray();
			} else {
				ctx.pkcs7enc = p7e;
			}
		} catch(IOException e) {
			throw new AppException(e);
		} catch(NoSuchAlgorithmException e) {
			throw new AppException(e);
		} catch(CertificateException e) {
			throw new AppException(e);
		} catch(CMSException e) {
			throw new AppException(e);
		}
	}

	/**
	 * Returns the name of the first profile the manager finds, checking recipients in order, and
	 * throws if none matches. Parsing stops after the recipient infos, so decrypt needs the input
	 * again from its start.
	 */
	@Override
	public String decryptFindProfileByRecipient(InputStream in, IProfileManager pm) throws AppException {
		try {
			ContentInfoStream cis = new ContentInfoStream(in);
			log.debug("ContentInfoStream: contentType=" + cis.getContentType().getName());
			ContentStream cs = cis.getContent();

			if (!(cs instanceof EnvelopedDataStream)) {
				throw new AppException("Content isn't instance of EnvelopedDataStream.");
			}
			EnvelopedDataStream envelopedData = (EnvelopedDataStream)cs;

			String name = null;
			RecipientInfo[] recipients = envelopedData.getRecipientInfos();
			for (int i = 0; i < recipients.length; i++) {
				// Only the first identifier of each recipient is used, and it must be an
				// issuer-and-serial identifier or the cast throws. It is re-encoded into the
				// iaik.pkcs.pkcs7 type that the profile manager takes.
				IssuerAndSerialNumber iasn = (IssuerAndSerialNumber)recipients[i].getRecipientIdentifiers()[0];
				if ((name = pm.find(new iaik.pkcs.pkcs7.IssuerAndSerialNumber(iasn.toASN1Object()))) != null) {
					break;
				}
			}
			if (name == null) {
				throw new AppException("No profile found in RecipientInfos for decrypt.");
			}

			return name;
		} catch(IOException ioe) {
			throw new AppException(ioe);
		} catch(CodingException ce) {
			throw new AppException(ce);
		} catch(CMSParsingException cmspe) {
			throw new AppException(cmspe);
		}
	}


	/**
	 * Shared parse step for decrypt: it returns the stream's EnvelopedData or throws AppException
	 * for any other content type.
	 */
	public static EnvelopedDataStream getEnvelopedDataOutOfStream(InputStream in) throws CMSParsingException, IOException, AppException {
		ContentInfoStream cis = new ContentInfoStream(in);
		log.debug("ContentInfoStream: contentType=" + cis.getContentType().getName());
		ContentStream cs = cis.getContent();

		if (!(cs instanceof EnvelopedDataStream)) {
			throw new AppException("Content isn't instance of EnvelopedDataStream.");
		}
		return (EnvelopedDataStream)cs;
	}


	/**
	 * Decrypts with the profile's key and stores the plaintext in ctx.encryptedData. If the
	 * profile matches no recipient, ctx.decryptErrorMsgNoRecipientProfile receives a recipient
	 * listing for display. That field is cleared first so text from an earlier failure does not
	 * remain.
	 */
	@Override
	public void decrypt(InputStream in, IProfile profile, char[] password) throws AppException {
		Ctx ctx = Ctx.getInstance();
		ctx.decryptErrorMsgNoRecipientProfile = null;
		int recipientInfoIndex = -1;
		try {
			EnvelopedDataStream envelopedData = getEnvelopedDataOutOfStream(in);
			RecipientInfo[] recipients = envelopedData.getRecipientInfos();
			// The first recipient whose issuer and serial match the profile gives the index that
			// setupCipher needs.
			for (int i = 0; i < recipients.length; i++) {
				IssuerAndSerialNumber iasn = (IssuerAndSerialNumber)recipients[i].getRecipientIdentifiers()[0];

				if (PKIUtils.isIASNMatch(profile, new iaik.pkcs.pkcs7.IssuerAndSerialNumber(iasn.toASN1Object()))) {
					recipientInfoIndex = i;
					break;
				}
			}
			if (recipientInfoIndex < 0) {
				ctx.decryptErrorMsgNoRecipientProfile = getRecipientsInfo(recipients);
				throw new AppException("Profile not found in RecipientInfos: name=" + profile.getName());
			}
			X509Certificate c = ProfileUtils.getCertificate(profile);
			try {
				// The profile certificate is validated before its private key is unlocked. Here
				// the date argument is null, unlike in verify.
				PKIUtils.validateCertificate(c, ctx.cacertsKS, null, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
			} catch(AppException apche) {
				throw new AppException("Recipient (profile) certificate isn't valid: subject=" + c.getSubjectX500Principal(), apche);
			}
			log.debug("Profile certificate used for decrypt: profile name=" + profile.getName() + "; subject=" + c.getSubjectX500Principal() + "; serial=" + c.getSerialNumber().toString(16));
			PrivateKey privateKey = (PrivateKey)ProfileUtils.getKey(profile, password);
			// setupCipher must run before getInputStream so that the stream yields decrypted
			// content, using the recipient entry at recipientInfoIndex.
			envelopedData.setupCipher(privateKey, recipientInfoIndex);
			InputStream decrypted = envelopedData.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamCopier sc = new StreamCopier(decrypted, bos);
			sc.copyStream();
			decrypted.close();
			bos.close();
			ctx.encryptedData = bos.toByteArray();
		} catch(NoSuchAlgorithmException nsae) {
			throw new AppException(nsae);
		} catch(InvalidKeyException ike) {
			throw new AppException(ike);
		} catch(IOException ioe) {
			throw new AppException(ioe);
		} catch(CodingException ce) {
			throw new AppException(ce);
		} catch(CMSException cmse) {
			throw new AppException(cmse);
		}
	}

	/**
	 * Builds the listing shown when no profile matches, with lines of the form label, serial in
	 * decimal, colon, issuer name.
	 */
	public static String getRecipientsInfo(RecipientInfo[] recipients) {
		StringBuffer rsb = new StringBuffer();
		for (int i = 0; i < recipients.length - 1; i++) {
			IssuerAndSerialNumber iasn = (IssuerAndSerialNumber)recipients[i].getRecipientIdentifiers()[0];
			rsb.append(i18n("PKCS7.MSG_recipient")).append(iasn.getSerialNumber().toString(10)).append(":").append(iasn.getIssuer()).append("\n");
		}
		return rsb.toString();
	}

	/**
	 * Looks up a message in the resource bundle held by the context.
	 */
	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	/**
	 * Fills the looked-up pattern with String.format. For example, a pattern with %s receives the
	 * formatted date passed by verify.
	 */
	private static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}
	/**
	 * Manual check that runs both type probes on three sample files, reopening a file before each
	 * probe because every probe consumes its stream.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		PKCS7 p7 = new PKCS7();
		InputStream in = new BufferedInputStream(new FileInputStream("c:/temp/a.txt"));
		System.out.println(p7.isPKCS7SignedData(in));
		in.close();
		in = new BufferedInputStream(new FileInputStream("c:/temp/a.txt"));
		System.out.println(p7.isPKCS7EnvelopedData(in));
		in.close();
		in = new BufferedInputStream(new FileInputStream("c:/temp/a.p7s"));
		System.out.println(p7.isPKCS7SignedData(in));
		in.close();
		in = new BufferedInputStream(new FileInputStream("c:/temp/a.p7s"));
		System.out.println(p7.isPKCS7EnvelopedData(in));
		in.close();
		in = new BufferedInputStream(new FileInputStream("c:/temp/a.enc"));
		System.out.println(p7.isPKCS7SignedData(in));
		in.close();
		in = new BufferedInputStream(new FileInputStream("c:/temp/a.enc"));
		System.out.println(p7.isPKCS7EnvelopedData(in));
		in.close();
	}

}
