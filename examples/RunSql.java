import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL statements on a workbook through the driver, as any JDBC caller would:
 * java -cp "target/classes:target/lib/*" examples/RunSql.java URL SQL [SQL...]
 * prints each statement's result set (the column labels, then one line a row) or its update count.
 */
public class RunSql {

    /**
     * Needs the URL and at least one statement. Exit status 2 marks a usage error.
     */
    public static void main(String[] args) throws SQLException {
        if (args.length < 2) {
            System.err.println("usage: RunSql URL SQL [SQL...]");
            System.exit(2);
        }
        try (Connection connection = DriverManager.getConnection(args[0])) {
            for (int i = 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                // A fresh statement is made for each SQL and closed with its result set before the
                // next SQL runs.
                try (Statement statement = connection.createStatement()) {
                    if (statement.execute(args[i])) {
                        print(statement.getResultSet());
                    } else {
                        System.out.println(statement.getUpdateCount() + " row(s)");
                    }
                }
            }
        }
    }

    private static void print(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            line.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
        }
        System.out.println(line);
        while (rs.next()) {
            line.setLength(0);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // getString gives null for an SQL NULL, and append writes that as the text null.
                line.append(i > 1 ? " | " : "").append(rs.getString(i));
            }
            System.out.println(line);
        }
    }
}
