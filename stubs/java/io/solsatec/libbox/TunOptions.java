/*
 * Reads every option from the JSON of one tun inbound, sending CIDR strings that contain a colon
 * to the IPv6 getters and the rest to IPv4, with an MTU of 9000 and an empty HTTP proxy object
 * when their keys are absent.
 */
package io.solsatec.libbox;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the engine's TUN options, all read from one inbound of type tun. */
public final class TunOptions {
    private final JSONObject inbound;
    private final JSONObject httpProxy;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        JSONObject platform = inbound.getJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.getJSONObject("http_proxy");
        httpProxy = proxy == null ? new JSONObject() : proxy;
    }

    /** The values under the keys, each a string or an array of strings. */
    static List<String> strings(JSONObject object, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                for (Object item : (JSONArray) value) {
                    out.add(String.valueOf(item));
                }
            } else if (value != null) {
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    private RoutePrefixIterator prefixes(boolean v6, String... keys) {
        List<RoutePrefix> out = new ArrayList<>();
        for (String cidr : strings(inbound, keys)) {
            if (cidr.contains(":") == v6) {
                out.add(new RoutePrefix(cidr));
            }
        }
        return new RoutePrefixIterator(out);
    }

    public int getMTU() {
        return inbound.containsKey("mtu") ? inbound.getIntValue("mtu") : 9000;
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(false, "address", "inet4_address");
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(true, "address", "inet6_address");
    }

    public boolean getAutoRoute() {
        return inbound.getBooleanValue("auto_route");
    }

    /** DNS is answered at the interface's own first IPv4 address. */
    public String getDNSServerAddress() {
        RoutePrefixIterator it = getInet4Address();
        return it.hasNext() ? it.next().address() : "";
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(false, "route_address", "inet4_route_address");
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(true, "route_address", "inet6_route_address");
    }

    public StringIterator getIncludePackage() {
        return new StringIterator(strings(inbound, "include_package"));
    }

    public StringIterator getExcludePackage() {
        return new StringIterator(strings(inbound, "exclude_package"));
    }

    public boolean isHTTPProxyEnabled() {
        return httpProxy.getBooleanValue("enabled");
    }

    public String getHTTPProxyServer() {
        return httpProxy.getString("server");
    }

    public int getHTTPProxyServerPort() {
        return httpProxy.getIntValue("server_port");
    }
}
