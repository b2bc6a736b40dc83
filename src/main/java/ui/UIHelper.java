package ui;

/** Helpers for the look of list entries. */
public final class UIHelper {
    private static final int[] COLORS = {0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF009688,
            0xFF4CAF50, 0xFFFF9800, 0xFF795548, 0xFF607D8B};

    private UIHelper() {
    }

    /** A stable colour for a name, the same on every call. */
    public static int getColorForName(String name) {
        if (name == null || name.isEmpty()) {
            return 0xFF202020;
        }
        return COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
    }
}
