package io.solsatec.libbox;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the engine's running service: opens a TUN for each tun inbound, logs to the platform
 * and to log.output, and keeps the selector and urltest groups of its config.
 */
public final class BoxService {
    final JSONObject config;
    private final PlatformInterface platform;
    private final File logFile;
    private final List<OutboundGroup> groups = new ArrayList<>();

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
        JSONObject log = config.getJSONObject("log");
        String output = log == null ? null : log.getString("output");
        File file = output == null || output.isEmpty() ? null : new File(output);
        logFile = file == null || file.isAbsolute() ? file : new File(Libbox.basePath, output);
        Map<String, String> types = new HashMap<>();
        for (JSONObject outbound : list("outbounds")) {
            types.put(outbound.getString("tag"), outbound.getString("type"));
        }
        for (JSONObject outbound : list("outbounds")) {
            String type = outbound.getString("type");
            if (!"selector".equals(type) && !"urltest".equals(type)) {
                continue;
            }
            List<String> members = TunOptions.strings(outbound, "outbounds");
            String selected = outbound.getString("default");
            OutboundGroup group = new OutboundGroup(outbound.getString("tag"), type,
                    selected != null ? selected : members.isEmpty() ? "" : members.get(0));
            for (String member : members) {
                group.items.add(new OutboundGroupItem(member, types.getOrDefault(member, "")));
            }
            groups.add(group);
        }
    }

    private List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = config.getJSONArray(key);
        for (int i = 0; array != null && i < array.size(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /**
     * Only a tun inbound does anything here: the platform opens its TUN. Any other inbound is just
     * logged and gets no listener, unlike the engine, which serves it.
     */
    public void start() throws Exception {
        for (JSONObject inbound : list("inbounds")) {
            String name = "inbound/" + inbound.getString("type") + "[" + inbound.getString("tag") + "]";
            if ("tun".equals(inbound.getString("type"))) {
                int fd = platform.openTun(new TunOptions(inbound));
                log(name + ": started, tun fd " + fd);
            } else {
                log(name + ": started at " + inbound.getString("listen") + ":" + inbound.getIntValue("listen_port"));
            }
        }
        log("sing-box started, " + list("outbounds").size() + " outbounds, " + groups.size() + " groups");
    }

    /**
     * Only logs here, whereas the engine also stops its inbounds and outbounds.
     */
    public void close() {
        log("sing-box closed");
    }

    private synchronized void log(String message) {
        platform.writeLog(message);
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " INFO " + message + "\n");
        } catch (Exception ignored) {
            // the platform has the line
        }
    }

    synchronized List<OutboundGroup> snapshot() {
        List<OutboundGroup> out = new ArrayList<>();
        for (OutboundGroup group : groups) {
            out.add(group.copy());
        }
        return out;
    }

    private OutboundGroup group(String tag) {
        for (OutboundGroup group : groups) {
            if (group.tag.equals(tag)) {
                return group;
            }
        }
        throw new IllegalArgumentException("group not found: " + tag);
    }

    /** Measures every member by TCP connect; a urltest group then selects the fastest. */
    void urlTest(String tag) {
        OutboundGroup group;
        List<OutboundGroupItem> items;
        synchronized (this) {
            group = group(tag);
            items = new ArrayList<>(group.items);
        }
        int[] delays = new int[items.size()];
        for (int i = 0; i < delays.length; i++) {
            try {
                delays[i] = Libbox.tcpDelay(Libbox.outbound(config, items.get(i).tag));
            } catch (Exception e) {
                delays[i] = -1;
            }
        }
        synchronized (this) {
            long now = System.currentTimeMillis() / 1000;
            int best = -1;
            for (int i = 0; i < delays.length; i++) {
                // Both delay fields get the direct TCP connect time to the member's server,
                // whereas the engine's URL test times a request made through the outbound.
                items.get(i).urlTestDelay = delays[i];
                items.get(i).urlTestTCPDelay = delays[i];
                items.get(i).urlTestTime = now;
                if (delays[i] >= 0 && (best < 0 || delays[i] < delays[best])) {
                    best = i;
                }
            }
            if ("urltest".equals(group.type) && best >= 0) {
                group.selected = items.get(best).tag;
            }
        }
    }

    synchronized void selectOutbound(String groupTag, String outboundTag) {
        OutboundGroup group = group(groupTag);
        if (!group.getSelectable()) {
            throw new IllegalArgumentException("group is not a selector: " + groupTag);
        }
        for (OutboundGroupItem item : group.items) {
            if (item.tag.equals(outboundTag)) {
                group.selected = outboundTag;
                return;
            }
        }
        throw new IllegalArgumentException("outbound not in group " + groupTag + ": " + outboundTag);
    }
}
