package adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.XmppActivity;
import xmpp.Contact;
import xmpp.Group;
import xmpp.ListEntry;

/**
 * Rows of contacts and conferences: avatar, name, a detail line and the entry's groups as tags.
 * The list passed in is shown as is, so callers change it and call notifyDataSetChanged.
 */
public class ListEntryAdapter extends ArrayAdapter<ListEntry> {

    /** Told the name of a tag tapped in a row. */
    public interface SearchListener {
        void onSearchSelected(String search);
    }

    private final XmppActivity activity;
    /** Friend-request rows: the first group is the request status and is shown as the detail line. */
    private final boolean requests;
    private SearchListener searchListener;

    public ListEntryAdapter(XmppActivity activity, List<ListEntry> entries) {
        this(activity, entries, false);
    }

    public ListEntryAdapter(XmppActivity activity, List<ListEntry> entries, boolean requests) {
        super(activity, 0, entries);
        this.activity = activity;
        this.requests = requests;
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_entry_row, parent, false);
        }
        final ListEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.entry_name)).setText(entry.getDisplayName());
        TextView detail = (TextView) view.findViewById(R.id.entry_detail);
        LinearLayout tags = (LinearLayout) view.findViewById(R.id.entry_tags);
        tags.removeAllViews();
        List<Group> groups = entry.getGroups();
        if (requests && !groups.isEmpty()) {
            detail.setText(groups.get(0).getName());
            detail.setTextColor(groups.get(0).getColor());
        } else {
            String label = entry instanceof Contact ? ((Contact) entry).getLabel() : null;
            detail.setText(label != null ? label : String.valueOf(entry.getJid()));
            detail.setTextColor(activity.getSecondaryTextColor());
            for (final Group group : groups) {
                TextView tag = new TextView(activity);
                tag.setText(group.getName());
                tag.setTextColor(Color.WHITE);
                tag.setBackgroundColor(group.getColor());
                tag.setPadding(activity.dpToPx(4), 0, activity.dpToPx(4), 0);
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (searchListener != null) {
                            searchListener.onSearchSelected(group.getName());
                        }
                    }
                });
                tags.addView(tag);
            }
        }
        tags.setVisibility(tags.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        ImageView avatar = (ImageView) view.findViewById(R.id.entry_avatar);
        // Contact pictures are loaded straight into the view; other entries get a drawn bitmap.
        Bitmap bitmap = activity.getAvatarLoader().loadAvatar(entry, activity.dpToPx(48), avatar);
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        }
        return view;
    }
}
