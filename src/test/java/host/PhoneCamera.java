package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plain camera stand-in of the host (robolectric.properties): Robolectric's camera, whose
 * takePicture hands the JPEG callback a drawn frame, a dark disc on a light ground, where
 * Robolectric hands an empty array. A test may make the open camera's frames one colour.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static Integer oneColour;

    @RealObject
    private Camera camera;

    /** The frames that the open camera takes from now on are of this colour alone. */
    public static void setOneColour(int colour) {
        oneColour = colour;
    }

    /** A camera that opens draws its frames again (Robolectric keeps this class between tests). */
    @Implementation
    protected static Camera open(int cameraId) {
        oneColour = null;
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg == null) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(oneColour == null ? Color.LTGRAY : oneColour);
        if (oneColour == null) {
            Paint paint = new Paint();
            paint.setColor(Color.DKGRAY);
            new Canvas(frame).drawCircle(320, 240, 120, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
