/*
 * Owns the greenDAO session over the SQLite database "sl-db" and a roman-numerals flag, both in
 * one eagerly created singleton. init opens the database through MyOpenHelper. The helper creates
 * all tables on a fresh install, or adds MESSAGE columns when the stored schema is older than
 * SCHEMA_VERSION. init then reads the flag from the default shared preferences.
 */
package de.norrebex.slmapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import de.norrebex.slmapi.models.DaoMaster;
import de.norrebex.slmapi.models.DaoSession;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public class SLMDB {

    private static final String SHOW_ROMAN_NUMERALS = "de.norsavex.sl.roman_nummerals";

    private static SLMDB ourInstance = new SLMDB();


    //ChangeLog:
    //1: init
    //2: added 'IMAGE_ENCRYPTION'
    //3: added LOCAL_PATH
    //4: added SENT_STATE
    private static int SCHEMA_VERSION = 4;

    private DaoSession daoSession;

    private boolean showRomanNumerals = true;


    private SLMDB() {
    }

    public static SLMDB getInstance() {
        return ourInstance;
    }


    public DaoSession daoSession() {
        return daoSession;
    }

    /**
     * Must run before daoSession() is used, which returns null until then; opening the writable
     * database here triggers onCreate or onUpgrade.
     */
    public void init(Context con) {
        MyOpenHelper helper = new MyOpenHelper(con, "sl-db");

        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();

        showRomanNumerals = PreferenceManager.getDefaultSharedPreferences(con).getBoolean(SHOW_ROMAN_NUMERALS, true);
    }

    public static class MyOpenHelper extends DatabaseOpenHelper {

        public MyOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }


        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means the create statements carry no IF NOT EXISTS clause, which suits
            // onCreate because it runs only on an empty database.
            DaoMaster.createAllTables(db, false);
        }


        /**
         * ChangeLog:
         * 2 added 'IMAGE_ENCRYPTION'
         * 3 added LOCAL_PATH
         * 4 added SENT_STATE
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {

            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by adding new Column 'IMAGE_ENCRYPTION'");
            // The branches exclude each other, and each adds only the columns that came after that
            // version; for example, upgrading from 2 to 4 adds LOCAL_PATH and SENT_STATE.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'IMAGE_ENCRYPTION' TEXT");
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'LOCAL_PATH' TEXT");
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'SENT_STATE' INT");
            }
            if (oldVersion == 2) {
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'LOCAL_PATH' TEXT");
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'SENT_STATE' INT");
            }
            if (oldVersion == 3) {
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'SENT_STATE' INT");
            }
        }
    }

    public boolean getShowRomanNumerals() {
        return showRomanNumerals;
    }

    /**
     * Changes memory only; nothing is written to preferences, so the next init reloads the stored
     * value, true by default.
     */
    public void setShowRomanNumerals(boolean showRomanNumerals) {
        this.showRomanNumerals = showRomanNumerals;
    }
}
