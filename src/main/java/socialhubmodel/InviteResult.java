/*
 * Reply to an invitation, with only the fields it inherits.
 */
package socialhubmodel;

public class InviteResult extends StatusResult {
}
