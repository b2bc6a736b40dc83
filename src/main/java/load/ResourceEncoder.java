package load;

import androidx.annotation.NonNull;

import resource.Resource;

/**
 * An interface for encoding resources to some persistent data store (i.e. a local File cache).
 *
 * @param <T> The type of the data contained by the resource.
 */
public interface ResourceEncoder<T> extends Encoder<Resource<T>> {
  /** Returns the {@link EncodeStrategy} that will be used to encode a resource. */
  @NonNull
  EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
