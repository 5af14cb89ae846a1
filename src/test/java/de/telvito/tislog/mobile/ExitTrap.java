/*
 * Swaps in a SecurityManager that permits everything except exiting, runs the step, and restores
 * the previous manager afterwards.
 */
package de.telvito.tislog.mobile;

import java.security.Permission;

/**
 * Runs a step that ends the process and returns the status it exits with, instead of ending the test JVM.
 */
public final class ExitTrap {

    private static final class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    /** The exit status, or null when the step did not exit. */
    public static Integer run(Runnable step) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM ends; the status rides on the
                // exception back to run.
                throw new ExitException(status);
            }
        });
        try {
            step.run();
            return null;
        } catch (ExitException ex) {
            return ex.status;
        } finally {
            // The old manager comes back in every case, also when the step throws something else,
            // which then propagates.
            System.setSecurityManager(previous);
        }
    }
}
