package G3;

import org.tensorflow.lite.DelegateFactory;

/** Stand-in for TensorFlow Lite's GPU delegate factory under its obfuscated name. */
public class a_2 implements DelegateFactory {
}
