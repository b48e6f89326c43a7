package io.solsatec.libbox;

import java.util.Timer;
import java.util.TimerTask;

/** Stand-in for the engine's command client, talking to the in-process command server. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile CommandServer server;
    private Timer timer;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /**
     * Joins the running server in the same process rather than over the engine's local socket.
     * Only the group and status commands are served. Any other command only gets connected,
     * whereas the engine also streams logs and clash mode.
     */
    public synchronized void connect() throws Exception {
        CommandServer server = CommandServer.running();
        this.server = server;
        server.clients.add(this);
        handler.connected();
        if (options.getCommand() == Libbox.CommandGroup) {
            sendGroups();
        } else if (options.getCommand() == Libbox.CommandStatus) {
            timer = new Timer("command-status", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.writeStatus(new StatusMessage());
                }
            }, 0, Math.max(1, options.getStatusInterval()));
        }
    }

    public void disconnect() {
        closed(null);
    }

    synchronized void closed(String message) {
        CommandServer server = this.server;
        if (server == null) {
            return;
        }
        this.server = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        server.clients.remove(this);
        handler.disconnected(message);
    }

    void sendGroups() {
        CommandServer server = this.server;
        BoxService service = server == null ? null : server.currentService();
        if (service != null && options.getCommand() == Libbox.CommandGroup) {
            handler.writeGroups(new OutboundGroupIterator(service.snapshot()));
        }
    }

    public void urlTest(String groupTag) throws Exception {
        CommandServer.service().urlTest(groupTag);
        CommandServer.running().groupsChanged();
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        CommandServer.service().selectOutbound(groupTag, outboundTag);
        CommandServer.running().groupsChanged();
    }

    public int speedTestTCP(String outboundTag) throws Exception {
        return Libbox.tcpDelay(Libbox.outbound(CommandServer.service().config, outboundTag));
    }
}
