package org.tensorflow.lite;

/** Stand-in for TensorFlow Lite's tensor: its shape. */
public interface Tensor {
    int[] shape();
}
