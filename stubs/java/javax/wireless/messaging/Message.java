/*
 * Stand-in for the phone's SMS API (JSR 120), which no registry serves: only what SenderThread
 * uses. Each message names the number it goes to.
 */
package javax.wireless.messaging;

public interface Message
{
  String getAddress();
}
