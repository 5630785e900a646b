package cz.i.jcrypta.gui.crypto;

import static cz.i.jcrypta.gui.GuiTestUtils.*;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.gui.main.dir.DirEntry;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * Small helpers shared by the GUI tests of the crypto dialogs (issue 8).
 */
final class CryptoGuiTestSupport {

	private CryptoGuiTestSupport() {
	}

	static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}

	/** Selects the entry (profile name or file name) in the window's list whose model has the type. */
	static void selectInList(Window w, final Class<?> modelType, final String name) {
		final JList l = find(w, JList.class, x -> modelType.isInstance(x.getModel()));
		onEdt(() -> {
			for (int i = 0; i < l.getModel().getSize(); i++) {
				Object o = l.getModel().getElementAt(i);
				String n = o instanceof DirEntry ? ((DirEntry) o).getName() : o.toString();
				if (n.equals(name)) {
					l.setSelectedIndex(i);
					return;
				}
			}
			throw new AssertionError("Not in the list: " + name);
		});
	}

	/** Answers the showing login dialog with the password. */
	static void answerPassword(String psw) {
		Window pd = waitForWindow(i18n("PasswordD.WT_constructor"));
		setText(find(pd, JPasswordField.class), psw);
		click(button(pd, i18n("PasswordD.BT_ok")));
	}

	static JTextComponent field(Window w, String name) {
		Component c = findByName(w, name);
		if (c == null) {
			throw new AssertionError("No field " + name + " in " + title(w));
		}
		return (JTextComponent) c;
	}

	static String text(final JTextComponent tc) {
		return onEdt(() -> tc.getText());
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Names of the zip entries in the data. */
	static List<String> zipNames(byte[] zip) throws Exception {
		List<String> l = new ArrayList<String>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			l.add(e.getName());
		}
		zis.close();
		return l;
	}

	/** The file with one byte changed (xor) at the position. */
	static File tamper(File f, File to, int pos) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		b[pos] ^= 0x55;
		Files.write(to.toPath(), b);
		return to;
	}
}
