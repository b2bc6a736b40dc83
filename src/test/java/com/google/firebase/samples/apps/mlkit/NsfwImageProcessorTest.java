/*
 * Runs NsfwImageProcessor on a tiny TensorFlow Lite file written byte by byte and on blank I420
 * frames. For a model whose input has the given shape, a frame with nothing found is reported
 * through the callback with score 0. With no model file, frames are never scored but are still
 * released. Each frame's release callback counts down a latch, and scores reach the test thread
 * through a latch, because processing finishes off the calling thread.
 */
package com.google.firebase.samples.apps.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NsfwImageProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A TensorFlow Lite flatbuffer with one subgraph whose one input tensor has the given shape. */
    public static File model(File dir, int... shape) throws IOException {
        // The buffer is 80 fixed bytes plus one little-endian int per dimension, and every write
        // uses an absolute offset, so array() returns the whole file regardless of the buffer
        // position.
        ByteBuffer b = ByteBuffer.allocate(80 + 4 * shape.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 20).putInt(4, 0x334c4654);
        b.putShort(8, (short) 10).putShort(10, (short) 12).putShort(12, (short) 4).putShort(14, (short) 8).putShort(16, (short) 4);
        int[] words = {20, 12, 24, 8, 32, 1, 36, 4, 40, 32, 44, 8, 48, 12, 52, 1, 56, 12, 60, 1, 64, 0, 68, 60, 72, 4, 76, shape.length};
        for (int i = 0; i < words.length; i += 2) {
            b.putInt(words[i], words[i + 1]);
        }
        // The dimensions follow the fixed part, starting at offset 80; for shape 1,300,300,3 they
        // fill offsets 80 to 92.
        for (int i = 0; i < shape.length; i++) {
            b.putInt(80 + 4 * i, shape[i]);
        }
        // The name uses shape[1], so the shape needs at least two entries; 1,300,300,3 gives
        // model300.tflite.
        File file = new File(dir, "model" + shape[1] + ".tflite");
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Builds a 4:2:0 frame: a size by size Y plane and two chroma planes of a quarter of that with
     * half the stride; for size 300 that is 90000 bytes and two planes of 22500. Releasing the
     * frame counts down the latch.
     */
    private static JavaI420Buffer frame(int size, CountDownLatch released) {
        return JavaI420Buffer.wrap(size, size, ByteBuffer.allocateDirect(size * size), size,
                ByteBuffer.allocateDirect(size * size / 4), size / 2, ByteBuffer.allocateDirect(size * size / 4), size / 2, released::countDown);
    }

    /**
     * Fails the test if the latch does not reach zero within 5 seconds.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void detectorFrameWithNothingFoundScoresZero() throws Exception {
        // The callback may run on another thread, so the scores go into a thread-safe list and the
        // latch signals the first one.
        List<Float> scores = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        NsfwImageProcessor processor = new NsfwImageProcessor((score, isLocal) -> {
            scores.add(score);
            done.countDown();
        }, 0, model(folder.getRoot(), 1, 300, 300, 3).getPath(), false, 0.6f, 0.7f, false, null);
        // Frames that come before the interpreter is built are dropped.
        for (long end = System.currentTimeMillis() + 5000; done.getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // A fresh frame is sent every 20 ms until a score arrives or 5 seconds pass.
            processor.process(frame(300, new CountDownLatch(1)), new FrameMetadata(300, 300, 0));
        }
        await(done);
        // Only the first score is checked, because frames still in flight can add more.
        assertEquals(List.of(0f), scores.subList(0, 1));
        processor.release();
    }

    @Test
    public void withoutAModelEveryFrameIsDropped() throws Exception {
        NsfwImageProcessor processor = new NsfwImageProcessor((score, isLocal) -> {
            throw new AssertionError("no frame may be scored");
        }, 0, new File(folder.getRoot(), "missing.tflite").getPath(), true, 0.6f, 0.7f, true, null);
        // The pause lets the failed model load happen first, so the frame below meets the
        // missing-model case rather than a not-yet-built interpreter.
        Thread.sleep(200);
        CountDownLatch released = new CountDownLatch(1);
        processor.process(frame(300, released), new FrameMetadata(300, 300, 0));
        // The release latch proves the dropped frame was still released; scoring it would have
        // thrown from the callback.
        await(released);
    }
}
