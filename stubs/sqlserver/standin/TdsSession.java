/*
 * One client connection to the SQL Server stand-in (see SqlServerStandIn): the part of TDS 7.1
 * that jTDS 1.3.1 sends (LOGIN7, SQL batches, sp_prepare / sp_execute / sp_executesql RPCs,
 * attention), each statement run on the stand-in's H2 database and its results, row counts and
 * errors written back as TDS tokens.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one client socket: each pass of run reads a whole TDS message with read, passes it by
 * packet type to login, batch or rpc, which append tokens to the shared reply buffer through the
 * u8, u16 and i32 helpers, and send then writes out that buffer as one reply. Login has to come
 * first, since batch and rpc use the H2 connection it opens. Unlike SQL Server, it runs only the
 * three RPC procedures that procedureId names, and any other procedure gets error 2812.
 */
class TdsSession implements Runnable {
    private static final int LOGIN7 = 0x10, SQL_BATCH = 0x01, RPC = 0x03, ATTENTION = 0x06, REPLY = 0x04;
    private static final int SP_EXECUTESQL = 10, SP_PREPARE = 11, SP_EXECUTE = 12;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTENTION = 0x20;
    private static final int CMD_SELECT = 0xC1;
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Charset UCS2 = StandardCharsets.UTF_16LE;
    private static final Charset LATIN = Charset.forName("windows-1252");
    private static final LocalDate DAY_ZERO = LocalDate.of(1900, 1, 1);

    private final SqlServerStandIn standIn;
    private final Socket socket;
    private final Map<Integer, PreparedStatement> prepared = new HashMap<>();
    private Connection database;
    private DataInputStream in;
    private OutputStream out;
    private ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private int packetId;

    TdsSession(SqlServerStandIn standIn, Socket socket) {
        this.standIn = standIn;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            int[] type = new int[1];
            for (byte[] message = read(type); message != null; message = read(type)) {
                ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
                if (type[0] == LOGIN7) {
                    if (!login(message)) {
                        send();
                        return;
                    }
                } else if (type[0] == SQL_BATCH) {
                    batch(new String(message, UCS2));
                } else if (type[0] == RPC) {
                    rpc(b);
                } else if (type[0] == ATTENTION) {
                    done(0xFD, DONE_ATTENTION, 0, 0);
                }
                send();
            }
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (database != null) {
                    database.close();
                }
            } catch (SQLException ignored) {
                // the session is over either way
            }
        }
    }

    /** Reads one client message, joining its packets; null at the end of the stream. */
    private byte[] read(int[] type) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            type[0] = header[0] & 0xFF;
            byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(body);
            message.write(body);
        } while ((header[1] & 0x01) == 0);
        return message.toByteArray();
    }

    /** Sends the reply built so far as packets of type 4, the last one marked. */
    private void send() throws IOException {
        byte[] data = reply.toByteArray();
        reply = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int size = Math.min(4088, data.length - offset);
            boolean last = offset + size == data.length;
            int length = size + 8;
            out.write(new byte[]{REPLY, (byte) (last ? 1 : 0), (byte) (length >> 8), (byte) length, 0, 0, (byte) ++packetId, 0});
            out.write(data, offset, size);
            offset += size;
        } while (offset < data.length);
        out.flush();
    }

    private boolean login(byte[] message) throws SQLException {
        String user = loginString(message, 40);
        byte[] password = new byte[(message[46] & 0xFF | (message[47] & 0xFF) << 8) * 2];
        int passwordAt = message[44] & 0xFF | (message[45] & 0xFF) << 8;
        for (int i = 0; i < password.length; i++) {
            int x = (message[passwordAt + i] & 0xFF) ^ 0xA5;
            password[i] = (byte) ((x << 4) | (x >> 4));
        }
        String databaseName = loginString(message, 68);
        if (!user.equalsIgnoreCase("sa") || !new String(password, UCS2).equals(standIn.saPassword)) {
            error(18456, 14, "Login failed for user '" + user + "'.");
            done(0xFD, DONE_ERROR, 0, 0);
            return false;
        }
        if (!databaseName.isEmpty() && !databaseName.equalsIgnoreCase(SqlServerStandIn.DATABASE)) {
            error(4060, 11, "Cannot open database \"" + databaseName + "\" requested by the login. The login failed.");
            done(0xFD, DONE_ERROR, 0, 0);
            return false;
        }
        database = standIn.database();
        String name = SqlServerStandIn.DATABASE;
        u8(0xE3);
        u16(3 + 2 * name.length() * 2);
        u8(1);
        bVarchar(name);
        bVarchar(name);
        u8(0xE3);
        u16(8);
        u8(7);
        u8(5);
        reply.writeBytes(COLLATION);
        u8(0);
        String program = "Microsoft SQL Server";
        u8(0xAD);
        u16(10 + 2 * program.length());
        u8(1);
        reply.writeBytes(new byte[]{0x71, 0x00, 0x00, 0x01});
        bVarchar(program);
        reply.writeBytes(new byte[]{10, 50, 6, 64});
        done(0xFD, 0, 0, 0);
        return true;
    }

    /** A LOGIN7 string: its offset and length in characters stand at the given place. */
    private static String loginString(byte[] message, int at) {
        int offset = message[at] & 0xFF | (message[at + 1] & 0xFF) << 8;
        int length = message[at + 2] & 0xFF | (message[at + 3] & 0xFF) << 8;
        return new String(message, offset, length * 2, UCS2);
    }

    private void batch(String sql) {
        // Unlike SQL Server, which runs the whole batch and reports its own precision, this
        // answers any batch that mentions @@MAX_PRECISION with a fixed one-row result of 38 and
        // runs none of its statements.
        if (sql.contains("@@MAX_PRECISION")) {
            // jTDS's first batch after login: the precision, then session SETs that need no answer.
            u8(0x81);
            u16(1);
            u16(0);
            u16(0);
            u8(0x26);
            u8(1);
            bVarchar("");
            u8(0xD1);
            u8(1);
            u8(38);
            done(0xFD, DONE_COUNT, CMD_SELECT, 1);
            return;
        }
        try (Statement statement = database.createStatement()) {
            results(statement, statement.execute(sql), 0xFD);
        } catch (SQLException e) {
            error(e);
            done(0xFD, DONE_ERROR, 0, 0);
        }
    }

    private void rpc(ByteBuffer b) {
        int nameLength = b.getShort() & 0xFFFF;
        int procedure = nameLength == 0xFFFF ? b.getShort() & 0xFFFF : procedureId(text(b, nameLength * 2, UCS2));
        b.getShort();
        List<Object> parameters = new ArrayList<>();
        while (b.hasRemaining()) {
            int parameterNameLength = b.get() & 0xFF;
            b.position(b.position() + 2 * parameterNameLength + 1);
            parameters.add(value(b));
        }
        try {
            if (procedure == SP_PREPARE) {
                int handle = prepared.size() + 1;
                prepared.put(handle, prepare((String) parameters.get(2)));
                returnStatus();
                u8(0xAC);
                u16(0);
                bVarchar("");
                u8(1);
                u16(0);
                u16(0);
                u8(0x26);
                u8(4);
                u8(4);
                i32(handle);
            } else if (procedure == SP_EXECUTE) {
                PreparedStatement statement = prepared.get((Integer) parameters.get(0));
                if (statement == null) {
                    throw new SQLException("Could not find prepared statement with handle " + parameters.get(0) + ".", "S1000", 8179);
                }
                execute(statement, parameters.subList(1, parameters.size()));
            } else if (procedure == SP_EXECUTESQL) {
                try (PreparedStatement statement = prepare((String) parameters.get(0))) {
                    execute(statement, parameters.subList(2, parameters.size()));
                }
            } else {
                throw new SQLException("Could not find stored procedure " + procedure + ".", "S1000", 2812);
            }
            done(0xFE, 0, 0, 0);
        } catch (SQLException e) {
            error(e);
            done(0xFE, DONE_ERROR, 0, 0);
        }
    }

    private static int procedureId(String name) {
        switch (name.toLowerCase()) {
            case "sp_executesql":
                return SP_EXECUTESQL;
            case "sp_prepare":
                return SP_PREPARE;
            case "sp_execute":
                return SP_EXECUTE;
            default:
                return -1;
        }
    }

    /** jTDS writes the parameters as @P0, @P1 ... in order; H2 takes them as ?. */
    private PreparedStatement prepare(String sql) throws SQLException {
        return database.prepareStatement(sql.replaceAll("@P\\d+", "?"));
    }

    private void execute(PreparedStatement statement, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        results(statement, statement.execute(), 0xFF);
        returnStatus();
    }

    private void returnStatus() {
        u8(0x79);
        i32(0);
    }

    /** Writes each result of the statement: its rows, or its update count. */
    private void results(Statement statement, boolean isResultSet, int doneToken) throws SQLException {
        while (true) {
            int status = doneToken == 0xFF ? DONE_COUNT | DONE_MORE : DONE_COUNT;
            if (isResultSet) {
                try (ResultSet rs = statement.getResultSet()) {
                    done(doneToken, status, CMD_SELECT, rows(rs));
                }
            } else if (statement.getUpdateCount() >= 0) {
                done(doneToken, status, 0, statement.getUpdateCount());
            } else {
                return;
            }
            isResultSet = statement.getMoreResults();
        }
    }

    /** COLMETADATA, then a ROW for each row; gives the row count. */
    private int rows(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        int[] types = new int[columns];
        u8(0x81);
        u16(columns);
        for (int c = 0; c < columns; c++) {
            types[c] = tdsType(meta.getColumnType(c + 1), meta.getPrecision(c + 1));
            u16(0);
            u16(0x0001);
            u8(types[c]);
            switch (types[c]) {
                case 0x26:
                    u8(meta.getColumnType(c + 1) == Types.BIGINT ? 8 : 4);
                    break;
                case 0x68:
                    u8(1);
                    break;
                case 0x6D:
                case 0x6F:
                    u8(8);
                    break;
                case 0xE7:
                    u16(8000);
                    reply.writeBytes(COLLATION);
                    break;
                default:
                    i32(0x7FFFFFFF);
                    if (types[c] == 0x63) {
                        reply.writeBytes(COLLATION);
                    }
                    u16(0);
            }
            bVarchar(meta.getColumnLabel(c + 1));
        }
        int count = 0;
        while (rs.next()) {
            count++;
            u8(0xD1);
            for (int c = 0; c < columns; c++) {
                Object value = rs.getObject(c + 1);
                if (value == null) {
                    if (types[c] == 0xE7) {
                        u16(0xFFFF);
                    } else {
                        u8(0);
                    }
                } else if (types[c] == 0x26) {
                    if (meta.getColumnType(c + 1) == Types.BIGINT) {
                        u8(8);
                        i64(rs.getLong(c + 1));
                    } else {
                        u8(4);
                        i32(rs.getInt(c + 1));
                    }
                } else if (types[c] == 0x68) {
                    u8(1);
                    u8(rs.getBoolean(c + 1) ? 1 : 0);
                } else if (types[c] == 0x6D) {
                    u8(8);
                    i64(Double.doubleToLongBits(rs.getDouble(c + 1)));
                } else if (types[c] == 0x6F) {
                    LocalDateTime time = rs.getTimestamp(c + 1).toLocalDateTime();
                    u8(8);
                    i32((int) ChronoUnit.DAYS.between(DAY_ZERO, time.toLocalDate()));
                    i32((int) ((time.toLocalTime().toNanoOfDay() / 1_000_000 * 3 + 5) / 10));
                } else {
                    byte[] data = types[c] == 0x22 ? rs.getBytes(c + 1) : rs.getString(c + 1).getBytes(UCS2);
                    if (types[c] != 0xE7) {
                        u8(16);
                        reply.writeBytes(new byte[24]);
                        i32(data.length);
                    } else {
                        u16(data.length);
                    }
                    reply.writeBytes(data);
                }
            }
        }
        return count;
    }

    /** INTN, BITN, FLTN, DATETIMN, IMAGE, NVARCHAR, or NTEXT for text longer than 4000. */
    private static int tdsType(int sqlType, int precision) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return 0x26;
            case Types.BIT:
            case Types.BOOLEAN:
                return 0x68;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            // DECIMAL and NUMERIC columns go out as 8-byte floats, so values beyond double
            // precision are rounded, whereas SQL Server sends them as exact decimal values.
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 0x6D;
            case Types.DATE:
            case Types.TIMESTAMP:
                return 0x6F;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return 0x22;
            default:
                return precision <= 4000 ? 0xE7 : 0x63;
        }
    }

    /** One RPC parameter value: TYPE_INFO, then the value as jTDS writes it for that type. */
    private static Object value(ByteBuffer b) {
        int type = b.get() & 0xFF;
        switch (type) {
            case 0x26: {
                b.get();
                int length = b.get() & 0xFF;
                return length == 0 ? null : length == 8 ? (Object) b.getLong() : length == 4 ? b.getInt()
                        : length == 2 ? b.getShort() : b.get();
            }
            case 0xE7:
            case 0xA7: {
                b.getShort();
                b.position(b.position() + COLLATION.length);
                int length = b.getShort() & 0xFFFF;
                return length == 0xFFFF ? null : text(b, length, type == 0xE7 ? UCS2 : LATIN);
            }
            case 0x63:
            case 0x23: {
                b.getInt();
                b.position(b.position() + COLLATION.length);
                int length = b.getInt();
                return length < 0 ? null : text(b, length, type == 0x63 ? UCS2 : LATIN);
            }
            case 0xA5: {
                b.getShort();
                int length = b.getShort() & 0xFFFF;
                return length == 0xFFFF ? null : bytes(b, length);
            }
            case 0x22: {
                b.getInt();
                int length = b.getInt();
                return length < 0 ? null : bytes(b, length);
            }
            // Parameters of any other type, such as datetime or float, throw
            // IllegalArgumentException, which run does not catch, so the session ends; SQL Server
            // accepts those types.
            default:
                throw new IllegalArgumentException("Parameter type 0x" + Integer.toHexString(type) + " is not supported");
        }
    }

    private static byte[] bytes(ByteBuffer b, int length) {
        byte[] data = new byte[length];
        b.get(data);
        return data;
    }

    private static String text(ByteBuffer b, int length, Charset charset) {
        return new String(bytes(b, length), charset);
    }

    /** SQL Server's numbers for the errors that H2 reports, so jTDS gives the usual SQLState. */
    private void error(SQLException e) {
        int number = e.getErrorCode();
        switch (number) {
            case 42102:
            case 42104:
                number = 208;
                break;
            case 42122:
                number = 207;
                break;
            case 42000:
            case 42001:
                number = 102;
                break;
            case 23502:
                number = 515;
                break;
            case 23505:
                number = 2627;
                break;
            default:
                // Unmapped H2 codes of 20000 and up become 50000, and the message text is always
                // H2's rather than SQL Server's own wording.
                if (number >= 20000) {
                    number = 50000;
                }
        }
        error(number, 16, e.getMessage());
    }

    private void error(int number, int severity, String message) {
        String server = SqlServerStandIn.INSTANCE;
        u8(0xAA);
        u16(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2);
        i32(number);
        u8(1);
        u8(severity);
        u16(message.length());
        reply.writeBytes(message.getBytes(UCS2));
        bVarchar(server);
        bVarchar("");
        u16(1);
    }

    private void done(int token, int status, int command, long count) {
        u8(token);
        u16(status);
        u16(command);
        i32((int) count);
    }

    private void bVarchar(String s) {
        u8(s.length());
        reply.writeBytes(s.getBytes(UCS2));
    }

    private void u8(int v) {
        reply.write(v);
    }

    private void u16(int v) {
        reply.write(v);
        reply.write(v >> 8);
    }

    private void i32(int v) {
        u16(v);
        u16(v >> 16);
    }

    private void i64(long v) {
        i32((int) v);
        i32((int) (v >> 32));
    }
}
