/*
 * Holds one profile name for listing, and toString returns it for display. Sorting ignores case
 * while equals and hashCode compare the name exactly, so "Work" and "work" compare as 0 yet are
 * not equal.
 */
package cz.i.jcrypta.gui.main.profile;

import java.util.Objects;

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
		return Objects.hashCode(name);
	}

	public boolean equals(Object o)
	{
		return (o instanceof ProfileEntry) && Objects.equals(name, ((ProfileEntry) o).name);
	}
}
