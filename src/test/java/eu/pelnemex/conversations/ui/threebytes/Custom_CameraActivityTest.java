/*
 * Drives the camera screen under Robolectric through a failed capture and then a successful one.
 * Shadow cameras are registered first so the screen picks the front one. A capture of a one-colour
 * frame is rejected because no face is found. A second capture is saved once a model path
 * preference, the remote-config flag and the model helper are in place. The remote config, shadow
 * cameras and phone camera colour are static, so the test puts the flag back after use.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.firebase.samples.apps.mlkit.NsfwImageProcessorTest;

import org.bradarex.apprtc.Global;
import org.bradarex.apprtc.TfLiteHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import app.dialog.CameraPreview;
import host.PhoneCamera;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

@RunWith(RobolectricTestRunner.class)
public class Custom_CameraActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Registers camera metadata under the given id in the shadow camera registry, so the screen
     * can list cameras with their facing before it opens one.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Presses Capture: the camera's picture reaches the screen's capture callback. */
    public static void capture(Custom_CameraActivity screen) {
        screen.findViewById(R.id.button_capture).performClick();
        // Capture results are delivered through the main looper, so idling it makes sure the
        // callback has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Native graphics: the legacy ones keep no pixels of the rotated photo, so every frame would look one colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frontCameraCaptureIsRetriedWithoutFaceAndSavedWhenTheModelFindsItSafe() throws Exception {
        // The back camera is id 0 and the front camera is id 1, so the assertion below that id 1
        // was opened shows the screen chose the front camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        File photo = new File(folder.getRoot(), "photo.jpg");
        Custom_CameraActivity activity = Robolectric.buildActivity(Custom_CameraActivity.class,
                new Intent().putExtra("uri", photo.getPath())).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);

        // Every frame is plain white, so no face can be found and the capture must be refused
        // without writing the file or closing the screen.
        PhoneCamera.setOneColour(Color.WHITE);
        capture(activity);
        assertEquals("Face not detected, try again", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
        assertFalse(photo.exists() || activity.isFinishing());

        // Builds a model file in the temporary folder and then points the preference at it, so the
        // check has a model to load.
        File model = NsfwImageProcessorTest.model(folder.getRoot(), 1, 300, 300, 3);
        Global.getSharedPreference(activity).preferences.edit().putString("nsfw_model_path", model.getPath()).apply();
        XmppConnectionService.remoteConfig.setDefaultsAsync(Map.of("nsfw_check_profile_image_enabled", true));
        TfLiteHelper.initializeWithoutGpuSupport(activity);
        // Lets the setup work posted by the helper initialization and the preference write finish
        // before the second capture.
        shadowOf(Looper.getMainLooper()).idle();
        capture(activity);
        // Puts the static flag back to false so later tests in the same process don't inherit it.
        XmppConnectionService.remoteConfig.setDefaultsAsync(Map.of("nsfw_check_profile_image_enabled", false));
        // A non-empty file, an OK result and a finishing screen together show the photo passed the
        // check and was saved.
        assertTrue(photo.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
