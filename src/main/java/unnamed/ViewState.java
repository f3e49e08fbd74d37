/*
 * Holds public mutable fields for one displayed entry, optionally tied to a group.
 */
package unnamed;

public final class ViewState {

	public int type = 0;
	
	public String label;
	
	public int row = -1;
	public int smiley;
	
	public ContactGroup owner = null;
	
	public boolean lineBreak = false;
}
