/*
 * Rebuilds the list from the plain files in the configured work directory. Only names with a
 * signed-data or enveloped-data extension are kept. Entries are sorted with DirEntry's
 * case-insensitive order, and one contentsChanged event covers the whole range, which DirPanel
 * uses to restore its selection.
 */
package cz.i.jcrypta.gui.main.dir;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.gui.crypto.SignEncryptD;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Implements a list data model for dir listing.
 */
public class DirEntryListModel extends AbstractListModel
{

	private List<DirEntry> entries = new ArrayList<DirEntry>();

	/**
	 * ctor
	 */
	public DirEntryListModel()
	{
	}

	public void reload()
	{
		entries.clear();
		String workDir = Ctx.getInstance().cfg.getWorkDir();
		File directory = new File(workDir);
		File[] files = directory.listFiles();
		// Subdirectories and files with other extensions are skipped.
		for (File file : files == null ? new File[0] : files) // a missing or unreadable dir: an empty list
		{
			if (!file.isDirectory())
			{
				String name = file.getName();
				String date = DateUtils.formatDateTime(new Date(file.lastModified()));

				// The signed-data test runs first, so a name matching both extensions becomes
				// SIGNED_DATA.
				if (SignEncryptD.hasSignedDataFileExtension(name))
				{
					entries.add(new DirEntry(name, date, DirEntry.DirEntryType.SIGNED_DATA));
				}
				else if (SignEncryptD.hasEnvelopedDataFileExtension(name))
				{
					entries.add(new DirEntry(name, date, DirEntry.DirEntryType.ENVELOPED_DATA));
				}
			}
		}
		Collections.sort(entries);
		// With no entries the range is 0..-1, but the event is still fired so listeners react to
		// the reload.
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
