/*
 * Reads framed packets on its own thread from a gzip stream over the owner's connection and passes
 * each parsed packet to owner.handlePacket. A frame is an ignored prefix, a colon, a decimal byte
 * count, a colon, then that many payload bytes. The loop runs while owner.running is true; any
 * exception, including end of stream, closes the owner's streams, marks it failed, asks it to
 * reconnect and ends the thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

public final class NetworkReader implements Runnable {
    private NetworkController owner;

    private InputStream stream;

    private StringBuffer messageBuffer;

    private GzipInputStream reader;

    private CountingInputStream source;

    public NetworkReader(NetworkController owner) {
        this.owner = owner;
        InputConnection conn = owner.inputConnection;
        try {
            stream = conn.openInputStream();

            source = new CountingInputStream(stream);
            reader = new GzipInputStream(source);
        } catch (IOException e) {
        }

        messageBuffer = new StringBuffer();
    }

    public final void start() {
        Thread t = new Thread(this);
        t.start();
    }

    // reads packets of the form "<prefix>:<size>:<data>"
    public final void run() {
        // state 0 skips the prefix, 1 reads size digits, 2 collects payload; colons inside the
        // payload are kept. Example: x:3:abc dispatches abc after its third byte.
        int state = 0;
        int expectedResponseSize = 0;
        while (owner.running) {
            try {
                int current;
                if ((current = reader.read()) == -1)
                    throw new Exception(
                            "Connection has been closed by the server.");

                if (state < 2 && current == ':') {
                    state++;
                    continue;
                }

                switch (state) {
                    // expected response size
                    case 1: {
                        // Rejects non-digits and sizes that would overflow before multiplying:
                        // with digit 7 the largest allowed current size is (2147483647 - 7) / 10 =
                        // 214748364.
                        if (current < '0' || current > '9'
                                || expectedResponseSize > (Integer.MAX_VALUE - (current - '0')) / 10)
                            throw new Exception("Invalid packet size.");
                        expectedResponseSize = expectedResponseSize * 10
                                + (current - '0');
                        break;
                    }

                    // data itself
                    case 2: {
                        messageBuffer.append((char) current);
                        break;
                    }
                }

                // if all bytes have been read, decode it and reset
                if (state >= 2) {
                    if (messageBuffer.length() >= expectedResponseSize) {
                        System.out.println("GOT: "
                                + messageBuffer.toString());

                        // the buffer holds a byte a char: the packet's UTF-8
                        final PropertyStore newObj = MessageParser.parse(new String(
                                messageBuffer.toString().getBytes("ISO-8859-1"), "UTF-8"));

                        owner.handlePacket(newObj);

                        try {
                            messageBuffer.setLength(0);
                        } catch (Exception e) {
                        }
                        // Reset so the next byte starts a new frame prefix.
                        state = 0;
                        expectedResponseSize = 0;

                        Thread.yield();
                    }
                }
            } catch (final Exception e) {
                System.out.println("We have an exception in NetworkInput !!!");
                System.out.println("Exception: " + e.toString());
                // Keeps the first recorded error instead of overwriting it.
                if (AppController.getInstance().connectingMessage.length() == 0)
                    AppController.getInstance().connectingMessage = ("At input: " + e
                            .toString());
                e.printStackTrace();
                owner.closeStreams();
                owner.setFailed(true);
                owner.reconnect();

                break;
            }
        }

        System.out.println("Network input terminating.");
    }

    public final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e2) {
            }
        }
        stream = null;
    }
}
