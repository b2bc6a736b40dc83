/*
 * Inflates the app's layouts and menus under the app theme in Robolectric and checks that each
 * listed view id resolves to a view of the expected class. It then checks menu icons, string
 * arrays, resources looked up by raw numeric id, and the keys of a preferences XML. The helper has
 * returns the root it checked, so nested calls run several type checks against one inflated tree
 * without inflating it again. Raw numeric ids resolve only while the generated resource table
 * keeps those exact values.
 */
package eu.pelnemex.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.LayerDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Wrapping the application in the app theme lets layouts that use theme attributes resolve
     * them when they are inflated here.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = context.getResources();

    /**
     * Takes either a layout resource id (an Integer, inflated with no parent) or a View that is
     * already inflated, and returns that root so calls can nest. Passing any other object throws
     * ClassCastException.
     */
    private View has(Object layout, Class<?> type, int... ids) {
        View root = layout instanceof View ? (View) layout : LayoutInflater.from(context).inflate((Integer) layout, null);
        for (int id : ids) {
            // A missing id makes findViewById return null, and isInstance(null) is false, so an
            // absent view fails here just as a view of the wrong class does. The resource entry
            // name becomes the failure message.
            assertTrue(res.getResourceEntryName(id), type.isInstance(root.findViewById(id)));
        }
        return root;
    }

    @Test
    public void layoutsMenusAndNumericIdsResolve() throws Exception {
        // Layout c is inflated once; on the next line each outer call reuses the root returned by
        // the inner one, so buttons, images and plain views are all checked in this same tree.
        View v = has(R.layout.c, TextView.class, R.id.c0, R.id.i0, R.id.x, R.id.a0, R.id.Z, R.id.H);
        has(has(has(v, Button.class, R.id.n, R.id.Y), ImageView.class, R.id.b0, R.id.k), View.class, R.id.U, R.id.D);
        has(v, FrameLayout.class, R.id.M);
        // Inflated directly rather than through has, so the root itself can be asserted to be a
        // NativeAdView.
        v = LayoutInflater.from(context).inflate(R.layout.b, null);
        assertTrue(v instanceof NativeAdView);
        has(has(has(v, MediaView.class, R.id.f), TextView.class, R.id.e, R.id.c, R.id.g, R.id.i, R.id.a), Button.class, R.id.d);
        has(has(v, ImageView.class, R.id.b), RatingBar.class, R.id.h);
        v = has(R.layout.invite_activity_searchable_list, ListView.class, R.id.list);
        // android.R.id.empty is the framework id, not an app id, so the empty-state view must use
        // that exact id.
        has(has(v, Button.class, R.id.load_more_button), TextView.class, android.R.id.empty);
        has(has(v, RelativeLayout.class, R.id.layout_invite_notification), View.class, R.id.sv);
        has(has(v, RadioGroup.class, R.id.submit_rg), RadioButton.class, R.id.rb_submit_country, R.id.rb_submit_id);
        has(v, AdView.class, R.id.adContainerView);
        v = has(R.layout.loginscreen, RelativeLayout.class, R.id.loginlayout, R.id.signupLayout, R.id.referral_layout);
        has(v, TextView.class, R.id.textviewwelcome, R.id.agreement_text);
        v = has(R.layout.basic_info_layout, EditText.class, R.id.editUserName);
        has(has(v, LinearLayout.class, R.id.linearname), RadioGroup.class, R.id.radioGroup);
        // The loop applies identical checks to both layouts, so each variant must carry every id
        // below with the same view class.
        for (int grid : new int[] {R.layout.activity_firebase_grid, R.layout.activity_firebase_grid_tablet}) {
            v = has(grid, GridView.class, R.id.profilesGrid);
            has(has(has(v, TextView.class, android.R.id.empty, R.id.newEntriesTextView), RelativeLayout.class, R.id.newEntriesLayout),
                    Button.class, R.id.loadMoreButton);
            has(has(v, FloatingActionMenu.class, R.id.mainFabMenu), FloatingActionButton.class,
                    R.id.newUsersFab, R.id.trendingUsersFab, R.id.nearUsersFab, R.id.inviteUsersFab);
            has(v, FrameLayout.class, R.id.adPlaceHolderGrid);
        }
        v = has(R.layout.activity_contacts_list, ListView.class, R.id.contacts_list);
        has(has(v, TextView.class, android.R.id.empty, R.id.new_entries_text), RelativeLayout.class, R.id.new_entries_layout);
        has(has(v, FloatingActionMenu.class, R.id.menu), FloatingActionButton.class, R.id.menu_new, R.id.menu_trending, R.id.menu_nearby);
        v = has(R.layout.activity_start_conversation, ViewPager.class, R.id.start_conversation_view_pager);
        has(has(v, FloatingActionMenu.class, R.id.floating_menu), FloatingActionButton.class, R.id.add_friend_fab,
                R.id.add_group_fab, R.id.add_group_trending_fab, R.id.add_group_nearby_fab, R.id.add_talk2strangers_fab, R.id.chat_fab);
        has(has(R.layout.quickcontact_dialog, Spinner.class, R.id.account), AutoCompleteTextView.class, R.id.jid);
        v = has(R.layout.join_conference_dialog, Spinner.class, R.id.account);
        has(has(v, TextView.class, R.id.jid), CheckBox.class, R.id.password_toggle);
        has(R.layout.contact_key_trust, TextView.class, R.id.otr_fingerprint, R.id.fingerprint_type);
        has(R.layout.quickedit, EditText.class, R.id.editor);
        has(R.layout.manage_accounts, ListView.class, R.id.account_list);
        has(has(R.layout.activity_custom_camera, FrameLayout.class, R.id.camera_preview), Button.class, R.id.button_capture);
        v = has(R.layout.incoming_call, TextView.class, R.id.call_status);
        has(has(v, ImageView.class, R.id.nothing, R.id.avatar), View.class, R.id.icon_video, R.id.icon_dont);

        // PopupMenu only supplies a real Menu. Both menu resources are inflated into that one
        // menu, so items from either can be found by id. An absent id makes findItem return null,
        // and getIcon then throws NullPointerException.
        Menu menu = new PopupMenu(context, v).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.grid_friendlist, menu);
        new android.view.MenuInflater(context).inflate(R.menu.start_conversation, menu);
        for (int id : new int[] {R.id.action_likes, R.id.action_enable_reward, R.id.action_settings, R.id.menu_notification}) {
            assertTrue(menu.findItem(id).getIcon() instanceof LayerDrawable);
        }
        // The search item's action view is itself passed to has as an already inflated root.
        has(menu.findItem(R.id.action_search).getActionView(), EditText.class, R.id.search_field);

        // Equal lengths keep an index into the names array valid in the code array too.
        assertEquals(res.getStringArray(R.array.countries_name).length, res.getStringArray(R.array.country_alpha2code).length);
        assertTrue(Arrays.asList(res.getStringArray(R.array.countrycodes)).contains("FR"));

        // These resources are addressed by raw value rather than R constants. One must be exactly
        // "Cancel"; the others only need to be non-empty.
        assertEquals("Cancel", res.getString(2131886248));
        for (int id : new int[] {2131886191, 2131886192, 2131886175, 2131886176, 2131887145, 2131886230,
                2131886389, 2131886387, 2131886732, 2131887051, 2131887155}) {
            assertTrue(res.getString(id).length() > 0);
        }
        for (int id : new int[] {2131887147, 2131887148, 2131886232, 2131886233}) {
            // getString(id, arg) formats with the argument, so the result contains "a.example"
            // only if each of these strings has a placeholder that uses it.
            assertTrue(res.getString(id, "a.example").contains("a.example"));
        }
        assertTrue(res.getDrawable(2131230914, null) != null);
        // Reads a compiled XML resource by raw id and collects the android:key of every element at
        // depth 2, the direct children of the root element, which is at depth 1.
        XmlResourceParser xml = res.getXml(2132082691);
        List<String> topKeys = new ArrayList<>();
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && xml.getDepth() == 2) {
                topKeys.add(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
            }
        }
        // containsAll passes whatever the order and whatever other keys are present.
        assertTrue(topKeys.containsAll(Arrays.asList("show_enable_chat_livetalk", "show_gdpr_consent")));
    }
}
