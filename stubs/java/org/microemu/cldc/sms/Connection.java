/*
 * Stand-in for the phone's SMS: MicroEmulator opens "sms://number" through this class. Sending
 * records the number and the text: printed, and appended to the file that the system property
 * movachat.sms.log names (a line "number<TAB>text", the text's line breaks as \n).
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
  private String address;

  public javax.microedition.io.Connection open(String name) throws IOException
  {
    Connection c = new Connection();
    c.address = name.substring(name.indexOf("://") + 3);
    if (c.address.length() == 0)
      throw new IllegalArgumentException("No number in " + name);
    return c;
  }

  public Message newMessage(String type)
  {
    if (!TEXT_MESSAGE.equals(type))
      throw new IllegalArgumentException("Not a message type: " + type);
    return new Text(address);
  }

  /**
   * Unlike a phone's MessageConnection, nothing is handed to an SMS service here; a send that
   * returns has only been printed, and logged when the property is set.
   */
  public void send(Message message) throws IOException
  {
    if (address == null)
      throw new IOException("Connection closed");
    String text = ((TextMessage) message).getPayloadText();
    if (text == null)
      throw new NullPointerException("No text");
    System.out.println("SMS to " + message.getAddress() + ": " + text);
    String log = System.getProperty("movachat.sms.log");
    if (log != null)
    {
      FileWriter w = new FileWriter(log, true);
      try
      {
        w.write(message.getAddress() + "\t" + text.replace("\n", "\\n") + "\n");
      }
      finally
      {
        w.close();
      }
    }
  }

  public void close()
  {
    address = null;
  }

  private static final class Text implements TextMessage
  {
    private final String address;
    private String text;

    Text(String address)
    {
      this.address = address;
    }

    public String getAddress()
    {
      return address;
    }

    public void setPayloadText(String text)
    {
      this.text = text;
    }

    public String getPayloadText()
    {
      return text;
    }
  }
}
