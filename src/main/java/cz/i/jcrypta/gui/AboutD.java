/*
 * Shows a modal About dialog over the main frame from Ctx, with three tabs: the splash image with
 * a version string painted on it, a table of Java system properties, and a scrolling text of
 * included products and licences. AboutD builds an AboutP panel, fills its content pane with it
 * and makes that panel's close button the default button. Hiding the dialog, whether by the button
 * or the window close, goes through the overridden setVisible, which also disposes it. All labels
 * come from the resource bundle held by Ctx, so that bundle must be loaded before the class or its
 * table model is first used.
 */
package cz.i.jcrypta.gui;

import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Dialogove okno o programu.
 *
 */
public class AboutD extends JDialog {
  /** panel s hlavnimi komponentami */
  private AboutP aboutP;

  /**
   * Tabulka se systemovymi properties.
   *
   */
  private static class SysPropTableModel extends AbstractTableModel {
    /** nazvy sloupcu */
    private static final String[] COL_NAMES =
        {i18n("AboutD.TX_column_vlastnost"),
         i18n("AboutD.TX_column_hodnota")
        };

    /** property s textovym popisem */
    private static final String[][] props = {
      {"java.version",
       i18n("AboutD.TX_props_java.version")},
      {"java.vendor",
       i18n("AboutD.TX_props_java.vendor")},
      {"java.vendor.url",
       i18n("AboutD.TX_props_java.vendor.url")},
      {"java.home",
       i18n("AboutD.TX_props_java.home")},
      {"java.vm.specification.version",
       i18n("AboutD.TX_props_java.vm.specification.version")},
      {"java.vm.specification.vendor",
       i18n("AboutD.TX_props_java.vm.specification.vendor")},
      {"java.vm.specification.name",
       i18n("AboutD.TX_props_java.vm.specification.name")},
      {"java.vm.version",
       i18n("AboutD.TX_props_java.vm.version")},
      {"java.vm.vendor",
       i18n("AboutD.TX_props_java.vm.vendor")},
      {"java.vm.name",
       i18n("AboutD.TX_props_java.vm.name")},
      {"java.specification.version",
       i18n("AboutD.TX_props_java.specification.version")},
      {"java.specification.vendor",
       i18n("AboutD.TX_props_java.specification.vendor")},
      {"java.specification.name",
       i18n("AboutD.TX_props_java.specification.name")}
    };

    /**
     * {@inheritDoc}
     */
    public String getColumnName(int col) {
      // col is 0 or 1, the only indexes COL_NAMES has.
      return COL_NAMES[col];
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
      return props.length;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
      return COL_NAMES.length;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int row, int col) {
      // Each props row holds the system property key at index 0 and its localized label at index
      // 1.
      String[] aPropNameComment = props[row];

      // v 1.sloupci vypisu popisny nazev property
      return (col == 0) ? aPropNameComment[1] : System.getProperty(aPropNameComment[0], "");
    }

    /** Vsechna policka sloupcu jsou needitovatelna */
    public boolean isCellEditable(int row, int col) {
      // Because no cell is editable, JTable never opens an editor, so the empty setValueAt below
      // is not reached through user edits.
      return false;
    }

    /** Vsechna policka sloupcu jsou needitovatelna, nejsou nahrazovana nove hodnotou */
    public void setValueAt(Object newObjValue, int row, int col) {
    }

    /**
     * Nastaveni sloupcu.
     *
     * @param t  table
     */
    public void setupTable(JTable t){
      // Must run after the JTable exists, since it reads that table's column model.
      TableColumn col  = null;
      // Two preferred widths, one per column; the loop assumes the table has at least this many
      // columns.
      int[] colSizes = { 100, 80 };
      for(int i=0; i < colSizes.length; i++){
        col = t.getColumnModel().getColumn(i);
        col.setPreferredWidth(colSizes[i]);
      }
    }
  }

  /**
   * Hlavni panel s komponentami.
   *
   */
  private class AboutP extends JPanel {
    /**
     * Read by AboutD.jbInit to make this button the root pane's default, so Enter closes the
     * dialog.
     */
    private JButton defaultButton;

    private JTextArea jTextArea1;

    /**
     * Konstruktor.
     */
    public AboutP() {
      // hlavni panel - BorderLayout
      this.setLayout(new BorderLayout());
      // Minimum and preferred sizes are equal, and jbInit packs a non-resizable dialog, so the
      // dialog ends up this size.
      this.setMinimumSize(new Dimension(560, 350));
      this.setPreferredSize(new Dimension(560, 350));

      JButton endButt = new JButton(i18n("AboutD.BT_zavrit"));
      defaultButton = endButt;
      // The listener only delegates, so the closing logic lives in endButt_actionPerformed.
      endButt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          endButt_actionPerformed(e);
        }
      });

      JPanel navigPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10 ));
      navigPanel.add(endButt);
      this.add(navigPanel, BorderLayout.SOUTH);


      jTextArea1 = new JTextArea();
      // Style 0 is Font.PLAIN.
      jTextArea1.setFont(new java.awt.Font("SansSerif", 0, 13));
      jTextArea1.setDisabledTextColor(SystemColor.control);
      jTextArea1.setEditable(false);
      // Fixed text, not taken from the resource bundle, so it is the same in every locale.
      jTextArea1.setText(
          "Tento program používá dále uvedené produkty:\n" +
          "This programme includes the products as follows:\n" +
          "\n" +
          "Java 2 Platform Standard Edition Runtime Environment Version 7.0\n" +
          "Copyright (c) 1993, 2013, Oracle and/or its affiliates. All rights reserved.\n" +
          "\n" +
          "JavaHelp Copyright (c) 2001-2007 Sun Microsystems, Inc. All rights reserved.\n" +
          "\n" +
          "JavaMail  Copyright (c) 2001-2009 Sun Microsystems, Inc. All rights reserved.\n" +
          "\n" +
          "IAIK Java Crypto Software\n" +
          "Copyright (c) 2001-2010 Stiftung SIC - IAIK TU Graz. All rights reserved.\n" +
          "\n" +
          "Apache Logging Services Framework log4j\n" +
          "Copyright (c) 2007 The Apache Software Foundation\n" +
          "\n" +
          "Jakarta Commons Logging\n" +
          "Copyright (c) 2001-2007 The Apache Software Foundation\n" +
          "\n" +
          "Install4J Multi-Platform Edition\n" +
          "Copyright (c) 2001-2012 ej-technologies. All rights reserved\n" +
          "\n" +
          "This product includes software developed at The Apache Software Foundation (http://www.apache.org/). " +
          "Distributed under The Apache Software Licence, Version 1.1. and 2.0.\n" +
          "\n" +
          "Výše uvedené názvy produktů a společností mohou být ochranné známky nebo registrované " +
          "ochranné známky příslušných vlastníků.\n" +
          "Names of products and corporations given above can be trademarks or registered trademarks of " +
          "their respective owners.\n"
      );
      jTextArea1.setLineWrap(true);
      jTextArea1.setWrapStyleWord(true);
      jTextArea1.setTabSize(8);
      jTextArea1.setBorder(new EmptyBorder(3, 3, 3, 3));
      // Moves the caret to the start so the scroll pane opens at the top of the text.
      jTextArea1.setCaretPosition(0);

      JScrollPane textSP = new JScrollPane(jTextArea1);

      JPanel pcr = new JPanel(new BorderLayout());
      pcr.setBorder(new EmptyBorder(5, 5, 5, 5));
      pcr.add(textSP, "Center");


      // The image path is resolved as a resource through this class, so it must be packaged on the
      // classpath.
      ImageIcon image = new ImageIcon(getClass().getResource(ConstantsI18n.SPLASH_FILENAME));
      JLabel logoLabel = new JLabel(image) {
        // Paints the icon first, then draws the version text over it.
        public void paintComponent(Graphics g) {
          super.paintComponent(g);

          Font f1 = new Font("Arial", Font.BOLD, 24);
          Color c = new Color(200, 200, 250);
          g.setFont(f1);
          g.setColor(c);
          // Coordinates are read from the bundle and parsed on every repaint; a non-numeric entry
          // throws NumberFormatException while painting.
          int x = Integer.parseInt(i18n("AboutD.verze_x"));
          int y = Integer.parseInt(i18n("AboutD.verze_y"));
          // With two arguments this call resolves to the varargs overload, which fills the
          // bundle's format string with the version argument.
          g.drawString(i18n("AboutD.verze", "2.5.0"), x, y);
        }
      };

      // System Properties tabulka
      SysPropTableModel sysPropTableModel = new SysPropTableModel();
      JTable sysPropTable = new JTable(sysPropTableModel);
      sysPropTable.setBackground(Color.WHITE);
      // Column reordering is off, so column 0 stays the label and column 1 the value that
      // getValueAt returns.
      sysPropTable.getTableHeader().setReorderingAllowed(false);
      sysPropTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      sysPropTableModel.setupTable(sysPropTable);
      JScrollPane sysSP = new JScrollPane(sysPropTable);

      JPanel psys = new JPanel(new BorderLayout());
      psys.setBorder(new EmptyBorder(5, 5, 5, 5));
      psys.add(sysSP, "Center");


      // boční karty
      JTabbedPane jTP = new JTabbedPane();
      // Tab order is logo, system properties, then licence text.
      jTP.add(logoLabel, i18n("AboutD.TX_tab_oAplikaci"));
      jTP.add(psys, i18n("AboutD.TX_tab_system"));
      jTP.add(pcr, i18n("AboutD.TX_tab_licence"));

      JPanel ptab = new JPanel(new BorderLayout());
      ptab.setBorder(new EmptyBorder(3, 3, 3, 3));
      ptab.add(jTP, "Center");
      this.add(ptab, "Center");
    }

    void endButt_actionPerformed(ActionEvent e) {
      // Goes through AboutD.setVisible, which disposes the dialog after hiding it.
      AboutD.this.setVisible(false);
    }
  }


  /**
   * Konstruktor.
   */
  public AboutD() {
    // The third argument makes the dialog modal, so showing it blocks input to the main frame
    // until it is hidden.
    super(Ctx.getInstance().mainF, i18n("AboutD.WT_constructor"), true);
    jbInit();
  }

  /**
   * Inicializace komponent.
   */
  private void jbInit() {
    this.setTitle(i18n("AboutD.WT_constructor"));
    this.setResizable(false);

    // JDialog handles HIDE_ON_CLOSE by calling setVisible(false), so closing the window also
    // reaches the disposing override.
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    aboutP = new AboutP();
    Container c = this.getContentPane();
    // A single-cell GridLayout stretches aboutP over the whole content pane.
    c.setLayout(new GridLayout());
    c.add(aboutP);

    // Only possible after aboutP is built, because it reads the panel's button field.
    this.getRootPane().setDefaultButton(aboutP.defaultButton);

    GuiUtils.addESCButtonEvent(this);

    // Packing before centering lets setLocationRelativeTo use the final size.
    this.pack();

    this.setLocationRelativeTo(Ctx.getInstance().mainF);
  }

  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean b) {
    super.setVisible(b);
    // Disposing on every hide releases the dialog's native window resources.
    if (!b) {
      // po skryti se dialog uvolni
      this.dispose();
    }
  }

  /**
   * Zprava z resource bundle.
   */
  private static String i18n(String key) {
    // ResourceBundle.getString throws MissingResourceException when a key is absent.
    return Ctx.getInstance().resourceBundle.getString(key);
  }

  /**
   * Zprava z resource bundle s parametry.
   */
  private static String i18n(String key, Object... args) {
    // i18n(key) with a single argument resolves to the non-varargs overload, so this call does not
    // recurse.
    return String.format(i18n(key), args);
  }
}
