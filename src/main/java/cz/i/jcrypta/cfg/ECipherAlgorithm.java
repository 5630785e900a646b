/*
 * Lists the two supported symmetric ciphers, AES-128 and AES-256 in CBC mode, each carrying a
 * display and config name, a transformation string and the matching IAIK AlgorithmID. Lookups by
 * name or by transformation compare case-insensitively and return null when nothing matches.
 */
package cz.i.jcrypta.cfg;

import iaik.asn1.structures.AlgorithmID;

/**
 * Šifrovací algoritmus. Možnosti jsou AES/CBC s délkou klíče 128 či 256 bitů.
 * 
 */
public enum ECipherAlgorithm {

    /**
     * Both constants use the same text for name and transformation, so getByName and
     * getByTransformation give the same result for the same input.
     */
    AES128_CBC("AES128/CBC", "AES128/CBC", AlgorithmID.aes128_CBC), AES256_CBC("AES256/CBC",
            "AES256/CBC", AlgorithmID.aes256_CBC);

    private final String name;
    private final String transformation;
    private final AlgorithmID encIAIKAlgID;

    ECipherAlgorithm(final String name, final String transformation, final AlgorithmID encIAIKAlgID) {
        this.name = name;
        this.transformation = transformation;
        this.encIAIKAlgID = encIAIKAlgID;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getTransformation() {
        return transformation;
    }

    public AlgorithmID getEncIAIKAlgID() {
        return encIAIKAlgID;
    }

    /**
     * Example: "aes256/cbc" matches AES256_CBC because equalsIgnoreCase ignores letter case.
     */
    public static ECipherAlgorithm getByName(final String name) {
        for (final ECipherAlgorithm m : ECipherAlgorithm.values()) {
            if (m.name.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns null if no constant matches, including when the argument is null.
     */
    public static ECipherAlgorithm getByTransformation(final String transformation) {
        for (final ECipherAlgorithm m : ECipherAlgorithm.values()) {
            if (m.transformation.equalsIgnoreCase(transformation)) {
                return m;
            }
        }
        return null;
    }

}
