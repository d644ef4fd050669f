// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

/** The evaluation context that Value's accessors take; callers pass null and the stand-in needs none. */
public class Context {
}
