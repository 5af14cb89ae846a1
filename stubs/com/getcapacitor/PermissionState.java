// Stand-in for Capacitor's PermissionState: the state of a permission alias as the page reads it.
package com.getcapacitor;

/**
 * There is no denied state here, so a refused permission reads as prompt, while Capacitor's enum
 * also has denied and prompt-with-rationale.
 */
public enum PermissionState {
    GRANTED("granted"),
    PROMPT("prompt");

    private final String state;

    PermissionState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
