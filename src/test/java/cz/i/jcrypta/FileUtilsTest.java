/*
 * Creates files and a directory in a temp dir, checks which names getFilenameList returns for
 * wildcard masks, and deletes everything afterwards.
 */
package cz.i.jcrypta;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** CLI "s/e PROFILE DIR/MASK" and SignD pick the files to sign by a mask. */
public class FileUtilsTest {

    @Test
    public void filenameListByMask() throws Exception {
        File d = Files.createTempDirectory("mask").toFile();
        try {
            for (String n : new String[] { "a.txt", "B.TXT", "c.pdf", "noext" }) {
                new File(d, n).createNewFile();
            }
            new File(d, "sub.txt").mkdir();
            // The expectations show case-insensitive matching (B.TXT matches *.txt), upper-case
            // names sorted first and the directory sub.txt left out; *.* also matches noext, and ?
            // stands for one character.
            assertEquals(Arrays.asList("B.TXT", "a.txt"), FileUtils.getFilenameList(d.getPath(), "*.txt", false, true));
            assertEquals(Arrays.asList("B.TXT", "a.txt", "c.pdf", "noext"), FileUtils.getFilenameList(d.getPath(), "*.*", false, true));
            assertEquals(Arrays.asList("c.pdf"), FileUtils.getFilenameList(d.getPath(), "?.pdf", false, true));
        } finally {
            for (File f : d.listFiles()) {
                f.delete();
            }
            d.delete();
        }
    }
}
