package cz.i.jcrypta.gui;

import cz.i.jcrypta.Ctx;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Třída pro zobrazování chybových a jiných hlášek v GUI aplikaci.  <br>
 * Práce s thready je transparentní, lze ji volat i z GUI threadu, i z neGUI; z neGUI vlákna
 *  volající vlákno čeká, dokud se dialog nezavře.
 */
public class GuiUtils {

	private static final Log log = LogFactory.getLog(GuiUtils.class);
	
	private static String i18n(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key. On the
		// dispatch thread it propagates to the caller; from other threads it is swallowed by the
		// invokeAndWait catch.
		return Ctx.getInstance().resourceBundle.getString(key);
	}
	
	/**
	 * Hlavní okno, ke kterému se přivazují GUI hlášky, pokud není specifikován parent jinak
	 */
	private static Window messageParentWindow = null;
	/**
	 * Nastavení hlavního okna, ke kterému se přivazují GUI hlášky, pokud není specifikován parent jinak
	 **/
	public static void setParentWindowForMessages(Window frame) { messageParentWindow = frame; }
	
	/**
	 * Zobrazí GUI infodialog bez konkrétního parent okna (parent je implicitní z GuiUtils.setParentWindowForMessages).
	 */
	public static void info(String msg)
	{ info(null,msg); }

	/**
	 * Zobrazí GUI infodialog nezávisle na tom, jaké vlákno tuto metodu zavolalo. Pokud je volána z 
	 * neGUI vlákna, tak čeká, dokud se GUI infodialog nezavře.
	 * Pokud je info message null, bere se text z i18n.
	 * Pokud není k dispozici žádné parent okno, hláška se jen zaloguje.
	 */
	public static void info(final Window localParent, String msg)
	{
		// The parameter is not final, so the anonymous Runnable gets this final copy instead.
		final String msgholder = msg;
		Runnable r = new Runnable(){
			public void run()
			{
				String msgN = msgholder;
				// The parent is picked when run executes, not when info is called. An explicit
				// localParent wins over the shared messageParentWindow.
				Window wtmp = messageParentWindow;
				if (localParent != null) wtmp = localParent;
				
				if (msgN == null) msgN = i18n("GuiUtils.MSG_info");

				// The message is logged and echoed to stdout before the parent check, so it is
				// recorded even when no dialog is shown.
				log.info(msgN);
				System.out.println(msgN);
				// With neither localParent nor messageParentWindow set, the message is only logged
				// and printed.
				if (wtmp == null) return;
				JOptionPane.showMessageDialog(wtmp, msgN, i18n("GuiUtils.WT_info"), JOptionPane.INFORMATION_MESSAGE);
			}
		};
		// Calling invokeAndWait on the event dispatch thread throws an Error, so on that thread
		// the runnable runs directly. The modal dialog still blocks until it is closed.
		if (EventQueue.isDispatchThread()) r.run();		// odblokuji se po skončení dialogu
		else {
			try { 
				// This blocks the calling thread until the dialog is closed. Interruption, or an
				// exception thrown inside run (for example a missing i18n key), is only logged and
				// printed here and never reaches the caller.
				EventQueue.invokeAndWait(r);
			} catch (Exception e) { log.error(e); e.printStackTrace(); }
		}
	}
	/**
	 * Zobrazí GUI warndialog bez konkrétního parent okna (parent je implicitní z GuiUtils.setParentWindowForMessages).
	 */
	public static void warn(String msg)
	{ warn(null, msg); }

	/**
	 * Same threading and parent rules as info, but logged at warn level and echoed to stderr.
	 */
	public static void warn(final Window localParent, String msg)
	{
		final String msgholder = msg;
		Runnable r = new Runnable(){
			public void run()
			{
				String msgN = msgholder;
				Window wtmp = messageParentWindow;
				if (localParent != null) wtmp = localParent;
				if (msgN == null) msgN = i18n("GuiUtils.MSG_warning");
				
				log.warn(msgN);
				System.err.println(msgN);
				if (wtmp == null) return;
				JOptionPane.showMessageDialog(wtmp, msgN,
														i18n("GuiUtils.WT_warning"),
												JOptionPane.WARNING_MESSAGE);
			}
		};
		// Runs directly on the dispatch thread for the same reason as in info; other threads wait
		// until the dialog closes.
		if (EventQueue.isDispatchThread()) r.run();		// odblokuji se po skončení dialogu
		else {
			try { 
				EventQueue.invokeAndWait(r);
			} catch (Exception e) { log.error(e); e.printStackTrace(); }
		}
	}
	/**
	 * Zobrazí GUI errdialog bez konkrétního parent okna (parent je implicitní z GuiUtils.setParentWindowForMessages).
	 */
	public static void error(Throwable ex)
	{ error(null, null, ex); }
	public static void error(String msg)
	{ error(null, msg, null); }
	public static void error(String msg, Throwable ex)
	{ error(null, msg, ex); }
	public static void error(Window localParent, Throwable ex)
	{ error(localParent, null, ex);	}
	public static void error(Window localParent, String msg)
	{ error(localParent, msg, null); }
	
	/**
	 * Zobrazí GUI errordialog nezávisle na tom, jaké vlákno tuto metodu zavolalo. Pokud je volána z 
	 * neGUI vlákna, tak čeká, dokud se GUI dialog nezavře.
	 * Pokud je message null, bere se text z i18n.
	 * Je-li zadána výjimka, dialog nabízí zobrazení jejích detailů.
	 */
	public static void error(final Window localParent, String msg, final Throwable ex)
	{
		final String msgholder = msg;
		
		Runnable r = new Runnable() {
			public void run()
			{
				String msgN = msgholder;
				Window wtmp = messageParentWindow;
				if (localParent != null) wtmp = localParent;
				if (msgN == null) msgN = i18n("GuiUtils.MSG_error");
				
				// Without an exception only the text is logged. With one, the stack trace goes
				// both to the log and to stderr.
				if (ex == null) { 
					log.error(msgN);
					System.err.println(msgN);
				} else {
					log.error(msgN, ex);
					System.err.println(msgN);
					ex.printStackTrace();
				}
				if (wtmp == null) return;
				
				Object[] options;
				// With no exception there is a single button, so the returned index can never be 1
				// and the detail dialog is unreachable.
				if (ex == null) options = new Object[] {"   OK   "};
				else options = new Object[] {"OK", i18n("GuiUtils.BT_error_detail")};
				
				// ukazu nejdriv dialog s chybovou hláskou a podle potřeby druhý s detailem
				int retVal = JOptionPane.showOptionDialog(wtmp, msgN, 
										i18n("GuiUtils.WT_error"),
										JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
										null,
										options, options[0]);
				// showOptionDialog returns the index into options, so 1 means the detail button.
				// Closing the dialog returns -1 and shows nothing more.
				if (retVal == 1) {
					ErrorMessageD dlg = new ErrorMessageD(wtmp, msgN, ex);
					dlg.setVisible(true);
					dlg = null;
				}
			}
		};
		// Same thread split as in info and warn.
		if (java.awt.EventQueue.isDispatchThread()) r.run();		// odblokuji se po skončení dialogu
		else {
			try { 
				EventQueue.invokeAndWait(r);
			} catch (Exception e) { log.error(e); e.printStackTrace(); }
		}			
	}
	
	/**
	 * Listener, který při stisku klávesy ESC skryje dané okno.
	 */
	private static class ESCKeyListener implements KeyListener
	{
		private Window w = null;
		/**
		 * The listener keeps the window and hides it on ESC. It does not dispose it, so the window
		 * can be shown again.
		 */
		public ESCKeyListener(Window w) { this.w = w; }

		public void keyTyped(KeyEvent e) {	}
		public void keyReleased(KeyEvent e) {	}
		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				w.setVisible(false);
		}
	}
	
	

	/**
	 * Umožní zavřít (skrýt) okno stiskem ESC v kterékoli jeho komponentě.
	 */
	public static void addESCButtonEvent(Window w)
	{ registerAllKeysListener(w, new ESCKeyListener(w)); }
	
	/**
	 * Recursively (i.e. all child containers are treated) registers key listener on every java component.
	 */
	private static void registerAllKeysListener(Container cont, KeyListener keyListener)
	{
		// An exception part way through is only logged, leaving the components handled so far
		// registered and the rest not.
		try {
			Class containerClass = java.awt.Container.class;
			Component[] comps = cont.getComponents();
			// Only components present at this moment are covered. Components added later get no
			// listener, and cont itself is not registered, so ESC works only while focus is in a
			// descendant.
			for (int i = 0; i < comps.length; i++) {
				// Containers are first walked recursively and then also get the listener
				// themselves, so every nested level reacts to ESC.
				if (containerClass.isAssignableFrom(comps[i].getClass())) {
					Container containerComponent = (Container)comps[i];
					registerAllKeysListener(containerComponent, keyListener);
				}
				// One listener instance is shared by all components. Calling this again on the
				// same window adds it a second time.
				comps[i].addKeyListener(keyListener);
			}
		} catch (Exception e) { log.error(e); e.printStackTrace(); }
	}

	
	
	/**
	 * Locale overrides for czech language - upraví pomocí UIManager texty
	 * JFileChooser dialogů, pouze pokud je nastaveno české locale.
	 */
	public static void localizeJFileChooserSelectFiles() { if (isLocaleCZ()) localizeJFileChooserSelectFilesCZ(); }
	/**
	 * Each wrapper is a no-op unless the Czech locale is set. The CZ variants write global
	 * UIManager defaults, which only JFileChooser instances created afterwards pick up.
	 */
	public static void localizeJFileChooserOpenFiles() { if (isLocaleCZ()) localizeJFileChooserOpenFilesCZ(); }
	public static void localizeJFileChooserSelectDirs() { if (isLocaleCZ()) localizeJFileChooserSelectDirsCZ(); }
	public static void localizeJFileChooserOpenDirs() { if (isLocaleCZ()) localizeJFileChooserOpenDirsCZ(); }
	public static void localizeJFileChooserSelectFilesAndDirs() { if (isLocaleCZ()) localizeJFileChooserSelectFilesAndDirsCZ(); }
	public static void localizeJFileChooserOpenFilesAndDirs() { if (isLocaleCZ()) localizeJFileChooserOpenFilesAndDirsCZ(); }
	public static void localizeJFileChooserControls() { if (isLocaleCZ()) localizeJFileChooserControlsCZ(); }
	
	private static boolean isLocaleCZ() { return Ctx.getInstance().isLocaleCZ(); }
	
	/**
	 * Loaded on first use and kept for the life of the process, so the default locale at that
	 * first load decides which bundle is used.
	 */
	private static java.util.ResourceBundle fileChooserLabelsResCZ = null;
	private static final String RESOURCE_BUNDLE_JFileChooserResCZ = "cz.i.jcrypta.gui.JFileChooserResCZ";
	
	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro výběr souborů.
	 */
	public static void localizeJFileChooserSelectFilesCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_SELECTTITLE"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT_TIP"));

		// The open button and title keys are shared with the other select/open variants, so
		// whichever variant ran last decides the texts.
		localizeJFileChooserFilesCZ_1();
	}
	
	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro otevírání souborů.
	 */
	public static void localizeJFileChooserOpenFilesCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_OPENBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_OPENTITLE"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_OPENBUTT_TIP"));

		localizeJFileChooserFilesCZ_1();
	}
	/**
	 * Only the file variant sets acceptAllFileFilterText. The directory variants leave whatever
	 * value an earlier call put there.
	 */
	private static void localizeJFileChooserFilesCZ_1()
	{
		// Set the title of the save dialog
		UIManager.put("FileChooser.saveDialogTitleText", getJFileChooserStringCZ("TX_GUI_SAVETITLE"));
		// Set the tooltip for the cancel button
		UIManager.put("FileChooser.cancelButtonToolTipText", getJFileChooserStringCZ("TX_GUI_CLOSEFILEDLG_TIP"));
		// Set the tooltip text for the save button
		UIManager.put("FileChooser.saveButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SAVEBUTT_TIP"));
		// Set the text used to label the “file name” component
		UIManager.put("FileChooser.fileNameLabelText", getJFileChooserStringCZ("TX_GUI_FILENAME"));
		// Set the text used to label the “files of type” component
		UIManager.put("FileChooser.filesOfTypeLabelText", getJFileChooserStringCZ("TX_GUI_FILESOFTYPE"));
		// Set the text of the “all files” filter
		UIManager.put("FileChooser.acceptAllFileFilterText", getJFileChooserStringCZ("TX_GUI_ALLFILESFILTER"));
	}
	

	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro výběr adresářů.
	 */
	public static void localizeJFileChooserSelectDirsCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_SELECTTITLE_DIR"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT_DIR_TIP"));

		localizeJFileChooserDirsCZ_1();
	}
	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro otevírání adresářů.
	 */
	public static void localizeJFileChooserOpenDirsCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_OPENBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_OPENTITLE_DIR"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_OPENBUTT_DIR_TIP"));

		localizeJFileChooserDirsCZ_1();
	}
	/**
	 * Reuses the file-name label key for the directory text. It does not touch the all-files
	 * filter text.
	 */
	private static void localizeJFileChooserDirsCZ_1()
	{
		// Set the title of the save dialog
		UIManager.put("FileChooser.saveDialogTitleText", getJFileChooserStringCZ("TX_GUI_SAVETITLE_DIR"));
		// Set the tooltip for the cancel button
		UIManager.put("FileChooser.cancelButtonToolTipText", getJFileChooserStringCZ("TX_GUI_CLOSEFILEDLG_DIR_TIP"));
		// Set the tooltip text for the save button
		UIManager.put("FileChooser.saveButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SAVEBUTT_DIR_TIP"));
		// Set the text used to label the “file name” component
		UIManager.put("FileChooser.fileNameLabelText", getJFileChooserStringCZ("TX_GUI_DIR"));
		// Set the text used to label the “files of type” component
		UIManager.put("FileChooser.filesOfTypeLabelText", getJFileChooserStringCZ("TX_GUI_DIRSOFTYPE"));
	}
	
	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro výběr souborů i adresářů.
	 */
	public static void localizeJFileChooserSelectFilesAndDirsCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_SELECTTITLE_FILEDIR"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SELECTBUTT_FILEDIR_TIP"));


		localizeJFileChooserFilesAndDirsCZ_1();
	}
	/**
	 * Localized JFileChooser for Czech locale, labels - texty pro otevírání souborů i adresářů.
	 */
	public static void localizeJFileChooserOpenFilesAndDirsCZ()
	{
		// Set the text for the open button
		UIManager.put("FileChooser.openButtonText", getJFileChooserStringCZ("TX_GUI_OPENBUTT"));
		// Set the title of the open file dialog
		UIManager.put("FileChooser.openDialogTitleText", getJFileChooserStringCZ("TX_GUI_OPENTITLE_FILEDIR"));
		// Set the tooltip text for the open button
		UIManager.put("FileChooser.openButtonToolTipText", getJFileChooserStringCZ("TX_GUI_OPENBUTT_FILEDIR_TIP"));


		localizeJFileChooserFilesAndDirsCZ_1();
	}
	private static void localizeJFileChooserFilesAndDirsCZ_1()
	{
		// Set the title of the save dialog
		UIManager.put("FileChooser.saveDialogTitleText", getJFileChooserStringCZ("TX_GUI_SAVETITLE_FILEDIR"));
		// Set the tooltip for the cancel button
		UIManager.put("FileChooser.cancelButtonToolTipText", getJFileChooserStringCZ("TX_GUI_CLOSEFILEDLG_FILEDIR_TIP"));
		// Set the tooltip text for the save button
		UIManager.put("FileChooser.saveButtonToolTipText", getJFileChooserStringCZ("TX_GUI_SAVEBUTT_FILEDIR_TIP"));
		// Set the text used to label the “file name” component
		UIManager.put("FileChooser.fileNameLabelText", getJFileChooserStringCZ("TX_GUI_FILEDIR"));
		// Set the text used to label the “files of type” component
		UIManager.put("FileChooser.filesOfTypeLabelText", getJFileChooserStringCZ("TX_GUI_FILEDIRSOFTYPE"));
	}
	
	/**
	 * The select-files texts are set first. A later call to any select/open variant overwrites
	 * only the open/save keys and leaves the rest set here.
	 */
	public static void localizeJFileChooserControlsCZ()
	{
		// Texts for file selection
		localizeJFileChooserSelectFilesCZ();
		
		// Set the text used to label the directory component
		UIManager.put("FileChooser.lookInLabelText", getJFileChooserStringCZ("TX_GUI_LOOKIN"));
		// Set the text used to label the directory component
		UIManager.put("FileChooser.saveInLabelText", getJFileChooserStringCZ("TX_GUI_SAVEIN"));
		// Set the tooltip text used for the directory “up” button
		UIManager.put("FileChooser.upFolderToolTipText", getJFileChooserStringCZ("TX_GUI_UPFOLDER"));
		// Set the accessible name for the directory “up” button
		UIManager.put("FileChooser.upFolderAccessibleName", getJFileChooserStringCZ("TX_GUI_UPFOLDERACCESSIBLE"));
		// Set the tooltip text used for the directory “home” button
		UIManager.put("FileChooser.homeFolderToolTipText", getJFileChooserStringCZ("TX_GUI_HOMEFOLDER"));
		// Set the accessible name for the directory “home” button
		UIManager.put("FileChooser.homeFolderAccessibleName", getJFileChooserStringCZ("TX_GUI_HOMEFOLDERACCESSIBLE"));
		// Set the tooltip text for the directory “new” button
		UIManager.put("FileChooser.newFolderToolTipText", getJFileChooserStringCZ("TX_GUI_NEWFOLDER"));
		// Set the accessible name for the directory “new” button
		UIManager.put("FileChooser.newFolderAccessibleName", getJFileChooserStringCZ("TX_GUI_NEWFOLDERACCESSIBLE"));
		// Set the tooltip text used for the “list” button
		UIManager.put("FileChooser.listViewButtonToolTipText", getJFileChooserStringCZ("TX_GUI_LISTVIEW"));
		// Set the accessible name for the “list” button
		UIManager.put("FileChooser.listViewButtonAccessibleName", getJFileChooserStringCZ("TX_GUI_LISTVIEWACCESSIBLE"));
		// Set the tooltip text used for the “detailed list” button
		UIManager.put("FileChooser.detailsViewButtonToolTipText", getJFileChooserStringCZ("TX_GUI_DETAILVIEW"));
		// Set the accessible name for the “detailed list” button
		UIManager.put("FileChooser.detailsViewButtonAccessibleName", getJFileChooserStringCZ("TX_GUI_DETAILVIEWACCESSIBLE"));
		// Set the description text for files
		UIManager.put("FileChooser.fileDescriptionText", getJFileChooserStringCZ("TX_GUI_FILEDESCRIPTTEXT"));
		// Set the description text for directories
		UIManager.put("FileChooser.directoryDescriptionText", getJFileChooserStringCZ("TX_GUI_DIRECTORYDESCRIPT"));
		// Set the error message text shown if the user cannot
		// create a folder
		UIManager.put("FileChooser.newFolderErrorText", getJFileChooserStringCZ("TX_GUI_CANTCREATENEWFOLDER"));
		// Set the separator text used when appending the error message text to the invalid name
		UIManager.put("FileChooser.newFolderErrorSeparator", " : ");
		// Set the text used for the cancel button
		UIManager.put("FileChooser.cancelButtonText", getJFileChooserStringCZ("TX_GUI_CANCELBUTT"));
		// Set the text used for the save button
		UIManager.put("FileChooser.saveButtonText", getJFileChooserStringCZ("TX_GUI_SAVEBUTT"));
		// Set the text used for the update button
		UIManager.put("FileChooser.updateButtonText", getJFileChooserStringCZ("TX_GUI_UPDATEBUTT"));
		// Set the text used for the help button
		UIManager.put("FileChooser.helpButtonText", getJFileChooserStringCZ("TX_GUI_HELPBUTT"));
		// Set the default name of a new folder (win32)
		UIManager.put("FileChooser.win32.newFolder", getJFileChooserStringCZ("TX_GUI_NEWFOLDERNAME"));
		// Set the name of every subsequent new folder (win32)
		UIManager.put("FileChooser.win32.newFolder.subsequent", getJFileChooserStringCZ("TX_GUI_NEWFOLDERNAMESUBSEQ"));
		// Set the default name of a new folder (other platforms)
		UIManager.put("FileChooser.other.newFolder", getJFileChooserStringCZ("TX_GUI_NEWFOLDEROTHER"));
		// Set the name of every subsequent new folder (other platforms)
		UIManager.put("FileChooser.other.newFolder.subsequent", getJFileChooserStringCZ("TX_GUI_NEWFOLDEROTHERSEQ"));
		// Set the tooltip text used for the update button
		UIManager.put("FileChooser.updateButtonToolTipText", getJFileChooserStringCZ("TX_GUI_UPDAT_TIP"));
		// Set the tooltip text used for the help button
		UIManager.put("FileChooser.helpButtonToolTipText", getJFileChooserStringCZ("TX_GUI_HELPBUTT_TIP"));
		// Set the text used to label the “path” component
		UIManager.put("FileChooser.pathLabelText", getJFileChooserStringCZ("TX_GUI_PATHLABEL"));
		// Set the text used to label the “filter” component
		UIManager.put("FileChooser.filterLabelText", getJFileChooserStringCZ("TX_GUI_FILTERLABEL"));
		// Used in GTK Look and Feel. ‘Folders’ as in Folders and Files.
		UIManager.put("FileChooser.foldersLabelText", getJFileChooserStringCZ("TX_GUI_FOLDERSLABEL"));
		// Used in GTK Look and Feel. ‘Files’ as in Folders and Files.
		UIManager.put("FileChooser.filesLabelText", getJFileChooserStringCZ("TX_GUI_FILESLABEL"));
		// Used in GTK Look and Feel. ‘Enter a filename’ label.
		UIManager.put("FileChooser.enterFileNameLabelText", getJFileChooserStringCZ("TX_GUI_ENTERFILENAME"));
	}
	
	/**
	 * Vrátí český lokalizovaný text pro JFileChooser z resource bundlu (bundle se načte při prvním použití).
	 */
	private static String getJFileChooserStringCZ(String id) {
		if (fileChooserLabelsResCZ == null) {
			// getBundle throws MissingResourceException if the bundle cannot be found, and nothing
			// is cached in that case.
			fileChooserLabelsResCZ = java.util.ResourceBundle.getBundle(RESOURCE_BUNDLE_JFileChooserResCZ);
		}
		// A missing key throws MissingResourceException, which stops the calling method partway,
		// so the UIManager puts after it are not made.
		return fileChooserLabelsResCZ.getString(id);
	}	
	

	
	
	/**
	 * Ruční test lokalizace JFileChooseru pro všechny varianty dialogů.
	 */
	public static void main(String[] args) throws Throwable {
		// Everything runs on the dispatch thread. Each modal dialog blocks until closed, so the
		// choosers appear one after another.
		EventQueue.invokeLater(new Runnable(){
			public void run()
			{
				JFrame f = new JFrame();
				f.setVisible(true);
				f.setLocationRelativeTo(null);
				
				try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
				catch (Exception e) { GuiUtils.error("Chyba p\u0159i inicializaci aplikace.", e); }
				JFrame.setDefaultLookAndFeelDecorated(true);

				// Calls the CZ variants directly, so the Czech texts are applied whatever the
				// current locale.
				GuiUtils.localizeJFileChooserControlsCZ();
				JOptionPane.showMessageDialog(f, "JFileChooser po inicializaci app. localizeJFileChooserControls().");
				JFileChooser fc = new JFileChooser(); // default
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);

				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserSelectDirs().");
				GuiUtils.localizeJFileChooserSelectDirsCZ();	
				// A new chooser is created after each localization call because an existing
				// chooser keeps the texts it read when it was created.
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);
				
				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserSelectFiles().");
				GuiUtils.localizeJFileChooserSelectFilesCZ();	
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);

				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserSelectFilesAndDirs().");
				GuiUtils.localizeJFileChooserSelectFilesAndDirsCZ();	
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);

				
				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserOpenDirs().");
				GuiUtils.localizeJFileChooserOpenDirsCZ();	
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);
				
				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserOpenFiles().");
				GuiUtils.localizeJFileChooserOpenFilesCZ();	
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);

				JOptionPane.showMessageDialog(f, "JFileChooser po localizeJFileChooserOpenFilesAndDirs().");
				GuiUtils.localizeJFileChooserOpenFilesAndDirsCZ();	
				fc = new JFileChooser(); // default
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showOpenDialog(f);
				fc.showSaveDialog(f);

				f.dispose();
			}	// run()
		});	// EventQueue.invokeLater
	}
}
