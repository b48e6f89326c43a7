package io.solsatec.libbox;

/** Stand-in for the engine's command client options: a Libbox.Command* value and, for status, its interval in ms. */
public final class CommandClientOptions {
    private int command;
    private long statusInterval;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }
}
