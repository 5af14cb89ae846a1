package de.telvito.tislog.mobile.network.wifi;

import java.util.Objects;

/**
 * The level is 0..100 or -1 when unknown. The speed is the link speed in Mbps or -1. Value
 * equality lets WifiMonitor report only changes.
 */
public final class WifiSignal {
    public final int level;
    public final int speed;

    public WifiSignal(int level, int speed) {
        this.level = level;
        this.speed = speed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || WifiSignal.class != o.getClass()) {
            return false;
        }
        WifiSignal that = (WifiSignal) o;
        return this.level == that.level && this.speed == that.speed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.level, this.speed);
    }
}
