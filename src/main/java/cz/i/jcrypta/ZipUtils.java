/*
 * Zips a list of files into a stream or file, and unzips a stream or file into a directory, with
 * name collisions decided by an IZipOverwrite callback or by a boolean flag. The file-path unzip
 * methods first compare the file's first four bytes with the local file header signature, then
 * reopen it buffered and pass it to the matching stream method. Each extracted entry goes through
 * checkInsideDir before any directory or file is created. The stream unzip methods record every
 * file they open for writing, and on any failure they delete all of those, including ones that
 * replaced existing files, before rethrowing.
 */
package cz.i.jcrypta;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipUtils {

    private static final Log log = LogFactory.getLog(ZipUtils.class);

    /**
     * Signature of the first bytes of every zip file.
     */
    private static final int ZIP_LOCAL_FILE_HEADER_SIGNATURE = 0x04034B50;

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private ZipUtils() {
        // nothing
    }


    /**
     * Zipne vsechny soubory ze seznamu files (seznam obsahuje string s filename) do
     * zip file s cestou fn.
     * Zadna rekurze. Ve filename muzou byt mezery apod.
     * @param fn
     * @param files
     * @throws IOException
     */
    public static void zipFiles(String fn, String inDir, List<String> files) throws IOException {

        // Starts as null so the finally block can tell whether the FileOutputStream was ever
        // opened.
        OutputStream out = null;

        try {
            // FileOutputStream creates fn or truncates an existing file, so an earlier archive at
            // that path is replaced.
            out = new BufferedOutputStream(new FileOutputStream(fn));
            // The stream overload closes out through zip.close(), so the finally block here only
            // matters when opening or wrapping fails first.
            zipFiles(out, inDir, files);

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Zipne vsechny soubory ze seznamu files (seznam obsahuje filename) do
     * OutputStream. Zadna rekurze. Ve filename muzou byt mezery apod.
     * POZOR: vstupni OutputStream je po skonceni zavren.
     * @param out
     * @param files
     * @throws IOException
     */
    public static void zipFiles(OutputStream out, String inDir, List<String> files) throws IOException {

        ZipOutputStream zip = null;
        // Declared outside the loop so the finally block can close whichever source file was open
        // when a read or write failed.
        InputStream in = null;

        try {
            // open zip output stream:
            zip = new ZipOutputStream(out);
            // With DEFLATED, entries need no size or CRC set in advance, unlike STORED.
            zip.setMethod(ZipEntry.DEFLATED);

            ZipEntry entry = null;
            byte[] data = new byte[4096];
            int cnt = 0;

            // Entries are written in list order; an empty list yields an archive with no entries,
            // and a repeated name makes putNextEntry throw a ZipException.
            for (int i = 0; i < files.size(); i++) {

                String fn = files.get(i);
                File f = null;
                // With a null inDir each name resolves against the working directory; otherwise it
                // resolves under inDir. The entry name is always fn as given, e.g. inDir "/data"
                // and fn "a b.txt" reads /data/a b.txt but stores "a b.txt".
                if(inDir == null){
                	f = new File(fn);
                }else{
                	f = new File(inDir, fn);
                }

                // new zip entry:
                entry = new ZipEntry(fn);
                // putNextEntry also closes the previous entry, so no explicit closeEntry call is
                // needed between files.
                zip.putNextEntry(entry);

                // otevira input stream (soubor) - pouzivam BufferedInputStream:
                in = new BufferedInputStream(new FileInputStream(f));

                // cte a zipuje soubor:
                while ((cnt = in.read(data)) != -1) {

                    zip.write(data, 0, cnt);
                }

                // close the input stream:
                in.close();
                in = null;
            }

        } finally {
            if (in != null) {
                in.close();
            }
            // Closing the ZipOutputStream writes the central directory and closes the caller's out
            // as well.
            if (zip != null) {
                zip.close();
            }
        }

    }

    /**
     * Kdyz dochazi ke kolizi souboru pri unzip
     */
    public static enum EZipOverwrite { OVERWRITE, SKIP, CANCEL, EXCEPTION }
    
    /**
     * Rozhrani definujici co udelat se souborem pri kolizi jmena
     * pri rozbalovani.
     */
    public static interface IZipOverwrite {

        /**
         * Jak zachovat zipovany soubor s kolizi jmena v cilovem adresari
         * (overwrite, preskocit, cancel) ?
         * @param fn
         * @return overwrite type being applied
         */
        EZipOverwrite getZipOverwriteType(String fn);
    }

    /**
     * Gives the same answer for every colliding file, e.g. new
     * DefaultZipOverwrite(EZipOverwrite.SKIP) keeps all existing files.
     */
    public static class DefaultZipOverwrite implements IZipOverwrite {

    	private final EZipOverwrite eo;

    	public DefaultZipOverwrite(EZipOverwrite eo) { 
    		this.eo = eo; 
    	}

    	@Override
    	public EZipOverwrite getZipOverwriteType(String fn) { 
    		return eo; 
    	}

    }

    

    /**
     * Asks the user through a modal dialog for each collision and remembers "overwrite all" or
     * "skip all", so one instance keeps its answers across calls.
     */
    public static class GUIZipOverwrite implements IZipOverwrite {

        private final Window parent;
        /**
         * Written by the dialog Runnable and read after it, which is why the Runnable must finish
         * before getZipOverwriteType returns.
         */
        private EZipOverwrite eo;
        private boolean overwriteAll;
        private boolean skipAll;

        /**
         * @param parent for centering in GUI
         */
        public GUIZipOverwrite(Window parent){

            this.parent = parent;
            // EXCEPTION is the answer whenever the dialog could not produce a choice.
            this.eo = EZipOverwrite.EXCEPTION;
            this.overwriteAll = false;
            this.skipAll = false;
        }

    	@Override
        public EZipOverwrite getZipOverwriteType(String fn) {

            // Once either flag is set, eo already holds OVERWRITE or SKIP from that answer and is
            // returned without asking again.
            if(overwriteAll == true || skipAll == true) {
                return eo;
            }

            // Reset before each dialog so a failed invokeAndWait returns EXCEPTION rather than the
            // previous answer.
            eo = EZipOverwrite.EXCEPTION;
            // The anonymous Runnable can only capture effectively final locals, hence this copy of
            // fn.
            final String ffn = fn;

            Runnable r = new Runnable() {

                @Override
                public void run() {

                    // The option order fixes the indices tested below: 0 overwrite, 1 overwrite
                    // all, 2 skip, 3 skip all, 4 cancel.
                    Object[] options = {
                        i18n("ZipUtils.BT_overwrite"),
                        i18n("ZipUtils.BT_overwriteAll"),
                        i18n("ZipUtils.BT_skip"),
                        i18n("ZipUtils.BT_skipAll"),
                        i18n("ZipUtils.BT_storno")};

                    // showOptionDialog returns the index of the chosen option or CLOSED_OPTION;
                    // options[4] makes cancel the initially selected button.
                    int result = JOptionPane.showOptionDialog(parent,
                               i18n("ZipUtils.MSG_file_exists", ffn),
                               i18n("MSG_warning"),
                               JOptionPane.DEFAULT_OPTION,
                               JOptionPane.WARNING_MESSAGE,
                               null,
                               options,
                               options[4]);

                    if(result == 0) { // i.e. "overwrite"
                        eo = EZipOverwrite.OVERWRITE;

                    } else if(result == 1) { // i.e "overwrite all"
                        eo = EZipOverwrite.OVERWRITE;
                        overwriteAll = true;

                    } else if(result == 2) { // i.e. "skip"
                        eo = EZipOverwrite.SKIP;

                    } else if(result == 3) { // i.e. "skip all"
                        eo = EZipOverwrite.SKIP;
                        skipAll = true;

                    } else if(result == 4) { // i.e. "storno"
                        eo = EZipOverwrite.CANCEL;

                    } else if(result == JOptionPane.CLOSED_OPTION) { // i.e. send storno
                        eo = EZipOverwrite.CANCEL;
                    
                    } else {
                        // When run directly on the event thread this exception leaves
                        // getZipOverwriteType; when run through invokeAndWait it is caught below
                        // and becomes EXCEPTION.
                        throw new IllegalStateException("Unknown getZipOverwriteType JOptionPane result: " + result);
                    }
                }
            };

            // Swing dialogs must run on the event dispatch thread, and invokeAndWait throws an
            // Error when called from that thread, so the Runnable runs directly there.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                try {
                    // Blocks until the dialog is closed, so eo holds the user's choice when it is
                    // returned.
                    EventQueue.invokeAndWait(r);
                } catch (Throwable e) {
                    // Covers interruption and any exception thrown inside the Runnable; the unzip
                    // loop turns the resulting EXCEPTION into an AppException.
                    log.error(e.getMessage(), e);
                    eo = EZipOverwrite.EXCEPTION;
                }
            }

            return eo;
        }

        private static String i18n(String key) {
            // Looks the key up in the resource bundle held by Ctx.getInstance();
            // ResourceBundle.getString throws MissingResourceException for an unknown key.
            return Ctx.getInstance().resourceBundle.getString(key);
        }

        private static String i18n(String key, Object... args) {
            // The looked-up text is used as a String.format pattern, so placeholders in it are
            // filled from args, e.g. the colliding file's absolute path.
            return String.format(i18n(key), args);
        }

    }
    
    /**
     * Overi zip signaturu souboru fn a rozzipne ho do daneho directory;
     * kolize jmen resi podle instance IZipOverwrite.
     * @param fn
     * @param outDir
     * @param overwrite
     * @throws IOException
     * @throws AppException
     */
    public static void unzipFiles(String fn, String outDir, IZipOverwrite overwrite)
                throws IOException, AppException {

        InputStream in = null;
        try {
            boolean ok = true;
            in = new FileInputStream(fn);
            // check the 4-byte local file header signature (little endian)
            for(int i = 0; i < 4; i++){
                // read() returns -1 at end of file, so files shorter than four bytes fail the
                // check.
                int r = in.read();
                // (low) byte shift up
                int b = (ZIP_LOCAL_FILE_HEADER_SIGNATURE >>> (i * 8)) & 0xFF;
                if (r != b) {
                    ok = false;
                    break;
                }
            }
            // Closed so the file can be reopened from byte 0; the four bytes read here must not be
            // lost for ZipInputStream.
            in.close();
            if(!ok){
                throw new ZipException("error in opening zip file");
            }

            in = new BufferedInputStream(new FileInputStream(fn));
            unzipFiles(in, outDir, overwrite);

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    /**
     * Rozzipne z InputStreamu zipped soubor do daneho directory
     * a kdyz v cilovem ma dojit k overwritu tak podle instance IZipOverwrite
     * getZipOverwriteType() metody se patricne zachova.
     * @param in
     * @param outDir
     * @param overwrite
     * @throws IOException
     * @throws AppException
     */
    public static void unzipFiles(InputStream in, String outDir, IZipOverwrite overwrite)
                throws IOException, AppException {

    	// Holds absolute paths of files opened for writing in this call; it is used only for
    	// cleanup when an error occurs.
    	Set<String> doneFiles = new HashSet<String>();

    	ZipInputStream zis = null; 
    	OutputStream out = null;
          
    	try {
    		zis = new ZipInputStream(in);
    		   
            byte[] buf = new byte[1024];
            int cnt = 0;
            ZipEntry ze = null;

            // getNextEntry returns null after the last entry and positions the stream at the start
            // of each entry's data.
            while((ze = zis.getNextEntry()) != null) {

                String zename = ze.getName();
                log.debug("ZipEntry: name=" + zename);

                // Directory entries are skipped; the needed directories are created from file
                // entries' parent paths below.
                if(ze.isDirectory()) {
                    log.debug("ZipEntry: ignore directory: " + zename);
                    continue;
                }

                // Removes only one leading slash: "/a/b.txt" becomes "a/b.txt", while "//a"
                // becomes "/a".
                if(zename.startsWith("/")) {
                    zename = zename.substring(1);
                    log.debug("ZipEntry: absolute name found: using relative path: " + zename);
                }

                // Runs before mkdirs and before the file is opened, so an entry such as "../x.txt"
                // throws AppException before anything is written for it.
                checkInsideDir(outDir, zename);

                // vytvori directories jestli je treba:
                File ftmp = new File(zename);
                // Parent of the relative name, e.g. "a/b/c.txt" gives "a/b"; a plain "c.txt" gives
                // null and nothing is created.
                ftmp = ftmp.getParentFile();

                if(ftmp != null) {

                    ftmp = new File(outDir, ftmp.getPath());

                    if(ftmp.exists() == false) {
                        // The mkdirs result is ignored; if creation failed, the FileOutputStream
                        // below fails with FileNotFoundException, which triggers cleanup.
                        ftmp.mkdirs();
                        log.debug("ZipEntry: parent directories created: " + ftmp.getAbsolutePath());
                    }
                }

                // get file (out) and overwrite options:
                boolean write = true;
                File f = new File(outDir, zename);
                if(f.exists() == true) {

                    // Without a callback every collision is an error.
                    if(overwrite == null) {
                        throw new AppException("File already exists: " + f.getAbsolutePath());
                    }

                    // Passes the absolute path, which GUIZipOverwrite shows in its dialog.
                    EZipOverwrite eo = overwrite.getZipOverwriteType(f.getAbsolutePath());
                    if(eo == EZipOverwrite.CANCEL) {

                        log.debug("Cancel: " + f.getAbsolutePath());
                        // Returning ends the whole unzip without cleanup, so files extracted
                        // before the cancel stay on disk; the finally block still closes the
                        // streams.
                        return;

                    } else if(eo == EZipOverwrite.OVERWRITE) {

                        write = true;
                        log.warn("Overwrite: " + f.getAbsolutePath());

                    } else if(eo == EZipOverwrite.SKIP) {

                        // The entry's data is still read below but discarded.
                        write = false;
                        log.debug("Skip: " + f.getAbsolutePath());

                    } else if(eo == EZipOverwrite.EXCEPTION) {
                        throw new AppException("File already exists: " + f.getAbsolutePath());
                    } else {
                        // Reached when the callback returns null, since null matches none of the
                        // constants.
                        throw new IllegalStateException("Unknown EZipOverwrite type: " + eo);
                    }
                }

                if(write == true) {

                	// FileOutputStream truncates an existing file, so OVERWRITE replaces its
                	// content entirely.
                	out = new BufferedOutputStream(new FileOutputStream(f));
                	// Recorded right after opening, so a partly written file is also deleted if
                	// the copy fails.
                	doneFiles.add(f.getAbsolutePath());
                }

                // On a ZipInputStream, -1 marks the end of the current entry, not of the archive.
                while ((cnt = zis.read(buf)) != -1) {
                    if(write == true) {
                        out.write(buf, 0, cnt);
                    }
                }

                if(write == true) {
                    out.close();
                }
                // Cleared so the finally block does not close an already closed stream; it stays
                // set only when a failure interrupts an entry.
                out = null;
            }
    			
    	} catch(Throwable e) {

            // delete all known files
            for(String n: doneFiles) {
            	File f = new File(n);
            	// The delete result is ignored, so a file that cannot be removed is only logged as
            	// deleted.
            	f.delete();
            	log.debug("Cleanup: file deleted: " + f.getAbsolutePath());
            }

            // IOException, AppException and Error are rethrown unchanged; anything else, such as
            // the IllegalStateException above, is wrapped in an IOException to fit the declared
            // throws clause.
            if(e instanceof IOException) {
                throw (IOException)e;
            } else if(e instanceof AppException) {
                throw (AppException)e;
            } else if(e instanceof Error) {
                throw (Error)e;
            }
            throw new IOException(e);

    	} finally {
    		if (out != null) {
    			out.close();
    		}
    		if (zis != null) {
    			// Closing the ZipInputStream also closes the caller's input stream.
    			zis.close();
    		}
    	}
    }

    /**
     * Same signature check and reopen as unzipFiles, but collisions are decided by the boolean
     * instead of a callback.
     */
    public static void unzipFiles_exception(String fn, String outDir, boolean overwrite)
                throws IOException, AppException {

        InputStream in = null;

        try {
            boolean ok = true;
            in = new FileInputStream(fn);
            // check the 4-byte local file header signature (little endian)
            for(int i = 0; i < 4; i++){
                int r = in.read();
                // (low) byte shift up
                int b = (ZIP_LOCAL_FILE_HEADER_SIGNATURE >>> (i * 8)) & 0xFF;
                if (r != b) {
                    ok = false;
                    break;
                }
            }
            in.close();
            if(!ok){
                throw new ZipException("error in opening zip file");
            }

            in = new BufferedInputStream(new FileInputStream(fn));
            unzipFiles_exception(in, outDir, overwrite);

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    /**
     * Works like the callback-based stream unzip, except that an existing file causes an
     * AppException when overwrite is false and is replaced when it is true; there is no skip or
     * cancel.
     */
    public static void unzipFiles_exception(InputStream in, String outDir, boolean overwrite)
                throws IOException, AppException {

    	Set<String> doneFiles = new HashSet<String>();
    	ZipInputStream zis = null;
          OutputStream out = null;
          
    	try {
    		zis = new ZipInputStream(in);
    		   
              byte[] buf = new byte[1024];
              int cnt = 0;
              ZipEntry ze = null;

              while((ze = zis.getNextEntry()) != null) {

                  String zename = ze.getName();
                  log.debug("ZipEntry: name=" + zename);

                  if(ze.isDirectory()) {
                      log.debug("ZipEntry: ignore directory: " + zename);
                      continue;
                  }

                  if(zename.startsWith("/")) {
                      zename = zename.substring(1);
                      log.debug("ZipEntry: absolute name found: using relative path: " + zename);
                  }

                  checkInsideDir(outDir, zename);

                  // vytvori directories jestli je treba:
                  File ftmp = new File(zename);
                  ftmp = ftmp.getParentFile();

                  if(ftmp != null) {

                      ftmp = new File(outDir, ftmp.getPath());

                      if(ftmp.exists() == false) {
                          ftmp.mkdirs();
                          log.debug("ZipEntry: parent directories created: " + ftmp.getAbsolutePath());
                      }
                  }

                  // get file (out) and overwrite options:
                  File f = new File(outDir, zename);
                  if(f.exists() == true) {
                      // With overwrite false, the first existing target aborts the run and deletes
                      // every file already extracted in this call.
                      if(overwrite != true) {
                          throw new AppException("File already exists: " + f.getAbsolutePath());
                      }

                      log.warn("Overwrite: " + f.getAbsolutePath());
                  }

                  out = new BufferedOutputStream(new FileOutputStream(f));
                  doneFiles.add(f.getAbsolutePath());

                  while ((cnt = zis.read(buf)) != -1) {
                      out.write(buf, 0, cnt);
                  }
                  out.close();
                  out = null;
              }
    			
    	} catch(Throwable e) {

    		// delete all known files
    		for(String n: doneFiles) {
    			File f = new File(n);
    			f.delete();
    			log.debug("Cleanup: file deleted: " + f.getAbsolutePath());
    		}

    		if(e instanceof IOException) {
    			throw (IOException)e;
    		} else if(e instanceof AppException) {
    			throw (AppException)e;
    		} else if(e instanceof Error) {
    			throw (Error)e;
    		}
    		throw new IOException(e);

    	} finally {
    		if (out != null) {
    			out.close();
    		}
    		if (zis != null) {
    			zis.close();
    		}
    	}
    }

    /**
     * Rejects zip entry names that would resolve outside the target directory.
     */
    private static void checkInsideDir(String outDir, String zename) throws IOException, AppException {
        // The empty child name yields outDir itself; canonicalising resolves "..", "." and
        // symbolic links so both paths are compared in the same form.
        File base = new File(outDir, "").getCanonicalFile();
        File target = new File(outDir, zename).getCanonicalFile();
        // Path.startsWith compares whole name elements, so with base /out the target /out2/x is
        // rejected, and "a/../../x" resolves to /x and is rejected too.
        if (!target.toPath().startsWith(base.toPath())) {
            throw new AppException("Zip entry outside target directory: " + zename);
        }
    }

    /**
     * Create zip entry name list (including directory entries) and return it to the caller.
     * @param fn
     * @return zip entry name list
     * @throws IOException
     */
    public static List<String> createZipEntryNameList(String fn) throws IOException {
        return createZipEntryNameList(fn, true);
    }

    /**
     * Create zip entry name list without directory entries.
     */
    public static List<String> createZipFilenameList(String fn) throws IOException {
        return createZipEntryNameList(fn, false);
     }

    /**
     * Reads names from the central directory through ZipFile; no signature check is done first,
     * and a file that is not a zip makes the ZipFile constructor throw.
     */
    private static List<String> createZipEntryNameList(String fn, boolean dirs)
                throws IOException {

        ZipFile zip = null;
        try {
            List<String> list = new ArrayList<String>();
            ZipEntry entry = null;
            zip = new ZipFile(fn);

            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {

                entry = e.nextElement();
                // Equivalent to !entry.isDirectory() || dirs: file entries are always listed,
                // directory entries only when dirs is true.
                if(!entry.isDirectory() || (entry.isDirectory() && dirs == true)) {
                    list.add(entry.getName());
                }
            }
            // Names are returned in the archive's entry order, exactly as stored, including any
            // leading slash.
            return list;

        } finally {
            if (zip != null) {
                zip.close();
            }
        }
    }

    /**
     * Extracts each of three fixed archives with overwrite off, then prints both name lists; an
     * existing target file or a failed signature check ends the run with an exception.
     */
    public static void main(String [] args) throws Exception {

        String fn = "c:/cygwin1.7/tmp/a.zip";
        System.out.println("fn=" + fn);
        System.out.println("---- unzipFiles_exception() ------------------------------------------------------------------------");
        unzipFiles_exception(fn, "c:/temp/u1", false);
        System.out.println("---- createZipEntryNameList() ------------------------------------------------------------");
        System.out.println(createZipEntryNameList(fn));
        System.out.println("---- createZipFilenameList() -------------------------------------------------------------");
        System.out.println(createZipFilenameList(fn));
        System.out.println("==========================================================================================");

        fn = "c:/cygwin1.7/tmp/b.zip";
        System.out.println("fn=" + fn);
        System.out.println("---- unzipFiles_exception() ------------------------------------------------------------------------");
        unzipFiles_exception(fn, "c:/temp/u2", false);
        System.out.println("---- createZipEntryNameList() ------------------------------------------------------------");
        System.out.println(createZipEntryNameList(fn));
        System.out.println("---- createZipFilenameList() -------------------------------------------------------------");
        System.out.println(createZipFilenameList(fn));
        System.out.println("==========================================================================================");

        fn = "c:/cygwin1.7/tmp/ii";
        System.out.println("fn=" + fn);
        System.out.println("---- unzipFiles_exception() ------------------------------------------------------------------------");
        unzipFiles_exception(fn, "c:/temp/u3", false);
        System.out.println("---- createZipEntryNameList() ------------------------------------------------------------");
        System.out.println(createZipEntryNameList(fn));
        System.out.println("---- createZipFilenameList() -------------------------------------------------------------");
        System.out.println(createZipFilenameList(fn));
        System.out.println("==========================================================================================");
    }

}
