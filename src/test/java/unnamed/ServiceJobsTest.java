package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.answerDialog;
import static unnamed.AccountJobsTest.awaitBubble;
import static unnamed.AccountJobsTest.createAccount;
import static unnamed.AccountJobsTest.menu;
import static unnamed.AccountJobsTest.title;

// The IM services of one new account, against the server stand-in
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceJobsTest
{
  /**
   * The MIDlet's screen controller, set in start once the MIDlet runs; the tests read its forms
   * and lists to tell which screen is current.
   */
  private static ScreenController forms;

  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startServer(new String[0]);
    Phone.start(true);
    forms = Phone.midlet.forms;
    // All five tests run as this one account.
    createAccount("carol@example.com", "carol1");
  }

  // the service whose list label ("name (type)") this is
  private static ContactInfo service(String label)
  {
    // Matches on the text that AppController.describeService gives for index i with false, for
    // example "carol (Yahoo)". A null result means no service has that label yet, which connected
    // polls for.
    for (int i = 0; i < Phone.midlet.serviceList.size(); i++)
      if (AppController.getInstance().describeService(i, false).equals(label))
        return Phone.midlet.serviceList.getAt(i);
    return null;
  }

  // IM Services from the options menu, with this service selected
  private static List accounts(String label)
  {
    // The list is current only after the menu's screen change has run, so the helper waits for it
    // before selecting a row.
    menu("IM Services");
    List l = forms.getAccountList();
    Phone.await(() -> Phone.current() == l);
    // Selects the row whose text equals the label; if none matches, the list keeps its selection
    // and the assertion below fails with the label in its message.
    for (int i = 0; i < l.size(); i++)
      if (l.getString(i).equals(label))
        l.setSelectedIndex(i, true);
    assertEquals(label, l.getString(l.getSelectedIndex()));
    return l;
  }

  // from the Add IM Service form: network, login and password; returns the Account Details form
  static Form addService(int network, String login, String password)
  {
    // Reads the controller from the MIDlet rather than from the field set in start, so this helper
    // does not depend on this class's start having run.
    ScreenController forms = Phone.midlet.forms;
    // Ok on the Add IM Service form leads to the network list, and network is an index into that
    // list; t1 comments the index it passes for GTalk.
    Phone.fire("Ok");
    Phone.await(() -> Phone.current() == forms.getImNetworkList());
    forms.getImNetworkList().setSelectedIndex(network, true);
    Phone.fire("Ok");
    Phone.await(title("Account Details"));
    Form details = (Form) Phone.current();
    // The login field's label changes with the network (t1 expects "Yahoo ID" for Yahoo), so it is
    // read from the field instead of being written here.
    Phone.fill(forms.getAccountLoginField().getLabel(), login);
    Phone.fill("Password", password);
    // The form is returned after Ok so that a caller whose entry is refused, as the IRC one in t1
    // is, can show it again and correct one field.
    Phone.fire("Ok");
    return details;
  }

  private static void connected(String label)
  {
    // service(label) is null until the service list has that row, hence the null test before
    // connected; Phone.await gives it up to 10 s.
    Phone.await(() -> service(label) != null && service(label).connected);
  }

  @Test
  public void t1_addService()
  {
    addService(4, "carol.g", "gpass1"); // GTalk
    assertEquals("carol.g@gmail.com", forms.getAccountLoginField().getString());
    awaitBubble("The service has been successfully created.");
    connected("carol.g@gmail.com (GTalk)");
    accounts("carol.g@gmail.com (GTalk)");
    Phone.fire("Add service");
    Phone.await(title("Add IM Service"));
    addService(1, "carol@yahoo.com", "ypass1");
    assertEquals("Yahoo ID", forms.getAccountLoginField().getLabel());
    assertEquals("carol", forms.getAccountLoginField().getString());
    connected("carol (Yahoo)");
    accounts("carol (Yahoo)");
    Phone.fire("Add service");
    Phone.await(title("Add IM Service"));
    // An IRC ID without a server is refused with an alert before the password matters. Phone.show
    // then brings back the same Account Details form, and only the ID is changed.
    Form details = addService(9, "carol", "");
    assertEquals("The IRC ID must be formed as name@server.", Phone.alert());
    Phone.show(details);
    Phone.fill("IRC ID", "carol@irc.example.org");
    Phone.fire("Ok"); // IRC needs no password
    connected("carol@irc.example.org (IRC)");
    accounts("carol@irc.example.org (IRC)");
    Phone.fire("Add service");
    Phone.await(title("Add IM Service"));
    // A Jabber entry goes on to a Server Information form; only the server is filled, so the port
    // asserted below is the one the form started with.
    addService(6, "carol@jabber.example.org", "jpass1");
    Phone.await(title("Server Information"));
    Phone.fill("Server", "jabber.example.org"); // the port is 5222 unless changed
    Phone.fire("Ok");
    connected("carol@jabber.example.org (Jabber)");
    ContactInfo jabber = service("carol@jabber.example.org (Jabber)");
    assertEquals("jabber.example.org", jabber.server);
    assertEquals(5222, jabber.port);
  }

  @Test
  public void t2_listAndDisplay()
  {
    List l = accounts("carol@jabber.example.org (Jabber)");
    // Four rows, one for each service t1 added.
    assertEquals(4, l.size());
    Phone.fire("Display");
    Phone.await(title("Service Information"));
    // The Service Information text gives type, name, server, port and SSL one to a line, then the
    // connection state, each line ending in a line break.
    assertEquals("Type: Jabber\nName: carol@jabber.example.org\nServer: jabber.example.org\nPort: 5222\nSSL: No\nConnected.\n", forms.getServiceInfoText().getText());
    Phone.fire("Ok");
    Phone.await(() -> Phone.current() == l);
    Phone.fire("Cancel");
  }

  @Test
  public void t3_connectDisconnect()
  {
    List l = accounts("carol (Yahoo)");
    // Connect from MicroEmulator's menu on a service that is already connected is refused with an
    // alert; Phone.show brings the list back past the alert before the next command.
    Phone.fireFromMenu("Connect");
    assertEquals("This service is already connected.", Phone.alert());
    Phone.show(l);
    Phone.fire("Disconnect");
    awaitBubble("Disconnected from carol (Yahoo) - carol has signed off.");
    assertFalse(service("carol (Yahoo)").connected);
    // IM Services is opened again so that the Yahoo row is current and selected before Disconnect
    // is tried a second time.
    accounts("carol (Yahoo)");
    Phone.fire("Disconnect");
    assertEquals("This service is not connected.", Phone.alert());
    Phone.show(l);
    Phone.fire("Connect");
    connected("carol (Yahoo)");
  }

  // The stand-in's networks keep the password first used: a new one is refused (dialog 7)
  @Test
  public void t4_changeServicePassword()
  {
    // Traced: ypass1 was the password first used for carol on Yahoo in t1, so ypass2 fails
    // authentication and the dialog offers a change. Answering it reopens Change IM Password,
    // where ypass1 connects again and is stored as the password.
    accounts("carol (Yahoo)");
    Phone.fire("Change password");
    Phone.await(title("Change IM Password"));
    Phone.fill("Password", "ypass2");
    Phone.fire("Ok");
    answerDialog("Authentication failed for carol (Yahoo), would you like to change the password?");
    Phone.await(title("Change IM Password"));
    Phone.fill("Password", "ypass1");
    Phone.fire("Ok");
    awaitBubble("The password has been changed, connecting to the IM service.");
    connected("carol (Yahoo)");
    assertEquals("ypass1", service("carol (Yahoo)").password);
  }

  @Test
  public void t5_removeService()
  {
    // A buddy is added on the GTalk service first, so that removing the service can be shown to
    // remove that buddy too.
    menu("Add Buddy");
    List nets = forms.getBuddyNetworkList();
    Phone.await(() -> Phone.current() == nets);
    for (int i = 0; i < nets.size(); i++)
      if (nets.getString(i).equals("carol.g@gmail.com (GTalk)"))
        nets.setSelectedIndex(i, true);
    Phone.fire("Ok");
    Phone.await(title("Add Buddy"));
    Phone.fill("Name", "dave@gmail.com");
    Phone.fire("Ok");
    // The id is read while the service still exists, because service(label) gives null once it has
    // been removed.
    int gtalk = service("carol.g@gmail.com (GTalk)").id;
    // The buddy list holds nothing before this, so a size of 1 means dave has arrived and is row
    // 0.
    Phone.await(() -> Phone.midlet.buddyList.sortedBuddies.size() == 1);
    Buddy dave = Phone.midlet.buddyList.getSortedBuddy(0);
    assertEquals(gtalk, dave.serviceId);
    accounts("carol.g@gmail.com (GTalk)");
    Phone.fire("Remove service");
    answerDialog("Do you really want to remove service carol.g@gmail.com (GTalk)?");
    awaitBubble("The service has been successfully removed.");
    // Removal takes the buddy out of the buddy list and the service out of the service list, while
    // the Yahoo service stays and the account stays logged in.
    assertNull(Phone.midlet.buddyList.getBuddy(dave.contactId));
    assertFalse(Phone.midlet.serviceList.contains(gtalk));
    assertNotNull(service("carol (Yahoo)"));
    assertTrue(AppController.getInstance().loggedIn);
  }
}
