package unnamed;

import java.util.Vector;

/**
 * Holds a text, a sender name and id, an alert flag and a Vector of items; rowCount starts at -1.
 */
public final class ContactGroup {
  public String text;
  public String sender;
  public int senderId;
  public int rowCount = -1;
  public boolean alert = false;
  public Vector items;

  public ContactGroup(int senderId, String text, String sender) {
    this.text = text;
    this.senderId = senderId;
    this.sender = sender; 
  }
}
