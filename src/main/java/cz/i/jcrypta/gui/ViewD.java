package cz.i.jcrypta.gui;

import cz.i.jcrypta.Ctx;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog pro zobrazeni vysledku nebo obecne infa (LOG).
 */
public class ViewD extends JDialog {

	private JCheckBox lineWrapCHB;
	
	private JTextArea ta;
	
	
    private static String createTitle() {
        return " " + i18n("ViewD.WT_constructor");
    }    
    
	/**
	 * Konstruktor.
	 * @param p parent dialog
	 */
	public ViewD(Window p) {
		this(p, createTitle());
	}

	/**
	 * Konstruktor.
	 */
	public ViewD() {
		this(Ctx.getInstance().mainF, createTitle());
	}
	
	/**
	 * Primy konstruktor, viz. {@link ViewD}.
	 * @param p parent
	 * @param t title
	 */
	private ViewD(Window p, String t) {
		super(p, t);
		setAlwaysOnTop(false);
		setModal(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(true);
		
		JPanel c = new JPanel(new BorderLayout());
		lineWrapCHB = new JCheckBox(i18n("ViewD.CHB_zalamovat"), false);
		lineWrapCHB.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				ta.setLineWrap(lineWrapCHB.isSelected());
			}
		});
		ta = new JTextArea();
		ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
		ta.setEditable(false);
		ta.setText("");
		ta.setLineWrap(lineWrapCHB.isSelected());
		ta.setWrapStyleWord(true);
		ta.setTabSize(8);
		ta.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane sp = new JScrollPane(ta);
		c.add(sp, BorderLayout.CENTER);
		
		JPanel pBot = new JPanel(new BorderLayout());
		pBot.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 30));
		pBot.add(lineWrapCHB, BorderLayout.WEST);
		JButton b = new JButton("OK");
		b.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				setVisible(false);
			} 
		});
		pBot.add(b, BorderLayout.EAST);
		pBot.add(new JLabel(" "), BorderLayout.CENTER);  
		c.add(pBot, BorderLayout.SOUTH);
		
		setContentPane(c);
		GuiUtils.addESCButtonEvent(this);
		int w = 800;
		int h = 700;
		setSize(w, h);
		setMinimumSize(new Dimension(w, h));
		setLocationRelativeTo(Ctx.getInstance().mainF);
         
	}

	
    private static String i18n(final String key)
    {
        return Ctx.getInstance().resourceBundle
                .getString(key);
    }

    public void setMessage(String msg) {
    	ta.setText(msg);
    	ta.setCaretPosition(0);
    }
    
    @Override
    public void setTitle(String t) {
    	super.setTitle(" " + t);
    }    
	

}
