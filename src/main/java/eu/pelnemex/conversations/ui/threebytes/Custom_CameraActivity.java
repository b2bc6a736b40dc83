/*
 * Opens a camera, front-facing when one is found, shows its preview and, on each capture, turns
 * the photo into a profile image written as JPEG to the path passed in the intent. A capture runs
 * from the button through takePicture and pictureCallback. The photo is rotated, and a downscaled
 * copy goes to ML Kit face detection in detectFaceAndSave. The success listener may score the full
 * image with a TensorFlow Lite model through runNsfwModel, which hands some models on to
 * checkNsfwYolo. It then either saves the image and finishes with RESULT_OK, or shows a toast and
 * restarts the preview for another try. The camera, detector, progress dialog, preview container
 * and capture button are fields shared by these callbacks, and thresholds come from shared
 * preferences and remote config.
 */
package eu.pelnemex.conversations.ui.threebytes;

import gpu.GpuDelegateProvider;

import app.dialog.CameraPreview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradarex.apprtc.Global;
import org.bradarex.apprtc.TfLiteHelper;
import org.tensorflow.lite.InterpreterApi;

public class Custom_CameraActivity extends Activity {

    private Camera camera;
    /**
     * File path taken from the intent extra "uri"; while it is null, a taken picture is ignored
     * and no detection runs.
     */
    String uri = null;
    private CameraPreview preview;
    FrameLayout previewContainer;
    Button captureButton;
    /**
     * Rebuilt on every capture, and closed on cancel, after a successful detection and in onStop.
     */
    FaceDetector faceDetector;


    AsyncTask<Void, Void, Exception> task;
    /**
     * Defaults to 300 and is overwritten from the model's input shape; a width of 300 selects the
     * byte-input path in runNsfwModel, and any other width selects the float path. The value stays
     * in the field across captures.
     */
    private int inputWidth = 300;
    private int inputHeight = 300;


    int cameraId = 0;
    /**
     * Receives the JPEG bytes from takePicture and starts the whole check-and-save chain.
     */
    Camera.PictureCallback pictureCallback  = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {


            if (uri == null) return;

            Matrix matrix = new Matrix();
            // The rotated bitmap is used both for face detection and for the saved file, so the
            // stored image carries this 270 degree turn.
            matrix.postRotate(270);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

            // Face detection gets a copy whose longer side is 512 pixels, while the full-size
            // bitmap is kept for the model and for saving.
            Bitmap faceBitmap = scaleKeepAspect(bmp, 512);
            detectFaceAndSave(faceBitmap, bmp);

        }
    };

    /**
     * Returns null when the interpreter cannot be created; true means safe and false means
     * unsafe. The parameter receives the full-size bitmap from detectFaceAndSave.
     */
    private Boolean runNsfwModel(String tflitePath, Bitmap bitmap){

        InterpreterApi nsfwInterpreter = null;
        try {
            // Both branches load the runtime from the system only, and a GPU delegate factory is
            // added only when the helper reports one is available.
            if (!TfLiteHelper.isGpuDelegateAvailable()) {
                nsfwInterpreter = InterpreterApi.create(new File(tflitePath), new InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY));
            } else {
                nsfwInterpreter = InterpreterApi.create(new File(tflitePath), new InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY).addDelegateFactory(new GpuDelegateProvider()));
            }

            if (nsfwInterpreter == null)
                return null;

            // Index 1 of the input shape is taken as width and index 2 as height; for a 300 input
            // both become 300.
            int[] shape = nsfwInterpreter.getInputTensor(0).shape();
            inputWidth = shape[1];
            inputHeight = shape[2];

        } catch (Exception e) {
            // Any exception is swallowed here. If creation failed, the interpreter is still null
            // and the method returns null. If only the shape read failed, the dimensions from the
            // previous run are kept.
            String error = e.getMessage();
        }

        if (nsfwInterpreter == null)
            return null;
        // The byte-input path also runs below Android N whatever the model size, because
        // checkNsfwYolo needs API N.
        if (this.inputWidth == 300 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {

            Bitmap rgbBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);

            // One byte per channel, unnormalised: 300 × 300 × 3 = 270,000 bytes, filled row by row
            // in R, G, B order.
            ByteBuffer imgData = ByteBuffer.allocateDirect(1 * 300 * 300 * 3);
            imgData.order(ByteOrder.nativeOrder());

            for (int y = 0; y < 300; ++y) {
                for (int x = 0; x < 300; ++x) {
                    int pixel = rgbBitmap.getPixel(x, y);
                    // 0-255
                    byte redChannel = (byte) Color.red(pixel);
                    byte greenChannel = (byte) Color.green(pixel);
                    byte blueChannel = (byte) Color.blue(pixel);
                    imgData.put(redChannel);
                    imgData.put(greenChannel);
                    imgData.put(blueChannel);
                }
            }


            Map<Integer, Object> outputMap = new HashMap<>();

            // The four outputs hold up to 10 boxes, their class ids, their scores and the count of
            // detections, keyed by output index 0 to 3.
            float[][][] outputLocations = new float[1][10][4];
            float[][] outputClasses = new float[1][10];
            float[][] outputScores = new float[1][10];
            float[] numDetections = new float[1];

            outputMap.put(0, outputLocations);
            outputMap.put(1, outputClasses);
            outputMap.put(2, outputScores);
            outputMap.put(3, numDetections);

            Object[] inputArray = {imgData};

            nsfwInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
            float max = 0;


            SharedPreferences pref = Global.getSharedPreference(getApplicationContext()).preferences;
            // NSFW Check
            float thresholdNsfw_0 = pref.getFloat("nsfw_threshold_remote_class_0", 0.6f);
            float thresholdNsfw_1 = pref.getFloat("nsfw_threshold_remote_class_1", 0.7f);

            // The loop stops at the first score under the lower of the two thresholds; with the
            // defaults 0.6 and 0.7 that is 0.6.
            float threshold = Math.min(thresholdNsfw_0, thresholdNsfw_1);

            // The check after the scan decides it: true when safe, false when unsafe.
            Boolean result = null; // Unknown

            for (int i = 0; i < numDetections[0]; ++i) {

                if (outputScores[0][i] < threshold) {
                    result = true; // safe
                    break;
                }

                // Example with the defaults: a class 0 score of 0.65 passes (≥ 0.6) and raises max
                // to 0.65, while a class 1 score of 0.65 fails (< 0.7) and is ignored.
                if ((outputClasses[0][i] == 0 && outputScores[0][i] >= thresholdNsfw_0)
                        || (outputClasses[0][i] == 1 && outputScores[0][i] >= thresholdNsfw_1)
                ) {
                    String resultstr = String.format("nsfw class %1.0f, score: %1.4f", outputClasses[0][i], outputScores[0][i]);

                    if (outputScores[0][i] > max) {
                        max = outputScores[0][i];
                    }
                }
            }



            // If no class 0 or class 1 score above its threshold exceeds 0.5, the image counts as
            // safe, whatever lower score ended the scan; otherwise it is unsafe.
            if (max <= 0.5) {
                result = true;
            } else {
                result = false; // unsafe
            }


            // The interpreter is closed on this path before returning; the float path closes it
            // inside checkNsfwYolo.
            nsfwInterpreter.close();

            return result;
        }


        // Reached only on API N or newer with a model whose input width is not 300; the open
        // interpreter is handed over and closed there.
        return checkNsfwYolo(bitmap, nsfwInterpreter);

    }


    /**
     * Returns true when no class 0 or class 1 candidate scores above the remote
     * "nsfw_threshold_conf_yolo" confidence, and false otherwise. The interpreter is closed on
     * both return paths.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private boolean checkNsfwYolo(Bitmap bitmap, InterpreterApi nsfwInterpreter) {
        Bitmap rgbBitmap = Bitmap.createScaledBitmap(bitmap, this.inputWidth, this.inputHeight, true);
        // 320 × 320 × 3 floats at 4 bytes each gives 1,228,800 bytes; the pixel loop below fills
        // exactly 320 × 320 pixels.
        int pixelsNumber = 1 * 320 * 320 * 3;
        int cap = pixelsNumber * 4;
        ByteBuffer imgData = ByteBuffer.allocateDirect(cap);

        imgData.order(ByteOrder.nativeOrder());

        for (int y = 0; y < 320; ++y) {
            for (int x = 0; x < 320; ++x) {
                int pixel = rgbBitmap.getPixel(x, y);
                int R = Color.red(pixel);
                int G = Color.green(pixel);
                int B = Color.blue(pixel);
                // Channels are scaled to 0..1, so 255 becomes 1.0 and 51 becomes 0.2.
                float r = ((float) R) / 255.0f;
                float g = ((float) G) / 255.0f;
                float b = ((float) B) / 255.0f;
                imgData.putFloat(r);
                imgData.putFloat(g);
                imgData.putFloat(b);
            }
        }

        // 7 rows × 2100 candidates = 14,700 floats of 4 bytes each.
        ByteBuffer output = ByteBuffer.allocateDirect(14700 * 4);
        output.order(ByteOrder.nativeOrder());


        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, output);

        // output tensor = 7x2100: rows 0-3 are cx, cy, w, h, rows 4-6 are class scores

        Object[] inputArray = {imgData};

        nsfwInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);

        List<Detection> detections = new ArrayList<>();

        // The buffer is rewound before it is read, so the float view starts at the first value the
        // model wrote.
        output.rewind();

        FloatBuffer floatBuffer = output.asFloatBuffer();

        float confidenceSetting =  (float)XmppConnectionService.remoteConfig.getDouble("nsfw_threshold_conf_yolo");


        // keep the best class per candidate whose score exceeds the configured confidence
        for (int i = 0; i < 2100; i++) {
            // Starting at the threshold means a class counts only when it scores strictly above
            // it; if none does, maxIdx stays -1 and the candidate is skipped.
            float confidence = confidenceSetting;
            int maxIdx = -1;

            // Row r of candidate i sits at i + 2100 × r. For i = 5, the class scores are read at
            // 8405, 10505 and 12605, and maxIdx ends as 0, 1 or 2.
            int index = i + 2100 * 4;
            for (int c = 4; c < 7; c++) {
                if (floatBuffer.get(index) > confidence) {
                    confidence = floatBuffer.get(index);
                    maxIdx = c - 4;
                }
                index += 2100;
            }

            if (confidence > confidenceSetting) {

                float cx = floatBuffer.get(i);
                float cy = floatBuffer.get(i + 2100);
                float w = floatBuffer.get(i + 2100 * 2);
                float h = floatBuffer.get(i + 2100 * 3);


                // Centre and size are turned into corners; for cx 0.1 and w 0.3, left is -0.05, so
                // the box is dropped by the range check below.
                float left = cx - w/2;
                float top = cy - h/2;
                float right = cx + w/2;
                float bottom = cy + h/2;

                // x1,y1,x2,y2 must lie between 0 and 1
                boolean valid = true;
                if (left < 0 ||  left > 1) {
                    valid = false;
                }
                if (top < 0 ||  top >1) {
                    valid = false;
                }
                if (right < 0 || right >1) {
                    valid = false;
                }
                if (bottom < 0 || bottom >1) {
                    valid = false;
                }
                if (valid) {
                    Detection det = new Detection(left, top, right, bottom, cx, cy, w, h, confidence, maxIdx);
                    detections.add(det);
                }


            }
        }

        // With no candidate left, the image counts as safe.
        if (detections.isEmpty()) {
            nsfwInterpreter.close();
            return true; // nothing detected
        }

        // Sorts by score, highest first, so the scan below meets the strongest candidate first.
        detections.sort(new Comparator<Detection>() {
            @Override
            public int compare(Detection o1, Detection o2) {
                return Float.compare(o2.score, o1.score);
            }
        });

        float max = 0.0f;
        // Each pass takes the current head of the list. A class 0 or class 1 head sets max and
        // ends the scan, and a class 2 head is removed. If only class 2 candidates exist, max
        // stays 0.
        while (!detections.isEmpty()) {
            Iterator<Detection> iterator = detections.iterator();
            Detection det = iterator.next();
            if (det.classIndex == 0 || det.classIndex == 1) {
                max = det.score;
                break;
            }

            iterator.remove();
        }

        nsfwInterpreter.close();

        // Every kept candidate scored above confidenceSetting, so any class 0 or 1 hit makes max
        // reach it and gives false. Example: at 0.4, with class 2 at 0.9 and class 1 at 0.55, the
        // class 2 candidate is removed and 0.55 makes the result false.
        if (max < confidenceSetting) {
            return true; // safe for child
        }
        return false; // not safe for child
    }

    /**
     * One candidate box in normalised coordinates, with its best score and class index 0 to 2.
     */
    private static class Detection {
        public float left;
        public float top;
        public float right;
        public float bottom;
        public float centerX;
        public float centerY;
        public float w;
        public float h;
        public float score;
        public int classIndex;

        public Detection(float left, float top, float right, float bottom, float centerX, float centerY, float w, float h, float score, int classIndex) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.centerX = centerX;
            this.centerY = centerY;
            this.w = w;
            this.h = h;
            this.score = score;
            this.classIndex = classIndex;
        }
    }


    /**
     * Shown while detection runs; the success and failure listeners and onStop dismiss it.
     */
    ProgressDialog progressDialog = null;
    /**
     * faceBitmap feeds face detection only; origBitmap is both checked and saved.
     */
    private void detectFaceAndSave(Bitmap faceBitmap, Bitmap origBitmap) {
            // High-accuracy landmark detection and face classification
        float minFaceSize =  (float)XmppConnectionService.remoteConfig.getDouble("min_face_size");
        // The minimum face size comes from remote config on every capture, so a changed value
        // applies to the next picture.
        FaceDetectorOptions highAccuracyOpts =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setMinFaceSize(minFaceSize)
                        .build();

        // Any detector from an earlier capture is closed before a new client replaces it; close
        // errors are ignored.
        if (faceDetector != null) {
            try {
                faceDetector.close();
            } catch (Exception exception) {

            }
        }



      faceDetector = FaceDetection.getClient(highAccuracyOpts);


        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Update profile");
        progressDialog.setMessage("Detecting face...");
        progressDialog.setCancelable(false);
        // Cancel closes the detector and, when a camera is open, restarts the preview and
        // re-enables the capture button so the user can shoot again.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    faceDetector.close();
                } catch (Exception exception) {

                }

                if (camera != null) {

                    camera.startPreview();
                    previewContainer.invalidate();
                    captureButton.setPressed(false);
                    captureButton.setEnabled(true);
                }


            }
        });

        progressDialog.show();


        SharedPreferences pref = Global.getSharedPreference(getApplicationContext()).preferences;

        final String nsfwModelPath = pref.getString("nsfw_model_path", null);

        boolean checkNsfw = XmppConnectionService.remoteConfig.getBoolean("nsfw_check_profile_image_enabled");
        // The helper is set up only when a model path is stored and the remote check is on. The
        // success listener tests the same two conditions and isInitialized before running the
        // model.
        if (nsfwModelPath != null && checkNsfw) {
            if (XmppConnectionService.remoteConfig.getBoolean("nsfw_use_gpu_delegate"))
                TfLiteHelper.initialize(this);
            else
                TfLiteHelper.initializeWithoutGpuSupport(this);
        }

        // Rotation 0 is passed because the bitmap was already turned in pictureCallback.
        InputImage inputImage = InputImage.fromBitmap(faceBitmap, 0);

        Task<List<Face>> task = faceDetector.process(inputImage);
        task.addOnSuccessListener(new OnSuccessListener<List<Face>>() {
            @Override
            public void onSuccess(List<Face> faces) {

                int count = faces.size();

                Boolean isSafe = null;
                boolean saveFailed = false;
                // isSafe stays null when the model is not run or cannot be created, and the save
                // and retry rules below treat null as no verdict.
                if (TfLiteHelper.isInitialized() && nsfwModelPath != null && checkNsfw)
                    isSafe = runNsfwModel(nsfwModelPath, origBitmap);
                try {
                    // The detector is closed before saving, so a later capture always builds a new
                    // one.
                    faceDetector.close();
                    // The file is written when a face was found and the model gave no verdict,
                    // or when the model marked the image safe even without a face. An unsafe
                    // image is never saved.
                    if ((count > 0 && isSafe == null) || (isSafe != null && isSafe)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        origBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        byte[] byteArray = out.toByteArray();

                        FileOutputStream fos = new FileOutputStream(uri);
                        fos.write(byteArray);
                        fos.close();
                    }
                } catch (Exception exception) {
                    // The picture was not saved, so the user takes it again.
                    saveFailed = true;
                }


                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The user retries when the model marked the image unsafe, when no face was
                // found and the model gave no verdict, or when the picture could not be saved. In
                // all other cases RESULT_OK is returned.
                if ((faces.size() == 0 && camera != null && isSafe == null) || (isSafe != null && !isSafe) || saveFailed) {

                    Toast toast;
                    // The toast gives one reason, checked in order: unsafe image, then save
                    // failure, then no face.
                    if (isSafe != null && !isSafe) {
                        toast = Toast.makeText(getApplicationContext(), "Profile image is not safe as per policy, try again", Toast.LENGTH_SHORT);
                    } else if (saveFailed) {
                        toast = Toast.makeText(getApplicationContext(), "Profile image could not be saved, try again", Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), "Face not detected, try again", Toast.LENGTH_SHORT);
                    }

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // A startPreview failure is ignored so that the button below is still
                    // re-enabled.
                    try {
                        camera.startPreview();
                    }  catch (Exception exception) {

                    }

                    previewContainer.invalidate();
                    captureButton.setPressed(false);
                    captureButton.setEnabled(true);

                    return;
                } else {
                    // When this activity is embedded in a parent, the result is set on the parent
                    // instead.
                    if (getParent() == null) {
                        setResult(RESULT_OK);
                    } else {
                        getParent().setResult(RESULT_OK);
                    }
                    finish();
                }



            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@androidx.annotation.NonNull Exception exception) {
                        // A failed detection task never runs the model and never saves the file.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Without a camera, a failed detection leaves the activity open.
                        if (camera != null) {
                            camera.startPreview();

                            Toast toast = Toast.makeText(getApplicationContext(), "Face not detected, try again", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            previewContainer.invalidate();
                            captureButton.setPressed(false);
                            captureButton.setEnabled(true);

                        }
                    }
                });



    }
    /**
     * With two or more cameras, the first front-facing one is chosen. If there is none, the id
     * moves on by one modulo the count, for example 0 becomes 1 with two cameras. Returns null
     * when opening throws.
     */
    private Camera openCamera() {
        try {
            if (Camera.getNumberOfCameras() >= 2) {
                Integer idx = findFrontCameraId();
                if (idx != null)
                    cameraId = idx;
                else {
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                }
            }
            return Camera.open(cameraId);
        } catch (Exception e) {
        }
        return null;
    }
    private void setupCamera() {
        camera = openCamera();
        if (camera == null) {
            // An open failure is reported to Crashlytics, shown as a toast and ends the activity
            // before any view is wired up.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Custom_CameraActivity  mCamera is null > failed to open camera"));
            Toast toast = Toast.makeText(Custom_CameraActivity.this, "Failed to open camera, try again", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }

        preview = new CameraPreview(this, camera);

        previewContainer = (FrameLayout)findViewById(R.id.camera_preview);
        previewContainer.addView(preview);

        captureButton = (Button) findViewById(R.id.button_capture);

        captureButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // The button is disabled at once so a second takePicture cannot start. The
                        // retry paths re-enable it.
                        captureButton.setPressed(true);
                        captureButton.setEnabled(false);
                        try {
                            camera.takePicture(null, null, pictureCallback);
                        } catch (Exception e) {

                        }
                    }
                }
        );
    }
    /**
     * Returns the index of the first front-facing camera, or null. An index whose info cannot be
     * read is logged and skipped.
     */
    public Integer findFrontCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        for (int idx = 0; idx < cameraCount; ++idx) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(idx, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return idx;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Scales so the longer side equals longerSize and keeps the ratio. A 4000×3000 image at 512
     * becomes 512×384, and a 3000×4000 image becomes 384×512 (0.75 × 512). A square image takes
     * the else branch and becomes 512×512.
     */
    public Bitmap scaleKeepAspect(Bitmap bitmap, int longerSize) {
        float aspectRatio = ((float) bitmap.getWidth()) / bitmap.getHeight();
        int newWidth;
        int newHeight;

        if (aspectRatio > 1) {
            newWidth = longerSize;
            newHeight = (int) (newWidth / aspectRatio);
        } else {
            newHeight = longerSize;
            newWidth = (int) (newHeight * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        if (getIntent().getStringExtra("uri") != null) {
            uri = getIntent().getStringExtra("uri");
        }

        setupCamera();
    }

    /**
     * Leaving the foreground ends the capture. The dialog is dismissed, the task is cancelled, the
     * camera reference is cleared, the detector is closed and the activity finishes.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (camera != null) {

            if (this.task != null) {
                this.task.cancel(true);
            }
            camera = null;
        }

        if (faceDetector != null) {
            try {
                faceDetector.close();
            } catch (Exception exception) {

            }
        }

        finish();

    }



}
