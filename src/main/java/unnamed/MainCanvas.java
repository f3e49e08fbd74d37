/*
 * Full-screen canvas whose loop thread counts down the splash timer and fires its pending action,
 * runs a once-per-second tick, and repaints only when the static repaintNeeded flag is set,
 * sleeping so each pass lasts at least 50 ms. paint draws either the splash (screenState 0) or the
 * screen picked by screenId, with the status bar, dialog, alert bubble and soft keys on top. Keys
 * are translated by KeyMapper and routed by screenState. Icons are cut lazily from image strips
 * into a shared cache, and static helpers fit text to a pixel width.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import movachat.MovaChat;

public final class MainCanvas extends Canvas implements Runnable
{
	public static MovaChat 			 movaChat = null;	
	/**
	 * Any code that changes what is shown sets this flag; the run loop clears it and repaints at
	 * most once per pass, and paint sets it again while something is still animating.
	 */
	public static boolean            repaintNeeded = true;
		
	public CommandMenu               softKeys;
	public Dialog                dialog;
	public MessageBubble             alertBubble;
	public StatusBar                 statusBar;
	
	/**
	 * The action run when transitionTimer fires: 0 shows the contact list, 1 exits the MIDlet, and
	 * any other value only drops the splash logo.
	 */
	public int 			             pendingAction      = 0;	
	private Image                    logoImage          = null;
	private Sprite                   spinnerSprite      = null;
	
	public boolean 		 		     showSpinner        = true;
	private boolean 		         cancellable        = false;
	private String                   statusText         = Localizer.localize("Please Wait ...");
	private boolean                  showJavaLogo       = true;
	
	public boolean 		             exiting            = false;
	
	public int 			             backgroundColor    = 0xf4e2bf;
	public int			             barColor           = 0xe3a733;
	public int			             borderColor        = 0xdb9306;

	public BuddyListPanel           contactsScreen;
	public ChatView          		chatScreen;
	public ContactEditForm          infoScreen;
	
	/**
	 * Splash countdown in loop passes, where 0 means idle. A value n above 1 drops by one per
	 * pass, and the action fires in the pass where it reaches 1, so 20 fires on the 19th pass.
	 */
	public int 			        	transitionTimer    = 0;
	
	public int 			            canvasHeight       = 320;
	public int 			            canvasWidth        = 240;
	
	public int 			            lineHeight         = 0;
	public Font 			        defaultFont;
	public Font 			        boldFont;
	public Font 			        titleFont;
	public Font 			        smallFont;
	public Font 			        tinyFont;
	
	/**
	 * 0 is the splash; handleKey sends keys to the current screen for 2, to the dialog for 3 and
	 * to the soft-key menu for 4.
	 */
	public int 			            screenState        = 0;
	/**
	 * 2 is the contact list, 5 the chat view and 8 the contact form; any other value paints and
	 * handles nothing.
	 */
	public int 			            screenId           = 2;
	
	public TextWrapper              textWrapper              = TextWrapper.getInstance();
		
	private boolean 				exitOnClose        = false;
	private String 					pendingAlertText;
	private int 					pendingAlertIcon   = 0;
	private int 					pendingAlertTimeout = 0;
	private boolean					hasPendingAlert    = false;
	private long 					maxFrameTime       = 0;
	
	/**
	 * setScreen sets this to ±150 and each paint moves it 50 toward zero, so 150 becomes 100, 50
	 * and then 0 over three paints.
	 */
	public int	slideOffset   = 0;
	private long 		    lastSecondTick     = 0;
		
	// Icons
	private Image smallIcons = null;
	private Image tinyIcons = null;
	private Image smileyIcons = null;
	private Image blinkIcon = null;
	private Image greyAlpha = null;
	/**
	 * Slots 1–31 hold 32-pixel small icons, 64–94 hold 16-pixel tiny icons and 96–126 hold
	 * 16-pixel smileys; every other slot stays null.
	 */
	private Image iconCache[] = new Image[128];
	private boolean iconsLoaded = false;
	
	public void setFontSize(int size)
	{
		// All five fonts use the same size and differ only in style; lineHeight follows the plain
		// font.
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, size);
		tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);

		lineHeight = defaultFont.getHeight();
		
		repaintNeeded = true;
	}
	
	public MainCanvas()
	{		
		super();
		setFullScreenMode(true);

		//#debug
		System.out.println("Starting the Main Canvas");
	
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		softKeys = new CommandMenu(this);
		dialog = new Dialog(this);
		alertBubble = new MessageBubble(this);
		statusBar = new StatusBar(this); 
		setFontSize(Font.SIZE_SMALL);
		statusText = Localizer.localize("Connecting");
		// The chat view is not built here; setScreen creates it the first time screen 5 is chosen.
		contactsScreen = new BuddyListPanel(this);
		infoScreen = new ContactEditForm(this);
	}	
	
	public static void setMovaChat(MovaChat movaChat)
	{
		MainCanvas.movaChat = movaChat;
	}
	
	public void start()
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() 
	{
		Date startTime;
		Date endTime;
		// time thread took to process.
		long tProcess = 0;
		
		lastSecondTick = System.currentTimeMillis(); 
		while (true) 
		{
			startTime = new Date();
			long beforeTime = startTime.getTime();

			canvasHeight = getHeight();
			canvasWidth = getWidth();
			
			// Run the pending splash action when its timer runs out
			if (transitionTimer > 1)
				transitionTimer--;
			if (transitionTimer == 1) 
			{
				transitionTimer = 0;
				logoImage = null;
				switch (pendingAction)
				{
				case 0:
					setScreen(2, 0);	
					if (screenState == 0) // a dialog opened meanwhile keeps its keys
						setScreenState(2);
					break;
				case 1:
					movaChat.exitMIDlet();
					break;			
				default:
					break;
				}
			}
			
			// Handle seconds tick
			long now = System.currentTimeMillis();
			// This loops until caught up. After a 3.5 s stall, three ticks run back to back and
			// lastSecondTick advances 3000 ms, carrying the remaining 500 ms forward so ticks do
			// not drift.
			while (now - lastSecondTick >= 1000)
			{
				tickSecond();
				lastSecondTick += 1000;
				System.gc();
			}
			
			// Handle repaint
			if (repaintNeeded)
			{
				repaintNeeded = false;
				repaint();
			}
				
			endTime = new Date();
			long afterTime = endTime.getTime();
			tProcess = afterTime - beforeTime ;	
			try
			{
				if (tProcess > maxFrameTime)
					maxFrameTime = tProcess;
				// For example, a 12 ms pass sleeps 38 ms; a pass of 50 ms or more does not sleep.
				if (tProcess < 50)
					Thread.currentThread().sleep(50 - tProcess);				
			} 
			catch (Exception e)
			{
			}
		}
	}

	private void tickSecond()
	{
		AppController.getInstance().tick();
		if (chatScreen != null)
			chatScreen.tickFlash();
		alertBubble.tick();
	}
		
	public void showNotify()
	{
		AppController.getInstance().poll();
		// once the canvas is current: the queued alert bubble and prompts
		movaChat.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				onDataUpdated();
			}
		});
	}
	
	public void paint(Graphics g)
	{
		// The wrapper gets this frame's Graphics and size before anything is drawn.
		textWrapper.attach(g, getWidth(), getHeight());
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (screenState == 0)
		{
			setDefaultStyle(g, 0);
			int lineHeight = g.getFont().getHeight();
			// 32 is the height of the sprite
			int logoHeight = canvasHeight - 32 - lineHeight;
			if(showJavaLogo)
			{
				try
				{
	        Image javaLogo = Image.createImage("/images/java_verified.png");
	    		g.drawImage(javaLogo, canvasWidth / 2, (logoHeight - javaLogo.getHeight()) / 4, Graphics.TOP | Graphics.HCENTER );
				} catch (Exception e) {}
	    		AppController.getInstance().javaVerified = true;
			}
			else // java stuff is not visible
			{
				if(logoImage == null)
	      {
	      	try 
	      	{
	      		logoImage = Image.createImage("/images/movachat-logo.png");
	      	}
	      	catch (Exception e)
	      	{
	      	}
	      }
				
				// freeSpace is what remains of logoHeight beside the logo. With a 320-pixel
				// canvas, a 14-pixel line (logoHeight 274) and a 100-pixel logo it is 174, so the
				// logo top sits at 43 and the status text bottom at 320 - 87 - 32 = 201.
				int freeSpace = logoHeight - logoImage.getHeight();
				g.drawImage(logoImage, canvasWidth / 2, freeSpace / 4, Graphics.TOP | Graphics.HCENTER );
				
				if(spinnerSprite == null)
				{
					Image spinnerImage = null;
	      	try 
	      	{
	      		spinnerImage = Image.createImage("/images/spinner-large.png");
	      	}
	      	catch (Exception e)
	      	{
	      	} 
	      	
	      	//#debug
	      	System.out.println("loading spinner sprite");
	      	
	      	spinnerSprite = new Sprite (spinnerImage, 32, 32);
				}
				if(showSpinner && AppController.getInstance().useAnimations) // the spinner is an animation: without animations the splash counts the traffic
				{		      	
			  		// The spinner is centred horizontally and sits as far above the bottom, less
			  		// its own 32 pixels, as the logo sits below the top. nextFrame advances one
			  		// frame per paint.
			  		spinnerSprite.setRefPixelPosition((canvasWidth - 32) / 2, canvasHeight - (freeSpace / 4) - 32);
			  		spinnerSprite.paint(g);
			  		spinnerSprite.nextFrame();
					repaintNeeded = true;
				}
				else // spinner is not showing
				{
					int in = AppController.getInstance().getKbReceived();
					int out = AppController.getInstance().getKbSent();
					statusText = Localizer.localize("In") + " " + in + "   ";
					statusText += Localizer.localize("Out") + " " + out;
				}
	    	
	  		g.setColor(0xffffff);
	  		g.fillRect(0, canvasHeight - (freeSpace / 2) - 32 - lineHeight, getWidth(), lineHeight);
				g.setColor(0x000000);
				g.drawString(statusText, canvasWidth / 2, canvasHeight - (freeSpace / 2) - 32, Graphics.BOTTOM | Graphics.HCENTER );  		
		  	// Until a key makes the splash cancellable, no soft-key labels are set or painted;
		  	// after the first key the Cancel label appears.
		  	if(!cancellable)
		  		softKeys.setLabels(null, null, 0);
		  	else
		  	{
		  		softKeys.setLabels(null, Localizer.localize("Cancel"), 0);
					softKeys.paint(g);
		  	}
			}
		}
		else // screenState != 0
		{
			switch(screenId)
			{
			case 2: 
				contactsScreen.paint(g, slideOffset);
				statusBar.drawBar(g);
				break;
			case 5: 
				chatScreen.paint(g, slideOffset);
				statusBar.drawBar(g);
				break;
			case 8:
				infoScreen.paint(g, slideOffset);
				statusBar.drawBar(g);
				break;
			}
			dialog.paint(g);
			alertBubble.paint(g);
			softKeys.paint(g);
			// draw general border
			g.setColor(borderColor);
			g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
			
	  		if (slideOffset != 0)
	  			repaintNeeded = true;
	  		// Apply sliding
	  		if (slideOffset > 0)
	  			slideOffset -= 50;
	  		if (slideOffset < 0)
	  			slideOffset += 50;
		}
	}
		
	public void drawBuddyAt(Graphics g, int id, int x, int y)
	{
		drawBuddy(g, MainCanvas.movaChat.buddyList.getBuddy(id), x, y);
	}

	public void drawBuddy(Graphics g, Buddy buddy, int x, int y)
	{
		// Health Status
		Image status;
		status = buddy.getStatusIcon(this);
		
		g.drawImage(status, x, y, Graphics.TOP | Graphics.RIGHT);
		
		// Activity icon overlaid at the bottom of the status icon
		int imageY = y + (status.getHeight() - 16);
		Image activityIcon = null;
		// Status 1 and 2 share icon 72, 3 uses 74 and 4 uses 73; any other status draws no
		// overlay.
		if (buddy.status == 1 || buddy.status == 2)
		{
			activityIcon = getIcon(72);
		}
		if (buddy.status == 3)
		{
			activityIcon = getIcon(74);
		}
		if (buddy.status == 4)
		{
			activityIcon = getIcon(73);
		}
		if (activityIcon != null)
		{
			g.drawImage(activityIcon, x, imageY, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	public void keyPressed(int k)
	{
		int action = 0;
		try 
		{
			// getGameAction may throw for keys that have no game action; action then stays 0 for
			// the translation.
			action = getGameAction(k);
	    }
	    catch (Exception e)
	    {
	    }
	    AppController.getInstance().resetIdle(); 
	    k = KeyMapper.translateKey(k, action);	    
	    handleKey(k, false); 
		repaintNeeded = true;
	}

	public void keyRepeated(int k)
	{
		int action = 0;
		try 
		{
			action = getGameAction(k);
		}
		catch (Exception e)
		{
		}
		k = KeyMapper.translateKey(k, action);
		// only these keys auto-repeat
		switch(k)
		{
		case 33:
		case 34:
		case 35:
		case 36:
			handleKey(k, true);
		}
		repaintNeeded = true;
	}

	public void keyReleased(int k)
	{
	}

	private void handleKey(int key, boolean repeat)
	{		
		switch (screenState)
		{
		case 0:
			// On the splash the first key only makes it cancellable; a later key among the listed
			// codes leaves the splash for the contact list.
			if(cancellable)
			{
				if (key == 39 || key == 37 || key == 40 || key == 5 || key == 43)
				{
					setScreen(2, 0);
					setScreenState(2);
				}
			}
			else 
			{
				cancellable = true;
				repaintNeeded = true;
			}
			break;
			
		case 2:
			switch(screenId)
			{
			case 2: 
				contactsScreen.handleCommand(key, repeat); 
				break;
				
			case 5: 
				chatScreen.onKey(key, repeat);
				break;
			
			case 8:
				infoScreen.handleKey(key); 
				break;
			}
			break;
		case 3:
			dialog.handleCommand(key);  
			break;
		case 4:
			softKeys.handleKey(key); 
			break;
		}
		
		// A visible alert bubble is dismissed after the screen has already handled the key.
		if(!alertBubble.hidden)
			alertBubble.hide();
		
		System.gc(); 
	}

	public void setScreenState(int screenState)
	{
		this.screenState = screenState;
		repaintNeeded = true;
		
		// Leaving the splash clears cancellable, so the next splash again needs one key press
		// before Cancel works.
		if(screenState != 0)
			cancellable = false;
	}

	public void setScreen(int screen, int slideOffset)
	{
		screenId = screen;

		// The argument is a direction: 1 gives 150, -1 gives -150, and any other value keeps the
		// current offset.
		if (slideOffset == 1)
			this.slideOffset = 150;
		else if (slideOffset == -1)
			this.slideOffset = -150;

		if (!AppController.getInstance().useAnimations)
			this.slideOffset = 0;
		switch(screenId)
		{
		case 2: 
			if(contactsScreen == null)
				contactsScreen = new BuddyListPanel(this); 
			break;
		case 5: 
			if(chatScreen == null)
				chatScreen = new ChatView(this); 
			break;
		case 8: 
			if(infoScreen== null)
				infoScreen= new ContactEditForm(this); 
			break;
		}
		refreshScreen();
		repaintNeeded = true;
	}

	public void refreshScreen()
	{
		switch(screenId)
		{
		case 2: contactsScreen.refresh(); break;
		case 5: chatScreen.setSoftKeys(); break;
		case 8: infoScreen.updateCommands(); break;
		}
		repaintNeeded = true;
	}

	public void showDialog(int eventId, int timeOut, String title)
	{
		if (exiting)
			return;
		
		pendingAction = eventId;
		// timeOut is counted in loop passes; 0 keeps the splash up until scheduleAction sets the
		// timer to 1.
		transitionTimer = timeOut;
		if(eventId == 1)
			exiting = true;	
		setScreenState(0);
		statusText = title;
		repaintNeeded = true;
	}
	
	public void hideJavaLogo()
	{
		showJavaLogo = false;
		repaintNeeded = true;
	}
	
	/* Runs the pending splash action (which may be exiting) on the next tick */ 
	public void scheduleAction()
	{
		if(screenState == 0)
		{
			transitionTimer = 1;
			repaintNeeded = true;
		}
	}
	
	public void requestRepaint()
	{
		if (screenState != 0)
			repaintNeeded = true;
	}
	
	public void onDataUpdated()
	{
		repaintNeeded = true;
		// Update further elements (buddy alert, group prompts etc.)
		if (hasPendingAlert)
		{
			showAlert(pendingAlertText, pendingAlertIcon, pendingAlertTimeout, false);
			hasPendingAlert = false;
		}
		AppController.getInstance().showNextPrompt();
		AppController.getInstance().showNextGroupPrompt();
	}
		
	public void showAlert(String text, int iconCode, int timeout, boolean exit)
	{
		scheduleAction(); // handle pending actions first
		exitOnClose = exit;
		alertBubble.show(text, iconCode, timeout);
	}
	
	public void queueAlert(String text, int iconCode, int timeout)
	{
	    if (movaChat.mainVisible())
	    {
	    	hasPendingAlert = false;
	    	showAlert(text, iconCode, timeout, false);
	    }
	    else
	    {
	    	// Only one alert is held, so a second one queued while hidden replaces the first.
	    	hasPendingAlert = true;
		  	pendingAlertText = text;
		  	pendingAlertIcon = iconCode;
		  	pendingAlertTimeout = timeout;
	    }
	}
	
	public void onBack()
	{
		if (exitOnClose)
		{
			movaChat.exitMIDlet();
			return;
		}
	    AppController.getInstance().runPendingAction();
	}

	public void setTitleStyle(Graphics g, int color)
	{
		g.setFont(titleFont);
		g.setColor(color);
	}

	public void setBoldStyle(Graphics g, int color)
	{
		g.setFont(boldFont);
		g.setColor(color);
	}

	public void setDefaultStyle(Graphics g, int color)
	{
		g.setFont(defaultFont);
		g.setColor(color);
	}

	private void loadIcons()
	{
		// All five images load in one try block; if any of them fails, iconsLoaded stays false and
		// the next icon request starts over.
		if(iconsLoaded)
			return;
		try
		{
			smallIcons = Image.createImage("/images/small_icons.png");
			tinyIcons = Image.createImage("/images/tiny_icons.png");
			smileyIcons = Image.createImage("/images/smiley_icons.png");
			blinkIcon = Image.createImage("/images/chat_blink.png");
			greyAlpha = Image.createImage("/images/grey-alpha.png");
			// Icon i is the 32-pixel slice starting at x = 32*(i-1), kept only when that x lies
			// inside the strip; a 320-pixel strip fills slots 1–10.
			for (int i = 1; i < 32; i++) {
				if (32 * (i - 1) < smallIcons.getWidth())
					iconCache[i] = Image.createImage(smallIcons, 32 * (i - 1),
							0, 32, 32, Sprite.TRANS_NONE);
			}
			for (int i = 64; i < 95; i++) {
				if (16 * (i - 64) < tinyIcons.getWidth())
					iconCache[i] = Image.createImage(tinyIcons, 16 * (i - 64),
							0, 16, 16, Sprite.TRANS_NONE);
			}
			for (int i = 96; i < 127; i++) {
				if (16 * (i - 96) < smileyIcons.getWidth())
					iconCache[i] = Image.createImage(smileyIcons,
							16 * (i - 96), 0, 16, 16, Sprite.TRANS_NONE);
			}
			iconsLoaded = true;
		} catch (Exception ex) 
    {
			//#debug
			System.out.println("Exception preparing icons: " + ex);
    }
	}

	public Image getIcon(int index)
	{
		if(!iconsLoaded)
			loadIcons();
		// Negative indexes give null. Indexes of 128 or more throw inside the try and also give
		// null, as do slots that were never filled.
		if(index < 0)
			return null;
		try
		{
			return iconCache[index];
		} catch(Exception ex)
		{
			//#debug
			System.out.println("Exception loading icon: " + ex);			
		}
		return null;
	}

	public Image getBlinkIcon() {
		if (!iconsLoaded)
			loadIcons();
		return blinkIcon;
	}
	
	public Image getGreyAlphaImage() {
		if (!iconsLoaded)
			loadIcons();
		return greyAlpha;
	}
	
	public static String truncateText(String text, Font font, int width)
	{
		// Characters are dropped from the end one at a time with "..." appended until the text
		// fits, so "Hello" becomes "Hell..." and then "Hel...". If even "..." is too wide, "..."
		// is returned.
		if (font.stringWidth(text) <= width)
			return text;
		else
		{
			int i = text.length() - 1;
			String out = text;
			while (i >= 0 && font.stringWidth(out) > width)
			{
				out = text.substring(0, i--) + "...";
			}
			return out;
		}
	}

	/**
	 * Splits text into rows no wider than width, breaking at the last space or at line breaks.
	 * Each row goes into items with newlines turned into spaces, and its start index goes into
	 * startLocations; either vector may be null. The return value is the row count.
	 */
	public static int wrapText(String text, int width, Vector items,
			Vector startLocations, Font font)
	{
		int strLen = text.length();
		int rows = 0;
		int i = 0;
		int start = 0, prev = -1;
		while (i < strLen)
		{
			int lineWidth = 0;
			int count = 0;
			char c;
			// Characters are taken while the width so far is below the limit, so the last one may
			// overflow. A newline or carriage return ends the line and is consumed but not
			// counted.
			while (lineWidth < width && i < strLen && (c = text.charAt(i++)) != '\n'
					&& c != '\r')
			{
				lineWidth += font.charWidth(c);
				count++;
			}
			char ch = 0;
			int lineCount = count;
			if (i < strLen)
			{
				// step back to the last break point of the line
				do
				{
					i--;
					ch = text.charAt(i);
				} while (--count > 0 && ch != ' ' && ch != '\n' && ch != '\r'
						&& i > 0);
				// When no space or line break was found, the row is cut at prev + lineCount, where
				// prev is the previous cut and starts at -1.
				if (count == 0)
				{
					i = prev + lineCount;
					prev = i;
				}
				else
				{
					// With room for three characters, "ab cd" reads "ab ", steps back to the
					// space, keeps it in the row and continues at "cd". A line break is left out
					// of the row and skipped when start is set.
					prev = i;
					if (ch != '\n' && ch != '\r')
						i++;
				}
			}
			if (i >= start)
			{
				if (items != null)
				{
					items.addElement(text.substring(start, i).replace('\n', ' '));
				}
				if (startLocations != null)
				{
					startLocations.addElement(new Integer(start));
				}
			}
			if (ch == '\n' || ch == '\r')
				start = ++i;
			else
				start = i;
			rows++;
		}
		return rows;
	}
}
