/*
 * Modal Swing dialog that writes the open profile's sender certificate (DER, .cer) or a
 * password-protected PKCS#12 bundle (.p12) to a file the user picks. The two radio buttons choose
 * the kind of export. refreshComponents shows the password panel only for PKCS#12, and the browse
 * button fills the path field, adding the extension that matches that kind. The finish button
 * checks the path and the passwords and asks before overwriting. It then has
 * ctx.profileManagerImpl produce the bytes, which it reads back from ctx.x509 or ctx.pkcs12,
 * writes them out and logs progress to ctx.profileFTaskOutput.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.PasswordUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.gui.GuiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The text fields are cleared each time the dialog is shown, but the selected radio button is kept
 * between showings.
 */
public class ExportD extends javax.swing.JDialog {
	private static final Log log = LogFactory.getLog(ExportD.class);

	/**
	 * Created on the first browse click and reused afterwards, so the chooser stays in the last
	 * directory the user visited.
	 */
	private JFileChooser prochazetFC;

	// Create an extension filter for "p12" files.
	final FileFilter filterPKCS12 = new FileNameExtensionFilter(ConstantsI18n.EXT_FILTER_DESCR_PKCS12, "p12");
	/**
	 * The browse handler compares the chooser's current filter with these two instances by
	 * identity, so these same objects must be the ones added to the chooser.
	 */
	final FileFilter filterCert = new FileNameExtensionFilter(ConstantsI18n.EXT_FILTER_DESCR_CERTIFICATE_DER, "cer");

	/**
	 * Creates new export dialog
	 */
	public ExportD() {
		// Owned by the main frame and modal, so a caller's setVisible(true) blocks until the
		// dialog is hidden again.
		super(Ctx.getInstance().mainF, true);
		initComponents();
		setTitle(" " + i18n("ExportD.WT_constructor"));

		setModal(true);
		// Closing only hides the window, so the same instance can be shown again; setVisible(true)
		// resets its fields each time.
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);

		setupComponents();
		refreshComponents();

		// Set after setupComponents and refreshComponents have sized the content, so the window
		// can't shrink below its initial layout.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().mainF);
	}

	/**
	 * Clears the output path and both PKCS#12 password fields.
	 */
	public void setupComponents() {
		// Initialization of starting values are in this method.
		// It would be called from any potential constructor.
		// It is save to call it many times.

		souborTF.setText("");
		pswPF.setText("");
		pswOveritPF.setText("");
	}

	/**
	 * Shows the password panel only for a PKCS#12 export, then recomputes the minimum size and
	 * packs, because hiding or showing the panel changes the preferred height.
	 */
	public void refreshComponents() {
		if (certRB.isSelected()) {
			pswP.setVisible(false);
		} else if (pkcs12RB.isSelected()) {
			pswP.setVisible(true);
		} else {
			// Reached only if neither radio button is selected; certRB starts selected inside a
			// ButtonGroup, so one of them normally always is.
			log.error("Unknown 'druh exportu'.");
		}
		setMinimumSize(getPreferredSize());
		pack();
	}

	@Override
	public void setVisible(boolean b) {
		// Every time the dialog is shown, stale paths and passwords from an earlier use are wiped
		// before it appears.
		if (b) {
			setupComponents();
			refreshComponents();
		}
		super.setVisible(b);
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	/**
	 * The localized text is used as a String.format pattern, so its placeholders take args in
	 * order, e.g. the profile name or the output path.
	 */
	private static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}

	/**
	 * Builds the widgets and nested GroupLayouts: the kind group, then the path row with its
	 * browse button, then the password panel, then the button bar.
	 */
	private void initComponents() {

		druhBG = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		certRB = new javax.swing.JRadioButton();
		pkcs12RB = new javax.swing.JRadioButton();
		jLabel1 = new javax.swing.JLabel();
		souborTF = new javax.swing.JTextField();
		prochazetB = new javax.swing.JButton();
		pswP = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		pswOveritPF = new javax.swing.JPasswordField();
		pswPF = new javax.swing.JPasswordField();
		jPanel3 = new javax.swing.JPanel();
		dokoncitB = new javax.swing.JButton();
		jLabel5 = new javax.swing.JLabel();
		stornoB = new javax.swing.JButton();

		jPanel2.setBorder(BorderFactory.createTitledBorder(i18n("ExportD.TX_druhExportu")));

		druhBG.add(certRB);
		// Selecting the certificate by default means the password panel starts hidden and one kind
		// is always chosen.
		certRB.setSelected(true);
		certRB.setText(i18n("ExportD.RB_druhExportu_cert"));
		certRB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				certRBActionPerformed(evt);
			}
		});

		druhBG.add(pkcs12RB);
		pkcs12RB.setText(i18n("ExportD.RB_druhExportu_p12"));
		pkcs12RB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pkcs12RBActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(certRB)
								.addComponent(pkcs12RB))
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addComponent(certRB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pkcs12RB)
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		jLabel1.setText(i18n("ExportD.TX_outFile"));

		prochazetB.setText(i18n("ExportD.BT_prochazet"));
		prochazetB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				prochazetBActionPerformed(evt);
			}
		});

		jLabel2.setText(i18n("ExportD.TX_inputPassword"));

		jLabel3.setText(i18n("ExportD.TX_password"));

		jLabel4.setText(i18n("ExportD.TX_passwordConfirm"));

		javax.swing.GroupLayout pswPLayout = new javax.swing.GroupLayout(pswP);
		pswP.setLayout(pswPLayout);
		pswPLayout.setHorizontalGroup(
				pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(pswPLayout.createSequentialGroup()
						.addGroup(pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(pswPLayout.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabel2))
								.addGroup(pswPLayout.createSequentialGroup()
										.addGap(32, 32, 32)
										.addGroup(pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jLabel4)
												.addComponent(jLabel3))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
												.addComponent(pswPF)
												.addComponent(pswOveritPF, javax.swing.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE))))
												.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		pswPLayout.setVerticalGroup(
				pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(pswPLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel2)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel3)
								.addComponent(pswPF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(pswPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel4)
										.addComponent(pswOveritPF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		dokoncitB.setText(i18n("ExportD.BT_dokoncit"));
		dokoncitB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dokoncitBActionPerformed(evt);
			}
		});
		jPanel3.add(dokoncitB);

		// A label holding only spaces that acts as a gap between the finish and cancel buttons.
		jLabel5.setText("     ");
		jPanel3.add(jLabel5);

		stornoB.setText(i18n("BT_cancel"));
		stornoB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				stornoBActionPerformed(evt);
			}
		});
		jPanel3.add(stornoB);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
								.addComponent(pswP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel1)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(souborTF, javax.swing.GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(prochazetB)))
										.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jLabel1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(souborTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(prochazetB))
								.addGap(18, 18, 18)
								.addComponent(pswP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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

		pack();
	}

	/**
	 * Opens the file chooser with only the filter for the selected kind. On approval it puts the
	 * chosen absolute path, with the matching extension ensured, into souborTF.
	 */
	private void prochazetBActionPerformed(java.awt.event.ActionEvent evt) {
		if (prochazetFC == null) {
			GuiUtils.localizeJFileChooserSelectFiles();

			prochazetFC = new JFileChooser(Ctx.getInstance().cfg.getWorkDir()); // Create a file chooser
			prochazetFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}

		// Filters are rebuilt on every click because the kind may have changed since the last use.
		// Turning off accept-all leaves the kind's own filter as the only choice, which the
		// identity check below relies on.
		prochazetFC.resetChoosableFileFilters();
		prochazetFC.setAcceptAllFileFilterUsed(false);

		if (certRB.isSelected()) {
			prochazetFC.setDialogTitle(i18n("ExportD.FC_certFile"));
			prochazetFC.addChoosableFileFilter(filterCert);
		} else if (pkcs12RB.isSelected()) {
			prochazetFC.setDialogTitle(i18n("ExportD.FC_p12File"));
			prochazetFC.addChoosableFileFilter(filterPKCS12);
		}

		// In response to a button click:
		int ret = prochazetFC.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			String fn = prochazetFC.getSelectedFile().getAbsolutePath(); // Get the selected file name
			FileFilter ff = prochazetFC.getFileFilter();

			String ext = null;
			// Any filter other than the two known instances is rejected with an
			// IllegalStateException rather than guessing an extension.
			if (ff == filterCert) {
				ext = ".cer";
			} else if (ff == filterPKCS12) {
				ext = ".p12";
			} else {
				throw new IllegalStateException("Unknown FileFilter: " + ff.getDescription());
			}

			// Case-insensitive check: for a PKCS#12 export, "/home/u/key" becomes
			// "/home/u/key.p12", while "KEY.P12" is left unchanged.
			if (!fn.toLowerCase().endsWith(ext)) {
				fn = fn + ext;

				File f = new File(fn);
				fn = f.getAbsolutePath();
				log.debug("Add filename extension: " + fn);
			}

			souborTF.setText(fn);
			// Moves the caret to the start so the beginning of a long path is visible in the
			// field.
			souborTF.setCaretPosition(0);
		}
	}

	/**
	 * Only hides the dialog; nothing is written and the fields are cleared at the next showing.
	 */
	private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * Runs the export in a fixed order: log the header, validate and resolve the path, confirm any
	 * overwrite, build the bytes, write them, then hide. Each failed check shows an error and
	 * returns with the dialog still open so the user can correct input.
	 */
	private void dokoncitBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();

		ITaskOutput out = ctx.profileFTaskOutput;
		out.appendln("----");
		out.appendln(i18n("ExportD.MSG_out_export"));
		out.appendln(i18n("ExportD.MSG_out_export_profil", ctx.profile.getName()));

		// get filename
		String fn = souborTF.getText().trim();
		// The path was trimmed first, so input consisting only of whitespace is also reported as
		// empty.
		if (StringUtils.isNullWhites(fn)) {
			GuiUtils.error(i18n("ExportD.MSG_outFile_empty_error"));
			souborTF.requestFocus();
			return;
		}

		File f = new File(fn);
		// A relative path is resolved against the configured work directory, e.g. "out.cer" with
		// work dir "/w" becomes "/w/out.cer".
		if (!f.isAbsolute()) {
			f = new File(ctx.cfg.getWorkDir(), fn);
			fn = f.getAbsolutePath();
		}

		log.debug("Filename for export: " + fn);

		if (certRB.isSelected()) {
			out.appendln(i18n("ExportD.MSG_out_cert_outFile", fn));
		} else if (pkcs12RB.isSelected()) {
			out.appendln(i18n("ExportD.MSG_out_p12_outFile", fn));
		}

		if (f.exists()) {
			// Ask whether proceed
			Object[] options = {i18n("BT_yes"), i18n("BT_no") };
			// "No" (options[1]) is the default button. The first option's index equals YES_OPTION,
			// so only clicking "Yes" continues; "No" or closing the prompt (CLOSED_OPTION) aborts
			// the export.
			int result = JOptionPane.showOptionDialog(this, i18n("ExportD.MSG_outFile_exists"),
					i18n("MSG_warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);

			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}

		byte[] data = null;
		if (certRB.isSelected()) {
			// Export certificate

			// Get certificate
			try {
				// The call places the DER-encoded certificate in the shared context, and it is
				// read from ctx.x509 right after.
				ctx.profileManagerImpl.exportSenderCert(ctx.profile, ASN1Format.DER);
				data = ctx.x509;
			} catch (AppException ex) {
				GuiUtils.error(i18n("ExportD.MSG_cert_error"), ex);
				return;
			}

		} else if (pkcs12RB.isSelected()) {
			// Export PKCS#12

			// Get PKCS#12 password
			char[] newpsw = pswPF.getPassword();
			// Checked in order: new password present, confirmation present, both equal, then
			// allowed characters; focus goes to the field to fix.
			if (newpsw.length == 0) {
				GuiUtils.error(i18n("ExportD.MSG_p12_password_empty_error"));
				pswPF.requestFocus();
				return;
			}

			if (pswOveritPF.getPassword().length == 0) {
				GuiUtils.error(i18n("ExportD.MSG_p12_passwordConfirm_empty_error"));
				pswOveritPF.requestFocus();
				return;
			}

			// getPassword returns the field's current characters, and Arrays.equals compares them
			// element by element, so the lengths and every character must match.
			if (!Arrays.equals(newpsw, pswOveritPF.getPassword())) {
				GuiUtils.error(i18n("ExportD.MSG_p12_passwordConfirm_error"));
				pswOveritPF.requestFocus();
				return;
			}

			if (!PasswordUtils.checkChars(newpsw)) {
				GuiUtils.error(PasswordUtils.checkCharsMESSAGE);
				pswPF.requestFocus();
				return;
			}

			// Enter profile password (to unlock it)
			if (ctx.passwordD == null) {
				ctx.passwordD = new PasswordD();
			}
			PasswordD pswD = ctx.passwordD;
			pswD.setProfileName(ctx.profile.getName());
			pswD.setVisible(true);

			// Check of entered password and the password is correct?
			char[] psw = pswD.getResult();
			if (psw == null) {
				GuiUtils.error(i18n("ExportD.MSG_profile_password_empty_error"));
				return;
			}
			// The entered profile password must equal the one held in ctx.password, which is the
			// value then passed to exportSender.
			if (!Arrays.equals(psw, ctx.password)) {
				GuiUtils.error(i18n("ExportD.MSG_profile_password_error"));
				return;
			}

			// Get PKCS#12 data
			try {
				// Called with the profile password and the new PKCS#12 password; the resulting
				// bundle is read from ctx.pkcs12.
				ctx.profileManagerImpl.exportSender(ctx.profile, ctx.password, newpsw);
				data = ctx.pkcs12;
			} catch (AppException ex) {
				GuiUtils.error(i18n("ExportD.MSG_p12_error"), ex);
				return;
			}
		}

		// Write data into file
		OutputStream bout = null;
		try {
			// FileOutputStream creates the file or truncates an existing one, which the user has
			// already agreed to above.
			bout = new BufferedOutputStream(new FileOutputStream(fn));
			bout.write(data);
			// Closed and nulled on success so the finally block doesn't close it again; if write
			// throws, bout is still set and finally closes it.
			bout.close();
			bout = null;

			if (certRB.isSelected()) {
				GuiUtils.info(this, i18n("ExportD.MSG_cert_ok"));
				out.appendln(i18n("ExportD.MSG_out_cert_ok"));
			} else if (pkcs12RB.isSelected()) {
				GuiUtils.info(this, i18n("ExportD.MSG_p12_ok"));
				out.appendln(i18n("ExportD.MSG_out_p12_ok"));
			}

			// The dialog hides only after the bytes are written and the success message has been
			// shown.
			setVisible(false);
		} catch (IOException e) {
			GuiUtils.error(i18n("ExportD.MSG_outFile_error"), e);
			return;
		} finally {
			try {
				// A close failure here is only logged; any write error has already been reported
				// to the user.
				if (bout != null) {
					bout.close();
				}
			} catch (IOException e2) {
				log.error(e2);
				return;
			}
		}
	}

	/**
	 * The path is cleared because its extension belongs to the previous kind; then the password
	 * panel is shown.
	 */
	private void pkcs12RBActionPerformed(java.awt.event.ActionEvent evt) {
		souborTF.setText("");
		refreshComponents();
	}

	/**
	 * The path is cleared because its extension belongs to the previous kind; then the password
	 * panel is hidden.
	 */
	private void certRBActionPerformed(java.awt.event.ActionEvent evt) {
		souborTF.setText("");
		refreshComponents();
	}

	/**
	 * Standalone launcher that builds the dialog on the event thread and exits the JVM when its
	 * window is closed. It needs the Ctx singleton to be usable, since the constructor reads the
	 * main frame and resources from it.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						ExportD dialog = new ExportD();
						dialog.addWindowListener(new java.awt.event.WindowAdapter() {
							@Override
							public void windowClosing(java.awt.event.WindowEvent e) {
								System.exit(0);
							}
						});
						dialog.setVisible(true);
					}
				});
	}

	// Variables declaration - do not modify
	private javax.swing.ButtonGroup druhBG;
	private javax.swing.JRadioButton certRB;
	private javax.swing.JButton dokoncitB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JRadioButton pkcs12RB;
	private javax.swing.JButton prochazetB;
	/**
	 * Confirmation field that must match pswPF exactly before a PKCS#12 export proceeds.
	 */
	private javax.swing.JPasswordField pswOveritPF;
	/**
	 * Panel holding the two password fields, visible only when pkcs12RB is selected.
	 */
	private javax.swing.JPanel pswP;
	private javax.swing.JPasswordField pswPF;
	private javax.swing.JTextField souborTF;
	private javax.swing.JButton stornoB;
	// End of variables declaration
}
