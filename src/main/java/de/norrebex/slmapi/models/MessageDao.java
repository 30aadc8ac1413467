/*
 * Maps Message objects to rows of the MESSAGE table and back for greenDAO. Each field has one
 * ordinal in Properties, and that ordinal is its place everywhere else: its column position in
 * createTable, bind index minus one in both bindValues methods, and cursor column minus offset in
 * both readEntity methods. A column added, removed or moved has to change in all of these at once.
 * After an insert, greenDAO hands the new row id to updateKeyAfterInsert, which writes it into the
 * entity. From then on, hasKey and getKey tell greenDAO that the object is stored and under which
 * key.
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
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * greenDAO reads this field, and the nested Properties class, by reflection when it builds the
     * DaoConfig, so both must keep these exact names.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, marked by true in the fourth argument; a null Long here
         * means the message has not been stored yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SQLite allows any number of NULLs in a UNIQUE column, so messages without an objectId
         * never replace each other.
         */
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Language = new Property(3, String.class, "language", false, "LANGUAGE");
        public final static Property Translated_content = new Property(4, String.class, "translated_content", false, "TRANSLATED_CONTENT");
        public final static Property ImageEncryption = new Property(5, String.class, "imageEncryption", false, "IMAGE_ENCRYPTION");
        public final static Property LocalPath = new Property(6, String.class, "localPath", false, "LOCAL_PATH");
        /**
         * Fields of primitive type, the ints and booleans, belong to NOT NULL columns; they are
         * always bound and are read back without a null check.
         */
        public final static Property Sent_state = new Property(7, int.class, "sent_state", false, "SENT_STATE");
        /**
         * Dates are held as epoch milliseconds in INTEGER columns, so a Date 1500 ms after the
         * epoch is stored as 1500.
         */
        public final static Property Created_at = new Property(8, java.util.Date.class, "created_at", false, "CREATED_AT");
        public final static Property Sent_at = new Property(9, java.util.Date.class, "sent_at", false, "SENT_AT");
        public final static Property Encrypted = new Property(10, boolean.class, "encrypted", false, "ENCRYPTED");
        public final static Property Read = new Property(11, boolean.class, "read", false, "READ");
        public final static Property Hidden = new Property(12, boolean.class, "hidden", false, "HIDDEN");
        public final static Property Type = new Property(13, int.class, "type", false, "TYPE");
        /**
         * Both user ids are NOT NULL columns and are bound without a null check, so a Message must
         * carry both before it is stored.
         */
        public final static Property From_user_id = new Property(14, String.class, "from_user_id", false, "FROM_USER_ID");
        public final static Property To_user_id = new Property(15, String.class, "to_user_id", false, "TO_USER_ID");
    }


    /**
     * The config carries this table's name, columns and identity scope, as set up for MessageDao
     * in DaoMaster.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table. OBJECT_ID (the server's _id) is UNIQUE, so that
     * insertOrReplace of a message fetched again (its id is null) replaces the stored row.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With an empty constraint the CREATE TABLE fails if MESSAGE already exists;
        // DaoMaster.createAllTables passes its ifNotExists flag straight through.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // When the UNIQUE OBJECT_ID makes an insertOrReplace replace a row, SQLite deletes the old
        // row and inserts a new one, so a message with a null id gets a fresh AUTOINCREMENT _id,
        // larger than any used before.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"CONTENT\" TEXT," + // 2: content
                "\"LANGUAGE\" TEXT," + // 3: language
                "\"TRANSLATED_CONTENT\" TEXT," + // 4: translated_content
                "\"IMAGE_ENCRYPTION\" TEXT," + // 5: imageEncryption
                "\"LOCAL_PATH\" TEXT," + // 6: localPath
                "\"SENT_STATE\" INTEGER NOT NULL ," + // 7: sent_state
                "\"CREATED_AT\" INTEGER," + // 8: created_at
                "\"SENT_AT\" INTEGER," + // 9: sent_at
                "\"ENCRYPTED\" INTEGER NOT NULL ," + // 10: encrypted
                "\"READ\" INTEGER NOT NULL ," + // 11: read
                "\"HIDDEN\" INTEGER NOT NULL ," + // 12: hidden
                "\"TYPE\" INTEGER NOT NULL ," + // 13: type
                "\"FROM_USER_ID\" TEXT NOT NULL ," + // 14: from_user_id
                "\"TO_USER_ID\" TEXT NOT NULL );"); // 15: to_user_id
    }

    /**
     * Fills an insert or update statement in column order, with bind index equal to ordinal plus
     * one. clearBindings first resets every parameter to NULL, so a null field that is skipped
     * below is written as NULL and not with the value of the previous entity bound to the same
     * statement.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        stmt.clearBindings();
 
        // With a null id nothing is bound, _id goes in as NULL, and SQLite assigns the next
        // AUTOINCREMENT value, which updateKeyAfterInsert then copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(4, language);
        }
 
        String translated_content = entity.getTranslated_content();
        if (translated_content != null) {
            stmt.bindString(5, translated_content);
        }
 
        String imageEncryption = entity.getImageEncryption();
        if (imageEncryption != null) {
            stmt.bindString(6, imageEncryption);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(7, localPath);
        }
        // sent_state is an int and cannot be null, so it is bound unconditionally.
        stmt.bindLong(8, entity.getSent_state());
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            // getTime gives epoch milliseconds; readEntity turns them back into a Date with new
            // Date(long).
            stmt.bindLong(9, created_at.getTime());
        }
 
        java.util.Date sent_at = entity.getSent_at();
        if (sent_at != null) {
            stmt.bindLong(10, sent_at.getTime());
        }
        // Booleans are stored as 1 or 0; readEntity reads them with getShort and treats any
        // nonzero value as true.
        stmt.bindLong(11, entity.getEncrypted() ? 1L: 0L);
        stmt.bindLong(12, entity.getRead() ? 1L: 0L);
        stmt.bindLong(13, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(14, entity.getType());
        stmt.bindString(15, entity.getFrom_user_id());
        stmt.bindString(16, entity.getTo_user_id());
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for a plain Android SQLiteStatement.
     * The two bodies must bind the same values at the same indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(4, language);
        }
 
        String translated_content = entity.getTranslated_content();
        if (translated_content != null) {
            stmt.bindString(5, translated_content);
        }
 
        String imageEncryption = entity.getImageEncryption();
        if (imageEncryption != null) {
            stmt.bindString(6, imageEncryption);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(7, localPath);
        }
        stmt.bindLong(8, entity.getSent_state());
 
        java.util.Date created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindLong(9, created_at.getTime());
        }
 
        java.util.Date sent_at = entity.getSent_at();
        if (sent_at != null) {
            stmt.bindLong(10, sent_at.getTime());
        }
        stmt.bindLong(11, entity.getEncrypted() ? 1L: 0L);
        stmt.bindLong(12, entity.getRead() ? 1L: 0L);
        stmt.bindLong(13, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(14, entity.getType());
        stmt.bindString(15, entity.getFrom_user_id());
        stmt.bindString(16, entity.getTo_user_id());
    }

    /**
     * offset is where this table's columns start in the cursor, so the same code also reads rows
     * from a query that puts other columns first.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // The all-fields constructor takes its arguments in column order. Nullable columns go
        // through isNull so that NULL becomes null, while NOT NULL columns such as SENT_STATE are
        // read directly.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // language
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // translated_content
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imageEncryption
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // localPath
            cursor.getInt(offset + 7), // sent_state
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // created_at
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // sent_at
            cursor.getShort(offset + 10) != 0, // encrypted
            cursor.getShort(offset + 11) != 0, // read
            cursor.getShort(offset + 12) != 0, // hidden
            cursor.getInt(offset + 13), // type
            cursor.getString(offset + 14), // from_user_id
            cursor.getString(offset + 15) // to_user_id
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing Message in place, so any code holding that object then
     * sees the values stored in the row.
     */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLanguage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTranslated_content(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImageEncryption(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocalPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSent_state(cursor.getInt(offset + 7));
        entity.setCreated_at(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setSent_at(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setEncrypted(cursor.getShort(offset + 10) != 0);
        entity.setRead(cursor.getShort(offset + 11) != 0);
        entity.setHidden(cursor.getShort(offset + 12) != 0);
        entity.setType(cursor.getInt(offset + 13));
        entity.setFrom_user_id(cursor.getString(offset + 14));
        entity.setTo_user_id(cursor.getString(offset + 15));
     }
    
    /**
     * rowId is the id SQLite gave the new row. Because _id is INTEGER PRIMARY KEY, it is the rowid
     * itself, so this value is also the new _id. Writing it into the entity lets a later update or
     * delete find the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one that has not been stored yet.
     */
    @Override
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * greenDAO's save() updates the row when this is true and inserts a new one when it is false.
     */
    @Override
    public boolean hasKey(Message entity) {
        return entity.getId() != null;
    }

    /**
     * True lets update() rewrite a stored row, found by its _id.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
