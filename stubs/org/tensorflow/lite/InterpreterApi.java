package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's InterpreterApi. The runtime comes from Play services, which is not
 * here: the interpreter reads the model file's input tensor shapes, and inference leaves the
 * caller's output buffers empty.
 */
public interface InterpreterApi extends AutoCloseable {
    static InterpreterApi create(File modelFile, Options options) {
        int[][] shapes;
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(4) != 0x334c4654) { // "TFL3"
                throw new IllegalArgumentException("Not a TensorFlow Lite model: " + modelFile);
            }
            // Only the first subgraph's input tensor shapes are read, whereas TensorFlow Lite's
            // create loads the whole model so it can run it.
            int subgraph = element(b, field(b, b.getInt(0), 2), 0);
            int tensors = field(b, subgraph, 0), inputs = field(b, subgraph, 1);
            shapes = new int[b.getInt(inputs)][];
            for (int i = 0; i < shapes.length; i++) {
                int shape = field(b, element(b, tensors, b.getInt(inputs + 4 + 4 * i)), 0);
                shapes[i] = new int[shape < 0 ? 0 : b.getInt(shape)];
                for (int j = 0; j < shapes[i].length; j++) {
                    shapes[i][j] = b.getInt(shape + 4 + 4 * j);
                }
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Cannot read the model " + modelFile, e);
        }
        return new InterpreterApi() {
            private boolean closed;

            @Override
            public Tensor getInputTensor(int inputIndex) {
                check();
                int[] shape = shapes[inputIndex];
                return shape::clone;
            }

            @Override
            public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
                check();
                // Only the input count is checked and no output buffer is written, whereas
                // TensorFlow Lite runs the model and fills every output.
                if (inputs.length != shapes.length) {
                    throw new IllegalArgumentException("Expected " + shapes.length + " inputs, got " + inputs.length);
                }
            }

            @Override
            public void close() {
                closed = true;
            }

            private void check() {
                if (closed) {
                    throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
                }
            }
        };
    }

    Tensor getInputTensor(int inputIndex);

    void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs);

    @Override
    void close();

    class Options {
        public enum TfLiteRuntime { FROM_APPLICATION_ONLY, FROM_SYSTEM_ONLY, PREFER_SYSTEM_OVER_APPLICATION }

        /**
         * The runtime and delegate settings are ignored here; TensorFlow Lite uses them to pick
         * the runtime and attach delegates.
         */
        public Options setRuntime(TfLiteRuntime runtime) {
            return this;
        }

        public Options addDelegateFactory(DelegateFactory factory) {
            return this;
        }
    }

    /** Flatbuffer: where a table's field (an offset to a table or vector) points, or -1 if absent. */
    private static int field(ByteBuffer b, int table, int index) {
        int vtable = table - b.getInt(table);
        int slot = 4 + 2 * index;
        int offset = slot < b.getShort(vtable) ? b.getShort(vtable + slot) : 0;
        if (offset == 0) {
            return -1;
        }
        int pos = table + offset;
        return pos + b.getInt(pos);
    }

    /** Flatbuffer: the table that element i of a vector of tables points to. */
    private static int element(ByteBuffer b, int vector, int i) {
        int pos = vector + 4 + 4 * i;
        return pos + b.getInt(pos);
    }
}
