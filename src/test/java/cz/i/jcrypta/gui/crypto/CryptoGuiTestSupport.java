package cz.i.jcrypta.gui.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Small helpers shared by the GUI tests of the crypto dialogs.
 */
final class CryptoGuiTestSupport {

	private CryptoGuiTestSupport() {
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
		// XOR with a non-zero mask always changes the byte. pos must be within 0..length-1.
		b[pos] ^= 0x55;
		// Written to a separate file so the source stays intact for other tests.
		Files.write(to.toPath(), b);
		return to;
	}
}
