/*
 * Runs sign, sign-and-encrypt, decrypt and archive on PKCS#7 data through static calls that share
 * the context object from Ctx.getInstance(). Each call loads the named profile with the given
 * password into that context, requires the sender state to be CERTIFICATE_PAIRED, checks its
 * paths, and then calls the PKCS#7 implementation. That implementation returns nothing here: it
 * leaves its output in context fields (pkcs7sign, pkcs7enc, encryptedData, signedData), which the
 * next step reads and writes out. Signing first zips the inputs into a unique temp file, which a
 * finally block deletes. Decrypt and archive share one routine chosen by a type code, and every
 * failure becomes an AppException with a localized message.
 */
package cz.i.jcrypta.api;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.JCryptaUtils;
import cz.i.jcrypta.ZipUtils;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.SenderState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API for archiving, encrypting, signing, verifying or decrypting.<br/>
 * All the parameters are given as arguments to static functions.<br/>
 */
public class Crypto {
	/**
	 * Used only for debug traces of the directories, file names and recipient mappings each call
	 * works with.
	 */
	private static final Log log = LogFactory.getLog(Crypto.class);

	/**
	 * The constructor is private and every member is static, so no instance can be made.
	 */
	private Crypto() {
	}

	/**
	 * Sign the file(s) and save the result to the PKCS#7 SignedData file.
	 * @param profileName profile identifier
	 * @param password password characters
	 * @param inFilenamesBaseDir input directory for file(s)
	 * @param inFilenames file(s) to sign, relative to the input directory
	 * @param outFilename output filename
	 * @param overriteOutputIfExists overwrite output file if exists
	 * @throws AppException  otherwise
	 */
	public static void sign(String profileName, char[] password, String inFilenamesBaseDir, List<String> inFilenames,
	                        String outFilename, boolean overriteOutputIfExists) throws AppException {

		Ctx ctx = Ctx.getInstance();

		// Existence is checked before loading, so a missing profile gets its own message instead
		// of the login error below.
		if (!ctx.profileManagerImpl.exists(profileName)) throw new AppException(i18n("API.Crypto.profil_notExists_error"));

		// The password is stored in the context before loading, and that same context copy is
		// later passed to the signer.
		ctx.password = password;
		try {
			ctx.profile = ctx.profileManagerImpl.load(profileName, ctx.password);
		}
		catch (AppException e) {
			// Any load failure, a wrong password included, is reported as a login error with the
			// original kept as cause.
			throw new AppException(i18n("API.Crypto.profil_login_error"), e);
		}

		IProfile profile = ctx.profile;

		// The CRL and verify-time settings are copied from configuration into the context before
		// any PKCS#7 call is made.
		ctx.useOldCRL = ctx.cfg.getUseOldCRL();
		ctx.verifyTimeType = ctx.cfg.getVerifyTimeType();

		try {
			SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
			// This throw sits inside the try, so the catch below wraps it: the caller sees
			// profil_stav_error with profil_cert_error as its cause.
			if (ss != SenderState.CERTIFICATE_PAIRED)
				throw new AppException(i18n("API.Crypto.profil_cert_error"));
		}
		catch (AppException ex) {
			throw new AppException(i18n("API.Crypto.profil_stav_error"), ex);
		}

		{ //check dir parameter
			File dir = new File(inFilenamesBaseDir);
			log.debug("Input directory for sign: " + inFilenamesBaseDir);
			// Only existence is tested, so a path to a plain file also passes this check.
			if (!dir.exists())
				throw new AppException(i18n("API.Crypto.dirNotFound_error", dir.getAbsolutePath()));
		}

		{
			// A null list and an empty list are rejected with the same message.
			if (null == inFilenames || inFilenames.size() == 0)
				throw new AppException(i18n("API.Crypto.inFile_empty_error"));
		}

		{ //check output filename parameter
			File outFile = new File(outFilename);
			log.debug("Output filename for sign: " + outFilename);
			// The output is checked before any work starts, so an existing file stays untouched
			// unless overwriting was requested.
			if (outFile.exists() && !overriteOutputIfExists)
				throw new AppException(i18n("API.Crypto.outFile_exists_error", outFile.getAbsolutePath()));
		}

		// Stays null until the temp file is created, so the outer finally deletes only a file this
		// call made.
		String ftmp = null;

		try {
			try {
				//tmp file
				ftmp = FileUtils.touchUniqueFileGetFilename(ctx.cfg.getTmpDir(), "sign_", ".tmp");
			}
			catch (IOException e) {
				throw new AppException(i18n("API.Crypto.tmpFile_create_error"), e);
			}

			System.gc();

			{ //zip file
				try {
					// All inputs go into one zip archive with paths relative to the base
					// directory; that archive, not the separate files, is what gets signed.
					ZipUtils.zipFiles(ftmp, inFilenamesBaseDir, inFilenames);
				}
				catch (IOException e) {
					throw new AppException(i18n("API.Crypto.inFile_zip_error"), e);
				}
			}

			InputStream zipIn = null;
			try {
				zipIn = new BufferedInputStream(new FileInputStream(ftmp));
				// The signature is DER-encoded and the call returns nothing; the result is read
				// back from ctx.pkcs7sign when the output is saved.
				ctx.pkcs7Impl.sign(zipIn, profile, ctx.password, profile.getHashAlg(), ASN1Format.DER);
			}
			catch (IOException e) {
				throw new AppException(i18n("API.Crypto.tmpFile_zip_open_error"), e);
			}
			catch (Throwable e) {
				// Throwable is caught so that runtime errors are also wrapped; when the cause is
				// an AppException flagged with type 1, the no-CRL message is used instead of the
				// generic sign error.
				if (e instanceof AppException && ((AppException) e).isTypeSet(1)) {
					throw new AppException(i18n("API.Crypto.sign_noCrl_error"), e);
				}
				else {
					throw new AppException(i18n("API.Crypto.sign_error"), e);
				}
			}
			finally {
				try {
					if (null != zipIn) zipIn.close();
				}
				catch (IOException e) {
					throw new AppException(e);
				}
			}

			{ //save sign into the output file
				OutputStream bout = null;
				try {
					// FileOutputStream truncates an existing file, which is why the overwrite
					// check earlier matters.
					bout = new BufferedOutputStream(new FileOutputStream(outFilename));
					bout.write(ctx.pkcs7sign);
					// Closing here lets a flush failure surface as outFile_create_error; setting
					// the stream to null stops the finally block from closing it a second time.
					bout.close();
					bout = null;
				}
				catch (IOException e) {
					throw new AppException(i18n("API.Crypto.outFile_create_error"), e);
				}
				finally {
					try {
						if (null != bout) bout.close();
					}
					catch (IOException e) {
						throw new AppException(e);
					}
				}
			}
		}
		finally {
			//remove temporary file
			if (ftmp != null) new File(ftmp).delete();
		}
	}

	/**
	 * Sign and encrypt file(s), save the result to the PKCS#7 file.
	 * @param profileName profile identifier
	 * @param password password characters
	 * @param inFilenamesBaseDir input directory
	 * @param inFilenames file(s) to sign and encrypt, relative to the input directory
	 * @param recipients list of recipients using common names
	 * @param outFilename output filename
	 * @param overriteOutputIfExists overwrite output file if exists
	 * @throws AppException  otherwise
	 */
	public static void encrypt(String profileName, char[] password, String inFilenamesBaseDir, List<String> inFilenames,
	                           List<String> recipients, String outFilename, boolean overriteOutputIfExists) throws AppException {

		Ctx ctx = Ctx.getInstance();

		if (!ctx.profileManagerImpl.exists(profileName)) throw new AppException(i18n("API.Crypto.profil_notExists_error"));

		{
			// Recipients are resolved before the profile is loaded, so an unknown name fails
			// before the password is used at all.
			if (null == recipients || recipients.size() == 0)
				throw new AppException(i18n("API.Crypto.adresat_empty_error"));

			//prepare certificates
			List<X509Certificate> list = new ArrayList<X509Certificate>();
			for (String cn : recipients) {
				// Maps a common name to the newest stored entry for it, and null means no entry
				// exists; a common name listed twice adds its certificate twice.
				String name = ctx.recipients.getNewestByCN(cn);
				if (null == name)
					throw new AppException(i18n("API.Crypto.adresat_unknown_error", cn));
				log.debug("Recipient: " + cn + " -> " + name);
				list.add(ctx.recipients.getCertificate(name));
			}
			// The resolved certificates become the array of recipients that the enveloping step
			// encrypts for.
			X509Certificate[] rcs = list.toArray(new X509Certificate[0]);

			ctx.password = password;
			try {
				ctx.profile = ctx.profileManagerImpl.load(profileName, ctx.password);
			}
			catch (AppException e) {
				throw new AppException(i18n("API.Crypto.profil_login_error"), e);
			}
			IProfile profile = ctx.profile;

			ctx.useOldCRL = ctx.cfg.getUseOldCRL();
			ctx.verifyTimeType = ctx.cfg.getVerifyTimeType();

			try {
				SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
				if (ss != SenderState.CERTIFICATE_PAIRED)
					throw new AppException(i18n("API.Crypto.profil_cert_error"));
			}
			catch (AppException ex) {
				throw new AppException(i18n("API.Crypto.profil_stav_error"), ex);
			}

			{ //check dir parameter
				File dir = new File(inFilenamesBaseDir);
				log.debug("Input directory for sign and encrypt: " + inFilenamesBaseDir);
				if (!dir.exists())
					throw new AppException(i18n("API.Crypto.dirNotFound_error", dir.getAbsolutePath()));
			}

			{
				if (null == inFilenames || inFilenames.size() == 0)
					throw new AppException(i18n("API.Crypto.inFile_empty_error"));
			}

			{ //check output filename parameter
				File outFile = new File(outFilename);
				log.debug("Output filename for sign and encrypt: " + outFilename);
				if (outFile.exists() && !overriteOutputIfExists)
					throw new AppException(i18n("API.Crypto.outFile_exists_error", outFile.getAbsolutePath()));
			}

			String ftmp = null;

			try {
				try {
					//tmp file
					ftmp = FileUtils.touchUniqueFileGetFilename(ctx.cfg.getTmpDir(), "signEnc_", ".tmp");
				}
				catch (IOException e) {
					throw new AppException(i18n("API.Crypto.tmpFile_create_error"), e);
				}

				System.gc();

				{ //zip file
					try {
						ZipUtils.zipFiles(ftmp, inFilenamesBaseDir, inFilenames);
					}
					catch (IOException e) {
						throw new AppException(i18n("API.Crypto.inFile_zip_error"), e);
					}
				}

				InputStream zipIn = null;
				try {
					zipIn = new BufferedInputStream(new FileInputStream(ftmp));
					// This is the same DER signing as in sign(); its output in ctx.pkcs7sign
					// becomes the input to encryption.
					ctx.pkcs7Impl.sign(zipIn, profile, ctx.password, profile.getHashAlg(), ASN1Format.DER);
				}
				catch (IOException e) {
					throw new AppException(i18n("API.Crypto.tmpFile_zip_open_error"), e);
				}
				catch (Throwable e) {
					if (e instanceof AppException && ((AppException) e).isTypeSet(1)) {
						throw new AppException(i18n("API.Crypto.sign_noCrl_error"), e);
					}
					else {
						throw new AppException(i18n("API.Crypto.sign_error"), e);
					}
				}
				finally {
					try {
						if (null != zipIn) zipIn.close();
					}
					catch (IOException e) {
						throw new AppException(e);
					}
				}

				InputStream encIn = null;
				try {
					// The signature bytes are read from memory, so no IOException handler is
					// needed here, unlike the file-based step above.
					encIn = new ByteArrayInputStream(ctx.pkcs7sign);
					// The envelope is built for every certificate in rcs using the configured
					// cipher, and the result is left in ctx.pkcs7enc.
					ctx.pkcs7Impl.encrypt(encIn, rcs, profile, ctx.cfg.getCipherAlgorithm(), ASN1Format.DER);
				}
				catch (Throwable e) {
					// A type-1 AppException selects the no-CRL encryption message, while every
					// other throwable gets the generic encryption error.
					if (e instanceof AppException && ((AppException) e).isTypeSet(1)) {
						throw new AppException(i18n("API.Crypto.encrypt_noCrl_error"), e);
					}
					else {
						throw new AppException(i18n("API.Crypto.encrypt_error"), e);
					}
				}
				finally {
					try {
						if (null != encIn) encIn.close();
					}
					catch (IOException e) {
						throw new AppException(e);
					}
				}

				{
					//save signed and encrypted result into the output file
					OutputStream bout = null;
					try {
						bout = new BufferedOutputStream(new FileOutputStream(outFilename));
						// Only the encrypted envelope is written, and the plain signature stays in
						// memory.
						bout.write(ctx.pkcs7enc);
						bout.close();
						bout = null;
					}
					catch (IOException e) {
						throw new AppException(i18n("API.Crypto.outFile_create_error"), e);
					}
					finally {
						try {
							if (null != bout) bout.close();
						}
						catch (IOException e) {
							throw new AppException(e);
						}
					}
				}
			}
			finally {
				//remove temporary file
				if (ftmp != null) new File(ftmp).delete();
			}
		}
	}

	/**
	 * Type codes passed to archiveOrDecrypt; they pick the output step and say which result
	 * message field gets updated.
	 */
	private static final int TYPE_ARCHIVE = 1;
	private static final int TYPE_DECRYPT = 2;

	/**
	 * Order: preset the result message, load and check the profile, reject the old format,
	 * decrypt, check outDir, verify, then save by type. The success message is set only after
	 * everything else has succeeded.
	 */
	private static void archiveOrDecrypt(String profileName, char[] password, String filename, String outDir,
	                                     int type, boolean overwriteOutputIfExists) throws AppException {

		// Holds the signer text from verification until output is saved, so a failure at any later
		// step leaves the preset error text in place.
		String localVerifyOKMsg = null;

		Ctx ctx = Ctx.getInstance();

		//preset error message, replaced on success
		if (type == TYPE_DECRYPT)
			ctx.decryptMsg = "NEIDENTIFIKOVATELNA CHYBA";
		else
			ctx.archiveMsg = "NEIDENTIFIKOVATELNA CHYBA";

		if (!ctx.profileManagerImpl.exists(profileName)) throw new AppException(i18n("API.Crypto.profil_notExists_error"));

		ctx.password = password;
		try {
			ctx.profile = ctx.profileManagerImpl.load(profileName, ctx.password);
		}
		catch (AppException e) {
			throw new AppException(i18n("API.Crypto.profil_login_error"), e);
		}

		IProfile profile = ctx.profile;

		ctx.useOldCRL = ctx.cfg.getUseOldCRL();
		ctx.verifyTimeType = ctx.cfg.getVerifyTimeType();
		// Set only in this routine, before decryption; sign and encrypt leave this flag unchanged.
		ctx.saveSigner = true;

		try {
			SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
			if (ss != SenderState.CERTIFICATE_PAIRED)
				throw new AppException(i18n("API.Crypto.profil_cert_error"));
		}
		catch (AppException ex) {
			throw new AppException(i18n("API.Crypto.profil_stav_error"), ex);
		}

		{
			ctx.filename = filename;
			if (type == TYPE_DECRYPT)
				log.debug("File for decrypt: " + filename);
			else
				log.debug("File for decrypt (archive): " + filename);
			try {
				// Files in the old format are rejected before decryption; that AppException is not
				// caught as an IOException and so reaches the caller with its own message.
				boolean isStaryFormat = JCryptaUtils.isFormatCrypta13(filename);
				if (isStaryFormat) {
					throw new AppException(i18n("API.Crypto.encrypt_fileBadVersion_error"));
				}
			}
			catch (IOException e) {
				throw new AppException(i18n("API.Crypto.encrypt_file_open_error"), e);
			}
		}

		InputStream fileIn = null;
		try {
			fileIn = new BufferedInputStream(new FileInputStream(filename));
			// On success, decryption leaves encryptedData and signedData in the context, and both
			// are read below.
			ctx.pkcs7Impl.decrypt(fileIn, profile, password);
		}
		catch (IOException e) {
			throw new AppException(i18n("API.Crypto.encrypt_file_open_error"), e);
		}
		catch (Throwable e) {
			// If the decrypt layer recorded a no-recipient-profile message, it replaces the preset
			// text before rethrowing, so getDecryptResultMessage reports that message.
			if (ctx.decryptErrorMsgNoRecipientProfile != null) {
				if (type == TYPE_DECRYPT)
					ctx.decryptMsg = ctx.decryptErrorMsgNoRecipientProfile;
				else
					ctx.archiveMsg = ctx.decryptErrorMsgNoRecipientProfile;
			}
			if (e instanceof AppException && ((AppException) e).isTypeSet(1)) {
				throw new AppException(i18n("API.Crypto.decrypt_noCrl_error"), e);
			}
			else {
				throw new AppException(i18n("API.Crypto.decrypt_error"), e);
			}
		}
		finally {
			try {
				if (null != fileIn) fileIn.close();
			}
			catch (IOException e) {
				throw new AppException(e);
			}
		}

		{ //check dir parameter
			// The output directory is checked only after decryption has run, so a bad outDir is
			// found late.
			File dir = new File(outDir);
			log.debug("Directory for decrypt: " + outDir);
			if (!dir.exists())
				throw new AppException(i18n("API.Crypto.dirNotFound_error", dir.getAbsolutePath()));
		}
		System.gc();

		InputStream verifyIn = null;
		try {
			// The bytes that decryption left in ctx.encryptedData are verified next; in archive
			// mode these same bytes are written out.
			verifyIn = new ByteArrayInputStream(ctx.encryptedData);
			ctx.pkcs7Impl.verify(verifyIn, true);
			// Captured now but published only after the output has been saved.
			localVerifyOKMsg = ctx.verifyOkMsgSignerCN;
		}
		catch (Throwable e) {
			if (e instanceof AppException && ((AppException) e).isTypeSet(1)) {
				throw new AppException(i18n("API.Crypto.verify_noCrl_error"), e);
			}
			else {
				throw new AppException(i18n("API.Crypto.verify_error"), e);
			}
		}
		finally {
			try {
				if (null != verifyIn) verifyIn.close();
			}
			catch (IOException e) {
				throw new AppException(e);
			}
		}

		if (type == TYPE_DECRYPT) {
			InputStream signedIn = null;
			try {
				// Overwriting option is chosen by the parameter.
				signedIn = new ByteArrayInputStream(ctx.signedData);
				// By default an existing file during extraction raises an exception, and OVERWRITE
				// is used only when the caller allows it.
				ZipUtils.IZipOverwrite overwrite = new ZipUtils.DefaultZipOverwrite(ZipUtils.EZipOverwrite.EXCEPTION);
				if (overwriteOutputIfExists)
					overwrite = new ZipUtils.DefaultZipOverwrite(ZipUtils.EZipOverwrite.OVERWRITE);
				ZipUtils.unzipFiles(signedIn, outDir, overwrite);
			}
			catch (IOException e) {
				throw new AppException(i18n("API.Crypto.zip_extract_error"), e);
			}
			catch (AppException e) {
				// An AppException from unzipping is reported as the file-exists error, which
				// matches the EXCEPTION overwrite mode.
				throw new AppException(i18n("API.Crypto.zip_extract_file_exists_error"), e);
			}
			finally {
				try {
					if (null != signedIn) signedIn.close();
				}
				catch (IOException e) {
					throw new AppException(e);
				}
			}
		}
		else if (type == TYPE_ARCHIVE) {
			// The archive name comes from the input name with its extension changed to ".p7s", and
			// the file is placed in outDir.
			File p7sFile = FileUtils.changeExtension(new File(filename), ".p7s");

			File archiveFile = new File(outDir, p7sFile.getName());
			log.debug("File for PKCS#7 SignedData archive: " + archiveFile.getAbsolutePath());

			// Checked here rather than up front, because the target name is only known once it is
			// built from the input file.
			if (archiveFile.exists() && !overwriteOutputIfExists)
				throw new AppException(i18n("API.Crypto.archiveFile_exists_error", archiveFile.getAbsolutePath()));

			InputStream archiveIn = null;
			OutputStream archiveOut = null;
			try {
				archiveIn = new ByteArrayInputStream(ctx.encryptedData);
				archiveOut = new BufferedOutputStream(new FileOutputStream(archiveFile));

				// Copies the data in 8192-byte chunks; for example, 20000 bytes are read as 8192,
				// 8192 and 3616, and then read returns -1.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = archiveIn.read(buffer)) != -1) {
					archiveOut.write(buffer, 0, count);
				}
				// The explicit close surfaces write errors as archiveFile_create_error, and
				// setting null prevents a second close.
				archiveOut.close();
				archiveOut = null;
			}
			catch (IOException e) {
				throw new AppException(i18n("API.Crypto.archiveFile_create_error"), e);
			}
			finally {
				try {
					if (null != archiveIn) archiveIn.close();
				}
				catch (IOException e) {
					throw new AppException(e);
				}
				try {
					if (null != archiveOut) archiveOut.close();
				}
				catch (IOException e) {
					throw new AppException(e);
				}
			}
		}
		else {
			// Only the two type constants are ever passed by the public methods, so this branch is
			// not reached through them.
			throw new IllegalStateException("Unknown save type.");
		}

		// set result message
		if (type == TYPE_DECRYPT)
			ctx.decryptMsg = localVerifyOKMsg;
		else
			ctx.archiveMsg = localVerifyOKMsg;
	}

	/**
	 * Archive encrypted file using PKCS#7 SignedData format.
	 * @param profileName profile identifier
	 * @param password password characters
	 * @param filename input file to archive, only one not multiple file is supported for archive
	 * @param outDir output directory
	 * @param overriteOutputIfExists overwrite output file if exists
	 * @throws AppException  otherwise
	 */
	public static void archive(String profileName, char[] password, String filename, String outDir,
	                           boolean overriteOutputIfExists) throws AppException {
		// Writes the decrypted, verified signed data to outDir as a .p7s file and does not unzip
		// it.
		archiveOrDecrypt(profileName, password, filename, outDir, TYPE_ARCHIVE, overriteOutputIfExists);
	}

	/**
	 * Decrypt and verify file(s).
	 * @param profileName profile identifier
	 * @param password password characters
	 * @param filename input file to decrypt
	 * @param outDir output directory
	 * @param overriteOutputIfExists overwrite output file if exists
	 * @throws AppException  otherwise
	 */
	public static void decrypt(String profileName, char[] password, String filename, String outDir,
	                           boolean overriteOutputIfExists) throws AppException {
		// Unzips the verified content into outDir, using the flag to decide whether existing files
		// are replaced.
		archiveOrDecrypt(profileName, password, filename, outDir, TYPE_DECRYPT, overriteOutputIfExists);
	}

	/**
	 * Gets decrypt operation result message.
	 * @return Message text
	 */
	public static String getDecryptResultMessage() {
		// Returns what the last decrypt left: the preset error text, the no-recipient message, or
		// the signer text on success.
		return Ctx.getInstance().decryptMsg;
	}

	private static String i18n(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key.
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	private static String i18n(String key, Object... args) {
		// The localized text is a String.format pattern; for example, the dirNotFound message gets
		// the absolute path as its argument.
		return String.format(i18n(key), args);
	}
}
