/*
 * Sends one SMS to address with body as its text, on its own thread. It reports success or failure
 * to AppController under the "sms" key. Set address and body before start().
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SenderThread extends Thread
{
  public String address;
  public String body;
  public final void run()
  {
    MessageConnection c = null;
    try
    {
      c = (MessageConnection) Connector.open("sms://" + address);
      TextMessage t = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
      t.setPayloadText(body);
      c.send(t);
      AppController.getInstance().handleOk("sms", -1, "sms");
    }
    catch (Exception ex)
    {
      AppController.getInstance().handleError("sms", Localizer.localize("Failed to send the SMS message."), null);
    }
    finally
    {
      try
      {
        if (c != null)
          c.close();
      }
      catch (Exception ex)
      {
      }
    }
  }
}
