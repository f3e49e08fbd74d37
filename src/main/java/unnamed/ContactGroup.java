package unnamed;

import java.util.Date;
import java.util.Vector;

public final class ContactGroup {
  public String title;
  public String url;
  public int index;
  public int order = -1;
  public boolean expanded = false;
  public Vector items;
  private Date lastUpdated;

  public ContactGroup(int index, String title, String url) {
    lastUpdated = new Date();
    lastUpdated.getTime();
    lastUpdated = null;

    this.title = title;
    this.index = index;
    this.url = url; 
  }
}
