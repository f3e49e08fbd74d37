package unnamed;

import java.util.Vector;

/**
 * Holder of all the chats to be displayed in the application.
 */
public final class ChatList {

	/** A list of MessageBuffer instances **/
    private Vector chats = new Vector(5);

    /** Reference to our background data logic **/
    private MainCanvas client = null;

    /** A list of smiley definnitions **/
    private String [] smileys = {
        ":))", ":)", ":-)", ":((", ":(", ":-(", ":D", ":-D", ":d", ":'(", ":^)",
        "*-)", ":-\\", ":-/", ":-P", ":p", ":P", ";-)", ";)", ":-O", "::o"
    };

    /**
     * Creates a ChatList with a client instance
     */
    public ChatList(MainCanvas client) {
        this.client = client;
    }

    /**
     * Add a chat with the supplied MessageBuffer instance
     */
    private void addChat(MessageBuffer buf) {
        int index = indexOfChat(buf.id);
        if (index == -1) {
            chats.addElement(buf);
        }
    }

    /**
     * Try to find the chat by Id. If it does not exist, create a new
     * MessageBuffer with the chat id.
     */
    public final int findOrCreateChat(int id, int groupId) {
        int ix = indexOfChat(id);
        if (ix == -1)
        {
            MessageBuffer buf = new MessageBuffer(id, 30, groupId);
            if (id < 0)
            {
                buf.showSenderNames = true;
            }

            addChat(buf);
            ix = indexOfChat(id);
            if (id < 0) // a new group chat gets its row in the buddy list
                client.contactsScreen.refresh();
        }
        return ix;
    }

    /**
     * Append a message to an MessageBuffer with the specified buddyId flag.
     */
    public final void addBuddyMessage(int buddyId, ContactGroup msg, boolean notify) {
        if (buddyId < 0) {
            return;
        }

        Buddy buddy = MainCanvas.movaChat.buddyList.getBuddy(buddyId);
        if (buddy == null) {
            return;
        }

        System.out.println("Adding message for chat ID " + buddyId);
        int chatBuf = findOrCreateChat(buddyId, buddy.serviceId);

        MessageBuffer buffer = (MessageBuffer)chats.elementAt(chatBuf);
        msg.items = parseMessage(msg.text, msg);
        buffer.add(msg);
        if (notify) {
            setChatUnread(buddyId, true);
        }
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Append a status message to the buffer of the specified buddy Id.
     */
    public final void addBuddyStatus(int buddyId, String statusMessage, String status) {
        Buddy buddy = MainCanvas.movaChat.buddyList.getBuddy(buddyId);
        if (buddy == null) {
            return;
        }
        int chatBuf = indexOfChat(buddyId);
        if (chatBuf == -1) {
            return;
        }

        String msgTitle = Localizer.localize("Buddy is") + " " + statusMessage;
        if (status != null && status.length() > 0) {
            msgTitle += " (" + status + ")";
        }

        ContactGroup message = new ContactGroup(-1, msgTitle,
                buddy.alias);
        message.items = parseMessage(msgTitle, message);
        MessageBuffer buffer = (MessageBuffer)chats.elementAt(chatBuf);
        buffer.add(message);
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Append a message to the buffer of the specified group Id.
     */
    public final void addGroupMessage(int groupId, int senderId, ContactGroup msg) {
        if (groupId >= 0) {
            return;
        }

        System.out.println("Adding message for group chat ID " + groupId);
        int ix = findOrCreateChat(groupId, senderId);
        MessageBuffer buffer = (MessageBuffer)chats.elementAt(ix);
        msg.items = parseMessage(msg.text, msg);
        buffer.add(msg);

        setChatUnread(groupId, true);
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Append a chatroom notice message to the buffer of the specified group Id.
     */
    public final void addChatroomNotice(int groupId, int senderId, String locNotice) {
        if (groupId >= 0) {
            return;
        }

        int ix = findOrCreateChat(groupId, senderId);
        MessageBuffer buffer = (MessageBuffer)chats.elementAt(ix);

        ContactGroup msg = new ContactGroup(-1, locNotice,
                Localizer.localize("Chatroom"));
        msg.items = parseMessage(locNotice, msg);
        buffer.add(msg);

        setChatUnread(groupId, true);
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Update the chat unread status. If the id is a buddy id (non-negative),
     * sets the unread flag of that buddy. Else, update the specified
     * chat unread status.
     */
    public final void setChatUnread(int id, boolean f) {
        if (id >= 0) {
            MainCanvas.movaChat.buddyList.setBuddyUnread(id, f);
            return;
        }

        MessageBuffer mb = getChatById(id);
        if (mb != null) {
            mb.unread = f;
        }
    }

    /**
     * Determines if any buddy or group chat is marked as unread.
     */
    public final boolean hasUnread() {
        if (MainCanvas.movaChat.buddyList.hasUnreadBuddy()) {
            return true;
        }

        for (int i = 0; i < chats.size(); i++) {
            MessageBuffer buf = (MessageBuffer)chats.elementAt(i);
            if (buf.showSenderNames && buf.unread) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the index of the chat with the specified ID
     */
    private int indexOfChat(int chatId) {
        for (int i = 0; i < chats.size(); i++) {
            MessageBuffer mb = (MessageBuffer)chats.elementAt(i);
            if (mb.id == chatId) {
                System.out.println("Found chat at " + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the MessageBUffer instance with the given id
     */
    public final MessageBuffer getChatById(int id) {
        for (int i = 0; i < chats.size(); i++) {
            MessageBuffer mb = (MessageBuffer)chats.elementAt(i);
            if (mb.id == id) {
                return mb;
            }
        }
        return null;
    }

    /**
     * Gets the MessageBuffer instance at the given chatNum
     */
    public final MessageBuffer getChatAt(int chatNum) {
        if (chats.size() > chatNum) {
            return (MessageBuffer)chats.elementAt(chatNum);
        }
        return null;
    }

    /**
     * Gets the number of MessageBufer instances in the list
     */
    public final int getChatCount() {
        return chats.size();
    }

    /**
     * Gets a ContactGroup instance of the chat with the given id
     */
    public final ContactGroup getMessage(int id, int assignedId) {
        return getChatById(id).get(assignedId);
    }

    /**
     * Gets the smiley symbol corresponding to the specified string
     */
    private static int smileyCode(String s) {
        if (s.equals(":)") || s.equals(":-)")) {
            return 0;
        }
        if (s.equals(":(") || s.equals(":-(")) {
            return 1;
        }
        if (s.equals(":D") || s.equals(":-D") || s.equals(":d") ||
                s.equals(":))")) {
            return 2;
        }
        if (s.equals(":'(") || s.equals(":((")) {
            return 3;
        }
        if (s.equals(":^)") || s.equals("*-)") || s.equals(":-\\") ||
                s.equals(":-/")) {
            return 4;
        }
        if (s.equals(":-P") || s.equals(":p") || s.equals(":P")) {
            return 5;
        }
        if (s.equals(";-)") || s.equals(";)")) {
            return 6;
        }
        if (s.equals(":-O") || s.equals("::o")) {
            return 7;
        }
        return -1;
    }

    /**
     * Add appropriate tokens for scrolling based on the substring and separator
     * definitions set.
     */
    private void addTokens(String sub, Vector tokens, ContactGroup msg) {
        // Check currently defined smileys (start or end matches)
        for (int i = 0; i < smileys.length; i++) {
            if (sub.startsWith(smileys[i])) {
                ViewState vs = new ViewState();
                vs.type = 1;
                vs.label = sub.substring(0, smileys[i].length());
                vs.smiley = smileyCode(vs.label);
                vs.owner = msg;
                tokens.addElement(vs);
                sub = sub.substring(smileys[i].length(), sub.length());
            }
            if (sub.endsWith(smileys[i])) {
                ViewState vs = new ViewState();
                vs.type = 1;
                vs.label = sub.substring(sub.length() - smileys[i].length(),
                        sub.length());
                vs.smiley = smileyCode(vs.label);
                vs.owner = msg;
                tokens.addElement(vs);
                sub = sub.substring(0, sub.length() - smileys[i].length());
            }
        }
        String trimmed = sub;
        if (trimmed.length() == 0) {
            return;
        }

        boolean isURL = false;
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            isURL = true;
        }
        if (trimmed.startsWith("www.")) {
            isURL = true;
        }

        // Add a scrollable state
        ViewState vs = new ViewState();
        vs.type = isURL ? 2 : 0;
        if (trimmed.equals("\n")) {
            vs.lineBreak = true;
            trimmed = "";
        }
        vs.label = trimmed;
        vs.owner = msg;
        tokens.addElement(vs);
    }

    /**
     * Implementation of a simple tokenizer. Examines the contents of the given
     * string, looking for strings of characters (sequences of non-whitespace
     * characters).
     *
     */
    private Vector parseMessage(String message, ContactGroup msg) {
        String substring = "";
        Vector tokens = new Vector();
        int l = message.length();

        // Search for whitespace chars
        for (int i = 0; i < l; i++) {
            char c = message.charAt(i);

            if (c == ' ' || c == '\n' || c == '\t') {
                // Got a whitespace character? then add current token
                if (substring.length() > 0) {
                    addTokens(substring, tokens, msg);
                }
                if (c == '\n') {
                    addTokens("\n", tokens, msg);
                }
                substring = "";
            } else {
                // Append current character to current token string
                substring += c;
            }
        }

        // Add last substring scrollable state
        if (substring.length() > 0) {
            addTokens(substring, tokens, msg);
        }
        return tokens;
    }
}
