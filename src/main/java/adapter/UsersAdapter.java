package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import xmpp.Contact;
import xmpp.ListEntry;

/**
 * The cells of FirebaseGridActivity's users grid: picture, name and label of a user, with an invite
 * button. A tap on the cell opens the user's profile, which then pages over the grid's users.
 */
public class UsersAdapter extends ArrayAdapter<ListEntry> {
    private final FirebaseGridActivity activity;

    public UsersAdapter(FirebaseGridActivity activity, List<ListEntry> users) {
        super(activity, 0, users);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.users_grid_item, parent, false);
        }
        final Contact contact = (Contact) getItem(position);
        ((TextView) view.findViewById(R.id.user_name)).setText(contact.getDisplayName());
        ((TextView) view.findViewById(R.id.user_label)).setText(contact.getLabel());
        MyProfileDetailsActivity.loadProfilePicture(activity, contact, activity.dpToPx(100),
                (ImageView) view.findViewById(R.id.user_picture));
        // The grid labels a user "Sent" once a request to them is stored, so the button goes.
        View invite = view.findViewById(R.id.user_invite);
        invite.setVisibility("Sent".equals(contact.getLabel()) ? View.GONE : View.VISIBLE);
        invite.setOnClickListener(v -> activity.sendInviteRequest(contact, position));
        view.setOnClickListener(v -> MyProfileDetailsActivity.openFromGrid(activity, position));
        return view;
    }
}
