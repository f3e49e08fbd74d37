/*
 * Shows one conversation as rows of text, smiley and link items stacked from the bottom of the
 * screen upward, under a header pane with the chat name, icons and an unread blinker or clock.
 * paint first lays out each message through measureItems and layoutItems, which cache its row
 * count. It then draws messages upward from scrollOffset; each drawMessage call returns the top
 * edge that becomes the next message's bottom. Rows are counted from the bottom, with row 0
 * lowest. Key handling moves a selected link with nextLink, previousLink, rowOf and isInView,
 * using visibleRows, totalHeight and scrollable as the last paint left them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the scroll and selection state for one chat at a time; setChat switches which chat of the
 * shared chat list the view reads.
 */
final public class ChatView // variation on abstract text screen
{
    public MainCanvas canvas; // reference to canvas

    /**
     * Key of the shown chat in the shared chat list; every message lookup in this class goes
     * through it.
     */
    private int chatId = 0;

    private String chatName = "";

    public Image busyIcon;

    /**
     * Lazily filled cache of header service icons, indexed by the shifted service code computed in
     * paint; that index must stay below 7.
     */
    public Image statusIcons[] = new Image[7];

    /**
     * Rows scrolled up from the bottom: 0 shows the lowest rows, and moveUp caps it at totalHeight
     * minus visibleRows.
     */
    private int scrollOffset = 0; // num lines by lineheight

    /**
     * Set by paint when rows lie below or above the visible window; moveUp only scrolls while it
     * is true.
     */
    private boolean scrollable = false;

    private Sprite loadingSprite;

    /**
     * While set, the header shows the busy icon in place of the buddy or sender-names icon;
     * tickFlash clears it after 15 ticks.
     */
    private boolean flashing = false;

    private int flashCounter = 0; // if counter reaches 15, we stop it

    /**
     * Recomputed by measureItems on every paint as the sum of all message row counts.
     */
    private int totalHeight = 0; // whole scrollable height

    /**
     * Number of message rows that fit between the header pane and the bottom area, computed in
     * paint.
     */
    private int visibleRows = 0;

    /**
     * Currently highlighted link item, or null when no link was found; drawMessage paints it
     * inverted and keys 5 and 43 open it.
     */
    private ViewState selected = null;

    /**
     * Smiley image cache: slot n holds canvas icon 96 + n, loaded on first use by getIcon.
     */
    private Image iconMapping[] = new Image[8];

    public ChatView(final MainCanvas parent) {
        canvas = parent;
    }

    /**
     * Dispatches a key code; fast is passed to the movement methods, where it jumps to the last
     * link in that direction and scrolls all the way.
     */
    public final void onKey(final int code, final boolean fast) {
        switch (code) {
            case 4:
            case 35:
            case 38:
            case 41:
            case 42:
                canvas.setScreen(2, -1);
                break;

            case 6:
            case 32:
            case 36:
                canvas.contactsScreen.openNextUnread();
                break;

            case 2:
            case 33:
                moveUp(fast);
                break;

            case 8:
            case 34:
                moveDown(fast);
                break;

            case 5:
            case 43:
                // Only a selected link whose row lies inside the current window is opened; a link
                // scrolled out of view is ignored.
                if (selected != null && isInView(rowOf(selected))) {
                    String openUrl = selected.label;
                    if (!openUrl.startsWith("http://") && !openUrl.startsWith("https://"))
                        openUrl = ("http://" + openUrl);

                    AppController.getInstance().queueUrl(openUrl);
                }
                break;

            case 37:
            case 39:
                // The send target is set before the message box is fetched with argument true and
                // shown.
                AppController.getInstance().sendToSelected();
                MainCanvas.movaChat.forms
                        .showScreen(MainCanvas.movaChat.forms
                                .getSendMessageBox(true));
                break;

            case 31:
                AppController.getInstance().sendNudgeOrBuzz(chatId);
                break;
        }
    }

    private int messageCount()
    {
        // Size of this chat's buffer; setChat creates the buffer first, so later calls find it.
        return MainCanvas.movaChat.chatList.getChatById(chatId).size();
    }

    /**
     * Switches the view to another chat and resets scrolling and selection.
     */
    public final void setChat(final int chatId, final int serviceId,
            final String newName) {
        this.chatId = chatId;

        chatName = newName;

        scrollOffset = 0; // set from bottom
        MainCanvas.movaChat.chatList.findOrCreateChat(chatId, serviceId); // it may not exist yet
        // Runs after findOrCreateChat because messageCount needs the buffer; previousLink(null)
        // scans message 0 from its last item backward, so the lowest link is selected, or null if
        // none.
        selected = previousLink(null);
    }

    /**
     * Returns the smiley image for index 0 to 7, loading and caching canvas icon 96 + n on first
     * use; any other index gives null.
     */
    private Image getIcon(final int n) {
        if (n < 0 || n > 7)
            return null;
        else {
            if (iconMapping[n] == null)
                iconMapping[n] = canvas.getIcon(96 + n);

            return iconMapping[n];
        }
    }

    public final void setSoftKeys() {
        // Left and right soft keys get the localized Back and Write labels.
        canvas.softKeys.setLabels(Localizer.localize("Back"), Localizer
                .localize("Write"), 0);
    }

    /**
     * Draws a track and a 30 pixel thumb at the right edge; indices are rows counted from the
     * bottom, so top index 0 puts the thumb at the bottom of the track.
     */
    private void drawScrollbar(final Graphics g, final int scrollerWidth,
            final int top, final int height, final int currentTopIndex,
            final int currentLastIndex, final int totalItems) {
        final int thumbHeight = 30;

        final int scrollerLeft = canvas.canvasWidth - scrollerWidth - 2; // margins

        final int numVisible = currentLastIndex - currentTopIndex + 1;
        final int diff = totalItems - numVisible;
        final int hardHeight = (height - thumbHeight);
        // The thumb rises as currentTopIndex grows. Example: height 130 gives hardHeight 100; with
        // 20 items and 5 visible, diff is 15 and top index 3 gives 100 - 300/15 = 80. With diff 0
        // the thumb rests at the bottom.
        final int scrollerOffset = (diff == 0 ? hardHeight : hardHeight
                - (currentTopIndex * hardHeight) / diff);

        g.setColor(canvas.backgroundColor);
        g.fillRect(scrollerLeft, top, scrollerWidth, height); // area

        g.setColor(canvas.barColor);
        g.drawRect(scrollerLeft, top, scrollerWidth, height); // area

        g.setColor(canvas.barColor);
        g.fillRect(scrollerLeft, top + scrollerOffset, scrollerWidth,
                thumbHeight);

        g.setColor(canvas.borderColor);
        g.drawRect(scrollerLeft, top + scrollerOffset, scrollerWidth,
                thumbHeight);
    }

    // layout single message, returns the number of rows
    private int layoutItems(final Graphics g, final ContactGroup newLine,
            final int lineWidth) {
        // Simulates drawMessage's wrapping without drawing, storing each item's row (0 is the
        // message's top row) and returning the row count. Rows start at x 10, and only items after
        // the first on a row pay for a space.
        int result = 1;
        int currentX = 10; // initial

        canvas.setDefaultStyle(g, 0);

        final int widthOfSpace = g.getFont().stringWidth(" ");

        final Enumeration e = newLine.items.elements();
        while (e.hasMoreElements())
        {
            final ViewState obj = (ViewState) e.nextElement();

            int chunkWidth = 0;
            // Smileys count as 16 pixels; item types other than 0, 1 and 2 take no width.
            switch (obj.type) {
                case 0: // text
                case 2: // link
                    chunkWidth = g.getFont().stringWidth(obj.label);
                    break;
                case 1: // smiley
                    chunkWidth = 16;
                    break;
            }

            // summarize width + space for next obj, discount leading space
            final int delta = currentX == 10 ? chunkWidth : widthOfSpace
                    + chunkWidth;

            // A row breaks only once it holds something, so an oversized item or a lineBreak on a
            // row's first item stays put. Example: lineWidth 100, space 4, widths 50, 30, 20 give
            // x 60, then 94, then 118 > 100, so the third item opens row 1 at x 30 and 2 rows are
            // returned.
            if (currentX > 10 && (currentX + delta > lineWidth || obj.lineBreak)) {// next row
                currentX = 10 + chunkWidth;
                result++;
            } else
                currentX += delta;

            obj.row = result - 1;
        }

        return result;
    }

    // row of the item counted from the bottom, the lowest row 0 as paint counts them
    private int rowOf(final ViewState s) {
        // Converts an item's row within its message into a row counted from the bottom of the chat
        // by summing rowCount of the messages below it. Example: message 0 has 2 rows, message 1
        // has 3; row 0 of message 1 gives 2 + 3 - 1 - 0 = 4. Null or an item with row -1 yields
        // -1; an item whose message is not in the chat yields the total row count.
        if (s == null)
            return -1;

        final ChatList chats = MainCanvas.movaChat.chatList;

        final int numChats = messageCount();

        if (s.row == -1)
            return -1;

        int totalRowID = 0;

        for (int i = 0; i < numChats; i++) {
            final ContactGroup compare = chats.getMessage(chatId, i);
            if (s.owner == compare)
                return totalRowID + compare.rowCount - 1 - s.row;

            totalRowID += compare.rowCount;
        }

        return totalRowID;
    }

    /**
     * True for rows from scrollOffset to scrollOffset + visibleRows - 1; offset 2 with 5 visible
     * rows accepts rows 2 through 6.
     */
    private boolean isInView(final int rowNum) {
        if (rowNum < scrollOffset)
            return false;
        if (rowNum >= scrollOffset + visibleRows)
            return false;
        return true;
    }

    /**
     * Finds the link below s: later items of the same message first, then messages with lower
     * indices, each scanned from its first item. With s null the scan starts at the highest index.
     * Returns null when none remains or s's message is not in the chat.
     */
    private ViewState nextLink(final ViewState s)
    {
        final ChatList chats = MainCanvas.movaChat.chatList;

        final int numChats = messageCount();

        int i = -1;

        if (s != null) // search in object
        {
            // search within line
            final Vector items = s.owner.items;

            // Later items in a message sit lower on screen, so the search starts just after s.
            for (int j = items.indexOf(s) + 1; j < items.size(); j++) {
                final ViewState item = (ViewState) items.elementAt(j);
                if (item.type == 2)
                    return item;
            }

            // find the message holding the item
            for (int j = 0; j < numChats; j++) {
                final ContactGroup compare = chats.getMessage(chatId, j);
                if (compare == s.owner) {
                    i = j;
                    break;
                }
            }

            // not found ??
            if (i == -1)
                return null;
        } else
            i = numChats; // start from scratch

        // Messages with lower indices are drawn below, so decrementing i moves downward on screen.
        while (i > 0) {
            i--;

            final ContactGroup compare = chats.getMessage(chatId, i);
            final Vector items = compare.items;

            for (int j = 0; j < items.size(); j++) {
                final ViewState item = (ViewState) items.elementAt(j);
                if (item.type == 2)
                    return item;
            }
        }

        // its last
        return null;
    }

    /**
     * Mirror of nextLink moving upward: earlier items of s's message, then messages with higher
     * indices scanned from their last item. With s null it starts at message 0, giving the lowest
     * link.
     */
    private ViewState previousLink(final ViewState s)
    {
        final ChatList chats = MainCanvas.movaChat.chatList;

        final int numChats = messageCount();

        int i = -1;

        if (s != null) // search in object
        {
            // search within line
            final Vector items = s.owner.items;

            for (int j = items.indexOf(s) - 1; j >= 0; j--) {
                final ViewState item = (ViewState) items.elementAt(j);
                if (item.type == 2)
                    return item;
            }

            // find the message holding the item
            for (int j = 0; j < numChats; j++) {
                final ContactGroup compare = chats.getMessage(chatId, j);
                if (compare == s.owner) {
                    i = j;
                    break;
                }
            }

            // not found ??
            if (i == -1)
                return null;
        } else
            i = -1; // start from scratch

        // The loop ends after message numChats - 1, the topmost one.
        while (i < numChats - 1) {
            i++;

            final ContactGroup compare = chats.getMessage(chatId, i);
            final Vector items = compare.items;
            for (int j = items.size() - 1; j >= 0; j--) {
                final ViewState item = (ViewState) items.elementAt(j);
                if (item.type == 2)
                    return item;
            }
        }

        // its last
        return null;
    }

    /**
     * Moves the selection to the next link down, or scrolls one row down (to the bottom when fast)
     * when that link is on another row; the selection only follows when the link is then inside
     * the window.
     */
    private void moveDown(final boolean fast) {
        ViewState last = nextLink(selected);
        if (fast)
            for (ViewState next = last; next != null; next = nextLink(next)) {
                last = next;
            }

        // a link in the visible area?
        final int lastRow = rowOf(last);
        // A link on the selection's row is taken without scrolling; when both are null rowOf gives
        // -1 for each, so the null check matters.
        if (last != null && lastRow == rowOf(selected)) {
            selected = last;
            MainCanvas.repaintNeeded = true;
            return;
        }

        // Offset 0 already shows the lowest rows, so nothing scrolls further down.
        if (scrollOffset > 0) {
            if (fast)
                scrollOffset = 0;
            else
                scrollOffset--;
            MainCanvas.repaintNeeded = true;
        }

        // isInView sees the offset just changed, so a link one row below the window is selected
        // after a single scroll step.
        if (last != null && isInView(lastRow)) {
            selected = last;
            MainCanvas.repaintNeeded = true;
        }
    }

    /**
     * Upward counterpart of moveDown using previousLink; scrolling stops at totalHeight -
     * visibleRows, the offset that shows the topmost row.
     */
    private void moveUp(final boolean fast) {
        ViewState first = previousLink(selected);
        if (fast)
            for (ViewState previous = first; previous != null; previous = previousLink(previous)) {
                first = previous;
            }

        // a link in the visible area?
        final int firstRow = rowOf(first);
        if (first != null && firstRow == rowOf(selected)) {
            selected = first;
            MainCanvas.repaintNeeded = true;
            return;
        }

        // Relies on scrollable and visibleRows from the last paint; 20 rows with 6 visible allow
        // offsets up to 14.
        if (scrollable && scrollOffset < totalHeight - visibleRows) {
            if (fast)
                scrollOffset = totalHeight - visibleRows;
            else
                scrollOffset++;

            MainCanvas.repaintNeeded = true;
        }

        if (first != null && isInView(firstRow)) {
            selected = first;
            MainCanvas.repaintNeeded = true;
        }
    }

    // Split by lines ...
    private int drawMessage(final Graphics g, final ContactGroup chatItems,
            final int lineWidth, final int selWidth,
            final int sx, final int ey, final int startRow, final int endRow)
    // ey is the bottom returned by the previously drawn message
    {
        // Draws rows startRow through endRow of one message, rows counted from its top, with row
        // endRow at y ey and each earlier row one charHeight higher. Rows before startRow are
        // measured but not drawn, and the loop stops past endRow. Returns y1, one charHeight above
        // the top drawn row, which paint passes as the next message's ey.
        final int id = chatItems.senderId;

        // At least 16 so a 16 pixel smiley fits; it must match paint's charHeight so rows line up
        // with the scroll math.
        int lineHeight = canvas.lineHeight + 4;
        if (lineHeight < 16)
            lineHeight = 16;

        final int charHeight = lineHeight;

        int currentRow = 0;
        int currentX = 10;
        final int spaceWidth = g.getFont().stringWidth(" ");

        // boundaries
        final int y1 = ey - charHeight * (endRow - startRow + 1); // startRow last
        final int d1 = ey - y1; // area size

        // set shaded
        if (id == MainCanvas.movaChat.myBuddyId) {
            canvas.setDefaultStyle(g, 0x00000000);
        }
        // COMMON
        else if (id == -1) {
            canvas.setDefaultStyle(g, 0x00999999);
        } else if (chatItems.alert) {
            canvas.setDefaultStyle(g, 0x00999999);
        } else {
            g.setColor(canvas.backgroundColor);
            g.fillRect(sx + 4, y1 + charHeight - 1, selWidth, d1 - 1);

            canvas
                    .setDefaultStyle(g, 0x00000000);
        }

        final Enumeration e = chatItems.items.elements();
        while (e.hasMoreElements()) {
            final ViewState obj = (ViewState) e.nextElement();

            // now measure and paint
            int chunkWidth = 0;
            switch (obj.type) {
                case 0: // text
                case 2: // link
                    chunkWidth = g.getFont().stringWidth(obj.label);
                    break;
                case 1: // smiley
                    chunkWidth = 16;
                    break;
            }

            // summarize width + space for next obj, discount leading space
            final int objWidth = currentX == 10 ? chunkWidth : spaceWidth
                    + chunkWidth;

            final int tempX;
            // Same break rule as layoutItems so the rows counted there match the rows drawn here;
            // at a break the space is dropped and x returns to 10.
            if (currentX > 10 && (currentX + objWidth > lineWidth || obj.lineBreak)) {// next row
                currentRow++;
                currentX = 10;
                tempX = currentX;

                if (currentRow > endRow)
                    break;
            } else {
                // On the same row the item starts after its separating space.
                tempX = currentX + (objWidth - chunkWidth); // skip the space
            }

            if (currentRow >= startRow) {
                // Example: endRow 3, charHeight 18, ey 166: row 3 is drawn at y 166 and row 2 at
                // 148.
                final int currentY = ey - charHeight * (endRow - currentRow);

                switch (obj.type) {
                    case 0: // text
                        g.drawString(obj.label, sx + tempX, currentY, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1: // smiley
                        g.drawImage(getIcon(obj.smiley), sx + tempX, currentY, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2: // link
                        canvas
                                .setDefaultStyle(g, 0x000000FF);

                        // extra paint for selected link
                        if (obj == selected) {
                            g.setColor(0x000000FF);
                            g.fillRect(sx + tempX, currentY, chunkWidth,
                                    charHeight - 1);

                            g.setColor(0);

                            canvas
                                    .setDefaultStyle(g, 0x00FFFFFF);
                        }

                        g.drawString(obj.label, sx + tempX, currentY, Graphics.TOP | Graphics.LEFT);

                        canvas.setDefaultStyle(g, 0x00000000);
                        break;
                }
            }

            // tempX already excludes the space, so x advances to the end of this item.
            currentX = tempX + chunkWidth;
        }

        return y1;
    }

    // caching can be done here
    private void measureItems(final Graphics g, final int lineWidth) {
        // Sums row counts into totalHeight, laying out only messages whose rowCount is -1 and
        // storing the result in the message.
        final ChatList chats = MainCanvas.movaChat.chatList;
        final int numChats = messageCount();

        totalHeight = 0;

        if (numChats > 0) {
            // row counts are cached in the messages until reset to -1
            for (int i = 0; i < numChats; i++) {
                final ContactGroup bubble = chats.getMessage(chatId, i);

                if (bubble.rowCount == -1)
                    bubble.rowCount = layoutItems(g, bubble, lineWidth);

                totalHeight += bubble.rowCount;
            }
        }
    }

    // uses scrollOffset
    public final void paint(final Graphics g, final int leadingX)
    {
        // Draws message rows from the bottom, then the scrollbar, then the header pane over any
        // overlap with its icons and chat name, and at the bottom either the unread blinker or the
        // clock. leadingX shifts most of the drawing horizontally.
        final ChatList chats = MainCanvas.movaChat.chatList;
        MessageBuffer currentBuffer = chats.getChatById(chatId);
        final int numChats = currentBuffer.size();

        // Rebuilt every frame from scrollOffset and totalHeight.
        scrollable = false;

        final int scrollbarWidth = g.getFont().getHeight() / 2;

        // top pane with the chat name
        int paneHeight = 8 + canvas.lineHeight * 2;
        if (paneHeight < 36)
            paneHeight = 36;

        int charHeight = canvas.lineHeight + 4;
        if (charHeight < 16)
            charHeight = 16;

        int top = 24; // top of the pane

        // Example: canvas height 208, lineHeight 14: charHeight 18 and paneHeight 36, so (208 - 42
        // + 18 - 24 - 36) / 18 = 6 rows.
        visibleRows = (canvas.canvasHeight
                - 3 * canvas.lineHeight +
                charHeight
                - top
                - paneHeight
        ) / charHeight;

        // Leaves 14 pixels of margin plus the scrollbar; drawMessage gets the same width so layout
        // and drawing agree.
        measureItems(g, canvas.canvasWidth - 14 - scrollbarWidth);

        if (scrollOffset > 0)
            scrollable = true;

        if (scrollOffset + visibleRows < totalHeight)
            scrollable = true;

        if (numChats > 0) {
            int endY = canvas.canvasHeight - 3 * canvas.lineHeight;

            // mark as read
            chats.setChatUnread(currentBuffer.id, false);

            canvas.setDefaultStyle(g, 0x00000000);

            int currentRow = 0;

            for (int i = 0; i < numChats; i++) {
                final ContactGroup bubble = chats.getMessage(chatId, i);
                // Messages wholly below the window only advance currentRow.
                if (currentRow + bubble.rowCount <= scrollOffset) {
                    // non visible height
                    currentRow += bubble.rowCount;
                } else {
                    // no more need to draw !
                    if (currentRow >= scrollOffset + visibleRows)
                        break;

                    int skipFirst = 0;
                    int skipLast = bubble.rowCount - 1;

                    // cut the lowest part
                    if (currentRow < scrollOffset) {
                        final int dy = scrollOffset - currentRow;
                        skipLast -= dy;
                    }

                    // cut the topmost part
                    if (currentRow + bubble.rowCount > scrollOffset + visibleRows) {
                        final int dy = currentRow + bubble.rowCount - scrollOffset
                                - visibleRows;
                        skipFirst += dy;
                    }

                    endY = drawMessage(g, bubble,
                            canvas.canvasWidth - 14 - scrollbarWidth,
                            canvas.canvasWidth - (scrollable ? 8 + scrollbarWidth : 8),
                            leadingX, endY, skipFirst, skipLast);

                    currentRow += bubble.rowCount;

                    // Stops once the drawn area reaches the header pane.
                    if (endY < paneHeight + top)
                        break;
                }
            }

            // The track runs from y 21 to just above the bottom area, with the window given in
            // chat rows.
            if (scrollable)
                drawScrollbar(g, scrollbarWidth, 21,
                        canvas.canvasHeight - 20 - (canvas.lineHeight + 4) - 3,
                        scrollOffset, scrollOffset + visibleRows - 1,
                        totalHeight);
        }

        // coordinates are absolute here
        // top bar
        g.setColor(canvas.barColor);
        // Drawn after the messages so the pane hides rows overlapping it.
        g.fillRoundRect(4 + leadingX, top, canvas.canvasWidth - 8, paneHeight, 8, 8);

        g.setColor(canvas.borderColor);
        g.fillRoundRect(6 + leadingX, top + 2, canvas.canvasWidth - 12,
                paneHeight - 4, 8, 8);

        int x = canvas.canvasWidth - 10 + leadingX;
        // Right icon: busy icon while flashing, the sender-names icon for chats showing sender
        // names, otherwise the buddy's own icon.
        if (flashing) {
            if (busyIcon == null)
                busyIcon = canvas.getIcon(7);

            g.drawImage(busyIcon, x, top + 2, Graphics.TOP | Graphics.RIGHT);
        } else if (currentBuffer.showSenderNames)
            g.drawImage(canvas.getIcon(8), x, top + 2, Graphics.TOP | Graphics.RIGHT);
        else
            canvas.drawBuddyAt(g, chatId, x, top + 2);

        // draw service icon
        int i = AppController.getInstance().serviceTypeCode(currentBuffer.serviceId, true);

        // A positive code is raised by one, so 0 stays 0 and 1 becomes 2; the result indexes
        // statusIcons and selects canvas icon 8 + index.
        if (i > 0) i++;  // converting

        if (statusIcons[i] == null) // preload if needed
            statusIcons[i] = canvas.getIcon(8 + i);

        g.drawImage(statusIcons[i], 8 + leadingX, top + 2, Graphics.TOP | Graphics.LEFT);

        canvas.setBoldStyle(g, 0x00FFFFFF);

        // Width left for the name after margins, 32 pixels for the right icon and the service
        // icon's width.
        int spaceLeftH = canvas.canvasWidth - 20 - 32
                - statusIcons[i].getWidth();
        boolean breakLines = g.getFont().stringWidth(chatName) > spaceLeftH;
        if (breakLines == false)
            g.drawString(chatName,
                    canvas.canvasWidth / 2 + leadingX, top + 4, Graphics.TOP | Graphics.HCENTER);
        else {
            // wordwrap
            Vector lines = new Vector(2);

            // Only the first two wrapped lines are drawn, the second one line height lower.
            int numLines = MainCanvas.wrapText(
                    chatName, spaceLeftH, lines, null, g.getFont());

            g.drawString((String) lines.elementAt(0),
                    canvas.canvasWidth / 2 + leadingX, top + 4, Graphics.TOP | Graphics.HCENTER);

            if (numLines > 1)
                g.drawString((String) lines.elementAt(1),
                        canvas.canvasWidth / 2 + leadingX, top + 4 + canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }

        // The 16 by 16 frame sprite is built once; while any chat is unread it is drawn at bottom
        // center and forces another repaint so it keeps animating, advancing frames only when
        // leadingX is 0.
        if (loadingSprite == null)
            loadingSprite = new Sprite(canvas.getBlinkIcon(), 16, 16);
        if (MainCanvas.movaChat.chatList.hasUnread()) {
            loadingSprite.setRefPixelPosition(canvas.canvasWidth / 2 - 8 + leadingX,
                    canvas.canvasHeight - 16);
            loadingSprite.paint(g);

            if (leadingX == 0)
                loadingSprite.nextFrame();

            MainCanvas.repaintNeeded = true;
        } else {
            // With nothing unread the clock text takes the bottom area.
            canvas.setDefaultStyle(g, 0x00000000);
            g.drawString(AppController.getInstance().clockText, canvas.canvasWidth / 2,
                    canvas.canvasHeight - 4, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Counts ticks while flashing and ends the flash on the 15th call after startFlash.
     */
    public final void tickFlash() {
        if (!flashing)
            return;

        flashCounter++;

        if (flashCounter == 15)
            stopFlash();
    }

    /**
     * Restarts the count even when already flashing, extending the flash.
     */
    public final void startFlash() {
        flashCounter = 0;
        flashing = true;
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Does nothing when not flashing, so no extra repaint is requested.
     */
    public final void stopFlash() {
        if (!flashing)
            return;

        flashCounter = 0;
        flashing = false;
        MainCanvas.repaintNeeded = true;
    }
}
