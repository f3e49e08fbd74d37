/*
 * One row of the buddy list panel: a buddy, a group header with its member count, or a group chat.
 * The setters switch an entry's kind and always clear wrappedLabel, the alias truncated for
 * drawing.
 */
package unnamed;

public final class ListEntry {
  public Buddy buddy;
  public boolean isHeader = false;
  public boolean isChat = false;
  public String label = "";
  public String wrappedLabel = null;
  public int groupCount = 0; // buddy count in this group
  public int chatId = 0;
  public int serviceId = 0;

  public final void setBuddy(Buddy b) {
    buddy = b;
    isHeader = false;
    isChat = false;
    label = b.alias;
    wrappedLabel = null;
  }

  public final void setGroupLabel(String s) {
    buddy = null;
    isHeader = true;
    isChat = false;
    groupCount = 0;
    label = s;
    wrappedLabel = null;
  }

  public final void setChat(int chatId, int serviceId) {
    buddy = null;
    isHeader = false;
    isChat = true;
    label = Localizer.localize("Group Chat");
    wrappedLabel = null;
    this.chatId = chatId;
    this.serviceId = serviceId;
  }
}
