/*
 * Checks NetUtils reservations: while one requester holds a port, another draining the whole
 * 20000–20999 range never receives it. Once freed, that port is handed to the other requester.
 */
package net.calbedex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NetUtilsTest {

    @Test
    void neverHandsOutAHeldPortAndReusesAFreedOne() throws IOException {
        PortRequester holder = new PortRequester() { };
        PortRequester other = new PortRequester() { };
        try {
            int held = NetUtils.getAvailablePortByRange(holder);

            Set<Integer> othersPorts = new HashSet<>();
            try {
                while (true) {
                    othersPorts.add(NetUtils.getAvailablePortByRange(other));
                }
            } catch (IOException rangeExhausted) {
                assertFalse(othersPorts.contains(held));
            }

            NetUtils.freePort(holder, held);
            // The other requester holds every other port it could bind, so the freed one is the
            // only candidate left.
            assertEquals(held, NetUtils.getAvailablePortByRange(other));
        } finally {
            // Reservations are static, so both are freed here to keep them out of other tests.
            NetUtils.freePorts(holder);
            NetUtils.freePorts(other);
        }
    }
}
