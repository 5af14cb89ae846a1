/*
 * Empty marker interface with no methods, constants or default behaviour.
 */
package de.telvito.tislog.mobile.app;

public interface AppCallback {
}
