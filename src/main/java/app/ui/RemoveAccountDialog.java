/*
 * Shows a confirmation dialog that disables an enabled account owner or deletes a disabled one
 * through XmppConnectionService. The title, message and positive button are chosen from the
 * enabled flag and from whether the jid names a domain, which gives four text variants; Cancel
 * only closes the dialog.
 */
package app.ui;

import xmpp.AccountOwner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import eu.pelnemex.conversations.services.XmppConnectionService;

public final class RemoveAccountDialog {

    public static void show(
            final Context mContext, final XmppConnectionService xmppConnectionService, final AccountOwner accountOwner) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Captured when the dialog is built; the click handler acts on this value, not on the
        // account's state at the moment of the tap.
        final boolean isEnabled = accountOwner.isEnabled();
        builder.setNegativeButton(R.string.cancel, null);

        // True when the jid is itself a domain jid or the account lists the jid's domainpart; the
        // message then names that domain instead of the bare jid.
        boolean hasDomain = accountOwner.getJid().isDomainJid()
                || accountOwner.getAccount().containsDomain(accountOwner.getJid().getDomainpart());
        builder.setTitle(isEnabled ?
                (hasDomain ? R.string.account_disable_domain_title : R.string.account_disable_title)
                : (hasDomain ? R.string.account_delete_domain_title : R.string.account_delete_title));
        builder.setMessage(mContext.getResources().getString(isEnabled ?
                (hasDomain ? R.string.account_disable_domain_message : R.string.account_disable_message)
                : (hasDomain ? R.string.account_delete_domain_message : R.string.account_delete_message),
                hasDomain ? accountOwner.getJid().getDomainpart() : accountOwner.getJid().toBareJid()));
        builder.setPositiveButton(isEnabled ? R.string.disable : R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Enabled owners are only disabled here; deletion happens only for an
                        // owner that is already disabled.
                        if (isEnabled) {
                            xmppConnectionService.disableAccountOwner(accountOwner);
                        } else {
                            xmppConnectionService.deleteAccountOwner(accountOwner);
                        }
                    }
                });
        builder.create().show();
    }

}
