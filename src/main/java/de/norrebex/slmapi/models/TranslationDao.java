/*
 * Maps Translation objects to rows of the TRANSLATION table and back for greenDAO. Each field has
 * one ordinal in Properties, which gives its column position in createTable, its bind index minus
 * one in bindValues, and its cursor column minus offset in readEntity. A change to any column
 * therefore has to touch every one of these places. Dates are stored as epoch milliseconds and
 * booleans as 1 or 0. The row id of each insert is copied back into the entity, so later updates
 * and deletes can find the row by _id.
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
 * DAO for table "TRANSLATION".
*/
public class TranslationDao extends AbstractDao<Translation, Long> {

    /**
     * greenDAO reads this field and the Properties class by reflection when it builds the
     * DaoConfig, so neither may be renamed.
     */
    public static final String TABLENAME = "TRANSLATION";

    /**
     * Properties of entity Translation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; a null id means the translation is not stored yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Translation = new Property(2, String.class, "translation", false, "TRANSLATION");
        public final static Property Original = new Property(3, String.class, "original", false, "ORIGINAL");
        public final static Property Language = new Property(4, String.class, "language", false, "LANGUAGE");
        /**
         * Both dates are held as epoch milliseconds, so a Date 2000 ms after the epoch becomes
         * 2000 in the column.
         */
        public final static Property Date_created = new Property(5, java.util.Date.class, "date_created", false, "DATE_CREATED");
        public final static Property Date_changed = new Property(6, java.util.Date.class, "date_changed", false, "DATE_CHANGED");
        /**
         * The primitive long and the two booleans belong to NOT NULL columns; they are bound and
         * read back without null checks.
         */
        public final static Property Translation_number = new Property(7, long.class, "translation_number", false, "TRANSLATION_NUMBER");
        public final static Property Deleted = new Property(8, boolean.class, "deleted", false, "DELETED");
        public final static Property Invalid = new Property(9, boolean.class, "invalid", false, "INVALID");
    }


    public TranslationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table. OBJECT_ID (the server's _id) is UNIQUE, so that
     * insertOrReplace of a translation fetched again (its id is null) replaces the stored row.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With an empty constraint the CREATE TABLE fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite lets any number of rows hold NULL in the UNIQUE OBJECT_ID column, so translations
        // without an objectId never replace one another. The column order here must match the
        // Properties ordinals, because readEntity reads by position.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSLATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT UNIQUE ," + // 1: objectId
                "\"TRANSLATION\" TEXT," + // 2: translation
                "\"ORIGINAL\" TEXT," + // 3: original
                "\"LANGUAGE\" TEXT," + // 4: language
                "\"DATE_CREATED\" INTEGER," + // 5: date_created
                "\"DATE_CHANGED\" INTEGER," + // 6: date_changed
                "\"TRANSLATION_NUMBER\" INTEGER NOT NULL ," + // 7: translation_number
                "\"DELETED\" INTEGER NOT NULL ," + // 8: deleted
                "\"INVALID\" INTEGER NOT NULL );"); // 9: invalid
    }

    /**
     * Binds the fields in column order, with bind index equal to ordinal plus one. clearBindings
     * first sets every parameter to NULL, so a null field, skipped below, is stored as NULL and
     * not with a value left over from an earlier entity.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Translation entity) {
        stmt.clearBindings();
 
        // With a null id, _id goes in as NULL and SQLite assigns the next AUTOINCREMENT value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String translation = entity.getTranslation();
        if (translation != null) {
            stmt.bindString(3, translation);
        }
 
        String original = entity.getOriginal();
        if (original != null) {
            stmt.bindString(4, original);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(5, language);
        }
 
        java.util.Date date_created = entity.getDate_created();
        if (date_created != null) {
            // getTime gives epoch milliseconds; readEntity rebuilds the Date from them.
            stmt.bindLong(6, date_created.getTime());
        }
 
        java.util.Date date_changed = entity.getDate_changed();
        if (date_changed != null) {
            stmt.bindLong(7, date_changed.getTime());
        }
        // translation_number is a primitive long and cannot be null, so it is bound as it is.
        stmt.bindLong(8, entity.getTranslation_number());
        // Stored as 1 or 0; on reading, any nonzero value counts as true.
        stmt.bindLong(9, entity.getDeleted() ? 1L: 0L);
        stmt.bindLong(10, entity.getInvalid() ? 1L: 0L);
    }

    /**
     * Same bindings as the overload above, for a plain SQLiteStatement; both must bind the same
     * values at the same indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Translation entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String translation = entity.getTranslation();
        if (translation != null) {
            stmt.bindString(3, translation);
        }
 
        String original = entity.getOriginal();
        if (original != null) {
            stmt.bindString(4, original);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(5, language);
        }
 
        java.util.Date date_created = entity.getDate_created();
        if (date_created != null) {
            stmt.bindLong(6, date_created.getTime());
        }
 
        java.util.Date date_changed = entity.getDate_changed();
        if (date_changed != null) {
            stmt.bindLong(7, date_changed.getTime());
        }
        stmt.bindLong(8, entity.getTranslation_number());
        stmt.bindLong(9, entity.getDeleted() ? 1L: 0L);
        stmt.bindLong(10, entity.getInvalid() ? 1L: 0L);
    }

    /**
     * offset is where this table's columns begin in the cursor, so rows can also be read from a
     * query that places other columns first.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * The constructor takes all ten fields in column order; only the nullable columns are checked
     * with isNull.
     */
    @Override
    public Translation readEntity(Cursor cursor, int offset) {
        Translation entity = new Translation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // translation
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // original
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // language
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // date_created
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // date_changed
            cursor.getLong(offset + 7), // translation_number
            cursor.getShort(offset + 8) != 0, // deleted
            cursor.getShort(offset + 9) != 0 // invalid
        );
        return entity;
    }
     
    /**
     * Overwrites all fields of an existing Translation in place, so any code holding that object
     * sees the stored values.
     */
    @Override
    public void readEntity(Cursor cursor, Translation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTranslation(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginal(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLanguage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDate_created(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDate_changed(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setTranslation_number(cursor.getLong(offset + 7));
        entity.setDeleted(cursor.getShort(offset + 8) != 0);
        entity.setInvalid(cursor.getShort(offset + 9) != 0);
     }
    
    /**
     * Because _id is INTEGER PRIMARY KEY, rowId is the new _id, and with AUTOINCREMENT the ids of
     * deleted rows are never handed out again.
     */
    @Override
    protected final Long updateKeyAfterInsert(Translation entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one that has not been stored yet.
     */
    @Override
    public Long getKey(Translation entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * save() uses this to choose between an update, when an id is set, and an insert.
     */
    @Override
    public boolean hasKey(Translation entity) {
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
