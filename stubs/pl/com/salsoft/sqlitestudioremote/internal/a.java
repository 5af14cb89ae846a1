// Stand-in for the SQLiteStudio remote debugging library's client connection: holds the client's socket until the
// client or the server closes it.
package pl.com.salsoft.sqlitestudioremote.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

public class a implements Runnable {

    /** The client's socket. */
    public final Socket B;
    /** True while the connection runs. */
    public boolean D = true;
    private final List<a> connections;

    public a(Socket socket, List<a> connections) {
        this.B = socket;
        this.connections = connections;
    }

    @Override
    public void run() {
        try (InputStream in = B.getInputStream()) {
            byte[] buffer = new byte[1024];
            while (D && in.read(buffer) >= 0) {
                // No remote commands are served
            }
        } catch (IOException ignored) {
        } finally {
            connections.remove(this);
        }
    }
}
