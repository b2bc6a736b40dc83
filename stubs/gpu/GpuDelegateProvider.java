package gpu;

import org.tensorflow.lite.DelegateFactory;

/** Stand-in for TensorFlow Lite's GPU delegate factory under this renamed package. */
public class GpuDelegateProvider implements DelegateFactory {
}
