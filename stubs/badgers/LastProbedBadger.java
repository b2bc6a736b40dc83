package badgers;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): LG launchers, which read the generic badge broadcast. */
public class LastProbedBadger extends DefaultBadger {
  public LastProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.lge.launcher", "com.lge.launcher2");
  }
}
