/*
 * A single method of work that may throw any checked exception.
 */
package de.telvito.tislog.mobile.util;

/**
 * A piece of plugin work that may fail; the runner turns a throw into a rejected call.
 */
public interface ThrowingTask {
    void execute() throws Exception;
}
