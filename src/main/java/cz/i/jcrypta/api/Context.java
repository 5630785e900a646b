/*
 * Wraps startup and teardown of the shared Ctx singleton for outside callers.
 */
package cz.i.jcrypta.api;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.Main;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Kontext.
 */
public class Context {
    private Context() {
    }

    /**
     * The two directory lookups' results are discarded; they run for their side effects and
     * exceptions before the context is initialized.
     */
    public static void init() throws AppException, FileNotFoundException, IOException, URISyntaxException {
        Main.getInstallDirFilename();
        Main.getWorkDirFilenameAndCreateIfNotExists();
        Ctx.initialize();
    }

    public static void cleanup() throws AppException {
        Ctx.getInstance().cleanup();
    }

}
