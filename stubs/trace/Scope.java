package trace;

/** Stand-in for the tracing library's span scope (renamed library piece); type only here. */
public interface Scope {
}
