/*
 * The window for the logged-in profile (ctx.profile). It shows the profile's name, request or
 * certificate state, certificate subject and validity, and offers signing, sign-and-encrypt,
 * request generation, certificate view and logout. Each show runs setupComponents, which takes
 * over the main frame's menu bar and sets the title, and then refreshComponents, which reads the
 * state from the profile manager and enables buttons to match. Dialogs are created on first use
 * and kept in Ctx fields for reuse. Logging out, either by the button or by closing the window,
 * disposes the sign dialogs, clears the session profile and password and shows the main frame
 * again.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.gui.BgTask;
import cz.i.jcrypta.gui.GuiUtils;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.TextAreaTaskOutput;
import cz.i.jcrypta.gui.ViewD;
import cz.i.jcrypta.gui.crypto.SignD;
import cz.i.jcrypta.gui.crypto.SignEncryptD;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;
import cz.i.jcrypta.profile.SenderState;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Okno prihlaseneho profilu.
 */
public class ProfileF extends javax.swing.JFrame {

	/**
	 * Errors while reading the profile state or the certificate are only logged here, and the
	 * window falls back to its "none" display.
	 */
	private static final Log log = LogFactory.getLog(ProfileF.class);

	/**
	 * Constructor.
	 */
	public ProfileF() {
		initComponents();

		// ikona
		ImageIcon im = new ImageIcon(MainF.class.getResource("res/post16x16.gif"));
		// The icon is loaded from the main frame class's res folder.
		setIconImage(im.getImage());

		// zavreni okna = odhlaseni
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing the window runs the logout path, so the session is cleared rather than the
		// window just being hidden.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				odhlasit();
			}
		});

		// task output
		TextAreaTaskOutput out = new TextAreaTaskOutput();
		vypisSP.setViewportView(out.getJComponent());
		// The output is registered in Ctx, so NewEditProfileD (edit and renew) and
		// generateRequestInBgTask write into this window.
		Ctx.getInstance().profileFTaskOutput = out;

		// Needs ctx.profile to be set already, because setupComponents dereferences it.
		setupComponents();
		refreshComponents();

		setMinimumSize(getPreferredSize());
		// With a null argument, the window is centred on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * Do setup everytime window show.
	 */
	public void setupComponents() {
		Ctx ctx = Ctx.getInstance();

		// menu hlavniho okna
		setJMenuBar(ctx.mainF.getAppMenuBar());
		// setJMenuBar moves the main frame's menu bar into this window, and the profile menu is
		// enabled while a profile is logged in.
		ctx.mainF.setEnabledProfileM(true);
		// Nastroje > certifikat ze serveru: jen pro profil s verejnym klicem
		ctx.mainF.setServerCertificateMenuItemsEnabled(ctx.profile.getSenderPubKey() != null);

		IProfile p = ctx.profile;
		// The title is " Crypta - " followed by the profile name.
		setTitle(" Crypta - " + p.getName());
		nazevTX.setText(p.getName());
	}

	/**
	 * Do refresh components state everytime data on window is change.
	 */
	public void refreshComponents() {
		Ctx ctx = Ctx.getInstance();
		IProfile p = ctx.profile;

		// If getSenderState throws, the error is logged and the state stays NONE, so the window
		// shows "none", "-" and disabled certificate buttons.
		SenderState ss = SenderState.NONE;
		try {
			ss = ctx.profileManagerImpl.getSenderState(p);
		} catch (AppException e) {
			log.error(e.getMessage(), e);
		}

		String stav;
		if (ss == SenderState.CERTIFICATE_PAIRED) {
			stav = i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED");
		} else if (ss == SenderState.REQUEST_GENERATED) {
			stav = i18n("ProfileF.TX_stav_REQUEST_GENERATED");
		} else {
			stav = i18n("ProfileF.TX_stav_NONE");
		}
		// The request ID is appended only while a request is pending and the ID is not blank.
		if (ss == SenderState.REQUEST_GENERATED && !StringUtils.isNullWhites(p.getRequestID())) {
			stav = stav + " " + i18n("ProfileF.TX_stav_requestID", p.getRequestID());
		}
		stavTX.setText(stav);

		X509Certificate c = null;
		// The certificate is loaded only in the paired state; a load failure leaves c null.
		if (ss == SenderState.CERTIFICATE_PAIRED) {
			try {
				c = ProfileUtils.getCertificate(p);
			} catch (AppException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (c != null) {
			subjektTX.setText(c.getSubjectX500Principal().toString());
			// Validity is shown as "notBefore - notAfter", with both dates formatted by DateUtils.
			platnostTX.setText(DateUtils.formatDateTime(c.getNotBefore()) + " - "
					+ DateUtils.formatDateTime(c.getNotAfter()));
		} else {
			subjektTX.setText("-");
			platnostTX.setText("-");
		}

		// Signing, sign-and-encrypt and viewing need a certificate that loaded successfully, not
		// just the paired state.
		podepsatB.setEnabled(c != null);
		podepsatSifrovatB.setEnabled(c != null);
		zobrazitB.setEnabled(c != null);
		// zadost nelze generovat nad sparovanym certifikatem (prepsal by klic), na obnovu je Profil/Obnovit
		zadostB.setEnabled(ss != SenderState.CERTIFICATE_PAIRED);

		// The shared menu bar is rebuilt after every state change.
		ctx.mainF.setupAppMenuBar();
	}

	@Override
	public void setVisible(boolean b) {
		// The state is re-read on each show, before the frame becomes visible.
		if (b) {
			setupComponents();
			refreshComponents();
		}
		super.setVisible(b);
	}

	/**
	 * Vygeneruje v BgTask klic a zadost PKCS#10 prihlaseneho profilu (vysledek v ctx.pkcs10)
	 * a profil ulozi.
	 * @param parent dialog, nad kterym bezi indikace
	 * @return provedeny BgTask, chybu vraci {@link BgTask#isError()} a {@link BgTask#getThrowable()}
	 */
	public static BgTask generateRequestInBgTask(JDialog parent) {
		// The background thread runs generateRequest and then store, both with the session profile
		// and password, so the profile is saved only if generation did not throw. The EDT part
		// only writes the success line. The caller must check isError and getThrowable on the
		// returned task.
		BgTask bt = new BgTask(parent, i18n("ProfileF.MSG_reqGeneration_bgtask")) {
			@Override
			protected void doInNewThread() throws Throwable {
				Ctx ctx = Ctx.getInstance();
				ctx.profileManagerImpl.generateRequest(ctx.profile, ctx.password);
				ctx.profileManagerImpl.store(ctx.profile, ctx.password);
			}

			@Override
			protected void doInEDTSync() throws Throwable {
				// On error nothing is written here; reporting is left to the caller.
				if (isError()) {
					return;
				}
				ITaskOutput out = Ctx.getInstance().profileFTaskOutput;
				out.appendln(i18n("ProfileF.MSG_out_reqGeneration_ok"));
			}
		};
		bt.execute();
		return bt;
	}

	/**
	 * Odhlaseni: zpet do hlavniho okna.
	 */
	private void odhlasit() {
		Ctx ctx = Ctx.getInstance();

		// dialogy drzi jmeno a data profilu z konstruktoru
		if (ctx.signD != null) {
			// Disposing and nulling the dialog forces podepsatBActionPerformed to build a new one
			// for the next profile.
			ctx.signD.dispose();
			ctx.signD = null;
		}
		if (ctx.signEncryptD != null) {
			ctx.signEncryptD.dispose();
			ctx.signEncryptD = null;
		}

		// Only the sign dialogs are discarded; newRequestD and viewD stay in Ctx for reuse.
		ctx.profile = null;
		ctx.password = null;
		ctx.mainF.setServerCertificateMenuItemsEnabled(false);

		// Hides this window and brings the main frame back.
		setVisible(false);
		ctx.mainF.setVisible(true);
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	private static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}

	private void podepsatBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		// Created on first use and kept in Ctx, so later clicks reopen the same dialog until
		// logout.
		if (ctx.signD == null) {
			ctx.signD = new SignD();
		}
		ctx.signD.setVisible(true);
	}

	private void podepsatSifrovatBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		if (ctx.signEncryptD == null) {
			// The same lazy, reused pattern as for signing, also discarded at logout.
			ctx.signEncryptD = new SignEncryptD();
		}
		ctx.signEncryptD.setVisible(true);
	}

	private void zadostBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		if (ctx.newRequestD == null) {
			ctx.newRequestD = new NewRequestD();
		}
		// Once setVisible returns, the title and state are re-read so a newly generated request
		// shows up.
		ctx.newRequestD.setVisible(true);
		setupComponents();
		refreshComponents();
	}

	private void zobrazitBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		X509Certificate c = null;
		try {
			// The certificate is read again from the profile at each click. If that fails, an
			// error is shown and the viewer is not opened.
			c = ProfileUtils.getCertificate(ctx.profile);
		} catch (AppException ex) {
			GuiUtils.error(i18n("ProfileF.MSG_zobrazit_error"), ex);
			return;
		}
		if (ctx.viewD == null) {
			ctx.viewD = new ViewD();
		}
		ctx.viewD.setTitle(i18n("ProfileF.WT_certifikat", ctx.profile.getName()));
		// The viewer shows the text of X509Certificate.toString.
		ctx.viewD.setMessage(c.toString());
		ctx.viewD.setVisible(true);
	}

	private void odhlasitBActionPerformed(java.awt.event.ActionEvent evt) {
		odhlasit();
	}

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		infoP = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		nazevL = new javax.swing.JLabel();
		nazevTX = new javax.swing.JLabel();
		stavL = new javax.swing.JLabel();
		stavTX = new javax.swing.JLabel();
		subjektL = new javax.swing.JLabel();
		subjektTX = new javax.swing.JLabel();
		platnostL = new javax.swing.JLabel();
		platnostTX = new javax.swing.JLabel();
		podepsatB = new javax.swing.JButton();
		podepsatSifrovatB = new javax.swing.JButton();
		zadostB = new javax.swing.JButton();
		zobrazitB = new javax.swing.JButton();
		odhlasitB = new javax.swing.JButton();
		vypisL = new javax.swing.JLabel();
		vypisSP = new javax.swing.JScrollPane();

		nazevTX.setName("nazevTX");
		stavTX.setName("stavTX");
		subjektTX.setName("subjektTX");
		platnostTX.setName("platnostTX");
		podepsatB.setName("podepsatB");
		podepsatSifrovatB.setName("podepsatSifrovatB");
		zadostB.setName("zadostB");
		zobrazitB.setName("zobrazitB");
		odhlasitB.setName("odhlasitB");

		// udaje profilu
		infoP.setBorder(BorderFactory.createTitledBorder(i18n("ProfileF.TX_profil")));
		nazevL.setText(i18n("ProfileF.TX_nazev"));
		stavL.setText(i18n("ProfileF.TX_stav"));
		subjektL.setText(i18n("ProfileF.TX_subjekt"));
		platnostL.setText(i18n("ProfileF.TX_platnost"));
		nazevTX.setFont(nazevTX.getFont().deriveFont(java.awt.Font.BOLD));

		// Labels sit in the left column and values in the right; values stretch from a preferred
		// width of 480.
		GroupLayout infoPLayout = new GroupLayout(infoP);
		infoP.setLayout(infoPLayout);
		infoPLayout.setAutoCreateGaps(true);
		infoPLayout.setAutoCreateContainerGaps(true);
		infoPLayout.setHorizontalGroup(
			infoPLayout.createSequentialGroup()
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(nazevL)
					.addComponent(stavL)
					.addComponent(subjektL)
					.addComponent(platnostL))
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(nazevTX, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
					.addComponent(stavTX, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
					.addComponent(subjektTX, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
					.addComponent(platnostTX, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE))
		);
		infoPLayout.setVerticalGroup(
			infoPLayout.createSequentialGroup()
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(nazevL)
					.addComponent(nazevTX))
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(stavL)
					.addComponent(stavTX))
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(subjektL)
					.addComponent(subjektTX))
				.addGroup(infoPLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(platnostL)
					.addComponent(platnostTX))
		);

		// tlacitka
		podepsatB.setText(i18n("ProfileF.BT_podepsat"));
		podepsatB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				podepsatBActionPerformed(evt);
			}
		});
		jPanel2.add(podepsatB);

		podepsatSifrovatB.setText(i18n("ProfileF.BT_podepsatSifrovat"));
		podepsatSifrovatB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				podepsatSifrovatBActionPerformed(evt);
			}
		});
		jPanel2.add(podepsatSifrovatB);

		zadostB.setText(i18n("ProfileF.BT_zadost"));
		zadostB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zadostBActionPerformed(evt);
			}
		});
		jPanel2.add(zadostB);

		zobrazitB.setText(i18n("ProfileF.BT_zobrazit"));
		zobrazitB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zobrazitBActionPerformed(evt);
			}
		});
		jPanel2.add(zobrazitB);

		odhlasitB.setText(i18n("ProfileF.BT_odhlasit"));
		odhlasitB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				odhlasitBActionPerformed(evt);
			}
		});
		jPanel2.add(odhlasitB);

		vypisL.setText(i18n("ProfileF.TX_vypis"));

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(infoP, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(vypisL)
					.addComponent(vypisSP, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE))
				.addContainerGap())
		);
		// The panels keep their preferred heights. The output area starts at 200 pixels and takes
		// all extra height.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(infoP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(12, 12, 12)
				.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(11, 11, 11)
				.addComponent(vypisL)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(vypisSP, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addContainerGap())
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

		// pack sets the preferred size that the constructor uses as the minimum size.
		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.JPanel infoP;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JLabel nazevL;
	private javax.swing.JLabel nazevTX;
	private javax.swing.JButton odhlasitB;
	private javax.swing.JLabel platnostL;
	private javax.swing.JLabel platnostTX;
	private javax.swing.JButton podepsatB;
	private javax.swing.JButton podepsatSifrovatB;
	private javax.swing.JLabel stavL;
	private javax.swing.JLabel stavTX;
	private javax.swing.JLabel subjektL;
	private javax.swing.JLabel subjektTX;
	private javax.swing.JScrollPane vypisSP;
	private javax.swing.JLabel vypisL;
	private javax.swing.JButton zadostB;
	private javax.swing.JButton zobrazitB;
	// End of variables declaration
}
