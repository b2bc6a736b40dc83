package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): the HTC launcher, through its notification and shortcut broadcasts. */
public class ThirdProbedBadger extends ShortcutBadger {
  public ThirdProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
    intent.putExtra("com.htc.launcher.extra.COMPONENT", getPackageName() + "/" + getLauncherClassName());
    intent.putExtra("com.htc.launcher.extra.COUNT", count);
    context.sendBroadcast(intent);
    Intent shortcut = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
    shortcut.putExtra("packagename", getPackageName());
    shortcut.putExtra("count", count);
    context.sendBroadcast(shortcut);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.htc.launcher");
  }
}
