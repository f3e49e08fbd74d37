/*
 * Modal confirmation dialog drawn over the canvas. openDialog picks the message, soft-key labels
 * and icon for a numeric dialog type. handleCommand maps soft-key command codes to a yes or no
 * answer and calls the matching AppController action. paint draws the box rising from the bottom
 * edge. The hidden, sliding and closing flags form a small state machine advanced one step per
 * paint, so the dialog only animates while repaints keep coming, which repaintNeeded requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog
{
  /**
   * True while the dialog is not showing; paint draws nothing, and dismiss does nothing, in this
   * state.
   */
  public boolean hidden = true;
  public int dialogType = 0;

  public MainCanvas parent;
  public Dialog(MainCanvas parent)
  {
    this.parent = parent;
  }

  /**
   * Commands 5, 37, 40 and 43 count as the positive answer; 38, 39, 41 and 42 count as negative.
   * The meaning of each answer depends on dialogType, which openDialog set. On the positive path
   * the dialog is dismissed before the action runs, so an action that opens another dialog (exit
   * shows dialog 15) does so after this one is gone.
   */
  public final void handleCommand(int command)
  {
    System.out.println("DIALOG COMMAND " + command + " " + dialogType);
    switch (command)
    {
      // positive answer
      case 5:
      case 37:
      case 40:
      case 43:
        parent.setScreenState(2);
        dismiss();
        switch (dialogType)
        {
          case 1: // Exit
            parent.exiting = false;
            parent.showDialog(1, 15, "");
            AppController.getInstance().stopConnecting();
            AppController.getInstance().logout();
            break;
          case 2: // Remove service
            AppController.getInstance().removeSelectedService();
            break;

          case 3: // Remove buddy
            AppController.getInstance().removeSelectedBuddy();
            break;
          case 4: // Accept prompt
            AppController.getInstance().acceptPrompt();
            break;
          case 5: // Show Pending Screen
            AppController.getInstance().showPendingScreen();
            break;
          case 6: // Logout
            AppController.getInstance().logout();
            break;
          case 7: // Change Password
            AppController.getInstance().editService(AppController.getInstance().indexOfService(AppController.getInstance().connectingServiceId));
            break;
          case 8: // Connect to url
            AppController.getInstance().flushPendingUrl();
            break;
          case 9: // Retry Registration
            ScreenController forms;
            (forms = MainCanvas.movaChat.forms).showScreen(forms.getCreateAccountForm());
            break;
          case 10: // split contact
            AppController.getInstance().removeSelectedContact();
            break;
          case 11: // accept groupchat prompt
            AppController.getInstance().acceptGroupPrompt();
            break;
          default:
            break;
        }
        break;
      // negative answer
      case 38:
      case 39:
      case 41:
      case 42:
        // Decline for a buddy prompt dismisses and returns early. Other types fall through to the
        // common dismissal below.
        switch (dialogType)
        {
          case 4: // Accept prompt
            AppController.getInstance().declinePrompt();
            parent.setScreenState(2);
            dismiss();
            return;
          case 7: // Change Password
            // Clearing the connecting service ID makes a "No" to the change-password question drop
            // that pending connection.
            AppController.getInstance().connectingServiceId = -1;
            break;
          case 11: // decline groupchat prompt
            AppController.getInstance().declineGroupPrompt();
            break;
          default:
            break;
        }
        parent.setScreenState(2);
        dismiss();
        break;
      default:
        break;
    }
  }
  /**
   * Vertical distance the box currently rises above the bottom edge. During the animation it moves
   * toward targetOffset while opening and toward 0 while closing.
   */
  private int slideOffset = 0;
  private int targetOffset = 0;
  public boolean sliding = false;
  public boolean closing = false;

  private Image icon;
  private Image bg;
  private String message;
  private String lines[];
  private int lineCount = 0;
  private int textX; // x to draw the text at
  private int dialogX; // width of the dialog

  /**
   * With useAnimations set, the dialog starts a slide from offset 0. Otherwise it jumps straight to
   * its full height.
   */
  private void show()
  {
    if ( AppController.getInstance().useAnimations )
    {
      sliding = true;
      closing = false;
      hidden = false;
      slideOffset = 0;
    }
    else
    {
      hidden = false;
      slideOffset = targetOffset;
    }
  }

  /**
   * Returns to the hidden state and refreshes all views once the dialog has fully gone.
   */
  private void close()
  {
    hidden = true; // restore to closed state, ready to open again later
    AppController.getInstance().refreshAll();
  }

  /**
   * Sets the message and soft-key labels (b0 negative, b1 positive) for the type. Types 3 and 10
   * read the selected buddy's alias, so they need a selected buddy. Resetting lineCount to 0 makes
   * the next paint re-wrap the text.
   */
  public final void openDialog(int dialogtype)
  {
    String b0 = Localizer.localize("Cancel");
    String b1 = Localizer.localize("OK");
    String message = "";
    int icontype = 6;
    dialogType = dialogtype;
    Buddy buddy = parent.contactsScreen.getSelectedBuddy();
    switch (dialogtype)
    {
      case 1: // exit
        b1 = Localizer.localize("Exit");
        message = Localizer.localize("Are you sure you want to exit?");
        break;
      case 2: // remove service
        b1 = Localizer.localize("Remove");
        message = Localizer.localize("Do you really want to remove service") + " " + AppController.getInstance().getSelectedServiceLabel() + Localizer.localize("?");
        icontype = 5;
        break;
      case 3: // remove buddy
        b1 = Localizer.localize("Remove");
        message = Localizer.localize("Do you really want to remove buddy") + " " + buddy.alias + Localizer.localize("?");
        icontype = 4;
        break;
      case 4: // prompt
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize("Allow the user") + " " + AppController.getInstance().getPromptTitle() + " " + Localizer.localize("to add you to their buddy list?");
        icontype = 4;
        break;
      case 5: // bill prompt
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize("You will need to provide billing information to continue to use the service uninterrupted.  Would you like to provide this information now?");
        break;
      case 6: // confirm logout
        b1 = Localizer.localize("Logout");
        message = Localizer.localize("Are you sure you want to log out?");
        break;
      case 7: // authentication failed
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize("Authentication failed for " + AppController.getInstance().describeService(AppController.getInstance().connectingServiceId, true) + ", would you like to change the password?");
        icontype = 5;
        break;
      case 8: // connect to url
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize("Do you want to follow the link to") + " " + AppController.getInstance().pendingUrl + Localizer.localize("?");
        break;
      case 9: // retry registration
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize("Registration failed. ") + AppController.getInstance().lastErrorText + " " + Localizer.localize("Do you want to try again?");
        break;
      case 10: // split contact
        b1 = Localizer.localize("Split");
        message = Localizer.localize("Do you really want to split contact") + " " + buddy.alias + Localizer.localize("?");
        icontype = 4;
        break;
      case 11: // accept group chat
        b0 = Localizer.localize("No");
        b1 = Localizer.localize("Yes");
        message = Localizer.localize(AppController.getInstance().currentPromptText + " " + Localizer.localize("has invited you to a chat. Do you want to accept?"));
        break;
      default:
        break;
    }
    if ( AppController.getInstance().soundEnabled )
      AlertType.WARNING.playSound(MainCanvas.movaChat.getDisplay());
    parent.setScreenState(3);
    parent.softKeys.setLabels(b0, b1, 0);
    lineCount = 0;
    hidden = true;
    targetOffset = 0;
    // Narrow screens (under 176 px) drop the icon. The text then wraps at canvasWidth-20 and
    // starts at x 8, instead of wrapping at canvasWidth-50 beside an icon and starting at x 42.
    if ( parent.canvasWidth < 176 )
      icontype = 0;
    if ( icontype == 0 )
    {
      dialogX = parent.canvasWidth - 20;
      textX = 8;
      icon = null;
    }
    else
    {
      dialogX = parent.canvasWidth - 50;
      textX = 42;
      icon = parent.getIcon(icontype);
    }
    this.message = Localizer.localize(message);

    // open now
    startOpening();
  }
  /**
   * Box height is one line more than the text plus 16, with a floor of 42 plus one line. With
   * lineHeight 14, 3 lines give 14*4+16 = 72; 1 line gives 44, raised to the floor of 56.
   */
  private void layoutLines()
  {
    // wrap the message into lines and size the dialog to fit them
    Vector lines = new Vector(3);
    lineCount = parent.textWrapper.wrap(message, dialogX, lines);
    this.lines = new String[lineCount];
    for (int i = 0; i < lineCount; ++i)
      this.lines[i] = (String) lines.elementAt(i);
    targetOffset = parent.lineHeight * (lineCount + 1) + 16;
    if ( targetOffset < 42 + parent.lineHeight )
      targetOffset = 42 + parent.lineHeight;
  }
  private void startOpening()
  {
    show();
  }
  /**
   * Only acts on a visible dialog. With useAnimations it starts the closing slide and leaves the
   * final close() to paint. Otherwise it closes at once.
   */
  private void dismiss()
  {
    if ( !hidden )
    {
      if ( AppController.getInstance().useAnimations )
      {
        sliding = false;
        closing = true;
      }
      else
      {
        close();
      }
      parent.refreshScreen();
    }
  }
  /**
   * Each call advances the animation one step: up 16 px per frame while sliding, clamped at
   * targetOffset, and down 24 px while closing. close() runs when the offset would go below 0. Box
   * geometry is measured from the canvas bottom by slideOffset.
   */
  public final void paint(Graphics g)
  {
    if (hidden)
      return;
    if (lineCount == 0)
      layoutLines();
    if (sliding)
    {
      MainCanvas.repaintNeeded = true;
      slideOffset += 16;
      if (slideOffset > targetOffset)
      {
        sliding = false;
        slideOffset = targetOffset;
      }
    }
    else if (closing)
    {
      MainCanvas.repaintNeeded = true;
      slideOffset -= 24;
      if (slideOffset < 0)
      {
        closing = false;
        slideOffset = 0;
        close();
      }
    }
    else
    {
      slideOffset = targetOffset;
    }
    if (bg == null)
      bg = parent.getGreyAlphaImage();
    g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
    // Canvases taller than 220 or wider than 176 get the grey overlay drawn three more times at
    // those offsets, covering a 2x2 grid.
    if (parent.canvasHeight > 220 || parent.canvasWidth > 176  )
    {
      g.drawImage(bg, 176, 0, Graphics.LEFT | Graphics.TOP);
      g.drawImage(bg, 0, 220, Graphics.LEFT | Graphics.TOP);
      g.drawImage(bg, 176, 220, Graphics.LEFT | Graphics.TOP);
    }
    // outer box
    g.setColor(parent.barColor);
    g.fillRoundRect(2, parent.canvasHeight - slideOffset - 2, parent.canvasWidth - 4, targetOffset + 4, 8, 8);
    // inner box
    g.setColor(parent.borderColor);
    g.fillRoundRect(6, parent.canvasHeight - slideOffset + 2, parent.canvasWidth - 12, targetOffset + 4, 6, 6);
    if (icon != null)
      g.drawImage(icon, 8, parent.canvasHeight - slideOffset + 4, Graphics.LEFT | Graphics.TOP);

    parent.setDefaultStyle(g, 0xffffff);
    for (int i = 0; i < lineCount; ++i)
      g.drawString(lines[i], textX, parent.canvasHeight - slideOffset + 4 + i * parent.lineHeight, Graphics.LEFT | Graphics.TOP);
  }
}
