/*
 * One buddy: an id on one IM service (serviceId), shown in the buddy list under its alias and in its
 * group. status is the client code of AppController.mapStatus: 0 online, 1 away,
 * 2 idle, 3 busy, 4 offline.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Buddy
{
  private static final String[] STATUS_TEXTS = { "Online", "Away", "Idle", "Busy", "Offline" };

  public int contactId;
  public int serviceId;
  public String alias = "";
  public String userId = "";
  public String group = "";
  public int status = 4;
  public String statusText;
  public String note;
  public boolean blocked;
  public boolean unread;
  public String email;
  public String lastName;
  public String firstName;
  public String phone;
  public String mobile;
  public String website;
  public Image icon;
  public String extraInfo;
  public int pendingCount;
  public int unreadCount;

  public Buddy(int contactId)
  {
    this.contactId = contactId;
  }

  public final boolean isOnline()
  {
    return status != 4;
  }

  // offline buddies show only when the list shows them, or while they have unread messages
  public final boolean isVisibleIn(MainCanvas client)
  {
    return isOnline() || unread || MainCanvas.movaChat.buddyList.showOffline;
  }

  public final String getStatusText()
  {
    if ((status < 0) || (status >= STATUS_TEXTS.length))
      return Localizer.localize("Unknown");
    return Localizer.localize(STATUS_TEXTS[status]);
  }

  public final Image getStatusIcon(MainCanvas client)
  {
    if (icon != null)
      return icon;
    return client.getIcon(1 + status);
  }
}
