package xmpp;

/** A roster group or bookmark group, with the colour it is shown in. */
public class Group extends NamedEntity {
    private final int color;

    public Group(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
