package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;

import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Data for hardware DSIs.
 *
 */
public @CyImmutable class CyHwDsi {
    public enum ConnectionType
    {
        IN_P,
        OUT_P,
        OUT_T,
        PORT_OE,
        PORT_IF
    };

    private final int mIndex;
    /**
     * getSignal looks up with a freshly built pair. Entries are therefore found only through
     * CyPair's value equality.
     */
    private final Map<CyPair<ConnectionType, Integer>, CyHwSignal> mConnections;

    public CyHwDsi(
        int index,
        @NotNull Map<CyPair<ConnectionType, Integer>, CyHwSignal> connections)
    {
        mIndex=index;
        // Read-only view. Changes to the caller's map stay visible.
        mConnections = Collections.unmodifiableMap(connections);
    }

    /** Retrieve DSI index. */
    public int getIndex()
    {
        return mIndex;
    }

    /**
     * Retrieve a full collection of DSI connections.
     *
     * @return Map of connections indexed by connection type and number.
     */
    public Map<CyPair<ConnectionType, Integer>, CyHwSignal> getConnections() {
        return mConnections;
    }

    /**
     * Retrieve a single signal of interest.
     *
     * @param type Connection type.
     * @param idx 0-based index of the concrete signal within the type.
     * @return Route signal or null.
     */
    public CyHwSignal getSignal(ConnectionType type, int idx) {
        // Returns null when no connection exists for this type and index.
        return mConnections.getOrDefault(new CyPair<>(type, idx), null);
    }
}
