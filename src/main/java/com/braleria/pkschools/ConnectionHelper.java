package com.braleria.pkschools;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the school's database as every screen does: jTDS to the SQLEXPRESS instance on serverip,
 * database myschool, login sa. A failure reaches the caller as its exception.
 */
final class ConnectionHelper {
    private ConnectionHelper() {
    }

    static Connection open(String serverip, String password) throws Exception {
        // The screens call this on the UI thread too; permitAll lets the blocking connect run there.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        return DriverManager.getConnection("jdbc:jtds:sqlserver://" + serverip + ";instance=SQLEXPRESS;databaseName=myschool;user=sa;password=" + password + ";loginTimeout=130;socketTimeout=100000;");
    }

    /**
     * Closes a screen's connection, if it has one, as the screen goes away; a failure is only
     * logged.
     */
    static void close(Connection connection) {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            Log.e("ERROR", "SQL Exception: " + e.getMessage());
        }
    }
}
