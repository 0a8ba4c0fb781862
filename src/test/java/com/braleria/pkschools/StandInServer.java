package com.braleria.pkschools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.SqlServerStandIn;

/**
 * The SQL Server stand-in that the screens reach through jTDS in these tests (started once), with
 * plain JDBC to its database for seeding and checking.
 */
final class StandInServer {
    static final String PASSWORD = "Test-sa-1";
    private static SqlServerStandIn server;

    private StandInServer() {
    }

    private static synchronized Connection database() throws Exception {
        if (server == null) {
            server = new SqlServerStandIn(PASSWORD);
        }
        return server.database();
    }

    /** An intent for a screen with the connection extras that the menu hands on. */
    static Intent intent(Class<?> screen, String password) throws Exception {
        database().close();
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("serverip", "127.0.0.1")
                .putExtra("password", password);
    }

    static int update(String sql, Object... values) throws Exception {
        try (Connection connection = database(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }

    /** The rows of a query, each column as its string. */
    static List<List<String>> rows(String sql, Object... values) throws Exception {
        try (Connection connection = database(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            List<List<String>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.add(rs.getString(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
