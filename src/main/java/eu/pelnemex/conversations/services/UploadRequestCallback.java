/*
 * Handles the reply to the first IQ of a two-step exchange for an UploadRequest. A RESULT reply
 * sends a second request built from the same UploadRequest, whose reply goes to
 * UploadResultCallback. Any other reply type reports request_uploaded_slot_failed to the
 * ResultCallback.
 */
package eu.pelnemex.conversations.services;

import xmpp.Account;

import app.ui.ResultCallback;

import listeners.IqResponseListener;

import stanzas.IqPacket;

import upload.UploadRequest;

import eu.pelnemex.conversations.R;

class UploadRequestCallback implements IqResponseListener {

    final app.ui.ResultCallback callback;
    final XmppConnectionService service;
    final UploadRequest request;

    UploadRequestCallback(XmppConnectionService service, UploadRequest request, ResultCallback callback) {
        this.service = service;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onIqResponse(Account account, IqPacket packet) {
        if (packet.getType() == IqPacket.Type.RESULT) {
            // UploadResultCallback reaches the service, request and callback through this object,
            // so the three stay shared across both steps.
            IqPacket result = this.service.getIqGenerator().generateRequest(request);
            this.service.sendIqPacket(account, result, new UploadResultCallback(this));
        } else {
            this.callback.onStatus(R.string.request_uploaded_slot_failed, request);
        }
    }
}
