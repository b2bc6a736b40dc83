/*
 * Builds the advanced settings screen from R.xml.preferences, hides entries that do not apply to
 * the current login provider or consent state, and routes preference taps by key. Taps open
 * dialogs for quitting, for showing and copying the user id, and for confirming a data deletion
 * request; other keys open the own-profile screen, the login flow or the privacy options form.
 * Deletion runs confirmUserId, then requestUserDataDeletion, which sends the request on a
 * background thread and, on success, clears the login session and closes the task. Dialog and
 * network code reads the activity field, which is set only in onCreate, so that code relies on
 * running after it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import eu.pelnemex.conversations.ui.SettingsActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.LoginSessionHelper;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public class AdvancedSettingsFragment extends PreferenceFragment {

    /**
     * Host activity cast to XmppActivity in onCreate; null before that, and a host of another type
     * makes the cast in onCreate throw ClassCastException.
     */
    XmppActivity activity=null;

    /**
     * doInBackground builds the request URL and sends it off the main thread, returning an
     * Exception instead of throwing; onPostExecute runs on the UI thread and turns that result
     * into a toast.
     */
    private void requestUserDataDeletion(){
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // The host is a placeholder unless the system property "userdata.root" names another.
                String url = System.getProperty("userdata.root", "https://api.example/") + "requestuserdata?uid=" +
                        CallService.getDefaultInstance().getUserId(activity.getApplicationContext())
                        +"&viaapp=Y";

                String fid= Global.getSharedPreference(activity.getApplicationContext()).getLiveTalkUserId();
                // The fid parameter goes after viaapp, so with uid 42 and fid 7 the query ends
                // uid=42&viaapp=Y&fid=7; with no stored LiveTalk id it is left out.
                if(fid!=null) url=url+"&fid="+fid;

                try {
                    URL object=new URL(url);
                    HttpURLConnection con =  (HttpURLConnection) object.openConnection();
                    con.setRequestMethod("GET");
                    con.setDoOutput(true);

                    con.connect();
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.flush();
                    wr.close();

                    // Only status 200 counts as success; any other code, for example 404, comes
                    // back as an Exception whose message ends with that code.
                    int res = con.getResponseCode();
                    con.disconnect();
                    if (res == HttpURLConnection.HTTP_OK) {
                    } else {
                        return new Exception("Delete request failed, try again : "+res);
                    }
                } catch (Exception e) {
                    // Any failure while connecting or reading the status, such as a malformed URL
                    // or an I/O error, is reported with the same generic message and no status
                    // code.
                    return new Exception("Delete request failed, try again ");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                if(e!=null){
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity,
                            "Delete user requested successfully. Note that if you login again with same credential, request will not be processed",
                            Toast.LENGTH_SHORT)
                            .show();
                    // The session is cleared only after a 200 response, so a failed request leaves
                    // the user logged in.
                    LoginSessionHelper.clearSession(activity.getApplicationContext());
                    // The Handler is created in onPostExecute on the UI thread, so it uses that
                    // thread's looper; finishAffinity runs one second after the toast is shown and
                    // closes this task's activities.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.finishAffinity();
                        }
                    }, 1000);
                }
            }
        }.execute();
    }

    /**
     * Asks the user to retype their user id, and continues to the deletion request only on an
     * exact match.
     */
    private void confirmUserId(){
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setWidth(100);
        input.setGravity(Gravity.CENTER);
        input.setMaxLines(1);
        input.setLayoutParams(lp);
        input.setHint("enter user id");
        new AlertDialog.Builder(activity)
                .setTitle("Confirm ID")
                .setMessage("Confirm UserID to proceed.\n(Menu:App>Settings>User ID)")
                .setView(input)
                .setNeutralButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        String typedId = input.getText().toString();
                        String uid=(CallService.getDefaultInstance().getUserId(activity.getApplicationContext()));
                        // Exact, case-sensitive comparison with CallService's id; if that id is
                        // null the request is always refused. The Cancel button has no listener
                        // and only closes the dialog.
                        if (uid!=null && uid.equals(typedId)) {
                            requestUserDataDeletion();
                        }else{
                            Toast.makeText(activity,  "Enter correct User Id to proceed", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, null).show();
    }

    /**
     * A nested PreferenceScreen opens in its own Dialog. This attaches a dismiss listener to the
     * up/home view of that dialog, and does nothing if the dialog or the home view does not exist.
     */
    private void setupHomeUpButton(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog != null) {
            final View home = dialog.findViewById(android.R.id.home);
            if (home != null) {
                final View.OnClickListener dismissDialog = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                };
                // The listener goes on the widest container found: the grandparent when home sits
                // in a FrameLayout inside a LinearLayout, otherwise the FrameLayout, otherwise
                // home itself. This lets taps across the whole up area close the screen.
                final ViewParent parent = home.getParent();
                if (parent instanceof FrameLayout) {
                    final ViewGroup grandParent = (ViewGroup) parent.getParent();
                    if (grandParent instanceof LinearLayout) {
                        ((LinearLayout) grandParent).setOnClickListener(dismissDialog);
                    } else {
                        ((FrameLayout) parent).setOnClickListener(dismissDialog);
                    }
                } else {
                    home.setOnClickListener(dismissDialog);
                }
            }
        }
    }

    public void logout(){
        // Sets the same has_been_quit key that the quit preference uses; apply updates the
        // in-memory value at once and writes it to disk later.
        Global.getSharedPreference(activity.getApplicationContext()).preferences.edit().putBoolean("has_been_quit",true).apply();
        XmppActivity.goOffline(getActivity());
        // Result code 500 is returned to the activity that started this one before the host
        // finishes.
        getActivity().setResult(500);
        getActivity().finish();
    }

    public void copyUserId(){
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String uid=(CallService.getDefaultInstance().getUserId(activity.getApplicationContext()));
        ClipData clip = ClipData.newPlainText("deviceid", uid);
        // With no clipboard service, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast toast=  Toast.makeText(activity.getApplicationContext(), "UserId Copied. save it and share with support team for "+
                    "any kind of help/communication", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any dialog or network helper runs, because those helpers
        // dereference activity.
        activity=(XmppActivity) getActivity();
        addPreferencesFromResource(R.xml.preferences);
        // The LiveTalk entry stays only when the provider equals "anonymous"; a null provider also
        // removes it.
        if(!"anonymous".equals(LoginSessionHelper.getProvider(getActivity().getApplicationContext()))){
            Preference pref = findPreference("show_enable_chat_livetalk");
            getPreferenceScreen().removePreference(pref);
        }
        // The GDPR entry is hidden only when consent information exists and privacy options are
        // not REQUIRED; if consentInfo is null, the entry stays.
        if(XmppActivity.consentInfo!=null
                && XmppActivity.consentInfo.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ){
            Preference pref = findPreference("show_gdpr_consent");
            getPreferenceScreen().removePreference(pref);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        // Each key branch below first checks that the key is non-null, because preferences without
        // a key reach this method too.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            setupHomeUpButton((PreferenceScreen) preference);
        }else if(preference.getKey()!=null && preference.getKey().equals("has_been_quit")){
            new AlertDialog.Builder(preferenceScreen.getContext())
                    .setTitle(R.string.quit_title)
                    .setMessage(getString(R.string.quit_message))
                    .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            logout();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }else if(preference.getKey()!=null && preference.getKey().equals("myprofile_details")){
            Intent intent = new Intent(getActivity(), MyProfileDetailsActivity.class);
            // CLEAR_TOP and SINGLE_TOP reuse an existing profile activity instead of stacking a
            // new one; ownProfile=true tells it to show the user's own profile.
            intent.setFlags(intent.getFlags()
                    |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP|
                    Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ownProfile", true);
            getActivity().startActivity(intent);
        }else if(preference.getKey()!=null && preference.getKey().equals("show_enable_chat_livetalk")){
            ((SettingsActivity) getActivity()).openLogin();
        }else if(preference.getKey()!=null && preference.getKey().equals("show_gdpr_consent")){
            // Shown over the host activity; the dismissal callback receives a FormError only when
            // the form fails.
            UserMessagingPlatform.showPrivacyOptionsForm(activity,
                    formError -> {
                        if (formError != null) {
                            int errorCode = formError.getErrorCode();
                        }
                    }
            );
        }else if(preference.getKey()!=null && preference.getKey().equals("account_user_id")){
            new AlertDialog.Builder(preferenceScreen.getContext())
                    .setTitle("User ID info")
                    .setMessage("User ID : "+CallService.getDefaultInstance().getUserId(activity.getApplicationContext())
                            +"\n\nCopy User Id and save it to share with support team for any kind of help/communication in future")
                    .setNeutralButton("Copy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            copyUserId();
                        }
                    })
                    .setPositiveButton(R.string.cancel, null).show();
        }else if(preference.getKey()!=null && preference.getKey().equals("account_delete_request")){
            confirmUserId();
        }
        // Always returns false, so no click is reported as consumed, even for keys handled above.
        return false;
    }
}
