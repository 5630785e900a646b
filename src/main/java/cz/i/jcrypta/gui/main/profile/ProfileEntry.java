package cz.i.jcrypta.gui.main.profile;

/**
 * Data entry for profiles listing: the profile's name.
 */
public class ProfileEntry implements Comparable<ProfileEntry>
{

	private String name;

	/**
	 * ctor
	 */
	public ProfileEntry(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public int compareTo(ProfileEntry o)
	{
		return String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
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
		if (!(o instanceof ProfileEntry))
		{
			return false;
		}
		ProfileEntry pe = (ProfileEntry) o;
		if (name == null)
		{
			return pe.name == null;
		}
		return name.equals(pe.name);
	}
}
