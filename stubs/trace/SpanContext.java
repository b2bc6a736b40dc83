package trace;

/** Stand-in for the tracing library's span context (renamed library piece); type only here. */
public interface SpanContext {
}
