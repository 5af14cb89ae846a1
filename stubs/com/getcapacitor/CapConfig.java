// Stand-in for Capacitor's CapConfig: the bridge takes it, the app passes none.
package com.getcapacitor;

/**
 * It holds no settings here, while Capacitor's CapConfig carries the app's configuration.
 */
public class CapConfig {
}
