/*
 * Plays the phone's alert sound for a chat message: alert(0) on a received one, alert(1) on a sent
 * one.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class Notifier
{
  private static Notifier instance = null;

  public static Notifier getInstance()
  {
    if (instance == null)
      instance = new Notifier();
    return instance;
  }

  public final void alert(int kind)
  {
    AlertType type = (kind == 0) ? AlertType.ALARM : AlertType.CONFIRMATION;
    type.playSound(MainCanvas.movaChat.getDisplay());
  }
}
