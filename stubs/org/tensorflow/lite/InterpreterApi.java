package org.tensorflow.lite;

/** Stand-in for TensorFlow Lite's InterpreterApi: the same type as e_2, under its real name. */
public interface InterpreterApi extends e_2 {
    class Options extends e_2.a_2 {
        public static final class TfLiteRuntime {
            public static final a_3 FROM_SYSTEM_ONLY = a_3.FROM_SYSTEM_ONLY;
        }
    }
}
