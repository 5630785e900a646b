/*
 * Maps the configured language key to a Locale, with each constant overriding getLocale. Names are
 * matched case-insensitively, and unknown names give null.
 */
package cz.i.jcrypta.cfg;

import java.util.Locale;

public enum ELanguage {

    /**
     * The locale is looked up again on every call, so it follows any later change to the JVM
     * default.
     */
    DEFAULT("default") {

        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

    },
    CS("cs") {

        @Override
        public Locale getLocale() {
            return new Locale("cs", "CZ");
        }

    },
    EN("en") {

        @Override
        public Locale getLocale() {
            return Locale.US;
        }

    };

    private final String name;

    ELanguage(final String name) {
        this.name = name;
    }

    public abstract Locale getLocale();

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: "EN" and "en" both give EN; "de" gives null.
     */
    public static ELanguage getByName(final String name) {
        for (final ELanguage m : ELanguage.values()) {
            if (m.name.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

}
