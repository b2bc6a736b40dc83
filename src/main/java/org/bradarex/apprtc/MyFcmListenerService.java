package org.bradarex.apprtc;

/** The push listener; status holds the listener status of the last placed call. */
public class MyFcmListenerService {
    public static String status;
}
