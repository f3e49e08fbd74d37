/*
 * Central singleton for a mobile messaging client. It starts and restarts the connection, sends
 * requests through NetworkController, and turns server callbacks (OKs, errors, buddy and service
 * records, messages, group chat events) into changes to the shared lists under MainCanvas.movaChat
 * and into alerts on the app canvas. Requests that expect an OK store their returned id in
 * responses under a fixed key, and handleOk matches incoming ids against those keys. Flags such as
 * loginInProgress, manualLogin, registering, loggedIn, netConnected and disconnecting carry
 * connection state between callbacks, so their set and clear order matters. tick must be called
 * periodically to drive the clock, idle state and server-silence timeout.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AppController 
{
	/**
	 * Primary and fallback endpoints. All four values go to every NetworkController that
	 * createNetwork builds, so changing them only affects connections made after the change.
	 */
	private String host = "ss.messenger.example";
	private int port = 2002;
	private int fallbackPort = 2100;
	private String fallbackHost = "ss.messenger.example";
	
	public boolean httpMode = false;
	public boolean javaVerified = false;
	
	public MainCanvas app = null;
	
	/**
	 * Running byte totals fed by the network layer. getKbReceived and getKbSent round them up to
	 * whole kilobytes.
	 */
	private int bytesReceived = 0;
	private int bytesSent = 0;
	/**
	 * Set by any traffic and cleared only by flushTraffic, so a burst of traffic calls asks for a
	 * repaint once until the next flush.
	 */
	private boolean trafficPending = false;
	
	public boolean autoLogin = false;
	
	private boolean started = false;

	/**
	 * Request ids returned by NetworkController, keyed by purpose ("login", "register",
	 * "buddyReq", "serviceReq", "addBuddy", "removeBuddy", "payment"). A new request of the same
	 * kind overwrites the earlier id, so only the latest one can be matched.
	 */
	private Hashtable responses;
	/**
	 * Row index in the merge-contacts list mapped to that row's contactId. showBuddyList rebuilds
	 * it and mergeSelectedBuddies reads it, so the two must be used against the same list
	 * contents.
	 */
	private Hashtable buddyIndexMap;
	
	/**
	 * Raised when the buddy or service list request goes out and cleared by handleOk when the
	 * matching OK arrives. While serviceRequestSent is set, storeServiceRecord skips saving to
	 * storage.
	 */
	private boolean buddyRequestSent = false;
	private boolean serviceRequestSent = false;
	/**
	 * True from login() until handleOk, handleError or setFailure ends the attempt. While set, any
	 * OK is taken as the login reply.
	 */
	private boolean loginInProgress = false;
	
	public boolean loggedIn = false;
	
	/**
	 * Marks a silent reconnect started by loginWithSaved or a forced one from setHttpMode.
	 * handleOk, handleError and onNetworkFailed each branch on it. pendingAction records what
	 * runPendingAction does after an alert: 0 nothing, -1, 1 or 3 as handled there.
	 */
	private boolean manualLogin = false;
	private int pendingAction = 0;
	
	public boolean soundEnabled = true;
	public boolean vibrateEnabled = true;
	
	/**
	 * Set true when onSocketConnected starts a login from stored credentials. handleOk then loads
	 * services from storage instead of asking the server. connectingServiceId stays -1 until the
	 * first failed service connection claims the dialog.
	 */
	private boolean registering = false;
	public int connectingServiceId = -1;
	
	private String statusText = "available";
	private String statusMessage = "";
	public boolean useAnimations = false;
	private int themeIndex = 0;
	private int fontSize = 0;
	private boolean showBuddyIcons = false;
	private boolean buddyIconsOn = false;
	private boolean advertise = true;
	private boolean timestampMessages = false;
	private boolean onlineAlerts = false;
	
	/**
	 * Countdown in ticks during which notifyStatusChange stays silent. It is set to 20 when a
	 * service connects.
	 */
	private int suppressAlertTicks = 0;
	public String pendingUrl = "";
	public String pendingInviteTo = "";
	/**
	 * New password held until the server confirms the change. handleOk then copies it into
	 * CredentialStore.
	 */
	private String pendingPassword = null;
	/**
	 * Group-chat invitation queue. The four vectors are parallel and are always added to and
	 * removed from at the same index. currentFromId, currentToId and currentPromptText hold the
	 * entry on screen while chatPending is true.
	 */
	private boolean chatPending = false;
	private Vector pendingFromIds = new Vector();
	private Vector pendingToIds = new Vector();
	private Vector pendingLabels = new Vector();
	private Vector pendingTexts = new Vector();
	private int currentFromId;
	private int currentToId;
	public String currentPromptText;
	
	/**
	 * Chat selection. Either selectedBuddyId is at least 0, or selectedGroupId is a negative
	 * encoded group id with pendingGroupIndex beside it. selectBuddy and selectGroup each reset
	 * the other side.
	 */
	private int selectedBuddyId = -1;
	private int selectedGroupId = 0;
	private int pendingGroupIndex = -1;
	
	/**
	 * One-at-a-time prompt queue built from parallel vectors. queuedId, queuedText and queuedTitle
	 * hold the head while promptShowing is true.
	 */
	private boolean promptShowing = false;
	private Vector queuedIds = new Vector();
	private Vector queuedTexts = new Vector();
	private Vector queuedTitles = new Vector();
	private int queuedId = -1;
	private String queuedText = "";
	private String queuedTitle = "";
	
	private String pendingScreen;
	/**
	 * idleTicks counts ticks with the main display visible since the last resetIdle.
	 * inactivityTicks counts ticks since bytes last arrived and forces a disconnect at 240.
	 */
	private int idleTicks = 0;
	private boolean idleState = false;
	public String clockText = null;
	private int inactivityTicks = 0;
	
	/**
	 * disconnecting is raised before a deliberate disconnect so onNetworkFailed ignores the
	 * failure that follows once. shutdown blocks further network starts. failurePending defers the
	 * lost-connection alert until poll runs.
	 */
	private boolean disconnecting = false;
	private boolean shutdown = false;
	private boolean failurePending = false;
	public String connectingMessage = "";
	public String lastErrorText = "";
	public boolean netConnected = false;
	private NetworkController network = null;
	private static AppController instance = null;
	public int editedServiceIndex = 0;
	private boolean editingService = false;
	/**
	 * Twelve entries, indexed by the network list's selected row in saveService and
	 * updateServiceLabel. serviceNameAt guards the index range 0 to 11.
	 */
	private final String[] serviceNames = {"MSN", "Yahoo", "AIM", "ICQ", "GTalk", "QQ", "Jabber", "Gadu-Gadu", "GroupWise",
			"IRC", "SIMPLE", "Zephyr"};
	
	/**
	 * Lazily creates the shared instance. Every caller, including connect, goes through it.
	 */
	public static AppController getInstance()
	{
		if(instance == null)
			instance = new AppController();
		
		return instance;
	}
	
	/**
	 * Publishes itself as the singleton before building the two lookup tables.
	 */
	private AppController()
	{
		instance = this;
		responses = new Hashtable();
		buddyIndexMap = new Hashtable();
	}
	
	/**
	 * Runs once. A repeat call returns at once because started stays true.
	 */
	public final void start()
	{
		if(started)
			return;
		
		started = true;
		
		// Times the icon load plus the status-text load so the splash delay counts that work.
		Date d1 = new Date();
		
		app.getIcon(-1);
		
		statusMessage = CredentialStore.loadText();
		
		Date d2 = new Date();
		
		// For example, if loading took 400 ms, the thread sleeps 1100 ms. At 1500 ms or more it
		// doesn't sleep.
		long diff = d2.getTime() - d1.getTime();
		
		// Keep the splash screen visible for at least 1.5 seconds
		if(diff < 1500)
		{
			try
			{
				Thread.sleep(1500 - diff);
			}
			catch(Exception e) {}
		}
		
		app.hideJavaLogo();
		ensureNetworkStarted();
	}
	
	/**
	 * Each call replaces the controller with a fresh one built from the current endpoints.
	 */
	private void createNetwork()
	{
		System.out.println("Created new network object.");
		network = new NetworkController(host, port, fallbackHost, fallbackPort);
	}
	
	/**
	 * Creates a controller if needed and then starts it unless stopConnecting has been called.
	 * After shutdown, a controller may exist but is never started.
	 */
	private void ensureNetworkStarted()
	{
		if(network == null)
			createNetwork();
		
		// Checked after creation, so getNetwork callers still get an object even when nothing is
		// started.
		if(shutdown)
			return;
		
		System.out.println("Starting the network thread ...");
		network.start();
	}
	
	private void disconnectNetwork()
	{
		// Uses getNetwork, so with no controller a new one is created and then disconnected.
		NetworkController nc = getNetwork();
		nc.disconnect(true);
	}
	
	private NetworkController getNetwork()
	{
		if(network == null)
			createNetwork();
		
		return network;
	}
	
	/**
	 * Schedules the app's pending action first. The failure alert needs the main display, so while
	 * another screen is showing, the alert waits for poll.
	 */
	private void handleDisconnect()
	{
		app.scheduleAction();
		
		// Defer the failure message until the main screen is shown again
		if(!(MainCanvas.movaChat.mainVisible()))
		{
			failurePending = true;
			return;
		}
		
		showConnectionFailed();
	}
	
	/**
	 * Shows the contacts screen in connecting state and an error whose action 0 runs nothing on
	 * dismissal. The wording depends on netConnected: a lost connection if one had been made,
	 * otherwise a failure to connect.
	 */
	private void showConnectionFailed()
	{
		app.setScreen(2, 0);
		app.contactsScreen.connecting = true;
		app.refreshScreen();
		
		String text = null;
		
		if(netConnected) 
			text = Localizer.localize("Connection to the MovaMessenger server has been lost.");
		else
			text = Localizer.localize("Unable to connect to the MovaMessenger server.");
		
		showError(text, 0);
	}
	
	/**
	 * Clears the connecting text and marks the contacts screen as not connecting before the dialog
	 * appears and the network starts.
	 */
	public final void connect()
	{
		AppController ac = getInstance();
		ac.connectingMessage = "";
		app.contactsScreen.connecting = false;
		app.refreshScreen();
		app.showDialog(0, 0, Localizer.localize("Connecting"));
		ensureNetworkStarted();
	}
	
	/**
	 * Only blocks future starts and makes onNetworkFailed return early. It does not disconnect a
	 * running controller.
	 */
	public final void stopConnecting()
	{
		shutdown = true;
	}
	
	/**
	 * Each poll counts as user activity. A failure deferred by handleDisconnect is shown here once
	 * and then cleared.
	 */
	public final void poll()
	{
		resetIdle();
		
		if(failurePending)
		{
			failurePending = false;
			showConnectionFailed();
		}
	}
	
	/**
	 * Incoming bytes count as server activity and reset the silence timeout. Outgoing bytes in
	 * addBytesSent do not.
	 */
	public final void addBytesReceived(int amount)
	{
		bytesReceived = bytesReceived+amount;
		
		if(!(trafficPending))
			app.requestRepaint();
		
		trafficPending = true;
		inactivityTicks = 0;
	}
	
	public final void addBytesSent(int amount)
	{
		bytesSent = bytesSent+amount;
		
		if(!(trafficPending))
			app.requestRepaint();
		
		trafficPending = true;
	}
	
	/**
	 * Returns true only when traffic arrived since the previous call, and repaints once more to
	 * clear the state.
	 */
	public final boolean flushTraffic()
	{
		if(trafficPending)
		{
			trafficPending = false;
			app.requestRepaint();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rounds up: 0 bytes gives 0, 1024 gives 1, and 1025 gives 2. getKbSent does the same.
	 */
	public final int getKbReceived()
	{
		int result = bytesReceived/1024;
		
		if((bytesReceived % 1024) > 0)
			result = result+1;
		
		return result;
	}
	
	public final int getKbSent()
	{
		int result = bytesSent/1024;
		
		if((bytesSent % 1024) > 0)
			result = result+1;
		
		return result;
	}
	
	/**
	 * Leaving idle state sends a network update only when logged in, and setIdleState only sends
	 * on a real change.
	 */
	public final void resetIdle()
	{
		idleTicks = 0;
		
		if(loggedIn)
			setIdleState(false);
	}
	
	/**
	 * The clock refresh runs even when logged out. All counters and the server timeout apply only
	 * while loggedIn.
	 */
	public final void tick()
	{
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Builds a zero-padded 24-hour time. At 9:05 this gives "09:05". A repaint is requested
		// only when the minute text changes.
		String time = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
		
		if(!(time.equals(clockText)))
		{
			clockText = time;
			MainCanvas.repaintNeeded = true;
		}
		
		if(!(loggedIn))
		{
			idleTicks = 0;
			inactivityTicks = 0;
			return;
		}
		
		// Turning buddy icons on waits until no service is still connecting. Turning them off
		// happens on the next tick after the option is cleared.
		if(showBuddyIcons)
		{
			if((buddyIconsOn == false) && !(anyServiceConnecting()))
			{
				setBuddyIcons(true);
			}
		}
		
		if((showBuddyIcons == false) && (buddyIconsOn == true))
		{
			setBuddyIcons(false);
		}
		
		if(suppressAlertTicks > 0)
			suppressAlertTicks--;
		
		// Idle time accumulates only while the main display is visible. At 75 ticks the server is
		// told once that the user is idle.
		if(MainCanvas.movaChat.mainVisible())
			idleTicks++;
		
		if((idleState == false) && (idleTicks >= 75))
		{
			setIdleState(true);
		}
		
		inactivityTicks = inactivityTicks+1;
		
		// No traffic from the server for too long: drop the connection
		if(inactivityTicks >= 240)
		{
			System.out.println("Enforcing server disconnect due to a server timeout.");
			inactivityTicks = 0;
			logoutSequence(false);
			disconnecting = true;
			network.disconnect(true);
			network = null;
			handleDisconnect();
		}
	}
	
	public final String getAppVersion()
	{
		MIDlet app = MainCanvas.movaChat;
		return app.getAppProperty("MIDlet-Version");
	}
	
	/**
	 * Missing keys give "", never null.
	 */
	private String getStored(String key)
	{
		if(responses.containsKey(key) == false)
			return "";
		
		String result = (String)responses.get(key);
		
		return result;
	}
	
	private void store(String key, String value)
	{
		responses.put(key, value);
	}
	
	/**
	 * Parameter roles are crossed: value is the responses key and key is the id to compare. For
	 * example, isStored(id, "buddyReq") is true when id equals the id stored under "buddyReq".
	 */
	private boolean isStored(String key, String value)
	{
		String stored = getStored(value);
		
		if(stored == null)
			return false;
		
		return key.equals(stored);
	}
	
	private void showInfo(String message)
	{
		showMessage(message, 3);
	}
	
	/**
	 * Brings the main display forward, clears any pending action, and plays the info sound when
	 * sound is enabled.
	 */
	private void showMessage(String message, int type)
	{
		pendingAction = 0;
		MainCanvas.movaChat.displayMain();
		app.showAlert(message, type, 5, false);
		
		if(soundEnabled)
			AlertType.INFO.playSound(MainCanvas.movaChat.getDisplay());
	}
	
	/**
	 * Shows the alert on whatever is current, without switching displays or playing a sound.
	 * Status-change notices use it.
	 */
	private void showQuiet(String message, int type)
	{
		pendingAction = 0;
		app.showAlert(message, type, 5, false);
	}
	
	private void showError(String message, int action)
	{
		showErrorWithAction(message, action, 6);
	}
	
	/**
	 * Stores action for runPendingAction before showing the alert. The type argument picks the
	 * alert style; showError uses 6.
	 */
	private void showErrorWithAction(String message, int action, int type)
	{
		pendingAction = action;
		MainCanvas.movaChat.displayMain();
		app.showAlert(message, type, 5, false);
		
		if(soundEnabled)
			AlertType.ERROR.playSound(MainCanvas.movaChat.getDisplay());
	}
	
	/**
	 * Appends the termination notice and passes true as the alert's last argument, unlike every
	 * other alert here.
	 */
	private void showFatal(String message)
	{
		pendingAction = 0;
		String text = message + "\n";
		text = text + Localizer.localize("The application will now terminate.");
		MainCanvas.movaChat.displayMain();
		app.showAlert(text, 6, 5, true);
		
		if(soundEnabled)
			AlertType.ERROR.playSound(MainCanvas.movaChat.getDisplay());
	}
	
	/**
	 * Runs the action chosen by the last error alert, then resets it to 0. Action 1 also clears
	 * registering and saves settings before showing the login form.
	 */
	public final void runPendingAction()
	{
		if(pendingAction == 0)
			return;
		
		ScreenController forms = MainCanvas.movaChat.forms;
		
		if(pendingAction == -1)
		{
			app.scheduleAction();
		}
		else if(pendingAction == 1)
		{
			registering = false;
			saveSettings();
			forms.showScreen(forms.getLoginForm());
		}
		else if(pendingAction == 3)
		{
			app.scheduleAction();
			app.setScreen(2, 0);
		}
		
		pendingAction = 0;
	}
	
	public final void refreshAll()
	{
		showNextPrompt();
		showNextGroupPrompt();
	}
	
	/**
	 * Busy means a silent reconnect is under way, or there is a ready controller and a logged-in
	 * session.
	 */
	public final boolean isBusy()
	{
		if(manualLogin)
			return true;
		
		return hasLiveSession();
	}
	
	private boolean hasLiveSession()
	{
		if((network != null) && (network.ready) && (loggedIn))
			return true;
		
		return false;
	}
	
	/**
	 * Marks a fresh interactive login. loggedIn and manualLogin are cleared, so the next OK is
	 * taken as the login reply and leads to the full list fetch in handleOk.
	 */
	public final void login()
	{
		if((network == null) || (network.ready == false))
		{
			ensureNetworkStarted();
		}
		
		app.showDialog(0, 0, Localizer.localize("Logging In"));
		System.out.println("Login in progress ...");
		loginInProgress = true;
		loggedIn = false;
		manualLogin = false;
		sendLogin(CredentialStore.login, CredentialStore.password, false);
	}
	
	/**
	 * Reconnects quietly with stored credentials and no dialog. Because manualLogin is set, a
	 * second failure during this attempt makes onNetworkFailed give up instead of retrying again.
	 */
	private void loginWithSaved()
	{
		if((network == null) || (network.ready == false))
		{
			ensureNetworkStarted();
		}
		
		manualLogin = true;
		sendLogin(CredentialStore.login, CredentialStore.password, true);
	}
	
	/**
	 * Sends nothing if either credential is null, leaving the caller's flags as set. Otherwise the
	 * request id is kept under "login".
	 */
	private void sendLogin(String userid, String password, boolean auto)
	{
		if((userid == null) || (password == null))
			return;
		
		NetworkController nc = getNetwork();
		String id = nc.login(userid, password, auto);
		store("login", id);
	}
	
	/**
	 * Clears registering so the OK for this request takes the server-fetch path in handleOk.
	 * handleOk recognises that OK by the id stored under "register".
	 */
	public final void register(String email, String mobile, String password, String userid)
	{
		registering = false;
		app.showDialog(0, 0, Localizer.localize("Creating Account"));
		NetworkController nc = getNetwork();
		String id = nc.register(email, mobile, password, userid);
		store("register", id);
	}
	
	public final void requestAccountInfo(String email)
	{
		NetworkController nc = getNetwork();
		nc.requestAccountInfo(email);
	}
	
	/**
	 * The new password is kept before the request goes out so the matching OK can persist it.
	 */
	public final void sendPasswordChange(String oldPass, String newPass)
	{
		if(loggedIn == false)
			login();
		
		NetworkController nc = getNetwork();
		pendingPassword = newPass;
		nc.changePassword(oldPass, newPass);
	}
	
	public final void logout()
	{
		logoutSequence(true);
	}
	
	/**
	 * With UI, a busy session is logged out on the server, whose "logout" OK shows the message.
	 * Otherwise the message is shown at once. In both cases the local session and the service and
	 * buddy lists are cleared.
	 */
	private void logoutSequence(boolean showUI)
	{
		if(showUI)
		{
			app.showDialog(0, 0, Localizer.localize("Logging Out"));
			
			if(isBusy())
			{
				NetworkController nc = getNetwork();
				nc.logout();
			}
			else
			{
				app.scheduleAction();
				showInfo(Localizer.localize("You are now logged out."));
			}
		}
		
		loggedIn = false;
		MainCanvas.repaintNeeded = true;
		clearLists();
	}
	
	private void clearLists()
	{
		MainCanvas.movaChat.serviceList.clear();
		MainCanvas.movaChat.buddyList.clearBuddies();
	}
	
	/**
	 * Requests a connection for each listed service not yet connected, then schedules the app's
	 * pending action once.
	 */
	private void connectAllServices()
	{
		if(loggedIn == false)
			login();
		
		ServiceList sl = MainCanvas.movaChat.serviceList;
		Enumeration en = sl.keys();
		
		while(en.hasMoreElements())
		{
			Integer key = (Integer)en.nextElement();
			ContactInfo entry = sl.get(key.intValue());
			
			if(entry.connected == false)
			{
				connectService(key.intValue());
			}
		}
		
		app.scheduleAction();
	}
	
	/**
	 * True as soon as any listed service is mid-connection. tick uses it to defer turning icons
	 * on.
	 */
	private boolean anyServiceConnecting()
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		Enumeration en = sl.keys();
		
		while(en.hasMoreElements())
		{
			Integer key = (Integer)en.nextElement();
			ContactInfo entry = sl.get(key.intValue());
			
			if(entry.connecting)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Marks the entry as connecting only if it is already listed, but the request is sent either
	 * way. onServiceConnected and onServiceDisconnected clear the mark.
	 */
	public final void connectService(int id)
	{
		if(loggedIn == false)
			login();
		
		ServiceList list = MainCanvas.movaChat.serviceList;
		
		if(list.contains(id))
		{
			ContactInfo entry = list.get(id);
			entry.connecting = true;
		}
		
		NetworkController nc = getNetwork();
		nc.connectService(id);
	}
	
	public final void disconnectService(int id)
	{
		if(loggedIn == false)
			login();
		
		ServiceList list = MainCanvas.movaChat.serviceList;
		
		if(list.contains(id))
		{
			ContactInfo entry = list.get(id);
		}
		
		NetworkController nc = getNetwork();
		nc.disconnectService(id);
	}
	
	/**
	 * Unknown ids report false.
	 */
	public final boolean isServiceConnected(int id)
	{
		ServiceList list = MainCanvas.movaChat.serviceList;
		
		if(list.contains(id))
		{
			ContactInfo entry = list.get(id);
			return entry.connected;
		}
		
		return false;
	}
	
	/**
	 * Records the new icon state right away so tick stops re-sending it.
	 */
	private void setBuddyIcons(boolean on)
	{
		if(loggedIn == false)
			login();
		
		NetworkController nc = getNetwork();
		nc.setBuddyIcons(on);
		buddyIconsOn = on;
	}
	
	/**
	 * Empties the buddy list before asking, so incoming updateBuddy calls rebuild it from scratch.
	 */
	private void requestBuddies()
	{
		if(loggedIn == false)
			login();
		
		MainCanvas.movaChat.buddyList.clearBuddies();
		NetworkController nc = getNetwork();
		String id = nc.requestBuddies();
		store("buddyReq", id);
		buddyRequestSent = true;
	}
	
	/**
	 * Empties the service list and raises serviceRequestSent, so incoming records are held unsaved
	 * until handleOk sees the matching OK and saves them once.
	 */
	private void requestServices()
	{
		if(loggedIn == false)
			login();
		
		MainCanvas.movaChat.serviceList.clear();
		NetworkController nc = getNetwork();
		String id = nc.requestServices();
		store("serviceReq", id);
		serviceRequestSent = true;
		app.showDialog(0, 0, Localizer.localize("Retrieving Service List"));
	}
	
	/**
	 * Talks to the server only when the state actually changes, but always records the requested
	 * state.
	 */
	private void setIdleState(boolean idle)
	{
		if((idleState) != idle)
		{
			if(loggedIn == false)
				login();
			
			NetworkController nc = getNetwork();
			nc.setIdle(idle);
		}
		
		idleState = idle;
	}
	
	public final void sendStatusMessage(String message)
	{
		if(loggedIn == false)
			login();
		
		NetworkController nc = getNetwork();
		nc.sendStatusMessage(message);
	}
	
	/**
	 * The message is compared by reference, so only a different String object triggers saving it
	 * to storage. The status itself is sent every time.
	 */
	public final void setStatus(String status, String message)
	{
		if(loggedIn == false)
			login();
		
		statusText = status;
		
		if((statusMessage) != message)
		{
			statusMessage = message;
			CredentialStore.saveText(statusMessage);
		}
		
		NetworkController nc = getNetwork();
		nc.setStatus(status, message);
	}
	
	private void addBuddyRemote(int serviceId, String alias, String id, String groupName)
	{
		if(loggedIn == false)
			login();
		
		NetworkController nc = getNetwork();
		String bid = nc.addBuddy(serviceId, alias, id, groupName);
		store("addBuddy", bid);
	}
	
	/**
	 * For a merged contact every member buddy is renamed on its own service. A buddy with no merge
	 * group is renamed alone.
	 */
	private void renameBuddy(Buddy b, String alias)
	{
		if(loggedIn == false)
			login();
		
		ContactList cl = MainCanvas.movaChat.contactList;
		Enumeration en = cl.buddyIdsOf(b.contactId);
		
		if(en == null)
		{
			NetworkController nc = getNetwork();
			nc.renameBuddy(b.serviceId, b.contactId, alias);
			return;
		}
		
		while(en.hasMoreElements())
		{
			int memberId = ((Integer)en.nextElement()).intValue();
			Buddy member = MainCanvas.movaChat.buddyList.getBuddy(memberId);
			NetworkController nc = getNetwork();
			nc.renameBuddy(member.serviceId, member.contactId, alias);
		}
	}
	
	private void removeBuddy(int id)
	{
		if(loggedIn == false)
			login();
		
		Buddy b = MainCanvas.movaChat.buddyList.getBuddy(id);
		NetworkController nc = getNetwork();
		String bid = nc.removeBuddy(b.serviceId, id);
		store("removeBuddy", bid);
	}
	
	/**
	 * Resends the buddy's stored profile fields, for each member of a merged contact when one
	 * exists. Unknown ids do nothing.
	 */
	public final void editBuddy(int id)
	{
		Buddy b = MainCanvas.movaChat.buddyList.getBuddy(id);
		
		if(b == null)
			return;
		
		ContactList cl = MainCanvas.movaChat.contactList;
		Enumeration en = cl.buddyIdsOf(b.contactId);
		
		if(en == null)
		{
			NetworkController nc = getNetwork();
			nc.editBuddy(id, b.serviceId, b.email, b.lastName, b.firstName, b.phone, b.mobile, b.website);
			return;
		}
		
		while(en.hasMoreElements())
		{
			int memberId = ((Integer)en.nextElement()).intValue();
			Buddy member = MainCanvas.movaChat.buddyList.getBuddy(memberId);
			NetworkController nc = getNetwork();
			nc.editBuddy(memberId, member.serviceId, member.email, member.lastName, member.firstName, member.phone, member.mobile, member.website);
		}
	}
	
	private void addService(String type, String username, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
	{
		if(loggedIn == false)
			login();
		
		app.showDialog(0, 0, Localizer.localize("Creating Service"));
		NetworkController nc = getNetwork();
		nc.addService(type, username, password, server, port, ssl, hasServer, hasPort, hasSsl);
	}
	
	private void changeServicePassword(int id, String type, String username, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
	{
		if(loggedIn == false)
			login();
		
		app.showDialog(0, 0, Localizer.localize("Changing Password"));
		NetworkController nc = getNetwork();
		nc.changeServicePassword(id, type, username, password, server, port, ssl, hasServer, hasPort, hasSsl);
	}
	
	private void removeService(int id)
	{
		if(loggedIn == false)
			login();
		
		app.showDialog(0, 0, Localizer.localize("Removing Service"));
		NetworkController nc = getNetwork();
		nc.removeService(id);
	}
	
	// Group chats are keyed by negative ids that combine the chat id and the service
	private static int encodeId(int contactId, int serviceId)
	{
		// For example, contact 5 on service 3 gives -(5 + 3000000) = -3000005. Service values
		// above 2147 overflow the int product.
		return (contactId+(serviceId*1000000))*-1;
	}
	
	/**
	 * Same arithmetic as encodeId, with the arguments named from the incoming group-chat
	 * callbacks.
	 */
	private static int decodeId(int value, int typeCode)
	{
		return (value+(typeCode*1000000))*-1;
	}
	
	/**
	 * Switching to a different buddy stops the chat screen's flashing. Selecting the same buddy
	 * again leaves it running.
	 */
	public final void selectBuddy(int id)
	{
		if(selectedBuddyId != id)
			app.chatScreen.stopFlash();
		
		selectedBuddyId = id;
		selectedGroupId = 0;
		pendingGroupIndex = -1;
	}
	
	public final void selectGroup(int encodedId, int index)
	{
		selectedBuddyId = -1;
		selectedGroupId = encodedId;
		pendingGroupIndex = index;
	}
	
	/**
	 * A selected buddy wins. Otherwise a negative group id sends to the group. With neither
	 * selected, the text is dropped.
	 */
	public final void sendChatMessage(String text)
	{
		if(selectedBuddyId >= 0)
		{
			sendToChat(selectedBuddyId, text);
			return;
		}
		
		if(selectedGroupId < 0)
		{
			int encodedId = encodeId(selectedGroupId, pendingGroupIndex);
			sendGroupMessage(pendingGroupIndex, encodedId, text, "");
		}
	}
	
	/**
	 * Sends through the member the contact list picks as active, then echoes the text into the
	 * local history under contactId.
	 */
	private void sendToChat(int contactId, String text)
	{
		if(loggedIn == false)
			login();
		
		ContactList cl = MainCanvas.movaChat.contactList;
		int primaryId = cl.resolveActiveBuddy(contactId);
		Buddy pb = MainCanvas.movaChat.buddyList.getBuddy(primaryId);
		NetworkController nc = getNetwork();
		nc.sendMessage(pb.serviceId, primaryId, text, advertise);
		
		// The timestamp is added after sending, so only the local copy carries it.
		if(timestampMessages)
			text = Localizer.localize("You") + " (" + clockText + "):\n" + text;
		
		ContactGroup cm = new ContactGroup(MainCanvas.movaChat.myBuddyId, text, MainCanvas.movaChat.myName);
		MainCanvas.movaChat.chatList.addBuddyMessage(contactId, cm, false);
		
		// When the text went out through a different member, every other member of the merged
		// contact gets the same local copy so their histories match.
		if(primaryId != contactId)
		{
			Enumeration keys = cl.buddyIdsOf(contactId);
			
			while(keys.hasMoreElements())
			{
				int memberKey = ((Integer)keys.nextElement()).intValue();
				
				if(memberKey != contactId)
				{
					MainCanvas.movaChat.chatList.addBuddyMessage(memberKey, cm, false);
				}
			}
		}
		
		if(soundEnabled)
			Notifier.getInstance().alert(1);
	}
	
	public final void sendToSelected()
	{
		if(selectedBuddyId >= 0)
			sendToBuddy(selectedBuddyId);
	}
	
	/**
	 * Asks for buddy information through the contact's active member.
	 */
	private void sendToBuddy(int id)
	{
		if(loggedIn == false)
			login();
		
		ContactList cl = MainCanvas.movaChat.contactList;
		int primaryId = cl.resolveActiveBuddy(id);
		Buddy pb = MainCanvas.movaChat.buddyList.getBuddy(primaryId);
		NetworkController nc = getNetwork();
		nc.requestBuddyInfo(pb.serviceId, primaryId);
	}
	
	/**
	 * Sends the notification to each member of a merged contact, or to the single buddy when there
	 * is no group.
	 */
	public final void notifyBuddyGroup(int id)
	{
		if(loggedIn == false)
			login();
		
		BuddyList bl = MainCanvas.movaChat.buddyList;
		ContactList cl = MainCanvas.movaChat.contactList;
		Enumeration en = cl.buddyIdsOf(id);
		
		if(en == null)
		{
			Buddy b = bl.getBuddy(id);
			NetworkController nc = getNetwork();
			nc.notifyBuddy(b.serviceId, id);
			return;
		}
		
		while(en.hasMoreElements())
		{
			int groupId = ((Integer)en.nextElement()).intValue();
			Buddy b = bl.getBuddy(groupId);
			NetworkController nc = getNetwork();
			nc.notifyBuddy(b.serviceId, groupId);
		}
	}
	
	public final void sendTypingToBuddy(int id)
	{
		if(loggedIn == false)
			login();
		
		BuddyList bl = MainCanvas.movaChat.buddyList;
		ContactList cl = MainCanvas.movaChat.contactList;
		Enumeration en = cl.buddyIdsOf(id);
		
		if(en == null)
		{
			Buddy b = bl.getBuddy(id);
			NetworkController nc = getNetwork();
			nc.sendTyping(b.serviceId, id);
			return;
		}
		
		while(en.hasMoreElements())
		{
			int groupId = ((Integer)en.nextElement()).intValue();
			Buddy b = bl.getBuddy(groupId);
			NetworkController nc = getNetwork();
			nc.sendTyping(b.serviceId, groupId);
		}
	}
	
	/**
	 * Works only for the two service types tested below and only when the buddy's service record
	 * exists. The local notice wording follows the type.
	 */
	public final void sendNudgeOrBuzz(int id)
	{
		BuddyList bl = MainCanvas.movaChat.buddyList;
		Buddy b = bl.getBuddy(id);
		
		if(b == null)
			return;
		
		String type = getServiceTypeName(b.serviceId, true);
		
		if(type.equals("Yahoo") == false)
		{
			if(type.equals("MSN") == false)
				return;
		}
		
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo service = sl.get(b.serviceId);
		
		if(service == null)
			return;
		
		NetworkController nc = getNetwork();
		nc.sendNudgeOrBuzz(b.serviceId, id);
		String text = null;
		
		if(type.equals("MSN"))
		{
			text = Localizer.localize("You sent a nudge.");
		}
		else
		{
			text = Localizer.localize("You sent a buzz.");
		}
		
		if(timestampMessages)
			text = "(" + clockText + "):\n" + text;
		
		ContactGroup cm = new ContactGroup(MainCanvas.movaChat.myBuddyId, text, MainCanvas.movaChat.myName);
		cm.alert = true;
		MainCanvas.movaChat.chatList.addBuddyMessage(id, cm, false);
	}
	
	/**
	 * Requires showBuddyList to have filled buddyIndexMap for the same list. Each selected row's
	 * contactId is collected in row order.
	 */
	public final void mergeSelectedBuddies()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		List list = forms.getMergeContactsList();
		Vector buddies = new Vector();
		int count = buddyIndexMap.size();
		
		for(int index = 0; index < count; index++)
		{
			if(list.isSelected(index))
			{
				Object id = buddyIndexMap.get(new Integer(index));
				buddies.addElement(id);
			}
		}
		
		// At least two buddies are needed for a merge. On error, action 3 returns to the contacts
		// screen.
		if(buddies.size() < 2)
		{
			showError(Localizer.localize("You have to specify at least two buddies to merge."), 3);
			return;
		}
		
		sendMerge(buddies);
	}
	
	private void sendMerge(Vector ids)
	{
		NetworkController nc = getNetwork();
		nc.mergeBuddies(ids);
	}
	
	public final void removeSelectedContact()
	{
		Buddy b = app.contactsScreen.getSelectedBuddy();
		removeContactFromList(b.contactId);
	}
	
	/**
	 * Replaces the id with its merge-group id, or stops when it has none (-1). The server split is
	 * sent before the local group is dropped.
	 */
	private void removeContactFromList(int id)
	{
		ContactList cl = MainCanvas.movaChat.contactList;
		id = cl.groupIdOf(id);
		
		if(id == -1)
			return;
		
		NetworkController nc = getNetwork();
		nc.splitContact(id);
		cl.removeGroup(id);
	}
	
	/**
	 * Rebuilds the rows and buddyIndexMap together from sortedBuddies, labelled "alias (userId)".
	 * The row whose contactId equals preselect starts selected.
	 */
	public final void showBuddyList(int preselect)
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		List list = forms.getMergeContactsList();
		list.deleteAll();
		BuddyList bl = MainCanvas.movaChat.buddyList;
		buddyIndexMap.clear();
		Enumeration en = bl.sortedBuddies.elements();
		int index = 0;
		
		while(en.hasMoreElements())
		{
			Buddy b = (Buddy)en.nextElement();
			buddyIndexMap.put(new Integer(index), new Integer(b.contactId));
			String label = b.alias + " (" + b.userId + ")";
			list.append(label, null);
			
			if(b.contactId == preselect)
				list.setSelectedIndex(index, true);
			
			index = index+1;
		}
		
		forms.showScreen(list);
	}
	
	/**
	 * With title "Invite" and text "room" this gives "Invite (room)". With an empty title it gives
	 * only the text.
	 */
	public final String getPromptTitle()
	{
		if(queuedTitle.length() > 0)
			return queuedTitle + " (" + queuedText + ")";
		
		return queuedText;
	}
	
	private void queuePrompt(int id, String text, String title)
	{
		queuedIds.addElement(new Integer(id));
		queuedTexts.addElement(text);
		queuedTitles.addElement(title);
		showNextPrompt();
	}
	
	/**
	 * Shows the head of the queue only when the main display is visible, no dialog is open and no
	 * prompt is already showing. Otherwise entries wait until accept, decline or refreshAll tries
	 * again.
	 */
	public final void showNextPrompt()
	{
		if(!(MainCanvas.movaChat.mainVisible()))
			return;
		
		if(!(app.dialog.hidden))
			return;
		
		if(promptShowing)
			return;
		
		if(queuedIds.size() == 0)
			return;
		
		queuedId = ((Integer)queuedIds.elementAt(0)).intValue();
		queuedText = (String)queuedTexts.elementAt(0);
		queuedTitle = (String)queuedTitles.elementAt(0);
		queuedIds.removeElementAt(0);
		queuedTexts.removeElementAt(0);
		queuedTitles.removeElementAt(0);
		promptShowing = true;
		app.dialog.openDialog(4);
	}
	
	/**
	 * Answers the prompt on screen, then frees the slot and shows the next queued one.
	 */
	public final void acceptPrompt()
	{
		NetworkController nc = getNetwork();
		nc.acceptPrompt(queuedId, queuedText);
		promptShowing = false;
		showNextPrompt();
	}
	
	public final void declinePrompt()
	{
		NetworkController nc = getNetwork();
		nc.declinePrompt(queuedId, queuedText);
		promptShowing = false;
		showNextPrompt();
	}
	
	/**
	 * Both payment requests share the "payment" key, so an OK for either shows the same
	 * confirmation.
	 */
	public final void sendPaymentCard(String cardNumber)
	{
		app.showDialog((int)(0), (int)(0), Localizer.localize("Sending Payment Info"));
		NetworkController nc = getNetwork();
		String id = nc.sendPaymentCard(cardNumber);
		store("payment", id);
	}
	
	public final void sendPayment(String cardNumber, String expirationDate, String cvc)
	{
		app.showDialog((int)(0), (int)(0), Localizer.localize("Sending Payment Info"));
		NetworkController nc = getNetwork();
		String id = nc.sendPayment(cardNumber, expirationDate, cvc);
		store("payment", id);
	}
	
	private void acceptChatInvite(int serviceId, int chatId)
	{
		NetworkController nc = getNetwork();
		nc.acceptChatInvite(serviceId, chatId);
	}
	
	private void declineChatInvite(int serviceId, int chatId)
	{
		NetworkController nc = getNetwork();
		nc.declineChatInvite(serviceId, chatId);
	}
	
	private void sendGroupMessage(int serviceId, int chatId, String text, String target)
	{
		NetworkController nc = getNetwork();
		nc.sendGroupMessage(serviceId, chatId, text, target);
	}
	
	/**
	 * Looks up by list position and returns the service's id, or -1 when the position is empty.
	 */
	public final int getServiceTypeOf(int groupId)
	{
		ContactInfo service = MainCanvas.movaChat.serviceList.getAt(groupId);
		
		if(service == null)
			return -1;
		
		return service.id;
	}
	
	/**
	 * Returns the id's position in the key enumeration, or -1 if absent.
	 */
	public final int indexOfService(int id)
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		Enumeration en = sl.keys();
		int index = 0;
		
		while(en.hasMoreElements())
		{
			int key = ((Integer)en.nextElement()).intValue();
			
			if(key == id)
				return index;
			
			index = index+1;
		}
		
		return -1;
	}
	
	public final String getSelectedServiceLabel()
	{
		return describeService(editedServiceIndex, false);
	}
	
	/**
	 * byId selects lookup by service id rather than list position. A missing service gives the
	 * localized "(unknown)".
	 */
	public final String describeService(int index, boolean byId)
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo service = null;
		
		if(byId)
		{
			service = sl.get(index);
		}
		else
		{
			service = sl.getAt(index);
		}
		
		if(service == null)
			return Localizer.localize("(unknown)");
		
		String label = service.name + " (" + service.type + ")";
		return label;
	}
	
	private String getServiceTypeName(int index, boolean byId)
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo service = null;
		
		if(byId)
		{
			service = sl.get(index);
		}
		else
		{
			service = sl.getAt(index);
		}
		
		if(service == null)
			return "";
		
		return service.type;
	}
	
	/**
	 * Maps the service's type name to a small code, with two names sharing 5. Any other name or a
	 * missing service gives 0.
	 */
	public final int serviceTypeCode(int groupId, boolean byId)
	{
		String type = getServiceTypeName(groupId, byId);
		int result = 0;
		
		if(type.equals("MSN"))
			result = 1;
		else if(type.equals("Yahoo"))
			result = 2;
		else if(type.equals("AOL"))
			result = 3;
		else if(type.equals("ICQ"))
			result = 4;
		else if(type.equals("Jabber"))
			result = 5;
		else if(type.equals("GTalk"))
			result = 5;
		
		return result;
	}
	
	public final void showServiceList()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		List list = forms.getAccountList();
		fillServiceList(list);
	}
	
	/**
	 * Rows follow the key enumeration order and are labelled "name (type)".
	 */
	private void fillServiceList(List list)
	{
		list.deleteAll();
		ServiceList sl = MainCanvas.movaChat.serviceList;
		Enumeration en = sl.keys();
		
		while(en.hasMoreElements())
		{
			Integer key = (Integer)en.nextElement();
			ContactInfo entry = sl.get(key.intValue());
			String label = entry.name + " (" + entry.type + ")";
			list.append(label, null);
		}
	}
	
	/**
	 * Server, port and SSL lines appear only when the record says those fields apply. The text
	 * ends with the connection state.
	 */
	public final void showServiceDetails(int index)
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		ContactInfo service = MainCanvas.movaChat.serviceList.getAt(index);
		String text = "" + Localizer.localize("Type: ") + service.type + "\n";
		text = text + Localizer.localize("Name: ") + service.name + "\n";
		
		if(service.hasServer)
			text = text + Localizer.localize("Server: ") + service.server + "\n";
		
		if(service.hasPort)
			text = text + Localizer.localize("Port: ") + service.port + "\n";
		
		if(service.hasSsl)
		{
			String answer = Localizer.localize("No");
			
			if(service.ssl)
				answer = Localizer.localize("Yes");
			
			text = text + Localizer.localize("SSL: ") + answer + "\n";
		}
		
		if(service.connected)
			text = text + Localizer.localize("Connected.") + "\n";
		else
			text = text + Localizer.localize("Not connected.") + "\n";
		
		StringItem itemText = forms.getServiceInfoText();
		itemText.setText(text);
	}
	
	/**
	 * Puts the form into add mode with no edited service and every field cleared before showing
	 * it.
	 */
	public final void resetServiceForm()
	{
		editingService = false;
		editedServiceIndex = -1;
		ScreenController forms = MainCanvas.movaChat.forms;
		List nets = forms.getImNetworkList();
		nets.setSelectedIndex(0, false);
		TextField login = forms.getAccountLoginField();
		login.setString("");
		TextField password = forms.getAccountPasswordField();
		password.setString("");
		TextField server = forms.getServerField();
		server.setString("");
		TextField port = forms.getPortField();
		port.setString("");
		ChoiceGroup sslOptions = forms.getSslOptions();
		sslOptions.setSelectedIndex(0, false);
		forms.showScreen(forms.getAddImServiceForm());
	}
	
	/**
	 * Out-of-range rows, including -1 for no selection, give "".
	 */
	private String serviceNameAt(int selectedService)
	{
		if((selectedService < 0) || (selectedService > 11))
			return "";
		
		return serviceNames[selectedService];
	}
	
	/**
	 * Switches to edit mode for the service at this list position, clears connectingServiceId so
	 * the next connect failure can open its dialog, and prefills the stored password or "" when
	 * none is stored.
	 */
	public final void editService(int index)
	{
		System.out.println("display modify service " + index);
		editingService = true;
		editedServiceIndex = index;
		connectingServiceId = -1;
		ContactInfo service = MainCanvas.movaChat.serviceList.getAt(editedServiceIndex);
		ScreenController forms = MainCanvas.movaChat.forms;
		String password = service.password;
		
		if(password == null)
			password = "";
		
		TextField pwd = forms.getAccountPasswordField();
		pwd.setString(password);
		forms.showScreen(forms.getChangeImPasswordForm());
	}
	
	/**
	 * Two names get their own localized labels. For any other row the label is the name plus "
	 * ID", and an out-of-range row gives " ID".
	 */
	public final void updateServiceLabel(int service)
	{
		String serviceName = serviceNameAt(service);
		String label = serviceName + " " + Localizer.localize("ID");
		
		if(serviceName.equals("MSN"))
			label = Localizer.localize("MSN Passport");
		
		if(serviceName.equals("AIM"))
			label = Localizer.localize("Screen Name");
		
		ScreenController forms = MainCanvas.movaChat.forms;
		Item idItem = (Item)forms.getAccountLoginField();
		idItem.setLabel(label);
	}
	
	/**
	 * In edit mode only the password changes, and every other field is taken from the stored
	 * record. In add mode the form supplies the type, login and password.
	 */
	public final void saveService()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		ContactInfo service = MainCanvas.movaChat.serviceList.getAt(editedServiceIndex);
		
		if(editingService)
		{
			TextField pwd = forms.getImPasswordField();
			String password = pwd.getString();
			changeServicePassword(service.id, service.type, service.name, password, service.server, service.port, service.ssl, service.hasServer, service.hasPort, service.hasSsl);
			return;
		}
		
		List serviceGroup = forms.getImNetworkList();
		int selectedService = serviceGroup.getSelectedIndex();
		String serviceName = serviceNameAt(selectedService);
		TextField loginField = forms.getAccountLoginField();
		String userId = loginField.getString();
		TextField pwdField = forms.getAccountPasswordField();
		String password = pwdField.getString();
		boolean hasServer = false;
		boolean hasPort = false;
		boolean hasSsl = false;
		String server = "";
		int port = 0;
		boolean useSsl = false;
		
		// Only this type sends server, port and SSL. For any other type those flags stay false.
		if(serviceName.equals("Jabber"))
		{
			hasServer = true;
			hasPort = true;
			hasSsl = true;
			TextField serverField = forms.getServerField();
			server = serverField.getString();
			
			// A blank or non-numeric port leaves 0.
			try
			{
				TextField portField = forms.getPortField();
				port = Integer.parseInt(portField.getString());
			}
			catch(Exception e) {}
			
			ChoiceGroup options = forms.getSslOptions();
			useSsl = options.isSelected(0);
		}
		
		addService(serviceName, userId, password, server, port, useSsl, hasServer, hasPort, hasSsl);
	}
	
	public final void removeSelectedService()
	{
		ContactInfo service = MainCanvas.movaChat.serviceList.getAt(editedServiceIndex);
		removeService(service.id);
	}
	
	/**
	 * Null fields on the selected buddy show as empty text.
	 */
	public final void showBuddyDetails()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		Buddy b = app.contactsScreen.getSelectedBuddy();
		String alias = "";
		
		if(b.alias != null)
			alias = b.alias;
		
		String userId = "";
		
		if(b.userId != null)
			userId = b.userId;
		
		String group = "";
		
		if(b.group != null)
			group = b.group;
		
		String status = "";
		
		if(b.statusText != null)
			status = b.statusText;
		
		String message = "";
		
		if(b.note != null)
			message = b.note;
		
		String label = "";
		String text = "";
		text = text + Localizer.localize("Name: ") + alias + "\n";
		text = text + Localizer.localize("ID: ") + userId + "\n";
		text = text + Localizer.localize("Group: ") + group + "\n";
		text = text + Localizer.localize("Comment: ") + status + "\n";
		text = text + Localizer.localize("Service: ") + describeService(b.serviceId, true) + "\n";
		label = Localizer.localize("Status: ");
		text = text + label + b.getStatusText() + "\n";
		label = Localizer.localize("Status message: ");
		text = text + label + message + "\n";
		
		if(b.unread)
			text = text + Localizer.localize("You have unread messages from this buddy.");
		
		StringItem itemText = forms.getBuddyInfoText();
		itemText.setText(text);
	}
	
	public final void showAliasForm()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		List list = forms.getBuddyNetworkList();
		fillServiceList(list);
	}
	
	public final void clearSearchFields()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		TextField buddyNameField = forms.getBuddyNameField();
		buddyNameField.setString("");
		TextField buddyAliasField = forms.getBuddyAliasField();
		buddyAliasField.setString("");
	}
	
	public final void showAliasEditor()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		Buddy b = app.contactsScreen.getSelectedBuddy();
		
		if(b == null)
			return;
		
		Item renameItem = (Item)forms.getRenameAliasField();
		String label = Localizer.localize("Enter a new alias for") + " " + b.userId;
		renameItem.setLabel(label);
		TextField renameField = forms.getRenameAliasField();
		renameField.setString(b.alias);
	}
	
	/**
	 * service is a list position and is turned into the service id before the request is sent.
	 */
	public final void addBuddyOnService(int service, String alias, String username)
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo ent = sl.getAt(service);
		addBuddyRemote(ent.id, alias, username, "");
	}
	
	public final void renameSelectedBuddy(String alias)
	{
		Buddy b = app.contactsScreen.getSelectedBuddy();
		renameBuddy(b, alias);
	}
	
	public final void removeSelectedBuddy()
	{
		Buddy b = app.contactsScreen.getSelectedBuddy();
		removeBuddy(b.contactId);
	}
	
	/**
	 * Failures are swallowed, so callers continue even if settings were not stored.
	 */
	private static void saveSettings()
	{
		try 
		{
			CredentialStore.saveSettings();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Copies records in key order into an array sized to the list. A storage failure is logged and
	 * the stored copy stays as it was.
	 */
	private void saveServices()
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo[] services = new ContactInfo[sl.size()];
		Enumeration en = sl.keys();
		int index = 0;
		
		while(en.hasMoreElements())
		{
			int key = ((Integer)en.nextElement()).intValue();
			ContactInfo entry = sl.get(key);
			services[index++] = entry;
		}
		
		try
		{
			CredentialStore.saveList(services);
		}
		catch(Exception e)
		{
			System.out.println("Service saving failed: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Clears the list first, so a failed load leaves it empty or partly filled. The loading dialog
	 * is not closed here.
	 */
	private void loadServices()
	{
		app.showDialog(0, 0, Localizer.localize("Loading Services"));
		ServiceList sl = MainCanvas.movaChat.serviceList;
		sl.clear();
		
		try
		{
			ContactInfo[] services = CredentialStore.loadList();
			
			for(int i = 0; (i < services.length); i++)
			{
				sl.add(services[i]);
			}
		}
		catch(Exception e)
		{
			System.out.println("Service loading failed: " + e.getMessage());
			return;
		}
	}
	
	public final void showStatusForm()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		TextField statusField = forms.getStatusMessageField();
		statusField.setString(statusMessage);
		forms.setStatus(statusText);
	}
	
	/**
	 * Sends only when an invite address is set, then clears it so the text can't go out twice.
	 */
	public final void sendPendingSms(String text)
	{
		if(pendingInviteTo.length() == 0)
			return;
		
		sendSmsInBackground(pendingInviteTo, text);
		pendingInviteTo = "";
	}
	
	public final void inviteViaSms(String address)
	{
		String message = Localizer.localize("Hi, I'm using a mobile IM client to chat.  Chat with me by downloading this to your mobile:");
		message = message + " http://messenger.example/jad/2";
		sendSmsInBackground(address, message);
	}
	
	/**
	 * Each call starts its own thread, so sends can overlap.
	 */
	private static void sendSmsInBackground(String to, String text)
	{
		SenderThread st = new SenderThread();
		st.address = to;
		st.body = text;
		st.start();
	}
	
	/**
	 * Every OK is ignored while the app is exiting.
	 */
	public final void handleOk(String id, int number, String type)
	{
		System.out.println("Got an OK, orig.request = " + type);
		
		if(app.exiting)
			return;

		// Outside a login attempt, an OK is matched in this order: buddy request, service request,
		// the reply type names, then the payment id. Anything unmatched is ignored. An OK whose id
		// matches the stored "register" id skips this block.
		if((!manualLogin) && !(loginInProgress) && !(isStored(id, "register")))
		{
			if(buddyRequestSent)
			{
				// The buddy list is complete here. A reschedule is needed only when offline
				// buddies are shown.
				if(isStored(id, "buddyReq"))
				{
					buddyRequestSent = false;
					if(MainCanvas.movaChat.buddyList.showOffline)
					{
						app.scheduleAction();
					}
					return;
				}
			}
			
			// All service records have arrived, so they are saved once. With no services the user
			// is sent to the add-service form; otherwise every service is connected.
			if(serviceRequestSent && (isStored(id, "serviceReq")))
			{
				serviceRequestSent = false;
				saveServices();
				
				if(MainCanvas.movaChat.serviceList.size() == 0)
				{
					app.scheduleAction();
					resetServiceForm();
					return;
				}
				
				System.out.println("About to connect to all our services !");
				connectAllServices();
				return;
			}
			
			if(type.equals("change-password"))
			{
				CredentialStore.password = pendingPassword;
				saveSettings();
				showInfo(Localizer.localize("The password has been successfully changed."));
				return;
			}
			
			if(type.equals("add-service"))
			{
				app.scheduleAction();
				showInfo(Localizer.localize("The service has been successfully created."));
				connectService(number);
				return;
			}
			
			if(type.equals("modify-service"))
			{
				app.scheduleAction();
				showInfo(Localizer.localize("The password has been changed, connecting to the IM service."));
				connectService(number);
				return;
			}
			
			if(type.equals("remove-service"))
			{
				app.scheduleAction();
				showInfo(Localizer.localize("The service has been successfully removed."));
				ServiceList sl = MainCanvas.movaChat.serviceList;
				sl.remove(number);
				Vector items = MainCanvas.movaChat.buddyList.sortedBuddies;
				Vector removeIds = new Vector();
				
				// Matching buddy ids are collected first, so the loop over sortedBuddies isn't
				// walking a vector that removal may change. Updates stay off during the batch.
				for(int index = 0; index < items.size(); index++)
				{
					Buddy buddy = (Buddy)items.elementAt(index);
					
					if(buddy.serviceId == number)
					{
						removeIds.addElement(new Integer(buddy.contactId));
					}
				}
				
				MainCanvas.movaChat.buddyList.setUpdatesEnabled(false);
				
				for(int index = 0; index < removeIds.size(); index++)
				{
					int removeId = ((Integer)removeIds.elementAt(index)).intValue();
					removeBuddyFromList(removeId);
				}
				
				MainCanvas.movaChat.buddyList.setUpdatesEnabled(true);
				saveServices();
				
				// Removing the last service leads straight to the add-service form.
				if(sl.size() == 0)
				{
					resetServiceForm();
				}
				
				return;
			}
			
			if(isStored(id, "payment"))
			{
				app.scheduleAction();
				showInfo(Localizer.localize("Your payment information has been successfully sent."));
				return;
			}
			
			if(type.equals("logout"))
			{
				app.scheduleAction();
				showMessage(Localizer.localize("You are now logged out."), 3);
				return;
			}
			
			if(type.equals("sms"))
			{
				app.scheduleAction();
				showInfo(Localizer.localize("The SMS message has been successfully sent."));
				return;
			}
			
			return;
		}
		
		// Login or registration succeeded.
		loggedIn = true;
		loginInProgress = false;
		MainCanvas.repaintNeeded = true;
		
		// A silent reconnect keeps the lists already on the device and only restores the session.
		if(manualLogin)
		{
			manualLogin = false;
			registering = false;
			return;
		}
		
		try 
		{
			CredentialStore.loadSettings();
		} 
		catch(Exception e) {}
		
		System.out.println("About to fetch buddies and services !");
		requestBuddies();
		
		// After an automatic login from stored credentials, services come from storage and are
		// asked from the server only if none were stored. An interactive login always saves
		// settings and asks the server.
		if(registering)
		{
			System.out.println("Automated login - getting services from storage.");
			loadServices();
			
			if(MainCanvas.movaChat.serviceList.size() == 0)
			{
				requestServices();
			}
			else
			{
				connectAllServices();
			}
		}
		else
		{
			System.out.println("Requesting service list from the server.");
			saveSettings();
			requestServices();
		}
		
		registering = false;
	}
	
	/**
	 * Errors are ignored while exiting. During a silent reconnect any error cancels the controller
	 * and takes the network-failure path.
	 */
	public final void handleError(String id, String code, String type)
	{
		if(app.exiting)
			return;
		
		if(manualLogin)
		{
			NetworkController nc = getNetwork();
			nc.cancel();
			onNetworkFailed();
			return;
		}
		
		// Shown text is the code, plus the type on a second line when present.
		String text = code;
		
		if(type != null)
			text = text + "\r\n" + type;
		
		// Login-related errors end the session, and action 1 leads back to the login form when the
		// alert is dismissed.
		if(loginInProgress || (id.equals("not-logged-in")) || (id.equals("unauthorized")))
		{
			loggedIn = false;
			loginInProgress = false;
			showErrorWithAction(text, 1, 7);
			return;
		}
		
		if(code.equals("Service not in database."))
			saveSettings();
		
		showError(text, -1);
	}
	
	/**
	 * extra is appended with a space and a line break. The session flags are all cleared and
	 * settings saved before the failure dialog opens.
	 */
	public final void setFailure(String message, String extra)
	{
		lastErrorText = message;
		
		if(extra != null)
			lastErrorText = lastErrorText + " " + extra + "\r\n";
		
		loggedIn = false;
		loginInProgress = false;
		registering = false;
		saveSettings();
		app.dialog.openDialog(9);
	}
	
	/**
	 * The 20-tick quiet period keeps the burst of buddies coming online after a connect from
	 * raising status alerts.
	 */
	public final void onServiceConnected(int serviceId)
	{
		System.out.println("Connected to service !");
		ServiceList sl = MainCanvas.movaChat.serviceList;
		
		if(sl.contains(serviceId))
		{
			ContactInfo service = sl.get(serviceId);
			service.connected = true;
			service.connecting = false;
		}
		
		suppressAlertTicks = 20;
		MainCanvas.repaintNeeded = true;
	}
	
	/**
	 * Clears the service's flags, remembering whether it had been connected, and passes status 4
	 * to the buddy list for that service.
	 */
	public final void onServiceDisconnected(int serviceType, String message, boolean couldnt)
	{
		ServiceList sl = MainCanvas.movaChat.serviceList;
		ContactInfo service = null;
		String label = describeService(serviceType, true);
		boolean wasConnected = false;
		
		if(sl.contains(serviceType))
		{
			service = sl.get(serviceType);
			wasConnected = service.connected;
			service.connected = false;
			service.connecting = false;
		}
		
		MainCanvas.movaChat.buddyList.setServiceStatus(4, serviceType);
		
		// Only the first connection failure while connectingServiceId is -1 opens the dialog, and
		// its id is kept there. Later failures fall through to a plain message until editService
		// resets it.
		if(couldnt && (connectingServiceId == -1))
		{
			connectingServiceId = serviceType;
			app.dialog.openDialog(7);
			return;
		}
		
		String intro;
		
		if(wasConnected)
			intro = Localizer.localize("Disconnected from") + " " + label + " - ";
		else
			intro = Localizer.localize("Unable to connect to") + " " + label + " - ";
		
		String text = intro + Localizer.localize(message);
		showMessage(text, 7);
		MainCanvas.repaintNeeded = true;
	}
	
	/**
	 * Builds a fresh record and adds it, keeping the connected flag of an earlier record with the
	 * same id.
	 */
	public final void storeServiceRecord(int id, String type, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
	{
		System.out.println("Got another service!");
		ContactInfo service = new ContactInfo();
		service.id = id;
		service.type = type;
		service.name = name;
		service.password = password;
		service.server = server;
		service.port = port;
		service.ssl = ssl;
		service.hasServer = hasServer;
		service.hasPort = hasPort;
		service.hasSsl = hasSsl;
		service.connected = false;
		service.connecting = false;
		ServiceList sl = MainCanvas.movaChat.serviceList;
		
		if(sl.contains(id))
		{
			ContactInfo prevService = sl.get(id);
			service.connected = prevService.connected;
		}
		
		sl.add(service);
		
		// During a full service-list request saving waits for handleOk. A single record arriving
		// at other times is saved at once.
		if(serviceRequestSent == false)
			saveServices();
	}
	
	// Maps the server's status codes to the client's status codes
	private static int mapStatus(int serverCode)
	{
		// Server codes 0, 1 and any unknown code give 4; 2 gives 0; 3 gives 3; 4 gives 2; 5 and 6
		// give 1.
		int clientCode = 0;
		
		switch(serverCode)
		{
			case 0 :
			{
				clientCode = 4;
				break;
			}
			
			case 1 :
			{
				clientCode = 4;
				break;
			}
			
			case 2 :
			{
				clientCode = 0;
				break;
			}
			
			case 3 :
			{
				clientCode = 3;
				break;
			}
			
			case 4 :
			{
				clientCode = 2;
				break;
			}
			
			case 5 :
			{
				clientCode = 1;
				break;
			}
			
			case 6 :
			{
				clientCode = 1;
				break;
			}
			
			default :
			{
				clientCode = 4;
				break;
			}
		}
		
		return clientCode;
	}
	
	/**
	 * Silent unless online alerts are enabled and the post-connect quiet period is over.
	 */
	private void notifyStatusChange(Buddy b)
	{
		if(!(onlineAlerts))
			return;
		
		if(suppressAlertTicks > 0)
			return;
		
		String text = b.alias + " " + Localizer.localize("is now") + " " + b.getStatusText();
		showQuiet(text, 2);
	}
	
	/**
	 * Reuses the existing buddy with this contactId or creates one, overwrites every field from
	 * the record, and then updates or adds it in the list.
	 */
	public final void updateBuddy(int serviceId, int contactId, String group, String userId, String alias, int status, String statusText, boolean blocked, String email, String lastName, String firstName, String phone, String mobile, String website)
	{
		System.out.println("Got another buddy, name = " + userId + ", alias = " + alias + " !");
		BuddyList bl = MainCanvas.movaChat.buddyList;
		Buddy b;
		boolean exists = false;
		
		b = bl.getBuddy(contactId);
		
		if(b != null)
		{
			exists = true;
		}
		else
		{
			b = new Buddy(contactId);
		}
		
		b.serviceId = serviceId;
		b.group = group;
		
		// An empty alias falls back to the user id.
		if(alias.length() > 0)
		{
			b.alias = alias;
		}
		else
		{
			b.alias = userId;
		}
		
		b.userId = userId;
		int prevStatus = b.status;
		b.status = mapStatus(status);
		b.note = statusText;
		b.blocked = blocked;
		b.email = email;
		b.lastName = lastName;
		b.firstName = firstName;
		b.phone = phone;
		b.mobile = mobile;
		b.website = website;
		MainCanvas.movaChat.contactList.refreshGroup(contactId);
		
		// Alerts only when the buddy leaves status 4, the value mapStatus gives for codes 0, 1 and
		// unknown codes.
		if(prevStatus == 4)
		{
			if(b.status != prevStatus)
			{
				notifyStatusChange(b);
			}
		}
		
		if(exists)
			bl.updateBuddy(b);
		else
			bl.addBuddy(b);
	}
	
	/**
	 * Unknown ids are ignored. A known buddy also gets its new status text posted into its chat
	 * history.
	 */
	public final void updateBuddyStatus(int id, int status, String text)
	{
		System.out.println("Got buddy status !");
		BuddyList bl = MainCanvas.movaChat.buddyList;
		Buddy b = bl.getBuddy(id);
		
		if(b == null)
			return;
		
		MainCanvas.movaChat.contactList.refreshGroup(id);
		int prevStatus = b.status;
		b.status = mapStatus(status);
		b.note = text;
		bl.updateBuddy(b);
		MainCanvas.movaChat.chatList.addBuddyStatus(id, b.getStatusText().toLowerCase(), b.note);
		
		if(prevStatus == 4)
		{
			if(b.status != prevStatus)
			{
				notifyStatusChange(b);
			}
		}
	}
	
	public final void removeBuddyFromList(int id)
	{
		MainCanvas.movaChat.buddyList.removeBuddy(id);
	}
	
	public final void setContactGroup(int id, Vector contacts)
	{
		ContactList cl = MainCanvas.movaChat.contactList;
		cl.addGroup(id, contacts);
	}
	
	public final void queueNotification(int id, String text, String title)
	{
		queuePrompt(id, text, title);
	}
	
	/**
	 * groupId below 0 never matches a buddy, so such messages go straight to the alert path using
	 * the source as the title.
	 */
	public final void receiveMessage(int groupId, String message, String source, boolean showUI)
	{
		BuddyList bl = MainCanvas.movaChat.buddyList;
		ContactList cl = MainCanvas.movaChat.contactList;
		Buddy pb = null;
		
		if(groupId >= 0)
			pb = bl.getBuddy(groupId);
		
		if(pb != null)
		{
			if(timestampMessages)
				message = pb.alias + " (" + clockText + "):\n" + message;
			
			// The sender becomes the preferred member before resolving, so replies go back through
			// the member the message arrived on.
			MainCanvas.movaChat.contactList.setPreferredBuddy(groupId);
			int primaryId = cl.resolveActiveBuddy(groupId);
			Enumeration keys = cl.buddyIdsOf(groupId);
			
			if(keys == null)
			{
				ContactGroup cm = new ContactGroup(groupId, message, source);
				
				if(showUI)
					cm.alert = true;
				
				MainCanvas.movaChat.chatList.addBuddyMessage(groupId, cm, true);
			}
			else
			{
				while(keys.hasMoreElements())
				{
					int key = ((Integer)keys.nextElement()).intValue();
					System.out.println("Message '" + message + "' for " + key);
					ContactGroup cm = new ContactGroup(key, message, source);
					
					if(showUI)
						cm.alert = true;
					
					// Every member of a merged contact gets a copy. The last argument is true only
					// for the active member.
					MainCanvas.movaChat.chatList.addBuddyMessage(key, cm, (primaryId == key));
				}
			}
			
			if(app.chatScreen != null)
			{
				int selectedId = cl.resolveActiveBuddy(selectedBuddyId);
				
				if(selectedId == primaryId)
					app.chatScreen.stopFlash();
			}
		}
		
		// Alerts when the sender is unknown, the screen id is not 5, or a different buddy is
		// selected.
		boolean alert = false;
		
		if(pb == null)
			alert = true;
		
		if(app.screenId != 5)
			alert = true;
		else if(selectedBuddyId != groupId)
			alert = true;
		
		if(alert)
		{
			String title = "";
			
			if(pb != null)
				title = pb.alias;
			else
				title = source;
			
			String fullMessage = title + ": " + message;
			app.queueAlert(fullMessage, 8, 8);
		}
		else if(idleTicks >= 30)
		{
			int primaryId = cl.resolveActiveBuddy(groupId);
			boolean current = true;
			
			if(app.screenId != 5)
				current = false;
			else if(cl.resolveActiveBuddy(selectedBuddyId) != primaryId)
				current = false;
			
			if(!(current))
			{
				app.contactsScreen.selectBuddy(bl.getBuddy(primaryId));
				app.contactsScreen.refresh();
			}
			
			MainCanvas.movaChat.getDisplay().flashBacklight(250);
		}
		
		// Vibration happens when it is enabled or when showUI asks for it. showUI also flashes the
		// backlight.
		if((vibrateEnabled) || (showUI))
		{
			MainCanvas.movaChat.getDisplay().vibrate(1000);
			
			if(showUI)
				MainCanvas.movaChat.getDisplay().flashBacklight(250);
		}
		
		if(soundEnabled)
			Notifier.getInstance().alert(0);
	}
	
	/**
	 * Acts only when screen id 5 is shown and id resolves to the same active member as the
	 * selection. It then starts the chat screen's flashing.
	 */
	public final void clearUnreadFor(int id)
	{
		if(app.screenId != 5)
			return;
		
		ContactList cl = MainCanvas.movaChat.contactList;
		int keyId = cl.resolveActiveBuddy(selectedBuddyId);
		int primaryId = cl.resolveActiveBuddy(id);
		
		if(keyId != primaryId)
			return;
		
		if(app.chatScreen != null)
			app.chatScreen.startFlash();
	}
	
	/**
	 * text and title are stored in the label and text vectors respectively. showNextGroupPrompt
	 * joins them as "title (text)".
	 */
	private void queueGroupPrompt(int groupId, int type, String text, String title)
	{
		pendingFromIds.addElement(new Integer(groupId));
		pendingToIds.addElement(new Integer(type));
		pendingLabels.addElement(text);
		pendingTexts.addElement(title);
		showNextGroupPrompt();
	}
	
	/**
	 * Same gating as showNextPrompt, but with its own chatPending flag, so a group invitation and
	 * a normal prompt are tracked separately.
	 */
	public final void showNextGroupPrompt()
	{
		if(!(MainCanvas.movaChat.mainVisible()))
			return;
		
		if(!(app.dialog.hidden))
			return;
		
		if(chatPending)
			return;
		
		if(pendingFromIds.size() == 0)
			return;
		
		currentFromId = ((Integer)pendingFromIds.elementAt(0)).intValue();
		currentPromptText = (String)pendingTexts.elementAt(0);
		currentToId = ((Integer)pendingToIds.elementAt(0)).intValue();
		currentPromptText = currentPromptText + " (" + (String)pendingLabels.elementAt(0) + ")";
		pendingFromIds.removeElementAt(0);
		pendingToIds.removeElementAt(0);
		pendingLabels.removeElementAt(0);
		pendingTexts.removeElementAt(0);
		chatPending = true;
		app.dialog.openDialog(11);
	}
	
	/**
	 * The queued groupId and type are passed as the invite's service and chat arguments.
	 */
	public final void acceptGroupPrompt()
	{
		acceptChatInvite(currentFromId, currentToId);
		chatPending = false;
		showNextGroupPrompt();
	}
	
	public final void declineGroupPrompt()
	{
		declineChatInvite(currentFromId, currentToId);
		chatPending = false;
		showNextGroupPrompt();
	}
	
	/**
	 * The fifth argument is not queued.
	 */
	public final void queueGroupInvite(int groupId, int type, String text, String title, String other)
	{
		queueGroupPrompt(groupId, type, text, title);
	}
	
	/**
	 * Group-chat notices are filed under the encoded negative id that selectGroup and the contact
	 * screen use.
	 */
	public final void onJoinedGroup(int serviceType, int chatId)
	{
		int encodedId = decodeId(chatId, serviceType);
		String messageText = Localizer.localize("You have joined the group chat.");
		MainCanvas.movaChat.chatList.addChatroomNotice(encodedId, serviceType, messageText);
	}
	
	public final void onLeftGroup(int serviceType, int chatId)
	{
		int encodedId = decodeId(chatId, serviceType);
		String messageText = Localizer.localize("You have left the group chat.");
		MainCanvas.movaChat.chatList.addChatroomNotice(encodedId, serviceType, messageText);
	}
	
	/**
	 * Group lines are always stamped with sender and time, whatever timestampMessages says.
	 */
	public final void receiveGroupMessage(int serviceType, int chatId, String text, String message, boolean showUI)
	{
		int encodedId = decodeId(chatId, serviceType);
		String time = clockText;
		message = text + " (" + time + "):\n" + message;
		ContactGroup cm = new ContactGroup(encodedId, message, text);
		MainCanvas.movaChat.chatList.addGroupMessage(encodedId, serviceType, cm);
		boolean alert = false;
		
		if(app.screenId != 5)
			alert = true;
		else if(selectedGroupId != encodedId)
			alert = true;
		
		// Unlike buddy messages, the alert path vibrates on its own and returns. The idle path
		// jumps to this chat, and a showUI message in the open chat only vibrates.
		if(alert)
		{
			String title = Localizer.localize("Group Chat") + ": ";
			String alertMessage = title + message;
			app.queueAlert(alertMessage, 8, 8);
			MainCanvas.movaChat.getDisplay().vibrate(1000);
			return;
		}
		
		if(idleTicks >= 30)
		{
			MainCanvas.movaChat.getDisplay().vibrate(1000);
			app.contactsScreen.selectChat(encodedId);
			app.contactsScreen.refresh();
			return;
		}
		
		if(showUI)
			MainCanvas.movaChat.getDisplay().vibrate(1000);
	}
	
	public final void onGroupJoin(int serviceType, int chatId, String text)
	{
		int encodedId = decodeId(chatId, serviceType);
		text = text + " " + Localizer.localize("has joined the chat.");
		MainCanvas.movaChat.chatList.addChatroomNotice(encodedId, serviceType, text);
	}
	
	public final void onGroupRename(int serviceType, int chatId, String member, String newName)
	{
		int encodedId = decodeId(chatId, serviceType);
		String message = member + " ";
		message = message + Localizer.localize("changed name to");
		message = message + " " + newName;
		MainCanvas.movaChat.chatList.addChatroomNotice(encodedId, serviceType, message);
	}
	
	public final void onGroupLeave(int serviceType, int chatId, String text)
	{
		int encodedId = decodeId(chatId, serviceType);
		text = text + " " + Localizer.localize("has left the chat.");
		MainCanvas.movaChat.chatList.addChatroomNotice(encodedId, serviceType, text);
	}
	
	/**
	 * A failed decode still assigns null, which clears any earlier icon.
	 */
	public final void setBuddyIcon(int id, String hex)
	{
		System.out.println("Got a buddy icon !");
		BuddyList bl = MainCanvas.movaChat.buddyList;
		Buddy b = bl.getBuddy(id);
		
		if(b == null)
			return;
		
		Image icon = decodeImage(hex);
		
		if(icon == null)
			System.out.println("Icon processing failed.");
		
		b.icon = icon;
		MainCanvas.repaintNeeded = true;
	}
	
	/**
	 * A new socket counts as server activity. During a silent reconnect or a login already under
	 * way nothing else happens, because those paths send their own login.
	 */
	public final void onSocketConnected()
	{
		System.out.println("Connected to the socket server.");
		inactivityTicks = 0;
		netConnected = true;
		
		if(manualLogin)
			return;
		
		if(loginInProgress)
			return;
		
		clearLists();
		String uname = CredentialStore.login;
		String passwd = CredentialStore.password;
		System.out.println("RecordManager says: login=" + uname);
		
		// Both credentials must be non-empty. registering marks this login as automatic so
		// handleOk loads services from storage.
		if((uname != null) && (passwd != null) && (uname.length() > 0) && (passwd.length() > 0))
		{
			login();
			registering = true;
			return;
		}
		
		// Without usable credentials the welcome form starts the sign-up or login flow.
		registering = false;
		saveSettings();
		ScreenController forms = MainCanvas.movaChat.forms;
		forms.showScreen(forms.getWelcomeForm());
	}
	
	/**
	 * Failures with no controller, the one expected after a deliberate disconnect, or after
	 * shutdown are ignored. Otherwise the controller is dropped so the next request creates a
	 * fresh one.
	 */
	public final void onNetworkFailed()
	{
		System.out.println("Worker.networkConnectionFailed called");
		
		if(network == null)
			return;
		
		if(disconnecting)
		{
			disconnecting = false;
			return;
		}
		
		if(shutdown)
			return;
		
		System.out.println("Worker: connection failed !");
		inactivityTicks = 0;
		network = null;
		
		// A lost connection first tries one silent reconnect. If the reconnect itself fails,
		// manualLogin is set and the session is ended with the failure alert.
		if(netConnected)
		{
			if(manualLogin == false)
			{
				System.out.println("Transparent reconnect in progress.");
				loginWithSaved();
				return;
			}
			
			manualLogin = false;
			logoutSequence(false);
			handleDisconnect();
			netConnected = false;
			return;
		}
		
		// A first connection that never succeeded shows the retry alert when credentials exist,
		// and otherwise the connection-failed form.
		String uname = CredentialStore.login;
		String passwd = CredentialStore.password;
		
		if((uname != null) && (passwd != null) && (uname.length() > 0) && (passwd.length() > 0))
		{
			handleDisconnect();
			return;
		}
		
		ScreenController forms = MainCanvas.movaChat.forms;
		forms.showScreen(forms.getConnectionFailedForm());
	}
	
	public final void onNetworkDenied()
	{
		inactivityTicks = 0;
		showFatal(Localizer.localize("You must allow network access to use MovaMessenger."));
	}
	
	/**
	 * showPendingScreen must come after this, since pendingScreen is only set here.
	 */
	public final void showChoice(String name)
	{
		pendingScreen = name;
		MainCanvas.movaChat.displayMain();
		app.dialog.openDialog(5);
	}
	
	/**
	 * Only the names "sms", "card" and "choose" open a form. Any other name does nothing.
	 */
	public final void showPendingScreen()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		
		if(pendingScreen.equals("sms"))
		{
			forms.showScreen(forms.getSmsPaymentForm());
		}
		else if(pendingScreen.equals("card"))
		{
			forms.showScreen(forms.getCreditCardPaymentForm());
		}
		else if(pendingScreen.equals("choose"))
		{
			forms.showScreen(forms.getPaymentTypeList());
		}
	}
	
	public final void showUpdateVersion()
	{
		ScreenController forms = MainCanvas.movaChat.forms;
		forms.showScreen(forms.getUpdateVersionForm());
	}
	
	/**
	 * The application exits whether or not the platform request succeeded.
	 */
	public final void openInfoUrl()
	{
		try 
		{
			MIDlet app = MainCanvas.movaChat;
			String url = app.getAppProperty("MIDlet-Info-URL");
			System.out.println("Platform request going to open URL: " + url);
			app.platformRequest(app.getAppProperty("MIDlet-Info-URL"));
		} 
		catch(Exception e) {}
		
		MainCanvas.movaChat.exitMIDlet();
	}
	
	public final void openFailureUrl()
	{
		try 
		{
			String url = "http://mm2.messenger.example/about/client_failure";
			MIDlet app = MainCanvas.movaChat;
			app.platformRequest(url);
		}
		catch(Exception e) {}
		
		MainCanvas.movaChat.exitMIDlet();
	}
	
	/**
	 * The URL is opened only when flushPendingUrl runs, after the dialog.
	 */
	public final void queueUrl(String url)
	{
		pendingUrl = url;
		app.dialog.openDialog(8);
	}
	
	public final void flushPendingUrl()
	{
		if(pendingUrl == null)
			return;
		
		if(pendingUrl.length() == 0)
			return;
		
		openPlatformUrl(pendingUrl);
		pendingUrl = "";
	}
	
	/**
	 * resumeRequest runs in finally, so the app asks to resume even when the request throws.
	 */
	public final void openPlatformUrl(String url)
	{
		try 
		{
			MIDlet app = MainCanvas.movaChat;
			app.notifyPaused();
			app.platformRequest(url);
		} 
		catch(Exception e) {} 
		finally 
		{
			MIDlet app = MainCanvas.movaChat;
			app.resumeRequest();
		}
	}
	
	/**
	 * Converts one hex character to its value, so 'b' and 'B' both give 11. Any other character
	 * counts as 0.
	 */
	private static byte hexDigit(char c)
	{
		if((c >= '0') && (c <= '9'))
			return (byte)(c-48);
		
		if((c >= 'a') && (c <= 'f'))
			return (byte)((c-97)+10);
		
		if ((c >= 'A') && (c <= 'F'))
			return (byte)((c-65)+10);
		
		return 0;
	}
	
	/**
	 * Each pair of characters becomes one byte; "4A" gives 74. An odd trailing character is
	 * ignored. Any failure, including data the platform can't decode as an image, returns null.
	 */
	private Image decodeImage(String hex)
	{
		try
		{
			int byteLen = hex.length()/2;
			byte[] icon = new byte[byteLen];
			
			for(int i = 0; (i < byteLen); i++)
			{
				icon[i] = (byte)((hexDigit(hex.charAt(2*i)) * 16) + hexDigit(hex.charAt((2*i)+1)));
			}
			
			return Image.createImage(icon, 0, byteLen);
		}
		catch(Exception e)
		{
			System.out.println("When converting image: " + e.toString());
			return null;
		}
	}
	
	/**
	 * Only checks for null, so empty strings count as saved, unlike the non-empty test in
	 * onSocketConnected.
	 */
	public static boolean hasSavedCredentials()
	{
		if((CredentialStore.login != null) && (CredentialStore.password != null))
			return true;
		
		return false;
	}
	
	/**
	 * A live controller is reset only when the mode changes and sync is false. manualLogin is
	 * raised first so the failure callbacks take the manualLogin branches.
	 */
	public final void setHttpMode(boolean enabled, boolean sync)
	{
		boolean reset = false;
		
		if((network != null) && (httpMode != enabled))
		{
			if(!(sync))
				reset = true;
		}
		
		httpMode = enabled;
		
		if(reset)
		{
			manualLogin = true;
			disconnectNetwork();
		}
		
		// With sync, the current state is pushed into the option forms and read back as the
		// 13-entry array, so the stored connection type comes from httpMode.
		if(sync)
		{
			applySettings();
			int[] values = readSettings();
			
			try 
			{
				CredentialStore.saveNumbers(values);
			}
			catch(Exception e) {}
			
			System.out.println("HTTP mode now saved into settings.");
		}
	}
	
	/**
	 * Clamps to 0 to 2 before storing, so -1 becomes 0 and 5 becomes 2.
	 */
	private void setFontSize(int size)
	{
		if(size < 0)
			size = 0;
		
		if(size > 2)
			size = 2;
		
		fontSize = size;
		
		switch(size)
		{
			case 0 :
			{
				app.setFontSize(Font.SIZE_SMALL);
				return;
			}
			
			case 1 :
			{
				app.setFontSize(Font.SIZE_MEDIUM);
				return;
			}
			
			case 2 :
			{
				app.setFontSize(Font.SIZE_LARGE);
				return;
			}
			
			default :
			{
				return;
			}
		}
	}
	
	/**
	 * Five palettes, 0 to 4. Any other index is still stored but leaves the current colours
	 * unchanged.
	 */
	private void setTheme(int theme)
	{
		themeIndex = theme;
		
		switch(theme)
		{
			case 0 :
			{
				app.backgroundColor = 0xF4E2BF;
				app.barColor = 0xE3A733;
				app.borderColor = 0xDB9306;
				return;
			}
			
			case 1 :
			{
				app.backgroundColor = 0xDDDDFF;
				app.barColor = 0x449DC6;
				app.borderColor = 0x2688B6;
				return;
			}
			
			case 2 :
			{
				app.backgroundColor = 0xE5EBAE;
				app.barColor = 0x9FAB2E;
				app.borderColor = 0x859114;
				return;
			}
			
			case 3 :
			{
				app.backgroundColor = 0xF9D7D7;
				app.barColor = 0xEF7373;
				app.borderColor = 0xE72C2C;
				return;
			}
			
			case 4 :
			{
				app.backgroundColor = 0xECEDEF;
				app.barColor = 0x8E8E8F;
				app.borderColor = 0x6D6D6E;
				return;
			}
			
			default :
			{
				return;
			}
		}
	}
	
	/**
	 * Slot order is fixed and shared with applySavedSettings: offline, ordering, sound, groups,
	 * animations, theme, icons, advertise, font, connection, vibrate, timestamps and online
	 * alerts. Reordering any option list breaks stored settings.
	 */
	public final int[] readSettings()
	{
		int[] settings = new int[13];
		ScreenController forms = MainCanvas.movaChat.forms;
		ChoiceGroup chatListOptions = forms.getBuddyListOptions();
		ChoiceGroup fontSizeChoice = forms.getFontSizeChoice();
		ChoiceGroup connTypeChoice = forms.getConnectionChoice();
		ChoiceGroup miscOptions = forms.getMiscOptions();
		ChoiceGroup themeChoice = forms.getUiColourChoice();
		settings[0] = chatListOptions.isSelected(0) ? 1 : 0;
		settings[1] = chatListOptions.isSelected(1) ? 1 : 0;
		settings[2] = miscOptions.isSelected(0) ? 1 : 0;
		settings[3] = chatListOptions.isSelected(2) ? 1 : 0;
		settings[4] = miscOptions.isSelected(2) ? 1 : 0;
		settings[5] = themeChoice.getSelectedIndex();
		settings[6] = chatListOptions.isSelected(3) ? 1 : 0;
		settings[7] = miscOptions.isSelected(3) ? 1 : 0;
		settings[8] = fontSizeChoice.getSelectedIndex();
		settings[9] = connTypeChoice.getSelectedIndex();
		settings[10] = miscOptions.isSelected(1) ? 1 : 0;
		settings[11] = miscOptions.isSelected(4) ? 1 : 0;
		settings[12] = chatListOptions.isSelected(4) ? 1 : 0;
		return settings;
	}
	
	/**
	 * Mirror of readSettings. It writes the current fields into the same option positions, with
	 * connection row 1 meaning httpMode.
	 */
	public final void applySettings()
	{
		BuddyList bl = MainCanvas.movaChat.buddyList;
		ScreenController forms = MainCanvas.movaChat.forms;
		ChoiceGroup chatListOptions = forms.getBuddyListOptions();
		ChoiceGroup fontSizeChoice = forms.getFontSizeChoice();
		ChoiceGroup connTypeChoice = forms.getConnectionChoice();
		ChoiceGroup miscOptions = forms.getMiscOptions();
		ChoiceGroup themeChoice = forms.getUiColourChoice();
		chatListOptions.setSelectedIndex(0, bl.showOffline);
		chatListOptions.setSelectedIndex(1, bl.sortByOrder);
		chatListOptions.setSelectedIndex(2, bl.useGroups);
		chatListOptions.setSelectedIndex(3, showBuddyIcons);
		chatListOptions.setSelectedIndex(4, onlineAlerts);
		fontSizeChoice.setSelectedIndex(fontSize, true);
		miscOptions.setSelectedIndex(0, soundEnabled);
		miscOptions.setSelectedIndex(1, vibrateEnabled);
		miscOptions.setSelectedIndex(2, useAnimations);
		miscOptions.setSelectedIndex(3, advertise);
		miscOptions.setSelectedIndex(4, timestampMessages);
		themeChoice.setSelectedIndex(themeIndex, true);
		connTypeChoice.setSelectedIndex(httpMode ? 1 : 0, true);
	}
	
	/**
	 * A null array leaves everything unchanged.
	 */
	public final void applySavedSettings(int[] settings)
	{
		if(settings == null)
			return;
		
		// Older saved settings may be shorter; missing entries take their defaults
		int v0 = settings.length >= 1 ? settings[0] : 0;
		int v1 = settings.length >= 2 ? settings[1] : 1;
		int v2 = settings.length >= 3 ? settings[2] : 1;
		int v3 = settings.length >= 4 ? settings[3] : 1;
		int v4 = settings.length >= 5 ? settings[4] : 0;
		int v5 = settings.length >= 6 ? settings[5] : 0;
		int v6 = settings.length >= 7 ? settings[6] : 0;
		int v7 = settings.length >= 8 ? settings[7] : 1;
		int v8 = settings.length >= 9 ? settings[8] : 0;
		int v9 = settings.length >= 10 ? settings[9] : 0;
		int v10 = settings.length >= 11 ? settings[10] : 1;
		int v11 = settings.length >= 12 ? settings[11] : 0;
		int v12 = settings.length >= 13 ? settings[12] : 0;
		// Slot 2 drives sound and slot 3 groups, matching readSettings. For example, a 5-entry
		// array keeps theme 0, icons off, advertising on, small font, socket mode, vibrate on,
		// timestamps off and alerts off.
		BuddyList bl = MainCanvas.movaChat.buddyList;
		bl.setShowOffline(v0 != 0);
		bl.setSortByOrder(v1 != 0);
		bl.setUseGroups(v3 != 0);
		soundEnabled = (v2 != 0);
		useAnimations = (v4 != 0);
		setTheme(v5);
		showBuddyIcons = (v6 != 0);
		advertise = (v7 != 0);
		setFontSize(v8);
		// Passing false for sync means a live controller is reset if the mode changes.
		setHttpMode(v9 != 0, false);
		vibrateEnabled = (v10 != 0);
		timestampMessages = (v11 != 0);
		onlineAlerts = (v12 != 0);
	}
}
