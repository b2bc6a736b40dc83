package org.tensorflow.lite;

import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's InterpreterApi under its obfuscated name (a_2 is its Options, a_3
 * the runtime choice). InterpreterApi is the same type under its real name.
 */
public interface e_2 extends AutoCloseable {
    Tensor getInputTensor(int inputIndex);

    void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs);

    @Override
    void close();

    class a_2 {
        public a_2 setRuntime(a_3 runtime) {
            return this;
        }

        public a_2 addDelegateFactory(DelegateFactory factory) {
            return this;
        }

        public enum a_3 { FROM_APPLICATION_ONLY, FROM_SYSTEM_ONLY, PREFER_SYSTEM_OVER_APPLICATION }
    }
}
