/*
 * Defines one outgoing send operation that may fail with CallStateException; WorkingMessage
 * creates one for each message it sends.
 */
package valnorel;

public interface MessageSender
{
   public void send() throws CallStateException;
}
