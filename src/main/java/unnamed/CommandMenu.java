/*
 * The soft-key bar at the bottom of every screen and the options menu of the buddy list. setLabels
 * keeps the labels of the left (key 38) and right (key 37) soft keys and the menu code: 0 none,
 * 1 a buddy row is selected, 2 logged in, 3 logged out. openMenu opens the menu for that code and
 * puts the canvas in screenState 4, where handleKey moves the selection (up/down), runs the item
 * (fire, key 5 or the left soft key) or closes the menu (right soft key).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CommandMenu
{
  private static final String[] LABELS = { "Chat", "Buddy Information", "Contact Details",
    "Rename", "Remove", "Merge", "Split", "SMS", "Add Buddy", "Set Status", "IM Services",
    "Settings", "Change Password", "Invite Buddy", "Shortcut Keys", "Log Out", "Exit", "Log In",
    "Connect" };

  // the items of each menu code, as indices into LABELS; 6 (Split) and 7 (SMS) only apply to some buddies
  private static final int[][] MENUS = { {},
    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 },
    { 8, 9, 10, 11, 12, 13, 14, 15, 16 },
    { 17, 18, 11, 14, 16 } };

  private MainCanvas canvas;
  private String left;
  private String right;
  private int menu = 0;

  private int[] items = new int[0];
  private int itemCount = 0;
  private int selected = 0;
  private int top = 0;
  private int returnState = 2;

  public CommandMenu(MainCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void setLabels(String left, String right, int menu)
  {
    this.left = left;
    this.right = right;
    this.menu = menu;
    MainCanvas.repaintNeeded = true;
  }

  public final void openMenu()
  {
    Buddy b = canvas.contactsScreen.getSelectedBuddy();
    int[] all = MENUS[menu];
    items = new int[all.length];
    itemCount = 0;
    for (int i = 0; i < all.length; i++)
    {
      if (all[i] == 6 && !MainCanvas.movaChat.contactList.containsBuddy(b.contactId))
        continue;
      if (all[i] == 7 && (b.email == null || b.email.length() == 0))
        continue;
      items[itemCount++] = all[i];
    }
    if (itemCount == 0)
      return;
    selected = 0;
    top = 0;
    returnState = canvas.screenState;
    setLabels(Localizer.localize("Select"), Localizer.localize("Back"), menu);
    canvas.setScreenState(4);
  }

  public final void handleKey(int key)
  {
    switch (key)
    {
      case 2:
      case 33:
        selected = (selected + itemCount - 1) % itemCount;
        break;
      case 8:
      case 34:
        selected = (selected + 1) % itemCount;
        break;
      case 5:
      case 38:
      case 43:
        canvas.setScreenState(returnState);
        run(items[selected]);
        break;
      case 37:
        canvas.setScreenState(returnState);
        break;
    }
    MainCanvas.repaintNeeded = true;
  }

  // the buddy list's own keys are used where the item already has one
  private void run(int item)
  {
    AppController ac = AppController.getInstance();
    ScreenController forms = MainCanvas.movaChat.forms;
    BuddyListPanel list = canvas.contactsScreen;
    switch (item)
    {
      case 0: list.handleCommand(40, false); break;
      case 1:
        ac.showBuddyDetails();
        forms.showScreen(forms.getBuddyInfoForm());
        break;
      case 2: list.handleCommand(5, false); break;
      case 3:
        ac.showAliasEditor();
        forms.showScreen(forms.getRenameBuddyForm());
        break;
      case 4: canvas.dialog.openDialog(3); break;
      case 5: ac.showBuddyList(list.getSelectedBuddy().contactId); break;
      case 6: canvas.dialog.openDialog(10); break;
      case 7: list.handleCommand(4, false); break;
      case 8:
        ac.showAliasForm();
        ac.clearSearchFields();
        forms.showScreen(forms.getBuddyNetworkList());
        break;
      case 9: list.handleCommand(3, false); break;
      case 10:
        ac.showServiceList();
        forms.showScreen(forms.getAccountList());
        break;
      case 11: list.handleCommand(9, false); break;
      case 12: forms.showScreen(forms.getChangePasswordForm()); break;
      case 13: forms.showScreen(forms.getInviteBuddyForm()); break;
      case 14: forms.showScreen(forms.getShortcutKeysForm()); break;
      case 15: canvas.dialog.openDialog(6); break;
      case 16: list.handleCommand(7, false); break;
      case 17: forms.showScreen(forms.getLoginForm()); break;
      case 18: ac.connect(); break;
    }
  }

  public final void paint(Graphics g)
  {
    int h = canvas.lineHeight + 6;
    int y = canvas.canvasHeight - h - 2;
    drawLabel(g, left, 2, y, h, false);
    drawLabel(g, right, canvas.canvasWidth - 2, y, h, true);
    if (canvas.screenState != 4)
      return;

    // the menu rises from the left soft key to below the status bar, scrolled to keep the selection shown
    int rowH = canvas.lineHeight + 4;
    int rows = (y - 30) / rowH;
    if (rows > itemCount)
      rows = itemCount;
    if (selected < top)
      top = selected;
    if (selected >= top + rows)
      top = selected - rows + 1;
    int w = 0;
    for (int i = 0; i < itemCount; i++)
      w = Math.max(w, canvas.boldFont.stringWidth(Localizer.localize(LABELS[items[i]])));
    w += 16;
    int my = y - rows * rowH - 10;
    g.setColor(canvas.barColor);
    g.fillRoundRect(2, my, w + 4, rows * rowH + 8, 8, 8);
    g.setColor(canvas.backgroundColor);
    g.fillRoundRect(4, my + 2, w, rows * rowH + 4, 6, 6);
    for (int i = 0; i < rows; i++)
    {
      int ry = my + 4 + i * rowH;
      if (top + i == selected)
      {
        g.setColor(canvas.borderColor);
        g.fillRoundRect(6, ry, w - 4, rowH, 6, 6);
        canvas.setBoldStyle(g, 0xffffff);
      }
      else
        canvas.setDefaultStyle(g, 0x000000);
      g.drawString(Localizer.localize(LABELS[items[top + i]]), 12, ry + 2, Graphics.LEFT | Graphics.TOP);
    }
  }

  private void drawLabel(Graphics g, String label, int x, int y, int h, boolean alignRight)
  {
    if (label == null)
      return;
    int w = canvas.boldFont.stringWidth(label) + 12;
    if (alignRight)
      x -= w;
    g.setColor(canvas.barColor);
    g.fillRoundRect(x, y, w, h, 8, 8);
    g.setColor(canvas.borderColor);
    g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 6, 6);
    canvas.setBoldStyle(g, 0xffffff);
    g.drawString(label, x + 6, y + 3, Graphics.LEFT | Graphics.TOP);
  }

  // HttpOutputThread calls this once with an empty array and uses no result
  public static void Handler1(byte[] data) {}
}
