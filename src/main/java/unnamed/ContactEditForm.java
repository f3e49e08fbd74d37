/*
 * Shows one buddy's details on the canvas and lets the user browse, open or edit six of its
 * fields. loadContact fetches the buddy, wraps its alias and note into line arrays, copies the six
 * field values into a cache and selects the first non-empty field. handleKey switches between
 * field mode (1) and count mode (0). Field mode cycles the selection, opens a value as a URL or
 * opens a text box, and setSelectedValue writes the edited text back. paint draws the banner, the
 * selected field, the note and the linked buddies, then either a blinking sprite or the clock.
 * loadContact must run before handleKey, since handleKey reads contact without a null check.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

public final class ContactEditForm {
  public MainCanvas app;
  /**
   * Set by loadContact; the key handlers and the value accessors read its fields directly.
   */
  public Buddy contact;
  private Sprite cursorSprite;
  /**
   * Wrapped alias lines, drawn in the banner; lineCount also sizes the banner height.
   */
  private String[] lineTexts;
  private int lineCount = 1;
  /**
   * Note lines, capped at 3; they keep the previous contact's lines when the new note is null, so
   * paint checks contact.note before drawing them.
   */
  private String[] phoneLines;
  private int phoneCount = 1;
  /**
   * The extra info is wrapped 4 px narrower than the other text and capped at 8 lines.
   */
  private String[] extraLines;
  private int extraCount = 0;
  /**
   * Six labels whose index matches selectedField; index 5 is the one field opened without a "tel:"
   * prefix and edited with the second getTextInputBox flag false.
   */
  private String[] fieldLabels;
  /**
   * Same order as getSelectedValue; paint reads this cache rather than contact, so
   * setSelectedValue updates both.
   */
  private String[] fieldValues;
  /**
   * Always 0..5; the up and down keys wrap at both ends.
   */
  private int selectedField = 0;
  /**
   * 1 means browsing fields, 0 means adjusting contact.pendingCount; mode 0 is only entered when
   * the contact has a website.
   */
  private int mode = 1;

  public ContactEditForm(MainCanvas app)
  {
    this.app = app;
    fieldLabels = new String[]{ Localizer.localize("Phone (Mobile)"),
                                Localizer.localize("Phone (Office)"),
                                Localizer.localize("Phone (Home)"),
                                Localizer.localize("Phone (Fax)"),
                                Localizer.localize("Phone (Other)"),
                                Localizer.localize("RSS URL")
    };

  }

  private void showSpinner()
  {
    System.out.println("Showing Spinner");
    MainCanvas.repaintNeeded = true;
  }

  public final void loadContact(int id)
  {
    contact = MainCanvas.movaChat.buddyList.getBuddy(id);
    loadLists();

    fieldValues = new String[]{ contact.email,
                                contact.lastName,
                                contact.firstName,
                                contact.phone,
                                contact.mobile,
                                contact.website
    };

    if (contact.website != null)
    {
      showSpinner();
    }

    // find the first non-empty field
    for (int i = 0; i < fieldLabels.length; i++)
    {
      // If every value is empty, selectedField keeps its previous value. For example, with email
      // and lastName empty and firstName set, the loop stops at index 2.
      if (fieldValues[i] == null || fieldValues[i].equals(""))
      {
        continue;
      }
      selectedField = i;
      break;
    }
  }

  /**
   * Each group of cases pairs codes that act the same; unlisted codes do nothing.
   */
  public final void handleKey(int key)
  {
    switch(key)
    {
      case 2:
      case 33:
        if ((mode == 1) && (contact.website != null))
        {
          mode--;
          updateCommands();
        }
        break;
      case 4:
      case 35:
        switch (mode)
        {
          case 0:
            // Stops at 1: with pendingCount at 1 the press is ignored and no spinner is shown.
            if (contact.pendingCount > 1)
            {
              contact.pendingCount--;
            }
            else
            {
              return;
            }
            showSpinner();
            return;
          case 1:
            // move selected field
            selectedField--;
            // Wraps the selection from 0 to the last field, 5.
            if (selectedField < 0)
            {
              selectedField = fieldLabels.length - 1;
            }
            return;
          default: 
            return;
        }
      case 5:
      case 43:
        switch (mode)
        {
          case 1:
          {
            // open the value as a link, or edit it when empty
            String phone = getSelectedValue();
            // A non-empty value is handed to the platform; fields 0 to 4 get a "tel:" prefix, so
            // "123" becomes "tel:123", and field 5 is passed unchanged.
            if ((phone != null) && (phone.length() > 0))
            {
              if (selectedField < 5)
              {
                phone = "tel:" + phone;
              }
              AppController.getInstance().openPlatformUrl(phone);
              return;
            }
            // An empty or null value opens the editor instead.
            openTextBox();
            return;
          }
          default: 
            return;
        }
      case 6:
      case 36:
        switch (mode)
        {
          case 0:
            // Capped at unreadCount; with pending 2 and unread 3 one press gives 3 and the next is
            // ignored.
            if (contact.pendingCount < contact.unreadCount)
            {
              contact.pendingCount++;
            }
            else
            {
              return;
            }
            showSpinner();
            return;
          case 1:
            // move selected field
            selectedField++;
            // Wraps the selection from 5 back to 0.
            if (selectedField > 5)
            {
              selectedField = 0;
            }
            return;
          default:
            return;
        }
      case 8:
      case 34:
        if (mode == 0)
        {
          mode++;
          updateCommands();
        }
        return;
      case 37:
      case 39:
      case 40:
        if (mode == 1)
        {
          openTextBox();
        }
        return;
      case 38:
      case 41:
      case 42:
        // Leaves the form in either mode.
        app.setScreen(2, 0);
        return;
      default:
        break;
    }
  }

  /**
   * The editor is titled with the field's label and starts with its current value.
   */
  private void openTextBox()
  {
    ScreenController forms = MainCanvas.movaChat.forms;
    TextBox textBox = forms.getTextInputBox(true, selectedField != 5);
    textBox.setTitle(fieldLabels[selectedField]);
    textBox.setString(getSelectedValue());
    forms.showScreen(textBox);
  }

  public final void updateCommands()
  {
    // The right soft key is empty in count mode, since editing only works in field mode.
    String right = null;
    if (mode == 1)
    {
      right = "Edit";
    }
    app.softKeys.setLabels(Localizer.localize("Back"), right, 0);
  }

  /**
   * Returns null for an index outside 0..5 as well as for an unset field.
   */
  private String getSelectedValue()
  {
    String value = null;
    switch (selectedField)
    {
      case 0: 
        value = contact.email; 
        break;
      case 1: 
        value = contact.lastName; 
        break;
      case 2: 
        value = contact.firstName; 
        break;
      case 3: 
        value = contact.phone; 
        break;
      case 4: 
        value = contact.mobile; 
        break;
      case 5: 
        value = contact.website; 
        break;
    }
    return value;
  }

  /**
   * Updates the buddy and the paint cache, requests a repaint, and then asks the controller to
   * edit the buddy by its contactId.
   */
  public final void setSelectedValue(String phone)
  {
    switch (selectedField)
    {
      case 0: 
        contact.email = phone; 
        break;
      case 1: 
        contact.lastName = phone; 
        break;
      case 2: 
        contact.firstName = phone; 
        break;
      case 3: 
        contact.phone = phone; 
        break;
      case 4: 
        contact.mobile = phone; 
        break;
      case 5: 
        contact.website = phone; 
        break;
    }
    fieldValues[selectedField] = phone;
    MainCanvas.repaintNeeded = true;

    AppController controller = AppController.getInstance();
    controller.editBuddy(contact.contactId);
  }

  /**
   * Does nothing for a null contact, leaving the earlier line arrays in place.
   */
  private void loadLists()
  {
    if (contact == null)
    {
      return;
    }
    // contact info
    Vector list = new Vector(3);
    // wrap fills the Vector and returns the line count; the initial capacity is only a hint.
    lineCount = app.textWrapper.wrap(contact.alias, app.canvasWidth - 12, list);
    lineTexts = new String[lineCount];
    for (int i = 0; i < lineCount; i++)
    {
      lineTexts[i] = (String) list.elementAt(i);
    }

    if (contact.note != null)
    {
      list = new Vector(3);
      phoneCount = app.textWrapper.wrap(contact.note, app.canvasWidth - 12, list);
      if (phoneCount > 3)
      {
        phoneCount = 3;
      }
      phoneLines = new String[phoneCount];
      for (int i = 0; i < phoneCount; i++)
      {
        phoneLines[i] = (String) list.elementAt(i);
      }
    }

    if (contact.extraInfo != null)
    {
      list = new Vector(8);
      extraCount = app.textWrapper.wrap(contact.extraInfo, app.canvasWidth - 16, list);
      if (extraCount > 8)
      {
        extraCount = 8;
      }
      extraLines = new String[extraCount];
      for (int i = 0; i < extraCount; i++)
      {
        extraLines[i] = (String) list.elementAt(i);
      }
    }
  }

  /**
   * y grows from top to bottom as each block is drawn; frame controls when the sprite advances.
   */
  public final void paint(Graphics g, int frame)
  {
    int x = 4;
    int y = 0;

    if (contact != null)
    {
      // banner
      g.setColor(app.barColor);
      // Covers the alias lines plus the userId line plus 30 px: with 2 alias lines and lineHeight
      // 14, that is 30 + 3*14 = 72.
      g.fillRect(0, 0, app.canvasWidth,
                 30 + (lineCount + 1) * app.lineHeight);

      y = 24;

      // alias
      app.setDefaultStyle(g, 0xFFFFFF);
      for (int i = 0; i < lineCount; i++)
      {
        g.drawString(lineTexts[i], x, y, g.TOP|g.LEFT);
        y += app.lineHeight;
      }

      // buddy group
      app.setDefaultStyle(g, 0xFFFFFF);
      g.drawString(contact.userId, x, y, g.TOP|g.LEFT);
      // Leaves an 8 px gap before the field box.
      y += app.lineHeight + 8;

      // x moves to the right edge for drawing the buddy.
      x = app.canvasWidth - 4;

      // display the current contact 
      app.drawBuddyAt(g, contact.contactId, x, g.TOP|g.LEFT);

      // the selected field
      if (mode == 1)
      {
        // rounded rect behind the text
        g.setColor(app.borderColor);
        // The highlight spans the label and value lines plus 8 px; the text is drawn white on it
        // in field mode and in other colours otherwise.
        g.fillRoundRect(4, y, app.canvasWidth - 8, (2 * app.lineHeight) + 8, 6, 6);
      }
      y += 4;

      if (mode == 1)
      {
        app.setBoldStyle(g, 0xFFFFFF);
      }
      else
      {
        app.setBoldStyle(g, app.borderColor);
      }

      g.drawString(fieldLabels[selectedField] + ":", 8, y, g.TOP|g.LEFT);
      y += app.lineHeight;

      if (mode == 1)
      {
        app.setDefaultStyle(g, 0xFFFFFF);
      }
      else
      { app.setDefaultStyle(g, 0);
      }

      // show a hint if the value is empty
      String text = null; 
      // An empty value shows a localized hint instead of blank space.
      if ((fieldValues[selectedField] == null) || (fieldValues[selectedField].length() == 0))
      { 
        text = Localizer.localize("Click to add");
      } else
      {
        text = fieldValues[selectedField]; 
      }
      g.drawString(text, 8, y, g.TOP|g.LEFT);
      y += app.lineHeight + 4;

      if (contact.note != null)
      {
        for (int i = 0; i < phoneCount; i++)
        {
          g.drawString(phoneLines[i], 4, y, g.TOP|g.LEFT);
          y += app.lineHeight;
        }
      }

      // members of this contact
      ContactList filters = MainCanvas.movaChat.contactList;
      // The member list is drawn only when the contact list holds entries for this contactId.
      if (filters.containsBuddy(contact.contactId))
      {
        app.setDefaultStyle(g, 0);
        g.drawString("Buddies in contact:", 4, y, g.TOP|g.LEFT);
        y += app.lineHeight;

        app.setBoldStyle(g, 0);
        Enumeration e = filters.buddyIdsOf(contact.contactId);
        while (e.hasMoreElements())
        {
          int index = ((Integer) e.nextElement()).intValue();
          Buddy member = MainCanvas.movaChat.buddyList.getBuddy(index);
          // Buddy ids that no longer resolve are skipped.
          if (member == null)
          {
            continue;
          }
          AppController controller = AppController.getInstance();
          int code = controller.serviceTypeCode(member.serviceId, true);
          // Each row is as tall as the larger of the service icon (code + 64) and a text line, so
          // tall icons don't overlap.
          int lineHeight = app.getIcon(code + 64).getHeight();
          if (lineHeight < app.lineHeight)
          {
            lineHeight = app.lineHeight;
          }
          g.drawImage(app.getIcon(code + 64), 4, y, g.TOP|g.LEFT);
          // The width is reduced by 24 because the name starts at x = 20, after the icon.
          String name = MainCanvas.truncateText(member.userId, g.getFont(), app.getWidth() - 24);
          g.drawString(name, 20, y, g.TOP|g.LEFT);
          y += lineHeight;
        }
      }
    }      
    if (cursorSprite == null)
    {
      // Created once and reused; the blink icon is split into 16x16 frames.
      cursorSprite = new Sprite(app.getBlinkIcon(), 16, 16);
    }
    // While any chat is unread, the sprite sits at the bottom centre. A repaint is requested on
    // every paint to keep it animating, and it advances a frame only when frame is 0.
    if (MainCanvas.movaChat.chatList.hasUnread())
    {
      cursorSprite.setRefPixelPosition(app.canvasWidth / 2 - 8, app.canvasHeight - 16);
      cursorSprite.paint(g);

      // Blinking.
      if (frame == 0)
      {
        cursorSprite.nextFrame();
      }
      MainCanvas.repaintNeeded = true;
    }
    else
    {
      // clock
      app.setDefaultStyle(g, 0);
      AppController controller = AppController.getInstance();
      // Otherwise the controller's clock text is centred on a baseline 4 px above the bottom.
      g.drawString(controller.clockText, app.canvasWidth / 2, app.canvasHeight - 4, g.BASELINE|g.HCENTER);
    }
  }
}
