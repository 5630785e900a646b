/*
 * Colours each profile row by loading that profile's public part on every render call. A row is
 * grey when getSenderIASN is null and black otherwise, and always white when selected. A profile
 * that fails to load is logged and drawn in black. Because of the load per call, painting cost
 * grows with each profile load.
 */
package cz.i.jcrypta.gui.main.profile;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.profile.IProfile;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renderer for list of profiles. Shows enabled/disabled visual style for profile, which contain a certificate/no certificate.
 */
public class ProfileListCellRenderer extends DefaultListCellRenderer
{

    private static final Log log = LogFactory.getLog(ProfileListCellRenderer.class);

    /** 
     * {@inheritDoc}
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        // Values that are not ProfileEntry keep the default text but have their icon removed.
        if (value instanceof ProfileEntry)
        {
            ProfileEntry pe = (ProfileEntry) value;
            IProfile p;
            try
            {
                p = Ctx.getInstance().profileManagerImpl.loadPublic(pe.getName());
                // A null sender value gives a grey row; a non-null one gives a black row.
                if (p.getSenderIASN() == null)
                {
                    if (isSelected)
                    {
                        label.setForeground(Color.WHITE);
                    }
                    else
                    {
                        label.setForeground(Color.GRAY);
                    }
                }
                else
                {
                    if (isSelected)
                    {
                        label.setForeground(Color.WHITE);
                    }
                    else
                    {
                        label.setForeground(Color.BLACK);
                    }
                }
            }
            catch (Throwable e)
            {
                log.error(e.getMessage(), e);
                if (isSelected)
                {
                    label.setForeground(Color.WHITE);
                }
                else
                {
                    // A failed load is drawn like a profile whose sender value is set, not greyed
                    // out.
                    label.setForeground(Color.BLACK);
                }
            }
        }
        else
        {
            label.setIcon(null);
        }
        return label;
    }

}
