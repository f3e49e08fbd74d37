package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.menu;

// The MIDlet logged in as alice1 (MSN alice@x.com, Yahoo alice_y) against
// the server stand-in; bob (MSN bob@x.com "Bob", Yahoo bob_y "Bobby", mobile 5550001) and dave (MSN
// "Dave") are the other people (Peers), anne@x.com ("Anne") never comes online
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyJobsTest
{
  static Peer bob, dave; // kept: a dropped Socket closes as it is collected
  static int bobMsn, aliceOnMsn; // bob's MSN service id, his buddy id of alice there
  static Vector urls = new Vector(); // what the MIDlet asked the phone to open (platformRequest)

  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startServer(new String[0]);
    Peer alice = user("alice1");
    dave = user("david1");
    bob = user("bobby1");
    int msn = service(alice, "MSN", "alice@x.com"), yahoo = service(alice, "Yahoo", "alice_y");
    bobMsn = service(bob, "MSN", "bob@x.com");
    service(bob, "Yahoo", "bob_y");
    service(dave, "MSN", "dave@x.com");
    aliceOnMsn = befriend(alice, msn, "bob@x.com", "Bob", bob, null);
    befriend(alice, yahoo, "bob_y", "Bobby", bob, "5550001");
    befriend(alice, msn, "dave@x.com", "Dave", dave, null);
    alice.send(Peer.packet("add-buddy", msn, new String[] { "name", "anne@x.com", "alias", "Anne", "group", "" }));
    read(alice, "ok");
    alice.close();
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));

    Phone.start(true);
    Phone.await(() -> Phone.current() == Phone.midlet.forms.getWelcomeForm()); // the first run
    Phone.show(Phone.midlet.forms.getLoginForm());
    Phone.fill("Login", "alice1");
    Phone.fill("Password", "secret1");
    Phone.fire("Login");
    Phone.await(() -> Phone.canvas.screenState == 2 && buddy("Dave") != null && buddy("Dave").isOnline()
        && buddy("Bobby") != null && buddy("Bobby").isOnline());
  }

  // a second client on the server stand-in, registered as this login
  static Peer user(String login) throws Exception
  {
    Peer p = Peer.connect();
    p.send(Peer.packet("register", -1, new String[] { "email", login + "@mail.example", "mobile", "5550000", "password", "secret1", "login", login }));
    read(p, "ok");
    return p;
  }

  // adds and connects an IM service: its id
  static int service(Peer p, String type, String name) throws Exception
  {
    p.send(Peer.packet("add-service", -1, new String[] { "type", type, "name", name, "password", "netpass" }));
    int id = read(p, "ok").getInt("number");
    p.send(Peer.packet("connect-service", id, new String[0]));
    read(p, "service-connected");
    return id;
  }

  // a adds name on its service, b (who is name) accepts; the mobile number goes into a's buddy; b's buddy id of a
  static int befriend(Peer a, int service, String name, String alias, Peer b, String mobile) throws Exception
  {
    a.send(Peer.packet("add-buddy", service, new String[] { "name", name, "alias", alias, "group", "" }));
    int mine = read(a, "buddy").getInt("buddy");
    if (mobile != null)
      a.send(Peer.packet("edit-buddy", service, new String[] { "buddy", "" + mine, "email", mobile }));
    String r = read(b, "auth-request").getString("request");
    b.send(Peer.packet("auth-accept", -1, new String[] { "request", r, "text", "" }));
    return read(b, "buddy").getInt("buddy");
  }

  static PropertyStore read(Peer p, String type) throws Exception
  {
    return p.read(type);
  }

  static Buddy buddy(String alias)
  {
    Vector v = Phone.midlet.buddyList.sortedBuddies;
    for (int i = 0; i < v.size(); i++)
      if (alias.equals(((Buddy) v.elementAt(i)).alias))
        return (Buddy) v.elementAt(i);
    return null;
  }

  private static Object[] entries()
  {
    return ((Vector) Phone.field(Phone.canvas.contactsScreen, "entries")).toArray();
  }

  // the buddy list rows: "group(count)" for a header, the alias for a buddy
  static String rows()
  {
    String s = "";
    Object[] e = entries();
    for (int i = 0; i < e.length; i++)
    {
      ListEntry le = (ListEntry) e[i];
      s += " " + le.label + (le.isHeader ? "(" + le.groupCount + ")" : "");
    }
    return s.trim();
  }

  static void expectRows(String expected)
  {
    Phone.waitUntil(() -> expected.equals(rows()), 5000);
    assertEquals(expected, rows());
  }

  // Hide on this group's header, then Show: the rows after each
  static void hideAndShow(String header, String hidden, String shown)
  {
    select(header);
    Phone.press(37); // Hide
    expectRows(hidden);
    Phone.press(37); // Show
    expectRows(shown);
  }

  // moves the selection with the up/down keys to the row with this label
  static void select(String label)
  {
    Phone.await(() -> Phone.midlet.mainVisible() && Phone.canvas.screenState == 2 && Phone.canvas.screenId == 2);
    Object[] e = entries();
    int target = 0;
    while (target < e.length && !label.equals(((ListEntry) e[target]).label))
      target++;
    assertTrue("no row " + label, target < e.length);
    int cur = ((Integer) Phone.field(Phone.canvas.contactsScreen, "selectedIndex")).intValue();
    for (; cur < target; cur++)
      Phone.press(34);
    for (; cur > target; cur--)
      Phone.press(33);
  }

  static Form form(String title)
  {
    Phone.await(() -> Phone.current() != null && title.equals(Phone.current().getTitle()));
    return (Form) Phone.current();
  }

  @Before
  public void home()
  {
    back();
  }

  // back to the buddy list, whatever an earlier test left showing
  static void back()
  {
    if (!Phone.midlet.mainVisible())
      Phone.fire("Cancel");
    for (int key = 38; Phone.canvas.screenState == 3 && key <= 43; key += 5)
      Phone.press(key); // a dialog: No, else Yes
    if (Phone.canvas.screenState == 2 && Phone.canvas.screenId != 2)
      Phone.press(38);
  }

  @Test
  public void t01_buddyList() throws Exception
  {
    expectRows("MSN(2) Bob Dave Yahoo(1) Bobby"); // Anne is offline: hidden
    select("Bob");
    Phone.waitUntil(() -> false, 300); // painted with the menu of a buddy row
    Phone.press(33); // up to the header and at once the options menu: the header's menu
    Phone.press(38);
    assertEquals(4, Phone.canvas.screenState);
    Phone.press(37); // Back
    // a buddy the server sends without a group goes under Ungrouped, which hides and shows too
    NetworkController nc = (NetworkController) Phone.field(AppController.getInstance(), "network");
    nc.handlePacket(Peer.packet("buddy", buddy("Bob").serviceId, new String[] { "buddy", "9999", "name", "gus@x.com", "alias", "Gus", "status", "2", "group", "" }));
    expectRows("MSN(2) Bob Dave Yahoo(1) Bobby Ungrouped(1) Gus");
    hideAndShow("Ungrouped", "MSN(2) Bob Dave Yahoo(1) Bobby Ungrouped(1)", "MSN(2) Bob Dave Yahoo(1) Bobby Ungrouped(1) Gus");
    nc.handlePacket(Peer.packet("buddy-removed", -1, new String[] { "buddy", "9999" }));
    expectRows("MSN(2) Bob Dave Yahoo(1) Bobby");
    hideAndShow("MSN", "MSN(2) Yahoo(1) Bobby", "MSN(2) Bob Dave Yahoo(1) Bobby");

    bob.send(Peer.packet("set-status", -1, new String[] { "status", "away", "message", "brb" }));
    expectRows("MSN(2) Dave Bob Yahoo(1) Bobby"); // sorted by status
    assertEquals("Away", buddy("Bob").getStatusText());
    assertEquals("brb", buddy("Bob").note);

    menu("Settings");
    form("Settings");
    ChoiceGroup options = Phone.midlet.forms.getBuddyListOptions();
    options.setSelectedIndex(0, true); // Show Offline Buddies
    options.setSelectedIndex(1, false); // Sort By Status
    options.setSelectedIndex(3, true); // Show Buddy Icons
    Phone.fire("Ok");
    expectRows("MSN(3) Bob Dave Anne Yahoo(1) Bobby"); // by name, online first

    Phone.await(() -> Boolean.TRUE.equals(Phone.field(AppController.getInstance(), "buddyIconsOn"))); // asked for
    setIcon(16);
    Phone.await(() -> buddy("Bob").icon != null && buddy("Bobby").icon != null);
    assertEquals(16, buddy("Bob").icon.getWidth());

    menu("Settings");
    form("Settings");
    options.setSelectedIndex(3, false);
    Phone.fire("Ok");
    Phone.await(() -> Boolean.FALSE.equals(Phone.field(AppController.getInstance(), "buddyIconsOn")));
    Phone.waitUntil(() -> false, 200); // the request has reached the server
    setIcon(8);
    buddy("Bob").note = "?";
    bob.send(Peer.packet("set-status", -1, new String[] { "status", "away", "message", "brb" }));
    Phone.await(() -> "brb".equals(buddy("Bob").note)); // after the icon, had it come
    assertEquals(16, buddy("Bob").icon.getWidth());
  }

  private static void setIcon(int size) throws Exception
  {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size, size, 1), "png", png);
    bob.send(Peer.packet("set-icon", -1, new String[] { "icon", new java.math.BigInteger(1, png.toByteArray()).toString(16) }));
  }

  @Test
  public void t02_addBuddy()
  {
    Phone.press(33); // off the group header: the menu of a buddy row
    menu("Add Buddy");
    List services = Phone.midlet.forms.getBuddyNetworkList();
    Phone.await(() -> Phone.current() == services);
    for (int i = 0; i < services.size(); i++)
      if (services.getString(i).equals("alice@x.com (MSN)"))
        services.setSelectedIndex(i, true);
    Phone.fire("Ok");
    Form f = form("Add Buddy");
    Phone.fill("Name", "f");
    Phone.fill("Alias (optional)", "Frank");
    Phone.fire("Ok");
    assertEquals("Please provide a valid buddy name.", Phone.alert());
    Phone.show(f);
    Phone.fill("Name", "frank@x.com");
    Phone.fire("Ok");
    Phone.await(() -> buddy("Frank") != null);
    assertEquals("frank@x.com", buddy("Frank").userId);
    expectRows("MSN(4) Bob Dave Anne Frank Yahoo(1) Bobby");
  }

  @Test
  public void t03_removeBuddy()
  {
    select("Frank");
    menu("Remove");
    assertEquals("Do you really want to remove buddy Frank?", Phone.dialog());
    Phone.press(43);
    Phone.await(() -> buddy("Frank") == null);
    expectRows("MSN(3) Bob Dave Anne Yahoo(1) Bobby");
  }

  @Test
  public void t04_renameBuddy()
  {
    select("Dave");
    menu("Rename");
    Form f = form("Rename Buddy");
    Phone.fill("Enter a new alias for dave@x.com", "");
    Phone.fire("Ok");
    assertEquals("The new alias cannot be empty.", Phone.alert());
    Phone.show(f);
    Phone.fill("Enter a new alias for dave@x.com", "David");
    Phone.fire("Ok");
    expectRows("MSN(3) Bob David Anne Yahoo(1) Bobby"); // the alias the server keeps
  }

  @Test
  public void t05_buddyInformation()
  {
    select("Bob");
    menu("Buddy Information");
    Form f = form("Buddy Information");
    String text = ((StringItem) f.get(0)).getText();
    assertTrue(text, text.startsWith("Name: Bob\nID: bob@x.com\nGroup: MSN\n"));
    assertTrue(text, text.contains("Service: alice@x.com (MSN)\nStatus: Away\nStatus message: brb\n"));
    Phone.fire("Ok");
    Phone.await(() -> Phone.midlet.mainVisible());
  }

  // edits the selected field of the contact details screen; waits for the server's copy of the buddy
  private static void edit(String value)
  {
    Buddy b = Phone.canvas.infoScreen.contact;
    Phone.press(37); // Edit
    Phone.await(() -> Phone.current() instanceof TextBox);
    assertEquals(value.startsWith("http") ? TextField.ANY : TextField.PHONENUMBER, ((TextBox) Phone.current()).getConstraints() & TextField.CONSTRAINT_MASK);
    ((TextBox) Phone.current()).setString(value);
    b.note = "?";
    Phone.fire("Ok");
    Phone.await(() -> "brb".equals(b.note)); // the server's buddy packet has come back
  }

  @Test
  public void t06_contactDetails()
  {
    select("Bob");
    Phone.press(5);
    assertEquals(8, Phone.canvas.screenId);
    Buddy b = Phone.canvas.infoScreen.contact;
    edit("5551234"); // Phone (Mobile)
    assertEquals("5551234", b.email);
    Phone.press(43); // call it
    Phone.await(() -> urls.size() > 0 && ((String) urls.lastElement()).endsWith(" tel:5551234"));
    Phone.press(35); // back round to the RSS URL
    edit("http://feeds.example.com/bob");
    assertEquals("http://feeds.example.com/bob", b.website);
    Phone.press(43);
    Phone.await(() -> ((String) urls.lastElement()).endsWith(" http://feeds.example.com/bob"));
    Phone.press(38); // Back
    assertEquals(2, Phone.canvas.screenId);
  }

  @Test
  public void t07_mergeAndSplit()
  {
    select("David");
    menu("Merge");
    List l = Phone.midlet.forms.getMergeContactsList();
    Phone.await(() -> Phone.current() == l);
    Phone.fire("Ok"); // David alone
    Phone.await(() -> "You have to specify at least two buddies to merge.".equals(Phone.bubble()));

    select("Bob");
    menu("Merge");
    Phone.await(() -> Phone.current() == l);
    for (int i = 0; i < l.size(); i++)
      if (l.getString(i).equals("Bobby (bob_y)"))
        l.setSelectedIndex(i, true);
    Phone.fire("Ok");
    ContactList cl = Phone.midlet.contactList;
    Phone.await(() -> cl.containsBuddy(buddy("Bob").contactId));
    assertEquals(cl.groupIdOf(buddy("Bob").contactId), cl.groupIdOf(buddy("Bobby").contactId));

    // the contact details of a merged contact are saved too
    select("Bob");
    Phone.press(5);
    Buddy bobby = buddy("Bobby");
    bobby.note = "?";
    edit("5559999");
    Phone.waitUntil(() -> "brb".equals(bobby.note), 2000); // the server's copy of each member has come back
    assertEquals("5559999", buddy("Bob").email);
    Phone.press(38);

    select("Bob");
    menu("Split");
    assertEquals("Do you really want to split contact Bob?", Phone.dialog());
    Phone.press(43);
    assertTrue(!cl.containsBuddy(buddy("Bob").contactId) && !cl.containsBuddy(buddy("Bobby").contactId));
  }

  @Test
  public void t08_authorizationRequest() throws Exception
  {
    Peer eve = user("evelyn1");
    int msn = service(eve, "MSN", "eve@x.com");
    eve.send(Peer.packet("add-buddy", msn, new String[] { "name", "alice@x.com", "alias", "", "group", "" }));
    Phone.await(() -> Phone.dialog() != null);
    assertEquals("Allow the user eve@x.com (MSN) to add you to their buddy list?", Phone.dialog());
    Phone.press(43); // Yes
    assertEquals("2", read(eve, "buddy-status").getString("status")); // eve sees alice online
    Phone.await(() -> buddy("eve@x.com") != null && buddy("eve@x.com").isOnline());

    int yahoo = service(eve, "Yahoo", "eve_y");
    eve.send(Peer.packet("add-buddy", yahoo, new String[] { "name", "alice_y", "alias", "", "group", "" }));
    Phone.await(() -> Phone.dialog() != null);
    assertEquals("Allow the user eve_y (Yahoo) to add you to their buddy list?", Phone.dialog());
    Phone.press(38); // No
    assertNull(Phone.dialog());
    assertNull(buddy("eve_y"));
    eve.close();
  }

  // bob reads alice's MSN status until it is this server code
  static PropertyStore status(String code) throws Exception
  {
    PropertyStore p;
    do
      p = read(bob, "buddy-status");
    while (p.getInt("buddy") != aliceOnMsn || !code.equals(p.getString("status")));
    return p;
  }

  @Test
  public void t09_status() throws Exception
  {
    menu("Set Status");
    Form f = form("Set Status");
    ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true); // Away
    Phone.fill("Status Message", "At lunch");
    Phone.fire("Ok");
    assertEquals("At lunch", status("5").getString("message"));
    assertEquals("At lunch", CredentialStore.loadText()); // what AppController.start reads at the next start

    menu("Set Status");
    f = form("Set Status");
    assertEquals("At lunch", ((javax.microedition.lcdui.TextField) f.get(2)).getString());
    assertEquals(1, ((ChoiceGroup) f.get(1)).getSelectedIndex());
    ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true); // Available
    Phone.fire("Ok");
    status("2");

    // idle after 75 s without a key; a key ends it
    java.lang.reflect.Field idle = AppController.class.getDeclaredField("idleTicks");
    idle.setAccessible(true);
    Phone.await(() -> Phone.midlet.mainVisible()); // the canvas's showNotify, which ends idling, has run
    idle.setInt(AppController.getInstance(), 74); // 74 s have gone by
    status("4");
    Phone.await(() -> Boolean.TRUE.equals(Phone.field(AppController.getInstance(), "idleState")));
    Phone.press(34);
    status("2");
  }

  @Test
  public void t10_settings() throws Exception
  {
    ScreenController forms = Phone.midlet.forms;
    menu("Settings");
    form("Settings");
    forms.getFontSizeChoice().setSelectedIndex(2, true); // Large
    forms.getUiColourChoice().setSelectedIndex(1, true); // Blue
    forms.getMiscOptions().setSelectedIndex(4, true); // Timestamp messages
    forms.getBuddyListOptions().setSelectedIndex(2, false); // Use Groups
    forms.getConnectionChoice().setSelectedIndex(1, true); // HTTP
    int[] chosen = AppController.getInstance().readSettings();
    Phone.fire("Ok");

    AppController ac = AppController.getInstance();
    assertEquals(16, Phone.canvas.defaultFont.getSize());
    assertEquals(0x449DC6, Phone.canvas.barColor);
    assertTrue(ac.httpMode); // the connection drops: the next one goes through HTTP
    assertEquals(Boolean.FALSE, Phone.field(Phone.canvas.contactsScreen, "groupingEnabled"));
    menu("Settings"); // the form shows what is in force
    form("Settings");
    assertArrayEquals(chosen, ac.readSettings());
    Phone.fire("Cancel");

    int[] saved = CredentialStore.loadNumbers();
    assertArrayEquals(chosen, saved);
    int[] other = (int[]) saved.clone();
    other[5] = other[8] = 0; // Orange, Small
    ac.applySavedSettings(other);
    assertEquals(0xE3A733, Phone.canvas.barColor);
    ac.applySavedSettings(saved); // as the MIDlet's start does
    assertEquals(0x449DC6, Phone.canvas.barColor);
    assertEquals(16, Phone.canvas.defaultFont.getSize());
  }
}
