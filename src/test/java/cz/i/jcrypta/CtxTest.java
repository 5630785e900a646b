/*
 * Builds a temporary environment with TestEnv and checks what the context loads at start, then how
 * the language is chosen from jcrypta.properties. Each test keeps its environment in env so that
 * tearDown can delete it.
 */
package cz.i.jcrypta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Program start: work dir with its configuration and data dirs, context loaded; language from the work dir's jcrypta.properties. */
public class CtxTest {

    private TestEnv env;

    /**
     * Runs after each test, including a failed one; env stays null if creating it threw.
     */
    @After
    public void tearDown() throws Exception {
        if (env != null) {
            env.delete();
        }
    }

    @Test
    public void startLoadsTrustedCaAndCrl() throws Exception {
        env = TestEnv.create();
        Ctx ctx = env.ctx();
        File crlDir = new File(ctx.cfg.getCRLDir());
        assertTrue(crlDir.isAbsolute() && crlDir.isDirectory());
        assertTrue(new File(ctx.cfg.getProfileDir()).isDirectory());
        assertTrue(new File(ctx.cfg.getVerifyDir()).isDirectory()); // VerifyD's default
        assertEquals(1, ctx.cacertsKS.size());
        // The single file in the CRL dir must be found in the loaded CRL store.
        assertTrue(PKIUtils.containsCRL(ctx.crlStore, PKIUtils.readX509CRL(crlDir.listFiles()[0])));
    }

    @Test
    public void languageFromWorkDirConfiguration() throws Exception {
        Locale def = Locale.getDefault();
        try {
            // A Czech default locale makes the English case meaningful, since the setting has to
            // override the system locale; the finally block restores the original.
            Locale.setDefault(new Locale("cs", "CZ"));
            env = TestEnv.createWithoutCa();
            setLanguage("cs");
            env.init();
            assertTrue(env.ctx().isLocaleCZ());
            assertEquals("cs", env.ctx().resourceBundle.getLocale().getLanguage());

            setLanguage("en"); // English, even on a Czech system
            env.init();
            assertFalse(env.ctx().isLocaleCZ());
            assertFalse("cs".equals(env.ctx().resourceBundle.getLocale().getLanguage()));
        } finally {
            Locale.setDefault(def);
        }
    }

    /**
     * Appends rather than rewrites, so the second call adds a later language line, and the test
     * expects that later value to apply; the leading newline keeps the entry on its own line.
     */
    private void setLanguage(String lang) throws Exception {
        Writer w = new FileWriter(Main.createPropsFileAbsolutePath(), true);
        w.write("\nlanguage=" + lang + "\n");
        w.close();
    }
}
