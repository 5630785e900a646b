package cz.i.jcrypta.gui.recipients;

import static cz.i.jcrypta.gui.GuiTestUtils.TIMEOUT_MS;
import static cz.i.jcrypta.gui.GuiTestUtils.answerOptionPane;
import static cz.i.jcrypta.gui.GuiTestUtils.button;
import static cz.i.jcrypta.gui.GuiTestUtils.click;
import static cz.i.jcrypta.gui.GuiTestUtils.findByName;
import static cz.i.jcrypta.gui.GuiTestUtils.onEdt;
import static cz.i.jcrypta.gui.GuiTestUtils.setText;
import static cz.i.jcrypta.gui.GuiTestUtils.waitFor;
import static cz.i.jcrypta.gui.GuiTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.CaServer;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.gui.GUI;
import cz.i.jcrypta.gui.GuiTestUtils;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Address book through the real windows: Address book menu, RecipientsD, NewRecipientD.
 */
public class RecipientsDTest {

	private TestEnv env;
	private CaServer server;
	private File bobCer;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.create();
		// two partners with certificates of the test CA: bob's as a file, carol's on the CA server
		IProfile bob = env.createProfile("bob", "bob-psw".toCharArray());
		bobCer = new File(env.root, "bob.cer");
		Files.write(bobCer.toPath(), ProfileUtils.getCertificate(bob).getEncoded());
		env.createProfile("carol", "carol-psw".toCharArray());
		Ctx ctx = env.ctx();
		ctx.profile = null;
		ctx.password = null;

		server = new CaServer(env.ca(), 0, 0);
		server.start();
		ctx.cfg.setCADownloadURL(server.getCaDownloadUrl());

		GUI.init(new String[0]);
		waitFor("main window", () -> Ctx.getInstance().mainF != null && Ctx.getInstance().mainF.isShowing(), TIMEOUT_MS);
	}

	@After
	public void tearDown() throws Exception {
		GuiTestUtils.disposeAll();
		if (server != null) {
			server.stop();
		}
		env.delete();
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	private static Window openAddressBook() {
		click(button(Ctx.getInstance().mainF, i18n("MainF.MI_adresarPartneru")));
		return waitForWindow(i18n("RecipientsD.WT_constructor"));
	}

	@SuppressWarnings("unchecked")
	private static List<String> partners(Window d) {
		final JList<String> l = (JList<String>) findByName(d, "partneriL");
		return onEdt(() -> {
			List<String> r = new ArrayList<String>();
			ListModel<String> m = l.getModel();
			for (int i = 0; i < m.getSize(); i++) {
				r.add(m.getElementAt(i));
			}
			return r;
		});
	}

	private static Window openNewRecipient(Window recipientsD) {
		click(button(recipientsD, i18n("RecipientsD.BT_pridat")));
		return waitForWindow(i18n("NewRecipientD.WT_constructor"));
	}

	private static String addByCN(Window recipientsD, String cn) {
		Window d = openNewRecipient(recipientsD);
		click((AbstractButton) findByName(d, "zeServeruRB"));
		setText((JTextField) findByName(d, "cnTF"), cn);
		click(button(d, i18n("NewRecipientD.BT_pridat")));
		return answerOptionPane("OK");
	}

	@Test
	public void addFromFileAndByCnThenDelete() throws Exception {
		Window rd = openAddressBook();
		assertEquals(0, partners(rd).size());

		// from a file
		Window d = openNewRecipient(rd);
		setText((JTextField) findByName(d, "souborTF"), bobCer.getAbsolutePath());
		click(button(d, i18n("NewRecipientD.BT_pridat")));
		assertEquals(i18n("NewRecipientD.MSG_add_ok"), answerOptionPane("OK"));
		waitFor("partner from file listed", () -> partners(rd).size() == 1, TIMEOUT_MS);
		assertTrue(partners(rd).get(0).contains("bob"));

		// downloaded by CN from the CA stand-in
		assertEquals(i18n("NewRecipientD.MSG_add_ok"), addByCN(rd, "carol"));
		waitFor("partner by CN listed", () -> partners(rd).size() == 2, TIMEOUT_MS);
		assertEquals(2, env.ctx().recipients.getRecipientList().size());

		// delete bob
		@SuppressWarnings("unchecked")
		final JList<String> l = (JList<String>) findByName(rd, "partneriL");
		onEdt(() -> {
			for (int i = 0; i < l.getModel().getSize(); i++) {
				if (l.getModel().getElementAt(i).contains("bob")) {
					l.setSelectedIndex(i);
				}
			}
		});
		click(button(rd, i18n("RecipientsD.BT_smazat")));
		answerOptionPane(i18n("BT_yes"));
		waitFor("partner deleted", () -> partners(rd).size() == 1, TIMEOUT_MS);
		assertTrue(partners(rd).get(0).contains("carol"));
		assertEquals(1, new File(env.ctx().cfg.getRecipientDir()).listFiles().length);
	}

	@Test
	public void unknownCnIsReported() throws Exception {
		Window rd = openAddressBook();
		String msg = addByCN(rd, "nobody");
		assertEquals(String.format(i18n("NewRecipientD.MSG_download_notExists_error"), "nobody"), msg);
		assertEquals(0, env.ctx().recipients.getRecipientList().size());
	}
}
