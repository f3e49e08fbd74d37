/*
 * Keeps and draws a flat, scrollable list of group-chat rows, group headers and online buddies.
 * rebuildEntries fills the entries vector from the shared chat list and the sorted online buddy
 * list. When grouping is on, it adds a header each time a buddy's group differs from the
 * previous one, and it leaves out buddies of groups that groupExpanded marks as collapsed. refresh
 * rebuilds the list and then moves selectedIndex back onto the same chat, header or buddy, and
 * selectIndex clamps the index and adjusts scrollOffset so the selection stays visible.
 * handleCommand maps command codes to selection moves, collapsing or expanding groups, opening
 * chats and showing forms. paint recomputes hasChat and the soft-key labels on every frame before
 * drawing through paintEntries.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BuddyListPanel {
    public MainCanvas app;
    private Sprite iconSprite;
    /**
     * Rows in display order, chat rows first and then headers and buddies. The vector is rebuilt
     * from scratch, so an index is only valid until the next rebuildEntries.
     */
    private Vector entries = new Vector(10);
    /**
     * Maps a group label to a Boolean. Only collapsed groups are stored; a missing key means the
     * group is expanded.
     */
    private Hashtable groupExpanded = new Hashtable();
    private int selectedIndex = 0;
    /**
     * Index of the first row drawn; selectIndex keeps the selection within the window that starts
     * here.
     */
    private int scrollOffset = 0;
    /**
     * Set by paintEntries. It stays 0 until the first paint, and while it is 0 selectIndex never
     * scrolls down.
     */
    private int visibleRows = 0;
    /**
     * Recomputed in paint from the connected flag of the selected row's service; the open commands
     * and the Chat soft-key label depend on it.
     */
    private boolean hasChat = false;
    /**
     * Login state seen at the previous paint, used to spot changes.
     */
    private boolean lastOnlineState = false;
    private boolean groupingEnabled = true;
    public boolean connecting = false;
    /**
     * Lazily filled cache of service badge images, indexed by the code that serviceTypeCode
     * returns.
     */
    private Image[] badgeImages = new Image[6];

    public BuddyListPanel(MainCanvas mc) {
        this.app = mc;
    }

    /**
     * Only a real change triggers refresh, so repeating the same value does no work.
     */
    public final void setGroupingEnabled(boolean b) {
        if (groupingEnabled != b) {
            groupingEnabled = b;
            refresh();
        }
    }

    /**
     * Out-of-range indices, including -1 from an empty list, give null instead of an exception.
     */
    private ListEntry entryAt(int i) {
        if (i < 0)
            return null;
        if (i >= entries.size())
            return null;
        return (ListEntry) entries.elementAt(i);
    }

    private ListEntry selectedEntry() {
        return entryAt(selectedIndex);
    }

    public final Buddy getSelectedBuddy() {
        ListEntry le = entryAt(selectedIndex);
        if (le == null)
            return null;
        return le.buddy;
    }

    /**
     * setSize grows the vector so that pos can lie past the end, and any gap is filled with nulls.
     * rebuildEntries always passes the next free index, so it never leaves gaps.
     */
    private ListEntry addBuddyEntry(int pos, Buddy b) {
        if (pos < 0)
            return null;
        if (pos >= entries.size())
            entries.setSize(pos + 1);
        ListEntry le = new ListEntry();
        le.setBuddy(b);
        entries.setElementAt(le, pos);
        return le;
    }

    private ListEntry addGroupEntry(int pos, String g) {
        if (pos < 0)
            return null;
        if (pos >= entries.size())
            entries.setSize(pos + 1);
        ListEntry le = new ListEntry();
        le.setGroupLabel(g);
        isGroupExpanded(g);
        entries.setElementAt(le, pos);
        return le;
    }

    private ListEntry addChatEntry(int pos, int chatId, int serviceId) {
        if (pos < 0)
            return null;
        if (pos >= entries.size())
            entries.setSize(pos + 1);
        ListEntry le = new ListEntry();
        le.setChat(chatId, serviceId);
        entries.setElementAt(le, pos);
        return le;
    }

    // rebuild the list and restore the selection
    public final void refresh() {
        // fix selection after rebuilding list
        ListEntry le = entryAt(selectedIndex);

        rebuildEntries();

        int pos = 0;
        if (le == null) {
            pos = groupingEnabled ? 1 : 0; // first group, or first online buddy
        } else if (le.isHeader) {
            pos = indexOfGroup(le.label);
        } else if (le.isChat) {
            pos = indexOfChat(le.chatId);
        } else {
            // A buddy inside a collapsed group has no row. The group is reopened first, and
            // setGroupExpanded rebuilds the entries again so that indexOfBuddy can find the buddy.
            if (!isGroupExpanded(le.buddy.group))
                setGroupExpanded(le.buddy.group, true);
            pos = indexOfBuddy(le.buddy);
        }
        // If the old item has vanished, the numeric index is kept and selectIndex clamps it; for
        // example, index 7 in a list of 5 rows becomes 4.
        if (pos == -1)
            pos = selectedIndex;
        selectIndex(pos);
    }

    // adds all elements into entries-vector
    //
    private void rebuildEntries() {
        entries.removeAllElements();
        entries.setSize(0);

        // pos starts at -1 and is incremented before each add, so it always equals the index just
        // filled and the vector grows one slot at a time.
        int pos = -1;

        // chats first
        ChatList cl = MainCanvas.movaChat.chatList;
        int chatCount = cl.getChatCount();
        for (int i = 0; i < chatCount; i++) {
            MessageBuffer mb = cl.getChatAt(i);
            // Only chats with showSenderNames set get a row, with the chat's id and service id.
            if (mb != null && mb.showSenderNames) {
                pos++;
                addChatEntry(pos, mb.id, mb.serviceId);
            }
        }

        BuddyList bl = MainCanvas.movaChat.buddyList;
        // A header is added whenever group changes from the previous buddy's, so getting
        // exactly one header per group needs getSortedBuddy to keep equal group values next
        // to each other.
        int buddyCount = bl.countVisible();
        ListEntry group = null;
        int groupCount = 0;
        for (int i = 0; i < buddyCount; i++) {
            Buddy b = bl.getSortedBuddy(i);
            if (groupingEnabled) {
                String label = groupLabel(b.group);
                if (group == null) {
                    pos++;
                    group = addGroupEntry(pos, label);
                    groupCount = 1;
                } else if (!label.equals(group.label)) {
                    // A group's size is known only when the next group starts, so the count is
                    // written back into the previous header. For example, groups A, A, B
                    // give header A with count 2, then header B.
                    group.groupCount = groupCount;
                    pos++;
                    group = addGroupEntry(pos, label);
                    groupCount = 1;
                } else {
                    groupCount++;
                }
            }
            // A collapsed group keeps its header and its count but adds no buddy rows.
            if (!groupingEnabled || isGroupExpanded(b.group)) {
                pos++;
                addBuddyEntry(pos, b);
            }
        }
        // The loop never closes the last group, so its count is written here.
        if (groupingEnabled && group != null)
            group.groupCount = groupCount;
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Clamps pos into 0..size-1; an empty list gives -1. It then scrolls up if the selection lies
     * above scrollOffset. It scrolls down so that the selection sits at most visibleRows-2 rows
     * past the offset, because the selected row is drawn about two rows tall. For example, with
     * visibleRows 8 and offset 0, selecting 7 gives 7 > 6, so the offset becomes 1.
     */
    private void selectIndex(int pos) {
        if (pos < 0)
            pos = 0;
        if (pos >= entries.size())
            pos = entries.size() - 1;
        selectedIndex = pos;
        if (selectedIndex < scrollOffset)
            scrollOffset = selectedIndex;
        if (visibleRows > 0 && selectedIndex > (scrollOffset + visibleRows - 2))
            scrollOffset = selectedIndex - (visibleRows - 2);
        if (scrollOffset < 0)
            scrollOffset = 0;
        // A list shorter than visibleRows-2 rows never scrolls.
        if (entries.size() < (visibleRows - 2))
            scrollOffset = 0;
        MainCanvas.repaintNeeded = true;
    }

    public final void selectBuddy(Buddy b) {
        if (!isGroupExpanded(b.group))
            setGroupExpanded(b.group, true);
        // If the buddy has no row, indexOfBuddy returns -1 and selectIndex clamps it to 0.
        selectIndex(indexOfBuddy(b));
    }

    public final void selectChat(int chatId) {
        int pos = indexOfChat(chatId);
        // An unknown chat id leaves the selection unchanged.
        if (pos >= 0)
            selectIndex(pos);
    }

    private int indexOfBuddy(Buddy b) {
        int c = entries.size();
        ListEntry le;
        for (int i = 0; i < c; i++) {
            le = entryAt(i);
            // Buddies are matched by object reference, not by id.
            if (!le.isHeader && le.buddy == b)
                return i;
        }
        return -1;
    }

    private int indexOfGroup(String label) {
        int c = entries.size();
        ListEntry le;
        for (int i = 0; i < c; i++) {
            le = entryAt(i);
            if (le.isHeader && le.label.equals(label))
                return i;
        }
        return -1;
    }

    private int indexOfChat(int chatId) {
        int c = entries.size();
        ListEntry le;
        for (int i = 0; i < c; i++) {
            le = entryAt(i);
            if (le.isChat && le.chatId == chatId)
                return i;
        }
        return -1;
    }

    // the header of a group: buddies without a group go under Ungrouped
    private static String groupLabel(String g) {
        if (g == null || g.length() == 0)
            return Localizer.localize("Ungrouped");
        return g;
    }

    private boolean isGroupExpanded(String g) {
        g = groupLabel(g);
        // A missing key and a null value both count as expanded, so every group starts expanded.
        if (!groupExpanded.containsKey(g))
            return true;
        Boolean t = (Boolean) groupExpanded.get(g);
        if (t == null)
            return true;
        return t.booleanValue();
    }

    private void setGroupExpanded(String g, boolean b) {
        g = groupLabel(g);
        // Expanding removes the key, so the table only ever holds collapsed groups. Unlike
        // refresh, this rebuild does not restore the selection.
        if (b)
            groupExpanded.remove(g); // default to expanded
        else {
            Boolean t = new Boolean(b);
            groupExpanded.put(g, t);
        }
        rebuildEntries();
    }

    public final void openSelected() {
        ListEntry le = selectedEntry();
        // An empty list has no row to open.
        if (le == null)
            return;
        // A chat opens with its chat id, service id and localized label. A buddy opens with
        // contactId, serviceId and alias. In both cases the controller is then told which one is
        // selected.
        if (le.isChat) {
            app.setScreen(5, 1);
            app.chatScreen.setChat(le.chatId, le.serviceId, le.label);
            AppController.getInstance().selectGroup(le.chatId, le.serviceId);
            return;
        }

        Buddy b = le.buddy;
        // Header rows carry no buddy, so opening one does nothing.
        if (b == null)
            return;
        System.out.println("Finding buddy # " + b.contactId);
        app.setScreen(5, 1);
        app.chatScreen.setChat(b.contactId, b.serviceId, b.alias);
        AppController.getInstance().selectBuddy(b.contactId);
    }

    /**
     * Opens the first listed chat whose unread flag is set. If there is none, it opens the first
     * online buddy, in sorted order, whose unread flag is set. If neither exists, nothing
     * happens.
     */
    public final void openNextUnread() {
        ChatList cl = MainCanvas.movaChat.chatList;
        int chatCount = cl.getChatCount();
        for (int i = 0; i < chatCount; i++) {
            MessageBuffer mb = cl.getChatAt(i);
            if (mb != null && mb.showSenderNames && mb.unread) {
                selectChat(mb.id);
                openSelected();
                return;
            }
        }

        BuddyList bl = MainCanvas.movaChat.buddyList;
        if (!bl.hasUnreadBuddy())
            return;
        Buddy b = null;
        int buddyCount = bl.countVisible();
        for (int i = 0; i < buddyCount; i++) {
            b = bl.getSortedBuddy(i);
            if (b.unread) {
                selectBuddy(b);
                openSelected();
                break;
            }
        }
    }

    private void selectNextUnread() {
        ChatList cl = MainCanvas.movaChat.chatList;
        int c = entries.size();
        if (c == 0)
            return;
        // walk all entries once, wrapping around after the last one
        for (int curr = (selectedIndex + 1) % c; curr != selectedIndex;
             curr = (curr + 1) % c) {
            ListEntry le = entryAt(curr);
            if (le == null)
                continue;
            if (le.isChat) {
                MessageBuffer b = cl.getChatById(le.chatId);
                if (b.unread) {
                    selectIndex(curr);
                    return;
                }
            } else if (le.buddy != null) {
                if (le.buddy.unread) {
                    selectIndex(curr);
                    return;
                }
            }
        }
    }

    /**
     * The repeat flag (a held key) makes the step commands jump to the first or last row instead
     * of moving one row.
     */
    public final void handleCommand(int cmd, boolean repeat) {
        ScreenController forms =
                MainCanvas.movaChat.forms;
        switch (cmd) {
            case 1:
                if (hasChat)
                    openSelected();
                break;

            case 2:
            case 33:
                // selectIndex clamps the result, so stepping up from row 0 stays on row 0.
                selectIndex(repeat ? 0 : (selectedIndex - 1));
                break;

            case 3:
                if (AppController.getInstance().isBusy()) {
                    AppController.getInstance().showStatusForm();
                    forms.showScreen(forms.getSetStatusForm());
                }
                break;

            case 4:
            case 35: {
                ListEntry le = selectedEntry();
                if (le != null && le.isHeader) {
                    // On a header this command collapses the group. On a buddy with a non-empty
                    // email, it stores the address as pendingInviteTo and shows the message box.
                    setGroupExpanded(le.label, false);
                } else if (le != null && !le.isChat && !le.isHeader) {
                    String em;
                    if ((em = le.buddy.email) != null && em.length() > 0) {
                        AppController.getInstance().pendingInviteTo = em;
                        forms.showScreen(forms.getSmsMessageBox(true));
                    }
                }
            }
                break;

            case 5:
            case 43: {
                Buddy b = getSelectedBuddy();
                if (b == null)
                    return;
                System.out.println("GOT BUDDY: " + b.contactId);
                app.infoScreen.loadContact(b.contactId);
                app.setScreen(8, -1);
                break;
            }

            case 6:
            case 36: {
                ListEntry le = selectedEntry();
                if (le != null && le.isHeader) {
                    setGroupExpanded(le.label, true);
                } else {
                    if (hasChat)
                        openSelected();
                }
            }
                break;

            case 7:
                app.dialog.openDialog(1);
                break;

            case 8:
            case 34:
                // Stepping down past the last row is clamped to the last row.
                selectIndex(repeat ? (entries.size() - 1) : (selectedIndex + 1));
                break;

            case 9:
                AppController.getInstance().applySettings();
                forms.showScreen(forms.getSettingsForm());
                break;

            case 31: {
                Buddy b = getSelectedBuddy();
                if (b == null)
                    return;
                AppController.getInstance().sendNudgeOrBuzz(b.contactId);
            }
                break;

            case 32:
                // If no row qualifies, the selection stays where it is and the current row is
                // opened.
                selectNextUnread();
                openSelected();
                break;

            case 37:
            case 39:
            case 40: {
                // While connecting is set, these commands only start a connection.
                if (connecting) {
                    AppController.getInstance().connect();
                    return;
                }
                ListEntry le = selectedEntry();
                if (le != null && le.isHeader) {
                    // On a header these commands toggle the group; on any other row they open it
                    // when hasChat allows.
                    setGroupExpanded(le.label, !isGroupExpanded(le.label));
                    return;
                }
                if (hasChat)
                    openSelected();
            }
                break;

            case 38:
                updateMenu(); // the menu of the row selected now, which paint may not have drawn yet
                app.softKeys.openMenu();
                break;

            case 41:
            case 42:
                app.dialog.openDialog(1);
                break;

            case 44:
                if (app.contactsScreen.getSelectedBuddy() != null) {
                    app.dialog.openDialog(3);
                }
                break;
        }
    }

    // show softkey labels when buddy selected/unselected
    // only executed when contact-list form is active
    public final void updateMenu() {
        // Runs only when screenState is 2 and the list screen is active. The left label is Chat
        // when hasChat is set, is replaced by Connect while connecting, and is replaced by Hide or
        // Show on a header. op is 3 when logged out, 2 when logged in on a row without a buddy,
        // and 1 on a buddy row.
        int op = 0;
        if (app.screenState != 2)
            return;
        if (!app.dialog.hidden)
            return;
        int count = entries.size();
        String left = hasChat ? Localizer.localize("Chat") : null;
        if (connecting)
            left = Localizer.localize("Connect");
        ListEntry le;
        if ((le = selectedEntry()) != null && le.isHeader) {
            left = isGroupExpanded(le.label) ? Localizer.localize("Hide") :
                    Localizer.localize("Show");
        }

        boolean ci = AppController.getInstance().loggedIn;
        op = ci ? ((le == null || le.buddy == null) ? 2 : 1) : 3;

        app.softKeys.setLabels(Localizer.localize("Options"), left, op);
    }

    public final void paint(Graphics g, int x) {
        // Waits for the buddy list to finish sorting, then repairs an out-of-range selection
        // before any row is read.
        MainCanvas.movaChat.buddyList.waitUntilSorted();
        app.setDefaultStyle(g, 0);
        int count = entries.size();
        if (count > 0 && (selectedIndex < 0 || selectedIndex >= count)) {
            System.out.println("Selection incorrect - readjusting.");
            selectIndex(count - 1);
        }
        ListEntry le = selectedEntry();
        Buddy b = null;
        if (le != null && le.buddy != null)
            b = le.buddy;

        // A chat row uses its own service id and a buddy row uses the buddy's serviceId. hasChat is
        // true only when that service exists and is connected.
        ContactInfo info = null;
        if (b != null)
            info = MainCanvas.movaChat.serviceList.get(b.serviceId);
        if (le != null && le.isChat)
            info = MainCanvas.movaChat.serviceList.get(le.serviceId);

        if (info != null && info.connected)
            hasChat = true;
        else
            hasChat = false;

        updateMenu();

        // updateMenu runs a second time only when the login state has changed since the last
        // paint.
        if (lastOnlineState != AppController.getInstance().loggedIn) {
            lastOnlineState = AppController.getInstance().loggedIn;
            updateMenu();
        }

        if (count > 0) {
            // The list area is inset 4 px on each side and starts at y 22. Its height is the
            // canvas height minus 48.
            paintEntries(g, 4 + x, 22, app.canvasWidth - 8,
                    app.canvasHeight - 8 - 20 - 20, scrollOffset, selectedIndex);
        } else { // empty list
            // An empty list shows a centered message chosen by the controller's isBusy flag.
            g.drawString(
                    AppController.getInstance().isBusy() ?
                            Localizer.localize("No Online Buddies") :
                                               Localizer.localize("Not Logged In"),
                                       app.canvasWidth / 2,
                                       app.canvasHeight / 2,
                                       Graphics.BASELINE | Graphics.HCENTER);
        }

        // paint clock
        if (!MainCanvas.movaChat.chatList.hasUnread()) {
            app.setDefaultStyle(g, 0);
            g.drawString(AppController.getInstance().clockText,
                    app.canvasWidth / 2,
                    app.canvasHeight - 4,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Text that fits within w is returned unchanged. Otherwise it is wrapped to width w, and only
     * the first line produced by MainCanvas.wrapText is kept.
     */
    private String truncateText(String s, int w, Font font) {
        if (font.stringWidth(s) <= w)
            return s;
        Vector v = new Vector(2);
        MainCanvas.wrapText(s, w, v, null, font);
        String m = (String) v.elementAt(0);
        return m;
    }

    /**
     * Rows are maxH pixels high, at least 16. The selected row takes two rows plus 8 px of
     * padding. visibleRows is computed here, which is why selectIndex can only limit scrolling
     * after the first paint.
     */
    private void paintEntries(Graphics gr,
                              int x, int startY, int pw, int ph, int offset,
                              int selected) {
        int y = startY;
        int count = entries.size();
        int maxH = app.lineHeight < 16 ? 16 : app.lineHeight;

        // Example: with ph 232, startY 22 and maxH 16, (232-22-16-4)/16 gives 11 rows.
        visibleRows = (ph - startY - maxH - 4) / maxH;
        int last = offset + visibleRows;

        if (selected >= offset && selected <= last) {
            // selection background
            int delta = maxH * 2 + 4;
            int by = startY + (selected - offset) * maxH;
            gr.setColor(app.barColor);
            gr.fillRoundRect(x, by + 2, pw, delta, 8, 8);
            gr.setColor(app.borderColor);
            gr.fillRoundRect(x + 2, by + 4, pw - 4, delta - 4, 6, 6);
        }
        if (iconSprite == null) {
            iconSprite = new Sprite(app.getBlinkIcon(), 16, 16);
        }
        // icon of the selected entry at the right edge
        int ix = x + pw - 2;
        int iy = startY + (selected - offset) * maxH + 4;
        ListEntry sel = selectedEntry();
        // paint only calls this method with a non-empty list and a repaired index, so sel is
        // non-null here. Header rows also get the chat icon in the else branch.
        if (!sel.isHeader && !sel.isChat) {
            if (sel.buddy != null)
                app.drawBuddy(gr, sel.buddy, ix, iy);
        } else {
            // selected chat
            gr.drawImage(app.getIcon(4), ix, iy,
                    Graphics.TOP | Graphics.RIGHT);
        }

        for (int i = offset; i < count; i++) {
            ListEntry le = entryAt(i);
            if (le.isHeader) { // group header
                int which = isGroupExpanded(le.label) ? 12 : 11;
                gr.drawImage(app.getIcon(which + 64), x + 2, y,
                        Graphics.LEFT | Graphics.TOP);

                int cx = x + 20;
                int cw = pw - 28;
                String m = le.label.length() > 0 ? le.label :
                        Localizer.localize("Ungrouped");
                // For example, label Work with 3 buddies is shown as "Work (3)".
                m = m + " (" + le.groupCount + ")";
                if (selected == i) {
                    // The selected row is pushed down 4 px and then gets an extra maxH+4, so it
                    // takes the double-height highlight.
                    y = y + 4;
                    app.setBoldStyle(gr, 0xffffff);
                    String m1 = MainCanvas.truncateText(m, gr.getFont(), cw);
                    gr.drawString(m1, cx, y, Graphics.LEFT | Graphics.TOP);
                    y = y + maxH + 4;
                } else {
                    app.setBoldStyle(gr, 0x000000);
                    String m1 = MainCanvas.truncateText(m, gr.getFont(), cw);
                    gr.drawString(m1, cx, y, Graphics.LEFT | Graphics.TOP);
                }
                y += maxH;
            } else if (le.isChat) {
                int cx = x + 20;
                int cw = pw - 28;
                int sy;
                int sx = x + 4;
                if (selected == i)
                    sy = y + 4;
                else
                    sy = y - 2;
                // The shared sprite is positioned for this row but painted only when the row needs
                // the animated marker.
                iconSprite.setRefPixelPosition(sx, sy);

                if (selected == i) {
                    y+= 4;
                    app.setBoldStyle(gr, 0xffffff);
                    String m = MainCanvas.truncateText(le.label, gr.getFont(), cw);
                    gr.drawString(m, cx, y, Graphics.LEFT | Graphics.TOP);
                    y += maxH + 4;
                } else {
                    app.setBoldStyle(gr, 0x000000);
                    String m = MainCanvas.truncateText(le.label, gr.getFont(), cw);
                    gr.drawString(m, cx, y, Graphics.LEFT | Graphics.TOP);
                }
                // paint [NEW] icon
                MessageBuffer mb =
                        MainCanvas.movaChat.chatList.getChatById(le.chatId);
                // While the marker is shown, repaintNeeded is set so that the animation keeps
                // running.
                if (mb.unread) {
                    iconSprite.paint(gr);
                    MainCanvas.repaintNeeded = true;
                }
                y += maxH;
            } else { // buddy entry
                Buddy b = le.buddy;
                int sy;
                int sx = x + 4;
                if (selected == i)
                    sy = y + 4;
                else
                    sy = y - 2;
                iconSprite.setRefPixelPosition(sx, sy);

                int cx = x + 26;

                if (selected == i) {
                    y += 4;
                    if (b.blocked)
                        app.setTitleStyle(gr, 0xffffff);
                    else
                        app.setBoldStyle(gr, 0xffffff);
                    // The selected buddy's text leaves 32 more pixels on the right for the icon
                    // drawn at ix.
                    int cw = pw - 34 - 32; // space for buttons
                    String m = truncateText(b.alias, cw, gr.getFont());
                    gr.drawString(m, cx, y, Graphics.LEFT | Graphics.TOP);
                    y += maxH;
                    // A second line shows userId only when it differs from alias.
                    if (!b.alias.equals(b.userId)) {
                        m = truncateText(b.userId, cw, gr.getFont());
                        gr.drawString(m, cx, y, Graphics.LEFT | Graphics.TOP);
                    }
                    y += 4;
                } else {
                    // Buddies with status 1 or higher are drawn grey; blocked buddies use the
                    // title style in both cases.
                    if (b.status >= 1) {
                        if (b.blocked)
                            app.setTitleStyle(gr, 0x999999);
                        else
                            app.setDefaultStyle(gr, 0x999999);
                    } else {
                        if (b.blocked)
                            app.setTitleStyle(gr, 0x000000);
                        else
                            app.setDefaultStyle(gr, 0x000000);
                    }
                    int cw = pw - 34;
                    // The truncated alias is cached on the entry. setBuddy clears the cache, and
                    // every rebuild creates new entries.
                    if (le.wrappedLabel == null)
                        le.wrappedLabel =
                                MainCanvas.truncateText(b.alias, gr.getFont(), cw);
                    gr.drawString(le.wrappedLabel, cx, y,
                            Graphics.LEFT | Graphics.TOP);
                }
                y += maxH;
                // unread buddies get the animated marker. Otherwise, when more than one
                // service exists, the selected buddy gets a service badge that is cached in
                // badgeImages.
                if (b.unread) {
                    iconSprite.paint(gr);
                    MainCanvas.repaintNeeded = true;
                } else if (selected == i &&
                        MainCanvas.movaChat.serviceList.size() > 1) {
                    // paint service icon
                    int st = AppController.getInstance().serviceTypeCode(
                            b.serviceId, true);
                    if (badgeImages[st] == null) {
                        badgeImages[st] = app.getIcon(st + 64);
                    }
                    gr.drawImage(badgeImages[st], sx, sy, Graphics.TOP | Graphics.LEFT);
                }
                // Drawing stops after the first buddy row that ends below the list area.
                if (y > startY + ph) {
                    break;
                }
            }
        }
        if (MainCanvas.movaChat.chatList.hasUnread()) {
            // With unread chats, the sprite is also painted centered at the bottom, in place of
            // the clock drawn by paint.
            iconSprite.setRefPixelPosition(
                    app.canvasWidth / 2 - 8 + x,
                    app.canvasHeight - 16);
            iconSprite.paint(gr);
            MainCanvas.repaintNeeded = true;
        }
        // paint passes 4 + x, so the sprite advances one frame only on calls where paint's x was
        // 0.
        if (x == 4)
            iconSprite.nextFrame();
  }
}
