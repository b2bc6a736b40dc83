package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): the Apex launcher, through its counter broadcast. */
public class SecondProbedBadger extends ShortcutBadger {
  public SecondProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
    intent.putExtra("package", getPackageName());
    intent.putExtra("count", count);
    intent.putExtra("class", getLauncherClassName());
    context.sendBroadcast(intent);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.anddoes.launcher");
  }
}
