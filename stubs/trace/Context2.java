package trace;

/** Stand-in for the tracing library's context handle (renamed library piece). */
public interface Context2 {
  /** Enters this context and returns the one that was current. */
  Context2 fork();

  /** Restores the given context, as returned by fork(). */
  void restore(Context2 context);
}
