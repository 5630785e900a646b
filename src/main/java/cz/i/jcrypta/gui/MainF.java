/*
 * Provides the startup window of the signing and encryption client, where the user picks a stored
 * profile to log into and a file from the work directory to decrypt or verify. The constructor
 * builds the Swing widgets and wires the menus. It registers a text-area task output in the shared
 * Ctx singleton, which every action uses to log its steps. Most actions run a chain of modal
 * dialogs kept in Ctx fields and reused across calls, then hand over to the profile window, hiding
 * this one. Two menu items POST a public key fingerprint over HTTPS to fetch a certificate or a
 * PDF protocol. Decryption parses the recipient list first, finds and unlocks the matching
 * profile, and decrypts on a background task. Only after that succeeds does it show the result
 * dialog, and it always writes a result file at the end.
 */
package cz.i.jcrypta.gui;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Constants;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.IOUtils;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.JCryptaUtils;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.api.CRL;
import cz.i.jcrypta.api.Crypto;
import cz.i.jcrypta.gui.cfg.CfgD;
import cz.i.jcrypta.gui.crypto.DecryptD;
import cz.i.jcrypta.gui.crypto.SignEncryptD;
import cz.i.jcrypta.gui.crypto.VerifyD;
import cz.i.jcrypta.gui.help.HelpSupport;
import cz.i.jcrypta.gui.main.dir.DirEntry;
import cz.i.jcrypta.gui.main.dir.DirEntryListModel;
import cz.i.jcrypta.gui.main.dir.DirPanel;
import cz.i.jcrypta.gui.main.profile.ProfileEntry;
import cz.i.jcrypta.gui.main.profile.ProfileEntryListModel;
import cz.i.jcrypta.gui.main.profile.ProfilePanel;
import cz.i.jcrypta.gui.profile.ExportD;
import cz.i.jcrypta.gui.profile.ImportPKCS12D;
import cz.i.jcrypta.gui.profile.NewEditProfileD;
import cz.i.jcrypta.gui.profile.PasswordD;
import cz.i.jcrypta.gui.profile.ProfileF;
import cz.i.jcrypta.gui.recipients.RecipientsD;
import cz.i.jcrypta.pkcs7.PKCS7;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ProfileUtils;
import cz.i.jcrypta.profile.SenderState;

import iaik.cms.CMSParsingException;
import iaik.cms.EnvelopedDataStream;
import iaik.pkcs.PKCSParsingException;
import iaik.security.rsa.RSAPublicKey;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Main application window.
 */
public class MainF extends javax.swing.JFrame {

	/**
	 * Form body for the certificate download request: String.format puts the fingerprint in place
	 * of %s, and each doubled %% becomes a single percent sign, which leaves the rest already
	 * URL-encoded for the POST body.
	 */
	private static final String PRIJMOUT_SUBJECT_KEY_PARAMS = "SubjectKey=%s&PrijmoutCRT=1&Prijmout=P%%F8imout+certifik%%E1t";
	/**
	 * Form body for the request that returns the issuance protocol for the fingerprint's key; as
	 * above, %s takes the fingerprint and %% yields a literal percent sign.
	 */
	private static final String OVERIT_SUBJECT_KEY_PARAMS = "SubjectKey=%s&Overit=Ov%%EC%%F8it+vyd%%E1n%%ED";

	//---- inner clasess ----

	private class VypisPopupMouseListener implements MouseListener, ActionListener {

		/**
		 * Popup menu for the task output area with a single item that empties the shared task
		 * output.
		 */
		private JPopupMenu popupMenu;

		/**
		 * Builds the popup once, with this listener registered as the action listener of its only
		 * item, so actionPerformed below handles that item.
		 */
		public VypisPopupMouseListener() {

			popupMenu = new JPopupMenu();
			JMenuItem mi;

			mi = new JMenuItem();
			mi.setText(i18n("MainF.PMI_vypis_vycistit"));
			mi.addActionListener(this);
			popupMenu.add(mi);

		}

		/**
		 * Clears the output held in Ctx rather than a local reference, so it empties whichever
		 * task output the constructor registered there.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			Ctx.getInstance().mainFTaskOutput.clear();
		}

		/**
		 * Shows the popup at the mouse position when the event is the platform's popup trigger,
		 * and reports whether it did.
		 */
		private boolean maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
				return true;
			}

			return false;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		/**
		 * Checked on press as well as release because the platform decides which of the two events
		 * is the popup trigger; the empty branches mean nothing else happens on either outcome.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if (maybeShowPopup(e)) {
			} else {
			}
		}

		/**
		 * Same trigger check as on press, covering platforms that raise the popup trigger on
		 * release.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			if (maybeShowPopup(e)) {
			} else {
			}
		}

	}
	/**
	 * Log.
	 */
	private static final Log log = LogFactory.getLog(MainF.class);

	//---- variables ----
	private DirPanel dirP;
	/**
	 * Model of entries in the configured work directory; setupComponents reloads it each time the
	 * window is shown, and it is reloaded again after each decrypt, verify or settings change.
	 */
	private DirEntryListModel dirModel;
	private ProfilePanel profileP;
	/**
	 * Model of the login profiles shown in profileP; reloaded in setupComponents.
	 */
	private ProfileEntryListModel profileModel;
	/**
	 * Chooser for importing a certificate from a file; created on first use and kept, so later
	 * opens start in the directory the user last browsed.
	 */
	private javax.swing.JFileChooser importCertFC;
	/**
	 * Declared but not created or read by any method in this class.
	 */
	private javax.swing.JFileChooser overitCertOnServerFC;
	/**
	 * Chooser for picking a file to decrypt or verify; created on first use with a PKCS#7
	 * extension filter and kept for reuse.
	 */
	private javax.swing.JFileChooser vybratFC;
	/**
	 * Chooser for picking a CRL file to copy in; created lazily and reused like the others.
	 */
	private javax.swing.JFileChooser copyCRLFC;
	private javax.swing.JMenu adresarM;
	private javax.swing.JButton desifrovatB;
	private javax.swing.JMenuItem downloadCRLMI;
	private javax.swing.JMenuItem editProfilMI;
	private javax.swing.JMenuItem errOutputMI;
	private javax.swing.JMenuItem exportCertP12MI;
	private javax.swing.JMenuItem importCertMI;
	private javax.swing.JMenuItem importP12MI;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu4;
	private javax.swing.JMenu jMenu5;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JMenuItem konecMI;
	private javax.swing.JMenuItem nastavitMI;
	private javax.swing.JButton novyB;
	private javax.swing.JMenuItem oAplikaciMI;
	private javax.swing.JMenuItem obnovitMI;
	private javax.swing.JMenuItem obsahMI;
	private javax.swing.JMenuItem onlineMI;
	private javax.swing.JButton overitB;
	private javax.swing.JMenuItem partneriMI;
	private javax.swing.JButton prihlasitB;
	/**
	 * Profile menu; setupComponents disables it every time this window is set up.
	 */
	private javax.swing.JMenu profilM;
	private javax.swing.JScrollPane profilySP;
	private javax.swing.JButton refreshB;
	private javax.swing.JScrollPane souborySP;
	private javax.swing.JButton vybratB;
	private javax.swing.JScrollPane vypisSP;
	/**
	 * Submenu under the tools menu grouping the certificate-from-file import and the two server
	 * certificate actions.
	 */
	private JMenu certifikatMenu;
	/**
	 * Enabled only while the logged-in profile has a sender public key; see
	 * setServerCertificateMenuItemsEnabled.
	 */
	private JMenuItem overitCertifikatOnServer;
	/**
	 * Enabled and disabled together with overitCertifikatOnServer.
	 */
	private JMenuItem importCertifikatFromServer;

	//---- constructors ----

	/**
	 * Constructor.
	 */
	public MainF() {
		// Must run first: every later step, including initMenu, attaches to components that
		// initComponents creates.
		initComponents();

		// title
		setTitle(" Crypta");

		// ikona
		ImageIcon im = new ImageIcon(getClass().getResource("res/post16x16.gif"));
		// The icon is loaded relative to this class's package; getResource returns null if the
		// file is absent, and ImageIcon then yields no usable image.
		setIconImage(im.getImage());

		// window listeners
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing the window is routed through the quit confirmation; with DO_NOTHING_ON_CLOSE,
		// answering No leaves the window open.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				vetoableAppQuit();
			}
		});

		// menu
		initMenu();

		// help system
		HelpSupport helpSupport = new HelpSupport(Ctx.getInstance());
		// The help system is set up after initMenu so that obsahMI already exists when its help
		// listener is attached.
		helpSupport.createHB();
		helpSupport.addHelpMenuItemListener(obsahMI);

		// dir model
		dirModel = new DirEntryListModel();

		// dir panel
		dirP = new DirPanel(dirModel, this);
		// A step of 20 pixels per arrow click, so the list scrolls by more than the 1-pixel
		// default.
		souborySP.getVerticalScrollBar().setUnitIncrement(20);
		souborySP.setViewportView(dirP);


		// profiles model
		profileModel = new ProfileEntryListModel();

		// profile panel
		profileP = new ProfilePanel(profileModel, this);
		// Same scroll speed as the files pane.
		profilySP.getVerticalScrollBar().setUnitIncrement(20);
		profilySP.setViewportView(profileP);


		// task output
		TextAreaTaskOutput out = new TextAreaTaskOutput();

		// task output - jcomponent
		JComponent jc = out.getJComponent();
		// The popup listener goes on the text component itself, so right-clicking the output text
		// offers the clear item.
		jc.addMouseListener(new VypisPopupMouseListener());
		// The output component becomes the scroll pane's view; the same output object is published
		// to Ctx below for use by all actions.
		vypisSP.setViewportView(jc);

		// set global output
		Ctx.getInstance().mainFTaskOutput = out;

		// The models must exist before setupComponents, which reloads both; refreshComponents then
		// sets button states from the empty selections.
		firstSetupComponents();
		setupComponents();
		refreshComponents();

		// The minimum size is taken from the packed preferred size after setup, so the window
		// cannot shrink below its laid-out size; passing null centres it on screen.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);

	}

	//---- methods ----

	private void initMenu() {
		// Handlers read shared state from the Ctx singleton at click time, so they see whatever
		// profile and password are current then.
		final Ctx ctx = Ctx.getInstance();
		// Quit menu item: goes through the same Yes/No confirmation as closing the window.
		konecMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				vetoableAppQuit();
			}
		});
		// The partner directory dialog is created once, stored in Ctx and reused on later opens.
		partneriMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ctx.recipientsD == null) {
					ctx.recipientsD = new RecipientsD();
				}
				ctx.recipientsD.setVisible(true);
			}
		});
		// After the settings dialog closes, the visible window is refreshed: the profile window if
		// it is showing, otherwise the file list here, since the work directory may have changed.
		nastavitMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ctx.cfgD == null) {
					ctx.cfgD = new CfgD();
				}
				ctx.cfgD.setVisible(true);

				if (ctx.profileF != null && ctx.profileF.isVisible()) {
					ctx.profileF.setupComponents();
					ctx.profileF.refreshComponents();
				} else {
					dirModel.reload(); // a new work directory
				}
			}
		});
		// Writes diagnostic details to error.zip in the work directory and logs the target path to
		// the task output before creating it.
		errOutputMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Uses Main.workDirFilename, not the configured work directory used by the file
				// choosers.
				String fn = Main.workDirFilename + File.separator + "error.zip";

				try {

					// out output in main window
					ITaskOutput out = ctx.mainFTaskOutput;
					out.appendln("----");
					out.appendln(i18n("MainF.MSG_out_chybovyVystup"));
					// Prefers the canonical path for display; if resolving it throws IOException,
					// the absolute path is logged instead.
					try {
						out.appendln(i18n("MainF.MSG_out_chybovyVystup_soubor", new File(fn).getCanonicalPath()));
					} catch (IOException e2) {
						log.error(e2.getMessage(), e2);
						out.appendln(i18n("MainF.MSG_out_chybovyVystup_soubor", new File(fn).getAbsolutePath()));
					}

					// Any AppException from creating the archive skips the success message and
					// shows an error naming the same file.
					DetailsFile.create(fn);

					GuiUtils.info(i18n("MainF.MSG_chybovyVystup_ok", fn));
				} catch (AppException ex) {
					GuiUtils.error(i18n("MainF.MSG_chybovyVystup_error", fn), ex);
				}
			}
		});
		// Copies a user-selected CRL file into the application's CRL store and reloads Ctx when a
		// copy took place.
		downloadCRLMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				ITaskOutput out = ctx.mainFTaskOutput;
				out.appendln("----");
				out.appendln(i18n("MainF.MSG_out_aktualizovatCRL"));

				// file chooser
				if (copyCRLFC == null) {
					// Localization is applied before the chooser is built, so the new chooser
					// picks up the localized texts.
					GuiUtils.localizeJFileChooserSelectFiles();
					copyCRLFC = new JFileChooser(ctx.cfg.getWorkDir());
					copyCRLFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
					copyCRLFC.setDialogTitle(i18n("MainF.FC_aktualizovatCRL_title"));
				}
				// Cancelling or closing the chooser ends the action after the header lines are
				// already logged.
				int rc = copyCRLFC.showOpenDialog(MainF.this);
				if (rc != JFileChooser.APPROVE_OPTION) {
					return;
				}
				String fn = copyCRLFC.getSelectedFile().getAbsolutePath();

				out.appendln(i18n("MainF.MSG_out_aktualizovatCRL_soubor", fn));

				// An AppException from the copy shows the invalid-CRL message; a failed reload
				// afterwards gets its own message after the success info was already shown.
				try {
					// A true result means the file was copied and Ctx is reloaded; false shows the
					// other info message and reloads nothing.
					boolean ret = CRL.copy(fn);
					if (ret) {
						GuiUtils.info(i18n("MainF.MSG_aktualizovatCRL_ok"));
						try {
							ctx.reload();
						} catch (AppException ex) {
							GuiUtils.error(i18n("MainF.MSG_aktualizovatCRL_reload_error"), ex);
							return;
						}
					} else {
						GuiUtils.info(i18n("MainF.MSG_aktualizovatCRL_jeAktualni"));
					}
				} catch (AppException ex) {
					GuiUtils.error(i18n("MainF.MSG_aktualizovatCRL_neniValidni"), ex);
					return;
				}

			}
		});
		obsahMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		// Opens the online help page in the system browser.
		onlineMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checks both that the Desktop API exists and that it supports BROWSE, since
				// Desktop.getDesktop alone would throw on platforms without it.
				if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					GuiUtils.error(i18n("MainF.MSG_onlineHelp_error"));
					return;
				}
				Desktop d = Desktop.getDesktop();
				try {
					URL url = new URL("http://www.cert-portal.example/sifrovani.html");
					URI uri = url.toURI();
					d.browse(uri);
				} catch (URISyntaxException ex) {
					GuiUtils.error(ex);
				} catch (IOException ex) {
					GuiUtils.error(ex);
				}
			}
		});
		oAplikaciMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new AboutD().setVisible(true);
			}
		});
		// Imports a certificate from a chosen file into the profile that owns its key.
		importCertMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				ITaskOutput out = ctx.mainFTaskOutput;
				out.appendln("----");
				out.appendln(i18n("MainF.MSG_out_importCert"));

				// file chooser
				if (importCertFC == null) {
					GuiUtils.localizeJFileChooserSelectFiles();
					importCertFC = new JFileChooser(ctx.cfg.getWorkDir());
					importCertFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
					importCertFC.setDialogTitle(i18n("MainF.FC_importCert_title"));
				}
				int ret = importCertFC.showOpenDialog(MainF.this);
				if (ret != JFileChooser.APPROVE_OPTION) {
					return;
				}
				String fn = importCertFC.getSelectedFile().getAbsolutePath();

				out.appendln(i18n("MainF.MSG_out_importCert_soubor", fn));

				// All validation, profile lookup, login and storing happen in
				// importCertificateFromFile, which reports its own errors.
				importCertificateFromFile(fn);
				
			}
		});

		// Asks the server for the issuance protocol of the logged-in profile's key and offers to
		// save the reply as a PDF.
		overitCertifikatOnServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Any Throwable, including network and TLS errors, ends as one generic error
				// dialog.
				try {
				
				ITaskOutput out = ctx.mainFTaskOutput;
				out.appendln("----");
				out.appendln(i18n("MainF.MSG_out_overitCertifikatOnServer"));

				// Requires ctx.profile to be set; the menu item is only enabled after a login
				// whose profile has a sender public key.
				String fingerPrint = computeFingerprint();

				if (fingerPrint == null) {
					return;
				}

				Ctx ctx = Ctx.getInstance();

				// With a fingerprint ABCD…, the body reads SubjectKey=ABCD… followed by the fixed
				// parameters.
				String urlParams = String.format(OVERIT_SUBJECT_KEY_PARAMS, fingerPrint);
				byte[] bytes = readBytesOutOfHttpPost(ctx.cfg.getCertificateDownloadUrl(), urlParams);

				// A 2-byte reply is read as a textual error code such as -1; any other length is
				// treated as the PDF content.
				if (isCertifikatOnServerErrorCode(bytes)) {
					processOveritCertifikatErrorCode(bytes);
				} else {
					selectOutputPdfFileAndSave(bytes);
				}
				
				} catch (Throwable ex) {
					GuiUtils.error(i18n("MainF.MSG_overitCertifikatOnServer_overallError"), ex);
				}
			}


		});
		
		// Downloads the certificate for the logged-in profile's key and imports it through the
		// same path as a file import.
		importCertifikatFromServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {
				
				ITaskOutput out = ctx.mainFTaskOutput;
				out.appendln("----");
				out.appendln(i18n("MainF.MSG_out_importCertifikatFromServer"));

				String fingerPrint = computeFingerprint();

				if (fingerPrint == null) {
					return;
				}

				Ctx ctx = Ctx.getInstance();

				// Same fingerprint as the verify action, sent with the download parameters
				// instead.
				String prijmouturlParams = String.format(PRIJMOUT_SUBJECT_KEY_PARAMS, fingerPrint);
				byte[] certBytes = readBytesOutOfHttpPost(ctx.cfg.getCertificateDownloadUrl(), prijmouturlParams);

				// Error codes for this request are mapped by processPrijmoutCertifikatErrorCode,
				// which knows -3 instead of -4.
				if (isCertifikatOnServerErrorCode(certBytes)) {
					processPrijmoutCertifikatErrorCode(certBytes);
				} else {
					// The reply goes to a fixed name in the temp directory, so it can reuse the
					// file-based import; the file is deleted afterwards.
					String tmpCertFilename = ctx.cfg.getTmpDir() + File.separator + "tmpCertFromServer.cer";
					saveFile(certBytes, tmpCertFilename);
					importCertificateFromFile(tmpCertFilename);
					FileUtils.deleteFileNoCheck(tmpCertFilename);
				}

				} catch (Throwable ex) {
					GuiUtils.error(i18n("MainF.MSG_prijmoutCertifikatOnServer_overallError"), ex);
				}
			}
			
		});
		
		// Imports a PKCS#12 key store into the logged-in profile after re-checking its password.
		importP12MI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// profile login
				if (ctx.passwordD == null) {
					ctx.passwordD = new PasswordD();
				}
				PasswordD pswD = ctx.passwordD;

				// Relies on ctx.profile being set; the Profile menu is disabled in
				// setupComponents, so this runs only once another window has enabled the menu for
				// a logged-in profile.
				pswD.setProfileName(ctx.profile.getName());
				pswD.setVisible(true);
				// A null result means the dialog was cancelled, not an empty password.
				char[] psw = pswD.getResult();
				if (psw == null) {
					GuiUtils.error(i18n("MainF.MSG_importP12_noPassword_error"));
					return;
				}
				// The entered password must match the one stored at login character for character;
				// Arrays.equals also returns false if ctx.password is null.
				if (!Arrays.equals(psw, ctx.password)) {
					// bad password
					GuiUtils.error(i18n("MainF.MSG_importP12_badPassword_error"));
					return;
				}

				try {
					// An existing certificate request or paired certificate needs explicit
					// confirmation because the import may replace it.
					SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
					if (ss == SenderState.REQUEST_GENERATED) {
						Object[] options = {i18n("BT_yes"), i18n("BT_no")};
						// The options array makes index 0 Yes and index 1 No, with No preselected;
						// YES_OPTION is 0, so anything else, including -1 from closing the dialog,
						// cancels.
						int result = JOptionPane.showOptionDialog(
							MainF.this,
							i18n("MainF.MSG_importP12_certRequestExists"),
							i18n("MSG_warning"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]
						);
						if (result != JOptionPane.YES_OPTION) {
							GuiUtils.info(i18n("MainF.MSG_importP12_noImport"));
							return;
						}						
					} else if (ss == SenderState.CERTIFICATE_PAIRED) {
						Object[] options = {i18n("BT_yes"), i18n("BT_no")};
						int result = JOptionPane.showOptionDialog(
							MainF.this,
							i18n("MainF.MSG_importP12_certExists"),
							i18n("MSG_warning"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]
						);
						if (result != JOptionPane.YES_OPTION) {
							GuiUtils.info(i18n("MainF.MSG_importP12_noImport"));
							return;
						}						
					}
				} catch (AppException ex) {
					GuiUtils.error(i18n("MainF.MSG_importP12_stavProfilu_error"), ex);
					return;
				}

				// The import dialog is reused from Ctx; afterwards the profile window is
				// refreshed, which assumes ctx.profileF already exists.
				if (ctx.importPKCS12D == null) {
					ctx.importPKCS12D = new ImportPKCS12D();
				}
				ctx.importPKCS12D.setVisible(true);
				// Not null-checked: ctx.profileF must exist, which holds after a login through
				// this window.
				ctx.profileF.setupComponents();
				ctx.profileF.refreshComponents();

			}
		});
		// Export is only allowed once the profile holds a paired certificate; state lookup errors
		// abort with a message.
		exportCertP12MI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					// Any state other than CERTIFICATE_PAIRED, including a pending request, is
					// refused.
					SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
					if (ss != SenderState.CERTIFICATE_PAIRED) {
						GuiUtils.error(i18n("MainF.MSG_importP12_profileNoCert_error"));
						return;
					}
				} catch (AppException ex) {
					GuiUtils.error(i18n("MainF.MSG_importP12_stavProfilu_error"), ex);
					return;
				}

				if (ctx.exportD == null) {
					ctx.exportD = new ExportD();
				}
				ctx.exportD.setVisible(true);

			}
		});
		// Opens the shared profile dialog in edit mode for the current profile and refreshes the
		// profile window when it closes.
		editProfilMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (ctx.newEditProfileD == null) {
					ctx.newEditProfileD = new NewEditProfileD();
				}
				NewEditProfileD nepD = ctx.newEditProfileD;
				// The same NewEditProfileD instance serves new, edit and renew; the mode must be
				// set before each show.
				nepD.setActionTypeEdit();
				nepD.setVisible(true);
				ctx.profileF.setupComponents();
				ctx.profileF.refreshComponents();

			}
		});
		// Certificate renewal: allowed only for a profile with a paired certificate, then the
		// shared profile dialog runs in renew mode.
		obnovitMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
					if (ss != SenderState.CERTIFICATE_PAIRED) {
						GuiUtils.error(i18n("MainF.MSG_obnovitCert_profileNoCert_error"));
						return;
					}
				} catch (AppException ex) {
					GuiUtils.error(i18n("MainF.MSG_obnovitCert_stavProfilu_error"), ex);
					return;
				}

				if (ctx.newEditProfileD == null) {
					ctx.newEditProfileD = new NewEditProfileD();
				}
				NewEditProfileD nepD = ctx.newEditProfileD;
				// Renew mode is set on the shared dialog; the profile window is refreshed
				// afterwards, assuming it exists.
				nepD.setActionTypeRenew();
				nepD.setVisible(true);
				ctx.profileF.setupComponents();
				ctx.profileF.refreshComponents();

			}
		});
	}

	/**
	 * Imports a certificate file into the profile whose key it matches, then logs into that
	 * profile. The certificate is read and validated against the CA key store and CRLs, and the
	 * profile manager looks up the owning profile by it. The user gives that profile's password,
	 * and after confirmation an existing paired certificate is replaced. The profile is stored
	 * again and this window is swapped for the profile window. Each failing step shows its own
	 * message and returns, leaving Ctx login state untouched.
	 */
	private void importCertificateFromFile(String fn) {

		Ctx ctx = Ctx.getInstance();

		ITaskOutput out = ctx.mainFTaskOutput;
		
		// read certificate
		X509Certificate c = null;
		try {
			c = PKIUtils.readX509Certificate(fn);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_read_error"), ex);
			return;
		}

		// validate certificate
		try {
			// The CRL setting is re-read from the config here so a change made since startup takes
			// effect for this validation; it is also stored in Ctx for later use.
			ctx.useOldCRL = ctx.cfg.getUseOldCRL();
			PKIUtils.validateCertificate(c, ctx.cacertsKS, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_validate_error"), ex);
			return;
		}

		// find certificate in profile manager
		IProfileManager pm = ctx.profileManagerImpl;
		String name = null;
		try {
			// A null name means no stored profile matches this certificate, which is reported
			// separately from a lookup failure.
			name = pm.find(c);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_find_error"), ex);
			return;
		}
		// A certificate not belonging to any local profile cannot be imported.
		if (name == null) {
			// not found
			GuiUtils.error(i18n("MainF.MSG_importCert_find_noProfile"));
			return;
		}
		out.appendln(i18n("MainF.MSG_out_importCert_find_ok", name));

		// profile login
		if (ctx.passwordD == null) {
			ctx.passwordD = new PasswordD();
		}
		PasswordD pswD = ctx.passwordD;

		pswD.setProfileName(name);
		pswD.setVisible(true);
		// Cancelling the password dialog aborts; a wrong password surfaces as a load failure
		// below.
		if (pswD.getResult() == null) {
			GuiUtils.error(i18n("MainF.MSG_importCert_noPassword_error"));
			return;
		}

		char[] psw = pswD.getResult();

		IProfile p = null;
		try {
			// Loading with the entered password is the actual password check; an AppException here
			// aborts the import.
			p = pm.load(name, psw);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_profileLoad_error"), ex);
			return;
		}

		try {
			// Only an already paired certificate asks for confirmation; other states import
			// directly.
			SenderState ss = pm.getSenderState(p);
			if (ss == SenderState.CERTIFICATE_PAIRED) {
				Object[] options = {i18n("BT_yes"), i18n("BT_no")};
				// Options are Yes at index 0 and No at index 1 with No preselected; only index 0
				// equals YES_OPTION, so closing the dialog also cancels.
				int result = JOptionPane.showOptionDialog(
					this,
					i18n("MainF.MSG_importCert_certExists"),
					i18n("MSG_warning"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]
				);
				// Declining leaves the profile unchanged on disk.
				if (result != JOptionPane.YES_OPTION) {
					GuiUtils.info(i18n("MainF.MSG_importCert_noImport"));
					return;
				}
			}
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_stavProfilu_error"), ex);
			return;
		}

		try {
			// Changes only the in-memory profile; it is persisted by store below, so a failure
			// there leaves the stored file as it was before.
			pm.importSenderCert(p, psw, c);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_importDoProfilu_error"), ex);
			return;
		}

		try {
			// Persists the imported certificate under the same password.
			pm.store(p, psw);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_importCert_storeProfilu_error"), ex);
			return;
		}

		// login
		ctx.profile = p;
		// Stores this profile's password as the session password; importP12 later compares against
		// it.
		ctx.password = psw;
		if (ctx.profileF == null) {
			ctx.profileF = new ProfileF();
		}
		// Hides the main window through the Ctx reference to it rather than this.
		ctx.mainF.setVisible(false);
		ctx.profileF.setVisible(true);

		GuiUtils.info(i18n("MainF.MSG_importCert_ok"));
		out.appendln(i18n("MainF.MSG_out_importCert_ok"));
	}

	/**
	 * Asks the user to confirm quitting and calls GUI.cleanup only on Yes; No or closing the
	 * dialog leaves the application running. It serves both the Quit item and the window close
	 * button.
	 */
	public void vetoableAppQuit() {
		Object[] options = {i18n("BT_yes"), i18n("BT_no")};
		int result = JOptionPane.showOptionDialog(
			MainF.this,
			i18n("MainF.MSG_appQuit"),
			"",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			options,
			options[1]
		);
		// With options Yes and No, only index 0 equals YES_OPTION; the dialog close button returns
		// -1.
		if (result == JOptionPane.YES_OPTION) {
			GUI.cleanup();
		}
	}

	/**
	 * Do setup in GUI constructor.
	 */
	private void firstSetupComponents() {
	}

	/**
	 * Do setup everytime window show.
	 */
	public void setupComponents() {
		// Re-attached on every show, since the same menu bar component may be taken over by
		// another window via getAppMenuBar.
		setJMenuBar(jMenuBar1);

		// profil menu
		setEnabledProfileM(false);
		// Runs after the Profile menu is disabled; it updates the renew and export items inside
		// that menu from the current profile's state.
		setupAppMenuBar();

		// seznam souboru
		dirModel.reload();

		// seznam prihlasovacich profilu
		profileModel.reload();

	}

	/**
	 * Do refresh components state everytime data on window is change.
	 */
	public void refreshComponents() {

		// Decrypt and verify buttons follow the type of the selected file entry; -1 means nothing
		// is selected.
		if (dirP.getSelectedIndex() == -1) {
			// no selected dir entry - enable/disable buttons
			desifrovatB.setEnabled(false);
			overitB.setEnabled(false);
		} else {
			// some entry selected - enable button for entry type
			DirEntry dirEntry = dirP.getSelectedValue();
			// A signed file allows only verify, an enveloped file only decrypt, and any other type
			// neither.
			if (dirEntry.getType() == DirEntry.DirEntryType.SIGNED_DATA) {
				// signed data - enable verify button
				desifrovatB.setEnabled(false);
				overitB.setEnabled(true);
			} else if (dirEntry.getType() == DirEntry.DirEntryType.ENVELOPED_DATA) {
				// enveloped data - enable decrypt button
				desifrovatB.setEnabled(true);
				overitB.setEnabled(false);
			} else {
				// unknown entry type
				desifrovatB.setEnabled(false);
				overitB.setEnabled(false);
			}
		}

		// Login is enabled only when a profile is selected, so prihlasitBActionPerformed can read
		// the selection without a null check.
		if (profileP.getSelectedIndex() == -1) {
			prihlasitB.setEnabled(false);
		} else {
			prihlasitB.setEnabled(true);
		}

	}

	/**
	 * Each show rebuilds menus and reloads both lists before the window becomes visible; hiding
	 * does no setup.
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			setupComponents();
			refreshComponents();
		}
		super.setVisible(b);
	}

	/**
	 * Return application menu bar component.
	 * @return Application menu bar component.
	 */
	public JMenuBar getAppMenuBar() {
		// Exposes the shared menu bar; setupComponents sets it back on this frame every time it is
		// shown.
		return jMenuBar1;
	}

	/**
	 * <p>
	 *   Aktualizuje hlavni menu, jestli ma byt zpristupnena moznost <b>Profil/Obnovit certifikat</b>.
	 * </p>
	 */
	public void setupAppMenuBar() {
		// Does nothing without a logged-in profile, so the items keep their previous enabled
		// state.
		final Ctx ctx = Ctx.getInstance();
		if (ctx.profile != null) {
			try {
				SenderState ss = ctx.profileManagerImpl.getSenderState(ctx.profile);
				// Renew and export both need a paired certificate, so they are switched together.
				if (ss == SenderState.CERTIFICATE_PAIRED) {
					obnovitMI.setEnabled(true);
					exportCertP12MI.setEnabled(true);
				} else {
					obnovitMI.setEnabled(false);
					exportCertP12MI.setEnabled(false);
				}
			} catch (AppException e) {
				// A state lookup failure is only logged, leaving both items as they were.
				log.error(e.getMessage(), e);
			}
		}

	}

	/**
	 * Change access to Profile menu.
	 * @param b If true, enable profile menu.
	 */
	public void setEnabledProfileM(boolean b) {
		// Only the Profile menu as a whole is switched; its items keep their own enabled state.
		profilM.setEnabled(b);
	}

	/**
	 * Warns when the paired certificate of a profile is still valid but expires within 20 days.
	 * Example: a notAfter 5 days ahead gives days = 5, so a warning shows with 5. A certificate
	 * already past notAfter, or 30 days out, produces no dialog. Profiles without a paired
	 * certificate are skipped, and lookup errors show an error dialog without stopping the caller.
	 */
	private void checkCertExpirationDate(IProfileManager profileManager, IProfile profile) {
		try {
			SenderState ss = profileManager.getSenderState(profile);
			if (ss == SenderState.CERTIFICATE_PAIRED) {
				X509Certificate c = ProfileUtils.getCertificate(profile);
				Date now = new Date();
				// Only a certificate expiring in the future is counted; an expired one is left to
				// other checks.
				if (c.getNotAfter().after(now)) {
					int days = DateUtils.countDaysBetween(now, c.getNotAfter());
					// The day count comes from DateUtils between now and notAfter; below 20
					// triggers the warning.
					if(days < 20) {
						GuiUtils.warn(this, i18n("MainF.MSG_cert_expiration_warn", days));
					}
				}
			}
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_cert_expiration_error"), ex);
		}
	}

	/**
	 * Load internationalized string by key.
	 * @param key Key.
	 * @return Internationalized string.
	 */
	private static String i18n(String key) {
		// Looks the key up in the bundle held by Ctx, so Ctx must be initialised before any text
		// here is built, including in initComponents.
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	/**
	 * Formats the bundle text with String.format, so the text's placeholders must match the
	 * arguments; e.g. text "File %s" with "a.p7m" gives "File a.p7m".
	 */
	private static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}

	/**
	 * Creates all widgets, fills texts from the resource bundle, and lays them out with
	 * GroupLayout. Profiles sit on the left with a fixed preferred width of 240 pixels, and files
	 * on the right with the action buttons above. The output pane below takes the remaining
	 * height. It also builds the menu bar and packs the frame.
	 */
	private void initComponents() {
		jLabel8 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		souborySP = new javax.swing.JScrollPane();
		profilySP = new javax.swing.JScrollPane();
		jPanel2 = new javax.swing.JPanel();
		desifrovatB = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		overitB = new javax.swing.JButton();
		jLabel6 = new javax.swing.JLabel();
		refreshB = new javax.swing.JButton();
		jLabel9 = new javax.swing.JLabel();
		vybratB = new javax.swing.JButton();
		jPanel3 = new javax.swing.JPanel();
		novyB = new javax.swing.JButton();
		jLabel4 = new javax.swing.JLabel();
		prihlasitB = new javax.swing.JButton();
		jLabel5 = new javax.swing.JLabel();
		vypisSP = new javax.swing.JScrollPane();
		jLabel7 = new javax.swing.JLabel();
		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		konecMI = new javax.swing.JMenuItem();
		profilM = new javax.swing.JMenu();
		obnovitMI = new javax.swing.JMenuItem();
		exportCertP12MI  = new javax.swing.JMenuItem();
		importP12MI = new javax.swing.JMenuItem();
		editProfilMI = new javax.swing.JMenuItem();
		adresarM = new javax.swing.JMenu();
		partneriMI = new javax.swing.JMenuItem();
		jMenu4 = new javax.swing.JMenu();
		importCertMI = new javax.swing.JMenuItem();
		downloadCRLMI = new javax.swing.JMenuItem();
		errOutputMI  = new javax.swing.JMenuItem();
		nastavitMI = new javax.swing.JMenuItem();
		jMenu5 = new javax.swing.JMenu();
		obsahMI = new javax.swing.JMenuItem();
		onlineMI  = new javax.swing.JMenuItem();
		oAplikaciMI = new javax.swing.JMenuItem();
		overitCertifikatOnServer = new javax.swing.JMenuItem();
		importCertifikatFromServer = new javax.swing.JMenuItem();

		jLabel8.setText("jLabel8");

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		jLabel1.setText(i18n("MainF.TX_profily"));

		jLabel2.setText(i18n("MainF.TX_soubory"));

		desifrovatB.setText(i18n("MainF.BT_desifrovat"));
		desifrovatB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				desifrovatBActionPerformed(evt);
			}
		});
		jPanel2.add(desifrovatB);

		jLabel3.setText(" ");
		jPanel2.add(jLabel3);

		overitB.setText(i18n("MainF.BT_overitPodpis"));
		overitB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				overitBActionPerformed(evt);
			}
		});
		jPanel2.add(overitB);

		jLabel6.setText(" ");
		jPanel2.add(jLabel6);

		refreshB.setText(i18n("MainF.BT_nacistSeznam"));
		refreshB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshBActionPerformed(evt);
			}
		});
		jPanel2.add(refreshB);

		jLabel9.setText(" ");
		jPanel2.add(jLabel9);

		vybratB.setText(i18n("MainF.BT_vybrat"));
		vybratB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				vybratBActionPerformed(evt);
			}
		});
		jPanel2.add(vybratB);

		novyB.setText(i18n("MainF.BT_novy"));
		novyB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				novyBActionPerformed(evt);
			}
		});
		jPanel3.add(novyB);

		jLabel4.setText("      ");
		jPanel3.add(jLabel4);

		prihlasitB.setText(i18n("MainF.BT_prihlasit"));
		prihlasitB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				prihlasitBActionPerformed(evt);
			}
		});
		jPanel3.add(prihlasitB);

		jLabel5.setText(i18n("MainF.TX_vypis"));

		jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel7.setText(i18n("MainF.TX_popisPrihlaseni"));

		// Vertical layout fixes both list panes at 323 pixels preferred height; the output pane,
		// at 124 preferred, is the part that grows with the window.
		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(vypisSP)
							.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
									.addComponent(jLabel1)
									.addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(profilySP, javax.swing.GroupLayout.PREFERRED_SIZE, 240, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(57, 57, 57)
								.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
									.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
									.addComponent(souborySP, javax.swing.GroupLayout.Alignment.TRAILING)
									.addComponent(jLabel2)))
							.addComponent(jLabel5)))
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addGap(73, 73, 73)
						.addComponent(jLabel7)))
				.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel7)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(jLabel2))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(profilySP, javax.swing.GroupLayout.PREFERRED_SIZE, 323, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(souborySP, javax.swing.GroupLayout.PREFERRED_SIZE, 323, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(11, 11, 11)
				.addComponent(jLabel5)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(vypisSP, javax.swing.GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE)
				.addContainerGap())
		);

		// Each mnemonic is the first character of a bundle value, so those values must be
		// non-empty or charAt throws.
		jMenu1.setMnemonic(i18n("MainF.MN_akce_mnemonic").charAt(0));
		jMenu1.setText(i18n("MainF.MN_akce"));

		konecMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
		konecMI.setText(i18n("MainF.MI_konec"));
		jMenu1.add(konecMI);

		jMenuBar1.add(jMenu1);

		profilM.setMnemonic(i18n("MainF.MN_profil_mnemonic").charAt(0));
		profilM.setText(i18n("MainF.MN_profil"));

		obnovitMI.setText(i18n("MainF.MI_obnovitCert"));
		profilM.add(obnovitMI);

		exportCertP12MI.setText(i18n("MainF.MI_exportCertP12"));
		profilM.add(exportCertP12MI);

		importP12MI.setText(i18n("MainF.MI_importP12"));
		profilM.add(importP12MI);

		editProfilMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, java.awt.event.InputEvent.CTRL_MASK));
		editProfilMI.setText(i18n("MainF.MI_editProfile"));
		profilM.add(editProfilMI);

		jMenuBar1.add(profilM);

		adresarM.setMnemonic(i18n("MainF.MN_adresar_mnemonic").charAt(0));
		adresarM.setText(i18n("MainF.MN_adresar"));

		partneriMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.event.InputEvent.CTRL_MASK));
		partneriMI.setText(i18n("MainF.MI_adresarPartneru"));
		adresarM.add(partneriMI);

		jMenuBar1.add(adresarM);

		jMenu4.setMnemonic(i18n("MainF.MN_nastroje_mnemonic").charAt(0));
		jMenu4.setText(i18n("MainF.MN_nastroje"));

		// The submenu title uses the import-certificate key, while the file import item below it
		// uses its own key.
		certifikatMenu = new JMenu(i18n("MainF.MI_importCert"));
		importCertMI.setText(i18n("MainF.MI_importCertFromFile"));
		certifikatMenu.add(importCertMI);
		
		jMenu4.add(certifikatMenu);

		downloadCRLMI.setText(i18n("MainF.MI_aktualizovatCrl"));
		jMenu4.add(downloadCRLMI);

		errOutputMI.setText(i18n("MainF.MI_chybovyVystup"));
		jMenu4.add(errOutputMI);

		nastavitMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.CTRL_MASK));
		nastavitMI.setText(i18n("MainF.MI_nastavitApp"));
		jMenu4.add(nastavitMI);

		jMenuBar1.add(jMenu4);

		jMenu5.setMnemonic(i18n("MainF.MN_napoveda_mnemonic").charAt(0));
		jMenu5.setText(i18n("MainF.MN_napoveda"));

		obsahMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
		obsahMI.setText(i18n("MainF.MI_obsah"));
		jMenu5.add(obsahMI);

		onlineMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, java.awt.event.InputEvent.CTRL_MASK));
		onlineMI.setText(i18n("MainF.MI_online"));
		jMenu5.add(onlineMI);

		oAplikaciMI.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
		oAplikaciMI.setText(i18n("MainF.MI_oAplikaci"));
		jMenu5.add(oAplikaciMI);
		
		overitCertifikatOnServer.setText(i18n("MainF.MI_overitCertifikatOnServer"));
		certifikatMenu.add(overitCertifikatOnServer);

		importCertifikatFromServer.setText(i18n("MainF.MI_importCertFromServer"));
		certifikatMenu.add(importCertifikatFromServer);
		
		// The server items start disabled; the false path skips the public key check, so it works
		// before any profile exists.
		setServerCertificateMenuItemsEnabled(false);

		jMenuBar1.add(jMenu5);

		setJMenuBar(jMenuBar1);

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

		// Packing here fixes the preferred size that the constructor later uses as the minimum
		// size.
		pack();
	}

	/**
	 * Enabling is refused when the current profile has no sender public key, since
	 * computeFingerprint needs that key; the items then keep their previous state. Disabling
	 * always applies.
	 */
	public void setServerCertificateMenuItemsEnabled(boolean enabled) {
		
		// Only the enabling path checks the key.
		if (enabled) {
			
			if (!profileHasSenderPublicKey()) {
				return;
			}
			
		}
		
		overitCertifikatOnServer.setEnabled(enabled);
		importCertifikatFromServer.setEnabled(enabled);
	}

	/**
	 * True only when a profile is logged in and has a sender public key.
	 */
	private boolean profileHasSenderPublicKey() {
		
		IProfile profile = Ctx.getInstance().profile;
		
		if (profile == null) {
			return false;
		}
		
		return profile.getSenderPubKey() != null;
	}

	/**
	 * A server reply of exactly 2 bytes is taken as an error code; for example "-1" encodes to 2
	 * bytes, while a certificate or PDF is longer.
	 */
	private boolean isCertifikatOnServerErrorCode(byte[] bytes) {
		return bytes.length == 2;
	}

	/**
	 * Writes the bytes to the file, replacing any existing content, then logs the path to the main
	 * task output. The stream is closed by try-with-resources. If writing throws IOException,
	 * nothing is logged and the exception propagates to the caller.
	 */
	public static void saveFile(byte[] bytes, String filename) throws IOException {
		try (OutputStream os = new FileOutputStream(filename)) {
			os.write(bytes);
		}

		// Static, so the output is taken from Ctx rather than from a window instance.
		Ctx ctx = Ctx.getInstance();
		ITaskOutput out = ctx.mainFTaskOutput;
		out.appendln("----");
		out.appendln(i18n("MainF.MSG_out_fileSaved", filename));
	}
	
	/**
	 * Sends urlParams as the body of an HTTPS POST and returns the whole response body as bytes.
	 * Any status other than 200 throws AppException before the body is read. The input stream is
	 * closed and the connection disconnected in finally on every path.
	 */
	private byte[] readBytesOutOfHttpPost(String url, String urlParams) throws IOException,
			AppException, KeyManagementException, NoSuchAlgorithmException {

		HttpsURLConnection con = null;
		InputStream in = null;

		try {

			con = setupHttpsUrlConnection(url);

			// writeBytes keeps only the low 8 bits of each char, which is enough here because the
			// parameters are already URL-encoded ASCII.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParams);
			wr.flush();
			wr.close();

			// getResponseCode sends the request and waits for the status line.
			int responseCode = con.getResponseCode();
			if (responseCode != 200) {
				throw new AppException(
						i18n("MainF.MSG_httpPost_error", Ctx.getInstance().cfg.getCertificateDownloadUrl(), responseCode));
			}

			in = con.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			// Reads in 1024-byte chunks until read returns -1, collecting everything in memory.
			while (true) {
				int r = in.read(buffer);
				if (r == -1) {
					break;
				}
				os.write(buffer, 0, r);
			}
			in.close();

			// The stream was already closed above; closing again in finally has no effect on a
			// closed stream.
			return os.toByteArray();

		} finally {

			// Close errors in cleanup are ignored so they do not hide the original exception or
			// the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}

			// Disconnecting releases the connection even when reading failed.
			if (con != null) {
				con.disconnect();
			}

		}
	}

	/**
	 * Opens a POST connection that trusts only the trust managers held in Ctx. The cast means a
	 * URL whose scheme is not https fails with ClassCastException.
	 */
	private HttpsURLConnection setupHttpsUrlConnection(String url) throws MalformedURLException,
			IOException, NoSuchAlgorithmException, KeyManagementException, ProtocolException {

		URL obj = new URL(url);
		// The connection is only configured here; nothing is sent until the caller opens the
		// output stream.
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

		// A fresh TLS context per request, so the current trust managers are used each time.
		SSLContext sslContext = SSLContext.getInstance("TLS");

		Ctx ctx = Ctx.getInstance();

		// Null key managers mean no client certificate is offered; null randomness lets the
		// default source be used.
		sslContext.init(null, ctx.trustManagerFactory.getTrustManagers(), null);
		con.setSSLSocketFactory(sslContext.getSocketFactory());

		// POST with output enabled lets the caller write the form body.
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		
		return con;
	}

	/**
	 * Computes the key fingerprint sent to the server as SubjectKey. It re-encodes the profile's
	 * RSA public key as the DER sequence of modulus and public exponent and hashes it with SHA-1.
	 * It returns the 20-byte digest as 40 uppercase hex digits and logs it to the task output. It
	 * requires a logged-in profile with an RSA sender key.
	 */
	private String computeFingerprint() throws IOException, PKCSParsingException {

		Ctx ctx = Ctx.getInstance();
		IProfile profile = ctx.profile;
		// Throws NullPointerException if no profile is logged in; callers are reached only through
		// menu items enabled after login.
		PublicKey publicKey = profile.getSenderPubKey();

		byte[] sha1buf = new byte[20];
		SHA1Digest sha1 = new SHA1Digest();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// DER encoding gives one fixed byte form for the key, so the same key always yields the
		// same fingerprint.
		ASN1OutputStream derStream = ASN1OutputStream.create(byteStream, ASN1Encoding.DER);
		RSAPublicKey rsaKey;

		// The encoded key is parsed as RSA; a non-RSA or malformed key raises InvalidKeyException,
		// which is rethrown as IOException after closing the stream.
		try {
			rsaKey = new RSAPublicKey(publicKey.getEncoded());
		} catch (InvalidKeyException e) {
			derStream.close();
			throw new IOException("Invalid key specification.", e);
		}

		// Only modulus and exponent are encoded, not the algorithm identifier that getEncoded
		// includes, so the hash covers the bare RSA key structure.
		RSAPublicKeyStructure rsaKeyStruct = new RSAPublicKeyStructure(rsaKey.getModulus(),
				rsaKey.getPublicExponent());
		derStream.writeObject(rsaKeyStruct.toASN1Primitive());
		byte[] pubkder = byteStream.toByteArray();
		derStream.close();

		// SHA-1 output is 20 bytes, matching the buffer size allocated above.
		sha1.update(pubkder, 0, pubkder.length);
		sha1.doFinal(sha1buf, 0);

		// The printed fingerprint lets the user compare it with what the server shows.
		String fingerPrint = format(sha1buf);
		ITaskOutput out = ctx.mainFTaskOutput;
		out.appendln("Fingerprint: " + fingerPrint);
		return fingerPrint;
	}

	/**
	 * Converts bytes to uppercase hex, two digits per byte with no separators.
	 */
	private static String format(byte[] arr) {

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {

			// Adding 0x100 forces three hex digits so the first can be dropped: byte 0x0A gives
			// 0x10A, "10a", then "0a", then "0A"; byte 0xFF (-1) is masked to 255, giving "1ff",
			// then "FF".
			sb.append(Integer.toHexString(0x0100 + (arr[i] & 0x00FF)).substring(1).toUpperCase());

		}
		return sb.toString().trim();
	}

	/**
	 * Maps the 2-byte error reply of the protocol request to a message: -1 and -2 have their own
	 * texts, -4 is specific to this request, and any other code gets the general error.
	 */
	private static void processOveritCertifikatErrorCode(byte[] bytes) {
		String errorCodeStr = new String(bytes);

		// new String uses the platform charset, which decodes the ASCII codes unchanged.
		if (errorCodeStr.equals("-1")) {
			GuiUtils.error(i18n("MainF.MSG_certifikatOnServer_certNotFound"));
		} else if (errorCodeStr.equals("-2")) {
			GuiUtils.error(i18n("MainF.MSG_certifikatOnServer_certRevoked"));
		} else if (errorCodeStr.equals("-4")) {
			GuiUtils.error(i18n("MainF.MSG_overitCertifikatOnServer_certAlreadyDownloaded"));
		} else {
			GuiUtils.error(i18n("MainF.MSG_overitCertifikatOnServer_generalError"));
		}
	}

	/**
	 * Maps the 2-byte error reply of the certificate download: -1 and -2 share texts with the
	 * protocol request, -3 is specific to this request, and anything else gets the general
	 * download error.
	 */
	public void processPrijmoutCertifikatErrorCode(byte[] certBytes) {
		String errorCodeStr = new String(certBytes);

		if (errorCodeStr.equals("-1")) {
			GuiUtils.error(i18n("MainF.MSG_certifikatOnServer_certNotFound"));
		} else if (errorCodeStr.equals("-2")) {
			GuiUtils.error(i18n("MainF.MSG_certifikatOnServer_certRevoked"));
		} else if (errorCodeStr.equals("-3")) {
			GuiUtils.error(i18n("MainF.MSG_prijmoutCertifikatOnServer_certNotPublished"));
		} else {
			GuiUtils.error(i18n("MainF.MSG_prijmoutCertifikatOnServer_generalError"));
		}
	}

	/**
	 * Lets the user pick where to save the protocol bytes, defaulting to the profile name plus
	 * .pdf in the work directory. It forces a .pdf extension and asks before overwriting, then
	 * saves. Cancelling any dialog returns without writing.
	 */
	private void selectOutputPdfFileAndSave(byte[] bytes) throws IOException {
		JFileChooser prochazetFC = null;
		
		Ctx ctx = Ctx.getInstance();
		String workDir = ctx.cfg.getWorkDir();
		if (prochazetFC == null) {
			GuiUtils.localizeJFileChooserSelectFiles();
			prochazetFC = new JFileChooser(workDir);
			prochazetFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		prochazetFC.setDialogTitle(i18n("MainF.FC_protocolFile"));
		
		// Requires a logged-in profile for the default name; e.g. profile "alice" suggests
		// alice.pdf in the work directory.
		String defaultPdfFilename = workDir + File.separator + String.format("%s.pdf", ctx.profile.getName());
		prochazetFC.setSelectedFile(new File(defaultPdfFilename));
		// An open dialog is used for choosing the save target, so the preselected name is shown
		// but need not exist yet.
		int ret = prochazetFC.showOpenDialog(MainF.this);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String fn = prochazetFC.getSelectedFile().getAbsolutePath();

		String extensionWithDot = ".pdf";

		// The check ignores case, so "report.PDF" is kept as is while "report" becomes
		// "report.pdf".
		if (!fn.toLowerCase().endsWith(extensionWithDot)) {
			fn = fn + extensionWithDot;
			log.debug("Add filename extension: " + fn);

		}

		if (StringUtils.isNullWhites(fn)) {
			GuiUtils.error(i18n("ExportD.MSG_outFile_empty_error"));
			return;
		}

		log.debug("Filename to save: " + fn);

		// Overwriting an existing file needs a Yes; No or closing the dialog keeps the old file.
		File f = new File(fn);
		if (f.exists()) {
			Object[] options = {i18n("BT_yes"), i18n("BT_no")};
			int result = JOptionPane.showOptionDialog(
				this,
				i18n("MainF.MSG_outFile_exists"),
				i18n("MSG_warning"),
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[1]
			);

			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		// saveFile also logs the saved path to the main output.
		saveFile(bytes, fn);
	}

	/**
	 * Opens the shared profile dialog in new mode; if a profile is logged in when it closes, this
	 * window is swapped for the profile window.
	 */
	private void novyBActionPerformed(java.awt.event.ActionEvent evt) {
		// profile edit dialog
		final Ctx ctx = Ctx.getInstance();

		if (ctx.newEditProfileD == null) {
			ctx.newEditProfileD = new NewEditProfileD();
		}
		NewEditProfileD nepD = ctx.newEditProfileD;
		// Resets the shared dialog to new mode, since edit or renew may have been the last mode
		// used.
		nepD.setActionTypeNew();
		nepD.setVisible(true);

		// set up profile file (logged in)
		if (ctx.profile != null) {
			// ctx.profile being set is taken as the sign of a login, so the profile window is
			// shown.
			if (ctx.profileF == null) {
				ctx.profileF = new ProfileF();
			}
			setVisible(false);
			ctx.profileF.setVisible(true);
		}

	}

	/**
	 * The login button is enabled only with a selection (see refreshComponents), so the selected
	 * entry is not null here.
	 */
	private void prihlasitBActionPerformed(java.awt.event.ActionEvent evt) {
		ProfileEntry profileEntry = profileP.getSelectedValue();
		prihlasit(profileEntry.getName());
	}

	/**
	 * Login.
	 *
	 * @param name Profile name to log in.
	 */
	public void prihlasit(String name) {
		// profile login
		final Ctx ctx = Ctx.getInstance();

		// The password dialog is shared through Ctx with every other login prompt.
		if (ctx.passwordD == null) {
			ctx.passwordD = new PasswordD();
		}
		PasswordD pswD = ctx.passwordD;
		pswD.setProfileName(name);
		pswD.setVisible(true);

		// A cancelled dialog returns null, and then nothing changes.
		if (pswD.getResult() != null) {
			// The password is stored before the profile loads; the catch below clears it again if
			// loading fails.
			ctx.password = pswD.getResult();

			try {

				// load profile
				ctx.profile = ctx.profileManagerImpl.load(name, ctx.password);

				// The expiry warning appears before the profile window opens.
				checkCertExpirationDate(ctx.profileManagerImpl, ctx.profile);

				// profileF
				if (ctx.profileF == null) {
					ctx.profileF = new ProfileF();
				}
				setVisible(false);
				ctx.profileF.setVisible(true);
				
				// Called after ctx.profile is set, so the key check in
				// setServerCertificateMenuItemsEnabled sees the new profile.
				setServerCertificateMenuItemsEnabled(true);

			} catch (AppException e) {
				// A failed load leaves no partial login behind.
				ctx.profile = null;
				ctx.password = null;
				GuiUtils.error(i18n("MainF.MSG_prihlasit_error"), e);
			}
		}
	}

	/**
	 * Decrypts the selected entry; the button is only enabled for an enveloped entry, so a
	 * selection exists.
	 */
	private void desifrovatBActionPerformed(java.awt.event.ActionEvent evt) {
		DirEntry dirEntry = dirP.getSelectedValue();
		// Entry names are relative to the configured work directory.
		String fn = new File(Ctx.getInstance().cfg.getWorkDir(), dirEntry.getName()).getAbsolutePath();
		desifrovat(fn);
	}

	/**
	 * Decrypt file by file name.
	 * @param fn File name of encrypted file.
	 */
	public void desifrovat(String fn) {

		// Runs the decryption and always writes the decrypt result message to the result file,
		// whether decryption succeeded, returned early or threw. Ctx.decryptMsg starts as a
		// generic error text. When decryption stops after the recipient list was read, that list
		// replaces it; on success the list is cleared, so decryptMsg keeps the text set by the
		// decrypt dialog.
		try {
			Ctx ctx = Ctx.getInstance();
			// Default text for the case where no later step sets a message.
			ctx.decryptMsg = "NEIDENTIFIKOVATELNA CHYBA";

			desifrovat_noTry(fn);

			// Still non-null only when desifrovat_noTry returned before its last line.
			if (ctx.decryptErrorMsgNoRecipientProfile != null) {
				ctx.decryptMsg = ctx.decryptErrorMsgNoRecipientProfile;
			}
		} finally {
			// write result to outfile
			try {
				// Write failures are only logged, so the result file may be missing without any
				// dialog.
				IOUtils.writeStringToFile(Constants.getDECRYPT_RESULT_FILENAME(), Crypto.getDecryptResultMessage());
			} catch (Exception ex2) {
				log.error(ex2.getMessage(), ex2);
			}
		}
	}

	/**
	 * Decrypt file by filename.
	 * @param fn Filename of file to decrypt.
	 */
	private void desifrovat_noTry(String fn) {
		// Decrypts a file in steps and stops with an error dialog at the first failure. It first
		// rejects the old file format. It reads the recipient list and finds the local profile for
		// one of the recipients, then gets a password, from the preset Ctx values or from the
		// dialog. It loads the profile and decrypts on a background task. Only on success does it
		// log in temporarily to show the decrypt dialog and reload the file list.
		final Ctx ctx = Ctx.getInstance();
		IProfileManager pm = ctx.profileManagerImpl;
		String name = null;

		ITaskOutput out = ctx.mainFTaskOutput;
		out.appendln("----");
		out.appendln(i18n("MainF.MSG_out_desifrovat"));

		// ctx.filename is shared with the dialogs and cleared at the end of a successful run.
		ctx.filename = fn;
		log.debug("File for decrypt: " + fn);
		out.appendln(i18n("MainF.MSG_out_desifrovat_soubor", fn));

		// file format examine
		try {
			// Files in the older format are refused before any parsing.
			if (JCryptaUtils.isFormatCrypta13(fn)) {
				GuiUtils.error(i18n("MainF.MSG_desifrovat_fileBadVersion_error"));
				return;
			}
		} catch (IOException ex) {
			GuiUtils.error(i18n("MainF.MSG_desifrovat_fileNotOpen_error"), ex);
			return;
		}

		// find profile by recipient
		InputStream in = null;
		// Two passes over the file: one to read the recipient list for the log and the fallback
		// message, and one to find the matching profile.
		try {
			InputStream recipientInfosIs = new BufferedInputStream(new FileInputStream(fn));
			in = recipientInfosIs; // closed in finally if reading it fails
			// Parsing consumes the stream, so the profile lookup below opens the file again from
			// the start.
			EnvelopedDataStream envelopedData = PKCS7.getEnvelopedDataOutOfStream(recipientInfosIs);
			// Kept in Ctx so desifrovat and the error dialogs can show which recipients the file
			// was meant for.
			ctx.decryptErrorMsgNoRecipientProfile = PKCS7.getRecipientsInfo(envelopedData.getRecipientInfos());
			out.appendln(ctx.decryptErrorMsgNoRecipientProfile);
			// Closed explicitly before the second stream replaces it in in.
			recipientInfosIs.close();

			in = new BufferedInputStream(new FileInputStream(fn));
			// Returns the name of the local profile that matches a recipient; failures are
			// AppException or CMSParsingException, both reported as bad format or no profile.
			name = ctx.pkcs7Impl.decryptFindProfileByRecipient(in, pm);
			out.appendln(i18n("MainF.MSG_out_desifrovat_profile", name));
		} catch (IOException ex) {
			GuiUtils.error(i18n("MainF.MSG_desifrovat_fileNotOpen_error"), ex);
			return;
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_desifrovat_badFormatNoProfile_error"), ex);
			return;
		} catch (CMSParsingException ex) {
			GuiUtils.error(i18n("MainF.MSG_desifrovat_badFormatNoProfile_error"), ex);
			return;
		} finally {
			// Closes whichever stream in refers to; a close failure is logged and also ends the
			// method.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
				log.error(e2);
				return;
			}
		}

		// login to this profile
		char[] psw = null;

		// use the preset password when it belongs to this profile, otherwise ask
		if (StringUtils.isNullWhites(ctx.decryptProfileName) || !ctx.decryptProfileName.equals(name)) {

			// profile login
			if (ctx.passwordD == null) {
				ctx.passwordD = new PasswordD();
			}
			PasswordD pswD = ctx.passwordD;

			pswD.setProfileName(name);
			pswD.setVisible(true);

			// Cancelling clears any preset profile name, so the next run will prompt.
			if (pswD.getResult() == null) {
				GuiUtils.error(i18n("MainF.MSG_desifrovat_noPassword_error"));
				// Clearing the preset makes later decryptions prompt instead of reusing a
				// password.
				ctx.decryptProfileName = null;
				return;
			}

			psw = pswD.getResult();

		} else {
			// Preset credentials are used only when their profile name equals the one found for
			// this file; e.g. preset "alice" with a file for "bob" still prompts.
			psw = ctx.decryptPassword;
		}

		IProfile p = null;
		try {
			// Loading is the password check; failure also drops the preset profile name.
			p = pm.load(name, psw);
		} catch (AppException ex) {
			GuiUtils.error(i18n("MainF.MSG_desifrovat_profileLoad_error"), ex);
			ctx.decryptProfileName = null;
			return;
		}

		// Warns about an expiring certificate of the decrypting profile before the work starts.
		checkCertExpirationDate(pm, p);

		// Refreshed from the config so the decryption uses the current CRL setting.
		ctx.useOldCRL = ctx.cfg.getUseOldCRL();

		// Final copies so the anonymous task can read them.
		final IProfile fprofile = p;
		final char[] fpsw = psw;
		final String ffn = fn;

		// Decryption runs in the task's new-thread method; failures are reported there and
		// recorded with setError for the check after execute.
		BgTask bt = new BgTask(MainF.this, i18n("MainF.MSG_desifrovat_bgtask")) {

			@Override
			protected void doInNewThread() throws Throwable {
				// Uses the same Ctx singleton, so decrypt results written to Ctx are visible to
				// the dialog shown afterwards.
				final Ctx ctx = Ctx.getInstance();

				InputStream in = null;
				// Each decryption opens a fresh stream, as the earlier ones were consumed and
				// closed.
				try {
					in = new BufferedInputStream(new FileInputStream(ffn));
					ctx.pkcs7Impl.decrypt(in, fprofile, fpsw);
				} catch (IOException ex) {
					GuiUtils.error(i18n("MainF.MSG_desifrovat_bgtask_fileNotOpen_error"), ex);
					setError(ex);
					return;
				} catch (Throwable ex) {
					// The recipient list is appended to the message; emptyOnNull gives an empty
					// string when it is missing.
					String message = StringUtils.emptyOnNull(ctx.decryptErrorMsgNoRecipientProfile);
					// An AppException with type 1 set selects the no-CRL message key; every other
					// failure gets the general decrypt message.
					if (ex instanceof AppException && ((AppException) ex).isTypeSet(1)) {
						GuiUtils.error(i18n("MainF.MSG_desifrovat_bgtask_noCrl_error", message), ex);
					} else {
						GuiUtils.error(i18n("MainF.MSG_desifrovat_bgtask_error", message), ex);
					}
					// The recorded error makes the caller skip the result dialog.
					setError(ex);
					return;
				} finally {
					// A close failure also marks the task as failed, even after a successful
					// decrypt.
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e2) {
						log.error(e2);
						setError(e2);
					}
				}
			}

			// Nothing to do on the event thread after the task.
			@Override
			protected void doInEDTSync() throws Throwable {
			}
		};
		// The error flag is read right after execute; the success branch runs only when the task
		// recorded no error through setError.
		bt.execute();

		// On failure, ctx.decryptErrorMsgNoRecipientProfile stays set, and desifrovat then uses it
		// as the result message.
		if (bt.isError()) {
			return;
		}

		// only in success - decrypt
		{
			// login
			ctx.profile = p;
			// The profile and password are set only while the decrypt dialog is open, then cleared
			// below, so decrypting does not leave a login behind.
			ctx.password = psw;
			if (ctx.decryptD == null) {
				ctx.decryptD = new DecryptD();
			}
			DecryptD dd = ctx.decryptD;
			// The dialog reads the logged-in profile from Ctx, which is why the login happens just
			// before it.
			dd.setVisible(true);

			// logout
			ctx.profile = null;
			// Logs out whatever login existed, including one made before this decryption.
			ctx.password = null;
		}

		// Shared decrypt state is cleared only on success; early returns leave it as it was.
		ctx.encryptedData = null;
		ctx.signedData = null;
		ctx.filename = null;

		// Reloaded because decrypting may have written new files into the work directory.
		dirModel.reload();
		refreshComponents();

		ctx.decryptErrorMsgNoRecipientProfile = null; // ctx.decryptMsg set by DecryptD stays

	}

	/**
	 * Verifies the selected entry; the button is enabled only for signed entries.
	 */
	private void overitBActionPerformed(java.awt.event.ActionEvent evt) {
		DirEntry dirEntry = dirP.getSelectedValue();
		// Resolved against the work directory like decrypt.
		String fn = new File(Ctx.getInstance().cfg.getWorkDir(), dirEntry.getName()).getAbsolutePath();
		overit(fn);
	}

	/**
	 * Verify by file name.
	 * @param fn File name.
	 */
	public void overit(String fn) {
		// verify digital signature
		final Ctx ctx = Ctx.getInstance();
		// Checks the file format, then opens the verify dialog, which reads the file from
		// ctx.filename. Afterwards it clears the shared state and reloads the file list.
		ITaskOutput out = ctx.mainFTaskOutput;
		out.appendln("----");
		out.appendln(i18n("MainF.MSG_out_overitPodpis"));

		// The dialog reads the file from Ctx, so this must be set before it is shown.
		ctx.filename = fn;
		log.debug("File for verify: " + fn);
		out.appendln(i18n("MainF.MSG_out_overitPodpis_soubor", fn));

		// file format examine
		try {
			// Files in the older format are refused with a version error; an unreadable file gets
			// its own message.
			if (JCryptaUtils.isFormatCrypta13(fn)) {
				GuiUtils.error(i18n("MainF.MSG_overitPodpis_fileBadVersion_error"));
				return;
			}
		} catch (IOException e) {
			GuiUtils.error(i18n("MainF.MSG_overitPodpis_fileNotOpen_error"), e);
			return;
		}

		// modal
		if (ctx.verifyD == null) {
			ctx.verifyD = new VerifyD();
		}
		VerifyD vd = ctx.verifyD;
		// The shared state below is cleared once the dialog returns.
		vd.setVisible(true);

		// Clearing signed data and file name makes the next verify start clean.
		ctx.signedData = null;
		ctx.filename = null;

		// Reloaded because verifying may have written files into the work directory.
		dirModel.reload();
		refreshComponents();

	}

	/**
	 * Rereads the work directory listing; button states are not refreshed here.
	 */
	private void refreshBActionPerformed(java.awt.event.ActionEvent evt) {
		dirModel.reload();
	}

	/**
	 * Lets the user pick any file and routes it by extension. Signed-data extensions go to verify;
	 * enveloped-data and unknown extensions go to decrypt.
	 */
	private void vybratBActionPerformed(java.awt.event.ActionEvent evt) {
		// vybrat file to decrypt
		if (vybratFC == null) {

			// Localization runs before the chooser is created, which happens once.
			GuiUtils.localizeJFileChooserSelectFiles();

			// Starts in the work directory at creation time only; later changes to the work
			// directory are not applied to the kept chooser.
			vybratFC = new JFileChooser(Ctx.getInstance().cfg.getWorkDir());
			vybratFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
			vybratFC.setDialogTitle(i18n("MainF.FC_fileForDecryptOrVerify_title"));
			vybratFC.setAcceptAllFileFilterUsed(true);
			// Adds a filter for signed and enveloped extensions while keeping the accept-all
			// filter.
			FileFilter ff = new FileNameExtensionFilter(ConstantsI18n.EXT_FILTER_DESCR_PKCS7_ALL, getCmsFileExtensions());
			vybratFC.addChoosableFileFilter(ff);
		}
		// Files outside the work directory can be chosen, since verify and decrypt take absolute
		// paths.
		int ret = vybratFC.showOpenDialog(MainF.this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			// The absolute path goes to overit for signed-data extensions and to desifrovat
			// otherwise, since any other file is treated as an attempt to decrypt.
			String fn = vybratFC.getSelectedFile().getAbsolutePath();

			// decide: decrypt file or verify signature?
			if (SignEncryptD.hasSignedDataFileExtension(fn)) {
				// verify signature
				overit(fn);
			} else if (SignEncryptD.hasEnvelopedDataFileExtension(fn)) {
				// decrypt
				desifrovat(fn);
			} else {
				// unknown extension - try to decrypt
				desifrovat(fn);

			}
		}
	}

	/**
	 * Builds the chooser filter's extension list: "p7s" first, then the enveloped-data extensions
	 * without dots. For example, two enveloped extensions yield an array of three.
	 */
	private static String[] getCmsFileExtensions() {
		String[] envelopedDataFileExtensions = SignEncryptD.getEnvelopedDataFileExtensionsNoDot();
		String[] result = new String[envelopedDataFileExtensions.length + 1];
		// Index 0 is reserved for the signed-data extension, and the copy starts at index 1.
		result[0] = "p7s";
		System.arraycopy(envelopedDataFileExtensions, 0, result, 1, envelopedDataFileExtensions.length);

		return result;
	}

	/**
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {

		// The window is built and shown on the Swing event thread.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainF f = new MainF();
				// This extra listener ends the JVM on window close, in addition to the quit
				// confirmation registered in the constructor.
				f.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				f.setVisible(true);

			}
		});
	}

}
