package cz.i.jcrypta.cli;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Funkce pro vstup, ulozeni a nacteni hesla.
 *
 */
public class PasswordUtils {
  private static final Log log = LogFactory.getLog(PasswordUtils.class);

  private static final int PSW_BUF_MAX = 128;

  /** uchovani hesla na disku */
  private static final byte XOR_BYTE = (byte)0xAA;

  /**
   * javadoc: null if and only if the standard input and standard output streams were not both connected to the
   *   current virtual machine's console through which it was started. */
  private static Console console = System.console();


  private PasswordUtils() {
  }

  /**
   * Dotaz na heslo.
   *
   * @return  heslo
   */
  public static char[] inputPassword() throws IOException {
    if (console == null) {
      throw new IllegalStateException("JVM: Console not exists.");
    }

    System.out.print(ConstantsI18n.PASS_PHRASE);
    System.out.print(" ");
    System.out.flush();
    return console.readPassword();
  }

  /**
   * Dotaz na heslo s potvrzenim.
   *
   * @return  heslo
   * @throws AppException  hesla se nerovnaji
   */
  public static char[] inputPasswordWithVerify() throws IOException, AppException {
    if (console == null) {
      throw new IllegalStateException("JVM: Console not exists.");
    }

    System.out.print(ConstantsI18n.PASS_PHRASE);
    System.out.print(" ");
    System.out.flush();
    char[] psw = console.readPassword();

    System.out.print(ConstantsI18n.PASS_PHRASE_VERIFY);
    System.out.print(" ");
    System.out.flush();
    char[] psw2 = console.readPassword();

    if (!Arrays.equals(psw, psw2)) {
      throw new AppException(i18n("PasswordUtils.passwordConfirm_error"));
    }
    
    return psw;
  }

  /**
   * Jednoducha obfuskace hesla pri jeho ukladani na disk.
   *
   * @param psw  puvodni heslo
   * @return     znehodnocene heslo
   */
  private static byte[] xorPassword(char[] psw) {
    byte[] bs = null;
    try {
      bs = String.valueOf(psw).getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      log.error(e.getMessage(), e);
    }
    byte[] enc = new byte[bs.length];
    for (int i = 0; i < bs.length; i++) {
      enc[i] = (byte) (bs[i] ^ XOR_BYTE);
    }

    return enc;
  }

  /**
   * Uchovani hesla na disku.
   *
   * @param password  heslo
   * @param filename  soubor
   */
  public static void storePassword(char[] password, String filename) throws IOException {
    storePassword(password, new File(filename));
  }

  /**
   * Uchovani hesla na disku.
   *
   * @param password  heslo
   * @param file      soubor
   */
  public static void storePassword(char[] password, File file) throws IOException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      byte[] enc = xorPassword(password);
      out.write(enc);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Prevod hodnoty z disku do pameti.
   *
   * @param enc       obfuskovana hodnota
   * @param length    pocet bajtu
   * @return          heslo
   * @see             #storePassword(char[], String)
   */
  private static char[] unxorPassword(byte[] enc, int length) {
    char[] psw = null;
    try {
      byte[] out = new byte[length];
      for (int i = 0; i < length; i++) {
        out[i] = (byte) (enc[i] ^ XOR_BYTE);
      }
      psw = new String(out, "utf-8").toCharArray();
    } catch (UnsupportedEncodingException e) {
      log.error(e.getMessage(), e);
    }

    return psw;
  }

  /**
   * Nacteni hesla z disku.
   *
   * @param filename  soubor
   * @return          heslo
   * @see             #storePassword(char[], String)
   */
  public static char[] loadPassword(String filename) throws IOException {
    return loadPassword(new File(filename));
  }

  /**
   * Nacteni hesla z disku.
   *
   * @param file  soubor
   * @return      heslo
   * @see         #storePassword(char[], String)
   */
  public static char[] loadPassword(File file) throws IOException {
    char[] psw = null;
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // buffer pro kratke heslo
      byte[] enc = new byte[PSW_BUF_MAX];
      int count = in.read(enc);
      // prazdny soubor = prazdne heslo
      psw = unxorPassword(enc, Math.max(count, 0));
    } finally {
      if (in != null) {
        in.close();
      }
    }

    return psw;
  }

  /**
   * Zprava z resource bundle.
   */
  private static String i18n(String key) {
    return Ctx.getInstance().resourceBundle.getString(key);
  }


  public static void main(String[] args) throws Throwable {
    char[] psw;

    psw = inputPassword();
    System.out.println(String.valueOf(psw));
    psw = inputPasswordWithVerify();
    System.out.println(String.valueOf(psw));

    storePassword("abc123".toCharArray(), "c:/temp/heslo");
    psw = loadPassword("c:/temp/heslo");
    System.out.println(String.valueOf(psw));

    File f = new File("c:/temp/heslo2");
    storePassword("".toCharArray(), f);
    psw = loadPassword(f);
    System.out.println(String.valueOf(psw));

    storePassword("".toCharArray(), "c:/temp/heslo3");
    psw = loadPassword("c:/temp/heslo3");
    String spsw = String.valueOf(psw);
    System.out.println(spsw);
    System.out.write(spsw.getBytes("utf-8"));
  }
}
