/*
 * Picks one badge-count implementation for the current home screen and keeps it in a static field
 * for the rest of the process. resolveBadger asks the package manager which package handles the
 * home intent. It then creates the candidate subclasses by reflection, in list order, and keeps
 * the first whose supported-launcher list contains that package. If none matches, it falls back to
 * DefaultBadger. Subclasses implement setBadgeCount and reach the stored Context through the
 * protected helpers.
 */
package badge.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import badgers.DefaultBadger;
import badgers.FifthProbedBadger;
import badgers.FirstProbedBadger;
import badgers.FourthProbedBadger;
import badgers.LastProbedBadger;
import badgers.SecondProbedBadger;
import badgers.SixthProbedBadger;
import badgers.ThirdProbedBadger;
import badgers.XiaomiBadger;

import java.util.LinkedList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

public
abstract class ShortcutBadger {

  private static ShortcutBadger instance;
  /**
   * Probe order matters: the first class whose getSupportedLaunchers() contains the home package
   * wins, so a launcher listed by two badgers goes to the earlier one. Each class needs a public
   * constructor taking a Context.
   */
  private static final List<Class<? extends ShortcutBadger>> badgerClasses = new LinkedList<Class<? extends ShortcutBadger>>();
  static {
    badgerClasses.add(FirstProbedBadger.class);
    badgerClasses.add(SecondProbedBadger.class);
    badgerClasses.add(ThirdProbedBadger.class);
    badgerClasses.add(FourthProbedBadger.class);
    badgerClasses.add(FifthProbedBadger.class);
    badgerClasses.add(SixthProbedBadger.class);
    badgerClasses.add(XiaomiBadger.class);
    badgerClasses.add(LastProbedBadger.class);
  }

  private ShortcutBadger() {}

  private static ShortcutBadger resolveBadger(Context context) {
    // Once set, the cached badger is returned no matter which Context is passed later.
    ShortcutBadger badger = instance;
    if(badger!=null) {
      return badger;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      String currentHomePackage = resolveInfo.activityInfo.packageName;
      // Xiaomi devices get their badger whatever the home launcher is
      if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
        badger = new XiaomiBadger(context);
        instance = badger;
        return instance;
      }
      for(Class<? extends ShortcutBadger> badgerClass: badgerClasses) {
        // A class that matches nothing still leaves its object in the local variable, but instance
        // stays null, so the default fallback below applies.
        badger = badgerClass.getConstructor(Context.class).newInstance(context);
        if(badger.getSupportedLaunchers().contains(currentHomePackage)) {
          instance = badger;
          break;
        }
      }
    } catch(Exception e) {
      // Any failure, such as a null ResolveInfo or a constructor that throws, skips the remaining
      // probes and falls through to DefaultBadger.
      e.getMessage();
    }
    if(instance==null) {
      instance = new DefaultBadger(context);
    }
    return instance;
  }

  public static ShortcutBadger getBadger(Context context) {
    return resolveBadger(context);
  }

  public void updateBadgeCount(int count) {
    try {
      setBadgeCount(count);
    } catch (Exception e) {
      e.getMessage();
    }
  }

  protected String getPackageName() {
    return context.getPackageName();
  }

  protected String getLauncherClassName() {
    // getLaunchIntentForPackage returns null for an app with no launch activity, so in that case
    // this chain throws a NullPointerException to the caller.
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
  }

  protected abstract void setBadgeCount(int count) throws ShortcutBadgeException;

  protected abstract List<String> getSupportedLaunchers();

  public void clearBadge() {
    updateBadgeCount(0);
  }

  protected Context context;

  protected ShortcutBadger(Context context) {
    this.context = context;
  }

}
