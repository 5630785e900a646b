/*
 * Adds a recipient certificate to the shared Ctx, either read from a local file or downloaded for
 * a typed CN. The two radio buttons share one listener that calls refreshComponents, so only the
 * inputs of the chosen source are enabled. The add button dispatches to addFromFile or addByCN.
 * Both return a Boolean where null means the error was already shown and the dialog stays open,
 * while true or false pick the added or not-newer message and hide the dialog. The instance is
 * meant to be reopened, and setVisible(true) clears both inputs first.
 */
package cz.i.jcrypta.gui.recipients;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.api.Certificate;
import cz.i.jcrypta.gui.BgTask;
import cz.i.jcrypta.gui.GuiUtils;

import java.io.File;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pridani partnera do adresare: certifikat ze souboru nebo stazeny z CA podle CN.
 */
public class NewRecipientD extends javax.swing.JDialog {

	private static final Log log = LogFactory.getLog(NewRecipientD.class);

	/**
	 * Built on the first browse and then reused, so a later browse starts where the previous
	 * selection left the chooser.
	 */
	private JFileChooser prochazetFC;

	/** Vysledek stazeni (plni vlakno BgTask). */
	private boolean downloadRet;

	/**
	 * Creates new dialog for adding a partner; owner is the address book dialog.
	 */
	public NewRecipientD() {
		// Modal with the address book dialog as owner, so setVisible(true) in RecipientsD blocks
		// there until this dialog is hidden.
		super(Ctx.getInstance().recipientsD, true);
		initComponents();
		setTitle(" " + i18n("NewRecipientD.WT_constructor"));

		setModal(true);
		// Closing only hides the window, as the cancel button does, which keeps the instance
		// reusable.
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);

		setupComponents();
		refreshComponents();

		// Runs after initComponents has packed the dialog, so the user can enlarge it but not
		// shrink it below the packed layout.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().recipientsD);
	}

	public void setupComponents() {
		// Empties both inputs but leaves the radio selection alone, so the source chosen last time
		// is still selected on reopening.
		souborTF.setText("");
		cnTF.setText("");
	}

	public void refreshComponents() {
		// File mode enables the path field and browse button and disables the CN field; server
		// mode is the exact reverse, so only one source can be edited at a time.
		boolean file = zeSouboruRB.isSelected();
		souborTF.setEnabled(file);
		prochazetB.setEnabled(file);
		cnTF.setEnabled(!file);
	}

	@Override
	public void setVisible(boolean b) {
		// The reset must come before super.setVisible, because for a modal dialog that call does
		// not return until the dialog is hidden.
		if (b) {
			setupComponents();
			refreshComponents();
		}
		super.setVisible(b);
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	private static String i18n(String key, Object... args) {
		// Formats the localized text with String.format, so a message with a %s placeholder gets,
		// for example, the CN inserted.
		return String.format(i18n(key), args);
	}

	private void initComponents() {
		zdrojBG = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		zeSouboruRB = new javax.swing.JRadioButton();
		souborTF = new javax.swing.JTextField();
		prochazetB = new javax.swing.JButton();
		zeServeruRB = new javax.swing.JRadioButton();
		jLabel1 = new javax.swing.JLabel();
		cnTF = new javax.swing.JTextField();
		jPanel2 = new javax.swing.JPanel();
		pridatB = new javax.swing.JButton();
		jLabel2 = new javax.swing.JLabel();
		stornoB = new javax.swing.JButton();

		// One listener serves both radio buttons; the ButtonGroup keeps exactly one selected, and
		// zeSouboruRB starts selected, so the file source is the initial mode.
		java.awt.event.ActionListener rbListener = new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshComponents();
			}
		};

		zdrojBG.add(zeSouboruRB);
		zeSouboruRB.setName("zeSouboruRB");
		zeSouboruRB.setSelected(true);
		zeSouboruRB.setText(i18n("NewRecipientD.RB_zeSouboru"));
		zeSouboruRB.addActionListener(rbListener);

		souborTF.setName("souborTF");
		souborTF.setColumns(30);

		prochazetB.setName("prochazetB");
		prochazetB.setText(i18n("NewRecipientD.BT_prochazet"));
		prochazetB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				prochazetBActionPerformed(evt);
			}
		});

		zdrojBG.add(zeServeruRB);
		zeServeruRB.setName("zeServeruRB");
		zeServeruRB.setText(i18n("NewRecipientD.RB_zeServeru"));
		zeServeruRB.addActionListener(rbListener);

		jLabel1.setText(i18n("NewRecipientD.TX_cn"));

		cnTF.setName("cnTF");

		pridatB.setName("pridatB");
		pridatB.setText(i18n("NewRecipientD.BT_pridat"));
		pridatB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pridatBActionPerformed(evt);
			}
		});
		jPanel2.add(pridatB);

		// Label of blank text used as a spacer between the add and cancel buttons in jPanel2.
		jLabel2.setText("     ");
		jPanel2.add(jLabel2);

		stornoB.setName("stornoB");
		stornoB.setText(i18n("BT_cancel"));
		stornoB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setVisible(false);
			}
		});
		jPanel2.add(stornoB);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The 24-pixel gaps indent each input row under its radio button; the text fields and the
		// button panel stretch with the dialog width.
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(zeSouboruRB)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGap(24, 24, 24)
										.addComponent(souborTF, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(prochazetB))
								.addComponent(zeServeruRB)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGap(24, 24, 24)
										.addComponent(jLabel1)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cnTF, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
								.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(zeSouboruRB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(souborTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(prochazetB))
						.addGap(18, 18, 18)
						.addComponent(zeServeruRB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(cnTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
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

		// Sizes the dialog to its preferred layout, which the constructor then takes as the
		// minimum size.
		pack();
	}

	private void prochazetBActionPerformed(java.awt.event.ActionEvent evt) {
		// The localize call runs once, just before the chooser is first constructed.
		if (prochazetFC == null) {
			GuiUtils.localizeJFileChooserSelectFiles();
			prochazetFC = new JFileChooser(Ctx.getInstance().cfg.getWorkDir());
			prochazetFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
			prochazetFC.setDialogTitle(i18n("NewRecipientD.FC_certFile"));
			prochazetFC.setAcceptAllFileFilterUsed(true);
			// Adds a .cer filter while the accept-all filter stays available, so certificates with
			// other extensions can still be picked.
			prochazetFC.addChoosableFileFilter(new FileNameExtensionFilter(ConstantsI18n.EXT_FILTER_DESCR_CERTIFICATE_DER, "cer"));
		}
		int ret = prochazetFC.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			souborTF.setText(prochazetFC.getSelectedFile().getAbsolutePath());
			// Caret at 0 keeps the start of a long absolute path visible in the field.
			souborTF.setCaretPosition(0);
		}
	}

	private void pridatBActionPerformed(java.awt.event.ActionEvent evt) {
		// null means the chosen path has already shown its error; returning without hiding lets
		// the user correct the input.
		Boolean ret = zeSouboruRB.isSelected() ? addFromFile() : addByCN();
		if (ret == null) {
			return;
		}

		// true shows the added message and false the not-newer message; both count as finished and
		// hide the dialog.
		if (ret.booleanValue()) {
			GuiUtils.info(this, i18n("NewRecipientD.MSG_add_ok"));
		} else {
			GuiUtils.info(this, i18n("NewRecipientD.MSG_add_notNewer"));
		}
		setVisible(false);
	}

	/**
	 * Certifikat ze souboru: nacist a overit (jako import certifikatu v MainF), pridat mezi prijemce.
	 * @return vysledek Recipients.add, null pri chybe (uz ohlasene)
	 */
	private Boolean addFromFile() {
		Ctx ctx = Ctx.getInstance();

		String fn = souborTF.getText().trim();
		// The text is trimmed first, so a field of only spaces is rejected as empty and focus goes
		// back to it.
		if (StringUtils.isNullWhites(fn)) {
			GuiUtils.error(this, i18n("NewRecipientD.MSG_soubor_empty_error"));
			souborTF.requestFocus();
			return null;
		}
		File f = new File(fn);
		// A relative name is resolved against the configured work dir: with work dir W, the name
		// partner.cer is read from W/partner.cer.
		if (!f.isAbsolute()) {
			fn = new File(ctx.cfg.getWorkDir(), fn).getAbsolutePath();
		}
		log.debug("Recipient certificate file: " + fn);

		// read certificate
		X509Certificate c = null;
		try {
			// Reading, validating and adding are separate steps with their own messages, and any
			// failure returns null before the next step runs.
			c = PKIUtils.readX509Certificate(fn);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("NewRecipientD.MSG_read_error"), ex);
			return null;
		}

		// validate certificate
		try {
			// Copies the configured old-CRL choice into the shared context before validating, so
			// this check and later readers of ctx.useOldCRL see the current setting.
			ctx.useOldCRL = ctx.cfg.getUseOldCRL();
			// Validates against the context's CA keystore, CRL check flag and CRL store; the
			// certificate is added only if this throws nothing.
			PKIUtils.validateCertificate(c, ctx.cacertsKS, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("NewRecipientD.MSG_validate_error"), ex);
			return null;
		}

		try {
			// The Boolean from Recipients.add goes straight back to pridatBActionPerformed.
			return ctx.recipients.add(c);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("NewRecipientD.MSG_add_error"), ex);
			return null;
		}
	}

	/**
	 * Certifikat stazeny z CA podle CN (api.Certificate.download: stahne, overi, prida mezi prijemce).
	 * @return vysledek pridani, null pri chybe (uz ohlasene)
	 */
	private Boolean addByCN() {
		// final so the anonymous BgTask can capture it.
		final String cn = cnTF.getText().trim();
		if (StringUtils.isNullWhites(cn)) {
			GuiUtils.error(this, i18n("NewRecipientD.MSG_cn_empty_error"));
			cnTF.requestFocus();
			return null;
		}
		log.debug("Recipient certificate download: CN=" + cn);

		// Reset before each run so the result of an earlier download cannot carry over into this
		// one.
		downloadRet = false;
		BgTask bt = new BgTask(this, i18n("NewRecipientD.MSG_download_bgtask")) {
			@Override
			protected void doInNewThread() throws Throwable {
				// The download runs in the task's own thread; its boolean lands in the downloadRet
				// field because an anonymous class cannot assign a local variable.
				downloadRet = Certificate.download(cn);
			}

			// No work is needed on the event thread; the result is read after execute returns.
			@Override
			protected void doInEDTSync() throws Throwable {
			}
		};
		bt.execute();

		// A Throwable from doInNewThread is read back through isError and getThrowable once
		// execute has returned.
		if (bt.isError()) {
			Throwable ex = bt.getThrowable();
			// An AppException with type 2 set picks the not-exists message and any other failure
			// picks the general one; AppExceptionTest expects the type to be found through
			// wrapping causes.
			if (ex instanceof AppException && ((AppException) ex).isTypeSet(2)) {
				GuiUtils.error(this, i18n("NewRecipientD.MSG_download_notExists_error", cn), ex);
			} else {
				GuiUtils.error(this, i18n("NewRecipientD.MSG_download_error", cn), ex);
			}
			return null;
		}
		// Unboxed field value as Certificate.download returned it.
		return downloadRet;
	}

	// Variables declaration - do not modify
	private javax.swing.JTextField cnTF;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JButton pridatB;
	private javax.swing.JButton prochazetB;
	private javax.swing.JTextField souborTF;
	private javax.swing.JButton stornoB;
	private javax.swing.ButtonGroup zdrojBG;
	private javax.swing.JRadioButton zeServeruRB;
	private javax.swing.JRadioButton zeSouboruRB;
	// End of variables declaration
}
