/*
 * Uses HostPort as a HashMap key to show three things: an equal host and port find the same entry,
 * a different port or a host that differs only in case does not, and toString joins the two as
 * host:port.
 */
package session;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class HostPortTest {
    @Test
    public void equalValuesFindEachOther() {
        Map<HostPort, String> map = new HashMap<>();
        map.put(new HostPort("alice", 1), "s");
        assertEquals("s", map.get(new HostPort("alice", 1)));
        assertNull(map.get(new HostPort("alice", 2)));
        assertNull(map.get(new HostPort("Alice", 1)));
        assertEquals("alice:1", new HostPort("alice", 1).toString());
    }
}
