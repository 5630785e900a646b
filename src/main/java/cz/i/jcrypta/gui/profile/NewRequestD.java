/*
 * Modal dialog that saves a newly generated PKCS#10 request to a file and then acts on the
 * selected radio button: it submits the request over the web, sends a signed renewal request built
 * with the parent profile's certificate, or stops once the file is written. Each call to
 * setVisible wipes the cached parent password and profile and clears the renewal flag; a show then
 * refills the default filename and runs refreshComponents. That method asks for the parent profile
 * password, loads the parent profile and checks its certificate, and enables the auto-renew option
 * only if every check passes. The save handler validates the path and asks before overwriting. It
 * generates the request, reads the bytes from Ctx.pkcs10, writes them, and runs the chosen
 * submission as a further BgTask. State shared across calls lives in the parent and parentPassword
 * fields and in Ctx (profile, password, pkcs10, pkcs7sign).
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.gui.BgTask;
import cz.i.jcrypta.gui.GuiUtils;
import cz.i.jcrypta.net.DownloadCertificateBySerial;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import iaik.utils.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Form for specifying PKCS10 request generation parameters and to generate it.
 * 
 */
public class NewRequestD extends javax.swing.JDialog {

    private static final Log log = LogFactory.getLog(NewRequestD.class);

    /**
     * Charset used to turn the multipart renewal request into bytes when it is written to the
     * short-lived form-data file in the request directory.
     */
    public static final String RENEW_REQUEST_CHARSET = "iso-8859-2";

    /** File browser control */
    private JFileChooser prochazetFC;

    private static boolean mailcapInit = false;

    /**
     * Password of the parent profile, filled by refreshComponents and later passed to the PKCS#7
     * signer in the auto-renew branch; setVisible overwrites its characters with 'X' and drops the
     * reference on every call.
     */
    private char[] parentPassword;

    /**
     * Parent profile loaded with parentPassword; the auto-renew branch of the save handler reads
     * its certificate and request email and signs with it, and setVisible resets it to null on
     * every call.
     */
    private IProfile parent;

    /**
     * Vypina nabidku automaticke obnovy. Nastavuje se po odmitnuti zadosti
     * o obnovu certifikatu.
     */
    private boolean disableRenewPodatelna;

    /**
     * Selected radio button decides what happens after the file is written: nawebRB leads to the
     * web submission, autoRenewRB to the signed renewal, and dosouboruRB to neither, so the
     * request is only saved.
     */
    private javax.swing.JRadioButton emailemRB;

    /**
     * Stays disabled unless refreshComponents finds a parent profile with a valid certificate that
     * can be downloaded by serial number.
     */
    private javax.swing.JRadioButton autoRenewRB;

    private javax.swing.JRadioButton dosouboruRB;

    private javax.swing.JLabel jLabel1;

    private javax.swing.JLabel jLabel2;

    private javax.swing.JPanel jPanel1;

    private javax.swing.JPanel jPanel2;

    private javax.swing.JPanel jPanel3;

    private javax.swing.JRadioButton nawebRB;

    private javax.swing.JButton prochazetB;

    private javax.swing.JTextField souborTF;

    private javax.swing.JButton stornoB;

    private javax.swing.JButton ulozitB;

    private javax.swing.ButtonGroup zadostBG;

    /**
     * Creates new form NewRequestD
     */
    public NewRequestD() {
        // The main frame is the owner and the dialog is modal, so showing it blocks the caller
        // until it is hidden.
        super(Ctx.getInstance().mainF, true);
        initComponents();
        setTitle(" " + i18n("NewRequestD.WT_constructor"));
        setModal(true);
        // Hiding instead of disposing lets the same instance be shown again; stale parent data is
        // cleared in setVisible, not on close.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(true);
        // The default filename is set before the minimum size is taken, so the text field's
        // preferred width already accounts for that text.
        setupComponents();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(Ctx.getInstance().mainF);
    }

    /**
     * Setup components, called before each show
     */
    public void setupComponents() {
        // Runs on every show, so a path the user typed earlier is replaced by a fresh default name
        // from Ctx.
        souborTF.setText(Ctx.createPkcs10DefaultFilename());
    }

    /**
     * Decides whether auto-renewal can be offered by prompting for the parent profile password,
     * loading that profile, and checking that its certificate exists, is not past its notAfter
     * date and can be fetched by serial number. Any failure returns early, leaving the web option
     * selected and auto-renew disabled.
     */
    public void refreshComponents() {
        Ctx ctx = Ctx.getInstance();
        // The reset comes first, so every early return below leaves the dialog in the same state:
        // auto-renew disabled and the web option selected.
        autoRenewRB.setEnabled(false);
        nawebRB.setSelected(true);
        // Set by the renewal task after the server reports an expired or time-shifted certificate;
        // refreshing then keeps auto-renew disabled without prompting again.
        if (disableRenewPodatelna) {
            return;
        }
        // Only a profile with a non-blank parent name can be renewed through its parent
        // certificate; without one, nothing more is checked.
        if (!StringUtils.isNullWhites(ctx.profile.getParentName())) {
            // The password and profile are reused while both are set, but setVisible clears them
            // before calling this method, so each show prompts again.
            if (parent == null || parentPassword == null) {
                String parentName = ctx.profile.getParentName();
                // The password dialog is created lazily and shared through Ctx, so other screens
                // reuse the same instance.
                if (ctx.passwordD == null) {
                    ctx.passwordD = new PasswordD();
                }
                PasswordD pswD = ctx.passwordD;
                pswD.setProfileName(parentName);
                pswD.setVisible(true);
                // The result is read right after setVisible returns; the profile name set just
                // before tells the dialog which profile the password is for.
                parentPassword = pswD.getResult();
                // A null result means no password was supplied; the user sees an error and
                // auto-renew stays disabled.
                if (parentPassword == null) {
                    GuiUtils.error(i18n("NewRequestD.MSG_noPassword_error"));
                    return;
                } else {
                    // Cleared before loading, so a failed load leaves parent null rather than an
                    // older profile.
                    parent = null;
                    try {
                        parent = ctx.profileManagerImpl.load(parentName,
                                parentPassword);
                    } catch (AppException ex) {
                        GuiUtils.error(i18n("NewRequestD.MSG_profileLoad_error"),
                                ex);
                        return;
                    }
                }
            }
            // Certifikat rodicovskeho profilu musi byt platny a dostupny
            // podle seriového cisla
            X509Certificate x = null;
            try {
                x = ProfileUtils.getCertificate(parent);
            } catch (AppException ex) {
                // CHYBA profil chybi certifikat - uzivatel ztratil certifikat
                log.error(ex.getMessage(), ex);
                return;
            }
            // An expired certificate is only logged, with no dialog; the option simply stays
            // disabled. For example, a notAfter date of yesterday makes before(now) true.
            if (x.getNotAfter().before(new Date())) {
                log.error("Parent profile certificate is expired.");
                return;
            }
            try {
                // The downloaded certificate is not kept: whether the call throws decides if the
                // option is enabled.
                new DownloadCertificateBySerial().download(x.getSerialNumber());
            } catch (AppException ex) {
                log.error(ex.getMessage(), ex);
                return;
            }
            // Reached only after every check passes; the option is then enabled and preselected
            // over the web option.
            autoRenewRB.setEnabled(true);
            autoRenewRB.setSelected(true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Dialog#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean visible) {
        // Zahodim stare hodnoty
        if (parentPassword != null) {
            // The characters are overwritten before the reference is dropped, so the password text
            // does not stay in this array once the dialog is shown again or hidden.
            Arrays.fill(parentPassword, 'X');
        }
        parent = null;
        parentPassword = null;
        // Cleared so that a new show runs the full parent check again, even after a rejected
        // renewal.
        disableRenewPodatelna = false;
        if (visible) {
            // The default filename is set before refreshComponents, whose password prompt can
            // appear before this dialog becomes visible.
            setupComponents();
            refreshComponents();
        }
        super.setVisible(visible);
    }

    private static String i18n(String key) {
        // Looks the key up in the shared resource bundle from Ctx; ResourceBundle.getString throws
        // MissingResourceException for an unknown key.
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    private static String i18n(String key, Object... args) {
        // Uses the looked-up text as a String.format pattern; for example, a pattern containing %s
        // with args ("42") gives the text with 42 in place of %s.
        return String.format(i18n(key), args);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Builds the form. The three radio buttons share one ButtonGroup, so at most one of them
        // is selected. Below them are the output-file label, the path field with the browse
        // button, and a row with the two action buttons.
        zadostBG = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        autoRenewRB = new javax.swing.JRadioButton();
        nawebRB = new javax.swing.JRadioButton();
        dosouboruRB = new javax.swing.JRadioButton();
        jLabel1 = new javax.swing.JLabel();
        souborTF = new javax.swing.JTextField();
        prochazetB = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        ulozitB = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        stornoB = new javax.swing.JButton();

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(i18n("NewRequestD.TX_zadost")));
        zadostBG.add(autoRenewRB);
        autoRenewRB.setText(i18n("NewRequestD.RB_podatelna"));
        autoRenewRB.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoRenewRBActionPerformed(evt);
            }
        });

        zadostBG.add(nawebRB);
        nawebRB.setText(i18n("NewRequestD.RB_web"));
        nawebRB.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nawebRBActionPerformed(evt);
            }
        });

        zadostBG.add(dosouboruRB);
        // This initial choice lasts only until the first show, because refreshComponents selects
        // nawebRB each time.
        dosouboruRB.setSelected(true);
        dosouboruRB.setText(i18n("NewRequestD.RB_soubor"));
        // Stacks the three radio buttons vertically with related gaps inside the titled panel.
        GroupLayout jPanel2Layout = new GroupLayout(
                jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout
                .setHorizontalGroup(jPanel2Layout
                        .createParallelGroup(
                                GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel2Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                jPanel2Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(autoRenewRB)
                                                        .addComponent(nawebRB)
                                                        .addComponent(dosouboruRB))
                                        .addContainerGap(
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));
        jPanel2Layout
                .setVerticalGroup(jPanel2Layout
                        .createParallelGroup(
                                GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel2Layout
                                        .createSequentialGroup()
                                        .addComponent(autoRenewRB)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(nawebRB)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(dosouboruRB)
                                        .addContainerGap(
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        jLabel1.setText(i18n("NewRequestD.TX_outFile"));
        prochazetB.setText(i18n("BT_browse"));
        prochazetB.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prochazetBActionPerformed(evt);
            }
        });

        ulozitB.setText(i18n("BT_save"));
        ulozitB.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ulozitBActionPerformed(evt);
            }
        });

        jPanel3.add(ulozitB);

        // Blank label that serves as a fixed-width spacer between the two buttons in the
        // flow-laid-out bottom panel.
        jLabel2.setText("      ");
        jPanel3.add(jLabel2);

        stornoB.setText(i18n("BT_cancel"));
        stornoB.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stornoBActionPerformed(evt);
            }
        });

        jPanel3.add(stornoB);

        // Outer layout: radio panel, an 18-pixel gap, the file label, the path field next to the
        // browse button, another 18-pixel gap, then the button row. Only the path field and button
        // row stretch horizontally.
        GroupLayout jPanel1Layout = new GroupLayout(
                jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout
                .setHorizontalGroup(jPanel1Layout
                        .createParallelGroup(
                                GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                jPanel3,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                440,
                                                                Short.MAX_VALUE)
                                                        .addComponent(
                                                                jPanel2,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabel1)
                                                        .addGroup(
                                                                jPanel1Layout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                souborTF,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                335,
                                                                                Short.MAX_VALUE)
                                                                        .addPreferredGap(
                                                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                                                        .addComponent(
                                                                                prochazetB)))
                                        .addContainerGap()));
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(
                                GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(
                                                jPanel2,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18).addComponent(jLabel1)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                souborTF,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(prochazetB))
                                        .addGap(18, 18, 18)
                                        .addComponent(
                                                jPanel3,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        GroupLayout layout = new GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(
                jPanel1,
                GroupLayout.DEFAULT_SIZE,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(
                jPanel1,
                GroupLayout.DEFAULT_SIZE,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        // Sizes the dialog to the preferred sizes; the constructor then fixes that size as the
        // minimum.
        pack();
    }

    /**
     * Opens a file chooser and copies the selected path into the text field. The chooser is built
     * on first use, starting in the configured request directory and showing only the ".req"
     * filter, then reused, so it keeps its last directory.
     */
    private void prochazetBActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_prochazetBActionPerformed
        if (prochazetFC == null) {
            GuiUtils.localizeJFileChooserSelectFiles();
            prochazetFC = new JFileChooser(Ctx.getInstance().cfg.getReqDir());
            prochazetFC
                    .setFileSelectionMode(JFileChooser.FILES_ONLY);
            prochazetFC.setDialogTitle(i18n("NewRequestD.FC_reqFile"));
            prochazetFC.setAcceptAllFileFilterUsed(false);
            FileFilter ff = new FileNameExtensionFilter(
                    ConstantsI18n.EXT_FILTER_DESCR_PKCS10, "req");
            prochazetFC.addChoosableFileFilter(ff);
        }
        // Only the selected path is used; no file is opened or read here.
        int ret = prochazetFC.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            String fn = prochazetFC.getSelectedFile().getAbsolutePath();
            // The comparison is lowercase, so "A.REQ" is kept as is, while "/tmp/my" becomes
            // "/tmp/my.req".
            if (!fn.toLowerCase().endsWith(".req")) { //$NON-NLS-1$
                fn = fn + ".req"; //$NON-NLS-1$
                File f = new File(fn);
                fn = f.getAbsolutePath();
                log.debug("Add filename extension: " + fn); //$NON-NLS-1$
            }
            souborTF.setText(fn);
            // Moves the caret to the start so the beginning of a long path stays visible in the
            // field.
            souborTF.setCaretPosition(0);
        }
    }// GEN-LAST:event_prochazetBActionPerformed

    /**
     * Validates the target path, asks before overwriting, generates the request and writes it to
     * disk, then submits it if the web or auto-renew option is selected. The dialog closes only
     * when no step reports an error; a failure after the file is written leaves the file on disk
     * and the dialog open.
     */
    private void ulozitBActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_ulozitBActionPerformed
        Ctx ctx = Ctx.getInstance();
        ITaskOutput out = ctx.profileFTaskOutput;
        // Separator line in the profile window's task output, so each save attempt starts a new
        // block.
        out.appendln("----"); //$NON-NLS-1$
        // KONTROLA file name
        String fn = souborTF.getText().trim();
        if (StringUtils.isNullWhites(fn)) {
            GuiUtils.error(i18n("NewRequestD.MSG_reqFile_empty_error"));
            souborTF.requestFocus();
            return;
        }
        File f = new File(fn);
        // A relative name is resolved against the configured request directory; for example,
        // "a.req" becomes <reqDir>/a.req. fn is updated so the write and the log use the resolved
        // path.
        if (!f.isAbsolute()) { // add default directory
            f = new File(ctx.cfg.getReqDir(), fn);
            fn = f.getAbsolutePath();
        }
        log.debug("Filename for request: " + fn); //$NON-NLS-1$
        // KONTROLA neuloziy neco pres
        if (f.exists()) {
            // The custom options put Yes at index 0, which equals YES_OPTION; choosing No returns
            // 1, and closing the dialog returns CLOSED_OPTION (-1), so both cancel the save.
            Object[] options = { i18n("BT_yes"), i18n("BT_no") }; //$NON-NLS-1$ //$NON-NLS-2$
            int result = JOptionPane.showOptionDialog(this,
                    i18n("NewRequestD.MSG_reqFile_exists"), i18n("MSG_warning"), //$NON-NLS-1$ //$NON-NLS-2$
                    JOptionPane.CLOSED_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[1]);
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // VYTVOR B64 werzi PKCS10
        BgTask bgTask = ProfileF.generateRequestInBgTask(this);
        if (bgTask.isError()) {
            GuiUtils.error(i18n("ProfileF.MSG_reqGeneration_error"), //$NON-NLS-1$
                    bgTask.getThrowable());
            return;
        }
        byte[] data = ctx.pkcs10;

        // Zapnout v menu CERT->Ziskat certifikaty serveru
        ctx.mainF.setServerCertificateMenuItemsEnabled(true);
        // ULOZ
        OutputStream bout = null;
        try {
            bout = new BufferedOutputStream(new FileOutputStream(fn));
            bout.write(data);
            // Closing inside the try and then nulling the stream means the finally block closes it
            // only when the write or the close threw.
            bout.close();
            bout = null;
            GuiUtils.info(this, i18n("NewRequestD.MSG_reqFile_ok")); //$NON-NLS-1$
            out.appendln(i18n("NewRequestD.MSG_out_reqFile", fn)); //$NON-NLS-1$
        } catch (IOException e) {
            GuiUtils.error(i18n("NewRequestD.MSG_reqFile_create_error"), e); //$NON-NLS-1$
            return;
        } finally {
            try {
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
                log.error(e);
                return;
            }
        }
        // Web submission: the request bytes go to the server, and the returned request id is
        // stored in the current profile.
        if (nawebRB.isSelected()) {
            final byte[] fdata = data;
            final ITaskOutput fout = out;
            BgTask bt = new BgTask(this, i18n("NewRequestD.MSG_web_bgtask")) { //$NON-NLS-1$

                // Carries the id returned by the send to the result-handling method of the same
                // task.
                private String id;

                @Override
                protected void doInNewThread() throws Throwable {
                    try {
                        id = NewRequestWeb.send(fdata);
                    } catch (AppException e) {
                        GuiUtils.error(i18n("NewRequestD.MSG_web_error"), e); //$NON-NLS-1$
                        setError(e);
                    }
                }

                @Override
                protected void doInEDTSync() throws Throwable {
                    // Runs only when the send succeeded. The id is written into the current
                    // profile, and the profile is saved with the session password from Ctx.
                    if (!isError()) {
                        Ctx ctx = Ctx.getInstance();
                        IProfile p = ctx.profile;
    
                        // Nastav profilu id requestu
                        IMutableProfile pm = null;
                        if (p instanceof IMutableProfile) {
                            pm = (IMutableProfile) p;
                        }
                        if (pm == null) {
                            log.fatal("Profile isn't mutable."); //$NON-NLS-1$
                        }
                        pm.setRequestID(id);
                        ctx.profileManagerImpl.store(p, ctx.password);
    
                        // Info dialog
                        GuiUtils.info(NewRequestD.this,
                                i18n("NewRequestD.MSG_web_ok", id)); //$NON-NLS-1$
                        fout.appendln(i18n("NewRequestD.MSG_out_web_ok", id)); //$NON-NLS-1$
                    }
                }
            };
            bt.execute();
            // On an error the dialog stays open so the user can retry; otherwise control falls
            // through to the final setVisible(false).
            if (bt.isError()) {
                return;
            }
        } else if (autoRenewRB.isSelected()) {
            X509Certificate x = null;
            try {
                x = ProfileUtils.getCertificate(parent);
            } catch (AppException ex) {
                // CHYBA profil chybi certifikat - uzivatel ztratil certifikat
                log.error(ex.getMessage(), ex);
            }

            // Header text: certificate serial number in decimal, subject common name and the
            // parent profile's request email.
            StringBuffer text1 = new StringBuffer();
            text1
                    .append("Zadam o vydani nasledneho certifikatu vydaneho certifikacni autoritou VCA PostSignum\n");
            text1.append("\n");
            text1.append("Seriove cislo certifikatu: "); //$NON-NLS-1$
            text1.append(x.getSerialNumber().toString(10));
            text1.append("\n");
            text1.append("Vydan certifikacni autoritou: PostSignum Public CA 2\n");
            text1.append("Jmeno certifikatu: ");
            text1.append(PKIUtils.getX500PrincipalRDNAVACommonName(x.getSubjectX500Principal()));
            text1.append("\n");
            text1.append("Email: ");
            text1.append(parent.getReqEmail());
            text1.append("\n");
            text1.append("Vydan podle certifikacni politiky: Certifikaty pro Cryptu (Osobni certifikaty)\n");

            // text2 copies the header before the request is appended. The signed content is the
            // header plus the request, while the text that is sent is the header plus the Base64
            // signature.
            StringBuffer text2 = new StringBuffer(text1);
            // new String(data) and getBytes() below both use the platform default charset.
            text1.append(new String(data)); // data, ktera podepisuji
            try {
                InputStream in = new ByteArrayInputStream(text1.toString()
                        .getBytes());
                // The signer uses SHA-1 and DER output and leaves the PKCS#7 result in
                // ctx.pkcs7sign, which is read right after.
                ctx.pkcs7Impl.sign(in, parent, parentPassword,
                        HashAlg.SHA_1, ASN1Format.DER);
                // PKCS#7 TO B64
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Base64OutputStream b64 = new Base64OutputStream(baos);
                b64.write(ctx.pkcs7sign);
                // Closing flushes the final Base64 block into baos before its bytes are taken.
                b64.close();
                String pkcs7SignBase64 = new String(baos.toByteArray());
                text2.append("Podepsan\u00e1 data\n");
                text2.append(pkcs7SignBase64);
            } catch (Throwable e) {
                // typ 1: chybi CRL pro certifikat
                if (e instanceof AppException
                        && ((AppException) e).isTypeSet(1)) {
                    GuiUtils.error(i18n("NewRequestD.MSG_sign_noCrl_error"), e); //$NON-NLS-1$
                } else {
                    GuiUtils.error(i18n("NewRequestD.MSG_sign_error"), e); //$NON-NLS-1$
                }
                // Any signing failure shows an error and stops here; the request file is already
                // saved and the dialog stays open.
                return;
            }
            String obnovaText = text2.toString();
            // Multipart data pozadavku na obnovu
            final String request = RenewRequestAuto.createMultipartData(x.getSerialNumber().toString(10), obnovaText, data);

            final ITaskOutput fout = out;
            BgTask bt = new BgTask(this, i18n("NewRequestD.MSG_email_bgtask")) {
                // Server return code. It stays null when the send throws, so neither of the code
                // checks in the result handler matches.
                private String ret;
                @Override
                protected void doInNewThread() throws Throwable {
                    try {
                        ret = RenewRequestAuto.send(request);
                        // A code other than RETCODE_OK is reported with the code in the message
                        // and marks the task as failed.
                        if (!ret.equals(RenewRequestAuto.RETCODE_OK)) {
                            GuiUtils.error(i18n("NewRequestD.MSG_email_code_error", ret)); //$NON-NLS-1$
                            setError(true);
                        }
                    } catch (AppException e) {
                        GuiUtils.error(i18n("NewRequestD.MSG_email_error"), e); //$NON-NLS-1$
                        setError(e);
                    }
                }

                @Override
                protected void doInEDTSync() throws Throwable {
                    Ctx ctx = Ctx.getInstance();
                    IProfile p = ctx.profile;

                    IMutableProfile pm = null;
                    if (p instanceof IMutableProfile) {
                        pm = (IMutableProfile) p;
                    }
                    if (pm == null) {
                        log.fatal("Profile isn't mutable."); //$NON-NLS-1$
                    }
                    // On success, the multipart request is written to a fixed file name in the
                    // request directory, then closed and deleted in the finally block. The delete
                    // runs only if the stream was opened.
                    if (!isError()) {
                        // ukladam a rychle zahazuju request
                        File f = new File(ctx.cfg.getReqDir(), "obnova_certifikatu.formData"); //$NON-NLS-1$
                        OutputStream out = null;
                        try {
                            out = new BufferedOutputStream(
                                    new FileOutputStream(f));
                            out.write(request.getBytes(RENEW_REQUEST_CHARSET));
                        } catch (IOException ex) {
                            GuiUtils.error(i18n("NewRequestD.MSG_email_reqFile_error"), ex); //$NON-NLS-1$
                            setError(ex);
                            return;
                        } finally {
                            if (out != null) {
                                out.close();
                                f.delete();
                            }
                        }
                        GuiUtils.info(NewRequestD.this,
                                i18n("NewRequestD.MSG_email_ok")); //$NON-NLS-1$
                        // Returning here leaves the task without an error, so the outer handler
                        // closes the dialog.
                        return;
                    }
                    // On RETCODE_SENDING_ERROR, the profile's sender and sender public key are
                    // cleared, the profile is saved, and the dialog is hidden. Hiding goes through
                    // setVisible, which also wipes the parent password.
                    if (RenewRequestAuto.RETCODE_SENDING_ERROR.equals(ret)) {
                        pm.setSender(null);
                        pm.setSenderPubKey(null);
                        ctx.profileManagerImpl.store(p, ctx.password);
                        NewRequestD.this.setVisible(false);
                    }
                    else {
                        // On the expired-certificate or time-shift code, the renewal flag is set
                        // before refreshComponents runs, so the refresh disables auto-renew and
                        // selects the web option without prompting for a password.
                        if (RenewRequestAuto.RETCODE_CERT_EXPIRED_DATETIME_SHIFT_ERROR.equals(ret)) {
                            disableRenewPodatelna = true;
                            refreshComponents();
                        }
                    }
                }
            };
            bt.execute();
            // A failed renewal keeps the dialog open, possibly with auto-renew now disabled by the
            // handler above.
            if (bt.isError()) {
                return;
            }
        }
        // Hiding goes through the overridden setVisible, which also wipes the cached parent
        // password and profile.
        setVisible(false);
    }// GEN-LAST:event_ulozitBActionPerformed

    private void stornoBActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_stornoBActionPerformed

        // Cancelling only hides the dialog; a request file written earlier stays on disk.
        setVisible(false);
    }// GEN-LAST:event_stornoBActionPerformed

    private void nawebRBActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_nawebRBActionPerformed
    }// GEN-LAST:event_nawebRBActionPerformed

    private void autoRenewRBActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_autoRenewRBActionPerformed
    }// GEN-LAST:event_autoRenewRBActionPerformed

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the dialog on the event dispatch thread; it relies on Ctx already
        // providing the main frame and the resource bundle.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                NewRequestD dialog = new NewRequestD();
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the window ends the whole JVM, unlike normal use, where the
                        // dialog is only hidden.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
