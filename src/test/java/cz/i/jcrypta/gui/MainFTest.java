/*
 * Drives the main window through its real Swing components, all tests sharing one window and the
 * `Ctx` singleton. The window lists profiles and work-directory files, refreshes them, writes task
 * output, updates the CRL, zips the error output, shows help and about, and asks before quitting.
 * `start` prepares a test environment with one profile, clears any login in `Ctx` and writes three
 * files before the window opens, so the list contents are known in advance. Because state is
 * shared, a test that changes the work directory restores it. The quit-with-Yes case runs in a
 * child JVM through `QuitYes`, since it ends the process.
 */
package cz.i.jcrypta.gui;

import static cz.i.jcrypta.gui.GuiTestUtils.*;
import static org.junit.Assert.*;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.gui.main.dir.DirEntry;
import cz.i.jcrypta.gui.main.dir.DirEntryListModel;
import cz.i.jcrypta.gui.main.profile.ProfileEntryListModel;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.help.JHelp;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main window jobs, through the real window started by GUI.init.
 */
public class MainFTest {

	/**
	 * Created once for the class and deleted in `stop` after every window is disposed.
	 */
	private static TestEnv env;
	/**
	 * The window returned by `startGui`; every test searches for its components inside it.
	 */
	private static MainF mf;

	@BeforeClass
	public static void start() throws Exception {
		env = TestEnv.create();
		env.createProfile("alice", "alice-psw".toCharArray());
		// Cleared so the window opens with no profile or password left over from setting up the
		// environment.
		Ctx.getInstance().profile = null;
		Ctx.getInstance().password = null;
		// One signed, one enveloped and one plain file: the first test expects the first two to be
		// listed and `c.txt` to be left out.
		for (String n : new String[] { "a.p7s", "b.enc", "c.txt" }) {
			write(new File(filesDir(), n), "x");
		}
		mf = startGui();
	}

	@AfterClass
	public static void stop() throws Exception {
		disposeAll();
		env.delete();
	}

	/**
	 * Read from `Ctx` on every call rather than cached, so it follows the temporary change made in
	 * `refreshShowsNewFile`.
	 */
	private static File filesDir() {
		return new File(Ctx.getInstance().cfg.getWorkDir());
	}

	/**
	 * Picked by model type, because the window holds more than one `JList` (profiles and files).
	 */
	private static JList dirList() {
		return find(mf, JList.class, l -> l.getModel() instanceof DirEntryListModel);
	}

	private static void assertNoDialog() {
		// Waits 300 ms so that a dialog the last action opens has time to show before the check
		// that none is showing.
		sleep(300);
		assertNull(findShowingWindow(w -> w != mf && !(w instanceof MainF)));
	}

	@Test
	public void windowListsProfilesAndFilesWithIcons() {
		JList profiles = find(mf, JList.class, l -> l.getModel() instanceof ProfileEntryListModel);
		assertEquals(Collections.singletonList("alice"), listNames(profiles));

		JList files = dirList();
		List<String> n = listNames(files);
		assertTrue(n.toString(), n.contains("a.p7s") && n.contains("b.enc") && !n.contains("c.txt"));

		// what the list shows for a signed and an enveloped file
		for (int i = 0; i < files.getModel().getSize(); i++) {
			DirEntry e = (DirEntry) files.getModel().getElementAt(i);
			final int fi = i;
			// The renderer is asked on the event thread for the label it would draw for row `fi`,
			// unselected and without focus.
			JLabel r = onEdt(() -> (JLabel) files.getCellRenderer().getListCellRendererComponent(files, e, fi, false, false));
			// `assertSame` requires the very icon object of the entry's type, not just an equal
			// one.
			assertSame(e.getType().getIcon(), r.getIcon());
			assertEquals(e.getType().getToolTip(), r.getToolTipText());
		}
	}

	@Test
	public void refreshShowsNewFile() throws Exception {
		write(new File(filesDir(), "new.p7m"), "x");
		// The file written on disk is not listed until the refresh button is clicked.
		assertFalse(listNames(dirList()).contains("new.p7m"));
		clickAndWait(button(mf, i18n("MainF.BT_nacistSeznam")));
		assertTrue(listNames(dirList()).contains("new.p7m"));

		// the work directory is gone: an empty list
		String wd = Ctx.getInstance().cfg.getWorkDir();
		// A directory that does not exist: the expected result is an empty list rather than an
		// error dialog.
		Ctx.getInstance().cfg.setWorkDir(new File(env.root, "gone").getPath());
		try {
			clickAndWait(button(mf, i18n("MainF.BT_nacistSeznam")));
			assertTrue(listNames(dirList()).isEmpty());
		} finally {
			// Restored and reloaded in `finally`, so later tests that share the window and `Ctx`
			// see the original files even if the assertion failed.
			Ctx.getInstance().cfg.setWorkDir(wd);
			clickAndWait(button(mf, i18n("MainF.BT_nacistSeznam")));
		}
	}

	/** A task's thread writes to the output while the window's thread writes to it too: neither waits for the other. */
	@Test
	public void outputWrittenByTaskAndWindow() throws Exception {
		ITaskOutput out = Ctx.getInstance().mainFTaskOutput;
		Thread task = new Thread(() -> out.appendln("from task"));
		CountDownLatch written = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			task.start();
			// Waits at most 50 × 20 ms = 1 s for the task to reach WAITING, and stops early if it
			// does.
			for (int i = 0; i < 50 && task.getState() != Thread.State.WAITING; i++) {
				sleep(20); // gives the task time to wait for this thread, if it does
			}
			out.appendln("from window");
			written.countDown();
		});
		// False after 5 s means the window's own `appendln` never returned.
		boolean both = written.await(5, TimeUnit.SECONDS);
		task.interrupt(); // ends a task waiting for the window's thread, which waits for the task's lock
		task.join();
		assertTrue("window's thread blocked by the task", both);
		assertTrue(out.toString(), out.toString().contains("from task\n") && out.toString().contains("from window\n"));
	}

	@Test
	public void updateCrlFromFile() throws Exception {
		// Revoking serial 4242 makes the new CRL differ from the one already installed, so the
		// first update has something to take.
		env.ca().revoke(BigInteger.valueOf(4242));
		File crl = new File(env.root, "new.crl");
		Files.write(crl.toPath(), env.ca().getCrl());
		// File count in the CRL directory before any update: success must add exactly one file,
		// and a rejected file must add none.
		int before = env.crlDir().list().length;

		click(button(mf, i18n("MainF.MI_aktualizovatCrl")));
		answerFileChooser(crl);
		assertEquals(i18n("MainF.MSG_aktualizovatCRL_ok"), answerOptionPane("OK"));
		assertNoDialog(); // reload without error
		assertEquals(before + 1, env.crlDir().list().length);

		// the same CRL again: already up to date (the reload took it)
		click(button(mf, i18n("MainF.MI_aktualizovatCrl")));
		answerFileChooser(crl);
		assertEquals(i18n("MainF.MSG_aktualizovatCRL_jeAktualni"), answerOptionPane("OK"));

		// not a CRL
		File bad = new File(env.root, "bad.crl");
		write(bad, "no crl");
		click(button(mf, i18n("MainF.MI_aktualizovatCrl")));
		answerFileChooser(bad);
		assertEquals(i18n("MainF.MSG_aktualizovatCRL_neniValidni"), answerOptionPane("OK"));
		assertEquals(before + 1, env.crlDir().list().length);
	}

	@Test
	public void errorOutputZip() throws Exception {
		// The zip is expected under `Main.workDirFilename`. It is deleted first so that the checks
		// below can only pass on a freshly written file.
		File zip = new File(Main.workDirFilename, "error.zip");
		zip.delete();
		click(button(mf, i18n("MainF.MI_chybovyVystup")));
		assertEquals(String.format(i18n("MainF.MSG_chybovyVystup_ok"), zip.getPath()), answerOptionPane("OK"));
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("log.txt"));
			assertNotNull(z.getEntry("dir.txt"));
		}
	}

	@Test
	public void helpContents() {
		click(button(mf, i18n("MainF.MI_obsah")));
		// The help window is recognised by containing a `JHelp`, then disposed on the event thread
		// so that later searches do not find it.
		Window w = waitForWindow("help window", x -> find(x, JHelp.class) != null, TIMEOUT_MS);
		onEdt(w::dispose);
	}

	@Test
	public void onlineHelpWithoutBrowserSaysSo() {
		// with a browser the job opens it; here (Xvfb, no desktop) it must tell the user
		Assume.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		click(button(mf, i18n("MainF.MI_online")));
		assertEquals(i18n("MainF.MSG_onlineHelp_error"), answerOptionPane("OK"));
	}

	@Test
	public void about() {
		click(button(mf, i18n("MainF.MI_oAplikaci")));
		Window d = waitForWindow(i18n("AboutD.WT_constructor"));
		// The about dialog must have exactly three tabs.
		assertEquals(3, (int) onEdt(() -> find(d, JTabbedPane.class).getTabCount()));
		click(button(d, i18n("AboutD.BT_zavrit")));
		waitFor("about closed", () -> !d.isShowing(), TIMEOUT_MS);
	}

	@Test
	public void quitAnsweredNoKeepsWindow() {
		click(button(mf, i18n("MainF.MI_konec")));
		// No keeps the program running, so the window must still be showing.
		assertEquals(i18n("MainF.MSG_appQuit"), answerOptionPane(i18n("BT_no")));
		assertTrue(onEdt(mf::isShowing));
	}

	/** Quit answered Yes ends the program: run in a JVM of its own, started by Main as the user does. */
	@Test
	public void quitAnsweredYesCleansUpAndExits() throws Exception {
		// A work directory of its own, so the child's `jcrypta.log` is separate from this JVM's
		// files.
		File wd = new File(env.root, "work-quit");
		File out = new File(env.root, "quit.out");
		// Same Java home and class path as the test, with `gui`, root and work directory given as
		// system properties, running `QuitYes` as its main class.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dgui=true",
				"-Djcrypta.root=" + env.installDir, "-Djcrypta.workDir=" + wd, QuitYes.class.getName());
		// Output and errors go to one file, which the failure messages print.
		pb.redirectErrorStream(true).redirectOutput(out);
		Process p = pb.start();
		// After 120 s the child is killed and the test fails with its output.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("did not exit: " + read(out));
		}
		String log = read(new File(wd, "jcrypta.log"));
		// Exit value 0 means the quit itself ended the JVM; 3 would come from `QuitYes` outliving
		// its 30 s wait.
		assertEquals(read(out), 0, p.exitValue());
		assertTrue(log.contains("Cleanup..."));
	}

	/** The program (Main.main with -Dgui=true), then File > Quit answered Yes; exit code 3 if it stays. */
	public static class QuitYes {
		/**
		 * Runs in the child JVM: starts the program as the user would, waits for its main window,
		 * and answers the quit question with Yes.
		 */
		public static void main(String[] args) {
			Main.main(new String[0]);
			Window w = waitForWindow("main window", x -> x instanceof MainF, TIMEOUT_MS);
			click(button(w, i18n("MainF.MI_konec")));
			answerOptionPane(i18n("BT_yes"));
			// The quit is expected to end the JVM during this pause; reaching the next line means
			// it did not.
			sleep(30000);
			System.exit(3);
		}
	}
}
