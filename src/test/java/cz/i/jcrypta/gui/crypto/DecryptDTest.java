package cz.i.jcrypta.gui.crypto;

import static cz.i.jcrypta.gui.GuiTestUtils.*;
import static cz.i.jcrypta.gui.crypto.CryptoGuiTestSupport.*;
import static org.junit.Assert.*;

import cz.i.jcrypta.Constants;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.api.Crypto;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.main.dir.DirEntryListModel;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Decryption in the main window (MainF.desifrovat, then DecryptD), through the real windows:
 * the GUI is started with the enveloped file on the command line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the command line's file first
public class DecryptDTest {

	private static TestEnv env;
	private static MainF mf;
	private static File enc;

	@BeforeClass
	public static void start() throws Exception {
		env = TestEnv.create();
		env.createProfile("alice", "alice-psw".toCharArray());
		IProfile bob = env.createProfile("bob", "bob-psw".toCharArray());
		Ctx ctx = Ctx.getInstance();
		// Bob must be in the address book so that alice can encrypt for him.
		ctx.recipients.add(ProfileUtils.getCertificate(bob));

		// alice signs and encrypts two files for bob (the program's own code)
		File in = new File(env.root, "in");
		in.mkdirs();
		write(new File(in, "one.txt"), "first file\n");
		write(new File(in, "two.txt"), "second file\n");
		enc = new File(ctx.cfg.getWorkDir(), "forBob.enc");
		Crypto.encrypt("alice", "alice-psw".toCharArray(), in.getPath(), Arrays.asList("one.txt", "two.txt"),
				Arrays.asList("bob"), enc.getPath(), false);
		// Cleared so the GUI starts logged out and has to ask for bob's password.
		ctx.profile = null;
		ctx.password = null;
		// Precondition for the check after decryption that alice has been added.
		assertNull("alice not yet in the address book", ctx.recipients.getNewestByCN("alice"));

		// The enveloped file on the command line makes the GUI start decryption on its own.
		mf = startGui(enc.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		disposeAll();
		env.delete();
	}

	/**
	 * Must run first ("c" sorts before "t"): it answers the password prompt that startup opened
	 * for the command-line file.
	 */
	@Test
	public void commandLineFileDecryptedAndUnpacked() throws Exception {
		// the file of the command line: bob's profile found, password asked
		answerPassword("bob-psw");
		Window dd = waitForWindow(i18n("DecryptD.WT_constructor", "bob"));
		assertEquals("OK: alice", text(dd, "podpisL"));

		File out = new File(env.root, "outB");
		out.mkdirs();
		setText(field(dd, "adresarTF"), out.getPath());
		click(button(dd, i18n("DecryptD.BT_ulozit")));
		assertEquals(i18n("DecryptD.MSG_unzip_ok", out.getPath()), answerOptionPane("OK"));
		waitFor("DecryptD closed", () -> !dd.isShowing(), TIMEOUT_MS);

		String[] names = out.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("one.txt", "two.txt"), Arrays.asList(names));
		assertEquals("first file\n", read(new File(out, "one.txt")));
		// the signer's certificate is now in the address book; the result file as the CLI writes it
		Ctx ctx = Ctx.getInstance();
		assertNotNull(ctx.recipients.getNewestByCN("alice"));
		final File result = new File(Constants.getDECRYPT_RESULT_FILENAME());
		waitFor("result file", () -> result.exists() && read(result).startsWith("OK"), TIMEOUT_MS);
		assertEquals("OK: alice", read(result).trim());
		// Decryption leaves no profile logged in.
		assertNull(ctx.profile);
	}

	@Test
	public void tamperedEnvelopedFileRefused() throws Exception {
		// one byte of the encrypted content changed (well before the last, padded blocks)
		File bad = tamper(enc, new File(enc.getParentFile(), "tampered.enc"), (int) enc.length() - 200);
		// Refreshed so that tampered.enc appears in the list.
		click(button(mf, i18n("MainF.BT_nacistSeznam")));
		selectInList(mf, DirEntryListModel.class, "tampered.enc");
		click(button(mf, i18n("MainF.BT_desifrovat")));
		answerPassword("bob-psw");
		assertEquals(i18n("DecryptD.MSG_verify_error"), answerOptionPane("OK"));
		sleep(300);
		assertNull("no DecryptD", findShowingWindow(w -> w instanceof DecryptD));
		final File result = new File(Constants.getDECRYPT_RESULT_FILENAME());
		// The result file still says OK from the first test, so only a rewrite makes this pass.
		waitFor("result file rewritten", () -> !read(result).startsWith("OK"), TIMEOUT_MS);
		bad.delete();
	}
}
