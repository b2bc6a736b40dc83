package badgers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): the Huawei launcher, through its badge provider call. */
public class SixthProbedBadger extends ShortcutBadger {
  public SixthProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Bundle extras = new Bundle();
    extras.putString("package", getPackageName());
    extras.putString("class", getLauncherClassName());
    extras.putInt("badgenumber", count);
    context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.huawei.android.launcher");
  }
}
