/*
 * Shows the directory model in a single-selection list. A double-click sends the selected file's
 * absolute path to MainF's overit or desifrovat, depending on the entry type. The panel remembers
 * the last non-null selection and reselects it after each model reload. Every settled selection
 * change asks MainF to refresh its components.
 */
package cz.i.jcrypta.gui.main.dir;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.gui.MainF;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DirPanel extends JPanel implements ListDataListener
{

	private final MainF w;
	private JList dirLT;
	/**
	 * Not cleared when the selection empties, so a reload can restore it.
	 */
	private DirEntry oldDirEntry;

	private class MouseDblClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() > 1)
			{
				// double-click
				Ctx ctx = Ctx.getInstance();
				DirEntry de = (DirEntry) dirLT.getSelectedValue();
				if (de == null) return; // no entry selected
				// The path is built from the work directory as configured at click time.
				String fn = new File(ctx.cfg.getWorkDir(), de.getName()).getAbsolutePath();
				if (de.getType() == DirEntry.DirEntryType.SIGNED_DATA)
				{
					w.overit(fn);
				}
				else if (de.getType() == DirEntry.DirEntryType.ENVELOPED_DATA)
				{
					w.desifrovat(fn);
				}
			}
		}
	}

	private class SelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Intermediate events while the user drags the selection are ignored.
			if (!e.getValueIsAdjusting())
			{
				DirEntry x = getSelectedValue();
				// A cleared selection leaves the remembered entry unchanged.
				if (x != null)
				{
					oldDirEntry = x;
				}
				w.refreshComponents();
			}
		}
	}

	/**
	 * ctor
	 */
	public DirPanel(DirEntryListModel dirListModel, MainF w)
	{
		this.w = w;
		dirListModel.addListDataListener(this);

		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		dirLT = new JList(dirListModel);
		dirLT.setCellRenderer(new DirListCellRenderer());
		dirLT.addListSelectionListener(new SelectionListener());
		dirLT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dirLT.addMouseListener(new MouseDblClickListener());
		add(dirLT, BorderLayout.CENTER);
	}

	public int getSelectedIndex()
	{
		return dirLT.getSelectedIndex();
	}

	public DirEntry getSelectedValue()
	{
		return (DirEntry) dirLT.getSelectedValue();
	}

	public void contentsChanged(ListDataEvent e)
	{
		// The selection is cleared first, so if the remembered file no longer exists nothing
		// remains selected.
		dirLT.clearSelection();
		if (oldDirEntry != null)
		{
			// The match uses DirEntry.equals, which compares names case-sensitively, and the list
			// scrolls to the entry.
			dirLT.setSelectedValue(oldDirEntry, true);
			dirLT.ensureIndexIsVisible(dirLT.getSelectedIndex());
		}
	}

	public void intervalAdded(ListDataEvent e)
	{
		// Add and remove events only clear the selection; they do not restore it.
		dirLT.clearSelection();
	}

	public void intervalRemoved(ListDataEvent e)
	{
		dirLT.clearSelection();
	}
}
