// Stand-in for the SQLiteStudio remote debugging library (not on Maven Central): its singleton, holding the
// server, its thread and its settings as the app reads them.
package pl.com.salsoft.sqlitestudioremote;

import pl.com.salsoft.sqlitestudioremote.internal.e;

public class a {

    public static a g;

    /** The server. */
    public e a;
    /** The server's thread. */
    public Thread b;
    /** True while the server is started. */
    public boolean c;
    /** The port the server listens on. */
    public int d = 12121;
    /** The password a client must give; none. */
    public String e;
    /** The address the server listens on: this device only. */
    public String f = "127.0.0.1";
}
