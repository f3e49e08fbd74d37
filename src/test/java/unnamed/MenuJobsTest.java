package unnamed;

import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

// The options menu (left soft key on the buddy list) and the soft-key labels
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
  private static ScreenController forms;
  private static Peer bob; // kept open: bob stays online
  private static int menu = 3; // the menu code that the selected row should give

  // alice1 has MSN al@x.com with buddies bob@x.com (mobile given) and carol@x.com, merged into one
  // contact; bob (second client) is online on MSN bob@x.com and has accepted her
  @BeforeClass
  public static void setUp() throws Exception
  {
    Phone.startServer(new String[0]);
    Peer al = peer(new String[] { "email", "al@x.com", "mobile", "5550", "password", "secret1", "login", "alice1" });
    int sv = ask(al, "ok", "add-service", -1, new String[] { "type", "MSN", "name", "al@x.com", "password", "pw" }).getInt("number");
    int b = ask(al, "buddy", "add-buddy", sv, new String[] { "name", "bob@x.com", "alias", "Bob", "group", "" }).getInt("buddy");
    int c = ask(al, "buddy", "add-buddy", sv, new String[] { "name", "carol@x.com", "alias", "Carol", "group", "" }).getInt("buddy");
    ask(al, "buddy", "edit-buddy", sv, new String[] { "buddy", "" + b, "email", "5551234" });
    ask(al, "contact", "merge", -1, new String[] { "buddies", b + "," + c });
    al.close();
    bob = peer(new String[] { "email", "bob@x.com", "mobile", "5551", "password", "secret2", "login", "bobby" });
    sv = ask(bob, "ok", "add-service", -1, new String[] { "type", "MSN", "name", "bob@x.com", "password", "pw" }).getInt("number");
    String r = ask(bob, "auth-request", "connect-service", sv, new String[0]).getString("request");
    ask(bob, "ok", "auth-accept", -1, new String[] { "request", r, "text", "" });

    Phone.start(true);
    forms = Phone.midlet.forms;
    Phone.await(() -> Phone.current() == forms.getWelcomeForm()); // the first run
    Phone.fire("Ok");
    Phone.await(() -> Phone.current() == forms.getEmailAccountForm());
    Phone.fire("Cancel");
    for (int i = 0; i < 3 && Phone.canvas.screenState != 2; i++)
      Phone.press(43); // past the splash
    ready();
  }

  // a client of a new account with these attributes
  private static Peer peer(String[] account) throws Exception
  {
    Peer p = Peer.connect();
    ask(p, "ok", "register", -1, account);
    return p;
  }

  private static PropertyStore ask(Peer p, String answer, String type, int service, String[] attributes) throws Exception
  {
    p.send(Peer.packet(type, service, attributes));
    return p.read(answer);
  }

  // the buddy list shows, with no dialog, menu or form over it, and has painted its soft keys. Phone.press
  // runs keys on this thread, beside the paint thread: a paint amid a list rebuild can set a passing code
  private static void ready()
  {
    Phone.await(() -> Phone.midlet.mainVisible() && Phone.canvas.screenState == 2 && Phone.canvas.screenId == 2
        && Phone.canvas.dialog.hidden && "Options".equals(Phone.field(Phone.canvas.softKeys, "left"))
        && new Integer(menu).equals(Phone.field(Phone.canvas.softKeys, "menu")));
  }

  private static void labels(String left, String right)
  {
    Phone.waitUntil(() -> left.equals(Phone.field(Phone.canvas.softKeys, "left")) && eq(right, Phone.field(Phone.canvas.softKeys, "right")), 2000);
    assertEquals(left + " | " + right, Phone.field(Phone.canvas.softKeys, "left") + " | " + Phone.field(Phone.canvas.softKeys, "right"));
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  // opens the menu with the left soft key and runs its n-th item
  private static void run(int n)
  {
    ready();
    Phone.press(38);
    assertEquals(4, Phone.canvas.screenState);
    for (int i = 0; i < n; i++)
      Phone.press(34);
    Phone.press(43);
  }

  // the item shows this form or list; its Cancel (or Ok) goes back
  private static void form(int n, Supplier<Displayable> d)
  {
    run(n);
    Phone.await(() -> Phone.current() == d.get());
    try { Phone.fire("Cancel"); } catch (IllegalArgumentException e) { Phone.fire("Ok"); }
    ready();
  }

  // the item opens the dialog with this message; the negative key (38) closes it
  private static void dialog(int n, String message)
  {
    run(n);
    assertEquals(message, Phone.dialog());
    Phone.press(38);
    ready();
  }

  // the item shows this canvas screen (5 chat, 8 contact details); its Back (38) goes back
  private static void screen(int n, int id)
  {
    run(n);
    Phone.await(() -> Phone.canvas.screenId == id);
    Phone.press(38);
    ready();
  }

  @Test
  public void t1_shortcutKeysHelp()
  {
    for (int key : new int[] { 43, 5, 31, 32 }) // on the empty list: nothing to open, and the keys still work
      Phone.press(key);
    run(3); // logged out: Log In, Connect, Settings, Shortcut Keys, Exit
    Phone.await(() -> Phone.current() == forms.getShortcutKeysForm());
    assertEquals("Shortcut keys", Phone.current().getTitle());
    Phone.fire("Ok");
    ready();
  }

  // every item of menus 3, 2 and 1 opens its form, list, screen or dialog
  @Test
  public void t2_everyMenuItem()
  {
    run(1); // Connect: the connecting splash
    Phone.await(() -> Phone.canvas.screenState == 0);
    Phone.press(43);
    Phone.press(43);
    form(2, forms::getSettingsForm);
    form(3, forms::getShortcutKeysForm);
    dialog(4, "Are you sure you want to exit?");
    run(0); // Log In
    Phone.await(() -> Phone.current() == forms.getLoginForm());
    Phone.fill("Login", "alice1");
    Phone.fill("Password", "secret1");
    Phone.fire("Login");
    menu = 1; // the first buddy row is selected
    Phone.await(() -> Boolean.TRUE.equals(Phone.field(Phone.canvas.contactsScreen, "hasChat")));
    ready();

    menu = 2;
    Phone.press(33); // the group header
    form(0, forms::getBuddyNetworkList);
    form(1, forms::getSetStatusForm);
    form(2, forms::getAccountList);
    form(3, forms::getSettingsForm);
    form(4, forms::getChangePasswordForm);
    form(5, forms::getInviteBuddyForm);
    form(6, forms::getShortcutKeysForm);
    dialog(7, "Are you sure you want to log out?");
    dialog(8, "Are you sure you want to exit?");

    menu = 1;
    Phone.press(34); // Bob's row, with Split (merged) and SMS (mobile given)
    screen(0, 5);
    form(1, forms::getBuddyInfoForm);
    screen(2, 8);
    form(3, forms::getRenameBuddyForm);
    dialog(4, "Do you really want to remove buddy Bob?");
    form(5, forms::getMergeContactsList);
    dialog(6, "Do you really want to split contact Bob?");
    form(7, () -> forms.getSmsMessageBox(false));
    form(8, forms::getBuddyNetworkList); // then the items of menu 2
    assertEquals(17, Phone.field(Phone.canvas.softKeys, "itemCount"));
    dialog(16, "Are you sure you want to exit?");
  }

  // each screen's soft-key labels, and the keys under them do what they say
  @Test
  public void t3_softKeyLabels()
  {
    ready();
    labels("Options", "Chat"); // on Bob's row
    Phone.press(38);
    labels("Select", "Back");
    Phone.press(37);
    ready();
    labels("Options", "Chat");
    Phone.press(37);
    Phone.await(() -> Phone.canvas.screenId == 5);
    labels("Back", "Write");
    Phone.press(38);
    ready();
    Phone.press(5); // contact details
    Phone.await(() -> Phone.canvas.screenId == 8);
    labels("Back", "Edit");
    Phone.press(38);
    ready();
    Phone.press(7); // the exit dialog
    assertEquals("Are you sure you want to exit?", Phone.dialog());
    labels("Cancel", "Exit");
    Phone.press(38);
    ready();
    labels("Options", "Chat");
  }
}
