// Stand-in for the time server time.google.com (unreachable here): a local SNTP responder on
// 127.0.0.1:123 that answers with this machine's clock.
package com.tellevio.paytopia.stubs;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpResponder {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private static volatile boolean holding, refusing;

    // Only tests call these: answers wait while held, and carry no time while refused, as from a slow or
    // broken server; start() ends both.
    public static void holdForTests(boolean hold) {
        holding = hold;
    }

    public static void refuseForTests() {
        refusing = true;
    }

    public static synchronized void start() {
        holding = false;
        refusing = false;
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 123));
        } catch (BindException e) {
            return; // a responder (maybe from another class loader) already answers
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Thread thread = new Thread(() -> serve(socket), "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                while (holding) Thread.sleep(10);
                if (request.getLength() < 48) {
                    continue;
                }
                long now = System.currentTimeMillis();
                byte[] reply = new byte[48];
                int version = (buf[0] >> 3) & 7;
                reply[0] = (byte) ((version << 3) | (refusing ? 0 : 4)); // LI 0, version as asked, mode 4 (server), or 0 while refused
                reply[1] = 1; // stratum 1
                System.arraycopy(buf, 40, reply, 24, 8); // originate = request's transmit
                writeTime(reply, 32, now); // receive
                writeTime(reply, 40, now); // transmit
                socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private static void writeTime(byte[] b, int off, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (seconds >> (24 - 8 * i));
            b[off + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
