package o;

/**
 * Stand-in for an unidentified library's key type that filter.FilterFactory takes; no member of it
 * is called in this tree.
 */
public class a_2 {
}
