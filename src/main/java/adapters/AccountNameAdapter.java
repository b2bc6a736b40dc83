/*
 * Backs an auto-complete field with JIDs. The filter walks the private copy of names, keeps those
 * whose local or domain part begins with the typed text, and swaps the adapter's shown items for
 * the result. Two separate copies are made, so clearing the shown list never touches the full list
 * the filter searches.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggests known JIDs for an AutoCompleteTextView. A JID is offered when its local part or its
 * domain part starts with the typed text, ignoring case. The list is copied when the adapter is built.
 */
public class AccountNameAdapter extends ArrayAdapter<String> {
    private final List<String> names;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Null input acts like an empty needle, which every name starts with, so all names are
            // offered.
            final String needle = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
            final List<String> found = new ArrayList<>();
            for (String name : names) {
                final String lower = name.toLowerCase(Locale.US);
                final int at = lower.indexOf('@');
                // Example: for ab@cd, typing "A" matches the local part and "c" matches the
                // domain, while "b" matches neither. A name without @ is only tested at its start.
                if (lower.startsWith(needle) || (at >= 0 && lower.startsWith(needle, at + 1))) {
                    found.add(name);
                }
            }
            final FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This stops clear and addAll from each notifying. The single notifyDataSetChanged at
            // the end redraws once and turns notifying back on.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public AccountNameAdapter(Context context, int resource, List<String> names) {
        super(context, resource, new ArrayList<>(names));
        this.names = new ArrayList<>(names);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
