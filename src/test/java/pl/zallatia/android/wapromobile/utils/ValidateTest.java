/*
 * Checks that Validate.notNull lets a value through and turns null into a LibraryException
 * carrying the given message.
 */
package pl.zallatia.android.wapromobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ZallaTia.Common.Exception.LibraryException;

import org.junit.Test;

public class ValidateTest {

    @Test
    public void notNullPassesAValueAndRejectsNullWithTheGivenMessage() {
        Validate.notNull("dokument", "Nie odnaleziono dokumentu");
        try {
            Validate.notNull(null, "Nie odnaleziono dokumentu");
            // fail() throws an AssertionError, which is not an Exception, so the catch cannot hide
            // a missing throw.
            fail();
        } catch (Exception ex) {
            // The classes are compared for equality, so a subclass of LibraryException would fail.
            assertEquals(LibraryException.class, ex.getClass());
            assertEquals("Nie odnaleziono dokumentu", ex.getMessage());
        }
    }
}
