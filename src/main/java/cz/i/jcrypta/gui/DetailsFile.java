/*
 * Collects diagnostics into one zip: the log file is copied into the temporary directory as
 * log.txt, and a recursive listing of the install directory, plus the work directory when it
 * differs, is written there as dir.txt. Both names are zipped from that directory into the given
 * file, and the finally block always deletes the two temporary files. IOExceptions are rethrown
 * wrapped in AppException.
 */
package cz.i.jcrypta.gui;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Constants;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tvorba souboru s detaily (logy atd.).
 *
 */
public class DetailsFile {
  private static final Log log = LogFactory.getLog(DetailsFile.class);

  private DetailsFile() {
  }

  /**
   * Sbaleni logu a adresarovych informaci.
   *
   * @param outFilename  nazev souboru do ktereho se plni vystup
   * @throws AppException  chyba pri operacich se soubory
   */
  public static void create(String outFilename) throws AppException {
    Ctx ctx = Ctx.getInstance();

    String fn = Constants.getLog4jLogFilename();
    // Fails before anything is written to the temporary directory.
    if (!new File(fn).exists()) {
      throw new AppException("Log file not exists: file=" + fn);
    }

    String dir = ctx.cfg.getTmpDir();
    String fnLog = "log.txt";
    String fnDir = "dir.txt";
    String fnLogPath = dir + "/" + fnLog;
    String fnDirPath = dir + "/" + fnDir;

    Writer out = null;
    try {
      FileUtils.copy(fn, fnLogPath);

      // seznam vsech adresaru az do nejnizsi urovne
      out = new FileWriter(fnDirPath);
      FileUtils.getDirListing(Main.installDirFilename, out, true);
      // Skips a second listing when both directories are the same path.
      if (!Main.installDirFilename.equals(Main.workDirFilename)) {
        FileUtils.getDirListing(Main.workDirFilename, out, true);
      }
      // Closing before zipping flushes the listing to disk; nulling out stops the finally block
      // from closing it again.
      out.close();
      out = null;


      List<String> list = new ArrayList<String>();
      list.add(fnLog);
      list.add(fnDir);
      ZipUtils.zipFiles(outFilename, dir, list);

    } catch (IOException ex) {
      throw new AppException(ex);
    } finally {

      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        // A close failure is only logged, so it cannot replace an exception already propagating.
        log.error(e);
      }

      // Runs even after a failure; the boolean results of delete are ignored.
      new File(fnLogPath).delete();
      new File(fnDirPath).delete();
    }
  }
}
