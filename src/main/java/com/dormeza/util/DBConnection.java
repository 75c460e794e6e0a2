/*
 * Opens a MySQL JDBC connection from environment settings with built-in fallbacks, writing each
 * stage to a log file in the working directory. Every successful connect then runs schema setup on
 * that connection. Setup creates three tables if absent and seeds one configuration row. It then
 * applies additive column migrations whose failures are ignored, and either seeds an administrator
 * account or rehashes its plaintext default password. `connect` returns null instead of throwing
 * on any failure, so callers must null-check the result. Setup swallows its own errors, so a
 * connection can come back even when setup stopped partway.
 */
package com.dormeza.util;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnection {

    public static Connection connect() {
        System.out.println("DEBUG: DBConnection.connect() called.");
        // Each write opens the file with `CREATE` and `APPEND`, so entries from every call and run
        // accumulate in one file.
        String logPath = System.getProperty("user.dir") + java.io.File.separator + "pnb_db_debug.log";
        
        try {
            java.nio.file.Files.write(
                java.nio.file.Path.of(logPath),
                (java.time.LocalDateTime.now() + " - connect() START\n").getBytes(),
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND
            );

            try {
                // A missing driver is rethrown and lands in the general catch below, which logs it
                // and returns null.
                Class.forName("com.mysql.cj.jdbc.Driver");
                System.out.println("DEBUG: Driver loaded.");
            } catch (ClassNotFoundException e) {
                System.err.println("DEBUG: Driver Class NOT FOUND: " + e.getMessage());
                throw e;
            }
            
            // Each value comes from the environment variable of the same name, falling back to the
            // literal when that variable is unset.
            String url = setting("DB_URL", "jdbc:mysql://db.example:3306/app_db?sslMode=VERIFY_IDENTITY&serverTimezone=UTC");
            String user = setting("DB_USER", "DB_USER");
            String password = setting("DB_PASSWORD", "DB_PASSWORD");

            java.nio.file.Files.write(
                java.nio.file.Path.of(logPath),
                (java.time.LocalDateTime.now() + " - Attempting connection to " + url + "\n").getBytes(),
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND
            );

            // The success line is written only after setup returns. Setup catches all of its own
            // exceptions, so a reachable server always reaches that line.
            Connection connection = DriverManager.getConnection(url, user, password);
            initializeDatabase(connection);

            java.nio.file.Files.write(
                java.nio.file.Path.of(logPath),
                (java.time.LocalDateTime.now() + " - Connection SUCCESS.\n").getBytes(),
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND
            );
            // The caller owns this connection and is responsible for closing it.
            return connection;
        } catch (java.sql.SQLException e) {
            // SQL failures log the message together with the SQLState and the vendor error code,
            // which help tell network, login and schema errors apart.
            String err = java.time.LocalDateTime.now() + " - SQL ERROR: " + e.getMessage() + " [State: " + e.getSQLState() + ", Code: " + e.getErrorCode() + "]\n";
            // The log write is itself guarded, so being unable to log cannot replace the null
            // return with an exception.
            try { java.nio.file.Files.write(java.nio.file.Path.of(logPath), err.getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch(Exception ex){}
            return null;
        } catch (Exception e) {
            // This also catches an `IOException` from any of the log writes above, so an
            // unwritable log file makes `connect` return null even when the database is reachable.
            String err = java.time.LocalDateTime.now() + " - GENERAL ERROR: " + e.getMessage() + "\n";
            try { java.nio.file.Files.write(java.nio.file.Path.of(logPath), err.getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch(Exception ex){}
            return null;
        }
    }
    
    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value != null ? value : fallback;
    }

    /**
     * One `Statement` is reused for every step. The outer catch means the first unguarded failure
     * skips all later steps.
     */
    private static void initializeDatabase(Connection conn) {
        try (java.sql.Statement stmt = conn.createStatement()) {
            // Users Table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS users (
                    id INT AUTO_INCREMENT PRIMARY KEY,
                    name VARCHAR(100),
                    email VARCHAR(100) UNIQUE NOT NULL,
                    password VARCHAR(255) NOT NULL,
                    phone VARCHAR(20),
                    kocode VARCHAR(50),
                    approved BOOLEAN DEFAULT FALSE,
                    is_admin BOOLEAN DEFAULT FALSE,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    approved_at TIMESTAMP NULL,
                    expiry_date DATE NOT NULL
                )
            """);
            
            // Complaints Table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS complaints (
                    id INT AUTO_INCREMENT PRIMARY KEY,
                    user_id INT,
                    name VARCHAR(100),
                    email VARCHAR(100),
                    title VARCHAR(255),
                    description TEXT,
                    status ENUM('Pending', 'Resolved') DEFAULT 'Pending',
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (user_id) REFERENCES users(id)
                )
            """);
            
            // Configuration Table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS configuration (
                    id INT PRIMARY KEY,
                    software_name VARCHAR(100),
                    developer_name VARCHAR(100),
                    server_status VARCHAR(50),
                    latest_version VARCHAR(20),
                    maintenance_mode BOOLEAN DEFAULT FALSE,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
                )
            """);
            
            // Insert default config if empty
            java.sql.ResultSet rsConfig = stmt.executeQuery("SELECT COUNT(*) FROM configuration WHERE id = 1");
            // `COUNT(*)` always yields one row. The row with id 1 is inserted only when it is
            // absent, so repeated connects never duplicate it.
            if (rsConfig.next() && rsConfig.getInt(1) == 0) {
                stmt.execute("INSERT INTO configuration (id, software_name, developer_name, server_status, latest_version, maintenance_mode) VALUES (1, 'CSP SUPPORT TOOLS', 'CSP SUPPORT CLUB', 'Running', '0.0.1-bugfix', FALSE)");
            }

            // Migrations for older schemas; failures (e.g. column already exists) are ignored
            try { stmt.execute("ALTER TABLE users ADD COLUMN name VARCHAR(100) AFTER id"); } catch (Exception e) {}
            // Each `ALTER` sits in its own try, so an already-existing column skips only that
            // step. Each `AFTER` clause relies on the column added just before it.
            try { stmt.execute("ALTER TABLE users ADD COLUMN phone VARCHAR(20) AFTER password"); } catch (Exception e) {}
            try { stmt.execute("ALTER TABLE users ADD COLUMN kocode VARCHAR(50) AFTER phone"); } catch (Exception e) {}
            try { stmt.execute("ALTER TABLE users ADD COLUMN approved BOOLEAN DEFAULT FALSE AFTER kocode"); } catch (Exception e) {}
            try { stmt.execute("ALTER TABLE users ADD COLUMN is_admin BOOLEAN DEFAULT FALSE AFTER approved"); } catch (Exception e) {}
            try { stmt.execute("ALTER TABLE users ADD COLUMN created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP AFTER is_admin"); } catch (Exception e) {}
            try { stmt.execute("ALTER TABLE users ADD COLUMN approved_at TIMESTAMP NULL AFTER created_at"); } catch (Exception e) {}
            // This fails if existing rows hold a null password; that failure is ignored and the
            // column stays as it was.
            try { stmt.execute("ALTER TABLE users MODIFY COLUMN password VARCHAR(255) NOT NULL"); } catch (Exception e) {}
            // Creating the index fails if it already exists or if duplicate emails are present;
            // either failure is ignored.
            try { stmt.execute("CREATE UNIQUE INDEX idx_email ON users(email)"); } catch (Exception e) {}
                
            java.sql.ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM users");
            // The administrator is seeded only when the `users` table has no rows at all. Any
            // existing user, admin or not, sends control to the migration branch instead.
            if (rs.next() && rs.getInt(1) == 0) {
                // Seed admin account using BCrypt
                String hashedPassword = org.mindrot.jbcrypt.BCrypt.hashpw(setting("ADMIN_PASSWORD", "admin123"), org.mindrot.jbcrypt.BCrypt.gensalt());
                // `expiry_date` is declared `NOT NULL` without a default, so every insert must
                // supply it.
                String sql = "INSERT INTO users (name, email, password, approved, is_admin, expiry_date) VALUES ('Administrator', 'admin@gmail.com', ?, TRUE, TRUE, '2030-12-31')";
                try (java.sql.PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, hashedPassword);
                    pstmt.executeUpdate();
                }
                System.out.println("DEBUG: Created default admin account (admin@gmail.com)");
            } else {
                // Ensure existing admin password is migrated to BCrypt if it was plaintext
                String checkSql = "SELECT password FROM users WHERE email = 'admin@gmail.com'";
                // Executing this query on the reused statement closes the earlier count result
                // set, as JDBC requires.
                try (java.sql.ResultSet rsAdmin = stmt.executeQuery(checkSql)) {
                    if (rsAdmin.next()) {
                        String currentPwd = rsAdmin.getString("password");
                        // Values beginning with `$2` are already BCrypt hashes and are skipped.
                        // Only the exact built-in default stored as plaintext is rehashed; any
                        // other plaintext value is left unchanged.
                        if (!currentPwd.startsWith("$2") && "admin123".equals(currentPwd)) {
                            String newHash = org.mindrot.jbcrypt.BCrypt.hashpw("admin123", org.mindrot.jbcrypt.BCrypt.gensalt());
                            String updateSql = "UPDATE users SET password = ? WHERE email = 'admin@gmail.com'";
                            try (java.sql.PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
                                pstmt.setString(1, newHash);
                                pstmt.executeUpdate();
                                System.out.println("DEBUG: Migrated legacy admin password to BCrypt.");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Setup errors go to standard error rather than the log file, and the connection is
            // still returned to `connect`.
            System.err.println("DB INIT ERROR: " + e.getMessage());
        }
    }
}
