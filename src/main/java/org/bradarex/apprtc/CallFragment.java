/*
 * Builds the call screen's control panel from the hosting activity's intent. onCreateView reads
 * the remote user's name, location and picture once and wires the disconnect button to the host's
 * hangUp. It keeps the time view so that setCallTime can later write the running call time into
 * it.
 */
package org.bradarex.apprtc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The call's controls panel: the remote's name, place and picture (a drawable name, as CallEndAlert
 * reads it), the running call time and hang-up.
 */
public class CallFragment extends Fragment {
    private TextView callTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        // The picture extra names a drawable: "avatar3" becomes "drawable/avatar3", looked up in
        // this app's package, and getIdentifier returns 0 when no drawable has that name.
        Intent call = requireActivity().getIntent();
        ((TextView) view.findViewById(R.id.contact_name_call)).setText(call.getStringExtra("com.tinybyte.tartc.USER_NAME"));
        ((TextView) view.findViewById(R.id.contact_location_call)).setText(call.getStringExtra("com.tinybyte.tartc.USER_LOCATION"));
        ((ImageView) view.findViewById(R.id.contact_picture_call)).setImageResource(getResources().getIdentifier(
                "drawable/" + call.getStringExtra("com.tinybyte.tartc.USER_PICTURE"), null, requireContext().getPackageName()));
        callTime = view.findViewById(R.id.call_time);
        // The cast requires the host activity to be a CallActivity.
        view.findViewById(R.id.button_call_disconnect).setOnClickListener(v -> ((CallActivity) requireActivity()).hangUp());
        return view;
    }

    /**
     * Does nothing until onCreateView has stored the view, so a time pushed before then is lost.
     */
    void setCallTime(String time) {
        if (callTime != null) callTime.setText(time);
    }
}
