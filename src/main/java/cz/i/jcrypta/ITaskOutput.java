package cz.i.jcrypta;

/**
 * Vystup uloh (pro uzivatele): do okna GUI, viz gui.TextAreaTaskOutput.
 */
public interface ITaskOutput {

    /** prida retezec a novy riadok */
    void appendln(String s);

    /** prida retezec */
    void append(String s);

    /** @return cely doterajsi vystup */
    String toString();

    /** @return dlzka doterajsieho vystupu */
    int length();

    /** skrati vystup na dlzku len */
    void setLength(int len);

    /** vymaze vystup */
    void clear();
}
