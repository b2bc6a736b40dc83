/*
 * Runs the app's sign-in screen: onCreate either sends a registered user straight to the
 * conversation screen, asks for a missing name and gender, restarts a forced Facebook login, or
 * shows the login choices and derives a device user id from ANDROID_ID. The Facebook path goes
 * agreement, permission notice, Facebook SDK login, profile Graph request, then continueLogin. The
 * guest path goes agreement, basic info dialog, validateName, openContactGrid, then continueLogin.
 * continueLogin calls firebaseSignIn, whose SignInListener calls registerUser on success or
 * showNetworkError on failure; registerUser either updates an existing profile or registers a new
 * one before navigateToConversations. The steps share the fields agreementAccepted, forceLogin,
 * pendingName, dialogShowing, userId and progressDialog, plus SharedPreferences keys such as
 * USER_NAME, USER_GENDER, GCM_ID and user_agreement.
 */
package com.nortavo.videocalling;

import config.AppConstants;

import callback.CallbackManager;
import callback.LoginCallback;

import app.dialog.AgreementDialogFragment;

import app.media.AppVersion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import util.LoginSessionHelper;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;
import org.json.JSONException;
import org.json.JSONObject;

import auth.LoginResult;

public class LoginActivity extends Activity {

    /**
     * Shared progress indicator: created in onResume through LoginSessionHelper, replaced by the
     * "Registering" dialog in registerUser, and dismissed and set to null in onStop, so each use
     * checks it for null first.
     */
    ProgressDialog progressDialog;
    /**
     * Listeners handed to the agreement dialog by the click handlers; the decline listeners set
     * both of them, and agreementDialog, back to null.
     */
    protected DialogInterface.OnClickListener agreeListener;
    protected DialogInterface.OnClickListener declineListener;
    protected AgreementDialogFragment agreementDialog;
    /**
     * Login choice, signup and referral sections; the flows hide them while a login runs, and the
     * failure handlers show the first two again.
     */
    RelativeLayout loginLayout, signupLayout, referralLayout;

    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static LoginActivity instance;
    /**
     * Created anew on every loginWithFacebook call; onActivityResult forwards activity results to
     * it so the Facebook SDK can deliver the login outcome.
     */
    CallbackManager callbackManager;

    /**
     * userName and facebookId come from the Facebook profile; userId starts as the device id from
     * onCreate and is replaced by the Facebook id after a Facebook login; gender is set by either
     * the profile or the basic info dialog.
     */
    private String userName, gender, facebookId, userId;

    /**
     * True once the user pressed Continue on the Facebook notice. Later calls then skip that
     * notice, onRequestPermissionsResult uses it to pick Facebook over guest, and onStart leaves
     * the choices alone while it is set.
     */
    private boolean agreementAccepted = false;
    /**
     * Set from the FORCE_LOGIN_RESET or fourceFBLogin intent extras, or when a registered user
     * lacks a stored name or gender. It lets the Facebook profile step continue into sign-in
     * although a user id exists, and it changes which sections onResume and onStart show.
     */
    private boolean forceLogin = false;
    /**
     * Last text entered in the basic info dialog. It is stored before validation, so a reopened
     * dialog is prefilled with it, and registerUser falls back to it when no Facebook name exists.
     */
    private String pendingName = null;
    /**
     * Guard that keeps the Facebook notice and the basic info dialog from being opened twice at
     * once; the dialog buttons reset it.
     */
    private boolean dialogShowing = false;

    /**
     * Set by checkPlayServices when Google Play services are missing or unusable; nothing in this
     * class clears it.
     */
    public boolean playServicesFailed = false;

    /**
     * Fills the welcome text with the app title string formatted around the version name from
     * AppVersion.
     */
    private void setWelcomeText(){
        TextView textView = (TextView) findViewById(R.id.textviewwelcome);
        textView.setText(getString(R.string.app_title,AppVersion.getVersionName(getApplicationContext())));
    }

    /**
     * Returns null for an acceptable name, otherwise the first matching error message, so callers
     * treat any non-null result as a rejection. Checks run in this order: placeholder substrings
     * on the raw text; then, on lowercase text, banned words, digits only, length of at least 4,
     * sequential runs, repeated runs, more than two whitespace characters, and finally a whitelist
     * of letters, period and space. For example "Ravi" passes every check and yields null, while
     * "Ann" stops at the length check.
     */
    public static String validateName(String txtName) {
        // These first substring tests are case-sensitive because the text is lowercased only
        // afterwards, so "ABCD" is not matched here; it is caught later as a sequential run.
        if (txtName == null || txtName.equals("") || txtName.contains("abcd") || txtName.contains("aabbcc")
                || txtName.contains("my name") || txtName.contains("xxx") || txtName.contains("xyz")
                || txtName.contains("xxyyzz") || txtName.contains("asdf")) {

            return "Enter valid name";
        } else {
            // From here on all checks see lowercase text, so "Ravi" is tested as "ravi"; the
            // caller's string keeps its original case.
            txtName = txtName.toLowerCase();

            // Plain substring matching rejects any name that contains one of these pieces, even
            // inside a longer word; "Shotgun" is rejected because it contains "hot".
            if (txtName.contains("se x") || txtName.contains("sexy") || txtName.contains("sex") || txtName.contains("lund")
                    || txtName.contains("chut") || txtName.contains("sex sex") || txtName.contains("fuck") || txtName.contains("dick")
                    || txtName.contains("pussy") || txtName.contains("bitch") || txtName.contains("asshole") || txtName.contains("cock")
                    || txtName.contains("piss") || txtName.contains("vagina") || txtName.contains("blowjob") || txtName.contains("prostitute")
                    || txtName.contains("gand") || txtName.contains("dic k") || txtName.contains("boob") || txtName.contains("girl")
                    || txtName.contains("boy") || txtName.contains("land") || txtName.contains("hot") || txtName.contains("wife")
                    || txtName.contains("sax") || txtName.contains("only") || txtName.contains("s ex") || txtName.contains("milk")
                    || txtName.contains("lega") || txtName.contains("women") || txtName.contains("bhabhi") || txtName.contains("male")
                    || txtName.contains("female") || txtName.contains("lamba") || txtName.contains("fuc k") || txtName.contains("fu ck")
                    || txtName.contains("f uck") || txtName.contains("fuk") || txtName.contains("nude") || txtName.contains("nanga")
                    || txtName.contains("suck") || txtName.contains("pucy") || txtName.contains("pusy") || txtName.contains("chat")
                    || txtName.contains("saxy") || txtName.contains("loda") || txtName.contains("penis") || txtName.contains("pannis")
                    || txtName.contains("chu t") || txtName.contains("show") || txtName.contains("paid")
            ) {

                return "Name must not contains vulgar word";
            } else if (Pattern.matches("[0-9]+", txtName)) {

                return "Name must be contains char only";
            } else if (txtName.length() <= 3) {

                // Three characters or fewer are rejected, so "Ann" fails and "Anna" passes this
                // step.
                return "Name length should be 4 char";
            } else if (hasSequentialChars(txtName)) {

                // hasSequentialChars flags four ascending neighbours, e.g. "mnopq" contains
                // m-n-o-p.
                return "4 or more consecutive sequential characters not allowed in name";

            } else if (hasRepeatedChars(txtName)) {

                // hasRepeatedChars flags four equal neighbours, e.g. "daaaan".
                return "4 or more consecutive equal characters not allowed in name";
            } else {
                // Counts every whitespace character, not only spaces, and rejects more than two.
                // "Anna Maria Luisa" has 2 and passes; "Anna Maria de la Cruz" has 4 and is
                // rejected.
                int spaceCount = 0;
                for (int i = 0; i < txtName.length(); i++) {
                    if (Character.isWhitespace(txtName.charAt(i))) {
                        spaceCount++;
                    }
                }
                if (spaceCount > 2) {
                    return "Enter proper Name";
                }

                // Final whitelist of letters, period and space: "ravi_k" and "ravi2" fail, while
                // "r. kumar" passes.
                if (!txtName.matches("[a-zA-Z. ]*")) {

                    return "Name must be contains char only";
                }

            }
            // Reached only after every check above has passed.
            return null;
        }
    }



    /**
     * Chooses the Firebase sign-in. With both a Facebook id and a token it uses the Facebook
     * credential; otherwise it signs in anonymously, as on the guest path and in onCreate. Either
     * way SignInListener receives the outcome and calls registerUser or showNetworkError.
     */
    private void firebaseSignIn(AccessToken accessToken){

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        SignInListener listener = new SignInListener(this);
        if(facebookId!=null && accessToken!=null){
            firebaseAuth.signInWithCredential(FacebookAuthProvider.getCredential(accessToken.getToken()))
                    .addOnCompleteListener(listener);
        }else{
            firebaseAuth.signInAnonymously().addOnCompleteListener(listener);
        }


    }


    /**
     * While agreementAccepted is false, asks for confirmation before the Facebook login; once it
     * is true, goes straight to loginWithFacebook without a dialog.
     */
    private void showFacebookPermissionDialog(){

        // Leaves while another of these dialogs is open; the guard is set before building and
        // cleared by the buttons.
        if(dialogShowing){
            return;
        }

        dialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setTitle("Facebook Login");
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        // Set up the buttons
        builder.setMessage("Allow access to your friends list, which will allow you to video call them if they too have installed this app");


        // Cancel only clears the guard; the login choices stay as they were.
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialogShowing = false;
            }

        });

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remembering the acceptance lets a later call, such as the one after permissions
                // are granted, skip the notice.
                agreementAccepted = true;
                dialogShowing = false;

                // Login starts only when canProceed allows it; otherwise the permission request
                // runs, and onRequestPermissionsResult can call this method again.
                if (!canProceed()) {
                    LoginActivity.this.requestPermissions();
                    return;
                }

                loginWithFacebook();
                // The choices stay hidden during login and are made visible again by the failure
                // handlers in loginWithFacebook.
                loginLayout.setVisibility(View.INVISIBLE);
                signupLayout.setVisibility(View.INVISIBLE);
                referralLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Both branches end in the same login steps; the second skips the dialog because the user
        // has already accepted.
        if (!agreementAccepted) {
            builder.create().show();
        }else{
            agreementAccepted = true;

            if (!canProceed()) {
                LoginActivity.this.requestPermissions();
                return;
            }

            loginWithFacebook();
            loginLayout.setVisibility(View.INVISIBLE);
            signupLayout.setVisibility(View.INVISIBLE);
            referralLayout.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Guest entry dialog asking for a name and a gender. On valid input it stores them and
     * continues to conversations for an existing server user, or to openContactGrid for a new one.
     */
    private void showBasicInfoDialog() {

        if (!canProceed()) {
            LoginActivity.this.requestPermissions();
            return;
        }

        try {

            // Guard against a second copy of the dialog; the Cancel and OK handlers clear it.
            if(dialogShowing){
                return;
            }

            dialogShowing = true;
            // Creating and Building the Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Basic Info");

            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.basic_info_layout, null);
            final EditText editName = (EditText) dialogView.findViewById(R.id.editUserName);
            // The length filter caps typed text at 20 characters; setMaxEms only affects the
            // field's width.
            editName.setMaxEms(20);
            editName.setSingleLine();

            editName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

            // Prefill order: the saved USER_NAME first, then PET_NAME, then the unsaved
            // pendingName from an earlier attempt.
            String userName = Global.getSharedPreference(getApplicationContext()).preferences.getString("USER_NAME", null);
            String petName = Global.getSharedPreference(getApplicationContext()).preferences.getString("PET_NAME", null);
            if (userName != null) {
                editName.setText(userName);
            } else if (petName != null) {
                editName.setText(petName);
            } else if (pendingName != null) {
                editName.setText(pendingName);
            }
            // The layout with id linearname is hidden, but the radio group is still read when OK
            // is pressed.
            LinearLayout genderLayout= (LinearLayout) dialogView.findViewById(R.id.linearname);
            genderLayout.setVisibility(View.GONE);
            final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);


            builder.setView(dialogView);

            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialogShowing = false;
                }

            });

            // A positive button must be set so the dialog creates one; its click handler is
            // replaced after show below.
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialogShowing = false;

                }

            });

            builder.setCancelable(false);

            // getButton returns the button only after show, so show has to run first.
            final AlertDialog dialog = builder.create();
            dialog.show();

            // Replace the positive button handler so the dialog stays open on invalid input
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialogShowing = false;

                    if (editName.getText() == null) {
                        return;
                    }

                    // Stored before validation so that a rejected name is kept for the next
                    // prefill.
                    pendingName= editName.getText().toString();
                    String nameError = validateName(pendingName);

                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    RadioButton radioGenderButton = (RadioButton) dialogView.findViewById(selectedId);
                    // The first letter of the checked radio's label decides the gender: "Male"
                    // gives "M", gender "male" and code 1, and "Female" gives code 2. With nothing
                    // checked the id is -1, no view is found, and the empty string leaves code 0.
                    String radioBtnStr = radioGenderButton != null ? radioGenderButton.getText().toString() : "";
                    radioBtnStr = radioBtnStr.length() > 0 ? radioBtnStr.substring(0, 1) : radioBtnStr;

                    final SharedPreferences.Editor editor = Global.getSharedPreference(getApplicationContext()).preferences.edit();
                    long genderCode = 0;
                    if (radioBtnStr.equals("M")) {
                        gender = "male";
                        genderCode = 1;
                    } else if (radioBtnStr.equals("F")) {
                        gender = "female";
                        genderCode = 2;
                    }

                    // Gender is checked and saved before the name, so a valid gender is stored
                    // even if the name is then rejected; with no gender selected the dialog stays
                    // open.
                    if (genderCode == 0) {
                        Toast ts = Toast.makeText(LoginActivity.this, "Select gender", Toast.LENGTH_SHORT);
                        ts.setGravity(Gravity.CENTER, 0, 0);
                        ts.show();
                        return;
                    } else {

                        editor.putString("USER_GENDER", gender).
                                putLong("p_gender", genderCode).apply();

                    }

                    // Only a valid name closes the dialog; otherwise control reaches the toast
                    // below, which shows the error from validateName, and the dialog stays open
                    // for correction.
                    if (dialog != null && nameError == null) {
                        dialog.dismiss();

                        editor.putString("USER_NAME", pendingName).apply();
                        // Makes the input unfocusable; a touch still requests focus but hides the
                        // soft keyboard.
                        runOnUiThread(new Runnable() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public void run() {
                                editName.setFocusable(false);
                                editName.setOnTouchListener(new View.OnTouchListener() {
                                    @SuppressLint("ClickableViewAccessibility")
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        v.requestFocusFromTouch();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        return false;
                                    }
                                });
                            }
                        });


                        //Update server userprofile info
                        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
                            // A user id already known to CallService means an existing account, so
                            // only p_fetchprofile is raised and the profile is updated. A new user
                            // goes through openContactGrid, which signs in to Firebase and leads
                            // to registerUser.
                            Global.getSharedPreference(getApplicationContext()).preferences.edit().
                                    putBoolean("p_fetchprofile", true).apply();
                            CallService.getDefaultInstance().updateProfileInfo(CallService.getDefaultInstance().getUserId(getApplicationContext()),
                                    pendingName, gender, null, AppConstants.appId, getApplicationContext(), null);

                            LoginActivity.this.navigateToConversations();
                        } else {
                            openContactGrid();
                        }
                        return;
                    }


                    Toast ts = Toast.makeText(LoginActivity.this, nameError, Toast.LENGTH_SHORT);
                    ts.setGravity(Gravity.CENTER, 0, 0);
                    ts.show();


                }

            });



        } catch (Exception exp) {
            // Errors while building or showing the dialog are printed and swallowed.
            exp.printStackTrace();
        }
    }


    /**
     * Called by SignInListener after a successful Firebase sign-in. When CallService and
     * getLiveTalkUserId both hold a user, it only updates the profile and navigates. Otherwise,
     * given a userId, it requires a stored FCM token and calls registerForChat, whose callback
     * navigates on success or restores the login choices on failure.
     */
    final void registerUser() {

        // Token sync starts before any branch, so it runs for sign-in and signup alike.
        XmppActivity.syncTokenAsync(LoginActivity.this);

        Global.getSharedPreference(getApplicationContext()).preferences.edit().
                putBoolean("p_fetchprofile", true).apply();


        // A Facebook name takes precedence; guests fall back to pendingName, which openContactGrid
        // has also copied into userName.
        String name = userName == null ? pendingName : userName;

        String facebookId = this.facebookId;
        String gender = this.gender;


        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null && Global.getSharedPreference(getApplicationContext()).getLiveTalkUserId() != null) {

            //SignIn
            CallService.getDefaultInstance().updateProfileInfo(CallService.getDefaultInstance().getUserId(getApplicationContext()),
                    name, gender, facebookId, AppConstants.appId, getApplicationContext(), null);
            LoginActivity.this.navigateToConversations();
            return;
        }

        // Without a userId nothing is registered and no feedback is shown.
        if (userId == null) {
            return;
        }

        //Signup
        if (forceLogin) {
            // A forced login stores false under REGID_SEND_TO_SERVER before registering again.
            Global.getSharedPreference(getApplicationContext()).preferences.edit().putBoolean("REGID_SEND_TO_SERVER", false).apply();
        }

        // Skips the window when the activity is finishing; any earlier progress dialog is closed
        // first so that only one is visible.
        if (!LoginActivity.this.isFinishing()) {
            // The dialog shown while signing in gives way to this one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(LoginActivity.this, "Registering", "Please wait...", true);
        }


        String gcm_id = Global.getSharedPreference(getApplicationContext()).preferences.getString("GCM_ID", null);
        // GCM_ID is written by the token callback in onCreate; if it has not arrived yet, the
        // attempt is abandoned and the user must try again.
        if (gcm_id == null) {
            Toast ts = Toast.makeText(LoginActivity.this, "Failed to register! Try again.", Toast.LENGTH_SHORT);
            ts.setGravity(Gravity.CENTER, 0, 0);
            ts.show();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.VISIBLE);


            agreementAccepted = false;
            return;
        }


        CallService.Callback callback = new CallService.Callback() {
            @Override
            public void onSuccess() {
                // commit writes synchronously, so the flag is cleared before navigation begins.
                Global.getSharedPreference(getApplicationContext()).preferences.edit().putBoolean("FCM_TOKEN_CHANGED", false).commit();
                loadPrefixes();
                // Prefixes and country code are fetched only after a successful registration, and
                // each skips the work when its data is already stored.
                fetchCountryCode();

                FirebaseCrashlytics.getInstance().setUserId(CallService.getDefaultInstance().getUserId(getApplicationContext()));


                LoginActivity.this.navigateToConversations();
            }

            @Override
            public void onError(Exception exp) {

                exp.printStackTrace();


                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The message AUTH_FAILED is treated as a suspended account: the dialog shows the
                // userId and lets the user copy it to the clipboard.
                if (exp.getMessage().equals("AUTH_FAILED")) {


                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage("Your account is suspended due to policy violation, Copy this ID and contact to support. \n User ID: "+userId)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(getString(R.string.warning))
                            .setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        ClipData clip = ClipData.newPlainText("UserId", userId);
                                        clipboard.setPrimaryClip(clip);
                                        Toast ts = Toast.makeText(getApplicationContext(), "UserId Copied. share with support team", Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.cancel();
                                    }
                                }
                            }).show();

                } else {
                    Toast ts = Toast.makeText(LoginActivity.this, "Failed to register! Try again.", Toast.LENGTH_SHORT);
                    ts.setGravity(Gravity.CENTER, 0, 0);
                    ts.show();
                }
                // Whatever the error, the choices come back and agreementAccepted is reset, so the
                // next Facebook tap shows the notice again.
                loginLayout.setVisibility(View.VISIBLE);
                signupLayout.setVisibility(View.VISIBLE);

                agreementAccepted = false;
            }
        };


        // Registration sends userId, name, gender, facebookId and the app id; the outcome arrives
        // in callback.
        CallService.getDefaultInstance().registerForChat(userId, name, gender, facebookId, "YOUR_GCM_SENDER_ID", AppConstants.appId, this, callback);


    }


    private void ignoreFacebookSync(Context context, boolean finish) {
    }

    /**
     * Clears the notification with id CallActivity.callNotificationId, then after 300 ms opens
     * ConversationActivity and finishes this screen.
     */
    private void navigateToConversations() {
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CallActivity.callNotificationId);

        final Activity activity = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Intent intent = new Intent(activity.getApplicationContext(), ConversationActivity.class);
            // NEW_TASK is needed because the start goes through the application context rather
            // than the activity.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.getApplicationContext().startActivity(intent);
            activity.finish();
        }, 300);



    }


    /**
     * Guest continuation after the basic info dialog: hides the choices, resets agreementAccepted
     * and, when pendingName is set, copies it into userName and calls continueLogin with no token,
     * which leads to an anonymous Firebase sign-in. The dialog's OK handler sets pendingName
     * before calling here, so from that caller the FirebaseGridActivity launch below is not
     * reached.
     */
    private void openContactGrid() {

        loginLayout.setVisibility(View.INVISIBLE);
        signupLayout.setVisibility(View.INVISIBLE);
        referralLayout.setVisibility(View.INVISIBLE);
        agreementAccepted = false;

        if(pendingName!=null) {
            userName = pendingName;
            continueLogin(getApplicationContext(), null);
            return;
        }


        Intent intent = new Intent(getApplicationContext(), FirebaseGridActivity.class);

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filter_contacts", "");
        intent.putExtra("conversation", "");
        intent.putExtra("multiple", true);

        // Passes the caller's searchType through, defaulting to "new".
        if (getIntent().getStringExtra("searchType") != null) {
            intent.putExtra("searchType", getIntent().getStringExtra("searchType"));
        } else {
            intent.putExtra("searchType", "new");
        }


        getApplicationContext().startActivity(intent);


    }


    /**
     * Reports an unusable Google Play services status to Crashlytics, marks playServicesFailed and
     * returns false. For user-resolvable statuses it shows the system dialog with request code 1;
     * cancelling that dialog shows a toast and closes the screen.
     */
    private boolean checkPlayServices() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {

            FirebaseCrashlytics.getInstance().recordException(new Exception("Google Play Services incompatible : " + status));
            playServicesFailed = true;

            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Toast ts = Toast.makeText(LoginActivity.this, "Google Play services upgrade required to run this Application", Toast.LENGTH_SHORT);
                        ts.setGravity(Gravity.CENTER, 0, 0);
                        ts.show();

                        finish();
                    }
                });
                errorDialog.show();
            }

            return false;
        }

        return true;
    }

    /**
     * Counts how many times in a row a character equals its predecessor; three such matches mean
     * four equal characters. For "aaab" the count reaches 2 and then resets at "b", giving false,
     * while "aaaa" reaches 3 and returns true.
     */
    public static boolean hasRepeatedChars(String str){
        // Character.MIN_VALUE seeds the comparison, so the first character counts only if it is
        // itself MIN_VALUE.
        char prev = Character.MIN_VALUE;
        int repeatCount = 0;
        for (char c : str.toCharArray()){
            if (prev == c){
                repeatCount++;
                if (repeatCount >= 3)
                    return true;
            }
            else{
                repeatCount = 0;
            }
            prev = c;
        }
        return false;
    }

    /**
     * Uses the same run counting as hasRepeatedChars, but a step counts when a character is
     * exactly one code point above the previous one, so only ascending runs match. "abcd" reaches
     * 3 and returns true; "abce" resets at "e", and descending "dcba" never counts.
     */
    public static boolean hasSequentialChars(String str){
        char prev = Character.MIN_VALUE;
        int repeatCount = 0;
        for (char c : str.toCharArray()){
            if (prev + 1 == c){
                repeatCount++;
                if (repeatCount >= 3)
                    return true;
            }
            else{
                repeatCount = 0;
            }
            prev = c;
        }
        return false;
    }


    /**
     * Failure handler used by SignInListener: toasts a connection message, closes the progress
     * dialog, and shows the login choices again with agreementAccepted reset.
     */
    final void showNetworkError() {

        Toast ts = Toast.makeText(LoginActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
        ts.setGravity(Gravity.CENTER, 0, 0);
        ts.show();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }


        loginLayout.setVisibility(View.VISIBLE);
        signupLayout.setVisibility(View.VISIBLE);
        agreementAccepted = false;
    }

    /**
     * The same status check without side effects; onResume calls checkPlayServices only when this
     * returns false.
     */
    private boolean isPlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        //Google Play Services are available
        return status == ConnectionResult.SUCCESS;
    }


    /**
     * Runs only while the country is unknown ("ZZ"): it returns when a country code is known.
     */
    private void fetchCountryCode() {
        if (!"ZZ".equals(CallService.getDefaultInstance().getUserCountryCode(getApplicationContext()))) {
            return;
        }

        CallService.getDefaultInstance().getCountryCode(this);
    }

    /**
     * Fetches prefix details only when no prefixes JSON is stored yet.
     */
    private void loadPrefixes() {
        if (CallService.getDefaultInstance().getPrefixesJson(getApplicationContext()) != null) {
            return;
        }

        CallService.getDefaultInstance().loadPrefixDetails(this, new CallService.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception exp) {

            }
        });

    }


    /**
     * Starts a Facebook SDK login for public_profile and user_gender. A fresh CallbackManager is
     * registered each time and fed by onActivityResult. On success a Graph "me" request fetches
     * id, name, gender and first_name and stores them, and for a new or forced user calls
     * continueLogin with the access token. Cancel, SDK errors, Graph errors and JSON errors all
     * close the progress dialog and show the login choices again.
     */
    public void loginWithFacebook() {
        Snackbar.make(findViewById(R.id.textviewwelcome), "Please wait. Initialising...", Snackbar.LENGTH_SHORT).show();
        callbackManager = CallbackManager.Factory.create();

        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // A stored referrer shows the referral section only for users without a
                // CallService id.
                String referrer = Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null);
                if (referrer != null) {
                    if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                        referralLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Runs a GraphRequest to get the account info
                GraphRequest req = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject profile, GraphResponse response) {

                                // On a graph error nothing is stored, login does not continue
                                // and the screen returns to the login choice, as in onError.
                                if (response.getError() != null) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    loginLayout.setVisibility(View.VISIBLE);
                                    signupLayout.setVisibility(View.VISIBLE);
                                    agreementAccepted = false;
                                    return;
                                }

                                Global.getSharedPreference(getApplicationContext()).preferences.edit().
                                        putBoolean("fourceFBFriendsPermission", false).apply();

                                try {

                                    String jsonresult = String.valueOf(profile);
                                    System.out.println("JSON Result" + jsonresult);

                                    // getString throws JSONException when a field is absent, which
                                    // lands in the catch below; only gender is read as optional.
                                    String facebookId = profile.getString("id");
                                    String firstName = profile.getString("first_name");
                                    String fullName = profile.getString("name");

                                    // The first name is preferred, but one of three characters or
                                    // fewer, e.g. "Al" from "Al Smith", is replaced by the full
                                    // name.
                                    userName = (firstName == null ? fullName : firstName);
                                    // The Facebook id becomes both userId and facebookId,
                                    // replacing the device-derived id set in onCreate.
                                    LoginActivity.this.userId = LoginActivity.this.facebookId = facebookId;


                                    if (userName.length() <= 3) {
                                        userName = fullName;
                                    }

                                    // Removes every "=" and double quote, so a name like Jo=e
                                    // becomes Joe.
                                    userName = userName.replaceAll("=", "");
                                    userName = userName.replaceAll("\"", "");

                                    // A missing gender keeps whatever value the field already
                                    // held.
                                    try {
                                        gender = profile.getString("gender");
                                    } catch (JSONException jsonExp) {
                                    }


                                    // Clears DEFAULT_PICTURE and sets FB_LOGINWITH_SDK4; onCreate
                                    // later reads that flag together with USER_FB_ID and a valid
                                    // access token.
                                    Global.getSharedPreference(getApplicationContext()).preferences.edit()
                                            .putString("USER_GENDER", gender)
                                            .putString("USER_NAME", userName)
                                            .putString("USER_FB_ID", LoginActivity.this.facebookId)
                                            .putString("DEFAULT_PICTURE", null)
                                            .putBoolean("FB_LOGINWITH_SDK4", true).apply();

                                    // Sign-in continues only for a forced login or for a user
                                    // without a CallService id; otherwise the profile is just
                                    // saved.
                                    if (forceLogin || CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                                        continueLogin(getApplicationContext(), loginResult.getAccessToken());
                                        return;
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    loginLayout.setVisibility(View.VISIBLE);
                                    signupLayout.setVisibility(View.VISIBLE);
                                    agreementAccepted = false;
                                }
                            }

                        });

                // The requested fields must match the keys read in the callback above.
                Bundle param = new Bundle();
                param.putString("fields", "id,name,gender,first_name");

                req.setParameters(param);
                req.executeAsync();

                // The progress dialog exists only after onResume has created it, so a null dialog
                // is skipped.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            public void onCancel() {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                loginLayout.setVisibility(View.VISIBLE);
                signupLayout.setVisibility(View.VISIBLE);
                agreementAccepted = false;
            }

            @Override
            public void onError(FacebookException exception) {

                exception.toString();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


                loginLayout.setVisibility(View.VISIBLE);
                signupLayout.setVisibility(View.VISIBLE);
                agreementAccepted = false;
            }
        });

        // Opens the login; the result comes back through onActivityResult to callbackManager.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_gender"));

    }


    /**
     * Reads user_agreement, which stays false until saveAgreement or showAgreementIfNeeded stores
     * true.
     */
    protected boolean hasAcceptedAgreement() {
        return Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("user_agreement", false);
    }

    /**
     * Gate checked before each login step; a false result sends the user to requestPermissions
     * instead.
     */
    public boolean canProceed() {
        return true;
    }


    /**
     * Collects the runtime permissions not yet granted, taking the SDK level into account: storage
     * write only below Android R, Bluetooth connect from S, and the three media-read permissions
     * from Tiramisu. If any are missing, it explains why and, on Yes, requests them with code
     * 8954, which onRequestPermissionsResult matches. For example, on Tiramisu with only the
     * microphone and video access denied, the list is RECORD_AUDIO plus all three media
     * permissions.
     */
    public void requestPermissions() {

        boolean cameraGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean micPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        boolean phoneGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);


        boolean writePermissionGranted = true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            writePermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        boolean readMediaPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // The non-short-circuit & evaluates all three checks, and a single denial adds all
            // three media permissions to the request.
            readMediaPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) &
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) &
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
        }

        boolean btConnectPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            btConnectPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        }

        List<String> permissionsList = new ArrayList<String>();

        if(!cameraGranted){permissionsList.add(Manifest.permission.CAMERA);}
        if(!micPermission){permissionsList.add(Manifest.permission.RECORD_AUDIO);}
        if(!writePermissionGranted){permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);}
        if(!phoneGranted){permissionsList.add(Manifest.permission.READ_PHONE_STATE);}
        if(!btConnectPermission){permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);}

        if(!readMediaPermission){
            permissionsList.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
        }

        // Say to user why permission needed
        if (permissionsList.size() > 0) {

            final List<String> missingPermissions = permissionsList;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.permissions_required));
            builder.setTitle(getString(R.string.warning));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    String[] array = new String[missingPermissions
                            .size()];
                    array = missingPermissions.toArray(array);




                    ActivityCompat.requestPermissions(LoginActivity.this,
                            array,
                            8954);

                }

            }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }

                    }).show();
        }

    }

    protected void saveAgreement() {
        Global.getSharedPreference(getApplicationContext()).preferences.edit().
                putBoolean("user_agreement", true).apply();
    }

    /**
     * Shows the agreement without listeners and saves the flag right after showing it, not on
     * agreement, so it appears only while the flag is unset.
     */
    protected void showAgreementIfNeeded() {
        if (Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("user_agreement", false)) {
            return;
        }

        AgreementDialogFragment fragment = AgreementDialogFragment.newInstance(null, null);
        fragment.show(getFragmentManager(), null);
        Global.getSharedPreference(getApplicationContext()).preferences.edit().
                putBoolean("user_agreement", true).apply();
    }

    /**
     * Keeps the fragment in agreementDialog so that the decline listeners can drop it.
     */
    protected void showAgreementDialog(DialogInterface.OnClickListener agreeListener, DialogInterface.OnClickListener declineListener) {
        AgreementDialogFragment fragment = AgreementDialogFragment.newInstance(agreeListener, declineListener);
        this.agreementDialog = fragment;
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Shared last step before Firebase: the Facebook path passes its access token and the guest
     * path passes null, which firebaseSignIn turns into an anonymous sign-in.
     */
    protected void continueLogin(Context context, AccessToken accessToken) {

        if (!canProceed()) {
            LoginActivity.this.requestPermissions();
            return;
        }

        String fbId = Global.getSharedPreference(getApplicationContext()).preferences.getString("USER_FB_ID", null);
        if (null != fbId) {
            ignoreFacebookSync(this, false);
        }

        firebaseSignIn(accessToken);
    }

    /**
     * Facebook button handler, also called by onCreate with a null view for forced logins. Without
     * a saved agreement it first shows the agreement: accepting saves it and opens the Facebook
     * notice, while declining clears the listeners and shows the choices again.
     */
    public void connectFacebookOnClickListener(View view) {

        if (!LoginActivity.this.hasAcceptedAgreement()) {

            agreeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAgreement();

                    showFacebookPermissionDialog();

                }

            };

            declineListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    agreeListener = null;
                    declineListener = null;
                    agreementDialog = null;

                    dialog.dismiss();


                    loginLayout.setVisibility(View.VISIBLE);
                    signupLayout.setVisibility(View.VISIBLE);
                }
            };

            showAgreementDialog(agreeListener, declineListener);
        } else {
            showFacebookPermissionDialog();


        }
    }

    /**
     * Guest button handler behind the same agreement gate, ending in the basic info dialog.
     */
    public void guestOnClickListener(View view) {

        if (!LoginActivity.this.hasAcceptedAgreement()) {

            agreeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAgreement();

                    showBasicInfoDialog();
                }
            };

            declineListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    agreeListener = null;
                    declineListener = null;
                    agreementDialog = null;


                    dialog.dismiss();

                }
            };

            showAgreementDialog(agreeListener, declineListener);
        } else {

            showBasicInfoDialog();

        }
    }

    /**
     * Opens InviteContactActivity with the stored referrer, behind the same agreement gate.
     */
    public void inviteNotificationOnClickListener(View view) {

        if (!LoginActivity.this.hasAcceptedAgreement()) {

            agreeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAgreement();

                    Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);

                    // NEW_TASK is required because the activity is started from the application
                    // context.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("multiple", true);
                    intent.putExtra("referrer", Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null));
                    getApplicationContext().startActivity(intent);

                }
            };

            declineListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    agreeListener = null;
                    declineListener = null;
                    agreementDialog = null;


                    dialog.dismiss();

                }
            };

            showAgreementDialog(agreeListener, declineListener);
        } else {


            Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);

            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("multiple", true);
            intent.putExtra("referrer", Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null));
            getApplicationContext().startActivity(intent);


        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // callbackManager exists only after loginWithFacebook has run; before that, only the
        // superclass sees results.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decides at start-up, in this order: a forced login for an existing user goes straight to the
     * Facebook flow; a user registered with both ids goes to conversations, or to the basic info
     * dialog when a name or gender is missing; everyone else gets the device user id and the login
     * choices. Token refresh and the static session resets run before that decision on every
     * start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);

        instance = this;
        // A CallService user without a Firebase user gets an anonymous sign-in, which leads
        // through SignInListener to registerUser.
        if (FirebaseAuth.getInstance().getCurrentUser() == null &&
                CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
            firebaseSignIn(null);
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }
        loginLayout = (RelativeLayout) findViewById(R.id.loginlayout);
        signupLayout = (RelativeLayout) findViewById(R.id.signupLayout);
        referralLayout = (RelativeLayout) findViewById(R.id.referral_layout);

        // Stores the default prefix only when none is saved, so an existing value is not
        // overwritten.
        String appPrefix = Global.getSharedPreference(getApplicationContext()).preferences.getString("APP_PREFIX", null);
        if (appPrefix == null) {
            Global.getSharedPreference(getApplicationContext()).preferences.edit().
                    putString("APP_PREFIX", "aw").apply();
        }


        // Read before the token request so the callback can compare the new token with the stored
        // one.
        String regId = Global.getSharedPreference(getApplicationContext()).preferences.getString("GCM_ID", null);

        FirebaseCrashlytics.getInstance().setUserId(CallService.getDefaultInstance().getUserId(getApplicationContext()));
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token != null) {
                            // The token is stored and uploaded when it differs from GCM_ID or
                            // FCM_TOKEN_CHANGED is set, which defaults to true when never written.
                            // Success clears the flag and failure sets it, so the upload is
                            // retried on the next start. With an unchanged token and the flag
                            // false, nothing is sent.
                            if (!token.equals(regId) || Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("FCM_TOKEN_CHANGED", true)) {

                                Global.getSharedPreference(getApplicationContext()).preferences.edit().
                                        putString("GCM_ID", token).apply();
                                CallService.getDefaultInstance().updateRegIdToServer(LoginActivity.this.getApplicationContext(),
                                        new CallService.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                Global.getSharedPreference(getApplicationContext()).preferences.edit().
                                                        putBoolean("FCM_TOKEN_CHANGED", false).apply();
                                            }

                                            @Override
                                            public void onError(Exception exp) {

                                                Global.getSharedPreference(getApplicationContext()).preferences.edit().
                                                        putBoolean("FCM_TOKEN_CHANGED", true).apply();
                                                Toast ts = Toast.makeText(LoginActivity.this, "Failed to register! Check network connection and restart the app", Toast.LENGTH_SHORT);
                                                ts.setGravity(Gravity.CENTER, 0, 0);
                                                ts.show();
                                            }
                                        });
                            }

                        }
                    }
                });

        // Resets static session state shared with the call and chat classes.
        AppConstants.appMode = 0;
        XmppConnectionService.sessionStarted = false;
        CallActivity.callInProgress = false;

        Global.getSharedPreference(getApplicationContext()).preferences.edit().
                putString("speakerphone_preference", "auto").apply();



        // Either extra forces a new login.
        forceLogin = getIntent().getBooleanExtra("FORCE_LOGIN_RESET", false)
                || getIntent().getBooleanExtra("fourceFBLogin", false);



        // A forced login for an existing user hides signup and runs the Facebook handler directly,
        // skipping the rest of onCreate.
        if (forceLogin && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {

            signupLayout.setVisibility(View.INVISIBLE);
            referralLayout.setVisibility(View.GONE);
            forceLogin = true;

            connectFacebookOnClickListener(null);
            return;
        } else if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null && Global.getSharedPreference(getApplicationContext()).getLiveTalkUserId() != null) {


            // Both a CallService id and getLiveTalkUserId mark a finished registration; the
            // agreement is shown here only if it was never stored.
            showAgreementIfNeeded();

            String fbId = Global.getSharedPreference(getApplicationContext()).preferences.getString("USER_FB_ID", null);


            if (null != fbId &&
                    Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("FB_LOGINWITH_SDK4", false) &&
                    (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())) {

                LoginActivity.this.ignoreFacebookSync(this, false);
            }

            String name = Global.getSharedPreference(getApplicationContext()).preferences.getString("USER_NAME", null);
            String gender = Global.getSharedPreference(getApplicationContext()).preferences.getString("USER_GENDER", null);

            // Without a saved name or gender, the basic info dialog collects them with forceLogin
            // set; otherwise the user goes to conversations.
            if (name == null || gender == null) {
                forceLogin = true;
                showBasicInfoDialog();
                return;
            }

            if (!forceLogin) {

                LoginActivity.this.navigateToConversations();
                return;
            }

            LoginActivity.this.navigateToConversations();
            return;
        }



        // Stores "Y" under firebaseRosterPushed for users who reach this point.
        Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("firebaseRosterPushed","Y").apply();


        String referrer = Global.getSharedPreference(getApplicationContext()).preferences
                .getString("referrer", null);
        if (referrer != null) {
            if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                referralLayout.setVisibility(View.VISIBLE);
            }
        }

        // ANDROID_ID becomes the signup id; one shorter than 14 characters is replaced by "000000"
        // plus a random number from 100000 to 999998, e.g. "000000523417".
        userId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (userId.length() < 14) {
            userId = "000000" + (new Random().nextInt(899999) + 100000);
        }


        // A user already known to CallService who is not forced leaves the welcome and agreement
        // texts unset.
        if (!forceLogin && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
            return;
        }


        setWelcomeText();

        TextView view = (TextView) findViewById(R.id.agreement_text);
        view.setText(R.string.agreement_label);


        // LinkMovementMethod makes the links in the agreement label clickable.
        view.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Handles the answer to request code 8954. If canProceed still refuses, it opens a dialog
     * leading to the app's settings when no rationale should be shown for any requested
     * permission, and asks again otherwise. When canProceed allows, a user without a CallService
     * id resumes the Facebook notice if it was accepted, or else the basic info dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String permissions[], int[] grantResults) {
        if (requestCode == 8954) {
            if (!canProceed()) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) &&
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_AUDIO) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_VIDEO) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES))
                                )
                ) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permissions_setting)
                            .setMessage(getString(R.string.permissions_required_redirect))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        //Open the specific App Info page:
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Opens the app's own details page in system settings;
                                        // devices without that screen fall back to the list of all
                                        // apps.
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        //Open the generic Apps page:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            }).show();


                    return;
                } else {
                    LoginActivity.this.requestPermissions();
                    return;
                }
            }


            if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {

                if (agreementAccepted) {
                    showFacebookPermissionDialog();

                } else {
                    showBasicInfoDialog();
                }

            }
            return;
        }

    }

    /**
     * Checks Google Play services first and stops there when they are unavailable. Otherwise it
     * recreates the progress dialog dropped by onStop and sets the sections: all hidden for an
     * existing, non-forced user; login visible and signup hidden for a forced login; and the
     * referral section shown for new users with a stored referrer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            return;
        }


        if (progressDialog == null) {
            progressDialog = LoginSessionHelper.createProgressDialog("Please wait...", this);
        }


        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null && !forceLogin) {
            loginLayout.setVisibility(View.INVISIBLE);
            signupLayout.setVisibility(View.INVISIBLE);
            referralLayout.setVisibility(View.INVISIBLE);
        } else if (forceLogin) {
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.INVISIBLE);
        }


        String referrer = Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null);
        if (referrer != null) {
            if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                if (referralLayout != null) {
                    referralLayout.setVisibility(View.VISIBLE);
                }

            }
        }


    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }


    /**
     * Shows the choices unless a Facebook login was accepted or forced; onResume runs afterwards
     * and can override this.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!agreementAccepted && !forceLogin) {
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * The dialog is set to null after dismissal so that onResume builds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



}
