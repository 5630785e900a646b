/*
 * Lists the profile file format versions by their stored string tag; getByName maps a tag back to
 * its constant and returns null for an unknown or null tag.
 */
package cz.i.jcrypta.profile;

/**
 * Verzia formatu suboru profilu (prvy zaznam suboru, viz ProfileManager.store/load).
 */
public enum ProfileVersion {

    VERSION_1("1");

    private final String name;

    ProfileVersion(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ProfileVersion getByName(final String name) {
        for (final ProfileVersion m : ProfileVersion.values()) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }

}
