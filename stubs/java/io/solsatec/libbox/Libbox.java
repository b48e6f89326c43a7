package io.solsatec.libbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Stand-in for the libbox proxy engine (a gomobile binding, not served by any registry). It carries
 * no traffic: it reads the config it is given, opens the TUN that the config names through the
 * platform, and measures outbounds by the TCP connect time to their server.
 */
public abstract class Libbox {
    public static final int CommandStatus = 1;
    public static final int CommandGroup = 2;
    private static final int CONNECT_TIMEOUT_MS = 2000;

    static volatile String basePath = ".";

    /**
     * Only basePath is kept. The working and temp paths and the debug flag are ignored, whereas
     * the engine sets them all up.
     */
    public static void setup(String basePath, String workingPath, String tempPath, boolean debug) {
        Libbox.basePath = basePath;
    }

    /** Nothing native writes to stderr here; the file is only created. */
    public static void redirectStderr(String path) throws Exception {
        new FileOutputStream(path, true).close();
    }

    /**
     * A fixed string, whereas the engine reports its own build's version.
     */
    public static String version() {
        return "1.0.0-stand-in";
    }

    public static String formatBytes(long length) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = length;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? length + " B" : String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    public static BoxService newService(String config, PlatformInterface platformInterface) throws Exception {
        return new BoxService(parse(config), platformInterface);
    }

    public static int speedTestTCPIsolated(String config, String tag, PlatformInterface platformInterface)
            throws Exception {
        return tcpDelay(outbound(parse(config), tag));
    }

    /** The delays in the tags' order; an outbound that fails gives -1. */
    public static String speedTestTCPIsolatedBatch(String config, String tagsJson,
            PlatformInterface platformInterface) throws Exception {
        JSONObject parsed = parse(config);
        JSONArray delays = new JSONArray();
        for (Object tag : JSON.parseArray(tagsJson)) {
            try {
                delays.add(tcpDelay(outbound(parsed, String.valueOf(tag))));
            } catch (Exception e) {
                delays.add(-1);
            }
        }
        return delays.toJSONString();
    }

    static JSONObject parse(String config) throws Exception {
        JSONObject parsed = JSON.parseObject(config);
        if (parsed == null) {
            throw new IllegalArgumentException("empty config");
        }
        return parsed;
    }

    static JSONObject outbound(JSONObject config, String tag) {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.size(); i++) {
            if (tag.equals(outbounds.getJSONObject(i).getString("tag"))) {
                return outbounds.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("outbound not found: " + tag);
    }

    static int tcpDelay(JSONObject outbound) throws IOException {
        String server = outbound.getString("server");
        int port = outbound.getIntValue("server_port");
        if (server == null || port <= 0) {
            throw new IOException("outbound " + outbound.getString("tag") + " has no server");
        }
        try (Socket socket = new Socket()) {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);
            return (int) ((System.nanoTime() - start) / 1_000_000);
        }
    }
}
