/*
 * Handles the reply to the second IQ sent by UploadRequestCallback, using that object's service,
 * request and callback. On RESULT, the request's value is applied to the account and onResult is
 * called; any other reply type reports request_uploaded_slot_failed.
 */
package eu.pelnemex.conversations.services;

import xmpp.Account;

import listeners.IqResponseListener;

import stanzas.IqPacket;

import eu.pelnemex.conversations.R;

class UploadResultCallback implements IqResponseListener {

    final UploadRequestCallback uploadCallback;

    UploadResultCallback(UploadRequestCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void onIqResponse(Account account, IqPacket packet) {
        if (packet.getType() == IqPacket.Type.RESULT) {
            // The account is saved and the listener notified only when updateValue returns true,
            // while onResult is called either way.
            if (account.updateValue(uploadCallback.request.getValue())) {
                this.uploadCallback.service.getDatabaseBackend().updateAccount(account);
                this.uploadCallback.service.accountListener.onAccountUpdated(account);
            }
            this.uploadCallback.callback.onResult(uploadCallback.request);
        } else {
            this.uploadCallback.callback.onStatus(R.string.request_uploaded_slot_failed, uploadCallback.request);
        }
    }
}
