// Stand-in for the SQLiteStudio remote debugging library's client connection: holds the client's socket until the
// client or the server closes it.
package pl.com.salsoft.sqlitestudioremote.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

public class ClientConnection implements Runnable {

    /** The client's socket. */
    public final Socket socket;
    /** True while the connection runs. */
    public boolean running = true;
    private final List<ClientConnection> connections;

    public ClientConnection(Socket socket, List<ClientConnection> connections) {
        this.socket = socket;
        this.connections = connections;
    }

    @Override
    public void run() {
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[1024];
            while (running && in.read(buffer) >= 0) {
                // No remote commands are served
            }
        } catch (IOException ignored) {
        } finally {
            connections.remove(this);
        }
    }
}
