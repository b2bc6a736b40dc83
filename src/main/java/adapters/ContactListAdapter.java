/*
 * Builds each row of the users list from a Contact: its display name, its label text, and a
 * profile picture of 48dp loaded into the row's image view through MyProfileDetailsActivity.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.FirebaseContactSearchableListItemActivity;
import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import xmpp.Contact;
import xmpp.ListEntry;

/**
 * Rows of the Firebase users list: picture, name and label (country or location) of a user. Taps
 * are the list's own item clicks (a friend request in FirebaseContactActivity).
 */
public class ContactListAdapter extends ArrayAdapter<ListEntry> {
    private final FirebaseContactSearchableListItemActivity activity;

    public ContactListAdapter(FirebaseContactSearchableListItemActivity activity, List<ListEntry> users) {
        super(activity, 0, users);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.contact_list_row, parent, false);
        }
        // Every entry must be a Contact; any other ListEntry fails this cast.
        Contact contact = (Contact) getItem(position);
        ((TextView) view.findViewById(R.id.contact_row_name)).setText(contact.getDisplayName());
        ((TextView) view.findViewById(R.id.contact_row_label)).setText(contact.getLabel());
        // The 48dp size is converted to pixels by the activity before the picture is requested.
        MyProfileDetailsActivity.loadProfilePicture(activity, contact, activity.dpToPx(48),
                (ImageView) view.findViewById(R.id.contact_row_picture));
        return view;
    }
}
