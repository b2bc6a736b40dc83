package session;

//ล็อกร่วมสำหรับ synchronized block ตอนสร้าง session
public class SessionLock {

    /**
     * Static, so every holder across all instances shares one monitor.
     */
    public static final Object lock = new Object();
}
