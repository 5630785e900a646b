package cz.i.jcrypta.profile;

/**
 * Generická interface, kterou musí implmelementovat konkrétní parametry profilu.
 * A kterou IProfile lze spojit s konkrétní implementací.
 */
public interface IProfileParams
{
 // Marker interface
}
