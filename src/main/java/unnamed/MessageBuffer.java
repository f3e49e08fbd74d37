package unnamed;

import java.util.Vector;

public final class MessageBuffer
{
	public int				     x              =  0;
	public int                   y              =  0;
	
	private int                  count          =  0;
	
	private int                  maxSize        = 30;
	public boolean               showSenderNames= false;
	public boolean               isHidden       = false;
	
	private Vector               messages       = new Vector(maxSize); // Vector<ContactGroup>

	public MessageBuffer(int y, int maxSize, int x)
	{
		this.y = y;
		this.maxSize = maxSize;
		this.x = x;
	}
	
	public void add(ContactGroup group)
	{
		if (showSenderNames)
			group.title = "<" + group.url + "> " + group.title;
		messages.insertElementAt(group, 0);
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
