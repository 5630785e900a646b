package cz.i.jcrypta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** The "no CRL" and CA answer codes must reach the callers through the wrapping layers. */
public class AppExceptionTest {

    @Test
    public void typeSurvivesWrapping() {
        AppException noCrl = new AppException(1, new IOException("no CRL found"));
        // Type 1 sits on a cause two wrapping levels down and must still be found.
        AppException wrapped = new AppException(new AppException("Signer certificate isn't valid", noCrl));
        assertTrue(wrapped.isTypeSet(1));
        assertFalse(wrapped.isTypeSet(2));
        // An exception that was never given a type reports false.
        assertFalse(new AppException("x", new IOException()).isTypeSet(1));
    }
}
