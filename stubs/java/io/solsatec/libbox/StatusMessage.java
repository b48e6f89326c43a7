package io.solsatec.libbox;

/**
 * Stand-in for the engine's status: memory and thread count of this process; the stand-in carries
 * no traffic, so its connection and traffic counters stay at zero.
 */
public final class StatusMessage {
    private final long memory;
    private final int goroutines;

    StatusMessage() {
        Runtime runtime = Runtime.getRuntime();
        memory = runtime.totalMemory() - runtime.freeMemory();
        goroutines = Thread.activeCount();
    }

    public long getMemory() {
        return memory;
    }

    public int getGoroutines() {
        return goroutines;
    }

    public boolean getTrafficAvailable() {
        return true;
    }

    public int getConnectionsIn() {
        return 0;
    }

    public int getConnectionsOut() {
        return 0;
    }

    public long getUplink() {
        return 0;
    }

    public long getDownlink() {
        return 0;
    }

    public long getUplinkTotal() {
        return 0;
    }

    public long getDownlinkTotal() {
        return 0;
    }
}
