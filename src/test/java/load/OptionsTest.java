/*
 * Checks Option and Options from load. It covers an option's default, how it writes its key and
 * value into a disk cache digest, and how Options equality, hash and digest behave. These must
 * depend on the stored values, not on the order of the put calls.
 */
package load;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;

public class OptionsTest {
  /**
   * Writes the option's key bytes and then the value's low byte, so a value of 7 adds the single
   * byte 7 after "size".
   */
  private static final Option.Updater<Integer> INT_UPDATER =
      (keyBytes, value, md) -> {
        md.update(keyBytes);
        md.update(value.byteValue());
      };

  private static byte[] digest(Key2 key) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    key.updateDiskCacheKey(md);
    return md.digest();
  }

  @Test
  public void optionDefaultAndDiskCacheKeyUpdate() throws Exception {
    Option<Integer> size = Option.create("size", 3, INT_UPDATER);
    assertEquals(Integer.valueOf(3), new Options().get(size));
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    size.updateDiskCacheKey(7, md);
    MessageDigest expected = MessageDigest.getInstance("SHA-256");
    expected.update("size".getBytes(Key2.CHARSET_UTF8));
    expected.update((byte) 7);
    assertArrayEquals(expected.digest(), md.digest());
    // A key-only option with an empty key is rejected.
    assertThrows(IllegalArgumentException.class, () -> Option.keyOnly(""));
  }

  @Test
  public void optionsEqualityAndDigestOverSeveralOptions() throws Exception {
    Option<Integer> a = Option.create("a", 0, INT_UPDATER);
    Option<Integer> b = Option.create("b", 0, INT_UPDATER);
    Option<String> tag = Option.keyOnly("tag");
    Options one = new Options().put(a, 1).put(b, 2).put(tag, "x");
    Options two = new Options().put(tag, "x").put(b, 2).put(a, 1);
    assertEquals(one, two);
    assertEquals(one.hashCode(), two.hashCode());
    assertArrayEquals(digest(one), digest(two));
    Options other = new Options().put(a, 1).put(b, 5).put(tag, "x");
    assertNotEquals(one, other);
    assertFalse(Arrays.equals(digest(one), digest(other)));
    assertNotEquals(one, new Options().put(a, 1).put(b, 2).put(tag, "y"));
    // The digest matches with and without the tag. So the key-only option must add nothing to the
    // digest, even though a different tag value makes the Options unequal.
    assertArrayEquals(digest(one), digest(new Options().put(a, 1).put(b, 2)));
    Options merged = new Options().put(a, 9);
    merged.putAll(one);
    // putAll lets the incoming values win: the 9 put first for a is replaced by the 1 from one.
    assertEquals(Integer.valueOf(1), merged.get(a));
  }
}
