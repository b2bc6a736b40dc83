package resource;

/** Stand-in for the image library's decoded-resource type (renamed library piece); type only here. */
public interface Resource<Z> {
}
