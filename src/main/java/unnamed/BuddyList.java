package unnamed;

import java.util.Vector;

/**
 * Container for a list of Buddies. This is abstracted from UI components.
 */
public final class BuddyList {

	/** An unsorted list of buddies */
    private Vector buddies = new Vector(10);

    /**
     * The currently sorted list of buddies. This is re-built each time buddies
     * are added, modified or removed from the list.
     * */
    public Vector sortedBuddies = new Vector(10);

    /**
     * Determines if the list of buddies will be sorted by status order. If
     * false, then the list will be sorted alphabetically
     **/
    public boolean sortByOrder = true;

    /** Determines if offline buddies will be shown **/
    public boolean showOffline = false;

    /** Pauses automatic regeneration of the sorted buddy list **/
    private boolean updatesEnabled = true;

    /** Determines if buddies are sorted and shown by their groups **/
    public boolean useGroups = true;

    /** the current instance of the background logic holder **/
    private MainCanvas client = null;

    /** Was any modification to our buddy list made since last rebuild? **/
    private boolean dirty = false;

    /**
     * Creates a new instance of BuddyList with the given client as container
     */
    public BuddyList(MainCanvas client) {
        this.client = client;
    }

    /**
     * Sets whether offline buddies will be shown in the rebuilt sorted list
     */
    public final void setShowOffline(boolean f) {
        if (showOffline == f) {
            return;
        }
        showOffline = f;
        rebuildSorted();
    }

    /**
     * Sets whether the rebuilt sorted list will be sorted by status order (as
     * opposed to alphabetically)
       */
    public final void setSortByOrder(boolean b) {
        if (sortByOrder == b) {
            return;
        }
        sortByOrder = b;
        rebuildSorted();
    }

    /**
     * Sets whether the rebuilt sorted list will be sorted and shown by groups.
     */
    public final void setUseGroups(boolean b) {
        if (useGroups == b) {
            return;
        }
        useGroups = b;
        rebuildSorted();
        if (client.contactsScreen != null) {
            client.contactsScreen.setGroupingEnabled(b);
        }
    }

    /**
     * Sets whether the list of buddies will be rebuilt each time a buddy is
     * added, removed or modified.
     */
    public final void setUpdatesEnabled(boolean b) {
        updatesEnabled = b;
        if ((updatesEnabled) && (dirty)) {
            rebuildSorted();
        }
    }

    /**
     * Adds a buddy to the list of buddies and rebuilds the sorted list
     */
    public final void addBuddy(Buddy c) {
        buddies.addElement(c);
        rebuildSorted();
    }

    /**
     * Removes all buddies from the list and regenerates the sorted list
     */
    public final void clearBuddies() {
        buddies.removeAllElements();
        rebuildSorted();
    }

    /**
     * Generates the sorted list
     */
    private void rebuildSorted() {
        if (!updatesEnabled) {
            dirty = true;
            return;
        }

        synchronized (buddies) {
            int index = 0;
            // Build a copy of the buddies list
            int l = buddies.size();
            Vector sorted = new Vector(l);
            sorted.setSize(l);
            for (int i = 0; i < l; i++) {
                Buddy bc = (Buddy)buddies.elementAt(i);
                sorted.setElementAt(bc,i);
            }

            // Sort through all the buddies in the copy of the
            // buddy list, looking for any non-sorted items
            for (int i = 0; i < l; i++) {
                index = -1;
                Buddy best = null;
                Buddy bc2;

                // For each subsequent item in the list, evaluate if
                // it's 'less' than the current 'best' item
                for (int k = i; k < l; k++) {
                    boolean any = false;
                    bc2 = (Buddy)sorted.elementAt(k);
                    if (bc2 == null) {
                        continue;
                    }

                    // Determines if the other buddy will be
                    // placed before this buddy in the presented
                    // list
                    if (best == null) {
                        any = true;
                    } else if (bc2.isVisibleIn(client) != best.isVisibleIn(client)) {
                        // Some buddies are visible in the current UI
                        // configuration, some aren't. Visible buddies
                        // are sorted before the others
                        if (bc2.isVisibleIn(client)) {
                            any = true;
                        }
                    } else if (useGroups && !bc2.group.equals(best.group)) {
                        // We're are sorting by name and the current
                        // buddy has a name different to the best so
                        // far. So, we'll sort them naturally, an empty name last
                        if (best.group.length() == 0 || bc2.group.length() > 0 && bc2.group.compareTo(best.group) < 0) {
                            any = true;
                        }
                    } else if (bc2.isOnline() != best.isOnline()) {
                        // The best buddy so far is either online or
                        // offline. So, if the sorted buddy is
                        // online, then it will be sorted first
                        if (bc2.isOnline()) {
                            any = true;
                        }
                    } else if (bc2.unread != best.unread) {
                        // The buddy's are either unread or
                        // they're not. So, if the current buddy is
                        // 'unread', then it will be sorted
                        // first
                        if (bc2.unread) {
                            any = true;
                        }
                    } else if (sortByOrder && bc2.status != best.status) {
                        // Our buddy's are sorted by status order. If
                        // the status of the buddies differ, then the
                        // lower value will be sorted first
                        if (bc2.status < best.status) {
                            any = true;
                        }
                    } else {
                        // There are no other obvious differences
                        // between the two buddies, so one will be
                        // sorted first in case insensitive natural
                        // order
                        if (bc2.alias.toLowerCase().compareTo(best.alias.toLowerCase()) < 0) {
                            any = true;
                        }
                    }

                    // if flag is set, set best as the buddy in the list
                    if (any) {
                        index = k;
                        best = bc2;
                    }
                }
                if (best == null) { // Stop sorting
                    break;
                }
                // Update the sorted list
                Buddy buddy = (Buddy)sorted.elementAt(i);
                sorted.setElementAt(buddy, index);
                sorted.setElementAt(best, i);
            }
            // readers see the old list until the new one is whole
            sortedBuddies = sorted;

            dirty = false;
            MainCanvas.repaintNeeded = true;
            if (client.contactsScreen != null) {
                client.contactsScreen.refresh();
            }
        }
    }

    /**
     * Waits for the regeneration of the sorted list
     */
    public final void waitUntilSorted()
    {
        synchronized (buddies) {
        }
    }

    /**
     * Gets the index of a buddy with the specified ID, in our unsorted buddy
     * list
     */
    private int indexOfBuddy(int id) {
        Buddy c;
        int l = buddies.size();
        for (int i = 0; i < l; i++)
        {
            c = (Buddy)buddies.elementAt(i);
            if (c.contactId == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes a buddy with the specified ID. Regenerates the sorted list.
     */
    public final void removeBuddy(int buddyId) {
        int i = indexOfBuddy(buddyId);
        if (i != -1)
        {
            buddies.removeElementAt(i);
        }
        rebuildSorted();
    }

    /**
     * Sets the status of all buddies with the specified service ID. Regenerates
     * the sorted list.
     */
    public final void setServiceStatus(int status, int serviceId) {
        Buddy bc;
        for (int i = 0; i < buddies.size(); i++) {
            bc = (Buddy)buddies.elementAt(i);
            if (bc.serviceId == serviceId) {
                bc.status = status;
                buddies.setElementAt(bc, i);
            }
        }
        MainCanvas.repaintNeeded = true;
        rebuildSorted();
    }

    /**
     * Replaces a buddy with the given buddy if it exists. Regenerates the
     * sorted list.
     */
    public final void updateBuddy(Buddy bc) {
        int index = indexOfBuddy(bc.contactId);
        if (index != -1)
        {
            buddies.removeElementAt(index);
            buddies.addElement(bc);
            rebuildSorted();
        }
    }

    /**
     * Sets the unread flag of the buddy with the specified ID.
     * Regenerates the sorted list if the flag changed.
     */
    public final void setBuddyUnread(int id, boolean hasNewMessage) {
        Buddy c = getBuddy(id);
        if (c != null && c.unread != hasNewMessage) {
            c.unread = hasNewMessage;
            rebuildSorted();
        }
    }

    /**
     * Gets the number of buddies visible in the current client
     */
    public final int countVisible() {
        int n = 0;
        for (int i = 0; i < buddies.size(); i++)
        {
            Buddy bc = (Buddy)buddies.elementAt(i);
            if (bc.isVisibleIn(client))
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Regenerate the sorted list
     */
    public final void refresh()
    {
        rebuildSorted();
    }

    /**
     * Gets a buddy at the specified index in our sorted list
     */
    public final Buddy getSortedBuddy(int index)
    {
        waitUntilSorted();
        return (Buddy)sortedBuddies.elementAt(index);
    }

    /**
     * Gets a buddy from our list that has the specified ID
     */
    public final Buddy getBuddy(int id) {
        try {
            int i = indexOfBuddy(id);
            if (i == -1) {
                return null;
            }
            return (Buddy)buddies.elementAt(i);
        } catch (Exception e) {
        	System.out.println(new StringBuffer().append("Exception in BuddyList.getBuddy: ").append(e.toString()).toString());
        }
        return null;
    }

    /**
     * Determines if any buddies from our list have unread messages
     */
    public final boolean hasUnreadBuddy() {
        for (int i = 0; i < buddies.size(); i++)
        {
            Buddy bc = (Buddy)buddies.elementAt(i);
            if (bc.unread)
            {
                return true;
            }
        }
        return false;
    }
}
