package listeners;

/** A screen that XmppConnectionService keeps in its background listener slot. */
public interface BackgroundListener {
}
