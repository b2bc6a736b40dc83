package com.nortavo.videocalling;

/** The live-talk side of the app: state shared with the call screen. */
public class MainActivity {
    /** Set when a stranger's call opens from a LIVETALK push: the call stays up when the user leaves its screen. */
    public static boolean keepCallOnLeave;
}
