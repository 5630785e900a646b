/*
 * Checks the file named in Ctx.filename with ctx.pkcs7Impl.verify and lets the user unpack the
 * signed content into a directory. Calling setVisible(true) refreshes the fields and runs
 * verify(), which streams the file to the verifier inside a BgTask; if that task records an error,
 * the dialog is never shown. On success the signer's name from ctx.verifyOkMsgSignerCN is
 * displayed. The unpack button then unzips the bytes in ctx.signedData into the chosen directory
 * in a second BgTask. Inputs and results pass through the shared Ctx singleton rather than
 * parameters, and progress lines go to the main window's task output.
 */
package cz.i.jcrypta.gui.crypto;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.ZipUtils;
import cz.i.jcrypta.gui.BgTask;
import cz.i.jcrypta.gui.GuiUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Overeni podpisu souboru PKCS#7 SignedData (MainF.overit, soubor v ctx.filename)
 * a rozbaleni podepsanych souboru do adresare.
 */
public class VerifyD extends javax.swing.JDialog {

    private static final Log log = LogFactory.getLog(VerifyD.class);

    /**
     * Created lazily on the first browse click and then reused, so it keeps its last visited
     * directory instead of following later edits of the text field.
     */
    private javax.swing.JFileChooser adresarFC;

    private javax.swing.JButton adresarB;
    private javax.swing.JTextField adresarTF;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JLabel podpisL;
    private javax.swing.JButton rozbalitB;
    private javax.swing.JLabel souborL;
    private javax.swing.JButton stornoB;

    public VerifyD() {
        super(Ctx.getInstance().mainF, true);
        initComponents();
        setTitle(" " + i18n("VerifyD.WT_constructor"));
        setModal(true);
        // Replaces the DISPOSE_ON_CLOSE set inside initComponents, so closing the window only
        // hides it and the same instance can be shown again.
        setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
        setResizable(true);
        setupComponents();
        refreshComponents();
        // The preferred size from the initial pack becomes the minimum, so the resizable dialog
        // can grow but not shrink below its laid-out size.
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(Ctx.getInstance().mainF);
    }

    /**
     * The output directory is the configured verify directory, or the work directory when that is
     * null or only whitespace. It is shown as an absolute path, so a relative setting is resolved
     * against the process's current directory.
     */
    public void setupComponents() {
        Ctx ctx = Ctx.getInstance();
        souborL.setText(StringUtils.emptyOnNull(ctx.filename));
        podpisL.setText("");
        String dn = ctx.cfg.getVerifyDir();
        if (StringUtils.isNullWhites(dn)) {
            dn = ctx.cfg.getWorkDir();
        }
        adresarTF.setText(new File(dn).getAbsolutePath());
    }
    public void refreshComponents() {
    }
    /**
     * Pri zobrazeni nejdrive overi podpis; pri chybe se dialog nezobrazi.
     */
    public @Override void setVisible(boolean b) {
        // Verification runs before super.setVisible, so a failing file returns here with the
        // dialog still hidden; hiding with b false skips all of this.
        if (b) {
            setupComponents();
            refreshComponents();
            if (!verify()) {
                return;
            }
            // The signer name changes the label's width, so the dialog is packed again and its
            // minimum size is re-derived from the new preferred size.
            podpisL.setText(StringUtils.emptyOnNull(Ctx.getInstance().verifyOkMsgSignerCN).trim());
            pack();
            setMinimumSize(getPreferredSize());
        }
        super.setVisible(b);
    }
    private static String i18n(String key) { return Ctx.getInstance().resourceBundle.getString(key); }
    /**
     * Formats the localized pattern with String.format, so keys used here must hold a format
     * specifier such as %s for each argument.
     */
    private static String i18n(String key, Object ... args) { return String.format(i18n(key), args); }

    /**
     * Overeni podpisu souboru ctx.filename; PKCS7.verify vypisuje do vystupu hlavniho okna.
     * @return true pri uspechu
     */
    private boolean verify() {
        // Copies the CRL and verify-time settings from the configuration into Ctx and clears
        // saveSigner before the task starts. Returns false when the task recorded an error; on
        // success it also writes the signer line to the main task output.
        Ctx ctx = Ctx.getInstance();
        ctx.useOldCRL = ctx.cfg.getUseOldCRL();
        ctx.verifyTimeType = ctx.cfg.getVerifyTimeType();
        ctx.saveSigner = false;
        // Captured in a final local so the anonymous task can use it, and it keeps the value as it
        // was when verification started.
        final String ffn = ctx.filename;
        BgTask bt = new BgTask(ctx.mainF, i18n("VerifyD.MSG_verify_bgtask")) {
            protected @Override void doInNewThread() throws Throwable {
                Ctx ctx = Ctx.getInstance();
                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(ffn));
                    ctx.pkcs7Impl.verify(in, true);
                } catch (IOException e) {
                    // An unreadable file gets its own message; setError marks the task failed, so
                    // verify() returns false and the dialog stays hidden.
                    GuiUtils.error(i18n("VerifyD.MSG_fileNotOpen_error"), e);
                    setError(e);
                    return;
                } catch (Throwable e) {
                    // An AppException with type flag 1 set is reported with the no-CRL message and
                    // every other failure with the general verification message; both paths mark
                    // the task failed.
                    if (e instanceof AppException && ((AppException)e).isTypeSet(1)) {
                        GuiUtils.error(i18n("VerifyD.MSG_verify_noCrl_error"), e);
                    }
                    else {
                        GuiUtils.error(i18n("VerifyD.MSG_verify_error"), e);
                    }
                    setError(e);
                    return;
                } finally {
                    try {
                        // The stream is closed on every path, and a failing close is only logged,
                        // so it never changes the verification outcome.
                        if (in != null) in.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
            protected @Override void doInEDTSync() throws Throwable {
            }
        };
        bt.execute();
        // Success is judged only by the error flag that the task's catch blocks set through
        // setError.
        if (bt.isError()) {
            return false;
        }
        // emptyOnNull and trim keep a missing signer name from being printed as "null".
        ctx.mainFTaskOutput.appendln(i18n("VerifyD.MSG_out_signer", StringUtils.emptyOnNull(ctx.verifyOkMsgSignerCN).trim()));
        return true;
    }

    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        souborL = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        podpisL = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        adresarTF = new javax.swing.JTextField();
        adresarB = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        rozbalitB = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        stornoB = new javax.swing.JButton();

        // The constructor replaces this with HIDE_ON_CLOSE after this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText(i18n("VerifyD.TX_inFile"));
        souborL.setName("souborL");
        jLabel2.setText(i18n("VerifyD.TX_signer"));
        podpisL.setName("podpisL");

        jLabel3.setText(i18n("VerifyD.TX_outDir"));
        adresarTF.setName("adresarTF");

        adresarB.setText(i18n("VerifyD.BT_prochazet"));
        adresarB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                adresarBActionPerformed(evt);
            }
        });

        rozbalitB.setName("rozbalitB");
        rozbalitB.setText(i18n("VerifyD.BT_rozbalit"));
        rozbalitB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rozbalitBActionPerformed(evt);
            }
        });
        jPanel2.add(rozbalitB);

        // A label holding only spaces serves as a gap between the two buttons in the flow panel.
        jLabel5.setText("       ");
        jPanel2.add(jLabel5);

        stornoB.setText(i18n("VerifyD.BT_zavrit"));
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
                            .addComponent(jLabel3))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(souborL, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                            .addComponent(podpisL, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                            .addComponent(adresarTF, javax.swing.GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(adresarB))
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(souborL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(podpisL))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(adresarTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(adresarB))
                .addGap(24, 24, 24)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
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

        pack();
    }

    private void adresarBActionPerformed(java.awt.event.ActionEvent evt) {
        if (adresarFC == null) {
            GuiUtils.localizeJFileChooserSelectDirs();
            // The chooser opens at whatever the text field holds at the first click.
            // localizeJFileChooserSelectDirs runs just before the chooser is built, so it is
            // called once per dialog instance.
            adresarFC = new javax.swing.JFileChooser(adresarTF.getText());
            adresarFC.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
            adresarFC.setDialogTitle(i18n("VerifyD.FC_outDir"));
        }
        int ret = adresarFC.showOpenDialog(this);
        if (ret == javax.swing.JFileChooser.APPROVE_OPTION) {
            adresarTF.setText(adresarFC.getSelectedFile().getAbsolutePath());
            // Moving the caret to 0 shows the beginning of a long path in the field.
            adresarTF.setCaretPosition(0);
        }
    }

    /**
     * This button can only be pressed while the dialog is visible, and setVisible shows it only
     * after verify() succeeded, so the unzip below follows a successful verification in the same
     * opening of the dialog.
     */
    private void rozbalitBActionPerformed(java.awt.event.ActionEvent evt) {
        final Ctx ctx = Ctx.getInstance();
        ITaskOutput out = ctx.mainFTaskOutput;

        // A null result ends the handler with the dialog still open; the two messages cover an
        // empty directory and one that does not exist.
        String dn = DecryptD.checkOutDir(this, adresarTF,
                i18n("VerifyD.MSG_outDir_empty_error"), i18n("VerifyD.MSG_outDir_notExists_error"));
        if (dn == null) {
            return;
        }
        log.debug("Directory for verify: " + dn);

        final String fdn = dn;
        // prepsani se pta uzivatele; storno si poznamename
        final DecryptD.CancelNotingZipOverwrite fzo = new DecryptD.CancelNotingZipOverwrite(this);
        BgTask bt = new BgTask(this, i18n("VerifyD.MSG_unzip_bgtask")) {
            protected @Override void doInNewThread() throws Throwable {
                Ctx ctx = Ctx.getInstance();
                try {
                    // The signed content is read from memory in ctx.signedData through a
                    // ByteArrayInputStream rather than from the file again.
                    ZipUtils.unzipFiles(new ByteArrayInputStream(ctx.signedData), fdn, fzo);
                } catch (IOException e) {
                    GuiUtils.error(VerifyD.this, i18n("VerifyD.MSG_zip_extract_error"), e);
                    setError(e);
                    return;
                } catch (AppException e) {
                    // An AppException from the unzip is reported with the file-exists message.
                    // Both errors are shown over this dialog and leave it open.
                    GuiUtils.error(VerifyD.this, i18n("VerifyD.MSG_zip_extract_file_exists_error"), e);
                    setError(e);
                    return;
                }
            }
            protected @Override void doInEDTSync() throws Throwable {
            }
        };
        bt.execute();
        if (bt.isError()) {
            return;
        }
        // A cancel recorded in fzo is not treated as an error: only a note goes to the output, and
        // the dialog stays open so another directory can be chosen.
        if (fzo.cancelled) {
            out.appendln(i18n("VerifyD.MSG_out_unzip_cancel"));
            return;
        }
        out.appendln(i18n("VerifyD.MSG_out_unzip_ok", fdn));
        GuiUtils.info(this, i18n("VerifyD.MSG_unzip_ok", fdn));
        // The dialog is hidden only after a complete unzip.
        setVisible(false);
    }

    private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }
}
