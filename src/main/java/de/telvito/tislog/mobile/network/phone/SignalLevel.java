/*
 * Immutable wrapper around an integer phone signal level, which NetworkInfoCallback reports as
 * signalStrength.level. Equality and hash depend only on that integer, so two instances with level
 * 3 are equal.
 */
package de.telvito.tislog.mobile.network.phone;

import java.util.Objects;

public final class SignalLevel {

    public final int level;

    public SignalLevel(final int level) {
        this.level = level;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SignalLevel.class != o.getClass()) {
            return false;
        }
        final SignalLevel that = (SignalLevel) o;
        return this.level == that.level;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.level);
    }

}
