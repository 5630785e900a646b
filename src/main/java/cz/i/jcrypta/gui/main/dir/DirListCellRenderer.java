package cz.i.jcrypta.gui.main.dir;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renderer for list of files. Shows the icon and the tool tip of the entry's type.
 */
public class DirListCellRenderer extends DefaultListCellRenderer
{

    /**
     * {@inheritDoc}
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        // The cast holds because DefaultListCellRenderer returns itself as the component. Values
        // that are not DirEntry keep the default text-only rendering.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        if (value instanceof DirEntry)
        {
            DirEntry.DirEntryType type = ((DirEntry) value).getType();
            label.setIcon(type.getIcon());
            label.setToolTipText(type.getToolTip());
        }
        return label;
    }

}
