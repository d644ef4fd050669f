// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

/** Thrown for text that the stand-in cannot evaluate and for values read as the wrong type. */
public class JessException extends Exception {

    public JessException(String message) {
        super(message);
    }
}
