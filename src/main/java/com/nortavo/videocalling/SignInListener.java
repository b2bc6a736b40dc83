/*
 * Handles the end of a Firebase sign-in started by LoginActivity: on success it fetches the user's
 * ID token, saves the uid, and passes the token, expiry and provider to CallService before calling
 * registerUser, while any failure calls showNetworkError.
 */
package com.nortavo.videocalling;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import util.LoginSessionHelper;

import org.bradarex.apprtc.CallService;

class SignInListener implements OnCompleteListener<AuthResult> {

    final LoginActivity activity;
    SignInListener(LoginActivity activity){
        this.activity = activity;
    }
    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        if(task.isSuccessful() && task.getResult().getUser() != null){
            // getIdToken(false) reuses a cached token unless it has expired.
            task.getResult().getUser().getIdToken(false).addOnCompleteListener(tokenTask -> {
                if(tokenTask.isSuccessful()){
                    LoginSessionHelper.saveUserUid(task.getResult().getUser().getUid(), activity);
                    LoginSessionHelper.onUserSignedIn(activity.getApplicationContext());
                    // The expiry arrives in seconds and is passed on in milliseconds, e.g. 3600
                    // becomes 3600000.
                    CallService.getDefaultInstance().setFirebaseToken(tokenTask.getResult().getToken(),
                            tokenTask.getResult().getExpirationTimestamp() * 1000,
                            tokenTask.getResult().getSignInProvider(),
                            activity);


                    activity.registerUser();
                }else{
                    activity.showNetworkError();
                }

            });
        }else{
            activity.showNetworkError();
        }
    }
}
