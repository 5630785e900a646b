package cz.i.jcrypta.gui.crypto;

import static cz.i.jcrypta.gui.GuiTestUtils.*;
import static cz.i.jcrypta.gui.crypto.CryptoGuiTestSupport.*;
import static org.junit.Assert.*;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.api.Crypto;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.main.dir.DirEntryListModel;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Verification of a signed file in the main window (VerifyD), through the real windows.
 */
public class VerifyDTest {

	private static TestEnv env;
	private static MainF mf;
	private static File p7s;

	@BeforeClass
	public static void start() throws Exception {
		env = TestEnv.create();
		env.createProfile("alice", "alice-psw".toCharArray());
		Ctx ctx = Ctx.getInstance();

		// alice signs two files (the program's own code)
		File in = new File(env.root, "in");
		in.mkdirs();
		write(new File(in, "one.txt"), "first file\n");
		write(new File(in, "two.txt"), "second file\n");
		p7s = new File(ctx.cfg.getWorkDir(), "signed.p7s");
		Crypto.sign("alice", "alice-psw".toCharArray(), in.getPath(), Arrays.asList("one.txt", "two.txt"),
				p7s.getPath(), false);
		ctx.profile = null;
		ctx.password = null;

		mf = startGui();
	}

	@AfterClass
	public static void stop() throws Exception {
		disposeAll();
		env.delete();
	}

	@Test
	public void selectedFileVerifiedAndUnpacked() throws Exception {
		// Select file... picks the dialog by the extension
		click(button(mf, i18n("MainF.BT_vybrat")));
		answerFileChooser(p7s);
		Window vd = waitForWindow(i18n("VerifyD.WT_constructor"));
		assertEquals("OK: alice", text(vd, "podpisL"));

		File out = new File(env.root, "outV");
		out.mkdirs();
		setText(field(vd, "adresarTF"), out.getPath());
		click(button(vd, i18n("VerifyD.BT_rozbalit")));
		assertEquals(i18n("VerifyD.MSG_unzip_ok", out.getPath()), answerOptionPane("OK"));
		waitFor("VerifyD closed", () -> !vd.isShowing(), TIMEOUT_MS);

		String[] names = out.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("one.txt", "two.txt"), Arrays.asList(names));
		assertEquals("second file\n", read(new File(out, "two.txt")));
	}

	@Test
	public void tamperedSignedFileRefused() throws Exception {
		// one byte of the signed content (the zip inside) changed
		byte[] b = java.nio.file.Files.readAllBytes(p7s.toPath());
		int zip = new String(b, "ISO-8859-1").indexOf("PK\u0003\u0004");
		assertTrue(zip > 0);
		File bad = tamper(p7s, new File(p7s.getParentFile(), "tampered.p7s"), zip + 40);

		click(button(mf, i18n("MainF.BT_nacistSeznam")));
		selectInList(mf, DirEntryListModel.class, bad.getName());
		click(button(mf, i18n("MainF.BT_overitPodpis")));
		assertEquals(i18n("VerifyD.MSG_verify_error"), answerOptionPane("OK"));
		sleep(300);
		assertNull("no VerifyD", findShowingWindow(w -> w instanceof VerifyD));
		bad.delete();
	}
}
