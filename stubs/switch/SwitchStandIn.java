/*
 * Stand-in for the operator's softswitch, which is not rebuilt here: a plain UDP
 * relay that lets the app run. It keeps registrations, relays every datagram of a
 * Call-ID between its two parties, keeps groups, and answers the account requests
 * (printing SMS texts and PINs, as no SMS gateway or voice call exists here).
 * Run: java stubs/switch/SwitchStandIn.java <port>
 */
package softswitch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Routes each UDP datagram by its start line and X-Kind header. Responses, and later requests
 * under a known Call-ID, are relayed to the call's other party. REGISTER stores the sender's
 * address, group kinds edit in-memory groups or copy the message to registered members, and
 * account kinds answer from a PIN map. A first request to a registered target opens a call. Rates
 * come from a fixed table by longest prefix, and every number has the same fixed balance of 10, so
 * the minutes returned are that balance divided by the rate. All state lives only in memory.
 */
public final class SwitchStandIn implements Runnable {

    private static final String[][] RATES = { { "1", "0.02" }, { "44", "0.03" }, { "49", "0.04" }, { "880", "0.05" },
            { "8801", "0.04" } };
    private static final double BALANCE = 10.0;

    private final DatagramSocket socket;
    private final Random random = new Random();
    public final Map<String, SocketAddress> registered = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress[]> calls = new ConcurrentHashMap<>();
    public final Map<String, String> groupNames = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> groupMembers = new ConcurrentHashMap<>();
    public final Map<String, String> pins = new ConcurrentHashMap<>();
    /** What it printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public SwitchStandIn(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    public static void main(String[] args) throws Exception {
        new SwitchStandIn(Integer.parseInt(args[0])).run();
    }

    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() {
        socket.close();
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    private void handle(String text, SocketAddress from) throws IOException {
        Map<String, String> message = parse(text);
        SocketAddress[] call = calls.get(message.getOrDefault("Call-ID", ""));
        String start = message.get("start");
        if (start.startsWith("SIP/2.0")) {
            if (call != null) {
                send(text, call[0].equals(from) ? call[1] : call[0]);
            }
            return;
        }
        String target = start.split(" ")[1].replaceFirst("^sip:", "");
        String kind = message.getOrDefault("X-Kind", "");
        String body = message.get("body");
        String sender = message.get("From");
        if (start.startsWith("REGISTER ")) {
            registered.put(target, from);
            respond(message, 200, from, "");
        } else if (kind.equals("sms")) {
            print("SMS from " + sender + " to " + target + ": " + body);
            respond(message, 200, from, "");
        } else if (kind.startsWith("group")) {
            respond(message, group(kind, target, sender, body, text) ? 200 : 404, from, "");
        } else if (kind.equals("signup") || kind.equals("voicecall") || kind.equals("pin") || kind.equals("rate")) {
            account(message, kind, target, body, from);
        } else if (call != null) {
            send(text, call[0].equals(from) ? call[1] : call[0]);
        } else if (registered.containsKey(target)) {
            calls.put(message.get("Call-ID"), new SocketAddress[] { from, registered.get(target) });
            send(text, registered.get(target));
        } else {
            respond(message, 404, from, "");
        }
    }

    private boolean group(String kind, String id, String sender, String body, String text) throws IOException {
        if (kind.equals("group-create")) {
            groupNames.put(id, body);
            groupMembers.put(id, new CopyOnWriteArraySet<>(Set.of(sender)));
            return true;
        }
        Set<String> members = groupMembers.get(id);
        if (members == null) {
            return false;
        }
        if (kind.equals("group-name")) {
            groupNames.put(id, body);
        } else if (kind.equals("group-add")) {
            members.add(body);
        } else if (kind.equals("group-remove")) {
            members.remove(body);
        } else {
            for (String member : members) {
                if (!member.equals(sender) && registered.containsKey(member)) {
                    send(text, registered.get(member));
                }
            }
        }
        return true;
    }

    private void account(Map<String, String> message, String kind, String number, String body, SocketAddress from)
            throws IOException {
        String pin = pins.get(number);
        if (kind.equals("signup")) {
            pin = String.format("%04d", random.nextInt(10000));
            pins.put(number, pin);
            print("SMS to " + number + ": your PIN is " + pin);
        } else if (kind.equals("voicecall") && pin != null) {
            print("Voice call to " + number + ": your PIN is " + pin);
        } else if (kind.equals("pin")) {
            respond(message, body.equals(pin) ? 200 : 403, from, "");
            return;
        } else if (kind.equals("rate")) {
            String[] rate = null;
            for (String[] row : RATES) {
                if (number.startsWith(row[0]) && (rate == null || row[0].length() > rate[0].length())) {
                    rate = row;
                }
            }
            respond(message, rate == null ? 404 : 200, from,
                    rate == null ? "" : rate[1] + " " + (int) (BALANCE / Double.parseDouble(rate[1])));
            return;
        }
        respond(message, pin == null ? 404 : 200, from, "");
    }

    private void respond(Map<String, String> request, int code, SocketAddress to, String body) throws IOException {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(code < 300 ? " OK" : " Failed");
        for (String name : new String[] { "From", "To", "Call-ID", "CSeq", "X-Kind" }) {
            if (request.containsKey(name)) {
                b.append("\r\n").append(name).append(": ").append(request.get(name));
            }
        }
        b.append("\r\nContent-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        send(b.append(body).toString(), to);
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    public static Map<String, String> parse(String text) {
        Map<String, String> message = new HashMap<>();
        int end = text.indexOf("\r\n\r\n");
        message.put("body", end < 0 ? "" : text.substring(end + 4));
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        message.put("start", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                message.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return message;
    }
}
