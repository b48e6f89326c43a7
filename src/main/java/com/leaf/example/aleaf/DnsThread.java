/*
 * Performs one TXT or CNAME lookup chosen by the options' "type" and publishes the outcome. run
 * builds a map of type, domain and the looked-up value, then fires it as the "dns" global event on
 * the SDK instance. getBaseDomain resolves with dnsjava against a single configured resolver, and
 * turns parse errors, failed lookups and missing records into an empty string.
 */
package com.leaf.example.aleaf;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsThread extends Thread {
    private JSONObject options;
    public AbsSDKInstance mUniSDKInstance;

    public DnsThread(JSONObject options, AbsSDKInstance mUniSDKInstance) {
        this.options = options;
        this.mUniSDKInstance = mUniSDKInstance;
    }

    @Override
    public void run() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", options.getString("type"));
        map.put("domain", options.getString("domain"));
        // The value is chosen in two passes. "txt" gets a TXT lookup and any other type starts as
        // empty; then "cname" overwrites it with a CNAME lookup while other types keep the first
        // result, so a type such as "a" yields an empty value.
        map.put("value", options.getString("type").equals("txt") ? getBaseDomain(options.getString("domain"), "114.114.114.114", Type.TXT) : "");
        map.put("value", options.getString("type").equals("cname") ? getBaseDomain(options.getString("domain"), "114.114.114.114", Type.CNAME) : map.get("value"));
        mUniSDKInstance.fireGlobalEventCallback("dns", map);
    }

    /**
     * The dnsServerIp argument is ignored. The resolver address and port come from the system
     * properties dns.server and dns.port, by default 114.114.114.114 and 53.
     */
    private static String getBaseDomain(String domain, String dnsServerIp, int type)
    {
        SimpleResolver simple = null;
        try
        {
            simple = new SimpleResolver(System.getProperty("dns.server", "114.114.114.114")); //dns服务器IP
            // Integer.getInteger falls back to 53 when the property is absent or not an integer.
            simple.setPort(Integer.getInteger("dns.port", 53));
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e);
        }
        Lookup lookup = null;
        try
        {
            if (type == Type.TXT) {
                lookup = new Lookup(domain, Type.TXT);
            } else if (type == Type.CNAME) {
                lookup = new Lookup(domain, Type.CNAME);
            }
        }
        catch (TextParseException e)
        {
            return "";
        }
        lookup.setResolver(simple);
        // A fresh cache per call means no answer is reused between lookups.
        lookup.setCache(new Cache());
        lookup.run();//开始查找
        // Failure is only printed to standard output, so callers get the same empty string as when
        // the answer holds no matching record.
        if (lookup.getResult() != Lookup.SUCCESSFUL)
        {
            //没结果则返回错误
            System.out.println("ERROR: " + lookup.getErrorString());
            return "";
        }
        Record[] records = lookup.getAnswers();
        // Only the first CNAME or TXT record in the answers is used.
        for (Record record : records)
        {
            if (record.getType() == Type.CNAME)//如果是别名记录
            {
                //返回别名（域名）
                return ((CNAMERecord)record).rdataToString();
            } else if (record.getType() == Type.TXT) {
                // Quotes are stripped from the TXT data, so "abc" "def" becomes abc def.
                return ((TXTRecord)record).rdataToString().replace("\"", "");
            }
        }
        return "";
    }
}
