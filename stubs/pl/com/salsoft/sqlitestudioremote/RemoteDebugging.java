// Stand-in for the SQLiteStudio remote debugging library (not on Maven Central): its singleton, holding the
// server, its thread and its settings as the app reads them.
package pl.com.salsoft.sqlitestudioremote;

import pl.com.salsoft.sqlitestudioremote.internal.RemoteServer;

public class RemoteDebugging {

    public static RemoteDebugging instance;

    /** The server. */
    public RemoteServer server;
    /** The server's thread. */
    public Thread serverThread;
    /** True while the server is started. */
    public boolean started;
    /** The port the server listens on. */
    public int port = 12121;
    /** The password a client must give; none. */
    public String password;
    /** The address the server listens on: this device only. */
    public String address = "127.0.0.1";
}
