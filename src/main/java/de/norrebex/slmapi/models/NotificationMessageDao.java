/*
 * Maps NotificationMessage objects to rows of the NOTIFICATION_MESSAGE table and back for
 * greenDAO, with one column order shared by Properties, createTable, bindValues and readEntity.
 * Every column except _id may be NULL, and none is UNIQUE, so each insert of an object without an
 * id adds a new row, even when the text and sender are the same. The USERNAME column holds the
 * bare name; the ": " suffix that getUsername adds is never written to it.
 */
package de.norrebex.slmapi.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

// Written by hand in the form of greenDAO 3.2.2 generated code: keep it in step with the entity.
/** 
 * DAO for table "NOTIFICATION_MESSAGE".
*/
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    /**
     * greenDAO finds this field and the Properties class by reflection, so their names must stay
     * as they are.
     */
    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    /**
     * Properties of entity NotificationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column position, and its bind index is the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property RUserID = new Property(3, String.class, "rUserID", false, "R_USER_ID");
    }


    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With an empty constraint the CREATE TABLE fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE\" TEXT," + // 1: message
                "\"USERNAME\" TEXT," + // 2: username
                "\"R_USER_ID\" TEXT);"); // 3: rUserID
    }

    /**
     * clearBindings resets every parameter to NULL, so a null field, which is skipped below, is
     * stored as NULL.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, NotificationMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
 
        // Uses getPlainUsername and not getUsername, because getUsername appends ": ". Storing
        // that would grow the name on every round trip: "Anna" would be saved as "Anna: ", read
        // back into username, and saved next time as "Anna: : ".
        String username = entity.getPlainUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
 
        String rUserID = entity.getRUserID();
        if (rUserID != null) {
            stmt.bindString(4, rUserID);
        }
    }

    /**
     * Binds exactly as the overload above, but for a plain SQLiteStatement; the two must stay
     * alike.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
 
        String username = entity.getPlainUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
 
        String rUserID = entity.getRUserID();
        if (rUserID != null) {
            stmt.bindString(4, rUserID);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * All four columns may be NULL, so each one goes through isNull.
     */
    @Override
    public NotificationMessage readEntity(Cursor cursor, int offset) {
        NotificationMessage entity = new NotificationMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // message
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // username
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // rUserID
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // setUsername gets the bare stored name, which matches what bindValues wrote.
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRUserID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /**
     * Because _id is INTEGER PRIMARY KEY, the rowid of the new row is its _id; copying it in marks
     * the object as stored.
     */
    @Override
    protected final Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NotificationMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * save() inserts when the id is null and updates the row otherwise.
     */
    @Override
    public boolean hasKey(NotificationMessage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
