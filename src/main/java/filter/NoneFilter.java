/*
 * A filter that rejects every resource, with a factory that returns one shared instance for any
 * resource type.
 */
package filter;

public class NoneFilter<R> implements Filter<R> {
   static final NoneFilter<?> instance = new NoneFilter<>();
   private static final FilterFactory<?> factory = new NoneFilterFactory<>();

   public static <R> FilterFactory<R> getFactory() {
      return (FilterFactory<R>) factory;
   }

   @Override
   public boolean matches(R resource, Options options) {
      return false;
   }

   public static class NoneFilterFactory<R> implements FilterFactory<R> {
      @Override
      public Filter<R> create(o.a_2 key, boolean watchFile) {
         // The unchecked cast works for every R because matches never reads the resource.
         return (Filter<R>) NoneFilter.instance;
      }
   }
}
