/*
 * Modal error dialog that renders a message, the exception's own message and its stack trace as
 * HTML in a read-only pane, and keeps a plain-text copy of the same content for the clipboard. The
 * constructor stores its inputs. Then jbInit builds the button bar and scroll pane, and jbInitRest
 * sizes the window and calls initHTMLPane, which fills both the HTML pane and errMessageForCopy in
 * one pass. The copy button hands that plain text to the system clipboard, and the cancel button
 * or ESC closes the dialog.
 */
package cz.i.jcrypta.gui;

import cz.i.jcrypta.Ctx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Jednoduchy dialog pro hlaseni chyby.
 * Kromne prosteho textu lze to hlaseni rozsirit o popis chyby.
 * Text hlaseni je dostupny pres clipboard.
 */
public class ErrorMessageD extends JDialog {
	
	/**
	 * Clipboard owner that ignores loss of ownership; one shared instance is passed as the owner
	 * on every copy.
	 */
	private static class ClipboardObserver implements ClipboardOwner {
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			// empty		
		}
	}
	
	/**
	 * Same colour as the bgcolor #BACEEA written into the HTML body (186=0xBA, 206=0xCE,
	 * 234=0xEA), so the pane and page backgrounds match.
	 */
	private static final Color bgColor = new Color(186, 206, 234);
	private static final ClipboardOwner defaultClipboardOwner = new ClipboardObserver();

	private JPanel panel1 = new JPanel();
	private JPanel jPanel2 = new JPanel();
	private JButton cancelButt = new JButton();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JEditorPane errorPane = new JEditorPane();
	private JButton copyButt = new JButton();
	/**
	 * Plain-text twin of the HTML content, filled by initHTMLPane and read by copyToClipboard; it
	 * stays null if initialisation fails before initHTMLPane runs.
	 */
	private String errMessageForCopy = null;
	
	private final Window parentFrm;
	private final String errMessage;
	private final Throwable exception;
	
	public ErrorMessageD(Window parentFrm, String errMessage, Throwable exception) {
		super(parentFrm, i18n("ErrorMessageD.WT_constructor"));
		
		this.setModal(true);
		this.parentFrm = parentFrm;
		this.errMessage = errMessage;
		this.exception = exception;
		
		// Initialisation failures are only printed, so the dialog object is still constructed
		// instead of throwing from the constructor.
		try {
			jbInit();
			jbInitRest();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void jbInitRest() throws Exception {
		this.setSize(800, 600);
		this.setResizable(true);
		this.setLocationRelativeTo(parentFrm);
		GuiUtils.addESCButtonEvent(this);
		
		initHTMLPane();
	}

	private void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		jPanel2.setBorder(BorderFactory.createEtchedBorder());
		jPanel2.setPreferredSize(new Dimension(10, 40));
		cancelButt.setText(i18n("ErrorMessageD.BT_cancel"));
		cancelButt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButt_actionPerformed(e);
			}
		});
		copyButt.setText(i18n("ErrorMessageD.BT_copy"));
		copyButt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyButt_actionPerformed(e);
			}
		});
		jPanel2.add(cancelButt, null);
		jPanel2.add(copyButt, null);
		panel1.add(jPanel2, BorderLayout.SOUTH);
		panel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(errorPane, null);
		this.getContentPane().add(panel1, BorderLayout.CENTER);
	}
	
	/**
	 * Zavreni dialogu
	 * @param e
	 */
	private void cancelButt_actionPerformed(ActionEvent e) {
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Inicializace HTML readeru
	 */
	private void initHTMLPane() {
		errorPane.setBackground(bgColor);
		errorPane.setEditable(false);
		errorPane.setContentType("text/html");
		// buff collects the HTML shown in the pane and buff2 the same text with newlines for the
		// clipboard; each text section is appended to both.
		StringBuffer buff = new StringBuffer();
		StringBuffer buff2 = new StringBuffer();
		buff.append("<html><head></head><body color=red bgcolor=#BACEEA>");
		buff.append("<h2><font color=red face=\"sans-serif\">");
		
		// chybova zprava
		if (errMessage == null) {
			String UNKNOWN_ERR = i18n("ErrorMessageD.MSG_unknown_error");
			buff.append(UNKNOWN_ERR);
			buff2.append(UNKNOWN_ERR);				
		}
		else {
			buff.append(html(errMessage));
			buff2.append(errMessage);
		}
		buff.append("</font></h2>");
		buff.append("<hr><font color=black face=\"sans-serif\">");
		
		buff.append("<i>");
		buff.append(i18n("ErrorMessageD.MSG_techDetaily"));
		buff.append("</i><p>");
		
		buff2.append("\n");
		buff2.append(i18n("ErrorMessageD.MSG_techDetaily"));
		buff2.append("\n");

		// text chyby
		if (exception != null && exception.getMessage() != null) {
			buff.append(html(exception.getMessage()));
			buff2.append(exception.getMessage()).append("\n");
		}
		
		buff.append("</font>");
		
		// cesta
		if (exception != null) {
			buff.append("<p><font color=green face=\"sans-serif\">");
			
			// The stack trace is printed into a StringWriter and re-read line by line, so each
			// line becomes an escaped HTML line ending in <br> and a plain line ending in a
			// newline.
			BufferedReader br = null;
			try {				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception.printStackTrace(pw);
				pw.close();
				br  = new BufferedReader(new StringReader(sw.getBuffer().toString()));
				String line = null;
				
				while ((line = br.readLine()) != null) {
					buff.append(html(line)).append("<br>");
					buff2.append(line).append("\n");
				}
				
				buff.append("</font>");
				br.close();
			}
			catch (IOException e) {}

		}
		
		buff.append("</body></html>");
		
		errorPane.setText(buff.toString());
		// Puts the caret at the start so the view opens at the top of the message.
		errorPane.setCaretPosition(0);
		
		errMessageForCopy = buff2.toString();
	}
	
	/**
	 * Kopie textu zpravy na clipboard.
	 */
	private void copyToClipboard() {
		// Any failure reaching the system clipboard, such as a headless environment, is reported
		// through GuiUtils.error rather than propagated.
		try {
			Clipboard clipboard = getToolkit().getSystemClipboard();
			StringSelection contents = new StringSelection(errMessageForCopy);
			clipboard.setContents (contents, defaultClipboardOwner);
		}
		catch (Exception e) {
			GuiUtils.error(i18n("ErrorMessageD.MSG_copy_error"), e);
		}
	}

	/**
	 * Zahaji kopirovani
	 * @param e
	 */
	void copyButt_actionPerformed(ActionEvent e) {
		copyToClipboard();
	}
	
	/**
	 * Looks the key up in the shared resource bundle held by Ctx.
	 */
	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	/** text shown as text in the HTML pane (e.g. "<init>" of a stack trace, a file name) */
	private static String html(String s) {
		// Escapes & first, because escaping it last would turn the &lt; just produced into
		// &amp;lt;; for example "a<b & c" becomes "a&lt;b &amp; c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Testovaci main.
	 * @param args
	 */
	public static void main(String[] args) {	   
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (Exception e) {
					GuiUtils.error("Chyba p\u0159i inicializaci aplikace.", e);
				}

				JFrame.setDefaultLookAndFeelDecorated(true);
				JFrame f = new JFrame();
				
				// Parsing a non-numeric string throws NumberFormatException, which is shown in the
				// dialog; because the dialog is modal, setVisible blocks until it is closed, and
				// only then is the frame disposed.
				try {
					String s = "abcdef123";
					Integer.parseInt(s);
				}
				catch (Exception e) {
					ErrorMessageD d = new ErrorMessageD(f, "Chyba pri prevodu stringu na cislo.", e);
					d.setVisible(true);
				}
				
				f.dispose();
			}
		});
	}
}
