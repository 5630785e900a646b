/*
 * Changes settings through the real settings and proxy dialogs and checks three things: the
 * properties file written, the live state that follows from it, and the refusal of a work
 * directory that does not exist. Each test gets a fresh environment without a CA and a new GUI in
 * `setUp`. `tearDown` disposes every window, removes the proxy system properties and deletes the
 * environment. `storedProps` reads the file named by `Main.createPropsFileAbsolutePath` as UTF-8.
 * The saved-settings test also reads it as ISO-8859-1, the way `Main` loads it.
 */
package cz.i.jcrypta.gui.cfg;

import static cz.i.jcrypta.gui.GuiTestUtils.TIMEOUT_MS;
import static cz.i.jcrypta.gui.GuiTestUtils.answerOptionPane;
import static cz.i.jcrypta.gui.GuiTestUtils.button;
import static cz.i.jcrypta.gui.GuiTestUtils.click;
import static cz.i.jcrypta.gui.GuiTestUtils.field;
import static cz.i.jcrypta.gui.GuiTestUtils.find;
import static cz.i.jcrypta.gui.GuiTestUtils.findByName;
import static cz.i.jcrypta.gui.GuiTestUtils.i18n;
import static cz.i.jcrypta.gui.GuiTestUtils.listNames;
import static cz.i.jcrypta.gui.GuiTestUtils.onEdt;
import static cz.i.jcrypta.gui.GuiTestUtils.setText;
import static cz.i.jcrypta.gui.GuiTestUtils.startGui;
import static cz.i.jcrypta.gui.GuiTestUtils.waitFor;
import static cz.i.jcrypta.gui.GuiTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.cfg.ECipherAlgorithm;
import cz.i.jcrypta.gui.GuiTestUtils;
import cz.i.jcrypta.gui.main.dir.DirPanel;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings through the real windows: Tools > Settings (CfgD), Proxy (CfgProxyD).
 */
public class CfgDTest {

	/**
	 * Rebuilt for each test, unlike the static fields of the other GUI tests.
	 */
	private TestEnv env;

	@Before
	public void setUp() throws Exception {
		// No CA is needed, since no test here signs or checks a certificate.
		env = TestEnv.createWithoutCa();
		startGui();
	}

	@After
	public void tearDown() throws Exception {
		GuiTestUtils.disposeAll();
		// the proxy set through the settings must not reach other tests in this JVM
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
			System.getProperties().remove(p);
		}
		env.delete();
	}

	/**
	 * Found through `Ctx`'s `mainF`, because `setUp` does not keep the window `startGui` returns.
	 */
	private static Window openSettings() {
		click(button(Ctx.getInstance().mainF, i18n("MainF.MI_nastavitApp")));
		return waitForWindow(i18n("CfgD.WT_constructor"));
	}

	private static Properties storedProps() throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(Main.createPropsFileAbsolutePath()), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** names in the main window's file list */
	private static List<String> mainWindowFiles() {
		// The file list is the `JList` inside the main window's `DirPanel`.
		return listNames(find(find(Ctx.getInstance().mainF, DirPanel.class), JList.class));
	}

	@Test
	public void cipherWorkDirAndProxyStored() throws Exception {
		File newWork = new File(env.root, "pr\u00e1ce2"); // non-ASCII, as Czech folder names are
		newWork.mkdirs();
		// An empty signed file, so the main window's list can later show that it reads the new
		// directory.
		new File(newWork, "a.p7s").createNewFile();

		Window d = openSettings();
		@SuppressWarnings("unchecked")
		final JComboBox<ECipherAlgorithm> sifraCB = (JComboBox<ECipherAlgorithm>) findByName(d, "sifraCB");
		// Selected on the event thread, as Swing components expect.
		onEdt(() -> sifraCB.setSelectedItem(ECipherAlgorithm.AES128_CBC));
		setText(field(d, "workDirTF"), newWork.getAbsolutePath());

		click(button(d, i18n("CfgD.BT_proxy")));
		Window pd = waitForWindow(i18n("CfgProxyD.WT_constructor"));
		click((AbstractButton) findByName(pd, "useProxyCHB"));
		// The server and port fields are enabled only after the box is ticked, so typing waits for
		// that.
		waitFor("proxy fields enabled", () -> findByName(pd, "serverTF").isEnabled(), TIMEOUT_MS);
		setText(field(pd, "serverTF"), "localhost");
		setText(field(pd, "portTF"), "3128");
		click(button(pd, i18n("CfgProxyD.BT_ok")));
		waitFor("proxy dialog closed", () -> !pd.isShowing(), TIMEOUT_MS);

		click(button(d, i18n("CfgD.BT_ok")));
		waitFor("settings closed", () -> !d.isShowing(), TIMEOUT_MS);

		Properties p = storedProps();
		// The enum is stored as the text `AES128/CBC`.
		assertEquals("AES128/CBC", p.getProperty("cipherAlgorithm"));
		assertEquals(newWork.getAbsolutePath(), p.getProperty("workDir"));
		assertEquals("true", p.getProperty("useProxy"));
		assertEquals("localhost", p.getProperty("proxyServer"));
		assertEquals("3128", p.getProperty("proxyPort"));
		// Main reads the same file as ISO-8859-1 (Properties.load(InputStream)) at the next start
		Properties latin1 = new Properties();
		try (FileInputStream in = new FileInputStream(Main.createPropsFileAbsolutePath())) {
			latin1.load(in);
		}
		assertEquals(newWork.getAbsolutePath(), latin1.getProperty("workDir"));

		// what follows uses the new values: cipher, network model (ctx.reload), main window's list
		assertEquals(ECipherAlgorithm.AES128_CBC, env.ctx().cfg.getCipherAlgorithm());
		// The proxy reaches the JVM's system properties, which is why `tearDown` removes them.
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		// Polled, since the main window's list is refreshed after the dialog closes.
		waitFor("main window lists the new work dir", () -> mainWindowFiles().contains("a.p7s"), TIMEOUT_MS);
	}

	@Test
	public void missingWorkDirIsRefused() throws Exception {
		// The stored value before the attempt; both the file and `Ctx` must keep it after the
		// refusal.
		String before = storedProps().getProperty("workDir");
		File missing = new File(env.root, "missing");

		Window d = openSettings();
		setText(field(d, "workDirTF"), missing.getAbsolutePath());
		click(button(d, i18n("CfgD.BT_ok")));
		// The message carries the refused path as its argument.
		assertEquals(i18n("CfgD.MSG_workDir_error", missing.getAbsolutePath()), answerOptionPane("OK"));

		assertEquals(before, storedProps().getProperty("workDir"));
		assertEquals(before, env.ctx().cfg.getWorkDir());
	}
}
