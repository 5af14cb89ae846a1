/*
 * Adds a final code string to a checked exception's message; the code is set once, at
 * construction.
 */
package de.telvito.tislog.mobile.util;

/**
 * A failure that a plugin call is rejected with, carrying the code the page receives.
 */
public class PluginException extends Exception {

    public final String code;

    public PluginException(String message, String code) {
        super(message);
        this.code = code;
    }
}
