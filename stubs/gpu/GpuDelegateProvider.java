package gpu;

/** Stand-in for TensorFlow Lite's GPU delegate factory under this renamed package (as G3.a_2). */
public class GpuDelegateProvider extends G3.a_2 {
}
