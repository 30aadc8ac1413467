/*
 * Maps User objects to rows of the USER table and back for greenDAO's AbstractDao, which calls
 * these methods when it inserts, updates, loads or refreshes entities. The column order is the
 * contract all parts share: the Properties positions, the column list in createTable, the 1-based
 * bind indexes (position plus one) and the cursor offsets in readEntity must agree, so a new field
 * needs a change in each. Nullable strings, the id and the dates are bound only when present, the
 * five flags always as 0 or 1, and dates as epoch milliseconds. The long _id is the key, copied
 * into the entity after an insert.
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
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * greenDAO's DaoConfig reads this field by reflection to name the table in its statements, so
     * it must match the name in createTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position, shared by createTable's column order, the
         * bind index in bindValues (position plus one) and the cursor offset in readEntity. The
         * true flag marks the primary key, stored in SQLite's "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * objectId maps to OBJECT_ID, the UNIQUE column, so a query on it finds at most one row.
         */
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Display_name = new Property(2, String.class, "display_name", false, "DISPLAY_NAME");
        public final static Property Email_address = new Property(3, String.class, "email_address", false, "EMAIL_ADDRESS");
        public final static Property Provider = new Property(4, String.class, "provider", false, "PROVIDER");
        public final static Property Phone_number = new Property(5, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Api_version = new Property(6, String.class, "api_version", false, "API_VERSION");
        public final static Property Preferred_language = new Property(7, String.class, "preferred_language", false, "PREFERRED_LANGUAGE");
        /**
         * The five flags use primitive boolean, matching their NOT NULL INTEGER columns: they are
         * never null and are always bound.
         */
        public final static Property Verified = new Property(8, boolean.class, "verified", false, "VERIFIED");
        public final static Property Invalid = new Property(9, boolean.class, "invalid", false, "INVALID");
        public final static Property Social = new Property(10, boolean.class, "social", false, "SOCIAL");
        public final static Property Account_deleted = new Property(11, boolean.class, "account_deleted", false, "ACCOUNT_DELETED");
        public final static Property Secured_chat = new Property(12, boolean.class, "secured_chat", false, "SECURED_CHAT");
        /**
         * The three dates are java.util.Date objects kept in INTEGER columns as milliseconds since
         * the epoch.
         */
        public final static Property Updated_at = new Property(13, java.util.Date.class, "updated_at", false, "UPDATED_AT");
        public final static Property Created_at = new Property(14, java.util.Date.class, "created_at", false, "CREATED_AT");
        public final static Property Last_online = new Property(15, java.util.Date.class, "last_online", false, "LAST_ONLINE");
    }


    /**
     * The config carries the table name and properties gathered from this class, which the base
     * insert, load and query methods use.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table. OBJECT_ID (the server's _id) is UNIQUE, so that
     * insertOrReplace keeps one row per user even when the user comes with a null id.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on an existing table; without it, creating a
        // table that exists makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out a new, never reused rowid for each insert whose _id
        // is NULL. The trailing notes give each column's property position.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"DISPLAY_NAME\" TEXT," + // 2: display_name
                "\"EMAIL_ADDRESS\" TEXT," + // 3: email_address
                "\"PROVIDER\" TEXT," + // 4: provider
                "\"PHONE_NUMBER\" TEXT," + // 5: phone_number
                "\"API_VERSION\" TEXT," + // 6: api_version
                "\"PREFERRED_LANGUAGE\" TEXT," + // 7: preferred_language
                "\"VERIFIED\" INTEGER NOT NULL ," + // 8: verified
                "\"INVALID\" INTEGER NOT NULL ," + // 9: invalid
                "\"SOCIAL\" INTEGER NOT NULL ," + // 10: social
                "\"ACCOUNT_DELETED\" INTEGER NOT NULL ," + // 11: account_deleted
                "\"SECURED_CHAT\" INTEGER NOT NULL ," + // 12: secured_chat
                "\"UPDATED_AT\" INTEGER," + // 13: updated_at
                "\"CREATED_AT\" INTEGER," + // 14: created_at
                "\"LAST_ONLINE\" INTEGER);"); // 15: last_online
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // greenDAO reuses its statements from one entity to the next, and clearBindings resets
        // every parameter to NULL: a field skipped below as null is stored as NULL rather than
        // keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite assigns the next rowid, which updateKeyAfterInsert
        // then writes back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(3, display_name);
        }
 
        String email_address = entity.getEmail_address();
        if (email_address != null) {
            stmt.bindString(4, email_address);
        }
 
        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(5, provider);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(6, phone_number);
        }
 
        String api_version = entity.getApi_version();
        if (api_version != null) {
            stmt.bindString(7, api_version);
        }
 
        String preferred_language = entity.getPreferred_language();
        if (preferred_language != null) {
            stmt.bindString(8, preferred_language);
        }
        // Flags are stored as 1 for true and 0 for false, and always bound, since their columns
        // are NOT NULL.
        stmt.bindLong(9, entity.getVerified() ? 1L: 0L);
        stmt.bindLong(10, entity.getInvalid() ? 1L: 0L);
        stmt.bindLong(11, entity.getSocial() ? 1L: 0L);
        stmt.bindLong(12, entity.getAccount_deleted() ? 1L: 0L);
        stmt.bindLong(13, entity.getSecured_chat() ? 1L: 0L);
 
        // getTime() gives epoch milliseconds; readEntity turns them back with new Date(long), so
        // the value comes back to the millisecond.
        java.util.Date updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindLong(14, updated_at.getTime());
        }
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindLong(15, created_at.getTime());
        }
 
        java.util.Date last_online = entity.getLast_online();
        if (last_online != null) {
            stmt.bindLong(16, last_online.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        // Same bindings as the DatabaseStatement version, on Android's SQLiteStatement;
        // AbstractDao picks this one when it works on the platform SQLite database directly, so
        // every change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(3, display_name);
        }
 
        String email_address = entity.getEmail_address();
        if (email_address != null) {
            stmt.bindString(4, email_address);
        }
 
        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(5, provider);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(6, phone_number);
        }
 
        String api_version = entity.getApi_version();
        if (api_version != null) {
            stmt.bindString(7, api_version);
        }
 
        String preferred_language = entity.getPreferred_language();
        if (preferred_language != null) {
            stmt.bindString(8, preferred_language);
        }
        stmt.bindLong(9, entity.getVerified() ? 1L: 0L);
        stmt.bindLong(10, entity.getInvalid() ? 1L: 0L);
        stmt.bindLong(11, entity.getSocial() ? 1L: 0L);
        stmt.bindLong(12, entity.getAccount_deleted() ? 1L: 0L);
        stmt.bindLong(13, entity.getSecured_chat() ? 1L: 0L);
 
        java.util.Date updated_at = entity.getUpdated_at();
        if (updated_at != null) {
            stmt.bindLong(14, updated_at.getTime());
        }
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindLong(15, created_at.getTime());
        }
 
        java.util.Date last_online = entity.getLast_online();
        if (last_online != null) {
            stmt.bindLong(16, last_online.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; NULL there gives a null key. offset is
        // where the USER columns begin in the cursor: 0 for a plain query, later when other
        // columns come first, so with offset 4 the id is read from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Builds a new User through the constructor that takes all 16 fields in property order.
        // Nullable columns are checked with isNull first, because getLong on a NULL column doesn't
        // give null; with offset 0, last_online comes from column 15.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // display_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // email_address
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // provider
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // phone_number
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // api_version
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // preferred_language
            cursor.getShort(offset + 8) != 0, // verified
            cursor.getShort(offset + 9) != 0, // invalid
            cursor.getShort(offset + 10) != 0, // social
            cursor.getShort(offset + 11) != 0, // account_deleted
            cursor.getShort(offset + 12) != 0, // secured_chat
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // updated_at
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // created_at
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)) // last_online
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing User in place from the same columns as the other readEntity;
        // AbstractDao uses this when it refreshes an entity it already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplay_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmail_address(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProvider(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhone_number(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setApi_version(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPreferred_language(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Any nonzero stored value reads as true, so the 1 and 0 written by bindValues come back
        // as true and false.
        entity.setVerified(cursor.getShort(offset + 8) != 0);
        entity.setInvalid(cursor.getShort(offset + 9) != 0);
        entity.setSocial(cursor.getShort(offset + 10) != 0);
        entity.setAccount_deleted(cursor.getShort(offset + 11) != 0);
        entity.setSecured_chat(cursor.getShort(offset + 12) != 0);
        entity.setUpdated_at(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setCreated_at(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setLast_online(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // rowId is what SQLite returned for the insert; for an INTEGER PRIMARY KEY it equals _id.
        // Example: inserting a User with a null id when the largest id ever used is 7 sets its id
        // to 8.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(User entity) {
        // An entity without an id counts as not yet stored. The entity must not be null here, as
        // getId() is called on it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
