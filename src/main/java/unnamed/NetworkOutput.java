package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.OutputConnection;

/**
 * Sends the outgoing packets of a connection over its output stream.
 */
public final class NetworkOutput implements Runnable {

	/** the current active connection with the server **/
    private NetworkController inet = null;
    private OutputStream out;

    public NetworkOutput(NetworkController inet) {
        this.inet = inet;

        OutputConnection o = inet.outputConnection;
        try {
            out = o.openOutputStream();
        } catch (IOException e) {
        }
    }

    /**
     * Spawns a new thread that flushes all the outgoing packets to the
     * server.
     */
    public final void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * The run method for constantly flushing out the messages that needs to be
     * transmitted to the server.
     */
    public final void run() {
        try {
            // The main loop flushing out all output packets
            while (inet.running) {
                // Get the next packet to be sent out
                PropertyStore packet = inet.nextPacket();
                if (packet == null) {
                    continue;
                }

                // No output stream available
                if (out == null) {
                    break;
                }

                // Encode the packet to a network transmittable form
                String p = MessageParser.serialize(packet);
                byte[] data = null;
                try {
                    data = p.getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    System.out.println("UTF-8 not recognised, using default");
                    data = p.getBytes();
                }

                // The data is prefixed with a colon separated length string
                // value before sending. Sample:
                // req:3:123
                int len = data.length;

                String packetType = packet.type;
                if (packetType.length() == 0) {
                    packetType = "req";
                }

                // Prefix the packet with the packetType:length:
                String header = packetType + ":" + len + ":";
                System.out.println("SENDING: " + header + p + "\n");
                try {
                    // Send out the prefix header first, then the data
                    out.write(header.getBytes());
                    out.write(data);
                    out.flush();
                    AppController.getInstance().addBytesSent(header.length() + data.length);
                } catch (Exception ex) {
                    System.out.println("We have an exception in NetworkOutput !!!");
                    System.out.println("Exception: " + ex.toString());
                    inet.closeStreams();
                    inet.setFailed(true);
                    if (AppController.getInstance().connectingMessage.length() == 0) {
                        AppController.getInstance().connectingMessage = "At output: " + ex.toString();
                    }

                    inet.reconnect();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("Network output terminating.");
    }

    /**
     * Closes the current output stream
     */
    public final void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }
        out = null;
    }
}
