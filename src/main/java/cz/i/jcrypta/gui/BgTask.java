package cz.i.jcrypta.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Spusteni operaci v rezimu BackgroundTask s indikaci behu.
 *
 * <p>Chci provadet vlakno, celou aplikaci blokovat modalnim dialogem, je nutna informace jak
 *   vlakno dopadlo atd.
 */
public abstract class BgTask {
  private static final Log log = LogFactory.getLog(BgTask.class);

  /** probehla metoda {@link #execute()} */
  private boolean executed;

  private boolean error;

  private Throwable throwable;

  /** beh */
  private Thread t;

  private Window parent;
  private JDialog d;
  private JLabel msgL;

  /**
   * Konstruktor.
   * Dale metodou {@link #setMsg(String)} lze nastavit indikacni informaci na dialogu.
   *
   * @param parent    okno nad kterym se nastavuje grafika
   * @param msg       informace na indikacnim panelu
   */
  public BgTask(Window parent, String msg) {
    this.parent = parent;

    d = new JDialog(parent);
    d.setModal(true);
    d.setUndecorated(true);
    d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    d.setResizable(false);

    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createCompoundBorder (
        BorderFactory.createBevelBorder(BevelBorder.RAISED),
        BorderFactory.createEmptyBorder(25, 20 * 4 +3, 25,20 * 4 +3)));

    msgL = new JLabel(msg, SwingConstants.CENTER);
    Font f = msgL.getFont().deriveFont(Font.BOLD);
    msgL.setFont(f);

    p.add(msgL);

    d.getContentPane().add(p, BorderLayout.CENTER);
    d.pack();

    d.setLocationRelativeTo(parent);

    executed = false;
    error = false;
    throwable = null;
  }

  /**
   * Nastaveni textu do indikacniho panelu. Lze volat z libovolneho vlakna.
   */
  public void setMsg(String s) {
    if (msgL == null) {
      return;
    }
    if (s == null) {
      s = "";
    }
    final String fs = s;

    Runnable r = new Runnable() {
      @Override
      public void run() {
        msgL.setText(fs);
        d.pack();
        d.setLocationRelativeTo(parent);
      }
    };

    if (EventQueue.isDispatchThread()) {
      r.run();
    } else {
      EventQueue.invokeLater(r);
    }
  }

  /**
   * Nastartovani vlakna. Prvotni metoda ktera se vola po vytvoreni instance. 
   */
  public void execute() {
    if (executed) {
      throw new IllegalStateException("BgTask already executed.");
    }
    executed = true;

    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("BgTask not initialized in event dispatch thread.");
    }

    Runnable r = new Runnable() {
      @Override
      public void run() {
        setError(false);
        setThrowable(null);
        
        try {
          doInNewThread();
        } catch (final Throwable e) {
          log.error(e.getMessage(), e);
          setError(e);
        } finally {

          Runnable r2 = new Runnable() {
            @Override
            public void run() {
              d.setVisible(false);
              d.dispose();
              d = null;

              try {
                doInEDTSync();
              } catch (final Throwable e) {
                log.error(e.getMessage(), e);
                setError(e);
              }
            }
          };

          try {
            EventQueue.invokeAndWait(r2);
          } catch (Throwable e) {
            log.error(e.getMessage(), e);
            setError(e);
          } finally {
            // dialog zavrit i v pripade chyby pri invokeAndWait
            if (d != null) {
              d.setVisible(false);
              d.dispose();
            }
          }
        }

      }
    };

    setThread(new Thread(r));
    getThread().start();

    // modalni dialog blokuje, dokud ho vlakno nezavre
    d.setVisible(true);
  }

  /**
   * Stav validace.
   *
   * @return  vraci TRUE, pokud doslo k vyjimce
   */
  synchronized public boolean isError() {
    return error;
  }

  /**
   * Nastaveni stavu validace.
   *
   * @param error
   */
  synchronized protected void setError(boolean error) {
    this.error = error;
  }

  /**
   * Nastaveni vyjimky a stavu error.
   *
   * @param throwable
   */
  synchronized protected void setError(Throwable throwable) {
    this.error = true;
    this.throwable = throwable;
  }

  /**
   * Vyjimka pouzivane pro zobrazeni informaci.
   *
   * @return  vyjimka o ktere rozhoduju ze stavem error
   * @see #isError()
   */
  synchronized public Throwable getThrowable() {
    return throwable;
  }

  /**
   * Nastaveni vyjimky.
   *
   * @param throwable
   */
  synchronized private void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  /**
   * Nastaveni vlakna.
   *
   * @param t
   */
  synchronized private void setThread(Thread t) {
    this.t = t;
  }

  /**
   * Aktualni nastartovane vlakno.
   *
   * @return
   */
  synchronized public Thread getThread() {
    return t;
  }

  /**
   * Pracovni metoda ve vlastnim vlakne.
   *
   * @throws Throwable
   */
  protected void doInNewThread() throws Throwable {
    log.debug("BgTask:doInNewThread: " + Thread.currentThread());

    for (int i = 0; i < 10; i++) {
      log.debug(i);
      try {
        Thread.sleep(800L);
      } catch (InterruptedException e) {
        log.error(e.getMessage(), e);
      }
    }

    log.debug("BgTask:doInNewThread: end");
  }

  /**
   * Zaver jiz ve vlakne EDT. Vychozi implementace pri chybe nic nedela.
   *
   * @throws Throwable
   */
  protected void doInEDTSync() throws Throwable {
    if (isError()) {
      return;
    }

    log.debug("" + Thread.currentThread());
    // modalni okno nad plochou
    JOptionPane.showMessageDialog(null, "Testovaci modalni okno");
    log.debug("");
  }

}
