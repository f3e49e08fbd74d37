/*
 * Drives the MIDlet's forms on the emulated phone and checks the Alert text each invalid input
 * gets. One screen controller is shared by every test; each check shows a form, types by field
 * label, fires a command and reads the Alert. Fields not named in a submit keep what an earlier
 * line typed, so several checks rely on the line before them.
 */
package unnamed;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// each check of ScreenController.commandAction shows an Alert and goes no further
public class FormsTest
{
  private static ScreenController forms;

  @BeforeClass
  public static void phone()
  {
    // The emulated phone and its MIDlet are started once for the whole class; every test reads the
    // forms through this controller.
    Phone.start(false);
    forms = Phone.midlet.forms;
  }

  // shows the form, types into its fields (label, text, ...), fires the command: the Alert's text
  private static String submit(Form f, String command, String[] fields)
  {
    Phone.show(f);
    for (int i = 0; i < fields.length; i += 2)
      Phone.fill(fields[i], fields[i + 1]);
    Phone.fire(command);
    // Reads the Alert that the command put up; a command that passes its checks shows no Alert, so
    // this call only suits input meant to fail.
    return Phone.alert();
  }

  // the form that the last command brought up
  private static Form next(String title)
  {
    // Polls until the current screen has this title, then casts it, so it only suits commands that
    // open a Form.
    Phone.await(() -> title.equals(Phone.current().getTitle()));
    return (Form) Phone.current();
  }

  @Test
  public void createAccount()
  {
    Form f = forms.getEmailAccountForm();
    assertEquals("ERROR: The Email Address must be at least 6 characters.", submit(f, "Ok", new String[] { "Your Email Address", "a@b.c" }));
    assertEquals("ERROR: The Email Address must be a properly formatted email address.", submit(f, "Ok", new String[] { "Your Email Address", "ab.cdef" }));
    assertEquals("Please provide your mobile number.", submit(f, "Ok", new String[] { "Your Email Address", "me@x.com", "Your Mobile Number", "" }));
    // The address typed on the line before is still in the form, so only the mobile number is
    // needed to pass to the next form.
    Phone.show(f);
    Phone.fill("Your Mobile Number", "5551234");
    Phone.fire("Ok");
    f = next("Create MovaMessanger Account");
    assertEquals("Your new Login must be at least 5 characters.", submit(f, "Ok", new String[] { "Create Login", "abcd", "Create Password", "secret", "Confirm Password", "secret" }));
    // "abcde" passes the 5-character login rule; the confirmation still holds "secret", yet the
    // length message comes first.
    assertEquals("Your new password must be at least 5 characters.", submit(f, "Ok", new String[] { "Create Login", "abcde", "Create Password", "1234" }));
    // The login is left at "abcde" from the line before, so the check reaches the password match.
    assertEquals("Your passwords do not match.", submit(f, "Ok", new String[] { "Create Password", "secret", "Confirm Password", "secreT" }));
  }

  @Test
  public void login()
  {
    // Clears the static saved credentials so the login form behaves as on a first run.
    CredentialStore.login = CredentialStore.password = null; // the first run: nothing saved
    Form f = forms.getLoginForm();
    // The password rule is checked with a valid 5-character login, then the login rule with a
    // valid password.
    assertEquals("Your password must be at least 5 characters.", submit(f, "Login", new String[] { "Login", "alice", "Password", "1234" }));
    assertEquals("Your login must be at least 5 characters.", submit(f, "Login", new String[] { "Login", "alic", "Password", "12345" }));
    Phone.show(f);
    Phone.fire("Forgot Password");
    assertEquals("ERROR: The Email Address must be a properly formatted email address.", submit(next("Forgot Password"), "Ok", new String[] { "Your Email Address", "alice.example" }));
  }

  @Test
  public void changePassword()
  {
    Form f = forms.getChangePasswordForm();
    assertEquals("Please provide your current password.", submit(f, "Ok", new String[] { "Current Password", "", "New Password", "newpass", "Confirm Password", "newpass" }));
    // "old" passes, so the current password only has to be non-empty; the new one fails at 4
    // characters.
    assertEquals("Please use at least 5 characters for your new password.", submit(f, "Ok", new String[] { "Current Password", "old", "New Password", "1234", "Confirm Password", "1234" }));
    assertEquals("Passwords do not match.", submit(f, "Ok", new String[] { "New Password", "newpass", "Confirm Password", "newpasS" }));
  }

  @Test
  public void buddiesAndInvite()
  {
    Phone.show(forms.getBuddyNetworkList());
    Phone.fire("Ok");
    // Ok on the network list opens the Add Buddy form; a one-character name is refused.
    assertEquals("Please provide a valid buddy name.", submit(next("Add Buddy"), "Ok", new String[] { "Name", "b", "Alias (optional)", "Bob" }));
    assertEquals("The new alias cannot be empty.", submit(forms.getRenameBuddyForm(), "Ok", new String[] { "Enter new alias", "" }));
    assertEquals("Please provide a phone number.", submit(forms.getInviteBuddyForm(), "Ok", new String[] { "Your friend's mobile number:", "" }));
  }

  @Test
  public void payment()
  {
    assertEquals("Please provide a valid mobile number.", submit(forms.getSmsPaymentForm(), "Ok", new String[] { "Mobile Number", "5551" }));
    Form f = forms.getCreditCardPaymentForm();
    assertEquals("Please provide the credit card number.", submit(f, "Ok", new String[] { "Card Number", "4111", "Expiry Date", "12/30", "Owner Name", "Al" }));
    // "41111" now passes the card-number check that "4111" failed, so the empty expiry date is
    // reported.
    assertEquals("Please provide the expiry date.", submit(f, "Ok", new String[] { "Card Number", "41111", "Expiry Date", "" }));
    assertEquals("Please provide the credit card owner.", submit(f, "Ok", new String[] { "Expiry Date", "12/30", "Owner Name", "" }));
  }
}
