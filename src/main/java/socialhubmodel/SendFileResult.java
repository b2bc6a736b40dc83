/*
 * The reply to sending a file, carrying only the inherited status field.
 */
package socialhubmodel;

public class SendFileResult extends StatusResult {
}
