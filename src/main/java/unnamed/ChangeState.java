/*
 * The shared state of one merged contact in ContactList: groupId, the member buddy ids, the
 * active member shown and whether that member was pinned.
 */
package unnamed;

import java.util.Vector;

public final class ChangeState
{
  public int groupId;
  public Vector memberIds;
  public int activeId;
  public boolean pinned;
}
