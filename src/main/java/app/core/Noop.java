/*
 * Provides one static method that does nothing when called.
 */
package app.core;

public abstract class Noop {
    public static void noop() {

    }
}
