package badgers;

import android.content.Context;
import android.content.ContentValues;
import android.net.Uri;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): the Nova launcher, through its unread-count provider. */
public class FourthProbedBadger extends ShortcutBadger {
  public FourthProbedBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    ContentValues values = new ContentValues();
    values.put("tag", getPackageName() + "/" + getLauncherClassName());
    values.put("count", count);
    context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), values);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.teslacoilsw.launcher");
  }
}
