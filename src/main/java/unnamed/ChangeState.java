/*
 * The shared state of one merged contact in ContactList: count is the group id, items the member
 * buddy ids, index the member shown and dirty whether that member was pinned.
 */
package unnamed;

import java.util.Vector;

public final class ChangeState
{
  public int count;
  public Vector items;
  public int index;
  public boolean dirty;
}
