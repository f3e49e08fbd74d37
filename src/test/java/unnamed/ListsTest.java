/*
 * Checks the MIDlet's buddy sorting and the merged-contact rules that pick one active buddy per
 * group.
 */
package unnamed;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ListsTest
{
  private static BuddyList bl;

  @BeforeClass
  public static void phone()
  {
    Phone.start(false);
    bl = Phone.midlet.buddyList;
  }

  @Before
  public void empty()
  {
    // Resets the shared lists and both display options before each test, so no test depends on
    // what another left.
    bl.clearBuddies();
    bl.setShowOffline(false);
    bl.setSortByOrder(true);
  }

  private static Buddy add(int id, String alias, int status, boolean unread)
  {
    Buddy b = new Buddy(id);
    b.alias = alias;
    b.status = status;
    b.unread = unread;
    b.group = "B";
    bl.addBuddy(b);
    return b;
  }

  private static String order()
  {
    String s = "";
    for (int i = 0; i < bl.sortedBuddies.size(); i++)
      s += ((Buddy) bl.sortedBuddies.elementAt(i)).alias + " ";
    return s.trim();
  }

  // visible before hidden (even of a group sorted first), online before offline, by status, by name
  @Test
  public void buddyOrder()
  {
    add(1, "al", 4, false).group = "A";
    add(2, "eve", 4, true);
    add(3, "bob", 3, false);
    add(4, "dave", 0, false);
    add(5, "Carol", 0, false);
    // al is hidden (countVisible is 4 of 5), so it stays last though its group "A" sorts first.
    assertEquals("Carol dave bob eve al", order());
    assertEquals(4, bl.countVisible());
    bl.setSortByOrder(false);
    // With order sorting off, "bob" comes before "Carol", so the names compare without case.
    assertEquals("bob Carol dave eve al", order());
  }

  private static Vector ids(int[] a)
  {
    Vector v = new Vector();
    for (int i = 0; i < a.length; i++)
      v.addElement(new Integer(a[i]));
    return v;
  }

  @Test
  public void mergedContacts()
  {
    ContactList cl = Phone.midlet.contactList;
    add(11, "a", 4, false);
    add(12, "b", 0, false);
    Buddy c = add(13, "c", 0, false);
    cl.addGroup(100, ids(new int[] { 11, 12, 13 }));
    assertEquals(12, cl.resolveActiveBuddy(11)); // the first online member
    assertEquals(100, cl.groupIdOf(13));
    cl.setPreferredBuddy(13);
    // The active buddy is worked out again only on refreshGroup, which takes any member's id.
    cl.refreshGroup(11);
    assertEquals(13, cl.resolveActiveBuddy(12)); // pinned and online: kept
    c.status = 4;
    cl.refreshGroup(11);
    assertEquals(12, cl.resolveActiveBuddy(13)); // pinned one went offline
    bl.getBuddy(12).status = 4;
    cl.refreshGroup(11);
    assertEquals(11, cl.resolveActiveBuddy(13)); // none online: the first known
    // Adding group 100 again replaces its members, so 11 resolves to itself.
    cl.addGroup(100, ids(new int[] { 12, 13 }));
    assertEquals(11, cl.resolveActiveBuddy(11)); // dropped from the group
    assertEquals(12, cl.resolveActiveBuddy(13));
    cl.removeGroup(100);
    assertEquals(13, cl.resolveActiveBuddy(13));
    assertFalse(cl.containsBuddy(12));
  }
}
