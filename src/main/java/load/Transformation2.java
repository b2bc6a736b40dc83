package load;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

/**
 * A transformation is also a Key2, so anything that changes its output must also be fed into the
 * disk cache key.
 */
public interface Transformation2<T> extends Key2 {
  /**
   * A method to transform a resource to produce a new resource with different dimensions.
   *
   * @param context A context.
   * @param resource The resource to transform.
   * @param outWidth The ideal width of the transformed resource.
   * @param outHeight The ideal height of the transformed resource.
   */
  @NonNull
  Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth,
    int outHeight);
}
