/*
 * Draws the 20-pixel status strip on top of the current screen: a two-tone background, a busy icon
 * at x = 20, then one 24-pixel slot per service. Its own blink timer toggles every 250 ms while
 * there is controller traffic or any service is connecting. While blinking it keeps repaintNeeded
 * set on the canvas so the loop keeps calling paint.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar
{
	public MainCanvas  canvas;
	private Image      alertIcon;
	private Image[]    serviceIcons = new Image[6];
	private long	   blinkStart = 0;
	private boolean    blinkOn = false;
	
	public StatusBar(MainCanvas root)
	{
		canvas = root;
	}
	
	public void drawBar(Graphics g)
	{
		g.setColor(canvas.borderColor);
		g.fillRect(0, 0, canvas.canvasWidth, 20);
		g.setColor(canvas.barColor);
		g.fillRect(0, 0, canvas.canvasWidth, 10);
		
		// draw alert icon
		int offset = 20;
		boolean showAlert = false;
		if (AppController.getInstance().isBusy())
		{
			showAlert = true;
		}
		boolean controllerTraffic = AppController.getInstance().flushTraffic();
		boolean traffic = controllerTraffic;
		ServiceList movaServiceList = MainCanvas.movaChat.serviceList;
		// also blink when any service is connecting
		if(!traffic)
		{
			Enumeration en = movaServiceList.keys();
			while (en.hasMoreElements())
			{
				ContactInfo service = movaServiceList.get(((Integer) en.nextElement()).intValue());
				if (service.connecting)
				{
					traffic = true;
				}
			}
		}
		if (blinkStart > 0)
		{
			// While traffic lasts, the state flips once 250 ms have passed since the last flip;
			// once traffic stops, the next such check ends the blinking.
			if ((System.currentTimeMillis() - blinkStart) >= 250)
			{
				if (traffic)
				{
					blinkStart = System.currentTimeMillis();
					blinkOn = !blinkOn;
				}
				else
				{
					blinkStart = 0; // blinking has finished
					blinkOn = false;
				}
			}
		}
		else
		{
			if (traffic)
			{
				blinkStart = System.currentTimeMillis();
				blinkOn = true;
				canvas.repaintNeeded = true;
			}
			else
				blinkOn = false;
		}	
		// The busy icon blinks, showing in the off phase, only when busy and the controller
		// reported traffic; a service that is merely connecting leaves it steady.
		if ((showAlert && controllerTraffic) == true)
			showAlert = !blinkOn;
		if (blinkStart > 0)
			canvas.repaintNeeded = true;
		if (showAlert)
		{
			if (alertIcon == null)
				alertIcon = canvas.getIcon(70);
			g.drawImage(alertIcon, offset, 2, Graphics.TOP | Graphics.LEFT);
		}
		offset += 24;
				
		// draw modified icons for each service
		Enumeration en = movaServiceList.keys();
		
		while (en.hasMoreElements())
		{
			int serviceId = ((Integer) en.nextElement()).intValue();
			ContactInfo service = movaServiceList.get(serviceId);
			boolean showService = false;
			boolean connecting = false;
			if(service.connected || service.connecting)
				showService = true;
			int serviceType = AppController.getInstance().serviceTypeCode(serviceId, true);
			if (service.connecting)
				connecting = true;
			// Icons are cached per type code: type t uses icon 64 + t, and the array has room for
			// codes 0–5.
			if (serviceIcons[serviceType] == null)
				serviceIcons[serviceType] = canvas.getIcon(64 + serviceType);
			if (showService)
			{
				if(!connecting || !blinkOn)
					g.drawImage(serviceIcons[serviceType], offset, 2, Graphics.TOP | Graphics.LEFT);
			}
			// The slot advances even for a hidden service, so slots stay at 44, 68, 92 and onward
			// in enumeration order.
			offset += 24;
		}
	}
}
