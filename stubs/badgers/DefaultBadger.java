package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Collections;
import java.util.List;

/** Stand-in badger (outside code): the generic badge broadcast that many launchers read; the fallback when no other badger fits. */
public class DefaultBadger extends ShortcutBadger {
  public DefaultBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", getPackageName());
    intent.putExtra("badge_count_class_name", getLauncherClassName());
    context.sendBroadcast(intent);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Collections.emptyList();
  }
}
