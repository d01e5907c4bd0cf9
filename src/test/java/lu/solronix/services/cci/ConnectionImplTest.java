/*
 * Checks how connections validate their parameters, using a socket connection and the static
 * checkers of ConnectionImpl. Each test fills properties with addProperty, then calls isCorrect or
 * checkParameter. It asserts on the French messages these return or throw. An empty string means
 * the value passed the check.
 */
package lu.solronix.services.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lu.solronix.services.cci.exceptions.ParameterException;
import lu.solronix.services.cci.socket.ConnectionSocket;

public class ConnectionImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void isCorrectNamesEachMissingOrBadValue() {
        // A non-numeric port and an undefined action property must both be reported in one
        // exception by isCorrect(false), with a ParameterException as its cause.
        final ConnectionSocket conn = new ConnectionSocket("c");
        conn.addProperty("port", "abc");
        try {
            conn.isCorrect(false);
            fail();
        } catch (final UnknownConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'abc' du paramètre 'port' DOIT être de type"));
            assertTrue(e.getMessage(), e.getMessage().contains("'action' DOIT être défini"));
            assertTrue(e.getCause() instanceof ParameterException);
        }
    }

    @Test
    public void checkParameterChecksEachType() throws Exception {
        final ConnectionSocket conn = new ConnectionSocket("c");
        conn.addProperty("s", "x");
        conn.addProperty("i", "12");
        // "1.5" is not a whole number, so it fails the Long check below. "oui" fails the Boolean
        // check, which accepts only true or false.
        conn.addProperty("l", "1.5");
        conn.addProperty("b", "oui");
        conn.addProperty("f", tmp.getRoot().getPath());
        conn.addProperty("nf", new File(tmp.getRoot(), "absent").getPath());
        conn.addProperty("c", "java.lang.String");
        conn.addProperty("nc", "pas.une.Classe");
        assertEquals("", conn.checkParameter("s", String.class, true));
        assertEquals("", conn.checkParameter("i", Integer.class, true));
        assertEquals("", conn.checkParameter("f", File.class, true));
        assertEquals("", conn.checkParameter("c", Class.class, true));
        // A missing parameter that is not required gives an empty string. The four-argument call
        // further down throws a ParameterException instead of returning a message.
        assertEquals("", conn.checkParameter("absent", String.class, false));
        assertTrue(conn.checkParameter("l", Long.class, true).contains("DOIT être de type"));
        assertTrue(conn.checkParameter("b", Boolean.class, true).contains("soit à 'true' soit à 'false'"));
        assertTrue(conn.checkParameter("nf", File.class, true).contains("n'est pas valide"));
        assertTrue(conn.checkParameter("nc", Class.class, true).contains("n'a pas été trouvée"));
        // Double is not among the handled types, so the message says the type is unknown rather
        // than judging the value.
        assertTrue(conn.checkParameter("s", Double.class, true).contains("n'est pas connu"));
        try {
            conn.checkParameter("absent", String.class, true, true);
            fail();
        } catch (final ParameterException e) {
            assertTrue(e.getMessage().contains("'absent' DOIT être défini"));
        }
    }

    @Test
    public void checksRegularExpressionsDirectoriesAndFiles() throws Exception {
        final File file = tmp.newFile("f.txt");
        // Each pattern is compiled, and one unbalanced group is enough for a message naming that
        // pattern. The directory and file checks are crossed: the regular file fails
        // checkDirectory and the folder fails checkFile.
        assertEquals("", ConnectionImpl.checkRegularExpression(new String[] {"a.*", "[0-9]+"}));
        assertTrue(ConnectionImpl.checkRegularExpression(new String[] {"a.*", "(b"})
                .contains("Expression régulière incorrecte:(b"));
        assertEquals("", ConnectionImpl.checkDirectory(tmp.getRoot().getPath()));
        assertFalse(ConnectionImpl.checkDirectory(file.getPath()).isEmpty());
        assertEquals("", ConnectionImpl.checkFile(file.getPath()));
        assertFalse(ConnectionImpl.checkFile(tmp.getRoot().getPath()).isEmpty());
    }
}
