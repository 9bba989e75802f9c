/*
 * Measures UDP roundtrip time for one client. sendPing sends a ping carrying the current time and
 * the last median roundtrip, at most once per udpPingInterval. receivePing subtracts the timestamp
 * read from an incoming ping from the current time and stores the result in a ring of the last 20
 * samples. It then recomputes a median and a 75th-percentile "safe" value from the filled samples.
 * One message object and one 40-byte buffer are reused for every ping sent and read.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.Properties;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public final class RoundtripTimeMonitor {

    /**
     * Size of the sample ring; once it is full, each new sample overwrites the oldest.
     */
    private static final int MAX_NUM_TIMES = 20;
    /**
     * Upper bound in ms applied to both reported roundtrip values.
     */
    private static final int MAX_ROUNDTRIP = 2000;

    private int roundtripIndex = 0;

    private long udpSendTime;

    private int[] udpRoundtripTimes;
    private int[] udpRoundtripTimesSorted;
    private int udpSafeRoundtrip;
    private int udpRoundtrip;
    private int numTimes;

    private UDPMessage.UDPPingMessage udpPingMessage;
    private ByteBuffer udpPingBuffer;

    public RoundtripTimeMonitor() {
        udpRoundtripTimes = new int[MAX_NUM_TIMES];
        udpRoundtripTimesSorted = new int[MAX_NUM_TIMES];

        Arrays.fill(udpRoundtripTimes, 0);
        Arrays.fill(udpRoundtripTimesSorted, 0);

        udpSafeRoundtrip = 0;
        udpRoundtrip = 0;
        // The first ping goes out only after one full interval, not on the first call.
        udpSendTime = System.currentTimeMillis() + Properties.mule.udpPingInterval;

        udpPingBuffer = ByteBuffer.allocate(40);

        udpPingMessage = new UDPMessage.UDPPingMessage(0L, 0);
    }

    public void sendPing(DatagramChannel channel, ConnectedClient client) {
        if (client.getUDPAddress() == null) {
            return;
        }

        // Every 4 seconds, send ping
        if (System.currentTimeMillis() >= udpSendTime) {
            udpPingBuffer.clear();
            // The latest median is reported to the client in every ping; it is 0 until the first
            // reply arrives.
            udpPingMessage.roundTripTime = udpRoundtrip;
            udpPingMessage.timestamp = System.currentTimeMillis();
            udpPingMessage.write(udpPingBuffer);
            // Moves the position back to 0 so the send starts at the first byte written.
            udpPingBuffer.rewind();

            client.sendUDP(channel, udpPingBuffer);

            // The next send is scheduled from the actual send time, so late calls push later pings
            // back too.
            udpSendTime = System.currentTimeMillis() + Properties.mule.udpPingInterval;
        }
    }

    public void receivePing(ByteBuffer byteBuffer) {
        udpPingMessage.readFrom(byteBuffer);

        // Elapsed milliseconds between the timestamp read from the message and now, narrowed to
        // int.
        udpRoundtripTimes[roundtripIndex] = (int) (System.currentTimeMillis()
                - udpPingMessage.timestamp);

        // Roundtrip for the udp packet was udpRoundtripTimes[roundtripIndex] ms
        // Increment place
        roundtripIndex = (roundtripIndex + 1) % udpRoundtripTimes.length;

        // numTimes counts the filled slots and stops at 20, so until the ring is full only the
        // first slots are used.
        if (numTimes < udpRoundtripTimes.length) {
            numTimes++;
        }

        // Sorting a copy leaves the ring in insertion order, so roundtripIndex still points at the
        // oldest sample.
        for (int i=0; i < numTimes; i++) {
            udpRoundtripTimesSorted[i] = udpRoundtripTimes[i];
        }

        Arrays.sort(udpRoundtripTimesSorted, 0, numTimes);

        // With numTimes 4 and sorted samples [10,20,30,40], safe takes index 3 (40) and the median
        // takes index 2 (30). With 20 samples the indices are 15 and 10, and with 1 sample both
        // are 0.
        udpSafeRoundtrip = udpRoundtripTimesSorted[3 * numTimes / 4];
        udpRoundtrip = udpRoundtripTimesSorted[numTimes / 2];

        // Cap on roundtrip time
        if (udpSafeRoundtrip > MAX_ROUNDTRIP) {
            udpSafeRoundtrip = MAX_ROUNDTRIP;
            if (udpRoundtrip > MAX_ROUNDTRIP) {
                udpRoundtrip = MAX_ROUNDTRIP;
            }
        }
    }

    public int getSafeRoundtrip() {
        return udpSafeRoundtrip;
    }

    public int getRoundtrip() {
        return udpRoundtrip;
    }
}
