package context;

/**
 * Stand-in for a per-thread immutable context library (renamed library piece): with() makes a
 * child holding one more value, fork() enters a context and returns the previous one, attach(prev)
 * restores it.
 */
public final class ImmutableContext {
  private static final ThreadLocal<ImmutableContext> CURRENT =
      ThreadLocal.withInitial(() -> new ImmutableContext(null, null, null));

  private final ImmutableContext parent;
  private final ContextKey<?> key;
  private final Object value;

  private ImmutableContext(ImmutableContext parent, ContextKey<?> key, Object value) {
    this.parent = parent;
    this.key = key;
    this.value = value;
  }

  public static ImmutableContext current() {
    return CURRENT.get();
  }

  public static <T> ContextKey<T> createKey(String name) {
    return new ContextKey<>(name);
  }

  public <V> ImmutableContext with(ContextKey<V> key, V value) {
    return new ImmutableContext(this, key, value);
  }

  public ImmutableContext fork() {
    ImmutableContext previous = CURRENT.get();
    CURRENT.set(this);
    return previous;
  }

  public void attach(ImmutableContext previous) {
    CURRENT.set(previous);
  }

  public static final class ContextKey<T> {
    private final String name;

    private ContextKey(String name) {
      this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T get(ImmutableContext context) {
      for (ImmutableContext c = context; c != null; c = c.parent) {
        if (c.key == this) {
          return (T) c.value;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
