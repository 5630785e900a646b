/*
 * Implements the profile manager contract around one fixed profile name, "user1", and keeps no
 * profile state between calls. The list and exists methods know only that name, while load,
 * loadPublic and create build a new SimpleProfile for whatever name they are given. Some
 * operations only write a debug log: delete, store and the two imports. Password changes, copy,
 * rename and the exports throw UnsupportedOperationException. Lookups by certificate return null,
 * and sender state is always NONE. The main method loads the fixed profile and prints its fields.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stub profile manager with a single fixed profile.
 */
public class SimpleProfileManager implements IProfileManager {
    
    /**
     * The only name that list reports and that exists accepts.
     */
    private static final String NAME = "user1";

    private static final Log log = LogFactory.getLog(SimpleProfileManager.class);

    @Override
    public List<String> list() {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls.
        List<String> l = new ArrayList<String>();
        l.add(NAME);
        return l;
    }

    @Override
    public SenderState getSenderState(IProfile p) throws AppException {
                // Every profile gets the same state; p is not inspected.
                return SenderState.NONE;
    }

    @Override
    public void changePassword(String name, char[] pswOld, char[] pswNew) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePassword(IProfile p, char[] pswOld, char[] pswNew) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copy(String name, String nameNew, char[] psw) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void rename(String nameOld, String nameNew, char[] psw) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean delete(String name) {
        log.debug("profile " + name + " deleted");
        // Reports success for any name, including one that exists rejects, and nothing is removed.
        return true;
    }

    @Override
    public String find(X509Certificate c) {
        // A null result means no profile is matched to the certificate.
        return null;
    }

    @Override
    public String find(IssuerAndSerialNumber iasn) {
        return null;
    }

    @Override
    public void exportSender(IProfile p, char[] psw, char[] pswOut) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void exportSenderCert(IProfile p, ASN1Format format) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void importSender(IProfile p, char[] psw, KeyStore ks, char[] keyPsw) throws AppException {
        // Nothing from the keystore is kept, but p must be non-null because its name is logged.
        log.debug("keystore imported to profile " + p.getName());
    }

    @Override
    public void importSenderCert(IProfile p, char[] psw, X509Certificate c) {
        log.debug("certificate imported to profile " + p.getName());
    }

    @Override
    public void store(IProfile p, char[] pwd) {
        log.debug("profile " + p.getName() + " saved");
    }

    @Override
    public IProfile load(String name, char[] psw) {
        // The password is ignored, and each call returns a new instance, so changes to one loaded
        // profile are not seen by the next load.
        return new SimpleProfile(name);
    }
    
    @Override
    public IProfile loadPublic(String name) {
        return new SimpleProfile(name);
    }
    
    @Override
    public boolean exists(String name) {
        // A null name gives false rather than an exception, because equals is called on the
        // constant.
        return NAME.equals(name);
    }

    @Override
    public void generateRequest(IProfile p, char[] psw) throws AppException { }

        @Override
    public IProfile create(String name) { 
        return new SimpleProfile(name);
    }

    @Override
    public void setReqValuesFromCert(IProfile p) {
    }

    public static void main(String[] args) throws Exception {
        IProfileManager t = new SimpleProfileManager();
        // Passing a null password works here only because load ignores it.
        IProfile p = t.load(NAME, null);
        System.out.println(p.getName());
        System.out.println(p.getSenderIASN());
        System.out.println(p.getSenderPubKey());
        System.out.println(p.getRecipient());
    }

}
