package org.tensorflow.lite;

/** Stand-in for TensorFlow Lite's delegate factory type; no delegate runs here. */
public interface DelegateFactory {
}
