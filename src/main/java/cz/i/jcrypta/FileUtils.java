package cz.i.jcrypta;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Praca so subormi a adresarmi.
 */
public class FileUtils {

    private static final Log log = LogFactory.getLog(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Skopiruje subor (existujuci ciel prepise).
     */
    public static void copy(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copy(String src, String dst) throws IOException {
        copy(new File(src), new File(dst));
    }

    /**
     * Skopiruje vsetky subory (bez podadresarov) z adresara srcDir do adresara dstDir.
     * Relativna cesta srcDir je vzhladom k instalacnemu adresaru (Main.installDirFilename),
     * z neho sa kopiruju data pri vytvoreni pracovneho adresara.
     * Ak srcDir nie je zadany alebo neexistuje, nie je co kopirovat.
     */
    public static void copyFiles(String srcDir, String dstDir) throws IOException {
        if (srcDir == null || srcDir.trim().length() == 0) {
            return;
        }
        File src = new File(srcDir);
        // A relative source is taken under the install directory, not the current one. If the
        // install directory is unknown, it stays relative to the current directory.
        if (!src.isAbsolute() && Main.installDirFilename != null) {
            src = new File(Main.installDirFilename, srcDir);
        }
        if (!src.isDirectory()) {
            log.debug("Nothing to copy, dir not exists: " + src.getAbsolutePath());
            return;
        }
        File dst = new File(dstDir);
        // Source and destination are the same directory once links and relative parts are
        // resolved, so copying would write each file onto itself.
        if (src.getCanonicalFile().equals(dst.getCanonicalFile())) {
            return;
        }
        // Only top-level files are copied; subdirectories are skipped and existing targets are
        // overwritten.
        for (File f : src.listFiles()) {
            if (f.isFile()) {
                copy(f, new File(dst, f.getName()));
            }
        }
    }

    /**
     * Zmaze subor, vysledok nekontroluje.
     */
    public static void deleteFileNoCheck(String filename) {
        new File(filename).delete();
    }

    /**
     * Vytvori novy prazdny subor s jedinecnym menom prefix*suffix v adresari dir.
     */
    public static File touchUniqueFileGetFile(String dir, String prefix, String suffix) throws IOException {
        // File.createTempFile needs a prefix of at least three characters, and a null suffix gives
        // .tmp. The file exists on return.
        return File.createTempFile(prefix, suffix, new File(dir));
    }

    /**
     * Ako {@link #touchUniqueFileGetFile}, vrati absolutnu cestu.
     */
    public static String touchUniqueFileGetFilename(String dir, String prefix, String suffix) throws IOException {
        return touchUniqueFileGetFile(dir, prefix, suffix).getAbsolutePath();
    }

    /**
     * @return subor f s priponou zmenenou na ext (napr. ".p7s"), bez pripony -&gt; ext pripojena
     */
    public static File changeExtension(File f, String ext) {
        String n = f.getName();
        int i = n.lastIndexOf('.');
        // The i > 0 test keeps a leading-dot name whole: .profile becomes .profile.p7s, while
        // a.b.txt becomes a.b.p7s.
        if (i > 0) {
            n = n.substring(0, i);
        }
        return new File(f.getParentFile(), n + ext);
    }

    /**
     * Zoznam mien suborov v adresari dir (bez rekurzie), ktore vyhovuju maske (znaky * a ?,
     * "*.*" a "*" = vsetko).
     *
     * @param caseSensitive rozlisovat velke a male pismena v maske
     * @param onlyFiles iba subory, nie adresare
     * @return mena relativne k dir, zoradene
     * @throws IOException adresar neexistuje
     */
    public static List<String> getFilenameList(String dir, String mask, boolean caseSensitive, boolean onlyFiles)
    throws IOException {
        File d = new File(dir);
        if (!d.isDirectory()) {
            throw new IOException("Directory not exists: " + d.getAbsolutePath());
        }
        Pattern p = maskToPattern(mask, caseSensitive);
        File[] files = d.listFiles();
        // All entries come from one directory, so sorting by path sorts by name.
        Arrays.sort(files);
        List<String> result = new ArrayList<String>();
        for (File f : files) {
            if (onlyFiles && !f.isFile()) {
                continue;
            }
            if (p.matcher(f.getName()).matches()) {
                result.add(f.getName());
            }
        }
        return result;
    }

    private static Pattern maskToPattern(String mask, boolean caseSensitive) {
        // *.* is widened to * so that names without a dot also match.
        if ("*.*".equals(mask)) {
            mask = "*";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : mask.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                // Every other character is quoted, so regex metacharacters in the mask match
                // literally. matches() then needs the whole name to fit: *.p7? matches x.p7s but
                // not x.p7s.bak.
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
    }

    /**
     * Vypise do out zoznam suborov adresara (velkost, cas zmeny, cesta).
     *
     * @param recursive aj podadresare
     */
    public static void getDirListing(String dir, Writer out, boolean recursive) throws IOException {
        File d = new File(dir);
        out.write(d.getAbsolutePath() + File.separator + "\n");
        File[] files = d.listFiles();
        // If the path is not a directory or cannot be read, only the header line is written.
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    // A subdirectory's listing is written in place, in sorted order among the
                    // files.
                    getDirListing(f.getAbsolutePath(), out, true);
                }
            } else {
                out.write(String.format("%12d  %s  %s%n", f.length(), DateUtils.formatDateTime(new Date(f.lastModified())), f.getAbsolutePath()));
            }
        }
    }
}
