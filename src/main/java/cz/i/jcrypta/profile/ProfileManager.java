/*
 * Manages named profiles saved as ".profile" files in the configured profile directory, and the
 * sender key material each profile holds. generateRequest, importSender and importSenderCert put
 * an RSA private key under the alias "jcalias1" in a profile key store. The last two then refill
 * the profile's request fields from the certificate subject through setReqValuesFromCertificate.
 * The export methods and list read the shared Ctx singleton, and the exports leave their results
 * in its fields rather than returning them. store writes a version string, a public block and a
 * password-encrypted private block, and load reads them back in that same order.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Constants;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.KeyStoreUtils;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.cfg.IConfig;
import cz.i.jcrypta.pkcs10.IPKCS10;
import cz.i.jcrypta.pkcs10.PKCS10;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.utils.PemOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements {@link IProfileManager}. Profiles are stored in files. Profile names correspondent
 * to profile file names.
 * On disk profiles are expected to be located in directory used in: {@link IConfig#getProfileDir()} 
 *
 */
public class ProfileManager implements IProfileManager {
    
    /**
     * Selects directory entries by the ".profile" suffix only, so list shows every file with that
     * ending as a profile, whatever its content.
     */
    private static class ProfileFnFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            
            return name.endsWith(".profile");
        }
    }

    private static final Log log = LogFactory.getLog(ProfileManager.class);

    private static final FilenameFilter fnFilter = new ProfileFnFilter();

    
    @Override
    public IProfile create(String name) {

        // Only builds the in-memory object; nothing reaches disk until store is called.
        return new Profile(name);
    }

    @Override
    public boolean delete(String name) {

        // Returns the result of File.delete: false when the file is absent or cannot be removed,
        // without an exception.
        File f = new File(ProfileManagerUtils.getProfileFilename(name));
        return f.delete();
    }

    @Override
    public boolean exists(String name) {
        File f = new File(ProfileManagerUtils.getProfileFilename(name));
        return f.exists();
    }

    @Override
    public void generateRequest(IProfile p, char[] psw) throws AppException {
        
        // The mutating setters exist only on IMutableProfile, so profiles of any other type are
        // logged and left unchanged.
        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }

        // The modulus size comes from the profile's requested key length, so that length must be
        // set before calling.
        KeyPair kp = PKIUtils.generateRSAKeyPair(p.getReqKeylen().getLength());
        
        // The new key store holds the generated key under "jcalias1", protected by psw;
        // changePassword and importSenderCert later look up that same alias.
        KeyStore ks = PKIUtils.generateRSAKeyStore(kp, "JKS", "jcalias1", psw);
        pm.setSender(ks);
        log.debug("New profile KeyStore");
        log.debug(KeyStoreUtils.toStringDetails(ks));
        
        // The public key is also kept outside the key store, so lookups such as find can match it
        // after loadPublic, which leaves the private part unread.
        pm.setSenderPubKey(kp.getPublic());
        IPKCS10 req = new PKCS10();
        // The PKCS10 request is built from the profile just updated, so it must follow setSender
        // and setSenderPubKey.
        req.generatePKCS10(p, psw, ASN1Format.PEM);
    }

    /**
     * Records the certificate's issuer and serial number and its public key, the two values
     * find(IssuerAndSerialNumber) and find(X509Certificate) compare against.
     */
    private void setSenderPubKeyIdent(
            IMutableProfile pm, X509Certificate x509) 
    {
        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(x509);
        pm.setSenderIASN(iasn);
        PublicKey pubKey = x509.getPublicKey();
        pm.setSenderPubKey(pubKey);
    }
    
    @Override
    public void importSender(IProfile p, char[] psw, KeyStore ks, char[] keyPsw) throws AppException {
        
        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }

        log.debug("Source KeyStore");
        log.debug(KeyStoreUtils.toStringDetails(ks));

        try {
            X509Certificate x509 = null;
            // Takes the first alias that is a key entry whose leaf certificate is X.509 with an
            // RSA key and passes validation against the CA store and CRL settings held in Ctx;
            // after the break, alias and x509 still refer to that entry.
            Enumeration<String> e = ks.aliases();
            String alias = null;
            boolean found = false;
            String msg = null;
            while (e.hasMoreElements()) {
                
                alias = e.nextElement();
                if (!ks.isKeyEntry(alias)) continue;
                
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain==null || chain.length==0) continue;
                
                Certificate c = chain[0];
                if (!(c instanceof X509Certificate)) continue;
                
                x509 = (X509Certificate)c;
                log.debug(x509);
                if (!(x509.getPublicKey() instanceof RSAPublicKey)) continue; // profiles keep RSA keys only
                
                
                try {
                    
                    Ctx ctx = Ctx.getInstance();
                    PKIUtils.validateCertificate(
                            x509, ctx.cacertsKS, null, ctx.checkCRL,
                            ctx.crlStore, ctx.useOldCRL);
                    found = true;
                } catch(AppException e2) {
                    log.warn(e2);
                    // Keeps only the most recent validation failure, so the final error explains
                    // why the last rejected candidate failed.
                    msg = e2.getMessage();
                    continue;
                }
                break;
            }
            if (!found) {
                // When no candidate reached validation, msg is still null and the error carries no
                // suffix.
                String s = (msg == null ? "" : (" "+msg));
                throw new AppException(
                        "Valid key not found in keystore." + s);
            }

            // keyPsw protects the entry in the source store; the copied entry is protected by psw
            // instead.
            Key key = ks.getKey(alias, keyPsw);
            if (!(key instanceof PrivateKey)) {
                throw new AppException(
                        "Private key not found in keystore.");
            }
            PrivateKey priKey = (PrivateKey)key;
            // Only the leaf certificate is copied; any CA certificates in the source chain stay
            // behind.
            Certificate[] chainUser = new Certificate[1];
            chainUser[0] = x509;

            // A fresh in-memory JKS store, created by load(null), replaces the caller's store, so
            // the profile keeps only this one key entry under "jcalias1".
            KeyStore ksnew = KeyStore.getInstance("JKS");
            ksnew.load(null);
            ksnew.setKeyEntry("jcalias1", priKey, psw, chainUser);
            pm.setSender(ksnew);
            log.debug("New profile KeyStore");
            log.debug(KeyStoreUtils.toStringDetails(ksnew));
            
            setSenderPubKeyIdent(pm, x509);
            setReqValuesFromCertificate(pm, x509);
            
        } catch(IOException e) {
            throw new AppException(e);
        } catch(GeneralSecurityException e) {
            throw new AppException(e);
        }
    }

    @Override
    public void exportSenderCert(IProfile p, ASN1Format format) throws AppException {

        try {
            
            // Produces DER bytes for the certificate, then either keeps them raw or wraps them in
            // PEM armour; the result goes into Ctx.x509, where the caller must read it.
            X509Certificate x509 = ProfileUtils.getCertificate(p);
            byte[] xe = x509.getEncoded();
            if (format == ASN1Format.PEM) {
                
                ByteArrayOutputStream res = new ByteArrayOutputStream();
                PemOutputStream pout = new PemOutputStream(res, 
                        "-----BEGIN CERTIFICATE-----", 
                        "-----END CERTIFICATE-----");
                pout.write(xe);
                // Closing the PEM stream writes out the pending encoded data and the end line, so
                // the output is read only after the close.
                pout.close();
                res.close();
                Ctx.getInstance().x509 = res.toByteArray();
            } else {
                Ctx.getInstance().x509 = xe;
            }
        } catch(IOException e) {
            throw new AppException(e);
        } catch(GeneralSecurityException e) {
            throw new AppException(e);
        }
    }
    
    @Override
    public void exportSender(IProfile p, char[] psw, char[] pswOut) throws AppException {
        
        Ctx ctx = Ctx.getInstance();
        
        try {

            Key key = ProfileUtils.getKey(p, psw);
            X509Certificate x509 = ProfileUtils.getCertificate(p);

            // The chain is completed from the CA store held in Ctx, so the PKCS12 file carries the
            // issuers as well as the leaf certificate.
            List<X509Certificate> xl = 
                    PKIUtils.createX509CertificateChain(x509, ctx.cacertsCS);
            Certificate[] chain = xl.toArray(new Certificate[0]);
            
            KeyStore ksnew = KeyStore.getInstance("PKCS12");
            ksnew.load(null);
            // pswOut protects both the key entry and the whole PKCS12 store; the bytes are left in
            // Ctx.pkcs12.
            ksnew.setKeyEntry("jca1", key, pswOut, chain);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ksnew.store(bos, pswOut);
            bos.close();
            ctx.pkcs12 = bos.toByteArray();
        } catch(IOException e) {
            throw new AppException(e);
        } catch(GeneralSecurityException e) {
            throw new AppException(e);
        }
    }
    
    @Override
    public String find(X509Certificate c) throws AppException {
        
        // Reads only the public part of each profile in the order list returns, and answers with
        // the first match or null when none matches.
        for (String n : list()) {
            IProfile p = loadPublic(n);
            if (PKIUtils.isPublicKeyMatch(p, c)) {
                return n;
            }
        }
        return null;
    }

    @Override
    public String find(IssuerAndSerialNumber iasn) throws AppException {
        
        for (String n : list()) {
            
            IProfile p = loadPublic(n);
            if (PKIUtils.isIASNMatch(p, iasn)) {
                return n;
            }
        }
        return null;
    }

    @Override
    public void copy(String name, String nameNew, char[] psw) throws AppException {

        // Reads the source profile with psw and writes it under the new name with the same
        // password; the source file stays in place.
        if (!exists(name)) throw new AppException("Profile not exists: " + name);

        IProfile p = load(name, psw);
        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }

        // The name decides the target file in store, so changing it before store writes a second
        // file instead of overwriting the source.
        pm.setName(nameNew);
        store(p, psw);
    }

    @Override
    public void rename(String nameOld, String nameNew, char[] psw) throws AppException {

        // Equal names would make store overwrite the file and delete then remove it, so this
        // return prevents losing the profile.
        if (nameOld.equals(nameNew)) return;
        if (!exists(nameOld)) throw new AppException("Profile not exists: " + nameOld);

        IProfile p = load(nameOld, psw);
        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }

        pm.setName(nameNew);
        // The new file is written before the old one is deleted, so when store throws, the old
        // profile is still on disk.
        store(p, psw);
        delete(nameOld);
    }

    @Override
    public void changePassword(String name, char[] pswOld, char[] pswNew) throws AppException {
        
        // Equal passwords leave the file untouched, and a wrong pswOld fails while loading the
        // profile, before anything is rewritten.
        if (Arrays.equals(pswOld, pswNew)) return;
        if (!exists(name)) throw new AppException("Profile not exists: " + name);
        
        IProfile p = load(name, pswOld);
        // Re-protects the key entry in memory first; store then encrypts the private block with
        // pswNew, so both layers use the new password.
        changePassword(p, pswOld, pswNew);
        store(p, pswNew);
    }

    @Override
    public void changePassword(IProfile p, char[] pswOld, char[] pswNew) throws AppException {
        
        if (Arrays.equals(pswOld, pswNew)) return;
        
        try {
            KeyStore ks = p.getSender();
            // A profile with no sender key store has nothing to re-protect and passes without
            // error.
            if (ks != null) {
                KeyStoreUtils.changeKeyEntryPassword(ks, "jcalias1", pswOld, pswNew);
            }
        } catch(GeneralSecurityException e) {
            throw new AppException(e);
        }
    }
    
    @Override
    public void importSenderCert(IProfile p, 
            char[] psw, X509Certificate c) throws AppException {

        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }

        // Rejects a certificate whose public key differs from the one the profile stores, before
        // the key store is changed.
        if (!PKIUtils.isPublicKeyMatch(p, c)) {
            throw new AppException("Certificate doesn't match private key.");
        }
        try {
            KeyStore ks = p.getSender();
            // Attaches the certificate to the existing "jcalias1" key entry, which needs psw to
            // read the private key.
            KeyStoreUtils.pair(ks, "jcalias1", psw, c);
            log.debug("KeyStore: certificate paired");
            log.debug(KeyStoreUtils.toStringDetails(ks));
            
            setSenderPubKeyIdent(pm, c);
            setReqValuesFromCertificate(pm, c);
            
        } catch(GeneralSecurityException e) {
            throw new AppException(e);
        }
    }
    
    /**
     * Clears every request field first, so values missing from the certificate do not survive from
     * an earlier request.
     */
    private void setReqValuesFromCertificate(IMutableProfile pm, X509Certificate x509) 
        throws AppException
    {
        pm.setReqName(null);
        pm.setReqOrg(null);
        pm.setReqOrgUnit(null);
        pm.setReqOrgId(null);
        pm.setReqICExt(null);
        pm.setReqEmail(null);

        String s = x509.getSigAlgName();
        // A signature algorithm name that HashAlg does not know falls back to SHA-1 with a warning
        // instead of failing.
        HashAlg rha = HashAlg.getBySignName(s);
        if (rha == null) {
            rha = HashAlg.SHA_1;
            log.warn("Unknown sign algorithm: " + s + ", using default: " + rha);
        }
        
        pm.setHashAlg(rha);
        
        // The cast assumes an RSA key, which every caller in this class meets. For example, a
        // modulus whose bit length has no ReqKeylen entry, say 1500, falls back to KEYLEN_1024
        // with a warning.
        int l = ((RSAPublicKey)x509.getPublicKey()).
            getModulus().bitLength();
        
        ReqKeylen rklen = ReqKeylen.getByLength(l);
        if (rklen == null) {
            rklen = ReqKeylen.KEYLEN_1024;
            log.warn("Unknown key length: " + l + ", using default: " + rklen);
        }

        pm.setReqKeylen(rklen);

        X500Principal p500 = x509.getSubjectX500Principal();
        Name name = null;
        try {
            // Re-parses the DER-encoded subject so each RDN can be walked with its attribute type
            // and value.
            name = new Name(p500.getEncoded());
        } catch(CodingException e) {
            throw new AppException(e);
        }
        Enumeration<?> e = name.elements();
        
        while (e.hasMoreElements()) {
            
            RDN rdn = (RDN)e.nextElement();
            AVA ava = rdn.getAVA();
            ObjectID type = ava.getType();
            // The cast expects a string value, and escape characters are removed before the value
            // is stored.
            String value = (String)ava.getValue();
            value = PKIUtils.unEscapeRDNChars(value);
            
            if (type.equals(ObjectID.organization)) {
                
                int idx = -1;
                // When the marker occurs, only the trimmed text before it is kept, so "Acme Ltd
                // [IČ 12]" stores "Acme Ltd".
                if ((idx=value.indexOf("[I\u010c ")) == -1) {
                    pm.setReqOrg(value);
                } else {
                    String o = value.substring(0, idx).trim();
                    pm.setReqOrg(o);
                }
            }
            else if (type.equals(Constants.ORGANIZATION_IDENTIFIER)) {
                
                pm.setReqOrgId(value);
            }
            else if (type.equals(ObjectID.organizationalUnit)) {

                // OU "Crypta2-<profil>" pridava PKCS10 sam, neni udajem zadosti
                if (!value.startsWith("Crypta2-")) pm.setReqOrgUnit(value);
            }
            else if (type.equals(ObjectID.commonName)) {

                pm.setReqName(value);
            }
            else if (type.equals(ObjectID.country)) {
                // country is not stored in profile
                continue;
            }
            else log.warn("Unknown RDN AVA: type=" + type + ", value=" + value);
        }
        
        try {
            Collection<List<?>> col = x509.getSubjectAlternativeNames();
            // A certificate without subject alternative names leaves the e-mail field null.
            if (col == null) return;
            
            Iterator<List<?>> e1 = col.iterator();
            while (e1.hasNext()) {
                
                List<?> l1 = e1.next();
                
                // Each entry is a list whose first element is the name type; only the first
                // rfc822Name is used, and the loop stops there.
                Integer t = (Integer)l1.get(0);
                log.debug("SubjectAlternativeName: type=" + t);
                if (t == GeneralName.rfc822Name) { // RFC822Name
                    
                    String em = (String)l1.get(1);
                    pm.setReqEmail(em);
                    break;
                }
            }
        } catch(CertificateParsingException ex) {
            throw new AppException(ex);
        }
    }

    @Override
    public void setReqValuesFromCert(IProfile p) throws AppException {

        IMutableProfile pm = null;
        if (p instanceof IMutableProfile) {
            pm = (IMutableProfile) p;
        }
        if (pm == null) {
            log.fatal("Profile isn't mutable."); // should never occur
            return;
        }
        
        // Throws when the profile holds no certificate, before any field is cleared.
        X509Certificate x509 = ProfileUtils.getCertificate(p);
        setReqValuesFromCertificate(pm, x509);
    }
    
    @Override
    public SenderState getSenderState(IProfile p) throws AppException {
    
        X509Certificate x509 = null;
        
        try {
            // A profile with no readable certificate counts as having no sender.
            x509 = ProfileUtils.getCertificate(p);
        } catch(AppException e) {
            return SenderState.NONE;
        }

        byte[] issuer = x509.getIssuerX500Principal().getEncoded();
        byte[] subject = x509.getSubjectX500Principal().getEncoded();
        
        // A certificate whose encoded issuer equals its subject is taken as the request stage; any
        // other issuer means a paired certificate.
        if (Arrays.equals(issuer, subject)) {
            return SenderState.REQUEST_GENERATED;
        }
        return SenderState.CERTIFICATE_PAIRED;
    }
    
    @Override
    public List<String> list() {

        List<String> list = new ArrayList<String>();

        IConfig cfg = Ctx.getInstance().cfg;
        File d = new File(cfg.getProfileDir());
        
        // Profile names are file names with ".profile" removed; replace strips every occurrence of
        // that text, not only the suffix.
        for (String pname : d.list(fnFilter)) {

            String n = pname.replace(".profile", "");
            list.add(n);
        }
        return list;
    }

    @Override
    public IProfile load(String name, char[] psw) throws AppException {

        return load(name, psw, true);
    }

    @Override
    public IProfile loadPublic(String name) throws AppException {

        // With loadPrivate false, psw is never used, and the encrypted private block is neither
        // read nor decrypted.
        return load(name, null, false);
    }

    private IProfile load(String name, char[] psw, boolean loadPrivate) throws AppException {

        DataInputStream in = null;
        
        try {
            String fn = ProfileManagerUtils.getProfileFilename(name);
            in = new DataInputStream(new FileInputStream(fn));
            String v = in.readUTF();

            ProfileVersion pv = ProfileVersion.getByName(v);
            // Only VERSION_1 files are read; any other version string, including one getByName
            // does not recognise, is rejected.
            if (pv != ProfileVersion.VERSION_1) {
                throw new AppException(
                    "Unsupported version of profile format in file: " + fn);
            }
            
            IProfile p = new Profile(name);
            
            // Each block is preceded by its length as a two-byte short, matching writeShort in
            // store.
            int len = in.readShort();
            byte[] b = new byte[len];
            // A single read may return fewer bytes than requested, and such a short read is
            // reported as an IOException.
            int len2 = in.read(b);
            if (len != len2) {
                throw new IOException("public profile data: different length of data read");
            }
            ProfileManagerCoder.publicFromBytes(p, b);

            if (loadPrivate) {
                
                len = in.readShort();
                b = new byte[len];
                len2 = in.read(b);
                if (len != len2) {
                    throw new IOException("private profile data: different length of data read");
                }
                // Decryption with psw fills the sender fields.
                ProfileManagerCoder.privateFromBytesDec(p, b, psw);
            }
            return p;
        } catch(IOException e) {
            throw new AppException(e);
        } finally {
            try {
                if (in != null) in.close();
            } catch(IOException e) {
                log.error(e);
            }
        }
    }

    @Override
    public void store(IProfile p, char[] psw) throws AppException {

        DataOutputStream out = null;
        
        try {
            String fn = ProfileManagerUtils.getProfileFilename(p.getName());
            out = new DataOutputStream(new FileOutputStream(fn));
            // The write order, version then public block then encrypted private block, must match
            // the read order in load.
            out.writeUTF(ProfileVersion.VERSION_1.getName());
            
            byte[] b = ProfileManagerCoder.publicToBytes(p);
            out.writeShort(b.length);
            out.write(b);
            
            // The private block is encrypted with psw, so the file can be loaded in full only with
            // this same password.
            b = ProfileManagerCoder.privateToBytesEnc(p, psw);
            out.writeShort(b.length);
            out.write(b);
        } catch(IOException e) {
            throw new AppException(e);
        } finally {
            try {
                // Closing in finally releases the file even when a write fails, and a failure to
                // close is only logged.
                if (out != null) out.close();
            } catch(IOException e) {
                log.error(e);
            }
        }
    }
}
