/*
 * Links the buddy ids of one merged contact through a shared ChangeState, which holds the group
 * id, the member ids and the member currently shown. Both tables point at the same ChangeState
 * object, so a change to activeId made through one lookup is seen through the other.
 * addGroup replaces any earlier group with the same id, picks an active member and clears every
 * other member's unread flag in the buddy list. setPreferredBuddy pins a member, and refreshGroup redoes
 * the choice unless the pinned member is still online.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactList {
  private MainCanvas app;
  // hashtable that links group ids to their group entry
  private Hashtable groupsById = new Hashtable();

  // hashtable that links buddy entries to group entry (id->group entry)
  private Hashtable buddyToGroup = new Hashtable();

  public ContactList(MainCanvas mc) {
    app = mc;
  }

  // return active id of the group that this buddy is part of
  public final int resolveActiveBuddy(int id) {
    ChangeState cs = (ChangeState)buddyToGroup.get(new Integer(id));
    if (cs == null) {
      // An id that is in no group resolves to itself.
      return id;
    }
    return cs.activeId;
  }

  // return group id for given contact id
  public final int groupIdOf(int id) {
    ChangeState cs = (ChangeState)buddyToGroup.get(new Integer(id));
    if (cs == null)
      return -1;
    // Returns -1 for ungrouped ids, which containsBuddy relies on.
    return cs.groupId;
  }

  // check if contact is in group
  public final boolean containsBuddy(int id) {
    return groupIdOf(id) != -1 ? true: false;
  }
  
  // retrieve buddy ids by referencing to any of its identities
  public final Enumeration buddyIdsOf(int id) {
    ChangeState s = (ChangeState)buddyToGroup.get(new Integer(id));
    if (s == null)
      return null;
    // Returns null, not an empty enumeration, for ungrouped ids.
    return s.memberIds.elements();
  }

  // unlink this group from registry and clear links
  public final void removeGroup(int id) {
    Integer oid = new Integer(id);
    ChangeState s = (ChangeState)groupsById.get(oid);
    if (s == null)
      return;

    // for each buddy, remove link
    Enumeration e = s.memberIds.elements();
    while (e.hasMoreElements()) {
      int buddyId = ((Integer)e.nextElement()).intValue();
      buddyToGroup.remove(new Integer(buddyId));
    }

    groupsById.remove(oid); // delete link

    // update buddy list
    BuddyList bl = MainCanvas.movaChat.buddyList;
    bl.refresh();
  }

  public final void addGroup(int id, Vector items) {
    // Removing first clears the links of the previous member set, so ids dropped from the group go
    // back to resolving to themselves.
    removeGroup(id);

    // choose any available or offline if none
    ChangeState cs = new ChangeState();
    cs.groupId = id;
    cs.memberIds = items;
    chooseActive(cs);

    // link all buddies to same state
    groupsById.put(new Integer(id), cs);

    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      int buddyId = ((Integer)e.nextElement()).intValue();
      buddyToGroup.put(new Integer(buddyId), cs);
    }

    // update buddy list
    BuddyList bl = MainCanvas.movaChat.buddyList;
    bl.refresh();
  }

  // change preferred buddy state (hide all other identities)
  public final void setPreferredBuddy(int id) {
    ChangeState cs = (ChangeState)buddyToGroup.get(new Integer(id));
    if (cs == null)
      return; // buddy not in list

    cs.activeId = id;
    cs.pinned = true;
    applyBuddyStates(cs);
    BuddyList bl = MainCanvas.movaChat.buddyList;
    bl.refresh();
  }

  public final void refreshGroup(int id) {
    ChangeState cs = (ChangeState)buddyToGroup.get(new Integer(id));
    if (cs == null)
      return;
    chooseActive(cs);
  }

  // make new buddy active based on previous selection, or show first online one
  // in buddy list
  private void chooseActive(ChangeState cs) {
    BuddyList bl = MainCanvas.movaChat.buddyList;
    Buddy b = null;

    // A pinned member that is still online is kept. Otherwise the pin is dropped and the choice is
    // made again.
    if (cs.pinned && (b = bl.getBuddy(cs.activeId)) != null && b.isOnline()) {
      return; // keep current selection
    }
    cs.pinned = false;
    
    cs.activeId = 0; // none chosen yet
    
    // pick the first online identity, else the first known one
    Enumeration e2 = cs.memberIds.elements();
    while (e2.hasMoreElements()) {
      int key = ((Integer)e2.nextElement()).intValue();
      if ((b = bl.getBuddy(key)) == null) {
        continue;
      }
      if (b.isOnline()) {
        cs.activeId = key;
        break;
      } else if (cs.activeId == 0) {
        cs.activeId = key;
      }
    }
    applyBuddyStates(cs);
  }

  // clear the unread flag of all identities except the active one
  private void applyBuddyStates(ChangeState cs) {
    BuddyList bl = MainCanvas.movaChat.buddyList;
    bl.setUpdatesEnabled(false);
    Enumeration e = cs.memberIds.elements();
    while (e.hasMoreElements()) {
      int key = ((Integer)e.nextElement()).intValue();
      if (key == cs.activeId)continue;
      bl.setBuddyUnread(key, false);
    }
    bl.setUpdatesEnabled(true);
  }
}
