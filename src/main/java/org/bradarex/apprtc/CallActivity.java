package org.bradarex.apprtc;

import androidx.appcompat.app.AppCompatActivity;

/** The call screen. Its static fields carry the backend's call status and search results. */
public class CallActivity extends AppCompatActivity {
    public static boolean levelPlayInitialized;
    public static boolean statusReceived;
    public static Integer statusResponse;
    public static Integer statusBody;
    public static String statusTitle;
    public static String statusDescription;
    public static Boolean statusFlag;
    public static String statusPackageName;
    public static Boolean shareLocationEnabled;
    public static Object searchUsersObj;
    public static Object matchingUsersObj;
}
