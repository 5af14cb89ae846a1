/*
 * SIM card states. Each label, for example "pin-required" for PIN_REQUIRED, is what
 * PhoneSnapshot.toJson writes as sim.state.
 */
package de.telvito.tislog.mobile.network.phone;

public enum SimState {

    UNKNOWN("unknown"),
    CARD_RESTRICTED("card-restricted"),
    CARD_IO_ERROR("card-io-error"),
    PERM_DISABLED("perm-disabled"),
    NOT_READY("not-ready"),
    ABSENT("absent"),
    NETWORK_LOCKED("network-locked"),
    PIN_REQUIRED("pin-required"),
    PUK_REQUIRED("puk-required"),
    READY("ready");

    public final String label;

    SimState(final String label) {
        this.label = label;
    }

}
