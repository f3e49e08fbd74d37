/*
 * Takes packets from the NetworkController on its own thread and sends each one as a separate HTTP
 * POST to host:port. Each body is a "type:length:" prefix followed by the serialized packet. Every
 * request opens and closes its own connection and carries the auth token as a header. The first
 * failed request closes the controller's streams, marks it failed, asks it to reconnect and ends
 * this thread.
 */
package unnamed;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpOutputThread implements Runnable 
{
	private NetworkController handler;
	private String host;
	private int port;
	/**
	 * Public so the owner can set it after construction; it is read on each request, so a change
	 * applies from the next packet.
	 */
	public String authToken = "";

	private HttpConnection connection = null;
	private OutputStream outputStream;
	
	public HttpOutputThread(NetworkController outputHandler, String host, int port)
	{
		byte[] test = "".getBytes();
		CommandMenu.Handler1(test);
		this.handler = outputHandler;
		this.host = host;
		this.port = port;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				PropertyStore packet = this.handler.nextPacket();
				if(packet == null)
					continue;
	
				String payload = MessageParser.serialize(packet) + "\n";
				byte[] data = null;
				try
				{
					data = payload.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					System.out.println("UTF-8 not recognised, using default");
					data = payload.getBytes();
				}
				// Length counts UTF-8 bytes including the trailing newline. For example,
				// serialized "abc" gives payload "abc\n" (4 bytes), prefix "req:4:" when the type
				// is empty, and a Content-Length of 6 + 4 = 10.
				int length = data.length;
				
				String kind = packet.type;
				if (kind.length() == 0) kind = "req";
				String prefix = kind + ":" + length + ":";
	
				//#debug
				System.out.println("SENDING: " + prefix + payload + "\n");
	
				try 
				{
					String url = "http://" + this.host + ":" + this.port; 
					
					url = HandlerUI.prepareUrl(url);
					
					connection = (HttpConnection) Connector.open(url,Connector.READ_WRITE ,true);
					HandlerUI.prepareConnection(connection);
				        		        
					connection.setRequestMethod(HttpConnection.POST);
					connection.setRequestProperty("Content-Length", "" + (prefix.length() + data.length));
					connection.setRequestProperty("X-Auth-Token", authToken);
					outputStream = connection.openOutputStream();
	
					outputStream.write(prefix.getBytes());
					outputStream.write(data);
					
					AppController.getInstance().addBytesSent(prefix.length() + data.length);
					
					// A reply other than 200 is handled exactly like an I/O failure by the catch
					// below.
					if (connection.getResponseCode() != HttpConnection.HTTP_OK)
					{
						throw new Exception("Wrong HTTP reply.");
					}
				}
				catch (Exception e)
				{
					//#debug
					System.out.println("We have an exception in HTTPNetworkOutput !!!");

					//#debug
					System.out.println("Exception: " + e.toString());

					this.handler.closeStreams();
					this.handler.setFailed(true);
					if (AppController.getInstance().connectingMessage.length() == 0)
						AppController.getInstance().connectingMessage = "At output: " + e.toString();
					this.handler.reconnect();
					// Leaving the loop ends this thread after one failure; the finally block still
					// closes the connection first.
					break;
				}
				finally
				{
					// The fields are reset so each packet starts with a fresh connection; an
					// exception thrown by close reaches the outer catch and also ends the thread.
					if (outputStream != null)
						outputStream.close();
					if (connection != null)
						connection.close();
					outputStream = null;
					connection = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		//#debug
		System.out.println("HTTP network output terminating.");
	}

	public void start()
	{
		Thread thread = new Thread(this);
		thread.start();
	}
}
