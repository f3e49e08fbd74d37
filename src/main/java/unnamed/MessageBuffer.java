/*
 * Keeps a chat's messages newest first, capped at maxSize, optionally prefixing each text with its
 * sender.
 */
package unnamed;

import java.util.Vector;

public final class MessageBuffer
{
	public int				     serviceId      =  0;
	public int                   id             =  0;
	
	private int                  count          =  0;
	
	private int                  maxSize        = 30;
	public boolean               showSenderNames= false;
	public boolean               unread         = false;
	
	/**
	 * Field initializers run before the constructor body, so the initial capacity is 30 whatever
	 * maxSize is passed.
	 */
	private Vector               messages       = new Vector(maxSize); // Vector<ContactGroup>

	public MessageBuffer(int id, int maxSize, int serviceId)
	{
		this.id = id;
		this.maxSize = maxSize;
		this.serviceId = serviceId;
	}
	
	public void add(ContactGroup message)
	{
		// The prefix is written into the given message object itself.
		if (showSenderNames)
			message.text = "<" + message.sender + "> " + message.text;
		// With maxSize 3, the fourth add pushes the oldest message to index 3, which is then
		// removed.
		messages.insertElementAt(message, 0);
		if(messages.size() > maxSize)
			messages.removeElementAt(maxSize);
		else
			count++;
	}

	public int size()
	{
		return messages.size();
	}

	public ContactGroup get(int index)
	{
		return (ContactGroup) messages.elementAt(index);
	}
	
}
