/*
 * Turns each Account in the given list into a row showing its bare JID and a status string. A
 * recycled row is reused when Android offers one, and statusText maps the account's state to a
 * string resource id.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import eu.pelnemex.conversations.R;
import xmpp.Account;

/** Rows of accounts, each with its bare JID and its state. Shows the caller's list as is. */
public class AccountAdapter extends ArrayAdapter<Account> {

    public AccountAdapter(Context context, List<Account> accounts) {
        super(context, 0, accounts);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when no recycled one is offered. A reused row has both texts
        // overwritten below, so nothing from the previous account is left.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.account_row, parent, false);
        }
        Account account = getItem(position);
        ((TextView) view.findViewById(R.id.account_jid)).setText(account.getJid().toBareJid().toString());
        ((TextView) view.findViewById(R.id.account_status)).setText(statusText(account.getStatus()));
        return view;
    }

    private static int statusText(Account.State state) {
        switch (state) {
            case DISABLED:
                return R.string.account_status_disabled;
            case CONNECTING:
                return R.string.account_status_connecting;
            case ONLINE:
                return R.string.account_status_online;
            case UNAUTHORIZED:
                return R.string.account_status_unauthorized;
            case SERVER_NOT_FOUND:
                return R.string.account_status_server_not_found;
            default:
                // Any state not listed above reads as offline.
                return R.string.account_status_offline;
        }
    }
}
