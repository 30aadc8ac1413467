package de.norsavex.sl.databases;

/**
 * Names for the notification cache. SQL_CREATE_TABLE and SQL_DROP_TABLE are both built from these
 * constants, so renaming a table or column changes both statements.
 */
public interface NotificationNewMessagesDBKeys {
    String DATABASE_NAME = "database_notification_new_messages_cache.db";
    int DATABASE_VERSION = 1;

    // The tables in the cache.
    String TABLENAME = "table_NOTIFICATION_NEW_MESSAGES";

    // The columns in the tables of the cache.
    String COLUMN_ID = "_ID";
    String COLUMN_MESSAGE = "col_MESSAGE";
    String COLUMN_USERNAME = "col_USERNAME";
    String COLUMN_RUSERID = "col_RUSERID";

    /*
     * Constants for handling SQLite queries
     */
    // The SQL commands to create the tables in our cache.
    String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_MESSAGE + " TEXT, "
                    + COLUMN_USERNAME + " TEXT, "
                    + COLUMN_RUSERID + " TEXT " +
                    ")";

    // The SQL command to DROP the tables in our cache in an upgrade.
    String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLENAME;
}
