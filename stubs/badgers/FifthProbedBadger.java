package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): Sony launchers, through their badge broadcast. */
public class FifthProbedBadger extends ShortcutBadger {
  public FifthProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getPackageName());
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName());
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
    intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
    context.sendBroadcast(intent);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.sonyericsson.home", "com.sonymobile.home");
  }
}
