package cz.i.jcrypta.profile;

/**
 * Výchozí implementace {@link IProfileParams}.
 * Není nijak svázáná s konkrétní implementací {@link IProfileManager} a persistentním uložištěm.
 */
public class DefaultProfileParams implements IProfileParams
{
	private Object o;
	
	public DefaultProfileParams()
	{
		// Each instance gets its own fresh Object, so no two instances share parameters.
		o = new Object();
	}
	
	public Object getParams() { return o; }
}
