/*
 * Starts and shuts down the Swing client. init checks for at most one command-line file, then
 * queues on the event thread, in order, look-and-feel setup, creation of the main window stored in
 * Ctx.mainF, and decryption of an encrypted file in that window. cleanup hides and disposes each
 * dialog registered in Ctx, runs Main.cleanup, disposes the main window and exits the JVM.
 */
package cz.i.jcrypta.gui;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.gui.crypto.SignEncryptD;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hlavni trida GUI klienta.
 */
public class GUI {	
	
	private static final Log log = LogFactory.getLog(GUI.class);
	
	/**
	 * Inicializuje GUI klienta.
	 */
	public static void init(String[] args) {
		// komandy z prikazove radky
		String efn = null;
		String dfn = null;
		// No arguments means no file to open; more than one is rejected with an error and the GUI
		// is not started.
		if (args == null || args.length == 0); // nic
		else if (args.length > 1) {
			GuiUtils.error(i18n("GUI.MSG_args_error"));
			return;
		}
		else { // nastavime soubor, ktery se rovnou otevira			
			String fn = args[0];
			// A single argument must name an existing file, and its extension picks the action:
			// enveloped-data files are decrypted, .dti (any case) becomes the data file, anything
			// else is rejected.
			if (! new File(fn).exists()) {
				GuiUtils.error(i18n("GUI.MSG_fileNotExists_error", fn));
				return;
			}
			else if (SignEncryptD.hasEnvelopedDataFileExtension(fn))
				efn = fn;
			else if (fn.toLowerCase().endsWith(".dti"))
				dfn = fn;
			else {
				GuiUtils.error(i18n("GUI.MSG_unknownExt_error", fn));
				return;
			}
		}
		
		// GUI
		boolean quick = true;
		// rychle spusteni
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (Exception e) {
					// co muzeme delat
					GuiUtils.error(i18n("GUI.MSG_init_error"), e);
				}
				JFrame.setDefaultLookAndFeelDecorated(true);
			}
		});
				
		EventQueue.invokeLater(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
		});
		log.info("GUI initialized.");
		
		// Queued after createAndShowGUI, and the event queue runs tasks in order, so Ctx.mainF is
		// already set when desifrovat runs.
		if (efn != null) {
			final String fefn = efn;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					Ctx.getInstance().mainF.desifrovat(fefn);
				}
			});
		}
		else if (dfn != null) {
			// Stored as an absolute path directly on the calling thread, without waiting for the
			// window.
			File f = new File(dfn).getAbsoluteFile();
			Ctx.getInstance().dataFile = f;
		}
	}
	
	/**
	 * Ukonci GUI klienta.
	 */
	public static void cleanup() {
		Ctx ctx = Ctx.getInstance();
		JFrame mf = ctx.mainF;
		
		if (ctx.passwordD != null) { 
			ctx.passwordD.setVisible(false);
			ctx.passwordD.dispose();
		}
		if (ctx.profileF != null) {
			ctx.profileF.setVisible(false);
			ctx.profileF.dispose();
		}
		if (ctx.newEditProfileD != null) {
			ctx.newEditProfileD.setVisible(false);
			ctx.newEditProfileD.dispose();
		}
		if (ctx.newRequestD != null) {
			ctx.newRequestD.setVisible(false);
			ctx.newRequestD.dispose();
		}
		if (ctx.viewD != null) {
			ctx.viewD.setVisible(false);
			ctx.viewD.dispose();
		}
		if (ctx.importPKCS12D != null) {
			ctx.importPKCS12D.setVisible(false);
			ctx.importPKCS12D.dispose();
		}
		if (ctx.exportD != null) {
			ctx.exportD.setVisible(false);
			ctx.exportD.dispose();
		}
		if (ctx.recipientsD != null) {
			ctx.recipientsD.setVisible(false);
			ctx.recipientsD.dispose();
		}
		if (ctx.newRecipientD != null) {
			ctx.newRecipientD.setVisible(false);
			ctx.newRecipientD.dispose();
		}
		if (ctx.cfgD != null) {
			ctx.cfgD.setVisible(false);
			ctx.cfgD.dispose();
		}
		if (ctx.cfgProxyD != null) {
			ctx.cfgProxyD.setVisible(false);
			ctx.cfgProxyD.dispose();
		}
		if (ctx.decryptD != null) {
			ctx.decryptD.setVisible(false);
			ctx.decryptD.dispose();
		}
		if (ctx.verifyD != null) {
			ctx.verifyD.setVisible(false);
			ctx.verifyD.dispose();
		}
		if (ctx.signEncryptD != null) {
			ctx.signEncryptD.setVisible(false);
			ctx.signEncryptD.dispose();
		}
		if (ctx.signD != null) {
			ctx.signD.setVisible(false);
			ctx.signD.dispose();
		}
		
		// clean up
		try {
			Main.cleanup();
		}
		catch (Throwable ex) {
			GuiUtils.error(i18n("GUI.MSG_cleanup_error"), ex);
		}
		
		// definitivni smazani
		mf.setVisible(false);
		mf.dispose();
		System.exit(0);
	}
	
	private static void createAndShowGUI() {
		Ctx ctx = Ctx.getInstance();
		// The window is registered as the parent for GuiUtils messages before it is shown.
		GuiUtils.localizeJFileChooserControls();
		ctx.mainF = new MainF();		
		GuiUtils.setParentWindowForMessages(ctx.mainF);
		ctx.mainF.setVisible(true);
	}
	
	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}
	/**
	 * Fills the localized pattern with String.format, e.g. a file name; a call with only a key
	 * resolves to the one-argument overload above.
	 */
	private static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}
}
