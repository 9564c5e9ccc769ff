package de.bririvan.hsc_gateway.bo.hvs;

import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.smartutils.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.firebirdsql.jdbc.FBDriver;

public class HvsSqlExecutor {

    /**
     * Static synchronized, so all queries in the process run one at a time, each on its own
     * connection. Each row becomes a map keyed by column label. An empty result gives an empty
     * list.
     */
    public static synchronized List<Map<String, Object>> executeSql(ConfigMain config, String sql) throws Exception {

        List<Map<String, Object>> list = new ArrayList<>();

        try (Connection con = createDbConnection(config);
                PreparedStatement prepStatement = con.prepareStatement(sql);
                ResultSet rs = prepStatement.executeQuery()) {

            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            while (rs.next()) {

                Map<String, Object> result = new ConcurrentHashMap<>();

                for (int i = 1; i <= columns; i++) {
                    // The label is the alias, or the name when there is none. If two columns share
                    // a label, the later one overwrites the earlier in the row map.
                    String columnName = md.getColumnLabel(i);
                    Object columnValue = rs.getObject(i);
                    // ConcurrentHashMap does not accept null values, so SQL NULLs are skipped
                    if (columnValue != null) {
                        result.put(columnName, columnValue);
                    }
                }
                list.add(result);
            }
        }

        return list;

    }

    /**
     * Makes a fresh driver and connection on every call. Closing happens in the caller's
     * try-with-resources.
     */
    private static synchronized Connection createDbConnection(ConfigMain config) throws Exception {

        FBDriver fb = new FBDriver();

        Properties p = new Properties();
        config.saveDbToProperties(p);

        Properties info = new Properties();
        // Copies every "hvs32database.*" property with the prefix stripped, e.g.
        // "hvs32database.user" becomes "user".
        ConfigManager.copyProperties(p, "hvs32database.", info, "");
        // Set after the copy, so it replaces any copied "password" value.
        info.setProperty("password", config.getHvs32databasePwd());

        // Host "db", port 3050 and file "data/x.fdb" give "jdbc:firebirdsql:db/3050:<absolute path
        // of data/x.fdb>?lc_ctype=ISO8859_1". A relative file path resolves against the working
        // directory.
        String jdbcUrl = String.format("jdbc:firebirdsql:%s/%s:%s?lc_ctype=ISO8859_1",
                config.getHvs32databaseHost(),
                config.getHvs32databasePort(),
                new File(config.getHvs32databaseFile()).getCanonicalFile());

        // These two keys arrive through the prefix copy but are not sent as connection properties.
        // The host is already in the URL.
        info.remove("password_enc");
        info.remove("host");

        Connection con = fb.connect(jdbcUrl, info);

        con.setAutoCommit(false);

        return con;
    }

}
