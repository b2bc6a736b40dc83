/*
 * Callback for account connection-state changes, passing the account and its new state together in
 * an immutable Status pair.
 */
package xmpp;

/** Told when an account's connection state changes. */
public interface AccountStatusListener {
    final class Status {
        public final Account account;
        public final Account.State state;

        public Status(Account account, Account.State state) {
            this.account = account;
            this.state = state;
        }
    }

    void onAccountStatusChanged(Status status);
}
