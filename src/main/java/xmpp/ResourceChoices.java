package xmpp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A contact's online resources with their presence level: 0 chat, 1 online, 2 away, 3 extended
 * away, 4 do not disturb. With no resource the level is 5, offline.
 */
public class ResourceChoices {
    public static final int OFFLINE = 5;

    private final Map<String, Integer> levels = new LinkedHashMap<>();

    public synchronized void put(String resource, int level) {
        levels.put(resource, level);
    }

    public synchronized void remove(String resource) {
        levels.remove(resource);
    }

    public synchronized int size() {
        return levels.size();
    }

    public synchronized String[] getNames() {
        return levels.keySet().toArray(new String[0]);
    }

    /** The best (lowest) level of all resources. */
    public synchronized int getLevel() {
        int best = OFFLINE;
        for (int level : levels.values()) {
            best = Math.min(best, level);
        }
        return best;
    }
}
