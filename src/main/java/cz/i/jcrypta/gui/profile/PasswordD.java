/*
 * A modal prompt for the password of a named profile. The caller sets the profile name, calls
 * setVisible(true), which blocks while the dialog is modal, and then reads getResult. getResult
 * returns the typed characters after OK and null after Cancel or after the window is closed
 * without OK. Each show clears both the result and the password field, so nothing carries over
 * from an earlier prompt.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.gui.GuiUtils;

/**
 * Modalni dialog pro zadani hesla k profilu (prihlaseni).
 * Po zavreni vraci {@link #getResult()} zadane heslo, nebo null pri zruseni.
 */
public class PasswordD extends javax.swing.JDialog {

	/**
	 * Shown in bold; null is shown as an empty label.
	 */
	private String profileName;
	/**
	 * Set only by OK, and reset to null at each show and by Cancel.
	 */
	private char[] result;

	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JButton okB;
	private javax.swing.JLabel profilL;
	private javax.swing.JPasswordField pswPF;
	private javax.swing.JButton stornoB;

	/**
	 * Creates new password dialog
	 */
	public PasswordD() {
		super(Ctx.getInstance().mainF, true);
		initComponents();
		setTitle(" " + i18n("PasswordD.WT_constructor"));

		setModal(true);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(false);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okB);
		GuiUtils.addESCButtonEvent(this);

		// Runs once here, with profileName still null, so the preferred size taken below as the
		// minimum size includes the filled components.
		setupComponents();
		refreshComponents();

		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().mainF);
	}

	/**
	 * Nastavi jmeno profilu, k nemuz se heslo zadava.
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * @return zadane heslo, null pokud uzivatel zadani zrusil
	 */
	public char[] getResult() {
		// Returns the same array on every call until the next show or button press.
		return result;
	}

	public void setupComponents() {
		// Clearing the result here means an OK from an earlier show cannot survive a later close
		// of the window.
		result = null;
		profilL.setText(profileName == null ? "" : profileName);
		pswPF.setText("");
	}

	public void refreshComponents() {
		// The dialog is packed on every show because the profile name's width changes its
		// preferred size.
		pack();
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			// The fields must be refreshed before super.setVisible, because that call blocks for a
			// modal dialog.
			setupComponents();
			refreshComponents();
		}
		super.setVisible(b);
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		profilL = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		pswPF = new javax.swing.JPasswordField();
		jPanel2 = new javax.swing.JPanel();
		okB = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		stornoB = new javax.swing.JButton();

		jLabel1.setText(i18n("PasswordD.TX_profil"));

		profilL.setFont(profilL.getFont().deriveFont(java.awt.Font.BOLD));
		profilL.setText(" ");

		jLabel2.setText(i18n("PasswordD.TX_heslo"));

		okB.setText(i18n("PasswordD.BT_ok"));
		okB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});
		jPanel2.add(okB);

		jLabel3.setText("     ");
		jPanel2.add(jLabel3);

		stornoB.setText(i18n("BT_cancel"));
		stornoB.addActionListener(new java.awt.event.ActionListener() {
			@Override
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
												.addComponent(jLabel2))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(profilL)
												.addComponent(pswPF, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)))
								.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(profilL))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel2)
								.addComponent(pswPF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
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

		pack();
	}

	private void okBActionPerformed(java.awt.event.ActionEvent evt) {
		// getPassword returns the typed characters as a char array; hiding then returns control to
		// the caller.
		result = pswPF.getPassword();
		setVisible(false);
	}

	private void stornoBActionPerformed(java.awt.event.ActionEvent evt) {
		// The result is null for Cancel, so callers can tell a cancel apart from an empty
		// password, which is returned as an empty array.
		result = null;
		setVisible(false);
	}
}
