/*
 * A modal dialog that creates a profile, edits the logged-in profile, or creates a new profile
 * whose parent is the logged-in one. Callers pick the mode with one of the setActionType methods
 * and then call setVisible(true). Showing runs setupComponents and then refreshComponents, which
 * fill the name, password and certificate request fields, either blank or from ctx.profile and
 * ctx.password. Saving checks the name, the password and the request fields in that order and
 * stops at the first failure with an error and focus on that field. It then writes the values into
 * the profile, stores it under the password through the profile manager and makes it the session
 * profile in Ctx.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.PasswordUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.gui.GuiUtils;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ProfileUtils;
import cz.i.jcrypta.profile.ReqKeylen;

import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog pro novy profil, editaci prihlaseneho profilu a obnovu certifikatu
 * (novy profil, jehoz rodicem je prihlaseny profil).
 */
public class NewEditProfileD extends javax.swing.JDialog {

	/**
	 * Used only to warn when the old profile file cannot be deleted after a rename.
	 */
	private static final Log log = LogFactory.getLog(NewEditProfileD.class);

	/** Druh akce dialogu. */
	private enum ActionType { NEW, EDIT, RENEW }

	/**
	 * Read both when the dialog is shown and when it is saved, and never reset, so a reused dialog
	 * keeps the last mode until a setActionType method is called again; defaults to NEW.
	 */
	private ActionType actionType = ActionType.NEW;

	/**
	 * Creates new form NewEditProfileD
	 */
	public NewEditProfileD() {
		// Modal child of the main frame, so Ctx.mainF must already exist when the dialog is
		// constructed.
		super(Ctx.getInstance().mainF, true);
		initComponents();
		setTitle(i18n("NewEditProfileD.WT_new"));
		setModal(true);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);
		// Taken after initComponents has packed the dialog, so the window cannot be shrunk below
		// the laid-out form.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().mainF);
	}

	/**
	 * Novy profil.
	 */
	public void setActionTypeNew() {
		actionType = ActionType.NEW;
	}

	/**
	 * Editace prihlaseneho profilu.
	 */
	public void setActionTypeEdit() {
		actionType = ActionType.EDIT;
	}

	/**
	 * Obnova certifikatu: novy profil s rodicem = prihlaseny profil.
	 */
	public void setActionTypeRenew() {
		actionType = ActionType.RENEW;
	}

	/**
	 * Setup components, called before each show.
	 */
	public void setupComponents() {
		Ctx ctx = Ctx.getInstance();
		IProfile p = null;

		if (actionType == ActionType.NEW) {
			setTitle(i18n("NewEditProfileD.WT_new"));
			// A blank profile from the manager is used here only as the source of the default
			// request values copied into the fields below.
			p = ctx.profileManagerImpl.create("");
			nazevTF.setText("");
			hesloPF.setText("");
			hesloOveritPF.setText("");
		} else if (actionType == ActionType.EDIT) {
			p = ctx.profile;
			setTitle(i18n("NewEditProfileD.WT_edit", p.getName()));
			nazevTF.setText(p.getName());
			// Both password fields get the session password, so an unchanged password passes the
			// match check on save and Arrays.equals there skips changePassword.
			hesloPF.setText(new String(ctx.password));
			hesloOveritPF.setText(new String(ctx.password));
		} else {
			// Request data comes from the logged-in profile, but the name and passwords start
			// blank because the save creates a separate profile under a new name.
			p = ctx.profile;
			setTitle(i18n("NewEditProfileD.WT_renew", p.getName()));
			nazevTF.setText("");
			hesloPF.setText("");
			hesloOveritPF.setText("");
		}

		jmenoTF.setText(StringUtils.emptyOnNull(p.getReqName()));
		organizaceTF.setText(StringUtils.emptyOnNull(p.getReqOrg()));
		jednotkaTF.setText(StringUtils.emptyOnNull(p.getReqOrgUnit()));
		orgIdTF.setText(StringUtils.emptyOnNull(p.getReqOrgId()));
		icTF.setText(StringUtils.emptyOnNull(p.getReqICExt()));
		emailTF.setText(StringUtils.emptyOnNull(p.getReqEmail()));

		// A profile with no key length shows 2048; the combo holds every ReqKeylen value, so any
		// stored value can be selected.
		ReqKeylen keylen = p.getReqKeylen();
		if (keylen == null) {
			keylen = ReqKeylen.KEYLEN_2048;
		}
		delkaKliceCB.setSelectedItem(keylen);

		// Anything other than SHA_1, including null, selects SHA-256.
		if (p.getHashAlg() == HashAlg.SHA_1) {
			sha1RB.setSelected(true);
		} else {
			sha256RB.setSelected(true);
		}
	}

	/**
	 * Runs after setupComponents on each show.
	 */
	public void refreshComponents() {
		// nazev lze menit u noveho profilu, pri obnove i pri editaci
		nazevTF.requestFocusInWindow();
	}

	@Override
	public void setTitle(String t) {
		// Every title goes through this override and gets a leading space, for example " " + the
		// new-profile text.
		super.setTitle(" " + t);
	}

	@Override
	public void setVisible(boolean b) {
		// setupComponents must run before super.setVisible, because on a modal dialog that call
		// blocks until the dialog is hidden.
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
		// The bundle text is a String.format pattern; for example a pattern "Profile %s" with the
		// argument "alice" gives "Profile alice".
		return String.format(i18n(key), args);
	}

	/**
	 * Kontrola jedne polozky zadosti o certifikat.
	 * @return true pokud je hodnota v poradku
	 */
	private boolean checkReqField(JTextField tf, JLabel label, boolean required) {
		// The text is trimmed, so whitespace alone counts as empty. An empty optional field passes
		// without the character check. On failure the method shows the error, moves focus to the
		// field and returns false.
		String s = tf.getText().trim();
		if (s.length() == 0) {
			if (required) {
				GuiUtils.error(this, i18n("NewEditProfileD.MSG_req_empty_error", label.getText()));
				tf.requestFocus();
				return false;
			}
			return true;
		}
		if (!PKIUtils.checkChars4CertReq(s)) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_req_chars_error", label.getText()));
			tf.requestFocus();
			return false;
		}
		return true;
	}

	private static String nullOnEmpty(JTextField tf) {
		String s = tf.getText().trim();
		// "  " becomes null, so empty optional fields are stored as null, and emptyOnNull in
		// setupComponents turns them back into "".
		return s.length() == 0 ? null : s;
	}

	/**
	 * Runs when Save is pressed. Each failed check returns with the dialog still open, and only a
	 * full success hides it.
	 */
	private void ulozitBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		IProfileManager pm = ctx.profileManagerImpl;

		// KONTROLA nazvu profilu
		String name = nazevTF.getText().trim();
		// The name is trimmed first, so " alice " is checked and saved as "alice".
		if (StringUtils.isNullWhites(name)) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_nazev_empty_error"));
			nazevTF.requestFocus();
			return;
		}
		if (!ProfileUtils.checkChars(name)) {
			GuiUtils.error(this, ProfileUtils.checkCharsMESSAGE);
			nazevTF.requestFocus();
			return;
		}
		// In EDIT mode, keeping the profile's own name is not a clash. Editing "alice" and saving
		// as "alice" skips the exists check, but saving as "bob" runs it. NEW and RENEW always
		// check.
		boolean nameChanged = actionType != ActionType.EDIT || !name.equals(ctx.profile.getName());
		if (nameChanged && pm.exists(name)) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_nazev_exists_error", name));
			nazevTF.requestFocus();
			return;
		}

		// KONTROLA hesla
		char[] psw = hesloPF.getPassword();
		// getPassword returns the field's characters as an array, and an empty array blocks
		// saving.
		if (psw.length == 0) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_heslo_empty_error"));
			hesloPF.requestFocus();
			return;
		}
		// The confirmation must match character for character.
		if (!Arrays.equals(psw, hesloOveritPF.getPassword())) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_hesloOverit_error"));
			hesloOveritPF.requestFocus();
			return;
		}
		if (!PasswordUtils.checkChars(psw)) {
			GuiUtils.error(this, PasswordUtils.checkCharsMESSAGE);
			hesloPF.requestFocus();
			return;
		}

		// KONTROLA udaju zadosti
		if (!checkReqField(jmenoTF, jmenoL, true)
				|| !checkReqField(organizaceTF, organizaceL, false)
				|| !checkReqField(jednotkaTF, jednotkaL, false)
				|| !checkReqField(orgIdTF, orgIdL, false)
				|| !checkReqField(icTF, icL, false)) {
			// The chain of || stops at the first failing field, so only one error appears; that
			// field has already shown its message and taken focus. Only the name field is
			// required.
			return;
		}
		// The e-mail is not checked by checkReqField; its trimmed text goes to a separate check
		// with its own message.
		if (!PKIUtils.checkCharsEmail4CertReq(emailTF.getText().trim())) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_email_error"));
			emailTF.requestFocus();
			return;
		}

		// NEW writes progress to the main frame's output; EDIT and RENEW write to the profile
		// window's output.
		ITaskOutput out = (actionType == ActionType.NEW ? ctx.mainFTaskOutput : ctx.profileFTaskOutput);
		out.appendln("----");

		IProfile p;
		String oldName = null;
		if (actionType == ActionType.EDIT) {
			p = ctx.profile;
			oldName = p.getName();
			out.appendln(i18n("NewEditProfileD.MSG_out_edit", oldName));
			// The password is changed only if it differs from the session one. If the change
			// fails, the method returns before anything is stored and ctx.password is left as it
			// was.
			if (!Arrays.equals(psw, ctx.password)) {
				try {
					pm.changePassword(p, ctx.password, psw);
				} catch (AppException ex) {
					GuiUtils.error(this, i18n("NewEditProfileD.MSG_changePassword_error"), ex);
					return;
				}
				// From here on, ctx.password holds the new password, even if store below later
				// fails.
				ctx.password = psw;
			}
		} else {
			p = pm.create(name);
			// For RENEW, the new profile records the logged-in profile's name as its parent before
			// the shared field copy below.
			if (actionType == ActionType.RENEW) {
				out.appendln(i18n("NewEditProfileD.MSG_out_renew", ctx.profile.getName(), name));
				((IMutableProfile) p).setParentName(ctx.profile.getName());
			} else {
				out.appendln(i18n("NewEditProfileD.MSG_out_new", name));
			}
		}

		// In EDIT mode, setName applies a rename to the same profile object. Empty optional fields
		// are stored as null.
		IMutableProfile pmut = (IMutableProfile) p;
		pmut.setName(name);
		pmut.setReqName(nullOnEmpty(jmenoTF));
		pmut.setReqOrg(nullOnEmpty(organizaceTF));
		pmut.setReqOrgUnit(nullOnEmpty(jednotkaTF));
		pmut.setReqOrgId(nullOnEmpty(orgIdTF));
		pmut.setReqICExt(nullOnEmpty(icTF));
		pmut.setReqEmail(nullOnEmpty(emailTF));
		// The cast holds because the combo is built from ReqKeylen.values().
		pmut.setReqKeylen((ReqKeylen) delkaKliceCB.getSelectedItem());
		// Exactly one of the two grouped radio buttons is selected, so SHA_256 is stored whenever
		// sha1RB is not selected.
		pmut.setHashAlg(sha1RB.isSelected() ? HashAlg.SHA_1 : HashAlg.SHA_256);

		try {
			// The profile is stored under the password just entered. On failure the dialog stays
			// open and ctx.profile is unchanged.
			pm.store(p, psw);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("NewEditProfileD.MSG_store_error"), ex);
			return;
		}
		// oldName is set only in EDIT mode. The profile is stored under the new name before the
		// old one is deleted, so a failed delete leaves both files and only logs a warning.
		if (oldName != null && !oldName.equals(name)) {
			// prejmenovani: stary soubor profilu smazat
			if (!pm.delete(oldName)) {
				log.warn("Old profile file not deleted: " + oldName);
			}
		}

		// login noveho profilu (novy, obnova)
		ctx.profile = p;
		// Together with the line above, this makes the saved profile and its password the
		// session's. For NEW and RENEW this switches the session to the new profile; for EDIT it
		// reassigns the same object.
		ctx.password = psw;

		out.appendln(i18n("NewEditProfileD.MSG_out_ok", name));
		// Only a renewal also shows a confirmation box; NEW and EDIT report success only in the
		// output.
		if (actionType == ActionType.RENEW) {
			GuiUtils.info(this, i18n("NewEditProfileD.MSG_renew_ok", name));
		}
		// Hiding ends the modal wait in the caller's setVisible(true).
		setVisible(false);
	}

	private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
		// Nothing is saved. The fields are refilled by setupComponents on the next show, so edits
		// made here are discarded.
		setVisible(false);
	}

	/**
	 * Dvousloupcovy formular: popisky vlevo, polozky vpravo.
	 */
	private static void layoutForm(JPanel panel, JLabel[] labels, JComponent[] fields) {
		// Builds a two-column form. labels[i] and fields[i] share a row, so fields must have at
		// least as many entries as labels. Fields stretch horizontally from a preferred width of
		// 260. Each row is aligned on the text baseline and keeps the field's preferred height.
		GroupLayout l = new GroupLayout(panel);
		panel.setLayout(l);
		l.setAutoCreateGaps(true);
		l.setAutoCreateContainerGaps(true);
		GroupLayout.ParallelGroup labelsG = l.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.ParallelGroup fieldsG = l.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.SequentialGroup rowsG = l.createSequentialGroup();
		for (int i = 0; i < labels.length; i++) {
			labelsG.addComponent(labels[i]);
			fieldsG.addComponent(fields[i], GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE);
			rowsG.addGroup(l.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labels[i])
					.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		l.setHorizontalGroup(l.createSequentialGroup().addGroup(labelsG).addGroup(fieldsG));
		l.setVerticalGroup(rowsG);
	}

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		profilP = new javax.swing.JPanel();
		zadostP = new javax.swing.JPanel();
		hashP = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		hashBG = new javax.swing.ButtonGroup();
		nazevL = new javax.swing.JLabel();
		hesloL = new javax.swing.JLabel();
		hesloOveritL = new javax.swing.JLabel();
		jmenoL = new javax.swing.JLabel();
		organizaceL = new javax.swing.JLabel();
		jednotkaL = new javax.swing.JLabel();
		orgIdL = new javax.swing.JLabel();
		icL = new javax.swing.JLabel();
		emailL = new javax.swing.JLabel();
		delkaKliceL = new javax.swing.JLabel();
		hashL = new javax.swing.JLabel();
		nazevTF = new javax.swing.JTextField();
		hesloPF = new javax.swing.JPasswordField();
		hesloOveritPF = new javax.swing.JPasswordField();
		jmenoTF = new javax.swing.JTextField();
		organizaceTF = new javax.swing.JTextField();
		jednotkaTF = new javax.swing.JTextField();
		orgIdTF = new javax.swing.JTextField();
		icTF = new javax.swing.JTextField();
		emailTF = new javax.swing.JTextField();
		// The combo is filled with every ReqKeylen value, so setSelectedItem in setupComponents
		// finds any stored key length.
		delkaKliceCB = new javax.swing.JComboBox<ReqKeylen>(ReqKeylen.values());
		sha1RB = new javax.swing.JRadioButton();
		sha256RB = new javax.swing.JRadioButton();
		ulozitB = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		stornoB = new javax.swing.JButton();

		nazevTF.setName("nazevTF");
		hesloPF.setName("hesloPF");
		hesloOveritPF.setName("hesloOveritPF");
		jmenoTF.setName("jmenoTF");
		organizaceTF.setName("organizaceTF");
		jednotkaTF.setName("jednotkaTF");
		orgIdTF.setName("orgIdTF");
		icTF.setName("icTF");
		emailTF.setName("emailTF");
		delkaKliceCB.setName("delkaKliceCB");
		sha1RB.setName("sha1RB");
		sha256RB.setName("sha256RB");
		ulozitB.setName("ulozitB");
		stornoB.setName("stornoB");

		// profil
		profilP.setBorder(BorderFactory.createTitledBorder(i18n("NewEditProfileD.TX_profil")));
		nazevL.setText(i18n("NewEditProfileD.TX_nazev"));
		hesloL.setText(i18n("NewEditProfileD.TX_heslo"));
		hesloOveritL.setText(i18n("NewEditProfileD.TX_hesloOverit"));
		layoutForm(profilP,
				new JLabel[] {nazevL, hesloL, hesloOveritL},
				new JComponent[] {nazevTF, hesloPF, hesloOveritPF});

		// zadost o certifikat
		hashBG.add(sha1RB);
		sha1RB.setText(HashAlg.SHA_1.getDigestName());
		hashBG.add(sha256RB);
		sha256RB.setText(HashAlg.SHA_256.getDigestName());
		// This is the initial state only; setupComponents sets the hash choice again on each show.
		sha256RB.setSelected(true);
		// FlowLayout with zero gaps; the blank label between the two buttons provides the spacing.
		hashP.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		hashP.add(sha1RB);
		hashP.add(new JLabel("   "));
		hashP.add(sha256RB);

		zadostP.setBorder(BorderFactory.createTitledBorder(i18n("NewEditProfileD.TX_zadost")));
		jmenoL.setText(i18n("NewEditProfileD.TX_jmeno"));
		organizaceL.setText(i18n("NewEditProfileD.TX_organizace"));
		jednotkaL.setText(i18n("NewEditProfileD.TX_jednotka"));
		orgIdL.setText(i18n("NewEditProfileD.TX_orgId"));
		icL.setText(i18n("NewEditProfileD.TX_ic"));
		emailL.setText(i18n("NewEditProfileD.TX_email"));
		delkaKliceL.setText(i18n("NewEditProfileD.TX_delkaKlice"));
		hashL.setText(i18n("NewEditProfileD.TX_hash"));
		layoutForm(zadostP,
				new JLabel[] {jmenoL, organizaceL, jednotkaL, orgIdL, icL, emailL, delkaKliceL, hashL},
				new JComponent[] {jmenoTF, organizaceTF, jednotkaTF, orgIdTF, icTF, emailTF, delkaKliceCB, hashP});

		// tlacitka
		ulozitB.setText(i18n("BT_save"));
		ulozitB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ulozitBActionPerformed(evt);
			}
		});
		jPanel3.add(ulozitB);

		jLabel1.setText("      ");
		jPanel3.add(jLabel1);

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
					.addComponent(profilP, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(zadostP, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		// The three panels keep their preferred heights with 12-pixel gaps between them. The
		// trailing container gap stretches, so extra height goes below the buttons.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(profilP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(12, 12, 12)
				.addComponent(zadostP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(12, 12, 12)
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

		// pack sets the preferred size that the constructor then uses as the minimum size.
		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.JComboBox<ReqKeylen> delkaKliceCB;
	private javax.swing.JLabel delkaKliceL;
	private javax.swing.JLabel emailL;
	private javax.swing.JTextField emailTF;
	private javax.swing.ButtonGroup hashBG;
	private javax.swing.JLabel hashL;
	private javax.swing.JPanel hashP;
	private javax.swing.JLabel hesloL;
	private javax.swing.JPasswordField hesloOveritPF;
	private javax.swing.JLabel hesloOveritL;
	private javax.swing.JPasswordField hesloPF;
	private javax.swing.JLabel icL;
	private javax.swing.JTextField icTF;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JLabel jednotkaL;
	private javax.swing.JTextField jednotkaTF;
	private javax.swing.JLabel jmenoL;
	private javax.swing.JTextField jmenoTF;
	private javax.swing.JLabel nazevL;
	private javax.swing.JTextField nazevTF;
	private javax.swing.JLabel orgIdL;
	private javax.swing.JTextField orgIdTF;
	private javax.swing.JLabel organizaceL;
	private javax.swing.JTextField organizaceTF;
	private javax.swing.JPanel profilP;
	private javax.swing.JRadioButton sha1RB;
	private javax.swing.JRadioButton sha256RB;
	private javax.swing.JButton stornoB;
	private javax.swing.JButton ulozitB;
	private javax.swing.JPanel zadostP;
	// End of variables declaration
}
