/*
 * Shows the profile model in a single-selection list, drawn by ProfileListCellRenderer. A
 * double-click passes the selected profile's name to MainF.prihlasit. The panel remembers the last
 * non-null selection and reselects it after each model reload. Each settled selection change asks
 * MainF to refresh its components.
 */
package cz.i.jcrypta.gui.main.profile;

import cz.i.jcrypta.gui.MainF;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Profiles browser panel.
 */
public class ProfilePanel extends JPanel implements ListDataListener
{

    private final MainF w;
    private JList profileLT;
    /**
     * Kept when the selection empties, so contentsChanged can reselect the profile after a reload.
     */
    private ProfileEntry oldProfileEntry;

    private class MouseDblClickListener extends MouseAdapter
    {

        public void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() > 1)
            {
                // double-click
                ProfileEntry pe = (ProfileEntry) profileLT.getSelectedValue();
                // A double-click on empty space can leave nothing selected, so the login call is
                // skipped.
                if (pe == null) return; // no entry selected
                w.prihlasit(pe.getName());
            }
        }
    }

    private class SelectionListener implements ListSelectionListener
    {

        public void valueChanged(ListSelectionEvent e)
        {
            // Only the final event of a selection gesture is handled.
            if (!e.getValueIsAdjusting())
            {
                ProfileEntry x = getSelectedValue();
                // A null selection does not overwrite the remembered profile.
                if (x != null)
                {
                    oldProfileEntry = x;
                }
                w.refreshComponents();
            }
        }
    }

    /**
     * ctor
     */
    public ProfilePanel(ProfileEntryListModel profileListModel, MainF w)
    {
        this.w = w;
        profileListModel.addListDataListener(this);
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        profileLT = new JList(profileListModel);
        profileLT.setCellRenderer(new ProfileListCellRenderer());
        profileLT.addListSelectionListener(new SelectionListener());
        profileLT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        profileLT.addMouseListener(new MouseDblClickListener());
        add(profileLT, BorderLayout.CENTER);
    }

    public int getSelectedIndex()
    {
        return profileLT.getSelectedIndex();
    }

    public ProfileEntry getSelectedValue()
    {
        return (ProfileEntry) profileLT.getSelectedValue();
    }

    public void contentsChanged(ListDataEvent e)
    {
        // Clearing first ensures that a profile missing after the reload leaves nothing selected.
        profileLT.clearSelection();
        if (oldProfileEntry != null)
        {
            // Reselection depends on ProfileEntry's equals, because the model creates new entry
            // objects on each reload.
            profileLT.setSelectedValue(oldProfileEntry, true);
            profileLT.ensureIndexIsVisible(profileLT.getSelectedIndex());
        }
    }

    public void intervalAdded(ListDataEvent e)
    {
        // Add and remove events only clear the selection without restoring the remembered profile.
        profileLT.clearSelection();
    }

    public void intervalRemoved(ListDataEvent e)
    {
        profileLT.clearSelection();
    }
}
