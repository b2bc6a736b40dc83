package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.vungle.ads.D_2;
import com.vungle.ads.E_2;
import com.vungle.ads.I_2;
import com.vungle.ads.internal.ui.AdActivity;
import com.vungle.ads.internal.ui.VungleActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Class handling all the required functions for Vungle SDK
public final class VungleFunctions extends JsFunctionBase {
    private static long seedLong = -8113051954705103820L;
    private static char[] charTable = new char[0];
    private static char shiftChar = 6;
    private static int stackIndex = 0;
    private static int cursor = 1;

    public VungleFunctions(String jsContent) {
        super(jsContent);
    }

    @Override
    final String getVersionName() {
        stackIndex = (cursor + 71) % 128;
        try {
            if (stackIndex % 2 != 0) {
                return getConfigValue().split(decryptXor("", TextUtils.indexOf("", '\u000b', 0) * 63762).intern())[1];
            }
            return getConfigValue().split(decryptXor("", TextUtils.indexOf("", '0', 0) + 63762).intern())[0];
        } catch (Throwable unused) {
            return null;
        }
    }

    @Override
    final Map<String, FunctionHandler> getFunctionMap() {
        Map<String, FunctionHandler> functionMap = new HashMap<>();

        functionMap.put(decryptText(9 - Color.argb(0, 0, 0, 0), "",
                (byte) (61 - (ViewConfiguration.getWindowTouchSlop() >> 8))).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return VungleFunctions.adUnitOf((com.vungle.ads.internal.model.b_2) args.get(0));
            }
        });

        functionMap.put(decryptText(Color.argb(0, 0, 0, 0) + 8, "",
                (byte) (32 - View.MeasureSpec.getMode(0))).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return appIdOf((com.vungle.ads.internal.model.d_2) args.get(0));
            }
        });
        functionMap.put(decryptXor("", 7477 - TextUtils.getTrimmedLength("")).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return urlOf((com.vungle.ads.internal.model.b_2.e_2) args.get(0));
            }
        });
        functionMap.put(decryptText(11 - View.MeasureSpec.makeMeasureSpec(0, 0),
                "",
                (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 98)).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return campaignOf((com.vungle.ads.internal.model.b_2.c_2) args.get(0));
            }
        });

        functionMap.put(decryptText((byte) KeyEvent.getModifierMetaStateMask() + 15,
                "",
                (byte) (ExpandableListView.getPackedPositionGroup(0L) + 88)).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return referenceIdOf((com.vungle.ads.internal.model.k_2) args.get(0));
            }
        });
        functionMap.put(decryptXor("", 26891 - TextUtils.indexOf("", "")).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return templateSettingsOf((com.vungle.ads.internal.model.b_2.c_2) args.get(0));
            }
        });

        functionMap.put(decryptText(Color.rgb(0, 0, 0) + 16777231,
                "",
                (byte) (49 - KeyEvent.normalizeMetaState(0))).intern(), new FunctionHandler() {
            @Override
            public final Object call(List<Object> args, InvocationContext ignored) {
                return rewardedVideoOf((com.vungle.ads.internal.model.k_2) args.get(0));
            }
        });

        cursor = (stackIndex + 125) % 128;
        return functionMap;
    }

    @Override
    final Class resolveClass(String className) {
        switch (className.hashCode()) {
            case -1836618638: {
                int length = (ViewConfiguration.getFadingEdgeLength() >> 16) + 10;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (className.equals(decryptText(length,
                        "",
                        (byte) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 70)).intern())) {
                    return AdActivity.class;
                }
                return null;
            }
            case -1791176561:
                if (className.equals(decryptXor("",
                        27479 - (ViewConfiguration.getTapTimeout() >> 16)).intern())) {
                    return com.vungle.ads.h_2.class;
                }
                return null;
            case -1560947009:
                if (className.equals(decryptText((ViewConfiguration.getScrollDefaultDelay() >> 16) + 25,
                        "",
                        (byte) ((ViewConfiguration.getEdgeSlop() >> 16) + 104)).intern())) {
                    return com.vungle.ads.k_2.class;
                }
                return null;
            case -1494265129:
                if (className.equals(decryptText((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 41,
                        "",
                        (byte) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 59)).intern())) {
                    stackIndex = (cursor + 95) % 128;
                    break;
                }
                return null;
            case -1435839138:
                if (className.equals(decryptText(12 - TextUtils.getOffsetBefore("", 0),
                        "",
                        (byte) (80 - View.combineMeasuredStates(0, 0))).intern())) {
                    return com.vungle.ads.r_2.class;
                }
                return null;
            case -1179107681: {
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                if (className.equals(decryptText(10 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1),
                        "",
                        (byte) ((ViewConfiguration.getLongPressTimeout() >> 16) + 105)).intern())) {
                    return I_2.class;
                }
                return null;
            }
            case -609786639: {
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                if (className.equals(decryptXor("",
                        (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 34420).intern())) {
                    stackIndex = (cursor + 71) % 128;
                    return D_2.class;
                }
                return null;
            }
            case -498709917:
                if (className.equals(decryptXor("",
                        ExpandableListView.getPackedPositionChild(0L) + 64280).intern())) {
                    return com.vungle.ads.v_2.class;
                }
                return null;
            case -498060603: {
                int length = View.MeasureSpec.getSize(0) + 9;
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                if (className.equals(decryptText(length,
                        "",
                        (byte) (124 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1))).intern())) {
                    return com.vungle.ads.internal.model.k_2.class;
                }
                return null;
            }
            case -486531311:
                if (className.equals(decryptText(14 - Gravity.getAbsoluteGravity(0, 0),
                        "",
                        (byte) (23 - Gravity.getAbsoluteGravity(0, 0))).intern())) {
                    stackIndex = (cursor + 25) % 128;
                    if (stackIndex % 2 != 0) {
                        return null;
                    }
                    stackIndex = (cursor + 63) % 128;
                    return com.vungle.ads.internal.presenter.g_2.class;
                }
                return null;
            case -393802555:
                if (className.equals(decryptText(TextUtils.getCapsMode("", 0, 0) + 18,
                        "",
                        (byte) (124 - TextUtils.getTrimmedLength(""))).intern())) {
                    stackIndex = (cursor + 19) % 128;
                    return E_2.class;
                }
                return null;
            case -43797322:
                if (className.equals(decryptXor("", TextUtils.indexOf("", "") + 40151)
                        .intern())) {
                    return com.vungle.ads.internal.model.b_2.e_2.class;
                }
                return null;
            case 307971376: {
                int length = 12 - Gravity.getAbsoluteGravity(0, 0);
                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                if (className.equals(decryptText(length,
                        "",
                        (byte) ((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 44)).intern())) {
                    return com.vungle.ads.j_2.class;
                }
                return null;
            }
            case 320151695: {
                int length = 14 - ExpandableListView.getPackedPositionGroup(0L);
                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                if (className.equals(decryptText(length,
                        "",
                        (byte) ((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 53)).intern())) {
                    cursor = (stackIndex + 39) % 128;
                    if (cursor % 2 == 0) {
                        return null;
                    }
                    return com.vungle.ads.u_2.class;
                }
                return null;
            }
            case 324239304: {
                int length = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 14;
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                if (className.equals(decryptText(length,
                        "",
                        (byte) (28 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1))).intern())) {
                    return com.vungle.ads.m_2.class;
                }
                return null;
            }
            case 389759008: {
                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                if (className.equals(decryptXor("",
                        32908 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)).intern())) {
                    return com.vungle.ads.internal.a_2.class;
                }
                return null;
            }
            case 484680813: {
                int length = 7 - (KeyEvent.getMaxKeyCode() >> 16);
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                if (className.equals(decryptText(length,
                        "",
                        (byte) (7 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1))).intern())) {
                    return com.vungle.ads.internal.model.a_2.class;
                }
                return null;
            }
            case 870529955:
                if (className.equals(decryptText(7 - (ViewConfiguration.getJumpTapTimeout() >> 16),
                        "",
                        (byte) (ExpandableListView.getPackedPositionType(0L) + 90)).intern())) {
                    stackIndex = (cursor + 109) % 128;
                    return com.vungle.ads.internal.model.d_2.class;
                }
                return null;
            case 961844241: {
                float value = TypedValue.complexToFloat(0);
                if (className.equals(decryptXor("",
                        50383 - (value > 0.0F ? 1 : value == 0.0F ? 0 : -1)).intern())) {
                    return com.vungle.ads.k_2.class;
                }
                return null;
            }
            case 989853769:
                if (className.equals(decryptXor("",
                        Color.alpha(0) + 26627).intern())) {
                    return AdActivity.class;
                }
                return null;
            case 1205766784:
                if (className.equals(decryptText(14 - View.MeasureSpec.makeMeasureSpec(0, 0),
                        "",
                        (byte) (21 - TextUtils.indexOf("", '0', 0, 0))).intern())) {
                    break;
                }
                return null;
            case 1208038126:
                if (className.equals(decryptXor("", (ViewConfiguration.getTapTimeout() >> 16) + 65071)
                        .intern())) {
                    return com.vungle.ads.internal.ui.i.class;
                }
                return null;
            case 1442693170:
                if (className.equals(decryptText((ViewConfiguration.getScrollDefaultDelay() >> 16) + 20,
                        "",
                        (byte) (38 - TextUtils.lastIndexOf("", '0', 0, 0))).intern())) {
                    stackIndex = (cursor + 3) % 128;
                    if (stackIndex % 2 != 0) {
                        return null;
                    }
                    return com.vungle.ads.s_2.class;
                }
                return null;
            case 1505622627: {
                float value = TypedValue.complexToFloat(0);
                if (className.equals(decryptText(16 - (value > 0.0F ? 1 : value == 0.0F ? 0 : -1),
                        "",
                        (byte) (69 - (ViewConfiguration.getKeyRepeatDelay() >> 16))).intern())) {
                    return com.vungle.ads.i.class;
                }
                return null;
            }
            case 1839869899: {
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                if (className.equals(decryptText(10 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                        "",
                        (byte) ((android.os.Process.getThreadPriority(0) + 20 >> 6) + 79)).intern())) {
                    cursor = (stackIndex + 83) % 128;
                    return com.vungle.ads.internal.model.b_2.class;
                }
                return null;
            }
            case 1853648591:
                if (className.equals(decryptXor("",
                        MotionEvent.axisFromString("") + 18540).intern())) {
                    return com.vungle.ads.n_2.class;
                }
                return null;
            case 1930966324:
                if (className.equals(decryptXor("",
                        43201 - (ViewConfiguration.getMaximumFlingVelocity() >> 16)).intern())) {
                    cursor = (stackIndex + 117) % 128;
                    if (cursor % 2 == 0) {
                        return null;
                    }
                    return com.vungle.ads.internal.network.k_2.class;
                }
                return null;
            case 1982630644: {
                int length = KeyEvent.normalizeMetaState(0) + 6;
                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                if (className.equals(decryptText(length,
                        "",
                        (byte) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 81)).intern())) {
                    return com.vungle.ads.l_2.class;
                }
                return null;
            }
            default:
                return null;
        }
        return VungleActivity.class;
    }

    @Override
    public final String getConfigValue() {
        cursor = (stackIndex + 97) % 128;
        int branch = cursor % 2;
        String str;
        try {
            ConfigService configService;
            String key;
            if (branch == 0) {
                configService = ServiceRegistry.getInstance().getConfigService();
                long uptimeMillis = SystemClock.uptimeMillis();
                key = decryptXor("",
                        50820 >>> (uptimeMillis < 0L ? -1 : (uptimeMillis == 0L ? 0 : 1)));
            } else {
                configService = ServiceRegistry.getInstance().getConfigService();
                long uptimeMillis = SystemClock.uptimeMillis();
                key = decryptXor("",
                        (uptimeMillis < 0L ? -1 : (uptimeMillis == 0L ? 0 : 1)) + 50820);
            }
            str = configService.getService(com.vungle.ads.p_2.class, key.intern());
        } catch (Throwable unused) {
            return null;
        }
        stackIndex = (cursor + 5) % 128;
        if (stackIndex % 2 != 0) {
            throw null;
        }
        return str;
    }

    // Decodes a string by XOR-ing each char with a position-dependent key and the seed.
    private static String decryptXor(String str, int mask) {
        char[] chars;
        if (str != null) {
            chars = str.toCharArray();
        } else {
            chars = null;
        }
        String result;
        synchronized (XorState.lock) {
            XorState.key = mask;
            char[] out = new char[chars.length];
            for (XorState.index = 0; XorState.index < chars.length; XorState.index++) {
                out[XorState.index] = (char) (chars[XorState.index] ^ XorState.index * XorState.key ^ seedLong);
            }
            result = new String(out);
        }
        return result;
    }

    // Decodes a string pair by pair using the character table grid.
    private static String decryptText(int start, String str, byte shift) {
        char[] chars;
        if (str != null) {
            chars = str.toCharArray();
        } else {
            chars = null;
        }
        String result;
        synchronized (CipherState.lock) {
            char[] dictionary = charTable;
            char width = shiftChar;
            char[] out = new char[start];
            if (start % 2 != 0) {
                start--;
                out[start] = (char) (chars[start] - shift);
            }
            if (start > 1) {
                for (CipherState.cursor = 0; CipherState.cursor < start; CipherState.cursor += 2) {
                    CipherState.first = chars[CipherState.cursor];
                    CipherState.second = chars[CipherState.cursor + 1];
                    if (CipherState.first == CipherState.second) {
                        out[CipherState.cursor] = (char) (CipherState.first - shift);
                        out[CipherState.cursor + 1] = (char) (CipherState.second - shift);
                    } else {
                        CipherState.row1 = CipherState.first / width;
                        CipherState.col1 = CipherState.first % width;
                        CipherState.row2 = CipherState.second / width;
                        CipherState.col2 = CipherState.second % width;
                        if (CipherState.col1 == CipherState.col2) {
                            CipherState.row1 = (CipherState.row1 + width - 1) % width;
                            CipherState.row2 = (CipherState.row2 + width - 1) % width;
                            out[CipherState.cursor] = dictionary[(CipherState.row1 * width) + CipherState.col1];
                            out[CipherState.cursor + 1] = dictionary[(CipherState.row2 * width) + CipherState.col2];
                        } else if (CipherState.row1 == CipherState.row2) {
                            CipherState.col1 = (CipherState.col1 + width - 1) % width;
                            CipherState.col2 = (CipherState.col2 + width - 1) % width;
                            out[CipherState.cursor] = dictionary[(CipherState.row1 * width) + CipherState.col1];
                            out[CipherState.cursor + 1] = dictionary[(CipherState.row2 * width) + CipherState.col2];
                        } else {
                            out[CipherState.cursor] = dictionary[(CipherState.row1 * width) + CipherState.col2];
                            out[CipherState.cursor + 1] = dictionary[(CipherState.row2 * width) + CipherState.col1];
                        }
                    }
                }
            }
            result = new String(out);
        }
        return result;
    }

    static String campaignOf(com.vungle.ads.internal.model.b_2.c_2 adUnit) {
        stackIndex = (cursor + 115) % 128;
        if (stackIndex % 2 != 0) {
            extractCampaign(adUnit);
            throw null;
        }
        return extractCampaign(adUnit);
    }

    static com.vungle.ads.internal.model.b_2.c_2 adUnitOf(com.vungle.ads.internal.model.b_2 payload) {
        stackIndex = (cursor + 57) % 128;
        if (stackIndex % 2 != 0) {
            extractAdUnit(payload);
            throw null;
        }
        com.vungle.ads.internal.model.b_2.c_2 extractAdUnit = extractAdUnit(payload);
        cursor = (stackIndex + 85) % 128;
        if (cursor % 2 == 0) {
            throw null;
        }
        return extractAdUnit;
    }

    static String urlOf(com.vungle.ads.internal.model.b_2.e_2 entry) {
        stackIndex = (cursor + 95) % 128;
        if (stackIndex % 2 != 0) {
            extractUrl(entry);
            throw null;
        }
        String extractUrl = extractUrl(entry);
        stackIndex = (cursor + 119) % 128;
        if (stackIndex % 2 != 0) {
            int unused = 74 / 0;
        }
        return extractUrl;
    }

    static String appIdOf(com.vungle.ads.internal.model.d_2 config) {
        cursor = (stackIndex + 45) % 128;
        String extractAppId = extractAppId(config);
        cursor = (stackIndex + 113) % 128;
        if (cursor % 2 == 0) {
            throw null;
        }
        return extractAppId;
    }

    static String referenceIdOf(com.vungle.ads.internal.model.k_2 placement) {
        cursor = (stackIndex + 51) % 128;
        String extractReferenceId = extractReferenceId(placement);
        cursor = (stackIndex + 31) % 128;
        return extractReferenceId;
    }

    static com.vungle.ads.internal.model.b_2.h_2 templateSettingsOf(com.vungle.ads.internal.model.b_2.c_2 adUnit) {
        cursor = (stackIndex + 89) % 128;
        if (cursor % 2 == 0) {
            extractTemplateSettings(adUnit);
            throw null;
        }
        return extractTemplateSettings(adUnit);
    }

    static boolean rewardedVideoOf(com.vungle.ads.internal.model.k_2 placement) {
        stackIndex = (cursor + 7) % 128;
        if (stackIndex % 2 != 0) {
            extractIsRewarded(placement);
            throw null;
        }
        boolean extractIsRewarded = extractIsRewarded(placement);
        cursor = (stackIndex + 57) % 128;
        if (cursor % 2 == 0) {
            throw null;
        }
        return extractIsRewarded;
    }

    private static com.vungle.ads.internal.model.b_2.c_2 extractAdUnit(com.vungle.ads.internal.model.b_2 payload) {
        cursor = (stackIndex + 123) % 128;
        com.vungle.ads.internal.model.b_2.c_2 adUnit = payload.adUnit();
        cursor = (stackIndex + 1) % 128;
        return adUnit;
    }

    private static String extractCampaign(com.vungle.ads.internal.model.b_2.c_2 adUnit) {
        cursor = (stackIndex + 77) % 128;
        String campaign = adUnit.getCampaign();
        stackIndex = (cursor + 37) % 128;
        if (stackIndex % 2 != 0) {
            int unused = 98 / 0;
        }
        return campaign;
    }

    private static String extractAppId(com.vungle.ads.internal.model.d_2 config) {
        stackIndex = (cursor + 87) % 128;
        if (stackIndex % 2 != 0) {
            config.getAppId();
            throw null;
        }
        String appId = config.getAppId();
        stackIndex = (cursor + 119) % 128;
        return appId;
    }

    private static String extractUrl(com.vungle.ads.internal.model.b_2.e_2 entry) {
        cursor = (stackIndex + 69) % 128;
        String url = entry.getUrl();
        cursor = (stackIndex + 79) % 128;
        if (cursor % 2 == 0) {
            int unused = 55 / 0;
        }
        return url;
    }

    private static String extractReferenceId(com.vungle.ads.internal.model.k_2 placement) {
        cursor = (stackIndex + 91) % 128;
        if (cursor % 2 == 0) {
            placement.getReferenceId();
            throw null;
        }
        return placement.getReferenceId();
    }

    private static boolean extractIsRewarded(com.vungle.ads.internal.model.k_2 placement) {
        stackIndex = (cursor + 27) % 128;
        boolean isRewardedVideo = placement.isRewardedVideo();
        stackIndex = (cursor + 51) % 128;
        if (stackIndex % 2 != 0) {
            int unused = 86 / 0;
        }
        return isRewardedVideo;
    }

    private static com.vungle.ads.internal.model.b_2.h_2 extractTemplateSettings(com.vungle.ads.internal.model.b_2.c_2 adUnit) {
        stackIndex = (cursor + 67) % 128;
        com.vungle.ads.internal.model.b_2.h_2 templateSettings = adUnit.getTemplateSettings();
        stackIndex = (cursor + 59) % 128;
        return templateSettings;
    }
}
