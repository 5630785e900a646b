/*
 * Imports a key and certificate from a PKCS#12 file into the profile held in ctx.profile. The user
 * picks the file, optionally through a lazily built chooser, and types its password.
 * importBActionPerformed then validates both, loads the key store, hands it to
 * ctx.profileManagerImpl.importSender and finally stores the profile with ctx.password. If a step
 * fails, it shows an error and returns with the dialog still open, while full success hides the
 * dialog. The fields are cleared each time the dialog is shown, and progress lines go to the
 * profile window's task output.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.KeyStoreUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.gui.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Import klice a certifikatu ze souboru PKCS#12 do prihlaseneho profilu.
 */
public class ImportPKCS12D extends javax.swing.JDialog {

	/**
	 * Built on the first browse click and then reused, so later openings start in the last visited
	 * directory rather than in the work directory.
	 */
	private JFileChooser prochazetFC;

	/**
	 * Creates new import dialog
	 */
	public ImportPKCS12D() {
		super(Ctx.getInstance().mainF, true);
		initComponents();
		setTitle(" " + i18n("ImportPKCS12D.WT_constructor"));

		setModal(true);
		// HIDE_ON_CLOSE keeps the instance alive, so setVisible can show it again with cleared
		// fields.
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);

		setupComponents();
		refreshComponents();

		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().mainF);
	}

	/**
	 * Empties both inputs, so a password typed earlier never carries over into the next showing.
	 */
	public void setupComponents() {
		souborTF.setText("");
		pswPF.setText("");
	}

	public void refreshComponents() {
	}

	@Override
	public void setVisible(boolean b) {
		// Clearing happens only when the dialog is shown; hiding leaves the values in place until
		// then.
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
		return String.format(i18n(key), args);
	}

	private void prochazetBActionPerformed(java.awt.event.ActionEvent evt) {
		if (prochazetFC == null) {
			GuiUtils.localizeJFileChooserSelectFiles();
			prochazetFC = new JFileChooser(Ctx.getInstance().cfg.getWorkDir());
			prochazetFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
			prochazetFC.setDialogTitle(i18n("ImportPKCS12D.FC_p12File"));
			// Only .p12 and .pfx files are listed by default because this filter is made the
			// active one, though the chooser's standard all-files choice stays available.
			FileFilter ff = new FileNameExtensionFilter(ConstantsI18n.EXT_FILTER_DESCR_PKCS12, "p12", "pfx");
			prochazetFC.addChoosableFileFilter(ff);
			prochazetFC.setFileFilter(ff);
		}
		int ret = prochazetFC.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			souborTF.setText(prochazetFC.getSelectedFile().getAbsolutePath());
			souborTF.setCaretPosition(0);
		}
	}

	private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * The checks run in order: file name, file existence, password, then loading, import and
	 * store. The first failure returns and leaves the dialog open.
	 */
	private void importBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();

		ITaskOutput out = ctx.profileFTaskOutput;
		// The separator and header are written before validation, so a rejected input still leaves
		// them in the output.
		out.appendln("----");
		out.appendln(i18n("ImportPKCS12D.MSG_out_import", ctx.profile.getName()));

		// soubor
		String fn = souborTF.getText().trim();
		if (StringUtils.isNullWhites(fn)) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_inFile_empty_error"));
			souborTF.requestFocus();
			return;
		}
		File f = new File(fn);
		// A relative name is resolved against the work directory. For example, "keys/a.p12" with
		// work directory "/home/w" becomes "/home/w/keys/a.p12", and that absolute form is what is
		// reported and loaded.
		if (!f.isAbsolute()) {
			f = new File(ctx.cfg.getWorkDir(), fn);
			fn = f.getAbsolutePath();
		}
		// isFile is false for directories as well as for missing paths, so both get the not-exists
		// message.
		if (!f.isFile()) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_inFile_notExists_error", fn));
			souborTF.requestFocus();
			return;
		}
		out.appendln(i18n("ImportPKCS12D.MSG_out_inFile", fn));

		// heslo souboru
		char[] p12psw = pswPF.getPassword();
		// An empty password is refused before any loading. The same char array is later used both
		// to open the file and for importSender.
		if (p12psw.length == 0) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_password_empty_error"));
			pswPF.requestFocus();
			return;
		}

		// nacteni PKCS#12
		KeyStore ks = null;
		try {
			// Any IO or security failure while loading is reported with the single read-error
			// message.
			ks = KeyStoreUtils.loadKeyStore(fn, "PKCS12", p12psw);
		} catch (IOException | GeneralSecurityException ex) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_read_error"), ex);
			return;
		}

		// import do profilu a ulozeni
		try {
			// The CRL setting is copied from the configuration into the shared context right
			// before importSender runs.
			ctx.useOldCRL = ctx.cfg.getUseOldCRL();
			ctx.profileManagerImpl.importSender(ctx.profile, ctx.password, ks, p12psw);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_import_error"), ex);
			return;
		}
		try {
			// store runs only after importSender succeeded, and its failure gets a message of its
			// own, separate from an import failure.
			ctx.profileManagerImpl.store(ctx.profile, ctx.password);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("ImportPKCS12D.MSG_store_error"), ex);
			return;
		}

		// The success message and output line appear only after both import and store returned
		// without an exception.
		GuiUtils.info(this, i18n("ImportPKCS12D.MSG_import_ok"));
		out.appendln(i18n("ImportPKCS12D.MSG_out_import_ok"));
		setVisible(false);
	}

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		souborTF = new javax.swing.JTextField();
		prochazetB = new javax.swing.JButton();
		pswPF = new javax.swing.JPasswordField();
		importB = new javax.swing.JButton();
		stornoB = new javax.swing.JButton();

		souborTF.setName("souborTF");
		pswPF.setName("pswPF");
		prochazetB.setName("prochazetB");
		importB.setName("importB");
		stornoB.setName("stornoB");

		jLabel1.setText(i18n("ImportPKCS12D.TX_inFile"));

		prochazetB.setText(i18n("BT_browse"));
		prochazetB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				prochazetBActionPerformed(evt);
			}
		});

		jLabel2.setText(i18n("ImportPKCS12D.TX_password"));

		importB.setText(i18n("ImportPKCS12D.BT_import"));
		importB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				importBActionPerformed(evt);
			}
		});
		jPanel3.add(importB);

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

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
					.addComponent(jLabel1)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addComponent(souborTF, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(prochazetB))
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addComponent(jLabel2)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pswPF, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(souborTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(prochazetB))
				.addGap(18, 18, 18)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(pswPF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);

		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.JButton importB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JButton prochazetB;
	private javax.swing.JPasswordField pswPF;
	private javax.swing.JTextField souborTF;
	private javax.swing.JButton stornoB;
	// End of variables declaration
}
