/*
 * Stand-in for the school's SQL Server (instance SQLEXPRESS, database myschool, login sa), which
 * can't run on these machines. It answers the SQL Browser on UDP 1434 with its TCP port, speaks the
 * part of TDS that jTDS 1.3.1 uses (TdsSession) and hands every statement to an embedded H2
 * database in MSSQLServer mode, which does the real work. At start it runs the schema
 * (src/main/sql/myschool.sql), then any data files it is given.
 *
 * Run: SqlServerStandIn <sa password> [data.sql ...]
 */
package standin;

import org.h2.tools.RunScript;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

public class SqlServerStandIn implements Closeable {
    static final String SCHEMA = "src/main/sql/myschool.sql";
    static final String INSTANCE = "SQLEXPRESS";
    static final String DATABASE = "myschool";
    static final int BROWSER_PORT = 1434;
    private static final String H2_URL = "jdbc:h2:mem:" + DATABASE + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=YEAR;DB_CLOSE_DELAY=-1";

    final String saPassword;
    private final ServerSocket server;
    private final DatagramSocket browser;

    public SqlServerStandIn(String saPassword, String... dataFiles) throws IOException, SQLException {
        this.saPassword = saPassword;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(0, 50, loopback);
        browser = new DatagramSocket(BROWSER_PORT, loopback);
        try (Connection connection = database()) {
            runScript(connection, SCHEMA);
            for (String file : dataFiles) {
                runScript(connection, file);
            }
        }
        start("browser", this::answerBrowser);
        start("accept", this::acceptSessions);
    }

    /** A new connection to the database behind the stand-in. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection(H2_URL);
    }

    private static void runScript(Connection connection, String file) throws IOException, SQLException {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        }
    }

    private static void start(String name, Runnable loop) {
        Thread thread = new Thread(loop, "sqlserver-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Every request gets the instance list: just SQLEXPRESS with its TCP port. */
    private void answerBrowser() {
        byte[] buffer = new byte[4096];
        while (!browser.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                browser.receive(request);
                byte[] text = ("ServerName;" + InetAddress.getLocalHost().getHostName() + ";InstanceName;" + INSTANCE
                        + ";IsClustered;No;Version;10.50.1600.1;tcp;" + server.getLocalPort() + ";;")
                        .getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[text.length + 3];
                reply[0] = 0x05;
                reply[1] = (byte) text.length;
                reply[2] = (byte) (text.length >> 8);
                System.arraycopy(text, 0, reply, 3, text.length);
                browser.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!browser.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void acceptSessions() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                start("session", new TdsSession(this, socket));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        browser.close();
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SqlServerStandIn <sa password> [data.sql ...]");
            System.exit(2);
        }
        SqlServerStandIn standIn = new SqlServerStandIn(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("SQL Server stand-in: instance " + INSTANCE + " on 127.0.0.1 (browser UDP " + BROWSER_PORT
                + ", TDS on TCP " + standIn.server.getLocalPort() + "), database " + DATABASE);
        Thread.currentThread().join();
    }
}
