/*
 * Scores WebRTC video frames with a TensorFlow Lite model on its own handler thread and reports
 * one score per frame to a listener. process() admits at most one frame at a time, optionally
 * spaced by an fps limit, and posts it to that thread. There, processOnProcessingThread scales and
 * rotates the frame to the model's input size and runs one of two decoders chosen by the input
 * width: a four-output detector for 300-wide models, or a YOLO-style single-output decoder
 * otherwise. A positive or no-box result can then be cleared by ML Kit face detection. The score
 * goes to the NsfwImageEvents callback, and positive frames go to the upload helper as a bitmap.
 * Interpreter creation, every frame and release run in posting order on that one thread, which is
 * the only place the reusable buffers are touched.
 */
package com.google.firebase.samples.apps.mlkit;

import gpu.GpuDelegateProvider;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import f2.c_2;
import f2.p_2;
import f2.v_2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bradarex.apprtc.Global;
import org.bradarex.apprtc.NsfwFileUploadHelper;
import org.tensorflow.lite.InterpreterApi;
import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class NsfwImageProcessor {
    private static final String TAG = "NsfwImageProcessor";
    /**
     * Set to true when a frame is posted and back to false as the last step of its processing, so
     * at most one frame is queued or running at any time.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);
    private final NsfwImageProcessor.NsfwImageEvents events;
    private final boolean isLocal;
    private final HandlerThread processingThread;
    private final Handler processingThreadHandler;
    /**
     * The lower of the two class thresholds; detectInImage stops scanning at the first detection
     * scoring below it.
     */
    private final float thresholdMin;
    private final String modelFile;
    private final float thresholdClass0;
    private final float thresholdClass1;
    /**
     * Minimum milliseconds between accepted frames, or 0 for no spacing.
     */
    private final long TIME_BETWEEN_FRAMES;
    private long lastFrameTime = 0;
    /**
     * These conversion buffers are created lazily on the processing thread at the model size,
     * reused for every frame and closed in releaseInternal.
     */
    private v_2 rgb24Buffer;
    private ByteBuffer rgb24ByteBuffer;
    private c_2 argbBuffer;
    private InterpreterApi interpreter;
    private long processingStartTime;
    private FaceDetector faceDetector;
    private NsfwFileUploadHelper fileUploadHelper;
    private ByteBuffer inputBufferYolo;
    private ByteBuffer outputBufferYolo;

    private boolean quiting = false;

    /**
     * Defaults that createInterpreter replaces with the model's input shape; a width of exactly
     * 300 selects the four-output decoder instead of the YOLO one.
     */
    private int MODEL_IMAGE_WIDTH = 300;
    private int MODEL_IMAGE_HEIGHT = 300;

    private static long bitmapCounter = 0;

    /**
     * Its callback is invoked on the processing thread, not on the thread that called process().
     */
    public interface NsfwImageEvents {
        /**
         * Callback fired once NSFW was done on the frame.
         */
        void onNsfwProcessingCompleted(float score, boolean isLocal);

    }

    /**
     * The interpreter is built asynchronously on the new thread, so process() drops every frame
     * until it exists.
     */
    public NsfwImageProcessor(NsfwImageEvents events, long fpsLimit, String modelFile, boolean isLocal, float thresholdClass0, float thresholdClass1, boolean gpuDelegate, NsfwFileUploadHelper uploadHelper) {
        this.isLocal = isLocal;
        this.events = events;
        this.thresholdClass0 = thresholdClass0;
        this.thresholdClass1 = thresholdClass1;
        this.modelFile = modelFile;
        this.fileUploadHelper = uploadHelper;
        this.thresholdMin = Math.min(thresholdClass0, thresholdClass1);

        this.processingThread = new HandlerThread(TAG);
        this.processingThread.start();
        this.processingThreadHandler = new Handler(this.processingThread.getLooper());

        // Integer division, so an fpsLimit of 5 gives 200 ms and 3 gives 333 ms. Any limit above
        // 1000 yields 0, which turns spacing off.
        if (fpsLimit != 0) {
            this.TIME_BETWEEN_FRAMES = (1000 / fpsLimit);
        } else {
            this.TIME_BETWEEN_FRAMES = 0;
        }

        processingThreadHandler.post(() -> NsfwImageProcessor.this.createInterpreter(gpuDelegate));
    }

    /**
     * Runs only on the processing thread. It uses the system-provided TFLite runtime, with a GPU
     * delegate added when requested.
     */
    private void createInterpreter(boolean gpuDelegate) {
        try {
            if (!gpuDelegate) {
                interpreter = InterpreterApi.create(new File(modelFile), new InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY));
            } else {
                interpreter = InterpreterApi.create(new File(modelFile), new InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY).addDelegateFactory(new GpuDelegateProvider()));
            }
            int[] shape = interpreter.getInputTensor(0).shape();
            // Width and height come from the input tensor shape, index 1 and index 2. If creation
            // throws, the error is logged, the interpreter stays null and every frame is dropped.
            MODEL_IMAGE_WIDTH = shape[1];
            MODEL_IMAGE_HEIGHT = shape[2];
        } catch (Exception e) {
            Log.e(TAG, "No interpreter for the model " + modelFile, e);
        }
    }

    /**
     * Expects a four-output model with up to 10 detections: boxes, class ids, scores and a count.
     * It returns the highest score whose class is 0 or 1 and meets that class's own threshold, or
     * 0 when none qualifies.
     */
    private float detectInImage(ByteBuffer byteBuffer) {
        float[][][] boxes;
        float[][] classes;
        float[][] scores;
        Map<Integer, Object> outputMap;
        float[] numDetections;
        Object[] inputArray;
        boxes = new float[1][10][4];
        classes = new float[1][10];
        scores = new float[1][10];
        numDetections = new float[1];
        outputMap = new HashMap<>();
        outputMap.put(0, boxes);
        outputMap.put(1, classes);
        outputMap.put(2, scores);
        outputMap.put(3, numDetections);
        inputArray = new Object[]{byteBuffer};

        interpreter.runForMultipleInputsOutputs(inputArray, outputMap);


        float maxScore = 0;
        // The early break assumes scores arrive in descending order. For example, with thresholds
        // 0.6 and 0.8, a class-1 score of 0.7 passes this check but fails its class threshold and
        // is ignored. A 0.5 then ends the loop.
        for (int i = 0; i < numDetections[0]; i++) {

            if (scores[0][i] < this.thresholdMin) {
                break;
            }

            float nsfwClass = classes[0][i];

            boolean classFound = false;
            if (nsfwClass == 0 && scores[0][i] >= this.thresholdClass0) {
                classFound = true;
            } else if (nsfwClass == 1 && scores[0][i] >= this.thresholdClass1) {
                classFound = true;
            }

            if (classFound) {
                if (!this.isLocal) {

                    String.format("nsfw class %1.0f, score: %1.4f", nsfwClass, scores[0][i]);
                }
                if (scores[0][i] > maxScore) {
                    maxScore = scores[0][i];
                }

            }

        }

        return maxScore;
    }

    /**
     * Decodes a YOLO-style output of 7 rows of 2100 candidates. Rows 0 to 3 hold cx, cy, w and h,
     * and rows 4 to 6 hold three class scores. It returns -1 when no candidate passes, the top
     * confidence of a class 0 or 1 box after suppression, or 0 when only class-2 boxes remain.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private float detectInImageYolo(ByteBuffer byteBuffer) {

        // The input buffer is sized for a 640x640x3 float tensor. Each RGB byte is read unsigned
        // and scaled into 0..1, so 255 becomes 1.0.
        if (inputBufferYolo == null) {
            inputBufferYolo = ByteBuffer.allocateDirect(640 * 640 * 3 * 4); // 4 bytes for each float
            inputBufferYolo.order(ByteOrder.nativeOrder());
        } else {
            inputBufferYolo.rewind();
        }

        for (int i = 0; i < byteBuffer.capacity(); i++) {
            float value = byteBuffer.get() & 0xFF;
            inputBufferYolo.putFloat(value / 255.0f);
        }

        if (outputBufferYolo == null) {
            outputBufferYolo = ByteBuffer.allocateDirect(3 * 7 * 2100 * 4); // 4 bytes for each float
            outputBufferYolo.order(ByteOrder.nativeOrder());
        } else {
            outputBufferYolo.rewind();
        }

        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputBufferYolo);

        Object[] inputArray = new Object[]{inputBufferYolo};

        interpreter.runForMultipleInputsOutputs(inputArray, outputMap);
        List<BoundingBox> boxes = new ArrayList<>();
        outputBufferYolo.rewind();
        FloatBuffer buf = outputBufferYolo.asFloatBuffer();

        float minConfidence = Global.nsfwThresholdConfYOLO;


        // Candidate i's class scores sit at 4*2100+i, 5*2100+i and 6*2100+i. For i = 5 these are
        // 8405, 10505 and 12605.
        for (int i = 0; i < 2100; i++) {

            int offset = 4 * 2100 + i;

            int cls = -1;
            // Starting at the confidence floor means cls is set only when some class score is
            // strictly above it. That makes the following check equivalent to "a class was found".
            float max_value = minConfidence;
            for (int j = 4; j < 7; j++) {
                if (buf.get(offset) > max_value) {
                    max_value = buf.get(offset);
                    cls = j - 4;
                }

                offset += 2100;
            }

            if (max_value > minConfidence) {
                float cx = buf.get(i);
                float cy = buf.get(2100 + i);
                float w = buf.get(2100 * 2 + i);
                float h = buf.get(2100 * 3 + i);

                float x1 = cx - w / 2;
                float y1 = cy - h / 2;
                float x2 = cx + w / 2;
                float y2 = cy + h / 2;

                // Boxes are in normalized coordinates; any candidate with a corner outside 0..1 is
                // dropped.
                if (x1 < 0 || x1 > 1 || y1 < 0 || y1 > 1 || x2 < 0 || x2 > 1 || y2 < 0 || y2 > 1) {
                    continue;
                }
                boxes.add(new BoundingBox(x1, y1, x2, y2, cx, cy, w, h, max_value, cls));
            }

        }

        if (boxes.isEmpty()) {
            long processingEndTime = System.currentTimeMillis();

            // -1 means no box was found
            return -1;
        }

        // Descending confidence, so the head of the list is always the strongest remaining box.
        boxes.sort(new Comparator<BoundingBox>() {
            @Override
            public int compare(BoundingBox b1, BoundingBox b2) {
                return Float.compare(b2.cnf, b1.cnf);
            }
        });

        BoundingBox firstElement = null;
        // Greedy suppression. If the head box is class 0 or 1, its confidence is returned
        // immediately. Otherwise the class-2 head is removed together with every box overlapping
        // it at or above the IoU threshold, and the scan repeats on what is left.
        while (!boxes.isEmpty()) {
            Iterator<BoundingBox> boxIter = boxes.iterator();
            firstElement = boxIter.next();
            if (firstElement.cls == 0 || firstElement.cls == 1) {
                long processingEndTime = System.currentTimeMillis();

                return firstElement.cnf;
            }
            boxIter.remove();
            while (boxIter.hasNext()) {
                BoundingBox box = boxIter.next();
                if (iou(firstElement, box) >= Global.nsfwThresholdIOUYOLO) {
                    boxIter.remove();
                }
            }
        }

        long processingEndTime = System.currentTimeMillis();

        return 0;
    }

    /**
     * Intersection over union of two normalized boxes; areas come from w*h, which equals the
     * corner differences. Example: two 0.2x0.2 boxes offset by 0.1 horizontally share 0.1*0.2 =
     * 0.02, so the union is 0.04+0.04-0.02 = 0.06 and the result is about 0.333.
     */
    private float iou(BoundingBox box1, BoundingBox box2) {
        float interX1 = Math.max(box1.x1, box2.x1);
        float interY1 = Math.max(box1.y1, box2.y1);
        float interX2 = Math.min(box1.x2, box2.x2);
        float interY2 = Math.min(box1.y2, box2.y2);

        float intersectionArea = Math.max(0, interX2 - interX1) * Math.max(0, interY2 - interY1);
        float box1Area = box1.w * box1.h;
        float box2Area = box2.w * box2.h;
        float unionArea = box1Area + box2Area - intersectionArea;

        return intersectionArea / unionArea;
    }

    /**
     * A decoded YOLO candidate: corners, centre and size in normalized units, winning class
     * confidence, and class index 0 to 2.
     */
    private static class BoundingBox {
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public float cx;
        public float cy;
        public float w;
        public float h;
        public float cnf;
        public int cls;

        public BoundingBox(float x1, float y1, float x2, float y2, float cx, float cy, float w, float h, float cnf, int cls) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.cx = cx;
            this.cy = cy;
            this.w = w;
            this.h = h;
            this.cnf = cnf;
            this.cls = cls;
        }
    }

    /**
     * Owns and releases the incoming buffer. The full frame is cropped and scaled to the model
     * size, then rotated into a native YUV buffer of width*height*3/2 bytes, which is 135000 for
     * 300x300.
     */
    private void processOnProcessingThread(VideoFrame.I420Buffer buffer, FrameMetadata frameMetadata) {

        processingStartTime = System.currentTimeMillis();
        //frameMetadata contains the original frame infos
        VideoFrame.Buffer croppedFrame;
        croppedFrame = buffer.cropAndScale(0, 0, frameMetadata.getWidth(), frameMetadata.getHeight(), MODEL_IMAGE_WIDTH, MODEL_IMAGE_HEIGHT);
        buffer.release();

        VideoFrame.I420Buffer scaledFrame = croppedFrame.toI420();
        croppedFrame.release();

        int size = scaledFrame.getWidth() * scaledFrame.getHeight();
        ByteBuffer yuvBuffer = JniCommon.nativeAllocateByteBuffer(size * 3 / 2);
        // U and V plane arguments are swapped, so the output is laid out Y, V, U. That matches the
        // YV12 format used for face detection below.
        YuvHelper.I420Rotate(scaledFrame.getDataY(), scaledFrame.getStrideY(), scaledFrame.getDataV(), scaledFrame.getStrideV(), scaledFrame.getDataU(), scaledFrame.getStrideU(), yuvBuffer, scaledFrame.getWidth(), scaledFrame.getHeight(), frameMetadata.getRotation());

        scaledFrame.release();

        yuvBuffer.rewind();
        p_2 frame = p_2.j.g(yuvBuffer, MODEL_IMAGE_WIDTH, MODEL_IMAGE_HEIGHT);

        if (rgb24Buffer == null) {
            rgb24Buffer = v_2.h.d(MODEL_IMAGE_WIDTH, MODEL_IMAGE_HEIGHT);
        }



        frame.j(rgb24Buffer);

        // Sized for 3 bytes per pixel at the model resolution, which is the byte buffer the
        // detectors read.
        if (rgb24ByteBuffer == null) {
            rgb24ByteBuffer = ByteBuffer.allocateDirect(MODEL_IMAGE_WIDTH * MODEL_IMAGE_HEIGHT * 3);
        }
        rgb24ByteBuffer.clear();

        rgb24Buffer.g(rgb24ByteBuffer);
        rgb24ByteBuffer.rewind();



        float maxScore = 0;
        // The model width decides the decoder. The YOLO path needs API level N, and below it the
        // frame is reported as 0.99 and all native resources are freed before returning, since the
        // shared cleanup at the end is skipped.
        if (this.MODEL_IMAGE_WIDTH == 300){
            maxScore = detectInImage(rgb24ByteBuffer);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                maxScore = detectInImageYolo(rgb24ByteBuffer);
            } else {
                this.events.onNsfwProcessingCompleted(0.99f, this.isLocal);
                JniCommon.nativeFreeByteBuffer(yuvBuffer);
                frame.close();
                this.shouldThrottle.set(false);
                return;
            }
        }

        // Face detection runs only for non-local processing with the global feature on, and only
        // when the model either scored positive or found no box (-1).
        if ((maxScore > 0 || maxScore == -1) && !this.isLocal && Global.faceDetectionFeatureEnabled_withNSFW){
            long millis1 = System.currentTimeMillis();

            InputImage image = InputImage.fromByteBuffer(
                    yuvBuffer,
                    /* image width */ this.MODEL_IMAGE_WIDTH,
                    /* image height */ this.MODEL_IMAGE_HEIGHT,
                    /* rotation degree */ 0,
                    InputImage.IMAGE_FORMAT_YV12
            );

            if (faceDetector == null) {
                FaceDetectorOptions fastOpts =
                        new FaceDetectorOptions.Builder()
                                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                                .build();
                faceDetector = FaceDetection.getClient(fastOpts);
            }

            Task<List<Face>> detection = faceDetector.process(image);
            try {
                // Waits at most 200 ms. Failures and timeouts are swallowed, and the result is
                // used only if the task completed successfully, otherwise the score stands.
                Tasks.await(detection, 200, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException e) {
                String message = e.getMessage();
            } catch (TimeoutException e) {
                String message = e.getMessage();
            }
            String s = "";
            if (detection.isComplete() && detection.isSuccessful()) {
                s = detection.getResult().size() + " Faces found on Image";

                List<Face> faces = detection.getResult();
                // A single face clears the score when its box width reaches the size threshold, or
                // whenever the model found no box. Two or more faces always clear it, and zero
                // faces leave it unchanged.
                if (faces.size() == 1) {
                    // The face box is in the detected image's pixels, the model's size.
                    int width = MODEL_IMAGE_WIDTH;
                    int height = MODEL_IMAGE_HEIGHT;

                    float threshold = 0;
                    // The threshold is taken from width when rotation is 0 or 180, and from height
                    // otherwise. For example, width 300 with a factor of 0.2 gives 60.
                    if (frameMetadata.getRotation() % 180 == 0) {
                        threshold = width * Global.minFaceSize_withNSFW;
                    } else {
                        threshold = height * Global.minFaceSize_withNSFW;
                    }

                    // a single large enough face clears the score
                    if (Math.abs(faces.get(0).getBoundingBox().width()) >= threshold || maxScore == -1) {
                        maxScore = 0;
                    }
                } else if (faces.size() > 1) {
                    maxScore = 0;
                }

            }

            long processingEndTime = System.currentTimeMillis();
        }





        // A -1 result is never reported; in that case the listener gets no call for the frame.
        if (this.events != null && maxScore != -1) {
            this.events.onNsfwProcessingCompleted(maxScore, this.isLocal);
        }

        // Only positive, non-local scores are uploaded, as an ARGB_8888 bitmap at the model
        // resolution.
        if (this.fileUploadHelper != null && maxScore > 0 && !this.isLocal) {
            if (argbBuffer == null) {
                argbBuffer = c_2.h.d(MODEL_IMAGE_WIDTH, MODEL_IMAGE_HEIGHT);
            }
            frame.i(argbBuffer);
            Bitmap bitmap = Bitmap.createBitmap(MODEL_IMAGE_WIDTH, MODEL_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(argbBuffer.d());
            this.fileUploadHelper.upload(bitmap, maxScore);
        }
        //dealloc buffer
        JniCommon.nativeFreeByteBuffer(yuvBuffer);
        frame.close();
        // Cleared last, so process() accepts the next frame only after this frame's native memory
        // has been freed.
        this.shouldThrottle.set(false);
    }

    /**
     * Runs on the processing thread after any frames already queued. It quits the thread's looper,
     * so nothing posted afterwards is run.
     */
    private void releaseInternal() {
        if (this.rgb24Buffer != null) {
            this.rgb24Buffer.close();
            this.rgb24Buffer = null;
        }
        if (this.rgb24ByteBuffer != null) {
            this.rgb24ByteBuffer = null;
        }
        if (this.argbBuffer != null) {
            this.argbBuffer.close();
            this.argbBuffer = null;
        }
        if (this.interpreter != null) {
            this.interpreter.close();
            this.interpreter = null;
        }
        if (this.faceDetector != null) {
            this.faceDetector.close();
        }
        this.processingThread.quit();
    }

    /**
     * Takes ownership of the buffer, which is either posted for processing or released at once.
     * Frames are dropped while the interpreter is missing, while a frame is in flight, or when
     * they arrive sooner than TIME_BETWEEN_FRAMES after the last accepted one.
     */
    public void process(VideoFrame.I420Buffer buffer, FrameMetadata frameMetadata) {

        if (this.interpreter != null && !this.shouldThrottle.get()) {
            if (this.TIME_BETWEEN_FRAMES != 0) {
                long now = System.currentTimeMillis();
                if (now < lastFrameTime + this.TIME_BETWEEN_FRAMES) {
                    buffer.release();
                    return;
                }
                this.lastFrameTime = now;
            }

            this.shouldThrottle.set(true);
            processingThreadHandler.post(() -> NsfwImageProcessor.this.processOnProcessingThread(buffer, frameMetadata));
        } else {
            buffer.release();
        }

    }

    /**
     * Posted rather than run directly, so teardown waits behind any frame already queued.
     */
    public void release() {
        processingThreadHandler.post(() -> NsfwImageProcessor.this.releaseInternal());
    }
}
