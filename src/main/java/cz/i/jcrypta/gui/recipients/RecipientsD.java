/*
 * Lists the names of the partner certificates held in ctx.recipients and lets the user view,
 * delete or add one. setupComponents rebuilds the list model from ctx.recipients, and
 * refreshComponents enables view and delete only while a row is selected. Both run on each opening
 * and after each change. Adding goes through the NewRecipientD cached in Ctx, and viewing through
 * one lazily created ViewD owned by this dialog. Deleting asks first and reloads the list whether
 * or not the delete succeeded.
 */
package cz.i.jcrypta.gui.recipients;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.gui.GuiUtils;
import cz.i.jcrypta.gui.ViewD;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adresar partneru: seznam certifikatu prijemcu (ctx.recipients), zobrazeni, smazani, pridani.
 */
public class RecipientsD extends javax.swing.JDialog {

	private static final Log log = LogFactory.getLog(RecipientsD.class);

	/** Zobrazeni certifikatu partnera (nemodalni, vlastnik je tento dialog). */
	private ViewD viewD;

	/**
	 * Holds only the names; a certificate is looked up by name in ctx.recipients when it is
	 * viewed.
	 */
	private DefaultListModel<String> partneriModel;

	/**
	 * Creates new address book dialog.
	 */
	public RecipientsD() {
		// Modal and owned by the main window; closing only hides it, so the instance can be
		// reopened.
		super(Ctx.getInstance().mainF, true);
		initComponents();
		setTitle(" " + i18n("RecipientsD.WT_constructor"));

		setModal(true);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);

		setupComponents();
		refreshComponents();

		// Set after initComponents has packed the dialog, so it cannot shrink below its packed
		// layout.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(Ctx.getInstance().mainF);
	}

	/**
	 * Naplni seznam partneru z ctx.recipients.
	 */
	public void setupComponents() {
		List<String> l = Ctx.getInstance().recipients.getRecipientList();
		// Cleared first so repeated calls don't append duplicates; rows keep the order that
		// getRecipientList returns.
		partneriModel.clear();
		for (String n : l) {
			partneriModel.addElement(n);
		}
	}

	public void refreshComponents() {
		// getSelectedIndex gives -1 when nothing is selected, for example on an empty list or
		// right after a reload.
		boolean sel = partneriL.getSelectedIndex() != -1;
		zobrazitB.setEnabled(sel);
		smazatB.setEnabled(sel);
	}

	@Override
	public void setVisible(boolean b) {
		// Reloads on each opening so changes made to ctx.recipients since the last opening show
		// up.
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

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		partneriSP = new javax.swing.JScrollPane();
		partneriModel = new DefaultListModel<String>();
		partneriL = new javax.swing.JList<String>(partneriModel);
		zobrazitB = new javax.swing.JButton();
		pridatB = new javax.swing.JButton();
		smazatB = new javax.swing.JButton();
		zavritB = new javax.swing.JButton();

		jLabel1.setText(i18n("RecipientsD.TX_partneri"));

		partneriL.setName("partneriL");
		// Single selection means getSelectedValue names exactly the row that the view and delete
		// buttons act on.
		partneriL.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		partneriL.setVisibleRowCount(12);
		// Every selection change re-runs refreshComponents, keeping view and delete in step with
		// the selection.
		partneriL.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			@Override
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				refreshComponents();
			}
		});
		partneriSP.setViewportView(partneriL);

		zobrazitB.setName("zobrazitB");
		zobrazitB.setText(i18n("RecipientsD.BT_zobrazit"));
		zobrazitB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zobrazitBActionPerformed(evt);
			}
		});

		pridatB.setName("pridatB");
		pridatB.setText(i18n("RecipientsD.BT_pridat"));
		pridatB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pridatBActionPerformed(evt);
			}
		});

		smazatB.setName("smazatB");
		smazatB.setText(i18n("RecipientsD.BT_smazat"));
		smazatB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				smazatBActionPerformed(evt);
			}
		});

		zavritB.setName("zavritB");
		zavritB.setText(i18n("RecipientsD.BT_zavrit"));
		zavritB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setVisible(false);
			}
		});

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The button column is non-resizable with each button allowed to stretch, so all four take
		// the width of the widest, and only the list grows with the dialog.
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jLabel1)
								.addComponent(partneriSP, javax.swing.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
								.addComponent(zobrazitB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(pridatB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(smazatB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(zavritB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				);
		// The stretching gap before zavritB pushes it to the bottom of the column, level with the
		// lower edge of the list.
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(partneriSP, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(zobrazitB)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(pridatB)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(smazatB)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(zavritB)))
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

	private void zobrazitBActionPerformed(java.awt.event.ActionEvent evt) {
		// Only reachable with a row selected, since the button is disabled otherwise, so name is a
		// value from the list.
		String name = partneriL.getSelectedValue();
		X509Certificate c = Ctx.getInstance().recipients.getCertificate(name);
		// One viewer is created on first use and reused; each call replaces its title and text.
		if (viewD == null) {
			viewD = new ViewD(this);
		}
		viewD.setTitle(name);
		// Shows the certificate's toString text as the message.
		viewD.setMessage(c.toString());
		viewD.setVisible(true);
	}

	private void pridatBActionPerformed(java.awt.event.ActionEvent evt) {
		Ctx ctx = Ctx.getInstance();
		// Kept in the shared context, so the dialog's state, such as the chosen source, survives
		// between uses.
		if (ctx.newRecipientD == null) {
			ctx.newRecipientD = new NewRecipientD();
		}
		// Blocks until the modal dialog is hidden; the list is then reloaded so a newly added
		// partner appears.
		ctx.newRecipientD.setVisible(true);

		setupComponents();
		refreshComponents();
	}

	private void smazatBActionPerformed(java.awt.event.ActionEvent evt) {
		String name = partneriL.getSelectedValue();

		// Yes is option 0 and No option 1, with No preselected. showOptionDialog returns the
		// chosen index, so Yes gives 0, which equals YES_OPTION, and closing the window gives
		// CLOSED_OPTION (-1), which cancels.
		Object[] options = {i18n("BT_yes"), i18n("BT_no")};
		int result = JOptionPane.showOptionDialog(
			this,
			i18n("RecipientsD.MSG_smazat_confirm", name),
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

		try {
			// A failed delete shows an error but still falls through to the reload below.
			Ctx.getInstance().recipients.delete(name);
			log.info("Recipient deleted: " + name);
		} catch (AppException ex) {
			GuiUtils.error(this, i18n("RecipientsD.MSG_smazat_error"), ex);
		}

		// Clearing the model drops the selection, so refreshComponents disables view and delete
		// again.
		setupComponents();
		refreshComponents();
	}

	// Variables declaration - do not modify
	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JList<String> partneriL;
	private javax.swing.JScrollPane partneriSP;
	private javax.swing.JButton pridatB;
	private javax.swing.JButton smazatB;
	private javax.swing.JButton zavritB;
	private javax.swing.JButton zobrazitB;
	// End of variables declaration
}
