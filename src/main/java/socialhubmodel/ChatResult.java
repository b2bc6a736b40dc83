/*
 * Reply to a chat request, with nothing beyond what it inherits.
 */
package socialhubmodel;

public class ChatResult extends StatusResult {
}
