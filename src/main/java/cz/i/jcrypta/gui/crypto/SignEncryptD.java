/*
 * Modal Swing dialog that takes an input directory, a file mask or an explicit file pick, an
 * output file and recipients from the recipient list. Its main action zips the chosen files into a
 * temporary file, signs the zip, encrypts the signed bytes for the chosen certificates and writes
 * the result to the output file. Sign and encrypt pass their results through shared Ctx fields:
 * the signature is read back from ctx.pkcs7sign and the encrypted output from ctx.pkcs7enc. Dialog
 * values are copied into the mutable profile as each check passes, but the profile is stored only
 * after the whole run succeeds. Each time the dialog is shown, every field is reloaded from the
 * profile.
 */
package cz.i.jcrypta.gui.crypto;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.ZipUtils;
import cz.i.jcrypta.cfg.ECipherAlgorithm;
import cz.i.jcrypta.gui.BgTask;
import cz.i.jcrypta.gui.GuiUtils;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Podpis a zasifrovani souboru pro partnery z adresare (a pro vlastnika profilu).
 * Jako SignD, navic adresati a sifra z konfigurace.
 */
public class SignEncryptD extends javax.swing.JDialog {

    /**
     * Logs resolved paths, the selection and recipients at debug level, and errors from closing
     * streams.
     */
    private static final Log log = LogFactory.getLog(SignEncryptD.class);

    /** Pripony souboru s EnvelopedData (bez tecky), prvni je vychozi. */
    private static final String[] ENVELOPED_DATA_FILE_EXTENSIONS_NO_DOT = {"enc", "p7m"};
    /** Pripona souboru se SignedData (bez tecky). */
    private static final String SIGNED_DATA_FILE_EXTENSION_NO_DOT = "p7s";

    /**
     * Directory chooser, created on first use and then reused so it remembers the last folder. Its
     * starting folder is read from adresarTF only when it is created.
     */
    private javax.swing.JFileChooser adresarFC;
    /**
     * Output-file chooser, also created once; it starts in the configured work directory.
     */
    private javax.swing.JFileChooser souborFC;
    /**
     * Files picked explicitly through maskaB, or null when the mask is a pattern. Only their names
     * are used, and they are zipped relative to the input directory.
     */
    private java.io.File[] selectedFiles;
    /**
     * Absolute input directory in which selectedFiles were picked. A stored pick is offered again
     * only while the directory still equals this value.
     */
    private String oldAdresarTFValue;

    /**
     * Set when any dialog value differs from the profile; it decides whether the profile is stored
     * at the end. Reset in setupComponents.
     */
    private boolean change;

    private javax.swing.JButton adresarB;
    private javax.swing.JTextField adresarTF;
    /**
     * Recipient names shown for multiple selection; signEncBActionPerformed casts each selected
     * element to String and looks up its certificate.
     */
    private javax.swing.JList adresatiL;
    private javax.swing.JScrollPane adresatiSP;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JButton maskaB;
    private javax.swing.JTextField maskaTF;
    private javax.swing.JButton signEncB;
    private javax.swing.JButton souborB;
    private javax.swing.JTextField souborTF;
    private javax.swing.JButton stornoB;

    /**
     * Order matters: setupComponents fills the widgets built by initComponents, and the minimum
     * size is taken only after they hold their text.
     */
    public SignEncryptD() {
        super(Ctx.getInstance().mainF, true);
        initComponents();
        setModal(true);
        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so closing only hides the dialog
        // and the same instance can be shown again.
        setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
        setResizable(true);
        setupComponents();
        refreshComponents();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(Ctx.getInstance().mainF);
    }

    /**
     * Ma soubor priponu PKCS#7 SignedData (.p7s)?
     */
    public static boolean hasSignedDataFileExtension(String fn) {
        // Case-insensitive and null-tolerant; "DATA.P7S" gives true, while "p7s" without a dot
        // gives false.
        return fn != null && fn.toLowerCase().endsWith("." + SIGNED_DATA_FILE_EXTENSION_NO_DOT);
    }

    /**
     * Ma soubor nekterou z pripon PKCS#7 EnvelopedData?
     */
    public static boolean hasEnvelopedDataFileExtension(String fn) {
        // A null name has no extension and yields false instead of failing.
        if (fn == null) return false;
        String lfn = fn.toLowerCase();
        for (String ext : ENVELOPED_DATA_FILE_EXTENSIONS_NO_DOT) {
            // Lower-casing first lets "x.P7M" match the second extension "p7m".
            if (lfn.endsWith("." + ext)) return true;
        }
        return false;
    }

    /**
     * Pripony PKCS#7 EnvelopedData bez tecky, prvni je vychozi.
     */
    public static String[] getEnvelopedDataFileExtensionsNoDot() {
        // Returns a copy so callers cannot reorder the shared array, whose first entry is the
        // default extension.
        return ENVELOPED_DATA_FILE_EXTENSIONS_NO_DOT.clone();
    }

    /**
     * Loads dialog state from the current profile. Without a saved work directory it falls back to
     * the configured work directory and a "*.*" mask with no pick. Otherwise it restores the saved
     * mask and files and records the directory, so maskaB can preselect them.
     */
    public void setupComponents() {
        change = false;
        Ctx ctx = Ctx.getInstance();
        IProfile p = ctx.profile;
        setTitle(" " + i18n("SignEncryptD.WT_constructor", p.getName()));
        String wd = p.getSignEncWorkDir();
        if (StringUtils.isNullWhites(wd)) {
            wd = new File(ctx.cfg.getWorkDir()).getAbsolutePath();
            maskaTF.setText("*.*");
            selectedFiles = null;
            oldAdresarTFValue = null;
        }
        else {
            maskaTF.setText(p.getSignEncSelMask());
            selectedFiles = p.getSignEncSelFiles();
            oldAdresarTFValue = wd;
        }
        adresarTF.setText(wd);
        String s = p.getSignEncOutFile();
        // Normalizes null or blank to "" so the text field is never given null.
        if (StringUtils.isNullWhites(s)) s = "";
        souborTF.setText(s);
        // The list is rebuilt on every show so newly added recipients appear, and any earlier
        // selection is cleared.
        adresatiL.setListData(ctx.recipients.getRecipientList().toArray());
    }
    /**
     * Empty body; it is still called after every setupComponents.
     */
    public void refreshComponents() {
    }
    /**
     * Reloading on show means edits left in the fields after Cancel are discarded and the profile
     * values reappear.
     */
    public @Override void setVisible(boolean b) {
        if (b) {
            setupComponents();
            refreshComponents();
        }
        super.setVisible(b);
    }
    /**
     * Plain resource-bundle lookup; a missing key surfaces as the bundle's exception.
     */
    private static String i18n(String key) { return Ctx.getInstance().resourceBundle.getString(key); }
    /**
     * Uses the localized text as a String.format pattern, e.g. the title key formatted with the
     * profile name.
     */
    private static String i18n(String key, Object ... args) { return String.format(i18n(key), args); }

    /**
     * Builds the widgets, connects each button and the directory field to its handler, and
     * arranges everything in nested GroupLayouts.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        adresarTF = new javax.swing.JTextField();
        adresarB = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        maskaTF = new javax.swing.JTextField();
        maskaB = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        souborTF = new javax.swing.JTextField();
        souborB = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        adresatiSP = new javax.swing.JScrollPane();
        adresatiL = new javax.swing.JList();
        jPanel2 = new javax.swing.JPanel();
        signEncB = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        stornoB = new javax.swing.JButton();

        // Overridden by HIDE_ON_CLOSE in the constructor once this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText(i18n("SignEncryptD.TX_inDir"));

        adresarTF.setName("adresarTF");
        // Key release rather than document change: any key in the directory field, arrows
        // included, clears the explicit pick.
        adresarTF.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                adresarTFKeyReleased(evt);
            }
        });

        adresarB.setText(i18n("SignEncryptD.BT_prochazet"));
        adresarB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                adresarBActionPerformed(evt);
            }
        });

        jLabel2.setText(i18n("SignEncryptD.TX_inMask"));

        maskaTF.setName("maskaTF");

        maskaB.setText(i18n("SignEncryptD.BT_vybrat"));
        maskaB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                maskaBActionPerformed(evt);
            }
        });

        jLabel3.setText(i18n("SignEncryptD.TX_outFile"));

        souborTF.setName("souborTF");

        souborB.setText(i18n("SignEncryptD.BT_prochazet"));
        souborB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                souborBActionPerformed(evt);
            }
        });

        jLabel4.setText(i18n("SignEncryptD.TX_adresati"));

        adresatiL.setName("adresatiL");
        adresatiL.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Six rows stay visible before the scroll pane scrolls.
        adresatiL.setVisibleRowCount(6);
        adresatiSP.setViewportView(adresatiL);

        signEncB.setText(i18n("SignEncryptD.BT_podepsatZasifrovat"));
        signEncB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signEncBActionPerformed(evt);
            }
        });
        jPanel2.add(signEncB);

        // Blank label acting as a spacer between the two action buttons.
        jLabel5.setText("       ");
        jPanel2.add(jLabel5);

        stornoB.setText(i18n("BT_cancel"));
        stornoB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stornoBActionPerformed(evt);
            }
        });
        jPanel2.add(stornoB);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(adresarTF, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                            .addComponent(maskaTF, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(souborTF, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                            .addComponent(adresatiSP, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(souborB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(maskaB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(adresarB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(18, 18, 18))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 707, Short.MAX_VALUE)
                        .addContainerGap())
                )
            )
        );

        // Gives the three browse and select buttons the same width.
        jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {adresarB, maskaB, souborB});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(43, 43, 43)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(adresarTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(adresarB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(maskaTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(maskaB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(souborTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(souborB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(adresatiSP, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
                .addGap(32, 32, 32)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sets the preferred size that the constructor later uses as the minimum size.
        pack();
    }

	/**
	 * Choosing a new directory resets the mask to "*.*" and drops the pick, because picked files
	 * belong to the old directory. Cancel leaves everything unchanged.
	 */
	private void adresarBActionPerformed(java.awt.event.ActionEvent evt) {
        if (adresarFC == null) {
            GuiUtils.localizeJFileChooserSelectDirs();
            adresarFC = new javax.swing.JFileChooser(adresarTF.getText());
            adresarFC.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
            adresarFC.setDialogTitle(i18n("SignEncryptD.FC_inDir"));
        }
        int ret = adresarFC.showOpenDialog(this);
        if (ret == javax.swing.JFileChooser.APPROVE_OPTION) {
            maskaTF.setText("*.*");
            selectedFiles = null;
            adresarTF.setText(adresarFC.getSelectedFile().getAbsolutePath());
            // Caret at 0 keeps the start of a long path visible.
            adresarTF.setCaretPosition(0);
        }
	}

	/**
	 * Opens a multi-select file chooser locked to the input directory. The directory is validated
	 * the same way as in signEncBActionPerformed.
	 */
	private void maskaBActionPerformed(java.awt.event.ActionEvent evt) {
        Ctx ctx = Ctx.getInstance();
        String dn = adresarTF.getText().trim();
        if (StringUtils.isNullWhites(dn)) {
            GuiUtils.error(i18n("SignEncryptD.MSG_inDir_empty_error"));
            adresarTF.requestFocus();
            return;
        }
        File d = new File(dn);
        if (!d.isAbsolute()) {
            // A relative entry is resolved against the configured work directory, e.g. "in" with
            // work dir "/w" becomes "/w/in".
            d = new File(ctx.cfg.getWorkDir(), dn);
            dn = d.getAbsolutePath();
        }
        log.debug("Input directory for sign and encrypt: " + dn);
        if (!d.exists()) {
            GuiUtils.error(i18n("SignEncryptD.MSG_inDir_notExists_error"));
            adresarTF.requestFocus();
            return;
        }
        // dn is absolute here, so dir is the directory the listener below compares against.
        final File dir = new File(dn);
        GuiUtils.localizeJFileChooserSelectFiles();
        final JFileChooser xFC = new JFileChooser(dir);
        xFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
        xFC.setDialogTitle(i18n("SignEncryptD.FC_selectFiles"));
        xFC.setMultiSelectionEnabled(true);
        // A previous pick is restored only for the same directory; otherwise it is dropped so
        // stale files are never zipped.
        if (dn.equals(oldAdresarTFValue) && selectedFiles != null)
            xFC.setSelectedFiles(selectedFiles);
        else
            selectedFiles = null;
        // keeps the chooser in the input directory; files may only be selected there
        xFC.addPropertyChangeListener(new PropertyChangeListener() {
            public @Override void propertyChange(PropertyChangeEvent evt) {
                if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
                    // Compares by File.equals; any navigation elsewhere snaps back to dir and a
                    // warning is shown.
                    if (!xFC.getCurrentDirectory().equals(dir)) {
                        xFC.setCurrentDirectory(dir);
                        JOptionPane.showMessageDialog(SignEncryptD.this, i18n("SignEncryptD.MSG_changeDir"), i18n("MSG_warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });
        int ret = xFC.showOpenDialog(this);
        // The placeholder mask is what signEncBActionPerformed recognizes as "use selectedFiles".
        // Cancel keeps the previous mask and pick.
        if (ret == javax.swing.JFileChooser.APPROVE_OPTION) {
            maskaTF.setText(ConstantsI18n.MASK_SELECTED_FILES);
            oldAdresarTFValue = dn;
            selectedFiles = xFC.getSelectedFiles();
        }
	}

	/**
	 * Chooses the output path. Only the EnvelopedData filter is offered, because the all-files
	 * filter is turned off.
	 */
	private void souborBActionPerformed(java.awt.event.ActionEvent evt) {
        if (souborFC == null) {
            GuiUtils.localizeJFileChooserSelectFiles();
            souborFC = new javax.swing.JFileChooser(Ctx.getInstance().cfg.getWorkDir());
            souborFC.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
            souborFC.setDialogTitle(i18n("SignEncryptD.FC_outFile"));
            souborFC.setAcceptAllFileFilterUsed(false);
            FileFilter ff = new FileNameExtensionFilter(i18n("SignEncryptD.FC_outFile_filter"), ENVELOPED_DATA_FILE_EXTENSIONS_NO_DOT);
            souborFC.addChoosableFileFilter(ff);
        }
        int ret = souborFC.showOpenDialog(this);
        if (ret == javax.swing.JFileChooser.APPROVE_OPTION) {
            // Appends the default extension if neither is present, e.g. "/w/out" becomes
            // "/w/out.enc", while "/w/out.P7M" is kept.
            String fn = addEnvelopedDataFileExtension(souborFC.getSelectedFile().getAbsolutePath());
            souborTF.setText(fn);
            souborTF.setCaretPosition(0);
        }
	}

    /** Prida vychozi priponu EnvelopedData, nema-li soubor zadnou z nich. */
    private static String addEnvelopedDataFileExtension(String fn) {
        // The test is case-insensitive, so "x.ENC" gains nothing, but "x.p7s" becomes "x.p7s.enc".
        if (!hasEnvelopedDataFileExtension(fn)) {
            fn = fn + "." + ENVELOPED_DATA_FILE_EXTENSIONS_NO_DOT[0];
            log.debug("Add filename extension: " + fn);
        }
        return fn;
    }

	/**
	 * Checks run in order: directory, mask and files, output file, recipients, overwrite. Each
	 * failure shows an error, focuses the field and returns with the dialog open. After the checks
	 * come the temporary zip, the background sign and encrypt, the profile store and hiding the
	 * dialog.
	 */
	private void signEncBActionPerformed(java.awt.event.ActionEvent evt) {
        Ctx ctx = Ctx.getInstance();
        IMutableProfile pmut = (IMutableProfile)ctx.profile;
        IProfileManager pm = ctx.profileManagerImpl;
        ITaskOutput out = ctx.profileFTaskOutput;
        // The header is printed before validation, so an attempt that is rejected still leaves it
        // in the output.
        out.appendln("----");
        out.appendln(i18n("SignEncryptD.MSG_out_signEnc"));

        String dn = adresarTF.getText().trim();
        if (StringUtils.isNullWhites(dn)) {
            GuiUtils.error(i18n("SignEncryptD.MSG_inDir_empty_error"));
            adresarTF.requestFocus();
            return;
        }
        File d = new File(dn);
        if (!d.isAbsolute()) {
            d = new File(ctx.cfg.getWorkDir(), dn);
            dn = d.getAbsolutePath();
        }
        log.debug("Input directory for sign and encrypt: "+dn);
        if (!d.exists()) {
            GuiUtils.error(i18n("SignEncryptD.MSG_inDir_notExists_error"));
            adresarTF.requestFocus();
            return;
        }
        String wd = pmut.getSignEncWorkDir();
        // Compares the resolved absolute path, so typing a relative form of the saved directory
        // still counts as unchanged.
        if (!dn.equals(wd)) {
            pmut.setSignEncWorkDir(dn);
            change = true;
        }

        String m = maskaTF.getText().trim();
        if (StringUtils.isNullWhites(m)) {
            GuiUtils.error(i18n("SignEncryptD.MSG_filesMask_empty_error"));
            maskaTF.requestFocus();
            return;
        }
        List<String> filenameList = null;
        // Placeholder mode takes only the picked file names, which are zipped later from dn; an
        // empty or missing pick is rejected.
        if (ConstantsI18n.MASK_SELECTED_FILES.equals(m)) {
            if (selectedFiles == null || selectedFiles.length == 0) {
                GuiUtils.error(i18n("SignEncryptD.MSG_noFilesSelected_error"));
                maskaTF.requestFocus();
                return;
            }
            else {
                filenameList = new ArrayList<String>();
                for(int i=0; i<selectedFiles.length; i++) {
                    filenameList.add(selectedFiles[i].getName());
                }
            }
        }
        else {
            try {
                filenameList = FileUtils.getFilenameList(dn, m, false, true);
            } catch (IOException e) {
                GuiUtils.error(i18n("SignEncryptD.MSG_inDir_notExists_error"), e);
                adresarTF.requestFocus();
                return;
            }
            // A pattern that matches nothing is rejected before any file is created.
            if (filenameList.size() == 0) {
                GuiUtils.error(i18n("SignEncryptD.MSG_filesMask_noFile_error"));
                maskaTF.requestFocus();
                return;
            }
        }
        log.debug("SelectedFiles: " + filenameList);

        String om = pmut.getSignEncSelMask();
        if (!m.equals(om)) {
            pmut.setSignEncSelMask(m);
            change = true;
        }
        // In pattern mode selectedFiles is null, so a stored pick is cleared and counts as a
        // change.
        if (!sameNames(pmut.getSignEncSelFiles(), selectedFiles)) {
            pmut.setSignEncSelFiles(selectedFiles);
            change = true;
        }

        String fn = souborTF.getText().trim();
        if (StringUtils.isNullWhites(fn)) {
            GuiUtils.error(i18n("SignEncryptD.MSG_outFile_empty_error"));
            souborTF.requestFocus();
            return;
        }
        // The extension is added before resolving against the work directory, e.g. "out" becomes
        // "/w/out.enc".
        File f = new File(addEnvelopedDataFileExtension(fn));
        if (!f.isAbsolute()) {
            f = new File(ctx.cfg.getWorkDir(), f.getPath());
        }
        fn = f.getAbsolutePath();
        log.debug("Output filename for sign and encrypt: " + fn);

        // adresati z adresare partneru
        List<String> names = new ArrayList<String>();
        // Names are taken in list order; certificates below are fetched in that same order.
        for (Object o : adresatiL.getSelectedValues()) {
            names.add((String)o);
        }
        if (names.size() == 0) {
            GuiUtils.error(i18n("SignEncryptD.MSG_adresat_empty_error"));
            adresatiL.requestFocus();
            return;
        }
        X509Certificate[] rcs = new X509Certificate[names.size()];
        for (int i = 0; i < rcs.length; i++) {
            // Each certificate is looked up by its display name in the recipient directory.
            rcs[i] = ctx.recipients.getCertificate(names.get(i));
            log.debug("Recipient: " + names.get(i));
        }

        // Yes is option index 0, which equals OK_OPTION. No, or closing the prompt (-1), aborts
        // before anything is written.
        if (f.exists()) {
            Object[] options = {i18n("BT_yes"), i18n("BT_no")};
            int result = JOptionPane.showOptionDialog(this
                    , i18n("SignEncryptD.MSG_outFile_exists")
                    , i18n("MSG_warning")
                    , JOptionPane.DEFAULT_OPTION
                    , javax.swing.JOptionPane.WARNING_MESSAGE
                    , null
                    , options
                    , options[1]);
            if (result != javax.swing.JOptionPane.OK_OPTION) {
                return;
            }
        }
        // The output path is saved to the profile only after the user agreed to any overwrite.
        String of = pmut.getSignEncOutFile();
        if (!fn.equals(of)) {
            pmut.setSignEncOutFile(fn);
            change = true;
        }

        // Copies the configured CRL setting into the shared context before the sign and encrypt
        // steps run.
        ctx.useOldCRL = ctx.cfg.getUseOldCRL();
        // Declared outside the try so the finally block deletes the temporary zip on every exit
        // after it was created, errors included.
        String ftmp = null;
        try {
            try {
                // Creates an empty file with a unique name in the temp directory, which the zip
                // step then fills.
                ftmp = FileUtils.touchUniqueFileGetFilename(ctx.cfg.getTmpDir(), "signEnc_", ".tmp");
            } catch (IOException e) {
                GuiUtils.error(i18n("SignEncryptD.MSG_tmpFile_error"), e);
                return;
            }

            out.appendln(i18n("SignEncryptD.MSG_out_inDir", dn));
            out.appendln(i18n("SignEncryptD.MSG_out_inFiles", filenameList));
            out.appendln(i18n("SignEncryptD.MSG_out_adresati", names));
            out.appendln(i18n("SignEncryptD.MSG_out_outFile", fn));
            System.gc();

            // Final copies let the anonymous task capture the validated values.
            final List<String> ffilenameList = filenameList;
            final String fftmp = ftmp;
            final String fdn = dn;
            final HashAlg fhashAlg = pmut.getHashAlg();
            final ECipherAlgorithm fcipherAlg = ctx.cfg.getCipherAlgorithm();
            final X509Certificate[] frcs = rcs;
            final IProfile fprofile = pmut;
            final String ffn = fn;

            // The task runs zip, sign, encrypt and write in sequence. Each step reports its own
            // error, calls setError and returns, which skips all later steps.
            BgTask bt = new BgTask(this, "...") {
                protected @Override void doInNewThread() throws Throwable {
                    Ctx ctx = Ctx.getInstance();
                    setMsg(i18n("SignEncryptD.MSG_zip_bgtask"));
                    try {
                        // Zips the listed names, resolved relative to fdn, into the temporary
                        // file.
                        ZipUtils.zipFiles(fftmp, fdn, ffilenameList);
                    } catch (IOException e) {
                        GuiUtils.error(i18n("SignEncryptD.MSG_zip_write_error"), e);
                        setError(e);
                        return;
                    }

                    setMsg(i18n("SignEncryptD.MSG_sign_bgtask"));
                    InputStream in = null;
                    try {
                        in = new BufferedInputStream(new FileInputStream(fftmp));
                        // Signs the zip in DER form with the profile key and password; the
                        // signature is left in ctx.pkcs7sign for the next step.
                        ctx.pkcs7Impl.sign(in, fprofile, ctx.password, fhashAlg, ASN1Format.DER);
                    } catch (IOException e) {
                        GuiUtils.error(i18n("SignEncryptD.MSG_sign_zipFile_open_error"), e);
                        setError(e);
                        return;
                    } catch (Throwable e) {
                        // An AppException with type 1 set gets the no-CRL message instead of the
                        // general signing error.
                        if (e instanceof AppException && ((AppException)e).isTypeSet(1)) {
                            GuiUtils.error(i18n("SignEncryptD.MSG_sign_noCrl_error"), e);
                        }
                        else {
                            GuiUtils.error(i18n("SignEncryptD.MSG_sign_error"), e);
                        }
                        setError(e);
                        return;
                    }
                    finally {
                        // Closes the zip input whether signing succeeded or failed; a close
                        // failure is only logged.
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }

                    setMsg(i18n("SignEncryptD.MSG_encrypt_bgtask"));
                    try {
                        // Encrypts the signature bytes from ctx.pkcs7sign for all selected
                        // certificates with the configured cipher; the result lands in
                        // ctx.pkcs7enc.
                        ctx.pkcs7Impl.encrypt(new ByteArrayInputStream(ctx.pkcs7sign), frcs, fprofile, fcipherAlg, ASN1Format.DER);
                    } catch (Throwable e) {
                        if (e instanceof AppException && ((AppException)e).isTypeSet(1)) {
                            GuiUtils.error(i18n("SignEncryptD.MSG_encrypt_noCrl_error"), e);
                        }
                        else {
                            GuiUtils.error(i18n("SignEncryptD.MSG_encrypt_error"), e);
                        }
                        setError(e);
                        return;
                    }

                    setMsg(i18n("SignEncryptD.MSG_outFile_bgtask"));
                    OutputStream bout = null;
                    try {
                        bout = new BufferedOutputStream(new FileOutputStream(ffn));
                        bout.write(ctx.pkcs7enc);
                        // Setting bout to null after a successful close keeps the finally block
                        // from closing it again; after a failed write the finally block closes it.
                        bout.close(); bout = null;
                    } catch (IOException e) {
                        GuiUtils.error(i18n("SignEncryptD.MSG_outFile_create_error"), e);
                        setError(e);
                        return;
                    }
                    finally {
                        try {
                            if (bout != null) bout.close();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }
                // No work is needed on the event thread after the task.
                protected @Override void doInEDTSync() throws Throwable {
                }
            };
            bt.execute();
            // On error the dialog stays open and the profile is not stored; the finally block
            // still removes the temporary zip.
            if (bt.isError()) { return; }
            out.appendln(i18n("SignEncryptD.MSG_outFile_ok"));
            GuiUtils.info(this, i18n("SignEncryptD.MSG_outFile_ok"));
        }
        finally {
            if (ftmp != null) {
                FileUtils.deleteFileNoCheck(ftmp);
            }
        }

        // The profile is stored only when some value changed; a store failure leaves the dialog
        // open.
        if (change) {
            try {
                pm.store(pmut, ctx.password);
            } catch (AppException e) {
                GuiUtils.error(i18n("SignEncryptD.MSG_profileStore_error"), e);
                return;
            }
        }

        setVisible(false);
	}

    /** Stejne soubory (podle jmena) v obou vyberech? */
    private static boolean sameNames(File[] a, File[] b) {
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (!a[i].getName().equals(b[i].getName())) return false;
        }
        return true;
    }

	/**
	 * Hides without storing; the next show reloads the fields from the profile.
	 */
	private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
	}

    /**
     * Any edit of the directory invalidates the explicit pick, so the mask reverts to "*.*".
     */
    private void adresarTFKeyReleased(java.awt.event.KeyEvent evt) {
        maskaTF.setText("*.*");
        selectedFiles = null;
    }
}
