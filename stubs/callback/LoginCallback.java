package callback;

import com.facebook.FacebookException;

/** Stand-in for the Facebook SDK's FacebookCallback (under this renamed package). */
public interface LoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
