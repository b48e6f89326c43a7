/*
 * Checks DnsModule.getHostBaseUrl against a small DNS responder on the loopback interface. The
 * responder answers one TXT name and one CNAME name, and gives NXDOMAIN for everything else. Each
 * test points the lookup at it through the dns.server and dns.port system properties, which are
 * cleared afterwards. lookup sends a type and a domain, waits for the first "  event dns" line in
 * host.out and returns its JSON, so each test makes exactly one lookup.
 */
package com.leaf.example.aleaf;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_singBox.HostTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DnsModuleTest extends HostTest {
    private DatagramSocket server;

    /** A DNS responder on this machine: one TXT name, one CNAME name, nothing else. */
    @Before
    public void startResponder() throws Exception {
        // Port 0 lets the system choose a free port, which is then published through dns.port.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("dns.server", "127.0.0.1");
        System.setProperty("dns.port", String.valueOf(server.getLocalPort()));
        Thread responder = new Thread(() -> {
            // 512 bytes is the classic UDP DNS message limit, enough for these short queries; the
            // buffer is reused for every packet.
            byte[] buffer = new byte[512];
            // stopResponder ends the loop: closing the socket makes the blocked receive throw, the
            // catch swallows it, and isClosed is then true.
            while (!server.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    server.receive(packet);
                    Message query = new Message(packet.getData());
                    Record question = query.getQuestion();
                    // The reply copies the query id and the question and sets QR, so the resolver
                    // can match it to its query as a response.
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(question, Section.QUESTION);
                    Name name = question.getName();
                    // Names are absolute with a trailing dot, hence "base.example.com."; the type
                    // must match as well, so a CNAME query for the TXT name still gets NXDOMAIN.
                    if (name.toString().equals("base.example.com.") && question.getType() == Type.TXT) {
                        reply.addRecord(new TXTRecord(name, DClass.IN, 60, "https://api.example.com"), Section.ANSWER);
                    } else if (name.toString().equals("alias.example.com.") && question.getType() == Type.CNAME) {
                        reply.addRecord(new CNAMERecord(name, DClass.IN, 60, Name.fromString("edge.example.net.")), Section.ANSWER);
                    } else {
                        reply.getHeader().setRcode(Rcode.NXDOMAIN);
                    }
                    // The reply goes back to the address and port the query came from.
                    byte[] answer = reply.toWire();
                    server.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive if it is still blocked in receive.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void stopResponder() {
        server.close();
        System.clearProperty("dns.server");
        System.clearProperty("dns.port");
    }

    private JSONObject lookup(String type, String domain) throws Exception {
        JSONObject options = new JSONObject();
        options.put("type", type);
        options.put("domain", domain);
        host.call("DnsModule", "getHostBaseUrl", options);
        // Only the first dns event is read, which works because each test makes one lookup on a
        // fresh host.
        await(() -> host.out.stream().anyMatch(l -> l.startsWith("  event dns")));
        String event = host.out.stream().filter(l -> l.startsWith("  event dns")).findFirst().get();
        return JSON.parseObject(event.substring(event.indexOf('{')));
    }

    @Test
    public void txtAnswerWithoutQuotes() throws Exception {
        // The TXT value arrives without the quotes that TXT data carries in zone text.
        assertEquals("{\"domain\":\"base.example.com\",\"type\":\"txt\",\"value\":\"https://api.example.com\"}",
                lookup("txt", "base.example.com").toJSONString());
    }

    @Test
    public void cnameAnswer() throws Exception {
        assertEquals("edge.example.net.", lookup("cname", "alias.example.com").getString("value"));
    }

    @Test
    public void nameWithoutAnswerGivesEmpty() throws Exception {
        // NXDOMAIN ends as an empty value rather than an error.
        assertEquals("", lookup("txt", "missing.example.com").getString("value"));
    }

    @Test
    public void unparsableNameGivesEmpty() throws Exception {
        // A name with an empty label cannot be parsed, and it too gives an empty value.
        assertEquals("", lookup("cname", "a..example.com").getString("value"));
    }
}
