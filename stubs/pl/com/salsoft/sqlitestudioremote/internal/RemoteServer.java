// Stand-in for the SQLiteStudio remote debugging library's server: accepts clients on its port until it is
// closed, each served by a connection on the server's executor.
package pl.com.salsoft.sqlitestudioremote.internal;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteServer implements Runnable {

    public final Context context;
    /** Closed to stop the server. */
    public Closeable serverSocket;
    /** Port. */
    public int port;
    /** True until the server is stopped, which may come before it runs. */
    public boolean running = true;
    /** Runs the connections. */
    public ExecutorService executor;
    /** The open connections. */
    public List<ClientConnection> connections;
    /** Database to offer; all when null. */
    public String database;
    /** Address. */
    public String address;
    /** Password. */
    public String password;

    public RemoteServer(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ServerSocket serverSocket;
        synchronized (this) {
            if (!running) {
                return;
            }
            try {
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
            } catch (IOException ex) {
                Log.e("SQLiteStudioRemote", "Failed to listen on " + address + ":" + port, ex);
                return;
            }
            this.serverSocket = serverSocket;
            executor = Executors.newCachedThreadPool();
            connections = new CopyOnWriteArrayList<>();
        }
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                ClientConnection connection = new ClientConnection(socket, connections);
                connections.add(connection);
                executor.execute(connection);
            } catch (IOException ex) {
                break;
            }
        }
    }
}
