package lu.solronix.services.reflect;

import lu.solronix.services.xml.ParameterException;

/**
 * Class utilities.
 */
public final class ClassHelper {

    private ClassHelper() {
    }

    /**
     * Checks that a class implements an interface.
     *
     * @param c the class to check
     * @param iface the interface expected
     * @param throwException true to throw an exception rather than return false
     * @return true if the class implements the interface
     * @throws ParameterException if it does not and {@code throwException}
     */
    public static boolean checkInterfaceExtension(final Class<?> c, final Class<?> iface,
            final boolean throwException) throws ParameterException {
        // Also true when c is iface itself, or a subclass when iface is a class rather than an
        // interface.
        if (iface.isAssignableFrom(c)) {
            return true;
        }
        // With throwException false, a mismatch only returns false. Otherwise the message names
        // both classes.
        if (throwException) {
            throw new ParameterException("La classe '" + c.getName()
                    + "' n'implémente pas l'interface '" + iface.getName() + "'.");
        }
        return false;
    }
}
