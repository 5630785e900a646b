package cz.i.jcrypta.gui;

import cz.i.jcrypta.ITaskOutput;

import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementace {@link ITaskOutput}, instance vystupu uchovava, <br> 
 * aby je bylo mozne error outputy vypisovat vsechny najednou.
 */
public class TextAreaTaskOutput implements ITaskOutput {
    
    private static final Log log = LogFactory.getLog(TextAreaTaskOutput.class);
    
    private static final int INIT_LEN = 1024;
    private final JTextArea ta;
    private static StringBuffer buf = new StringBuffer(INIT_LEN);
    
    private static final List<JTextArea> instances = new ArrayList<JTextArea>();

    
    /**
     * Konstruktor. Volat v dispatch threadu ! 
     */
    public TextAreaTaskOutput() {
        if (!EventQueue.isDispatchThread()) throw new IllegalStateException("TextAreaTaskOutput not initialized in event dispatch thread.");
        ta = new JTextArea();
        ta.setLineWrap(true);
        ta.setFont(new Font("Dialog", Font.BOLD, 10));
        ta.setEditable(false);
        ta.setText("");
        ta.setWrapStyleWord(true);
        ta.setTabSize(8);
        ta.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        ta.setCaretPosition(0);
        add(ta);
        refreshComponents();
    }    
    
    private static synchronized void add(final JTextArea ta) {
        if (ta != null) instances.add(ta);
    }
    
    public JComponent getJComponent() {
		return ta;
	}
	
    // jakakoli metoda z append nebo setLength nebo clear je snychronized
    // aby v jednom vlakne nemohlo souasne pouzivat tyto metody
	
	private void refreshComponents() {
	    Runnable r = new Runnable() {
	        @Override
            public void run() {
	            synchronized (TextAreaTaskOutput.class) {
	                String s = buf.toString();
	                for (JTextArea x : instances) {
	                    x.setText(s);
	                    x.setCaretPosition(s.length()); 
	                }
	            }
	        }
	    };
	    if (EventQueue.isDispatchThread()) r.run();
	    else { // not waiting: the caller holds this output's lock, which the event thread may be waiting for
            try {
                EventQueue.invokeLater(r);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
	    }
	}
	
	/**
	 * Pripoji vstupni retezec na konec {@link TextAreaTaskOutput} na novy radek.
	 *
	 * @param s
	 */
	@Override
    public synchronized void appendln(String s) {
		buf.append(s + "\n");
        refreshComponents();
	}

    @Override
    public synchronized void append(String s) {
        buf.append(s);
        refreshComponents();
    }
	
	@Override
    public synchronized String toString() {
		return buf.toString();
	}
	
	/**
	 * Vrati celkouvou delku vsech zapsanych retezcu do {@link TextAreaTaskOutput}.
	 *
	 * @return delka chybovych vystupu
	 */
	@Override
    public synchronized int length() {
		return buf.length();
	}

	/**
	 * Nastavi celkovou delku vystupnich chyb na urcitou hodnotu.
	 *
	 * @param len nova celkova delka vsech vystupnich chyb
	 */
	@Override
    public synchronized void setLength(int len) {
		buf.setLength(len);
        refreshComponents();
	}
	
	/**
	 * Odstrani (vymaze) vsechny chyby, vystupnim proudem je nyni prazdny
	 * retezec.
	 */
	@Override
    public synchronized void clear() {
		buf.setLength(0);
        refreshComponents();
	}
    
}
