package org.bradarex.apprtc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** The call's controls panel; it shows the running call time. */
public class CallFragment extends Fragment {
    private TextView callTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callTime = new TextView(inflater.getContext());
        return callTime;
    }

    void setCallTime(String time) {
        if (callTime != null) callTime.setText(time);
    }
}
