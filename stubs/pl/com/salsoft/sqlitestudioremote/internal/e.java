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

public class e implements Runnable {

    public final Context A;
    /** Closed to stop the server. */
    public Closeable B;
    /** Port. */
    public int C;
    /** True while the server runs. */
    public boolean D;
    /** Runs the connections. */
    public ExecutorService E;
    /** The open connections. */
    public List<a> G;
    /** Database to offer; all when null. */
    public String I;
    /** Address. */
    public String J;
    /** Password. */
    public String K;

    public e(Context context) {
        this.A = context;
    }

    @Override
    public void run() {
        ServerSocket serverSocket;
        synchronized (this) {
            try {
                serverSocket = new ServerSocket(C, 50, InetAddress.getByName(J));
            } catch (IOException ex) {
                Log.e("SQLiteStudioRemote", "Failed to listen on " + J + ":" + C, ex);
                return;
            }
            B = serverSocket;
            D = true;
            E = Executors.newCachedThreadPool();
            G = new CopyOnWriteArrayList<>();
        }
        while (D) {
            try {
                Socket socket = serverSocket.accept();
                a connection = new a(socket, G);
                G.add(connection);
                E.execute(connection);
            } catch (IOException ex) {
                break;
            }
        }
    }
}
