/*
 * STAND-IN: part of the stand-in core (see Launcher), not the till's core application.
 */
package bg.market.launcher;

/** Thrown by the stand-in core when it refuses to start; the boot matches it by simple name. */
public final class CoreRefusedException extends Exception {
    private static final long serialVersionUID = 1L;

    public CoreRefusedException(String message) {
        super(message);
    }
}
