package cz.i.jcrypta.gui.recipients;

import static cz.i.jcrypta.gui.GuiTestUtils.TIMEOUT_MS;
import static cz.i.jcrypta.gui.GuiTestUtils.answerOptionPane;
import static cz.i.jcrypta.gui.GuiTestUtils.button;
import static cz.i.jcrypta.gui.GuiTestUtils.click;
import static cz.i.jcrypta.gui.GuiTestUtils.field;
import static cz.i.jcrypta.gui.GuiTestUtils.findByName;
import static cz.i.jcrypta.gui.GuiTestUtils.i18n;
import static cz.i.jcrypta.gui.GuiTestUtils.listNames;
import static cz.i.jcrypta.gui.GuiTestUtils.selectInList;
import static cz.i.jcrypta.gui.GuiTestUtils.setText;
import static cz.i.jcrypta.gui.GuiTestUtils.startGui;
import static cz.i.jcrypta.gui.GuiTestUtils.waitFor;
import static cz.i.jcrypta.gui.GuiTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.CaServer;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.gui.GuiTestUtils;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;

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

		startGui();
	}

	@After
	public void tearDown() throws Exception {
		GuiTestUtils.disposeAll();
		if (server != null) {
			server.stop();
		}
		env.delete();
	}

	private static Window openAddressBook() {
		click(button(Ctx.getInstance().mainF, i18n("MainF.MI_adresarPartneru")));
		return waitForWindow(i18n("RecipientsD.WT_constructor"));
	}

	private static List<String> partners(Window d) {
		return listNames((JList<?>) findByName(d, "partneriL"));
	}

	private static Window openNewRecipient(Window recipientsD) {
		click(button(recipientsD, i18n("RecipientsD.BT_pridat")));
		return waitForWindow(i18n("NewRecipientD.WT_constructor"));
	}

	private static String addByCN(Window recipientsD, String cn) {
		Window d = openNewRecipient(recipientsD);
		click((AbstractButton) findByName(d, "zeServeruRB"));
		setText(field(d, "cnTF"), cn);
		click(button(d, i18n("NewRecipientD.BT_pridat")));
		return answerOptionPane("OK");
	}

	@Test
	public void addFromFileAndByCnThenDelete() throws Exception {
		Window rd = openAddressBook();
		assertEquals(0, partners(rd).size());

		// from a file
		Window d = openNewRecipient(rd);
		setText(field(d, "souborTF"), bobCer.getAbsolutePath());
		click(button(d, i18n("NewRecipientD.BT_pridat")));
		assertEquals(i18n("NewRecipientD.MSG_add_ok"), answerOptionPane("OK"));
		waitFor("partner from file listed", () -> partners(rd).size() == 1, TIMEOUT_MS);
		assertTrue(partners(rd).get(0).contains("bob"));

		// downloaded by CN from the CA stand-in
		assertEquals(i18n("NewRecipientD.MSG_add_ok"), addByCN(rd, "carol"));
		waitFor("partner by CN listed", () -> partners(rd).size() == 2, TIMEOUT_MS);
		assertEquals(2, env.ctx().recipients.getRecipientList().size());

		// delete bob
		selectInList(rd, DefaultListModel.class, env.ctx().recipients.getNewestByCN("bob"));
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
		assertEquals(i18n("NewRecipientD.MSG_download_notExists_error", "nobody"), msg);
		assertEquals(0, env.ctx().recipients.getRecipientList().size());
	}
}
