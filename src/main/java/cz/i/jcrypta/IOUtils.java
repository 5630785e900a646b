package cz.i.jcrypta;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Citanie a zapis suborov.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * @return cely obsah suboru
     */
    public static byte[] loadFile(String filename) throws IOException {
        // The whole file is read into memory at once.
        return Files.readAllBytes(new File(filename).toPath());
    }

    /**
     * Zapise retazec (UTF-8) do suboru, existujuci subor prepise.
     */
    public static void writeStringToFile(String filename, String s) throws IOException {
        // Null is written as an empty file, and an existing file is truncated first.
        Files.write(new File(filename).toPath(), (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }
}
