package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): ADW launchers, through their counter broadcast. */
public class FirstProbedBadger extends ShortcutBadger {
  public FirstProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("org.adw.launcher.counter.SEND");
    intent.putExtra("PNAME", getPackageName());
    intent.putExtra("CNAME", getLauncherClassName());
    intent.putExtra("COUNT", count);
    context.sendBroadcast(intent);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("org.adw.launcher", "org.adwfreak.launcher");
  }
}
