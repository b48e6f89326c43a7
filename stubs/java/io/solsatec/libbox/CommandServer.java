package io.solsatec.libbox;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the engine's command server: in-process, one at a time, serving the running service. */
public final class CommandServer {
    private static volatile CommandServer running;

    private volatile BoxService service;
    final List<CommandClient> clients = new CopyOnWriteArrayList<>();

    /**
     * Opens no socket here and only makes this the server that clients in the same process find.
     */
    public void start() {
        running = this;
    }

    public void setService(BoxService service) {
        this.service = service;
        groupsChanged();
    }

    public void close() {
        if (running == this) {
            running = null;
        }
        for (CommandClient client : clients) {
            client.closed("command server closed");
        }
        clients.clear();
    }

    static CommandServer running() throws IOException {
        CommandServer server = running;
        if (server == null) {
            throw new IOException("command server not running");
        }
        return server;
    }

    static BoxService service() throws IOException {
        BoxService service = running().service;
        if (service == null) {
            throw new IOException("service not running");
        }
        return service;
    }

    BoxService currentService() {
        return service;
    }

    void groupsChanged() {
        for (CommandClient client : clients) {
            client.sendGroups();
        }
    }
}
