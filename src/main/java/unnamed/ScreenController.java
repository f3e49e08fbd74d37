/*
 * Builds and routes the application's MIDP input screens: forms, lists and text boxes for account
 * signup, login, password changes, IM service setup, buddy management, status, payment, settings
 * and free-text entry. Each screen and each of its items is created on first request by a getter
 * and cached in a field, with this object registered as its command listener. commandAction finds
 * the source screen by comparing it with those cached fields, checks the entered values, reports
 * problems through a modal error alert, and otherwise passes the values to the AppController
 * singleton, CredentialStore statics or the canvas before returning to the main display or moving
 * to the next screen. Some flows need a set order: account creation reads fields filled on the
 * email screen, and account details read the network chosen earlier in the IM network list.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the single CommandListener for every form, list and text box it builds, so one command
 * object such as OK can appear on many screens and is told apart only by the Displayable passed to
 * commandAction.
 */
public final class ScreenController
  implements CommandListener
{
  /**
   * Canvas given at construction, used from commandAction to open its dialog and to pass text-box
   * input to its info screen.
   */
  private MainCanvas canvas = null;

  /**
   * Shared by most screens; commandAction checks it before anything else, so pressing it anywhere
   * returns straight to the main display without any screen-specific handling.
   */
  private Command cancelCommand = null;
  /**
   * A separate instance with the same label and type as cancelCommand, so the early cancel test in
   * commandAction does not match it and the rename screen handles it in its own branch.
   */
  private Command cancelRenameCommand = null;
  /**
   * Treated like cancelCommand by the first test in commandAction.
   */
  private Command exitCommand = null;
  /**
   * One OK command shared by many screens, so each branch of commandAction must first match the
   * displayable before acting on it.
   */
  private Command okCommand = null;
  private Command backCommand = null;

  /**
   * Cached by getSmallFont so every help text shares one Font instance.
   */
  private Font smallFont = null;

  private Form welcomeForm;
  private StringItem welcomeText;

  private Form emailAccountForm;
  private StringItem emailPromptText;
  private TextField emailAddressField;
  private TextField mobileNumberField;
  private StringItem emailHelpText;

  private Form createAccountForm;
  private StringItem createAccountText;
  private TextField createLoginField;
  private TextField createPasswordField;
  private TextField confirmPasswordField;

  private Form connectionFailedForm;
  private StringItem connectionFailedText; 

  private TextBox sendMessageBox;
  /**
   * Also added to the SMS message box, so the same send command is told apart by which text box
   * fired it.
   */
  private Command sendCommand;

  private Form loginForm;
  private Command loginCommand;
  private Command forgotPasswordCommand;
  private StringItem loginHelpText;
  private TextField loginField;
  private TextField passwordField;

  private Form changePasswordForm;
  private StringItem changePasswordText;
  private TextField currentPasswordField;
  private TextField newPasswordField;
  private TextField confirmNewPasswordField;

  private Form forgotPasswordForm;
  private StringItem forgotPasswordText;
  private TextField forgotEmailField;
  private StringItem forgotPasswordNoteText;

  private List accountList;
  private Command displayCommand;
  private Command addServiceCommand;
  private Command changePasswordCommand;
  private Command removeServiceCommand;
  private Command connectCommand;
  private Command disconnectCommand;

  private Form serviceInfoForm;
  private StringItem serviceInfoText;
  private Form addImServiceForm = null;
  private Form changeImPasswordForm = null;
  private List imNetworkList = null;
  private Form accountDetailsForm = null;
  private Form serverInfoForm = null;

  private StringItem addImServiceText = null;
  private StringItem changeImPasswordText = null;

  private TextField accountLoginField;
  private TextField accountPasswordField;
  private TextField imPasswordField;
  private TextField serverField;
  private TextField portField;
  /**
   * Multiple-choice group with a single SSL entry, unchecked by default, shown on the server
   * information form.
   */
  private ChoiceGroup sslOptions;

  private Form buddyInfoForm;
  private StringItem buddyInfoText;
  private List buddyNetworkList;
  private Form addBuddyForm;
  private Form renameBuddyForm;
  private TextField buddyNameField;
  private TextField buddyAliasField;
  private TextField renameAliasField;

  /**
   * Built as a List.MULTIPLE, so the user can tick several entries before pressing OK, which then
   * triggers the merge.
   */
  private List mergeContactsList;

  private Form setStatusForm;
  private StringItem setStatusText;
  /**
   * Entry order matters: setStatus and getStatusValue translate between these indices and status
   * strings.
   */
  private ChoiceGroup statusChoice;
  private TextField statusMessageField;

  private Form inviteBuddyForm;
  private StringItem inviteText;
  private TextField friendMobileField;

  private Form updateVersionForm;
  private StringItem updateVersionText;

  private Form smsPaymentForm;
  private Form creditCardPaymentForm;
  private List paymentTypeList;
  private StringItem smsPaymentText;
  private StringItem billingText;
  private TextField smsMobileField;
  private StringItem creditCardText;
  private TextField cardNumberField;
  private TextField expiryDateField;
  private TextField ownerNameField;

  private Form settingsForm;
  private ChoiceGroup buddyListOptions;
  private ChoiceGroup fontSizeChoice;
  private ChoiceGroup connectionChoice;
  private ChoiceGroup miscOptions;
  private ChoiceGroup uiColourChoice;
  private Form shortcutKeysForm;
  private StringItem shortcutKeysText;

  private TextField nameField;
  private Form nameForm;

  /**
   * Reusable text box whose OK result is handed to the canvas info screen; getTextInputBox may
   * replace it with a fresh instance.
   */
  private TextBox textInputBox;

  private TextBox smsMessageBox;

  /**
   * Only the commands shared by many screens are made here; the screen-specific commands, forms
   * and items are built lazily by their getters.
   */
  public ScreenController(MainCanvas canvas)
  {
    this.canvas = canvas;
    // Every command in this class is created with priority 1, so the device decides how to lay
    // them out using their type alone.
    this.okCommand = new Command(Localizer.localize("Ok"), Command.OK, 1);
    this.cancelCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);

    // Must stay a different object from cancelCommand even though it looks the same; see the
    // rename branch in commandAction.
    this.cancelRenameCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);

    this.exitCommand = new Command(Localizer.localize("Exit"), Command.CANCEL, 1);
    this.backCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
  }

  /**
   * Switches the device display to the given screen through the application's shared Display.
   */
  public final void showScreen(Displayable displayable)
  {
    MainCanvas.movaChat.getDisplay().setCurrent(displayable);
  }

  /**
   * Uses a fixed, unlocalized title and the given message, which callers have usually already
   * localized.
   */
  private void showError(String message)
  {
    showAlert("Error", message);
  }

  /**
   * Builds an error-type alert whatever the title is, optionally plays the error sound, and shows
   * it over the current screen.
   */
  private void showAlert(String title, String message) {
    Alert localAlert = new Alert(title, message, null, AlertType.ERROR);
    // With no timeout, the alert stays until the user dismisses it, so the message cannot be
    // missed.
    localAlert.setTimeout(Alert.FOREVER);

    Display localDisplay = MainCanvas.movaChat.getDisplay();

    // Plays the sound only when the application's sound setting is on; the alert is shown either
    // way.
    if (AppController.getInstance().soundEnabled)
    {
      AlertType.ERROR.playSound(localDisplay);
    }

    // Per MIDP, showing an Alert this way returns to the screen that was current when it is
    // dismissed, so the form keeps the values the user typed and can be corrected.
    localDisplay.setCurrent(localAlert);
  }

  /**
   * Returns an empty string when the address passes and a localized message otherwise; callers
   * test the result's length to decide, so "" is the success value.
   */
  private static String validateEmail(String email)
  {
    String str = "";

    if (email.length() < 6) {
      str = Localizer.localize("ERROR: The Email Address must be at least 6 characters.");
    }
    else if ((email.indexOf('@') == -1) || (email.indexOf('.') == -1)) {
      // Only the presence of an '@' and a '.' somewhere is tested, not their order or position, so
      // "ab.c@d" passes.
      str = Localizer.localize("ERROR: The Email Address must be a properly formatted email address.");
    }

    // Never returns null, so callers may call length() on the result directly.
    return str; }

  /**
   * Creates the small plain system font on the first call and returns the same instance
   * afterwards.
   */
  private Font getSmallFont() {
    if (this.smallFont == null)
    {
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    return this.smallFont;
  }
  /**
   * Same lazy pattern as the other getters: the form and its items are built on the first call and
   * reused after that, so text typed into its fields persists between visits.
   */
  public final Form getWelcomeForm() {
    if (this.welcomeForm == null)
    {
      // Items are passed in display order; a MIDP Item can belong to only one form, so each
      // getter's item is placed in just one screen.
      this.welcomeForm = new Form(Localizer.localize("Welcome"), new Item[] { getWelcomeText() });
      this.welcomeForm.addCommand(this.okCommand);
      this.welcomeForm.setCommandListener(this);
    }
    return this.welcomeForm;
  }

  private StringItem getWelcomeText() {
    if (this.welcomeText == null)
    {
      // The welcome text is shown in the small font so the long message needs less scrolling.
      this.welcomeText = new StringItem(null, Localizer.localize("Welcome to Movamessenger.   This program allows you to connect to all of your instant messaging networks and chat with friends.  You must already have an instant messaging account such as MSN, Yahoo, ICQ, AIM, Jabber or the like to use this software.\n\nThis software also requires Internet access to connect to the service.   You may need to subscribe to a data plan from your phone company to get Internet access.\n\nPress OK to test your Internet access now."));
      this.welcomeText.setFont(getSmallFont());
    }
    return this.welcomeText;
  }

  /**
   * Collects the email address and mobile number; the create-account step reads these same fields
   * later, so they must remain the cached instances.
   */
  public final Form getEmailAccountForm() {
    if (this.emailAccountForm == null)
    {
      // Order on screen: prompt, email field, phone field, then help text.
      this.emailAccountForm = new Form(Localizer.localize("Your Email Account"), new Item[] { getEmailPromptText(), getEmailAddressField(), getMobileNumberField(), getEmailHelpText() });
      this.emailAccountForm.addCommand(this.okCommand);
      this.emailAccountForm.addCommand(this.cancelCommand);
      this.emailAccountForm.setCommandListener(this);
    }
    return this.emailAccountForm;
  }

  /**
   * Has Back instead of Cancel, letting the user return to the email screen without losing
   * entries.
   */
  public final Form getCreateAccountForm() {
    if (this.createAccountForm == null)
    {
      this.createAccountForm = new Form(Localizer.localize("Create MovaMessanger Account"), new Item[] { getCreateAccountText(), getCreateLoginField(), getCreatePasswordField(), getConfirmPasswordField() });
      this.createAccountForm.addCommand(this.backCommand);
      this.createAccountForm.addCommand(this.okCommand);
      this.createAccountForm.setCommandListener(this);
    }
    return this.createAccountForm;
  }

  private StringItem getEmailPromptText() {
    if (this.emailPromptText == null)
    {
      this.emailPromptText = new StringItem(null, Localizer.localize("Please provide us with your email address and phone number:"));
      this.emailPromptText.setFont(getSmallFont());
    }
    return this.emailPromptText;
  }

  private TextField getEmailAddressField() {
    if (this.emailAddressField == null)
    {
      // Email-address constraint with a 96-character limit; the input mode hint starts entry in
      // lowercase Latin letters.
      this.emailAddressField = new TextField(Localizer.localize("Your Email Address"), "", 96, TextField.EMAILADDR);
      this.emailAddressField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.emailAddressField; }

  private TextField getMobileNumberField() {
    if (this.mobileNumberField == null)
    {
      // Phone-number constraint with a 32-character limit, which the device enforces.
      this.mobileNumberField = new TextField(Localizer.localize("Your Mobile Number"), "", 32, TextField.PHONENUMBER);
      this.mobileNumberField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.mobileNumberField; }

  private StringItem getEmailHelpText() {
    if (this.emailHelpText == null)
    {
      this.emailHelpText = new StringItem(null, Localizer.localize("Please ensure that your phone number includes the full area and country code.  You will need this set properly to use your account if you lose your password."));
      this.emailHelpText.setFont(getSmallFont());
    }
    return this.emailHelpText;
  }

  private StringItem getCreateAccountText() {
    if (this.createAccountText == null)
    {
      this.createAccountText = new StringItem(null, Localizer.localize("Please decide on a Login and Password for a new Movamail account.  This is different than your email account."));
      this.createAccountText.setFont(getSmallFont());
    }
    return this.createAccountText;
  }

  private TextField getCreateLoginField() {
    if (this.createLoginField == null)
    {
      // Login is limited to 16 characters, while commandAction requires at least 5.
      this.createLoginField = new TextField(Localizer.localize("Create Login"), "", 16, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);
      this.createLoginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.createLoginField; }

  private TextField getCreatePasswordField() {
    if (this.createPasswordField == null)
    {
      // A null initial text gives an empty field in MIDP, just like "".
      this.createPasswordField = new TextField(Localizer.localize("Create Password"), null, 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.createPasswordField; }

  private TextField getConfirmPasswordField() {
    if (this.confirmPasswordField == null)
    {
      this.confirmPasswordField = new TextField(Localizer.localize("Confirm Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.confirmPasswordField; }

  public final Form getConnectionFailedForm() {
    if (this.connectionFailedForm == null)
    {
      this.connectionFailedForm = new Form(Localizer.localize("Connection Failed"), new Item[] { getConnectionFailedText() });
      this.connectionFailedForm.addCommand(this.okCommand);
      this.connectionFailedForm.setCommandListener(this);
    }
    return this.connectionFailedForm;
  }

  private StringItem getConnectionFailedText() {
    if (this.connectionFailedText == null)
    {
      this.connectionFailedText = new StringItem(null, Localizer.localize("The software was unable to connect to the Movamessenger servers. Please check your phone's settings to ensure you have the correct APN configured for Internet use.  You should contact your phone company for assistance.\n\nPress OK to connect to our trouble shooting web site."));
      this.connectionFailedText.setFont(getSmallFont());
    }
    return this.connectionFailedText; }

  /**
   * Passing recreate as true discards the previous box and its text; commandAction only matches
   * the instance currently stored, so an older box would no longer be handled.
   */
  public final TextBox getSendMessageBox(boolean recreate) {
    if ((this.sendMessageBox == null) || (recreate))
    {
      // Allows up to 4096 characters with sentence capitalization.
      this.sendMessageBox = new TextBox(Localizer.localize("Send Message"), "", 4096, TextField.INITIAL_CAPS_SENTENCE);
      this.sendMessageBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");

      this.sendMessageBox.addCommand(getSendCommand());
      this.sendMessageBox.addCommand(this.cancelCommand);
      this.sendMessageBox.setCommandListener(this);
    }

    return this.sendMessageBox; }

  /**
   * Built once and shared by both message boxes.
   */
  private Command getSendCommand() {
    if (this.sendCommand == null)
    {
      this.sendCommand = new Command(Localizer.localize("Send"), Command.OK, 1);
    }
    return this.sendCommand; }

  /**
   * Pre-fills login and password from CredentialStore only when the form is first built; later
   * changes to the stored values do not reach an existing form.
   */
  public final Form getLoginForm() {
    if (this.loginForm == null)
    {
      this.loginForm = new Form(Localizer.localize("Login & Password"), new Item[] { getLoginHelpText(), getLoginField(), getPasswordField() });
      this.loginForm.addCommand(getLoginCommand());
      this.loginForm.addCommand(this.cancelCommand);
      this.loginForm.addCommand(getForgotPasswordCommand());
      this.loginForm.setCommandListener(this);
      // Each value is copied only if non-null, so an empty store leaves the fields blank.
      if (CredentialStore.login != null) getLoginField().setString(CredentialStore.login);
      if (CredentialStore.password != null) getPasswordField().setString(CredentialStore.password);
    }
    return this.loginForm;
  }

  /**
   * Declared with the OK type, so commandAction tells it apart from the login command by identity,
   * not type.
   */
  private Command getForgotPasswordCommand() {
    if (this.forgotPasswordCommand == null)
    {
      this.forgotPasswordCommand = new Command(Localizer.localize("Forgot Password"), Command.OK, 1);
    }
    return this.forgotPasswordCommand; }

  private Command getLoginCommand() {
    if (this.loginCommand == null)
    {
      this.loginCommand = new Command(Localizer.localize("Login"), Command.OK, 1);
    }
    return this.loginCommand; }

  private StringItem getLoginHelpText() {
    if (this.loginHelpText == null)
    {
      this.loginHelpText = new StringItem(null, Localizer.localize("Set the Login and Password to use to connect to your MovaMessenger account."));
      this.loginHelpText.setFont(getSmallFont());
    }
    return this.loginHelpText; }

  private TextField getLoginField() {
    if (this.loginField == null)
    {
      // Login accepts up to 120 characters, while the password field below accepts only 16.
      this.loginField = new TextField(Localizer.localize("Login"), null, 120, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);
      this.loginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.loginField; }

  private TextField getPasswordField() {
    if (this.passwordField == null)
    {
      this.passwordField = new TextField(Localizer.localize("Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.passwordField; }

  public final Form getChangePasswordForm() {
    if (this.changePasswordForm == null)
    {
      this.changePasswordForm = new Form(Localizer.localize("Change Password"), new Item[] { getChangePasswordText(), getCurrentPasswordField(), getNewPasswordField(), getConfirmNewPasswordField() });
      this.changePasswordForm.addCommand(this.okCommand);
      this.changePasswordForm.addCommand(this.cancelCommand);
      this.changePasswordForm.setCommandListener(this);
    }
    return this.changePasswordForm;
  }

  private StringItem getChangePasswordText() {
    if (this.changePasswordText == null)
    {
      this.changePasswordText = new StringItem(null, Localizer.localize("Enter your current MovaMessenger account password, and the desired new one."));
      this.changePasswordText.setFont(getSmallFont());
    }
    return this.changePasswordText; }

  private TextField getCurrentPasswordField() {
    if (this.currentPasswordField == null)
    {
      this.currentPasswordField = new TextField(Localizer.localize("Current Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.currentPasswordField; }

  private TextField getNewPasswordField() {
    if (this.newPasswordField == null)
    {
      this.newPasswordField = new TextField(Localizer.localize("New Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.newPasswordField; }

  private TextField getConfirmNewPasswordField() {
    if (this.confirmNewPasswordField == null)
    {
      this.confirmNewPasswordField = new TextField(Localizer.localize("Confirm Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.confirmNewPasswordField; }

  /**
   * Has only an OK command, so the user leaves it by sending a valid address or through the
   * device.
   */
  private Form getForgotPasswordForm() {
    if (this.forgotPasswordForm == null)
    {
      this.forgotPasswordForm = new Form(Localizer.localize("Forgot Password"), new Item[] { getForgotPasswordText(), getForgotEmailField(), getForgotPasswordNoteText() });
      this.forgotPasswordForm.addCommand(this.okCommand);
      this.forgotPasswordForm.setCommandListener(this);
    }
    return this.forgotPasswordForm;
  }

  private StringItem getForgotPasswordText() {
    if (this.forgotPasswordText == null)
    {
      // Empty labels rather than null, unlike most other help texts here.
      this.forgotPasswordText = new StringItem("", Localizer.localize("Please enter the email address that you used to create your account.  If an account is found that matches that email address it will receive an email with a link to follow to reset your password.  "));
      this.forgotPasswordText.setFont(getSmallFont());
    }
    return this.forgotPasswordText; }

  private TextField getForgotEmailField() {
    if (this.forgotEmailField == null)
    {
      this.forgotEmailField = new TextField(Localizer.localize("Your Email Address"), null, 120, TextField.EMAILADDR);
      this.forgotEmailField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.forgotEmailField; }

  private StringItem getForgotPasswordNoteText() {
    if (this.forgotPasswordNoteText == null)
    {
      this.forgotPasswordNoteText = new StringItem("", Localizer.localize("Please note that you will not receive notification if the email address is not found.  If you cannot remember your email address that you used to register you will need to create a new account, support will not be able to help you."));
      this.forgotPasswordNoteText.setFont(getSmallFont());
    }
    return this.forgotPasswordNoteText; }

  /**
   * Starts empty and implicit; entries are filled elsewhere, and list indices are passed to
   * AppController as service indices.
   */
  public final List getAccountList() {
    if (this.accountList == null)
    {
      // Null title and empty string and image arrays produce a blank list.
      this.accountList = new List(null, List.IMPLICIT, new String[0], new Image[0]);
      this.accountList.addCommand(this.cancelCommand);
      this.accountList.addCommand(getDisplayCommand());
      this.accountList.addCommand(getAddServiceCommand());
      this.accountList.addCommand(getChangePasswordCommand());
      this.accountList.addCommand(getRemoveServiceCommand());
      this.accountList.addCommand(getConnectCommand());
      this.accountList.addCommand(getDisconnectCommand());

      this.accountList.setCommandListener(this);

      // Selecting an entry directly fires the display command, the same as choosing Display from
      // the menu.
      this.accountList.setSelectCommand(getDisplayCommand());
    }
    return this.accountList;
  }

  private Command getDisplayCommand() {
    if (this.displayCommand == null)
    {
      this.displayCommand = new Command(Localizer.localize("Display"), Command.OK, 1);
    }
    return this.displayCommand; }

  private Command getAddServiceCommand() {
    if (this.addServiceCommand == null)
    {
      this.addServiceCommand = new Command(Localizer.localize("Add service"), Command.OK, 1);
    }
    return this.addServiceCommand; }

  private Command getChangePasswordCommand() {
    if (this.changePasswordCommand == null)
    {
      this.changePasswordCommand = new Command(Localizer.localize("Change password"), Command.OK, 1);
    }
    return this.changePasswordCommand; }

  private Command getRemoveServiceCommand() {
    if (this.removeServiceCommand == null)
    {
      this.removeServiceCommand = new Command(Localizer.localize("Remove service"), Command.OK, 1);
    }
    return this.removeServiceCommand; }

  private Command getConnectCommand() {
    if (this.connectCommand == null)
    {
      this.connectCommand = new Command(Localizer.localize("Connect"), Command.OK, 1);
    }
    return this.connectCommand; }

  private Command getDisconnectCommand() {
    if (this.disconnectCommand == null)
    {
      this.disconnectCommand = new Command(Localizer.localize("Disconnect"), Command.OK, 1);
    }
    return this.disconnectCommand; }

  private Form getServiceInfoForm() {
    if (this.serviceInfoForm == null)
    {
      this.serviceInfoForm = new Form(Localizer.localize("Service Information"), new Item[] { getServiceInfoText() });
      this.serviceInfoForm.addCommand(this.okCommand);
      this.serviceInfoForm.setCommandListener(this);
    }
    return this.serviceInfoForm;
  }

  /**
   * Public and created empty so the caller can fill in the service details before the information
   * form is shown.
   */
  public final StringItem getServiceInfoText() {
    if (this.serviceInfoText == null)
    {
      this.serviceInfoText = new StringItem(null, "");
    }
    return this.serviceInfoText; }

  /**
   * Only explains the next step; OK leads to the network list, where the real choice is made.
   */
  public final Form getAddImServiceForm() {
    if (this.addImServiceForm == null)
    {
      this.addImServiceForm = new Form(Localizer.localize("Add IM Service"), new Item[] { getAddImServiceText() });
      this.addImServiceForm.addCommand(this.okCommand);
      this.addImServiceForm.addCommand(this.cancelCommand);
      this.addImServiceForm.setCommandListener(this);
    }
    return this.addImServiceForm;
  }

  public final Form getChangeImPasswordForm() {
    if (this.changeImPasswordForm == null)
    {
      // The password field here is read when the form is confirmed; only its length is checked in
      // this class before saveService is called.
      this.changeImPasswordForm = new Form(Localizer.localize("Change IM Password"), new Item[] { getChangeImPasswordText(), getImPasswordField() });
      this.changeImPasswordForm.addCommand(this.okCommand);
      this.changeImPasswordForm.addCommand(this.cancelCommand);
      this.changeImPasswordForm.setCommandListener(this);
    }
    return this.changeImPasswordForm;
  }

  private StringItem getAddImServiceText() {
    if (this.addImServiceText == null)
    {
      this.addImServiceText = new StringItem(null, Localizer.localize("Please select the type of Instant Messaging service you wish to add.  You must already have an account with that service."));
      this.addImServiceText.setFont(getSmallFont());
    }
    return this.addImServiceText; }

  private StringItem getChangeImPasswordText() {
    if (this.changeImPasswordText == null)
    {
      this.changeImPasswordText = new StringItem(null, Localizer.localize("Please enter the password for the IM service."));
      this.changeImPasswordText.setFont(getSmallFont());
    }
    return this.changeImPasswordText; }

  /**
   * The entry order defines the network indices used by updateServiceLabel and by the
   * account-details checks in commandAction.
   */
  public final List getImNetworkList() {
    if (this.imNetworkList == null)
    {
      // Twelve entries with twelve null images; both arrays must have the same length.
      this.imNetworkList = new List(Localizer.localize("IM Network"), List.IMPLICIT, new String[] { "MSN", "Yahoo", "AIM", "ICQ", "GTalk", "QQ", "Jabber", "Gadu-Gadu", "GroupWise", "IRC", "SIMPLE", "Zephyr" }, new Image[] { null, null, null, null, null, null, null, null, null, null, null, null });

      // Preselects the first entry so getSelectedIndex returns a valid index even if the user
      // confirms without moving.
      this.imNetworkList.setSelectedIndex(0, true);

      this.imNetworkList.addCommand(this.okCommand);
      this.imNetworkList.addCommand(this.cancelCommand);

      this.imNetworkList.setCommandListener(this);

      // Selecting an item acts as OK, so a single press moves on to account details.
      this.imNetworkList.setSelectCommand(this.okCommand);
    }

    return this.imNetworkList; }

  /**
   * Private and reached only after a network is chosen in the IM network list.
   */
  private Form getAccountDetailsForm() {
    if (this.accountDetailsForm == null)
    {
      this.accountDetailsForm = new Form(Localizer.localize("Account Details"), new Item[] { getAccountLoginField(), getAccountPasswordField() });

      this.accountDetailsForm.addCommand(this.okCommand);
      this.accountDetailsForm.addCommand(this.cancelCommand);
      this.accountDetailsForm.setCommandListener(this);
    }

    return this.accountDetailsForm;
  }

  /**
   * Reached only from the account-details branch for network index 6, after the port has been
   * given a default.
   */
  private Form getServerInfoForm() {
    if (this.serverInfoForm == null)
    {
      this.serverInfoForm = new Form(Localizer.localize("Server Information"), new Item[] { getServerField(), getPortField(), getSslOptions() });

      this.serverInfoForm.addCommand(this.okCommand);
      this.serverInfoForm.addCommand(this.cancelCommand);
      this.serverInfoForm.setCommandListener(this);
    }

    return this.serverInfoForm;
  }

  /**
   * Public so other code can pre-fill or read the login being edited; commandAction may rewrite it
   * for some networks.
   */
  public final TextField getAccountLoginField() {
    if (this.accountLoginField == null)
    {
      this.accountLoginField = new TextField(Localizer.localize("Login"), null, 120, TextField.INITIAL_CAPS_SENTENCE);

      this.accountLoginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    return this.accountLoginField; }

  public final TextField getAccountPasswordField() {
    if (this.accountPasswordField == null)
    {
      // IM passwords accept up to 30 characters, against 16 for the account's own password.
      this.accountPasswordField = new TextField(Localizer.localize("Password"), "", 30, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.accountPasswordField; }

  public final TextField getImPasswordField() {
    if (this.imPasswordField == null)
    {
      this.imPasswordField = new TextField(Localizer.localize("Password"), "", 30, TextField.PASSWORD | TextField.NON_PREDICTIVE);
    }
    return this.imPasswordField; }

  public final TextField getServerField() {
    if (this.serverField == null)
    {
      // Up to 60 characters; commandAction rejects anything shorter than 5.
      this.serverField = new TextField(Localizer.localize("Server"), null, 60, TextField.INITIAL_CAPS_SENTENCE);

      this.serverField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    return this.serverField; }

  public final TextField getPortField() {
    if (this.portField == null)
    {
      // Numeric constraint limits input to digits, but an empty field is still possible and is
      // treated as port 0 on confirm.
      this.portField = new TextField(Localizer.localize("Port"), null, 20, TextField.NUMERIC);
    }
    return this.portField; }

  public final ChoiceGroup getSslOptions() {
    if (this.sslOptions == null)
    {
      // One entry and one null image, with its flag set to off.
      this.sslOptions = new ChoiceGroup(Localizer.localize("Options"), ChoiceGroup.MULTIPLE, new String[] { Localizer.localize("Enable SSL") }, new Image[] { null });

      this.sslOptions.setSelectedFlags(new boolean[] { false });
    }

    return this.sslOptions; }

  /**
   * Shows whatever text has been placed in the shared buddy info item; OK returns to the main
   * display.
   */
  public final Form getBuddyInfoForm() {
    if (this.buddyInfoForm == null)
    {
      this.buddyInfoForm = new Form(Localizer.localize("Buddy Information"), new Item[] { getBuddyInfoText() });

      this.buddyInfoForm.addCommand(this.okCommand);
      this.buddyInfoForm.setCommandListener(this);
    }

    return this.buddyInfoForm;
  }

  public final StringItem getBuddyInfoText() {
    if (this.buddyInfoText == null)
    {
      this.buddyInfoText = new StringItem(null, "");
    }
    return this.buddyInfoText; }

  public final List getBuddyNetworkList() {
    if (this.buddyNetworkList == null)
    {
      // Starts empty; its selected index is passed as the network index when a buddy is added, so
      // entries must be filled before it is shown.
      this.buddyNetworkList = new List(Localizer.localize("Choose Buddy Network"), List.IMPLICIT, new String[0], new Image[0]);

      this.buddyNetworkList.addCommand(this.cancelCommand);
      this.buddyNetworkList.addCommand(this.okCommand);
      this.buddyNetworkList.setCommandListener(this);

      this.buddyNetworkList.setSelectCommand(this.okCommand);
    }

    return this.buddyNetworkList; }

  private Form getAddBuddyForm() {
    if (this.addBuddyForm == null)
    {
      this.addBuddyForm = new Form(Localizer.localize("Add Buddy"), new Item[] { getBuddyNameField(), getBuddyAliasField() });
      this.addBuddyForm.addCommand(this.okCommand);
      this.addBuddyForm.addCommand(this.cancelCommand);
      this.addBuddyForm.setCommandListener(this);
    }

    return this.addBuddyForm;
  }

  /**
   * Uses cancelRenameCommand instead of the shared cancel so the rename branch sees the cancel
   * itself.
   */
  public final Form getRenameBuddyForm() {
    if (this.renameBuddyForm == null)
    {
      this.renameBuddyForm = new Form(Localizer.localize("Rename Buddy"), new Item[] { getRenameAliasField() });
      this.renameBuddyForm.addCommand(this.okCommand);
      this.renameBuddyForm.addCommand(this.cancelRenameCommand);
      this.renameBuddyForm.setCommandListener(this);
    }

    return this.renameBuddyForm;
  }

  public final TextField getBuddyNameField() {
    if (this.buddyNameField == null)
    {
      this.buddyNameField = new TextField(Localizer.localize("Name"), null, 60, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);

      this.buddyNameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    return this.buddyNameField; }

  public final TextField getBuddyAliasField() {
    if (this.buddyAliasField == null)
    {
      this.buddyAliasField = new TextField(Localizer.localize("Alias (optional)"), null, 60, TextField.NON_PREDICTIVE);
    }
    return this.buddyAliasField; }

  public final TextField getRenameAliasField() {
    if (this.renameAliasField == null)
    {
      this.renameAliasField = new TextField(Localizer.localize("Enter new alias"), null, 60, TextField.NON_PREDICTIVE);
    }
    return this.renameAliasField; }

  public final List getMergeContactsList() {
    if (this.mergeContactsList == null)
    {
      // Unlike the single-choice lists, no select command is set; the merge starts only from OK.
      this.mergeContactsList = new List(Localizer.localize("Merge Contacts Together"), List.MULTIPLE, new String[0], new Image[0]);

      this.mergeContactsList.addCommand(this.cancelCommand);
      this.mergeContactsList.addCommand(this.okCommand);
      this.mergeContactsList.setCommandListener(this);
    }

    return this.mergeContactsList;
  }

  /**
   * Prompt, status choice and optional message; OK sends the status through getStatusValue.
   */
  public final Form getSetStatusForm() {
    if (this.setStatusForm == null)
    {
      this.setStatusForm = new Form(Localizer.localize("Set Status"), new Item[] { getSetStatusText(), getStatusChoice(), getStatusMessageField() });
      this.setStatusForm.addCommand(this.okCommand);
      this.setStatusForm.addCommand(this.cancelCommand);
      this.setStatusForm.setCommandListener(this);
    }
    return this.setStatusForm;
  }

  private StringItem getSetStatusText() {
    if (this.setStatusText == null)
    {
      this.setStatusText = new StringItem(null, Localizer.localize("Fill in your desired status and, optionally, the status message."));
    }
    return this.setStatusText;
  }

  /**
   * Selects the status choice entry that matches the given string; any unrecognized string selects
   * entry 0, and a null string throws.
   */
  public final void setStatus(String status) {
    // Default index used when none of the four known strings matches.
    int i = 0;
    if (status.equals("available"))
      i = 0;
    else if (status.equals("away"))
      i = 1;
    else if (status.equals("unavailable"))
      i = 2;
    else if (status.equals("invisible")) {
      i = 3;
    }
    // For an exclusive group, selecting one entry clears the others.
    getStatusChoice().setSelectedIndex(i, true);
  }

  /**
   * Reverses setStatus: index 2, labelled Busy, yields "unavailable", and a selection outside 0 to
   * 3 yields "available".
   */
  private String getStatusValue() {
    int i = getStatusChoice().getSelectedIndex();

    if (i == 0)
      return "available";
    if (i == 1)
      return "away";
    if (i == 2)
      return "unavailable";
    if (i == 3) {
      return "invisible";
    }
    // Reached only for an index outside 0 to 3, such as -1 when nothing is selected.
    return "available";
  }

  private ChoiceGroup getStatusChoice()
  {
    if (this.statusChoice == null)
    {
      // Shown labels are localized, but the values sent come from getStatusValue, so translations
      // do not change the protocol strings.
      this.statusChoice = new ChoiceGroup(Localizer.localize("Status"), ChoiceGroup.EXCLUSIVE, new String[] { Localizer.localize("Available"), Localizer.localize("Away"), Localizer.localize("Busy"), Localizer.localize("Invisible") }, new Image[] { null, null, null, null });

      this.statusChoice.setSelectedFlags(new boolean[] { true, false, false, false });
    }

    return this.statusChoice;
  }

  /**
   * Free text up to 255 characters with no constraint; it may be left empty.
   */
  public final TextField getStatusMessageField()
  {
    if (this.statusMessageField == null)
    {
      this.statusMessageField = new TextField(Localizer.localize("Status Message"), null, 255, TextField.ANY);
    }

    return this.statusMessageField; }

  /**
   * Collects a friend's phone number; OK sends the invitation only when the number is non-empty.
   */
  public final Form getInviteBuddyForm() {
    if (this.inviteBuddyForm == null)
    {
      this.inviteBuddyForm = new Form(Localizer.localize("Invite Buddy"), new Item[] { getInviteText(), getFriendMobileField() });

      this.inviteBuddyForm.addCommand(this.okCommand);
      this.inviteBuddyForm.addCommand(this.cancelCommand);
      this.inviteBuddyForm.setCommandListener(this);
    }
    return this.inviteBuddyForm;
  }

  private StringItem getInviteText() {
    if (this.inviteText == null)
    {
      this.inviteText = new StringItem(null, Localizer.localize("Send a SMS to your friend with a link for them to get MovaMessenger."));
    }
    return this.inviteText;
  }

  private TextField getFriendMobileField() {
    if (this.friendMobileField == null)
    {
      this.friendMobileField = new TextField(Localizer.localize("Your friend's mobile number:"), null, 32, TextField.PHONENUMBER);
    }
    return this.friendMobileField;
  }

  public final Form getUpdateVersionForm() {
    if (this.updateVersionForm == null)
    {
      this.updateVersionForm = new Form(Localizer.localize("Update Version"), new Item[] { getUpdateVersionText() });

      this.updateVersionForm.addCommand(this.okCommand);
      this.updateVersionForm.setCommandListener(this);
    }
    return this.updateVersionForm;
  }

  private StringItem getUpdateVersionText() {
    if (this.updateVersionText == null)
    {
      this.updateVersionText = new StringItem(null, Localizer.localize("This software is out of date, you should upgrade it.  Press OK to download a new version."));
    }
    return this.updateVersionText;
  }

  /**
   * Prompt, phone field and billing text; OK requires at least 5 characters.
   */
  public final Form getSmsPaymentForm() {
    if (this.smsPaymentForm == null)
    {
      this.smsPaymentForm = new Form(Localizer.localize("SMS Payment"), new Item[] { getSmsPaymentText(), getSmsMobileField(), getBillingText() });

      this.smsPaymentForm.addCommand(this.okCommand);
      this.smsPaymentForm.addCommand(this.cancelCommand);
      this.smsPaymentForm.setCommandListener(this);
    }
    return this.smsPaymentForm;
  }

  public final Form getCreditCardPaymentForm() {
    if (this.creditCardPaymentForm == null)
    {
      // The billing text is copied into a new StringItem because its original already belongs to
      // the SMS payment form and a MIDP Item may be in only one form.
      this.creditCardPaymentForm = new Form(Localizer.localize("Credit Card Payment"), new Item[] { getCreditCardText(), getCardNumberField(), getExpiryDateField(), getOwnerNameField(), new StringItem(null, getBillingText().getText()) });
      this.creditCardPaymentForm.addCommand(this.okCommand);
      this.creditCardPaymentForm.addCommand(this.cancelCommand);
      this.creditCardPaymentForm.setCommandListener(this);
    }
    return this.creditCardPaymentForm;
  }

  public final List getPaymentTypeList() {
    if (this.paymentTypeList == null)
    {
      // Type 3 is the MIDP value of List.IMPLICIT, so selecting an entry acts as OK via the select
      // command.
      this.paymentTypeList = new List(Localizer.localize("Choose Payment Type"), 3, new String[] { Localizer.localize("SMS Billing"), Localizer.localize("Credit Card") }, new Image[] { null, null });

      // Both flags are passed as false, leaving the initial selection to the implementation.
      this.paymentTypeList.setSelectedFlags(new boolean[] { false, false });

      this.paymentTypeList.addCommand(this.okCommand);
      this.paymentTypeList.addCommand(this.cancelCommand);
      this.paymentTypeList.setCommandListener(this);

      this.paymentTypeList.setSelectCommand(this.okCommand);
    }

    return this.paymentTypeList; }

  private StringItem getSmsPaymentText() {
    if (this.smsPaymentText == null)
    {
      this.smsPaymentText = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your mobile number to subscriber through text message."));
    }
    return this.smsPaymentText;
  }

  private StringItem getBillingText() {
    if (this.billingText == null)
    {
      this.billingText = new StringItem(null, Localizer.localize("You will be billed $1 per month."));
    }
    return this.billingText;
  }

  private StringItem getCreditCardText() {
    if (this.creditCardText == null)
    {
      this.creditCardText = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your credit card information to subscribe through text message."));
    }
    return this.creditCardText;
  }

  private TextField getSmsMobileField() {
    if (this.smsMobileField == null)
    {
      // Constraint 3 is the MIDP TextField.PHONENUMBER value.
      this.smsMobileField = new TextField(Localizer.localize("Mobile Number"), null, 32, 3);
    }
    return this.smsMobileField;
  }

  private TextField getCardNumberField() {
    if (this.cardNumberField == null)
    {
      // Constraint 2 is the MIDP TextField.NUMERIC value, so only digits can be entered.
      this.cardNumberField = new TextField(Localizer.localize("Card Number"), null, 120, 2);
    }
    return this.cardNumberField;
  }

  private TextField getExpiryDateField() {
    if (this.expiryDateField == null)
    {
      // Constraint 0 is TextField.ANY, so the expiry date is free text and checked only for being
      // non-empty.
      this.expiryDateField = new TextField(Localizer.localize("Expiry Date"), null, 120, 0);

      this.expiryDateField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }
    return this.expiryDateField;
  }

  private TextField getOwnerNameField() {
    if (this.ownerNameField == null)
    {
      this.ownerNameField = new TextField(Localizer.localize("Owner Name"), null, 120, 0);
    }
    return this.ownerNameField;
  }

  /**
   * Groups the five settings choice groups; on OK commandAction reads them through AppController
   * and stores the result.
   */
  public final Form getSettingsForm() {
    if (this.settingsForm == null)
    {
      // Each choice group is also public, so other code can read or set the current values
      // directly.
      this.settingsForm = new Form(Localizer.localize("Settings"), new Item[] { getBuddyListOptions(), getFontSizeChoice(), getConnectionChoice(), getMiscOptions(), getUiColourChoice() });
      this.settingsForm.addCommand(this.okCommand);
      this.settingsForm.addCommand(this.cancelCommand);

      this.settingsForm.setCommandListener(this);
    }
    return this.settingsForm;
  }

  public final ChoiceGroup getBuddyListOptions() {
    if (this.buddyListOptions == null)
    {
      this.buddyListOptions = new ChoiceGroup(Localizer.localize("Buddy List"), ChoiceGroup.MULTIPLE, new String[] { Localizer.localize("Show Offline Buddies"), Localizer.localize("Sort By Status"), Localizer.localize("Use Groups"), Localizer.localize("Show Buddy Icons"), Localizer.localize("Online Alerts") }, new Image[] { null, null, null, null, null });

      // By default only the third option, Use Groups, is ticked.
      this.buddyListOptions.setSelectedFlags(new boolean[] { false, false, true, false, false });
    }
    return this.buddyListOptions; }

  public final ChoiceGroup getFontSizeChoice() {
    if (this.fontSizeChoice == null)
    {
      this.fontSizeChoice = new ChoiceGroup(Localizer.localize("Font Size"), ChoiceGroup.EXCLUSIVE, new String[] { Localizer.localize("Small"), Localizer.localize("Medium"), Localizer.localize("Large") }, new Image[] { null, null, null });

      // Small is selected first by default.
      this.fontSizeChoice.setSelectedFlags(new boolean[] { true, false, false });
    }
    return this.fontSizeChoice; }

  public final ChoiceGroup getConnectionChoice() {
    if (this.connectionChoice == null)
    {
      this.connectionChoice = new ChoiceGroup(Localizer.localize("Connection"), ChoiceGroup.EXCLUSIVE, new String[] { Localizer.localize("Socket (faster)"), Localizer.localize("HTTP (compatible)") }, new Image[] { null, null });

      // Socket is selected first by default.
      this.connectionChoice.setSelectedFlags(new boolean[] { true, false });
    }
    return this.connectionChoice; }

  public final ChoiceGroup getMiscOptions() {
    if (this.miscOptions == null)
    {
      this.miscOptions = new ChoiceGroup(Localizer.localize("Miscellaneous"), ChoiceGroup.MULTIPLE, new String[] { Localizer.localize("Play Sound on Alert") , Localizer.localize("Vibrate on message"), Localizer.localize("Use Animations"), Localizer.localize("Tell buddies about MovaMessenger"), Localizer.localize("Timestamp messages") }, new Image[] { null, null, null, null, null });

      // By default the first, second and fourth options are ticked.
      this.miscOptions.setSelectedFlags(new boolean[] { true, true, false, true, false });
    }
    return this.miscOptions; }

  public final ChoiceGroup getUiColourChoice() {
    if (this.uiColourChoice == null)
    {
      // A popup group with a null image array; MIDP then shows text only, and a popup group starts
      // with its first entry selected.
      this.uiColourChoice = new ChoiceGroup(Localizer.localize("UI Colour"), ChoiceGroup.POPUP, new String[] { Localizer.localize("Orange"), Localizer.localize("Blue"), Localizer.localize("Green"), Localizer.localize("Red"), Localizer.localize("Black") }, null);
    }

    return this.uiColourChoice; }

  /**
   * Display-only screen; OK returns to the main display.
   */
  public final Form getShortcutKeysForm() {
    if (this.shortcutKeysForm == null)
    {
      this.shortcutKeysForm = new Form(Localizer.localize("Shortcut keys"), new Item[] { getShortcutKeysText() });

      this.shortcutKeysForm.addCommand(this.okCommand);
      this.shortcutKeysForm.setCommandListener(this);
    }
    return this.shortcutKeysForm;
  }

  private StringItem getShortcutKeysText()
  {
    if (this.shortcutKeysText == null)
    {
      // Built once by appending localized lines, with a blank line between the contact and chat
      // sections.
      String str = "";
      str = str + Localizer.localize("Contact screen:") + "\n";
      str = str + Localizer.localize("1 - Write Message") + "\n";
      str = str + Localizer.localize("3 - Set Status") + "\n";
      str = str + Localizer.localize("7 - Quit") + "\n";
      str = str + Localizer.localize("9 - Preferences") + "\n";
      str = str + Localizer.localize("* View Message") + "\n\n";
      str = str + Localizer.localize("Chat screen:") + "\n";
      str = str + Localizer.localize("* - Next Message") + "\n";
      str = str + Localizer.localize("# - MSN/Yahoo Nudge/Buzz") + "\n";

      this.shortcutKeysText = new StringItem(null, str);
    }

    return this.shortcutKeysText;
  }

  private TextField getNameField()
  {
    if (this.nameField == null) {
      this.nameField = new TextField(Localizer.localize("Name"), null, 120, TextField.INITIAL_CAPS_SENTENCE);
    }

    return this.nameField; }

  /**
   * Text box whose result goes to the canvas info screen; recreate makes a fresh empty box, and
   * numeric chooses phone-number input instead of sentence capitalization.
   */
  public final TextBox getTextInputBox(boolean recreate, boolean numeric)
  {
    if ((this.textInputBox == null) || (recreate))
    {
      // The empty title and text mean callers supply any prompt; 255 characters is the limit.
      this.textInputBox = new TextBox("", "", 255, numeric ? TextField.PHONENUMBER : TextField.INITIAL_CAPS_SENTENCE);
      this.textInputBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      this.textInputBox.addCommand(this.okCommand);
      this.textInputBox.addCommand(this.cancelCommand);
      this.textInputBox.setCommandListener(this);
    }

    return this.textInputBox;
  }

  /**
   * Works like getSendMessageBox but for SMS text, using the same send command.
   */
  public final TextBox getSmsMessageBox(boolean recreate) {
    if ((this.smsMessageBox == null) || (recreate))
    {
      this.smsMessageBox = new TextBox(Localizer.localize("Send SMS Message"), "", 4096, TextField.INITIAL_CAPS_SENTENCE);
      this.smsMessageBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");

      this.smsMessageBox.addCommand(getSendCommand());
      this.smsMessageBox.addCommand(this.cancelCommand);
      this.smsMessageBox.setCommandListener(this);
    }

    return this.smsMessageBox; }

  /**
   * Handles every command from the screens built here: the two cancel-type commands are handled
   * first, then the branch whose cached screen matches the source displayable validates and acts.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    // Checked before the screen tests, so these commands never reach a screen branch and discard
    // anything typed.
    if ((command == this.cancelCommand) || (command == this.exitCommand))
    {
      MainCanvas.movaChat.displayMain(false);
      return;
    }

    // Stands apart from the else-if chain below, but the welcome form matches none of those tests,
    // so nothing else runs for it.
    if (displayable == this.welcomeForm)
    {
      if (command == this.okCommand)
      {
        showScreen(getEmailAccountForm());
      }
    }

    // From here on, only the first matching screen branch runs.
    if (displayable == this.connectionFailedForm)
    {
      if (command == this.okCommand)
        AppController.getInstance().openFailureUrl();
    }
    else if (displayable == this.emailAccountForm)
    {
      if (command == this.okCommand)
      {
        // The email is checked before the phone number, so only the first problem is reported at a
        // time.
        String error = validateEmail(getEmailAddressField().getString());
        String mobile = getMobileNumberField().getString();

        // A non-empty result means the email failed; a phone number is only required to be
        // non-empty.
        if (error.length() > 0) {
          showError(error);
        } else if (mobile.length() == 0)
          showError(Localizer.localize("Please provide your mobile number."));
        else
          showScreen(getCreateAccountForm());
      }
    }
    else if (displayable == this.createAccountForm)
    {
      if (command == this.backCommand)
      {
        showScreen(getEmailAccountForm());
      }
      else if (command == this.okCommand)
      {
        // Checks run in order: login length, password length, then matching confirmation; for
        // example a 5-character password typed identically twice passes.
        if (getCreateLoginField().getString().length() < 5)
        {
          showError(Localizer.localize("Your new Login must be at least 5 characters."));
        }
        else if (getCreatePasswordField().getString().length() < 5)
        {
          showError(Localizer.localize("Your new password must be at least 5 characters."));
        }
        else if (!getCreatePasswordField().getString().equals(getConfirmPasswordField().getString()))
        {
          showError(Localizer.localize("Your passwords do not match."));
        }
        else
        {
          // Email and mobile come from the earlier email screen's fields, which stay cached, so
          // that screen must have been confirmed first in this flow.
          String email = getEmailAddressField().getString();
          String mobile = getMobileNumberField().getString();

          String login = getCreateLoginField().getString();
          String password = getCreatePasswordField().getString();

          // The new credentials are written to the static store before registering, and any old
          // session token is cleared so it cannot be reused for the new account.
          CredentialStore.login = login;
          CredentialStore.password = password;

          CredentialStore.sessionToken = null;

          // Returns to the main display first, then starts registration.
          MainCanvas.movaChat.displayMain();
          AppController.getInstance().register(email, mobile, password, login);
        }
      }
    }
    else if (displayable == this.sendMessageBox)
    {
      if (command == this.sendCommand)
      {
        String text = getSendMessageBox(false).getString();

        // An empty message is ignored and the box stays on screen.
        if ((text != null) && (text.length() > 0))
        {
          MainCanvas.movaChat.displayMain();
          AppController.getInstance().sendChatMessage(text);
        }
      }
    }
    else if (displayable == this.loginForm)
    {
      if (command == this.loginCommand)
      {
        // Password length is checked before login length, so with both too short only the password
        // error appears.
        if (getPasswordField().getString().length() < 5)
        {
          showError(Localizer.localize("Your password must be at least 5 characters."));
        }
        else if (getLoginField().getString().length() < 5)
        {
          showError(Localizer.localize("Your login must be at least 5 characters."));
        }
        else
        {
          // Stores the credentials and clears the session token before saving, so a fresh login is
          // forced.
          CredentialStore.login = getLoginField().getString();
          CredentialStore.password = getPasswordField().getString();

          CredentialStore.sessionToken = null;
          // A failure to save the settings is ignored; login still goes ahead with the in-memory
          // values.
          try
          {
            CredentialStore.saveSettings();
          }
          catch (Exception e)
          {
          }
          // The main display is shown before the login starts.
          MainCanvas.movaChat.displayMain();
          AppController.getInstance().login();
        }
      }
      else if (command == this.forgotPasswordCommand)
      {
        showScreen(getForgotPasswordForm());
      }
    }
    else if (displayable == this.changePasswordForm)
    {
      if (command == this.okCommand)
      {
        String currentPassword = getCurrentPasswordField().getString();
        String newPassword = getNewPasswordField().getString();
        String confirmPassword = getConfirmNewPasswordField().getString();

        // Checks run in order: empty current password, new password shorter than 5, then a
        // mismatch with the confirmation.
        if (currentPassword.length() == 0)
          showError(Localizer.localize("Please provide your current password."));
        else if (newPassword.length() < 5)
          showError(Localizer.localize("Please use at least 5 characters for your new password."));
        else if (newPassword.equals(confirmPassword)) {
          // Here the request is sent before returning to the main display.
          AppController.getInstance().sendPasswordChange(currentPassword, newPassword);
          MainCanvas.movaChat.displayMain();
        }
        else
        {
          showError(Localizer.localize("Passwords do not match."));
        }
      }
    }
    else if (displayable == this.forgotPasswordForm)
    {
      if (command == this.okCommand)
      {
        // Reuses validateEmail, so the same 6-character, '@' and '.' rule applies.
        String error = validateEmail(getForgotEmailField().getString());
        if (error.length() > 0)
        {
          showError(error);
        }
        else
        {
          MainCanvas.movaChat.displayMain();

          // Reads the field again rather than reusing a variable; the value is the same one just
          // validated.
          AppController.getInstance().requestAccountInfo(getForgotEmailField().getString());
        }
      }
    }
    else if (displayable == this.accountList)
    {
      int index;
      if (command == this.displayCommand)
      {
        // A negative index means no entry is selected, for example when the list is empty, and the
        // command is ignored.
        if ((index = getAccountList().getSelectedIndex()) < 0)
          return;
        // AppController fills the service details first, then the information form shows them.
        AppController.getInstance().showServiceDetails(index);
        showScreen(getServiceInfoForm());
      }
      else if (command == this.addServiceCommand)
      {
        // Starts the add-service flow in AppController; no selection is needed.
        AppController.getInstance().resetServiceForm();
      }
      else if (command == this.changePasswordCommand)
      {
        // Without a valid selection this command does nothing.
        if ((index = getAccountList().getSelectedIndex()) >= 0)
          AppController.getInstance().editService(index);
      }
      else if (command == this.removeServiceCommand)
      {
        if ((index = getAccountList().getSelectedIndex()) < 0)
          return;
        MainCanvas.movaChat.displayMain(false);

        // The index is stored on AppController before the canvas dialog opens, so the dialog can
        // act on the chosen service.
        AppController.getInstance().editedServiceIndex = index;
        this.canvas.dialog.openDialog(2);
      }
      else if (command == this.connectCommand)
      {
        if ((index = getAccountList().getSelectedIndex()) < 0)
          return;
        // The list index is translated to a service type, and that type, not the index, is used
        // for the state check and the connect call.
        int serviceId = AppController.getInstance().getServiceTypeOf(index);

        // Connecting an already connected service only shows an error and leaves the list on
        // screen.
        if (AppController.getInstance().isServiceConnected(serviceId)) {
          showError(Localizer.localize("This service is already connected."));
        }
        else
        {
          MainCanvas.movaChat.displayMain(false);

          AppController.getInstance().connectService(serviceId);
        }
      }
      else if (command == this.disconnectCommand)
      {
        if ((index = getAccountList().getSelectedIndex()) < 0)
          return;
        // Same translation as connect; disconnecting a service that is not connected shows an
        // error instead.
        int serviceId = AppController.getInstance().getServiceTypeOf(index);

        if (!AppController.getInstance().isServiceConnected(serviceId)) {
          showError(Localizer.localize("This service is not connected."));
        }
        else
        {
          MainCanvas.movaChat.displayMain(false);

          AppController.getInstance().disconnectService(serviceId);
        }
      }
    }
    else if (displayable == this.serviceInfoForm)
    {
      // OK returns to the account list rather than the main display.
      if (command == this.okCommand)
        showScreen(getAccountList());
    }
    else if (displayable == this.addImServiceForm)
    {
      if (command == this.okCommand)
      {
        showScreen(getImNetworkList());
      }
    }
    else if (displayable == this.changeImPasswordForm)
    {
      if (command == this.okCommand)
      {
        // Passwords of 5 characters or more are saved; shorter ones show an error and keep the
        // form open.
        if (getImPasswordField().getString().length() >= 5)
        {
          MainCanvas.movaChat.displayMain();

          AppController.getInstance().saveService();
        }
        else
        {
          showError(Localizer.localize("Please provide a valid password."));
        }
      }
    }
    else if (displayable == this.imNetworkList)
    {
      if (command == this.okCommand)
      {
        // Passes the chosen network index to AppController before account details are entered.
        AppController.getInstance().updateServiceLabel(getImNetworkList().getSelectedIndex());

        showScreen(getAccountDetailsForm());
      }
    }
    else if (displayable == this.accountDetailsForm)
    {
      if (command == this.okCommand)
      {
        String login = getAccountLoginField().getString();
        String password = getAccountPasswordField().getString();

        // Indices follow the IM network list: 1 Yahoo, 4 GTalk, 6 Jabber, 9 IRC
        int networkIndex = getImNetworkList().getSelectedIndex();

        // Checks run in order: login length, password length (skipped for index 9), the index 9
        // address format, then the path for the chosen network.
        if (login.length() < 5)
        {
          showError(Localizer.localize("Please provide a valid login name."));
        }
        else if ((password.length() < 5) && (networkIndex != 9))
        {
          // For example index 9 with a 3-character password passes this check, while any other
          // index with it fails.
          showError(Localizer.localize("Please provide a valid password."));
        }
        else if ((networkIndex == 9) && ((login.indexOf('@') == -1) || (login.indexOf('.') == -1)))
        {
          // Index 9 logins need both an '@' and a '.', checked anywhere in the string.
          showError(Localizer.localize("The IRC ID must be formed as name@server."));
        }
        else if (networkIndex != 6)
        {
          // For index 4 a login without '@' gets a fixed domain suffix appended in the field
          // before saving.
          if ((networkIndex == 4) && 
            (login.indexOf('@') == -1)) getAccountLoginField().setString(login + "@gmail.com");

          // For index 1 a login ending in that fixed 10-character suffix is cut before it: a
          // 15-character login keeps its first 5 characters.
          if ((networkIndex == 1) && 
            (login.endsWith("@yahoo.com"))) getAccountLoginField().setString(login.substring(0, login.length() - 10));

          // The login field has been adjusted before saveService runs, so anything reading the
          // field afterwards sees the rewritten value.
          MainCanvas.movaChat.displayMain();

          AppController.getInstance().saveService();
        }
        else
        {
          // Jabber asks for the server details next
          if (getPortField().getString().length() == 0)
            getPortField().setString("5222");
          // The port was set to its default only when empty, so a port typed earlier survives; the
          // server form validates and saves next.
          showScreen(getServerInfoForm());
        }
      }
    }
    else if (displayable == this.serverInfoForm)
    {
      if (command == this.okCommand)
      {
        String server = getServerField().getString();

        // Stays 0 when the port text is empty or not a number, so the range check below rejects
        // it.
        int port = 0;
        try
        {
          port = Integer.parseInt(getPortField().getString());
        }
        catch (Exception e)
        {
        }

        // The server name must have at least 5 characters.
        if (server.length() < 5)
        {
          showError(Localizer.localize("Please provide a valid login name."));
        }
        else if ((port >= 65536) || (port <= 0))
        {
          // Accepts 1 to 65535; for example 65536 and 0 are both rejected.
          showError(Localizer.localize("Please provide a valid port number."));
        }
        else
        {
          MainCanvas.movaChat.displayMain();
          AppController.getInstance().saveService();
        }
      }
    }
    else if (displayable == this.buddyInfoForm)
    {
      if (command == this.okCommand)
        MainCanvas.movaChat.displayMain();
    }
    else if (displayable == this.buddyNetworkList)
    {
      if (command == this.okCommand)
        showScreen(getAddBuddyForm());
    }
    else if (displayable == this.addBuddyForm)
    {
      if (command == this.okCommand)
      {
        // The alias may be empty; only the name is checked.
        String name = getBuddyNameField().getString();
        String alias = getBuddyAliasField().getString();

        // Names need at least 2 characters.
        if (name.length() >= 2)
        {
          // The network is the entry chosen earlier in the buddy network list, passed as an index.
          int networkIndex = getBuddyNetworkList().getSelectedIndex();

          AppController.getInstance().addBuddyOnService(networkIndex, alias, name);

          MainCanvas.movaChat.displayMain(false);
        }
        else {
          showError(Localizer.localize("Please provide a valid buddy name."));
        }
      }
    }
    else if (displayable == this.renameBuddyForm)
    {
      if (command == this.okCommand)
      {
        String alias;
        // Any non-empty alias, even one character, is accepted.
        if ((alias = getRenameAliasField().getString()).length() >= 1)
        {
          AppController.getInstance().renameSelectedBuddy(alias);

          MainCanvas.movaChat.displayMain(false);
        }
        else {
          showError(Localizer.localize("The new alias cannot be empty."));
        }
      }
      else if (command == this.cancelRenameCommand)
      {
        // Reached only through the separate cancelRenameCommand, which the early cancel test does
        // not match.
        MainCanvas.movaChat.displayMain(false);
      }
    }
    else if (displayable == this.updateVersionForm)
    {
      if (command == this.okCommand)
        AppController.getInstance().openInfoUrl();
    }
    else if (displayable == this.smsPaymentForm)
    {
      if (command == this.okCommand)
      {
        String mobile;
        // Requires at least 5 characters before the payment is sent with the mobile number.
        if ((mobile = getSmsMobileField().getString()).length() >= 5)
        {
          AppController.getInstance().sendPaymentCard(mobile);
        }
        else {
          showError(Localizer.localize("Please provide a valid mobile number."));
        }
      }
    }
    else if (displayable == this.creditCardPaymentForm)
    {
      if (command == this.okCommand)
      {
        String cardNumber = getCardNumberField().getString();
        String expiryDate = getExpiryDateField().getString();
        String ownerName = getOwnerNameField().getString();

        // The card number needs at least 5 characters; the expiry date and owner only need to be
        // non-empty.
        if (cardNumber.length() < 5)
        {
          showError(Localizer.localize("Please provide the credit card number."));
        }
        else if (expiryDate.length() == 0)
        {
          showError(Localizer.localize("Please provide the expiry date."));
        }
        else if (ownerName.length() == 0)
        {
          showError(Localizer.localize("Please provide the credit card owner."));
        }
        else
        {
          AppController.getInstance().sendPayment(cardNumber, expiryDate, ownerName);
        }
      }
    }
    else if (displayable == this.paymentTypeList)
    {
      if (command == this.okCommand)
      {
        // Index 0 opens SMS payment and index 1 credit card payment; any other index, such as -1,
        // leaves the list shown.
        switch (this.paymentTypeList.getSelectedIndex())
        {
        case 0:
          showScreen(getSmsPaymentForm());
          break;
        case 1:
          showScreen(getCreditCardPaymentForm());
        }
      }
    }
    else if (displayable == this.settingsForm)
    {
      if (command == this.okCommand)
      {
        // AppController reads the current settings as an int array, applies it, then the same
        // array is stored.
        int[] settings = AppController.getInstance().readSettings();

        AppController.getInstance().applySavedSettings(settings);

        try
        {
          // A storage failure is ignored; the applied settings stay in effect for this session.
          CredentialStore.saveNumbers(settings);
        }
        catch (Exception e)
        {
        }
        MainCanvas.movaChat.displayMain(false);
      }
    }
    else if (displayable == this.nameForm)
    {
      if (command == this.okCommand)
      {
        String name;
        if ((name = getNameField().getString()).length() != 0)
        {
          MainCanvas.movaChat.myName = name;

          MainCanvas.movaChat.displayMain(false);
        }
        else {
          showError("Please enter the name that you wish to use.");
        }
      }
    }
    else if (displayable == this.mergeContactsList)
    {
      if (command == this.okCommand)
      {
        MainCanvas.movaChat.displayMain(false);
        AppController.getInstance().mergeSelectedBuddies();
      }
    }
    else if (displayable == this.setStatusForm)
    {
      if (command == this.okCommand)
      {
        MainCanvas.movaChat.displayMain(false);

        // The status message may be empty; the status string comes from the choice index through
        // getStatusValue.
        String statusMessage = getStatusMessageField().getString();
        String status = getStatusValue();

        AppController.getInstance().setStatus(status, statusMessage);
      }
    }
    else if (displayable == this.textInputBox)
    {
      if (command == this.okCommand)
      {
        MainCanvas.movaChat.displayMain(false);

        // The canvas info screen receives the text only on OK; cancel is handled at the top and
        // discards it.
        this.canvas.infoScreen.setSelectedValue(this.textInputBox.getString());
      }
    }
    else if (displayable == this.inviteBuddyForm)
    {
      if (command == this.okCommand)
      {
        String number;
        // Any non-empty number is sent; an empty one shows an error and keeps the form open.
        if ((number = getFriendMobileField().getString()).length() != 0)
          AppController.getInstance().inviteViaSms(number);
        else
          showError("Please provide a phone number.");
      }
    }
    else if (displayable == this.smsMessageBox)
    {
      if (command == this.sendCommand)
      {
        String text;
        // Empty text is ignored and the box stays on screen.
        if ((text = getSmsMessageBox(false).getString()).length() > 0)
        {
          AppController.getInstance().sendPendingSms(text);
        }
      }
    }
    else if (displayable == this.shortcutKeysForm)
    {
      // Display-only screen; OK simply returns to the main display.
      if (command == this.okCommand)
        MainCanvas.movaChat.displayMain(false);
    }
  }
}
