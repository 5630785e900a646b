/*
 * Fills the list with one entry per profile name from the profile manager. It sorts them by
 * ProfileEntry's own ordering and fires one contentsChanged event over the whole range, which
 * ProfilePanel uses to restore its selection.
 */
package cz.i.jcrypta.gui.main.profile;

import cz.i.jcrypta.Ctx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Implements a list data model for profiles listing.
 */
public class ProfileEntryListModel extends AbstractListModel
{

	private List<ProfileEntry> entries = new ArrayList<ProfileEntry>();

	/**
	 * ctor
	 */
	public ProfileEntryListModel()
	{
	}

	public void reload()
	{
		entries.clear();
		List<String> list = Ctx.getInstance().profileManagerImpl.list();
		for (String profileName : list)
		{
			entries.add(new ProfileEntry(profileName));
		}
		Collections.sort(entries);
		// For an empty profile list the range is 0..-1 and the event is still fired.
		fireContentsChanged(this, 0, getSize() - 1);
	}

    public Object getElementAt(int index)
	{
		return entries.get(index);
	}

	public int getSize()
	{
		return entries.size();
	}

}
