package cz.i.jcrypta.cfg;

/**
 * K akemu casu sa overuje platnost certifikatu podpisovatela: k aktualnemu casu alebo
 * k casu podpisu (atribut signingTime v PKCS#7).
 */
public enum VerifyTimeType {

    CURRENT_TIME("currentTime"), SIGNING_TIME("signingTime");

    private final String name;

    VerifyTimeType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public static VerifyTimeType getByName(final String name) {
        for (final VerifyTimeType m : VerifyTimeType.values()) {
            if (m.name.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

}
