package cz.i.jcrypta;

/**
 * Kodovani vystupu ASN.1 struktur: PEM (Base64 s hlavickou) alebo DER (binarne).
 */
public enum ASN1Format {
    /**
     * PEM is Base64 text of the DER bytes with header lines, so both carry the same structure.
     */
    PEM, DER
}
