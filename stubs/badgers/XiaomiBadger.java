package badgers;

import android.content.Context;
import android.content.Intent;

import badge.launcher.ShortcutBadger;

import java.util.Arrays;
import java.util.List;

/** Stand-in badger (outside code): MIUI launchers, through the application message broadcast; an empty text clears the badge. */
public class XiaomiBadger extends ShortcutBadger {
  public XiaomiBadger(Context context) {
    super(context);
  }

  @Override
  protected void setBadgeCount(int count) {
    Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
    intent.putExtra("android.intent.extra.update_application_component_name", getPackageName() + "/" + getLauncherClassName());
    intent.putExtra("android.intent.extra.update_application_message_text", count == 0 ? "" : String.valueOf(count));
    context.sendBroadcast(intent);
  }

  @Override
  protected List<String> getSupportedLaunchers() {
    return Arrays.asList("com.miui.home", "com.miui.miuihome", "com.miui.miuihome2", "com.miui.mihome", "com.miui.mihome2", "com.miui.miuilite");
  }
}
