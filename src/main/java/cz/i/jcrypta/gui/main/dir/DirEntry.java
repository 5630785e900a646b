/*
 * A value object for one listed file, with a type enum that supplies the list icon and tooltip.
 * compareTo orders by name ignoring case, but equals and hashCode compare the name
 * case-sensitively. So "A" and "a" compare as 0 yet are not equal. The enum constants read
 * tooltips from the Ctx singleton's resource bundle when the enum is first used, so Ctx must
 * already be initialised by then.
 */
package cz.i.jcrypta.gui.main.dir;

import cz.i.jcrypta.Ctx;

import javax.swing.ImageIcon;

/**
 * Data entry for directory listing.
 */
public class DirEntry implements Comparable<DirEntry>
{

	public enum DirEntryType
	{
		UNKNOWN("res/keyClear.gif", ""),
		SIGNED_DATA("res/key1.gif", Ctx.getInstance().resourceBundle.getString("DirEntryType.TIP_signedData")),
		ENVELOPED_DATA("res/key2.gif", Ctx.getInstance().resourceBundle.getString("DirEntryType.TIP_envelopedData"));

		private final ImageIcon icon;
		private final String toolTip;

		private DirEntryType(String icon, String toolTip)
		{
			// The icon path is resolved relative to the enum class's package.
			this.icon = new ImageIcon(getClass().getResource(icon));
			this.toolTip = toolTip;
		}

		public ImageIcon getIcon()
		{
			return icon;
		}

		public String getToolTip()
		{
			return toolTip;
		}
	}

	private String name;
	private String date;
	private DirEntryType type;

	/**
	 * ctor
	 */
	public DirEntry(String name, String date, DirEntryType type)
	{
		this.name = name;
		this.date = date;
		this.type = type;
	}

	public String toString()
	{
		// With a null or empty date only the name is shown; otherwise it shows "name (date)".
		if ("".equals(date) || (date == null))
		{
			return name;
		}
		else
		{
			return name + " (" + date + ")";
		}
	}

	public String getName()
	{
		return name;
	}

	public String getDate()
	{
		return date;
	}

	public DirEntryType getType()
	{
		return type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setType(DirEntryType type)
	{
		this.type = type;
	}

	/** 
	 * {@inheritDoc}
	 */
	public int compareTo(DirEntry o)
	{
		// case sensitive equality check first
		String first = name;
		String second = o.name;
		int firstLength = first.length();
		int secondLength = second.length();
		// Both indices advance together, so the loop stops at the end of the shorter name.
		for (int i = 0, j = 0; i < firstLength && j < secondLength; i++, j++)
		{
			char ch1 = first.charAt(i);
			char ch2 = second.charAt(j);
			if (ch1 != ch2)
			{
				// Note: following make the ignore case be exactly the same as
				// that
				// of the String.toUpperCase() and String.toLowerCase() method.
				ch1 = Character.toUpperCase(ch1);
				ch2 = Character.toUpperCase(ch2);
				if (ch1 != ch2)
				{
					ch1 = Character.toLowerCase(ch1);
					ch2 = Character.toLowerCase(ch2);
					if (ch1 != ch2)
					{
						// No overflow because of numeric promotion
						return ch1 - ch2;
					}
				}
			}
		}
		// When one name is a prefix of the other, ignoring case, the shorter sorts first; "abc" vs
		// "ABCD" gives 3 - 4 = -1.
		return firstLength - secondLength;
	}

	public int hashCode()
	{
		if (name == null)
		{
			return 0;
		}
		else
		{
			return name.hashCode();
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof DirEntry))
		{
			return false;
		}
		DirEntry de = (DirEntry) o;
		// Two null names count as equal, matching hashCode's 0 for null.
		if ((name == null) && (de.name == null))
		{
			return true;
		}
		if (name == null)
		{
			return false;
		}
		return name.equals(de.name);
	}
}
