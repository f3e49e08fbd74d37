package unnamed;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Against the server stand-in: one account, from the first run to the exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startServer(new String[0]);
    Phone.start(true);
  }

  // a second client registers
  static Peer registerOther(String login) throws Exception
  {
    Peer other = Peer.connect();
    other.send(Peer.packet("register", -1, new String[] { "email", login + "@example.com", "mobile", "1", "password", "secret", "login", login }));
    other.read("ok");
    return other;
  }

  static BooleanSupplier title(String t)
  {
    return () -> Phone.current() != null && t.equals(Phone.current().getTitle());
  }

  // the form is cancelled: back on the canvas, past the splash to the buddy list as a user goes
  static void toList()
  {
    Phone.fire("Cancel");
    pastSplash();
  }

  static void pastSplash()
  {
    Phone.await(() -> Phone.midlet.mainVisible());
    if (!Phone.waitUntil(() -> Phone.canvas.screenState == 2, 300))
      for (int i = 0; i < 2 && Phone.canvas.screenState == 0; i++)
        Phone.press(43);
    Phone.await(() -> Phone.canvas.screenState == 2);
  }

  // opens the options menu (left soft key) and runs the item with this label
  static void menu(String label)
  {
    Phone.await(() -> Phone.midlet.mainVisible() && Phone.canvas.screenState == 2);
    String[] labels = (String[]) Phone.field(Phone.canvas.softKeys, "LABELS");
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;)
    {
      Phone.press(38);
      int n = Phone.canvas.screenState == 4 ? (Integer) Phone.field(Phone.canvas.softKeys, "itemCount") : 0;
      for (int i = 0; i < n; i++, Phone.press(34))
        if (labels[((int[]) Phone.field(Phone.canvas.softKeys, "items"))[(Integer) Phone.field(Phone.canvas.softKeys, "selected")]].equals(label))
        {
          Phone.press(43);
          return;
        }
      if (n > 0)
        Phone.press(37);
      Phone.waitUntil(() -> false, 100); // the menu follows the screen's next paint
    }
    throw new AssertionError("no menu item " + label);
  }

  // from the Welcome form of a first run: registered and logged in, asked to add an IM service
  static void createAccount(String email, String login)
  {
    Phone.await(title("Welcome"));
    Phone.fire("Ok");
    Phone.await(title("Your Email Account"));
    Phone.fill("Your Email Address", email);
    Phone.fill("Your Mobile Number", "5551234");
    Phone.fire("Ok");
    Phone.await(title("Create MovaMessanger Account"));
    Phone.fill("Create Login", login);
    Phone.fill("Create Password", "secret");
    Phone.fill("Confirm Password", "secret");
    Phone.fire("Ok");
    Phone.await(title("Add IM Service"));
  }

  // a user takes a moment to read it: the dialog must still have the keys then
  static void answerDialog(String message)
  {
    Phone.await(() -> Phone.dialog() != null);
    Phone.waitUntil(() -> false, 200);
    assertEquals(message, Phone.dialog());
    Phone.press(37);
  }

  static void awaitBubble(String text)
  {
    Phone.await(() -> text.equals(Phone.bubble()));
  }

  @Test
  public void t1_start()
  {
    assertEquals(0, Phone.canvas.screenState); // the splash
    Phone.await(title("Welcome")); // connected, nothing saved: the first run
    assertTrue(AppController.getInstance().netConnected);
    Phone.show(Phone.canvas); // the splash behind it counts the traffic (animations are off)
    Phone.await(() -> ((String) Phone.field(Phone.canvas, "statusText")).matches("In [0-9]+   Out [0-9]+"));
    Phone.show(Phone.midlet.forms.getWelcomeForm());
  }

  @Test
  public void t2_createAccount() throws Exception
  {
    registerOther("taken1");
    Phone.fire("Ok");
    Phone.await(title("Your Email Account"));
    Phone.fill("Your Email Address", "alice@example.com");
    Phone.fill("Your Mobile Number", "5551234");
    Phone.fire("Ok");
    Phone.await(title("Create MovaMessanger Account"));
    Phone.fill("Create Login", "taken1");
    Phone.fill("Create Password", "secret");
    Phone.fill("Confirm Password", "secret");
    Phone.fire("Ok");
    answerDialog("Registration failed. The login taken1 is taken. Do you want to try again?");
    Phone.await(title("Create MovaMessanger Account"));
    Phone.fill("Create Login", "alice1");
    Phone.fire("Ok");
    Phone.await(title("Add IM Service")); // registered, logged in, no service yet
    assertTrue(AppController.getInstance().loggedIn);
  }

  @Test
  public void t3_changePassword() throws Exception
  {
    toList();
    menu("Change Password");
    Phone.await(title("Change Password"));
    Phone.fill("Current Password", "secret");
    Phone.fill("New Password", "newpass");
    Phone.fill("Confirm Password", "newpass");
    Phone.fire("Ok");
    awaitBubble("The password has been successfully changed.");
    CredentialStore.password = null;
    CredentialStore.loadSettings(); // what the next start reads
    assertEquals("newpass", CredentialStore.password);
  }

  @Test
  public void t4_logout()
  {
    menu("Log Out");
    answerDialog("Are you sure you want to log out?");
    awaitBubble("You are now logged out.");
    assertFalse(AppController.getInstance().loggedIn);
  }

  @Test
  public void t5_forgotPassword()
  {
    menu("Log In");
    Phone.await(title("Login & Password"));
    Phone.fire("Forgot Password");
    Phone.await(title("Forgot Password"));
    Phone.fill("Your Email Address", "alice@example.com");
    Phone.fire("Ok");
    awaitBubble("The password of alice1 has been sent to alice@example.com.");
  }

  @Test
  public void t6_login() throws Exception
  {
    Phone.await(() -> Phone.bubble() == null);
    menu("Log In");
    Phone.await(title("Login & Password"));
    Phone.fill("Login", "alice1");
    Phone.fill("Password", "secret"); // the old one
    Phone.fire("Login");
    awaitBubble("Wrong login or password.");
    Phone.press(33); // the bubble goes: back to the login form
    Phone.await(title("Login & Password"));
    Phone.fill("Password", "newpass");
    Phone.fire("Login");
    Phone.await(() -> AppController.getInstance().loggedIn);
    CredentialStore.login = CredentialStore.password = null;
    CredentialStore.loadSettings(); // what the next start reads
    assertEquals("alice1", CredentialStore.login);
    assertEquals("newpass", CredentialStore.password);
  }

  // A second start in this JVM is impossible (AppController and MainCanvas.movaChat are static
  // singletons, AppController.start runs once): logged out, this runs the start's path from the
  // saved credentials on, as NetworkController calls it once the server answers.
  @Test
  public void t7_savedCredentialsLogIn() throws Exception
  {
    Phone.await(title("Add IM Service"));
    toList();
    menu("Log Out");
    answerDialog("Are you sure you want to log out?");
    Phone.await(() -> !AppController.getInstance().loggedIn && Phone.canvas.screenState == 2);
    CredentialStore.login = CredentialStore.password = null;
    CredentialStore.loadSettings();
    AppController.getInstance().onSocketConnected();
    Phone.await(() -> AppController.getInstance().loggedIn);
    Phone.await(title("Add IM Service")); // no login form: the account simply has no service yet
  }

  @Test
  public void t8_exit() throws Exception
  {
    toList();
    Phone.press(7);
    answerDialog("Are you sure you want to exit?");
    java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    Phone.await(() -> { try { return destroyed.getBoolean(Phone.midlet); } catch (Exception e) { return false; } });
  }
}
