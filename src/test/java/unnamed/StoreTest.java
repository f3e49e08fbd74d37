/*
 * Checks that CredentialStore values survive a save and a load in MicroEmulator's record store,
 * which the harness keeps in memory, with the MIDlet started offline. credentials and
 * numbersListAndText round-trip login, token and password, an int array, a list of services and a
 * text. settings sets the Settings form, presses Ok, and checks both what was saved and that
 * restoring it ticks the form again.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// CredentialStore in MicroEmulator's record store, and the settings form saved and restored
public class StoreTest
{
  @BeforeClass
  public static void phone()
  {
    // start(false) keeps the MIDlet from connecting, so these tests need no server.
    Phone.start(false);
  }

  @Test
  public void credentials() throws Exception
  {
    CredentialStore.login = "bob";
    CredentialStore.sessionToken = "x1";
    CredentialStore.password = "secret";
    CredentialStore.saveSettings();
    // All three are cleared before loading, so the asserted values can only come from the store.
    CredentialStore.login = CredentialStore.sessionToken = CredentialStore.password = null;
    CredentialStore.loadSettings();
    assertEquals("bob", CredentialStore.login);
    assertEquals("x1", CredentialStore.sessionToken);
    assertEquals("secret", CredentialStore.password);
    CredentialStore.password = null; // a null password is saved as nothing: loading keeps the one in memory
    CredentialStore.saveSettings();
    CredentialStore.password = "kept";
    CredentialStore.loadSettings();
    assertEquals("kept", CredentialStore.password);
    assertEquals("bob", CredentialStore.login);
  }

  @Test
  public void numbersListAndText() throws Exception
  {
    // Zero and a negative value are included to show that both survive the round trip.
    CredentialStore.saveNumbers(new int[] { 1, 0, 12, -3 });
    assertArrayEquals(new int[] { 1, 0, 12, -3 }, CredentialStore.loadNumbers());
    ContactInfo a = new ContactInfo();
    a.id = 7; a.type = "MSN"; a.name = "me@x.com"; a.password = "pw"; a.server = "srv"; a.port = 5222;
    a.ssl = true; a.hasServer = false; a.hasPort = true; a.hasSsl = true; a.connected = true; a.connecting = true;
    ContactInfo b = new ContactInfo();
    b.id = 9; b.type = "IRC"; b.name = "n@irc"; b.password = ""; b.hasServer = true;
    CredentialStore.saveList(new ContactInfo[] { a, b });
    ContactInfo[] l = CredentialStore.loadList();
    assertEquals(2, l.length);
    // Through text(), this shows what the round trip keeps: id, type, name, password, server,
    // port, ssl and the three has- flags come back, but connected and connecting come back false
    // although a set both true.
    assertEquals("7 MSN me@x.com pw srv 5222 true false true true false false", text(l[0]));
    // Three spaces come before port 0 because b's empty password and its unset server both come
    // back as empty strings; a null server would print "null".
    assertEquals("9 IRC n@irc   0 false true false false false false", text(l[1]));
    CredentialStore.saveText("out to lunch");
    assertEquals("out to lunch", CredentialStore.loadText());
  }

  private static String text(ContactInfo c)
  {
    // Joins every field with single spaces, so a null shows as "null" and an empty string as
    // nothing between two spaces.
    return c.id + " " + c.type + " " + c.name + " " + c.password + " " + c.server + " " + c.port + " " + c.ssl + " "
        + c.hasServer + " " + c.hasPort + " " + c.hasSsl + " " + c.connected + " " + c.connecting;
  }

  // Settings form: Ok applies and saves what the user ticked; at the next start it is ticked again
  @Test
  public void settings() throws Exception
  {
    AppController ac = AppController.getInstance();
    ScreenController forms = Phone.midlet.forms;
    boolean[] list = { true, false, false, true, false };
    boolean[] misc = { false, true, false, true, true };
    ac.applySettings();
    Phone.show(forms.getSettingsForm());
    // The two flag groups take five boxes each; the font size and colour choices take indexes 2
    // and 3.
    forms.getBuddyListOptions().setSelectedFlags(list);
    forms.getMiscOptions().setSelectedFlags(misc);
    forms.getFontSizeChoice().setSelectedIndex(2, true);
    forms.getUiColourChoice().setSelectedIndex(3, true);
    Phone.fire("Ok");
    // What Ok saved must equal what readSettings now reads from the form.
    assertArrayEquals(ac.readSettings(), CredentialStore.loadNumbers());
    BuddyList bl = Phone.midlet.buddyList;
    assertTrue(bl.showOffline);
    assertFalse(bl.sortByOrder);
    assertFalse(bl.useGroups);
    assertFalse(ac.soundEnabled);
    assertEquals(0xF9D7D7, Phone.canvas.backgroundColor);
    ac.applySavedSettings(new int[0]); // the defaults, then what MovaChat.startApp restores
    ac.applySettings();
    // Resetting to the defaults with an empty array and then restoring from the store shows that
    // the ticks checked below come from the saved numbers, not from what the form still held.
    ac.applySavedSettings(CredentialStore.loadNumbers());
    ac.applySettings();
    // One five-element buffer serves both groups, since each group has five boxes.
    boolean[] flags = new boolean[5];
    forms.getBuddyListOptions().getSelectedFlags(flags);
    assertArrayEquals(list, flags);
    forms.getMiscOptions().getSelectedFlags(flags);
    assertArrayEquals(misc, flags);
    assertEquals(2, forms.getFontSizeChoice().getSelectedIndex());
    assertEquals(3, forms.getUiColourChoice().getSelectedIndex());
  }
}
