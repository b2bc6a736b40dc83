package load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for decoding arbitrary data type into a resource type.
 *
 * @param <T> The data type for the resource to be decoded (InputStream, File, etc).
 * @param <Z> The resource type (Bitmap, GifDrawable, etc).
 */
public interface ResourceDecoder<T, Z> {

  /**
   * Returns {@code true} if the data can be decoded by this decoder.
   *
   * @param source The data to be decoded.
   * @param options Configuration options
   */
  boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

  /**
   * Decodes the given data, of a supported type, into a fully opened and decoded resource.
   *
   * @param source The data to decode from.
   * @param width The width to decode to in pixels.
   * @param height The height to decode to in pixels.
   * @param options Configuration options.
   */
  @Nullable
  Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options)
      throws IOException;
}
