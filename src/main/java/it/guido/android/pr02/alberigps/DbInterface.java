/*
 * Stores three kinds of records in one SQLite database through SQLiteOpenHelper. The commonlocs
 * and customlocs tables share one layout of two doubles, four texts, a PNG image blob, three
 * integers and a long, while camminlocs has its own layout. onCreate builds all three tables at
 * version 5, and onUpgrade brings older files forward by adding columns, moving values between
 * rows and stamping dates, so both must end with the same layout. The other methods open the
 * database through the helper, run one insert, update, delete, grouping or select, and map cursor
 * columns to and from DbCommonlocTrace, DbCustomlocTrace and DbCamminlocTrace by position. Images
 * are Bitmap objects in the trace classes and PNG bytes in the tables, and two methods attach
 * another database file to copy customlocs rows into this one.
 */
package it.guido.android.pr02.alberigps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * getReadableDatabase and getWritableDatabase open the file lazily, and on the first open they run
 * onCreate or onUpgrade before returning. That means any method here can be the one that triggers
 * table creation or migration.
 */
public class DbInterface extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade with the stored value when it is lower. Raising it needs a matching block in
     * onUpgrade and the same change in onCreate and the create methods further down.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Shared clock object set to the device's current timezone. It is reset with setToNow each
     * time a timestamp is needed, in onUpgrade and updateDateCustomloc.
     */
    private Time oggi = new Time(Time.getCurrentTimezone());
    /**
     * Holds the last timestamp computed from oggi, in milliseconds since the epoch. Its value is
     * written into SQL by onUpgrade and into a row by updateDateCustomloc.
     */
    private long longOggi;
    private DateFormat formdata = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    // Table Names
    private static final String TABLE_COMMONLOCS = "commonlocs";
    private static final String TABLE_CUSTOMLOCS = "customlocs";
    private static final String TABLE_CAMMINLOCS = "camminlocs";
    // Common Locations Table - column names
    private static final String KEY_ID = "id";
    private static final String KEY_PAR1 = "par1";
    private static final String KEY_PAR2 = "par2";
    private static final String KEY_PAR3 = "par3";
    private static final String KEY_PAR4 = "par4";
    private static final String KEY_PAR5 = "par5";
    private static final String KEY_PAR6 = "par6";
    private static final String KEY_PAR7 = "par7";
    private static final String KEY_PAR8 = "par8";
    private static final String KEY_PAR9 = "par9";
    private static final String KEY_PAR10 = "par10";
    private static final String KEY_PAR11 = "par11";
    // Custom Locations Table - column names
    private static final String KEY_IDP = "idp";
    /**
     * customlocs mirrors the commonlocs layout column for column, with idp as the key and pal1 to
     * pal11.
     */
    private static final String KEY_PAL1 = "pal1";
    private static final String KEY_PAL2 = "pal2";
    private static final String KEY_PAL3 = "pal3";
    private static final String KEY_PAL4 = "pal4";
    private static final String KEY_PAL5 = "pal5";
    private static final String KEY_PAL6 = "pal6";
    private static final String KEY_PAL7 = "pal7";
    private static final String KEY_PAL8 = "pal8";
    private static final String KEY_PAL9 = "pal9";
    private static final String KEY_PAL10 = "pal10";
    private static final String KEY_PAL11 = "pal11";
    // Camminate Locations Table - column names
    private static final String KEY_IDT = "idt";
    /**
     * camminlocs uses idt as the key plus pat1 to pat11, with a layout of its own. Its image is
     * pat11, not the seventh column.
     */
    private static final String KEY_PAT1 = "pat1";
    private static final String KEY_PAT2 = "pat2";
    private static final String KEY_PAT3 = "pat3";
    private static final String KEY_PAT4 = "pat4";
    private static final String KEY_PAT5 = "pat5";
    private static final String KEY_PAT6 = "pat6";
    private static final String KEY_PAT7 = "pat7";
    private static final String KEY_PAT8 = "pat8";
    private static final String KEY_PAT9 = "pat9";
    private static final String KEY_PAT10 = "pat10";
    private static final String KEY_PAT11 = "pat11";
    // definition default values
    private static final String DEFAULT8 = "0";
    /**
     * Each default is the text "0", spliced into the DDL as DEFAULT (0). Changing one changes the
     * value that later-added columns take in existing rows.
     */
    private static final String DEFAULT9 = "0";
    private static final String DEFAULT10 = "0";
    private static final String DEFAULT11 = "0";
    /**
     * In camminlocs DEFTRA8 feeds pat1, DEFTRA9 feeds pat8, and DEFTRA10 feeds both pat9 and
     * pat10.
     */
    private static final String DEFTRA8 = "0";
    private static final String DEFTRA9 = "0";
    private static final String DEFTRA10 = "0";

    /**
     * The database file name comes from CommVariables.getDbase(). The null cursor factory means
     * the default cursors are used.
     */
    public DbInterface(Context context) {
        super(context, CommVariables.getDbase(), null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no stored version yet, and creates all three tables directly in
     * their version 5 form. An upgraded file ends with the same columns, in the same order, that
     * the index-based reads below expect.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create Common Locations Table
        String CREATE_COMMONLOCS_TABLE = "CREATE TABLE " + TABLE_COMMONLOCS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_PAR1 + " DOUBLE,"
                + KEY_PAR2 + " DOUBLE,"
                + KEY_PAR3 + " TEXT,"
                + KEY_PAR4 + " TEXT,"
                + KEY_PAR5 + " TEXT,"
                + KEY_PAR6 + " TEXT,"
                + KEY_PAR7 + " BLOB,"
                + KEY_PAR8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAR9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAR10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAR11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        // After this statement commonlocs has twelve columns, and SELECT * returns them in the
        // order id, par1 to par11.
        db.execSQL(CREATE_COMMONLOCS_TABLE);
        //create Custom Locations Table
        String CREATE_CUSTOMLOCS_TABLE = "CREATE TABLE " + TABLE_CUSTOMLOCS + "("
                + KEY_IDP + " INTEGER PRIMARY KEY,"
                + KEY_PAL1 + " DOUBLE,"
                + KEY_PAL2 + " DOUBLE,"
                + KEY_PAL3 + " TEXT,"
                + KEY_PAL4 + " TEXT,"
                + KEY_PAL5 + " TEXT,"
                + KEY_PAL6 + " TEXT,"
                + KEY_PAL7 + " BLOB,"
                + KEY_PAL8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAL9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAL10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAL11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        // customlocs is created with exactly the same column types and defaults as commonlocs,
        // only under different names.
        db.execSQL(CREATE_CUSTOMLOCS_TABLE);
        //create Camminate Locations Table
        String CREATE_CAMMINLOCS_TABLE = "CREATE TABLE " + TABLE_CAMMINLOCS + "("
                + KEY_IDT + " INTEGER PRIMARY KEY,"
                + KEY_PAT1 + " LONG DEFAULT (" + DEFTRA8 + ")"  + ","
                + KEY_PAT2 + " TEXT,"
                + KEY_PAT3 + " TEXT,"
                + KEY_PAT4 + " DOUBLE,"
                + KEY_PAT5 + " DOUBLE,"
                + KEY_PAT6 + " DOUBLE,"
                + KEY_PAT7 + " DOUBLE,"
                + KEY_PAT8 + " FLOAT DEFAULT (" + DEFTRA9 + ")" + ","
                + KEY_PAT9 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                + KEY_PAT10 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                + KEY_PAT11 + " BLOB"
                + ")";
        // The declared types follow SQLite affinity rules. DOUBLE and FLOAT columns store reals,
        // and LONG falls back to numeric affinity, so whole numbers written through pat1, pat9 and
        // pat10 are kept as integers.
        db.execSQL(CREATE_CAMMINLOCS_TABLE);
    }


    /**
     * Each block tests oldVersion on its own, so several can run in sequence. Version 1 runs the
     * version 1 block, the "1 or 2" block and the "below 5" block. Version 2 runs the version 2
     * block, the "1 or 2" block and the "below 5" block. Version 3 runs its own block and the
     * "below 5" block. Version 4 only gets camminlocs created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrade table Common Locations from version 1 to newest (5)
        if (oldVersion == 1) {
            // A version 1 file has no par8 to par10 yet. Each ALTER adds one column, and existing
            // rows take the default 0.
            String ALTER_COMMONLOCS_TABLE = "ALTER TABLE " + TABLE_COMMONLOCS + " ADD " + KEY_PAR8 + " INTEGER DEFAULT (" + DEFAULT8 + ")";
            db.execSQL(ALTER_COMMONLOCS_TABLE);
            String ALTER_COMMONLOCS2_TABLE = "ALTER TABLE " + TABLE_COMMONLOCS + " ADD " + KEY_PAR9 + " INTEGER DEFAULT (" + DEFAULT9 + ")";
            db.execSQL(ALTER_COMMONLOCS2_TABLE);
            String ALTER_COMMONLOCS3_TABLE = "ALTER TABLE " + TABLE_COMMONLOCS + " ADD " + KEY_PAR10 + " INTEGER DEFAULT (" + DEFAULT10 + ")";
            db.execSQL(ALTER_COMMONLOCS3_TABLE);
            // For each row, a correlated subquery looks up par1 of the row with the same par3
            // whose par4 is '0000'. If one exists, that value goes into par8, par9 and par10;
            // otherwise all three become 0. Example: row A has par3 'P', par4 '0000', par1 7, and
            // row B has par3 'P', par4 'G', par1 3. B ends with par8 = par9 = par10 = 7.
            String UPDATE_COMMONLOCS_TABLE = "UPDATE " + TABLE_COMMONLOCS + " SET par8 =  CASE WHEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') NOTNULL  THEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') ELSE 0 END, par9 =  CASE WHEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') NOTNULL  THEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') ELSE 0 END, par10 =  CASE WHEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') NOTNULL  THEN (SELECT par1 FROM " + TABLE_COMMONLOCS + " L2 WHERE L2.par3 = " + TABLE_COMMONLOCS + ".par3 AND L2.par4 = '0000') ELSE 0 END;";
            db.execSQL(UPDATE_COMMONLOCS_TABLE);
            // This DELETE must come after the UPDATE above. If the '0000' rows were removed first,
            // the subqueries would find nothing and every row would get 0.
            String DELOLD_COMMONLOCS_TABLE = "DELETE FROM " + TABLE_COMMONLOCS + " WHERE par4 = '0000'";
            db.execSQL(DELOLD_COMMONLOCS_TABLE);

            // upgrade table Custom Locations from version 1 to newest (5)
            String ALTER_CUSTOMLOCS_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL8 + " INTEGER DEFAULT (" + DEFAULT8 + ")";
            // The same three columns are added to customlocs, with the same defaults as in
            // commonlocs.
            db.execSQL(ALTER_CUSTOMLOCS_TABLE);
            String ALTER_CUSTOMLOCS2_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL9 + " INTEGER DEFAULT (" + DEFAULT9 + ")";
            db.execSQL(ALTER_CUSTOMLOCS2_TABLE);
            String ALTER_CUSTOMLOCS3_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL10 + " INTEGER DEFAULT (" + DEFAULT10 + ")";
            db.execSQL(ALTER_CUSTOMLOCS3_TABLE);
            // Same copy as for commonlocs: pal1 of the '0000' row that shares pal3 goes into pal8,
            // pal9 and pal10, and 0 is used when no such row exists.
            String UPDATE_CUSTOMLOCS_TABLE = "UPDATE " + TABLE_CUSTOMLOCS + " SET pal8 =  CASE WHEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') NOTNULL  THEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') ELSE 0 END, pal9 =  CASE WHEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') NOTNULL  THEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') ELSE 0 END, pal10 =  CASE WHEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') NOTNULL  THEN (SELECT pal1 FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 AND L2.pal4 = '0000') ELSE 0 END;";
            db.execSQL(UPDATE_CUSTOMLOCS_TABLE);
            String DELOLD_CUSTOMLOCS_TABLE = "DELETE FROM " + TABLE_CUSTOMLOCS + " WHERE pal4 = '0000'";
            db.execSQL(DELOLD_CUSTOMLOCS_TABLE);
        }
        // upgrade table Custom Locations from version 2 to newest (5)
        if (oldVersion == 2) {
            // Each of pal8, pal9 and pal10 is set, independently, to its maximum over all rows
            // that share pal3. Example: two rows with pal3 'P' and pal8 values 0 and 4 both end
            // with pal8 4. The MAX ignores NULLs; a value is NULL only if every row in that group
            // has NULL.
            String UPDATE_CUSTOMLOCS2_TABLE = "UPDATE " + TABLE_CUSTOMLOCS + " SET pal8 = ( SELECT MAX(pal8) FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 GROUP BY L2.pal3), pal9 = (SELECT MAX(pal9) FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 GROUP BY L2.pal3), pal10 = (SELECT MAX(pal10) FROM " + TABLE_CUSTOMLOCS + " L2 WHERE L2.pal3 = " + TABLE_CUSTOMLOCS + ".pal3 GROUP BY L2.pal3);";
            db.execSQL(UPDATE_CUSTOMLOCS2_TABLE);
        }
        // Adding modification date column from version 1 or 2 to newest (5)
        if (oldVersion == 1 || oldVersion == 2) {
            // This adds par11 and pal11 with default 0. The version 3 block, which stamps the
            // current time into them, does not run for these versions, so the rows keep 0.
            String ALTER_COMMONLOCS4_TABLE = "ALTER TABLE " + TABLE_COMMONLOCS + " ADD " + KEY_PAR11 + " LONG DEFAULT 0";
            db.execSQL(ALTER_COMMONLOCS4_TABLE);
            String ALTER_CUSTOMLOCS4_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL11 + " LONG DEFAULT 0";
            db.execSQL(ALTER_CUSTOMLOCS4_TABLE);
        }
        // Filling in the date for those updated from version 3 to newest (5)
        if (oldVersion == 3) {
            String PRAGMA_COMM = "PRAGMA TABLE_INFO(" + TABLE_COMMONLOCS + ");";
            Cursor cursor = db.rawQuery(PRAGMA_COMM, null);
            String ALTER_COMMONLOCS5_TABLE = "ALTER TABLE " + TABLE_COMMONLOCS + " ADD " + KEY_PAR11 + " LONG DEFAULT 0";
            // Fewer than twelve columns means par11 is missing. Skipping the ALTER when the column
            // exists avoids SQLite's duplicate column error.
            if (cursor.getCount() < 12) {
                db.execSQL(ALTER_COMMONLOCS5_TABLE);
            }
            cursor.close();
            String PRAGMA_CUST = "PRAGMA TABLE_INFO(" + TABLE_CUSTOMLOCS + ");";
            cursor = db.rawQuery(PRAGMA_CUST, null);
            String ALTER_CUSTOMLOCS5_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL11 + " LONG DEFAULT 0";
            if (cursor.getCount() < 12) {
                db.execSQL(ALTER_CUSTOMLOCS5_TABLE);
            }
            cursor.close();
            // One timestamp is computed here and shared by both UPDATEs, so every common and
            // custom row gets the same par11/pal11 value. toMillis(false) takes the daylight flag
            // from the Time object into account.
            oggi.setToNow();
            longOggi = oggi.toMillis(false);
            // There is no WHERE clause, so every commonlocs row's par11 is overwritten with the
            // same timestamp.
            String UPDATE_COMMONLOCS_TABLE = "UPDATE " + TABLE_COMMONLOCS + " SET par11 = " + longOggi + ";";
            db.execSQL(UPDATE_COMMONLOCS_TABLE);
            String UPDATE_CUSTOMLOCS_TABLE = "UPDATE " + TABLE_CUSTOMLOCS + " SET pal11 = " + longOggi + ";";
            db.execSQL(UPDATE_CUSTOMLOCS_TABLE);
        }
        // This creates camminlocs for any file older than version 5. It has to use the same DDL as
        // onCreate so that upgraded and fresh installs read the same columns by index.
        if (oldVersion < 5) {
            //create Camminate Locations Table
            String CREATE_CAMMINLOCS_TABLE = "CREATE TABLE " + TABLE_CAMMINLOCS + "("
                    + KEY_IDT + " INTEGER PRIMARY KEY,"
                    + KEY_PAT1 + " LONG DEFAULT (" + DEFTRA8 + ")"  + ","
                    + KEY_PAT2 + " TEXT,"
                    + KEY_PAT3 + " TEXT,"
                    + KEY_PAT4 + " DOUBLE,"
                    + KEY_PAT5 + " DOUBLE,"
                    + KEY_PAT6 + " DOUBLE,"
                    + KEY_PAT7 + " DOUBLE,"
                    + KEY_PAT8 + " FLOAT DEFAULT (" + DEFTRA9 + ")" + ","
                    + KEY_PAT9 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                    + KEY_PAT10 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                    + KEY_PAT11 + " BLOB"
                    + ")";
            db.execSQL(CREATE_CAMMINLOCS_TABLE);
        }
    }

    public void downloadUpdate () {
        SQLiteDatabase db = this.getWritableDatabase();
        String PRAGMA_CUST = "PRAGMA TABLE_INFO(" + TABLE_CUSTOMLOCS + ");";
        Cursor cursor = db.rawQuery(PRAGMA_CUST, null);
        String ALTER_CUSTOMLOCS6_TABLE = "ALTER TABLE " + TABLE_CUSTOMLOCS + " ADD " + KEY_PAL11 + " LONG DEFAULT 0";
        if (cursor.getCount() < 12) {
            db.execSQL(ALTER_CUSTOMLOCS6_TABLE);
        }
    }

    /**
     * Drops commonlocs with all its rows and recreates it empty in the current twelve-column
     * layout.
     */
    public void createdropTableCommonlocs() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMONLOCS);
        String CREATE_COMMONLOCS_TABLE = "CREATE TABLE " + TABLE_COMMONLOCS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_PAR1 + " DOUBLE,"
                + KEY_PAR2 + " DOUBLE,"
                + KEY_PAR3 + " TEXT,"
                + KEY_PAR4 + " TEXT,"
                + KEY_PAR5 + " TEXT,"
                + KEY_PAR6 + " TEXT,"
                + KEY_PAR7 + " BLOB,"
                + KEY_PAR8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAR9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAR10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAR11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        db.execSQL(CREATE_COMMONLOCS_TABLE);
    }

    /**
     * IF NOT EXISTS makes this a no-op when commonlocs is already there, whatever its columns. It
     * closes the database afterwards.
     */
    public void createTableCommonlocs() {
        SQLiteDatabase db = this.getReadableDatabase();
        String CREATE_COMMONLOCS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_COMMONLOCS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_PAR1 + " DOUBLE,"
                + KEY_PAR2 + " DOUBLE,"
                + KEY_PAR3 + " TEXT,"
                + KEY_PAR4 + " TEXT,"
                + KEY_PAR5 + " TEXT,"
                + KEY_PAR6 + " TEXT,"
                + KEY_PAR7 + " BLOB,"
                + KEY_PAR8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAR9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAR10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAR11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        db.execSQL(CREATE_COMMONLOCS_TABLE);
        db.close();
    }

    /**
     * Drops customlocs and its rows, then recreates the table empty with the current layout.
     */
    public void createdropTableCustomlocs() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOMLOCS);
        String CREATE_CUSTOMLOCS_TABLE = "CREATE TABLE " + TABLE_CUSTOMLOCS + "("
                + KEY_IDP + " INTEGER PRIMARY KEY,"
                + KEY_PAL1 + " DOUBLE,"
                + KEY_PAL2 + " DOUBLE,"
                + KEY_PAL3 + " TEXT,"
                + KEY_PAL4 + " TEXT,"
                + KEY_PAL5 + " TEXT,"
                + KEY_PAL6 + " TEXT,"
                + KEY_PAL7 + " BLOB,"
                + KEY_PAL8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAL9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAL10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAL11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        db.execSQL(CREATE_CUSTOMLOCS_TABLE);

    }

    /**
     * Creates customlocs only if it is missing, leaving an existing table and its rows as they
     * are, then closes the database.
     */
    public void createTableCustomlocs() {
        SQLiteDatabase db = this.getReadableDatabase();
        String CREATE_CUSTOMLOCS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOMLOCS + "("
                + KEY_IDP + " INTEGER PRIMARY KEY,"
                + KEY_PAL1 + " DOUBLE,"
                + KEY_PAL2 + " DOUBLE,"
                + KEY_PAL3 + " TEXT,"
                + KEY_PAL4 + " TEXT,"
                + KEY_PAL5 + " TEXT,"
                + KEY_PAL6 + " TEXT,"
                + KEY_PAL7 + " BLOB,"
                + KEY_PAL8 + " INTEGER DEFAULT (" + DEFAULT8 + ")" + ","
                + KEY_PAL9 + " INTEGER DEFAULT (" + DEFAULT9 + ")" + ","
                + KEY_PAL10 + " INTEGER DEFAULT (" + DEFAULT10 + ")" + ","
                + KEY_PAL11 + " LONG DEFAULT (" + DEFAULT11 + ")"
                + ")";
        db.execSQL(CREATE_CUSTOMLOCS_TABLE);
        db.close();
    }

    /**
     * Drops camminlocs and recreates it empty, using the same DDL as onCreate and the "below 5"
     * upgrade block.
     */
    public void createdropTableCamminlocs() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAMMINLOCS);
        //create Camminate Locations Table
        String CREATE_CAMMINLOCS_TABLE = "CREATE TABLE " + TABLE_CAMMINLOCS + "("
                + KEY_IDT + " INTEGER PRIMARY KEY,"
                + KEY_PAT1 + " LONG DEFAULT (" + DEFTRA8 + ")"  + ","
                + KEY_PAT2 + " TEXT,"
                + KEY_PAT3 + " TEXT,"
                + KEY_PAT4 + " DOUBLE,"
                + KEY_PAT5 + " DOUBLE,"
                + KEY_PAT6 + " DOUBLE,"
                + KEY_PAT7 + " DOUBLE,"
                + KEY_PAT8 + " FLOAT DEFAULT (" + DEFTRA9 + ")" + ","
                + KEY_PAT9 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                + KEY_PAT10 + " LONG DEFAULT (" + DEFTRA10 + ")" + ","
                + KEY_PAT11 + " BLOB"
                + ")";
        db.execSQL(CREATE_CAMMINLOCS_TABLE);
    }

    /**
     * Returns the version stored in the file. Opening the database first runs any pending onCreate
     * or onUpgrade, so this normally equals DATABASE_VERSION.
     */
    public int level() {
        SQLiteDatabase db = this.getReadableDatabase();
        int userLev = db.getVersion();
        db.close();
        return userLev;
    }

     /**
      * Copies the customlocs rows of one project, matched on pal3, from the file at path dbAttuale
      * into this database. It returns 0 once the statements have run.
      */
     public int extractProj(String dbAttuale, String addedProject) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The other file is reachable under the schema name tomerge for as long as this connection
        // stays open.
        db.execSQL("ATTACH DATABASE ? AS tomerge;", new Object[]{dbAttuale});
        // idp is left out of both column lists, so each copied row gets a new key from the INTEGER
        // PRIMARY KEY. Copies therefore never clash with existing ids, but running this twice
        // duplicates the rows.
        db.execSQL("INSERT INTO " + TABLE_CUSTOMLOCS + " (pal1, pal2, pal3, pal4, pal5, pal6, pal7, pal8, pal9, pal10, pal11) SELECT pal1, pal2, pal3, pal4, pal5, pal6, pal7, pal8, pal9, pal10, pal11 FROM tomerge." + TABLE_CUSTOMLOCS + " WHERE pal3 = ? ;", new Object[]{addedProject});
        db.close();
        return 0;
    }

    /**
     * Copies every customlocs row of the file at addedDb into this database, giving the copies new
     * idp values. It returns 0 once the insert succeeds.
     */
    public int mergeDb(String addedDb) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("ATTACH DATABASE ? AS tomerge;", new Object[]{addedDb});
        try {
            // There is no WHERE clause, so all rows of the attached customlocs are appended. The
            // source table must have all eleven pal columns, or the statement fails.
            db.execSQL("INSERT INTO " + TABLE_CUSTOMLOCS + " (pal1, pal2, pal3, pal4, pal5, pal6, pal7, pal8, pal9, pal10, pal11) SELECT pal1, pal2, pal3, pal4, pal5, pal6, pal7, pal8, pal9, pal10, pal11 FROM tomerge." + TABLE_CUSTOMLOCS + ";");
        } finally {
            db.close();	// also when the insert fails, so the file is no longer attached
        }
        return 0;
    }

    /*Custom Location*/

    public void deleteAllRecsTableCustomlocs () {
        // Removes every row of customlocs but keeps the table and its columns.
        SQLiteDatabase db = this.getWritableDatabase();
        String DELOLD_CUSTOMLOCS_TABLE = "DELETE FROM " + TABLE_CUSTOMLOCS;
        db.execSQL(DELOLD_CUSTOMLOCS_TABLE);
        db.close();
    }

    /*
     * CommonTrace Table - several query
     */

    //////////// save one common location
    void addEvent(DbCommonlocTrace event) {
        // Writes a DbCommonlocTrace as a new commonlocs row. id is not set, so SQLite assigns the
        // next key.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAR1, event.getPar1());
        values.put(KEY_PAR2, event.getPar2());
        values.put(KEY_PAR3, event.getPar3());
        values.put(KEY_PAR4, event.getPar4());
        values.put(KEY_PAR5, event.getPar5());
        values.put(KEY_PAR6, event.getPar6());
        // When the trace has no image, par7 is left out of the values and the row stores NULL
        // there. The read methods check for this before decoding.
        if (event.getPar7() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            event.getPar7().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_PAR7, out.toByteArray());
        }
        values.put(KEY_PAR8, event.getPar8());
        values.put(KEY_PAR9, event.getPar9());
        values.put(KEY_PAR10, event.getPar10());
        values.put(KEY_PAR11, event.getPar11());
        // db.insert reports failure by returning -1 rather than throwing, and that result is
        // discarded here.
        db.insert(TABLE_COMMONLOCS, null, values);
        db.close();
    }


    ////////////get all commonlocations, with or without the icon
    public List<DbCommonlocTrace> getAllCommonlocs(boolean getImage) {
        // Returns every commonlocs row sorted by par3, and decodes the image only when getImage is
        // true, which skips the PNG work for list views.
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        String selectQuery;
        // Both queries put id and par1 to par6 at indexes 0 to 6. With the image, par7 is at 7 and
        // par8 to par11 at 8 to 11; without it, par8 to par11 shift down to 7 to 10.
        if (getImage) {
            selectQuery = "SELECT * FROM " + TABLE_COMMONLOCS + " ORDER BY par3 ASC;";
        } else {
            selectQuery = "SELECT id, par1, par2, par3, par4, par5, par6, par8, par9, par10, par11 FROM " + TABLE_COMMONLOCS + " ORDER BY par3 ASC;";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace event = new DbCommonlocTrace();
                // The id is read as text and parsed back to an int. Other methods read the same
                // value with getInt.
                event.setID(Integer.parseInt(cursor.getString(0)));
                event.setPar1(cursor.getDouble(1));
                event.setPar2(cursor.getDouble(2));
                event.setPar3(cursor.getString(3));
                event.setPar4(cursor.getString(4));
                event.setPar5(cursor.getString(5));
                event.setPar6(cursor.getString(6));
                // Example: with getImage false, cursor.getInt(7) is par8. Reading index 8 for par8
                // would give par9 instead, and index 11 does not exist.
                if (getImage) {
                    byte[] blob = cursor.getBlob(7);
                    Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    event.setPar7(bmp);
                    event.setPar8(cursor.getInt(8));
                    event.setPar9(cursor.getInt(9));
                    event.setPar10(cursor.getInt(10));
                    event.setPar11(cursor.getLong(11));
                } else {
                    event.setPar8(cursor.getInt(7));
                    event.setPar9(cursor.getInt(8));
                    event.setPar10(cursor.getInt(9));
                    event.setPar11(cursor.getLong(10));
                }
                //to add to the list
                commonlocsList.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return commonlocsList;
    }

    ////////////get only one commonlocation
    public List<DbCommonlocTrace> getCommonloc(int id) {
        // Looks up one commonlocs row by id and returns a list with that single entry, or an empty
        // list when no row matches. The returned trace has no ID set because id is not among the
        // selected columns.
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(false, TABLE_COMMONLOCS,
                new String[]{KEY_PAR1, KEY_PAR2, KEY_PAR3, KEY_PAR4, KEY_PAR5, KEY_PAR6, KEY_PAR7, KEY_PAR8, KEY_PAR9, KEY_PAR10, KEY_PAR11},
                KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        // moveToFirst is false on an empty result, so an unknown id gives an empty list instead of
        // an exception.
        if (cursor != null && cursor.moveToFirst()) {
            DbCommonlocTrace event = new DbCommonlocTrace();
            event.setPar1(cursor.getDouble(0));
            event.setPar2(cursor.getDouble(1));
            event.setPar3(cursor.getString(2));
            event.setPar4(cursor.getString(3));
            event.setPar5(cursor.getString(4));
            event.setPar6(cursor.getString(5));
            // A NULL blob leaves par7 unset on the trace, so the caller gets no image.
            if (cursor.getBlob(6) != null) {
                byte[] blob = cursor.getBlob(6);
                Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                event.setPar7(bmp);
            }
            event.setPar8(cursor.getInt(7));
            event.setPar9(cursor.getInt(8));
            event.setPar10(cursor.getInt(9));
            event.setPar11(cursor.getLong(10));
            //to add to the list
            commonlocsList.add(event);
        }
        return commonlocsList;
    }

    ////////////get partial description of one commonlocation
    public List<DbCommonlocTrace> readCommonloc(int id) {
        // Reads only par6, the image and par11 for one id. The other fields of the returned trace
        // keep their defaults.
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(false, TABLE_COMMONLOCS,
                new String[]{KEY_PAR6, KEY_PAR7, KEY_PAR11},
                KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DbCommonlocTrace event = new DbCommonlocTrace();
            event.setPar6(cursor.getString(0));
            if (cursor.getBlob(1) != null) {
                byte[] blob = cursor.getBlob(1);
                Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                event.setPar7(bmp);
            }
            event.setPar11(cursor.getLong(2));
            //to add to the list
            commonlocsList.add(event);
        }
        return commonlocsList;
    }

    ////////////update single commonlocation
    public int updateEvent(DbCommonlocTrace event) {
        // Rewrites par1 to par6 and par11 of the row matching event.getID(), and returns how many
        // rows changed (0 when the id is not found). par8 to par10 are not part of the values and
        // keep their stored values.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAR1, event.getPar1());
        values.put(KEY_PAR2, event.getPar2());
        values.put(KEY_PAR3, event.getPar3());
        values.put(KEY_PAR4, event.getPar4());
        values.put(KEY_PAR5, event.getPar5());
        values.put(KEY_PAR6, event.getPar6());
        // A null image means par7 is not touched, so the stored image remains. Passing null cannot
        // clear it.
        if (event.getPar7() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            event.getPar7().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_PAR7, out.toByteArray());
        }
        values.put(KEY_PAR11, event.getPar11());
        return db.update(TABLE_COMMONLOCS, values, KEY_ID + " = ?", new String[]{String.valueOf(event.getID())});
    }

    ////////////delete single commonlocation
    public void deleteCommonloc(DbCommonlocTrace event) {
        // Deletes by the trace's ID only; none of the other fields of the trace are used.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_COMMONLOCS, KEY_ID + " = ?", new String[]{String.valueOf(event.getID())});
        db.close();
    }

    ////////////get the total number of commonlocations independently by the project
    public int getcommonlocsCount() {
        // Selects every row and uses the cursor's row count as the total.
        String countQuery = "SELECT  * FROM " + TABLE_COMMONLOCS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        return cursor.getCount();
    }

    ////////////get only only the different projects existing an icon for the project and the total recs for project
    public List<DbCommonlocTrace> getProjectCommonlocs() {
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        // Grouping by both par3 and par8 gives one entry per distinct pair, with its row count
        // stored through setContrec. Example: project 'P' with rows whose par8 is 1, 1 and 2
        // yields two entries, ('P', 1, count 2) and ('P', 2, count 1).
        String selectQuery = "SELECT  par3, par8, COUNT(*) FROM " + TABLE_COMMONLOCS + " GROUP BY par3, par8;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace event = new DbCommonlocTrace();
                event.setPar3(cursor.getString(0));
                event.setPar8(cursor.getInt(1));
                event.setContrec(cursor.getInt(2));
                commonlocsList.add(event);
            } while (cursor.moveToNext());
        }
        return commonlocsList;
    }

    ////////////get all the different group existing in only one project
    public List<DbCommonlocTrace> getOnlyprojgruCommonlocs(String proj) {
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        // Within one project, each distinct par4 becomes one entry holding its row count and the
        // largest par9 among its rows.
        String selectQuery = "SELECT  par4, COUNT(*), MAX(par9) FROM " + TABLE_COMMONLOCS +  " WHERE par3 = ? GROUP BY par4";
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraProj);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace event = new DbCommonlocTrace();
                event.setPar4(cursor.getString(0));
                event.setContrec(cursor.getInt(1));
                event.setPar9(cursor.getInt(2));
                //to add to the list
                commonlocsList.add(event);
            } while (cursor.moveToNext());
        }
        return commonlocsList;
    }

    ////////////get only the different group existing and the total recs for each group
    public List<DbCommonlocTrace> getGroupCommonlocs() {
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        // Counts rows per distinct par4 across all projects. Equal par4 values in different
        // projects are merged into one entry.
        String selectQuery = "SELECT  par4, COUNT(*) FROM " + TABLE_COMMONLOCS + " GROUP BY par4";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace event = new DbCommonlocTrace();
                event.setPar4(cursor.getString(0));
                event.setContrec(cursor.getInt(1));
                commonlocsList.add(event);
            } while (cursor.moveToNext());
        }
        return commonlocsList;
    }

    ////////////get all commonlocations of only one project
    public List<DbCommonlocTrace> getOnlyprojCommonlocs(String proj, boolean getImage) {
        // Returns the rows whose par3 equals proj, ordered by par4. The column layout and index
        // shift are the same as in getAllCommonlocs.
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        String selectQuery;
        if (getImage) {
            // Rows with the same par4 come back in no defined order, because par4 is the only sort
            // key.
            selectQuery = "SELECT * FROM " + TABLE_COMMONLOCS + " WHERE par3 = ? ORDER BY par4 ASC;";
        } else {
            selectQuery = "SELECT id, par1, par2, par3, par4, par5, par6, par8, par9, par10, par11 FROM " + TABLE_COMMONLOCS + " WHERE par3 = ? ORDER BY par4 ASC;";
        }
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraProj);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace event = new DbCommonlocTrace();
                event.setID(cursor.getInt(0));
                event.setPar1(cursor.getDouble(1));
                event.setPar2(cursor.getDouble(2));
                event.setPar3(cursor.getString(3));
                event.setPar4(cursor.getString(4));
                event.setPar5(cursor.getString(5));
                event.setPar6(cursor.getString(6));
                if (getImage) {
                    byte[] blob = cursor.getBlob(7);
                    Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    event.setPar7(bmp);
                    event.setPar8(cursor.getInt(8));
                    event.setPar9(cursor.getInt(9));
                    event.setPar10(cursor.getInt(10));
                    event.setPar11(cursor.getLong(11));
                } else {
                    event.setPar8(cursor.getInt(7));
                    event.setPar9(cursor.getInt(8));
                    event.setPar10(cursor.getInt(9));
                    event.setPar11(cursor.getLong(10));
                }
                //to add to the list
                commonlocsList.add(event);
            } while (cursor.moveToNext());
        }
        return commonlocsList;
    }

    ////////////get all commonlocations of only one project and one group
    public List<DbCommonlocTrace> getOnlygroCommonlocs(String proj, String gro, boolean getImage) {
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        // A null group returns the empty list straight away, without opening the database.
        if (gro != null) {
            String selectQuery;
            if (getImage) {
                selectQuery = "SELECT * FROM " + TABLE_COMMONLOCS + " WHERE par3 = ? AND par4 = ?";
            } else {
                selectQuery = "SELECT id, par1, par2, par3, par4, par5, par6, par8, par9, par10, par11 FROM " + TABLE_COMMONLOCS + " WHERE par3 = ? AND par4 = ?";
            }
            String[] extraGro = {proj, gro};
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, extraGro);

            if (cursor.moveToFirst()) {
                do {
                    DbCommonlocTrace alarm = new DbCommonlocTrace();
                    alarm.setID(cursor.getInt(0));
                    alarm.setPar1(cursor.getDouble(1));
                    alarm.setPar2(cursor.getDouble(2));
                    alarm.setPar3(cursor.getString(3));
                    alarm.setPar4(cursor.getString(4));
                    alarm.setPar5(cursor.getString(5));
                    alarm.setPar6(cursor.getString(6));
                    if (getImage) {
                        byte[] blob = cursor.getBlob(7);
                        Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        alarm.setPar7(bmp);
                        alarm.setPar8(cursor.getInt(8));
                        alarm.setPar9(cursor.getInt(9));
                        alarm.setPar10(cursor.getInt(10));
                        alarm.setPar11(cursor.getLong(11));
                    } else {
                        alarm.setPar8(cursor.getInt(7));
                        alarm.setPar9(cursor.getInt(8));
                        alarm.setPar10(cursor.getInt(9));
                        alarm.setPar11(cursor.getLong(10));
                    }
                    //to add to the list
                    commonlocsList.add(alarm);
                } while (cursor.moveToNext());
            }
        }
        return commonlocsList;
    }

    ////////////get the id of all common locations of only one project
    public List<DbCommonlocTrace> getOnlygroIDCommonlocs(String gro) {
        List<DbCommonlocTrace> commonlocsList = new ArrayList<>();
        // Despite the parameter name, the filter is on par3. The result holds one trace per
        // matching row with only the ID set.
        String selectQuery = "SELECT id FROM " + TABLE_COMMONLOCS + " WHERE par3 = ?";
        String[] extraGro = {gro};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraGro);

        if (cursor.moveToFirst()) {
            do {
                DbCommonlocTrace alarm = new DbCommonlocTrace();
                alarm.setID(cursor.getInt(0));
                //to add to the list
                commonlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return commonlocsList;
    }

    /*
     * CustomlocTable - several query
     */

    //////////// save one custom location
    void addAlarm(DbCustomlocTrace alert) {
        // Inserts a DbCustomlocTrace as a new customlocs row. The image is stored as PNG bytes
        // when present, and idp is assigned by SQLite.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAL1, alert.getPal1());
        values.put(KEY_PAL2, alert.getPal2());
        values.put(KEY_PAL3, alert.getPal3());
        values.put(KEY_PAL4, alert.getPal4());
        values.put(KEY_PAL5, alert.getPal5());
        values.put(KEY_PAL6, alert.getPal6());
        if (alert.getPal7() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            alert.getPal7().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_PAL7, out.toByteArray());
        }
        values.put(KEY_PAL8, alert.getPal8());
        values.put(KEY_PAL9, alert.getPal9());
        values.put(KEY_PAL10, alert.getPal10());
        values.put(KEY_PAL11, alert.getPal11());
        db.insert(TABLE_CUSTOMLOCS, null, values);
        db.close();
    }

    ////////////get all customlocations, with or without the icons
    public List<DbCustomlocTrace> getAllCustomlocs(boolean getImage) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        String selectQuery;
        if (getImage) {
            // The sort keys are pal3, then pal4, then pal5, then pal11 descending. Within equal
            // pal3, pal4 and pal5, the row with the largest pal11 comes first.
            selectQuery = "SELECT * FROM " + TABLE_CUSTOMLOCS + " ORDER BY pal3 ASC, pal4 ASC, pal5 ASC,pal11 DESC;";
        } else {
            selectQuery = "SELECT idp, pal1, pal2, pal3, pal4, pal5, pal6, pal8, pal9, pal10, pal11 FROM " + TABLE_CUSTOMLOCS + " ORDER BY pal3 ASC, pal4 ASC, pal5 ASC,pal11 DESC;";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setIDP(cursor.getInt(0));
                alarm.setPal1(cursor.getDouble(1));
                alarm.setPal2(cursor.getDouble(2));
                alarm.setPal3(cursor.getString(3));
                alarm.setPal4(cursor.getString(4));
                alarm.setPal5(cursor.getString(5));
                alarm.setPal6(cursor.getString(6));
                if (getImage) {
                    // With SELECT * the image is at index 7. A NULL blob gives a null Bitmap
                    // instead of a decode call.
                    byte[] blob = cursor.getBlob(7);
                    Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    alarm.setPal7(bmp);
                    alarm.setPal8(cursor.getInt(8));
                    alarm.setPal9(cursor.getInt(9));
                    alarm.setPal10(cursor.getInt(10));
                    alarm.setPal11(cursor.getLong(11));
                } else {
                    alarm.setPal8(cursor.getInt(7));
                    alarm.setPal9(cursor.getInt(8));
                    alarm.setPal10(cursor.getInt(9));
                    alarm.setPal11(cursor.getLong(10));
                }
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return customlocsList;
    }

    ////////////get all IDs of custom locations
    public List<DbCustomlocTrace> getAllIDCustomlocs() {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // Only idp values are returned, in pal3 order. Each trace holds nothing but its IDP.
        String selectQuery = "SELECT idp FROM " + TABLE_CUSTOMLOCS + " ORDER BY pal3 ASC;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setIDP(cursor.getInt(0));
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get only one custom location
    public List<DbCustomlocTrace> getCustomloc(int idp) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Same lookup as getCommonloc but on customlocs by idp. The result is a list of zero or
        // one trace without IDP set.
        Cursor cursor = db.query(false, TABLE_CUSTOMLOCS,
                new String[]{KEY_PAL1, KEY_PAL2, KEY_PAL3, KEY_PAL4, KEY_PAL5, KEY_PAL6, KEY_PAL7, KEY_PAL8, KEY_PAL9, KEY_PAL10, KEY_PAL11},
                KEY_IDP + " = ?", new String[]{String.valueOf(idp)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DbCustomlocTrace alarm = new DbCustomlocTrace();
            alarm.setPal1(cursor.getDouble(0));
            alarm.setPal2(cursor.getDouble(1));
            alarm.setPal3(cursor.getString(2));
            alarm.setPal4(cursor.getString(3));
            alarm.setPal5(cursor.getString(4));
            alarm.setPal6(cursor.getString(5));
            if (cursor.getBlob(6) != null) {
                byte[] blob = cursor.getBlob(6);
                Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                alarm.setPal7(bmp);
            }
            alarm.setPal8(cursor.getInt(7));
            alarm.setPal9(cursor.getInt(8));
            alarm.setPal10(cursor.getInt(9));
            alarm.setPal11(cursor.getLong(10));
            //to add to the list
            customlocsList.add(alarm);
        }
        return customlocsList;
    }

    ////////////get partial custom location description
    public List<DbCustomlocTrace> readCustomloc(int idp) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Reads pal6, the image and pal11 for one idp. The remaining fields of the trace stay at
        // their defaults.
        Cursor cursor = db.query(false, TABLE_CUSTOMLOCS,
                new String[]{KEY_PAL6, KEY_PAL7, KEY_PAL11},
                KEY_IDP + " = ?", new String[]{String.valueOf(idp)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DbCustomlocTrace alarm = new DbCustomlocTrace();
            alarm.setPal6(cursor.getString(0));
            if (cursor.getBlob(1) != null) {
                byte[] blob = cursor.getBlob(1);
                Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                alarm.setPal7(bmp);
            }
            alarm.setPal11(cursor.getLong(2));
            //to add to the list
            customlocsList.add(alarm);
        }
        return customlocsList;
    }

    ////////////update single Custom location
    public int updateCustomloc(DbCustomlocTrace alert) {
        // Updates pal1 to pal6, the image when it is non-null, and pal11 for the row keyed by
        // alert.getIDP(), and returns the number of rows changed. pal8 to pal10 keep their stored
        // values.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAL1, alert.getPal1());
        values.put(KEY_PAL2, alert.getPal2());
        values.put(KEY_PAL3, alert.getPal3());
        values.put(KEY_PAL4, alert.getPal4());
        values.put(KEY_PAL5, alert.getPal5());
        values.put(KEY_PAL6, alert.getPal6());
        if (alert.getPal7() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            alert.getPal7().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_PAL7, out.toByteArray());
        }
        values.put(KEY_PAL11, alert.getPal11());
        return db.update(TABLE_CUSTOMLOCS, values, KEY_IDP + " = ?", new String[]{String.valueOf(alert.getIDP())});
    }

    ////////////set the date of a single Custom location to now
    public int updateDateCustomloc(int idp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The shared oggi field is reset to the current time, and the resulting milliseconds
        // replace pal11 of the single row matching idp. The number of updated rows is returned.
        oggi.setToNow();
        longOggi = oggi.toMillis(false);
        values.put(KEY_PAL11, longOggi);
        return db.update(TABLE_CUSTOMLOCS, values, KEY_IDP + " = ?", new String[]{String.valueOf(idp)});
    }

    ////////////delete single custom location
    public void deleteCustomloc(int idp) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the one customlocs row whose idp matches; an unknown idp removes nothing.
        db.delete(TABLE_CUSTOMLOCS, KEY_IDP + " = ?", new String[]{String.valueOf(idp)});
        db.close();
    }

    ////////////delete locations of project
    public void deleteProjCustomloc(String proj) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every customlocs row whose pal3 equals proj, which can be several rows or none.
        db.delete(TABLE_CUSTOMLOCS, KEY_PAL3 + " = ?", new String[]{String.valueOf(proj)});
        db.close();
    }

    ////////////get the number of customlocations belonging to a project
    public int getProjCustomlocsCount(String proj) {
        // Counts the rows of one project via the cursor's row count. The cursor is closed before
        // returning.
        String countQuery = "SELECT  * FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ?";
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, extraProj);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    ////////////get the number of customlocations independently by the projects
    public int getcustomlocsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_CUSTOMLOCS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        return cursor.getCount();
    }

    ////////////get only only the different projects existing an icon for the project
    public List<DbCustomlocTrace> getProjectCustomlocs() {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // One entry per distinct (pal3, pal8) pair, with the number of rows sharing that pair
        // stored through setContlec.
        String selectQuery = "SELECT  pal3,pal8, COUNT(*) FROM " + TABLE_CUSTOMLOCS + " GROUP BY pal3, pal8;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setPal3(cursor.getString(0));
                alarm.setPal8(cursor.getInt(1));
                alarm.setContlec(cursor.getInt(2));
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get all the different groups existing in only one project
    public List<DbCustomlocTrace> getOnlyprojgruCustomlocs(String proj) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // Within the given project, this gives one entry per pal4 holding its row count and the
        // highest pal9 of those rows.
        String selectQuery = "SELECT  pal4, COUNT(*), MAX(pal9) FROM " + TABLE_CUSTOMLOCS +  " WHERE pal3 = ? GROUP BY pal4";
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraProj);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setPal4(cursor.getString(0));
                alarm.setContlec(cursor.getInt(1));
                alarm.setPal9(cursor.getInt(2));
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get only the different icon of a project
    public List<DbCustomlocTrace> getSingleProjIconCustomlocs(String proj) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // Lists each distinct pal8 value used inside one project; each trace carries only pal8.
        String selectQuery = "SELECT  pal8 FROM " + TABLE_CUSTOMLOCS +  " WHERE pal3 = ? GROUP BY pal8";
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraProj);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setPal8(cursor.getInt(0));
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get only only the different groups existing and the number of locations for each group
    public List<DbCustomlocTrace> getGroupCustomlocs() {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // Counts rows per distinct pal4 across the whole table, merging equal pal4 values from
        // different projects.
        String selectQuery = "SELECT  pal4, COUNT(*) FROM " + TABLE_CUSTOMLOCS + " GROUP BY pal4";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setPal4(cursor.getString(0));
                alarm.setContlec(cursor.getInt(1));
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get all the locations of only one project
    public List<DbCustomlocTrace> getOnlyprojCustomlocs(String proj, boolean getImage) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        String selectQuery;
        // With getImage true all twelve columns are read and the image is at index 7. Otherwise
        // pal7 is skipped and pal8 to pal11 sit at indexes 7 to 10.
        if (getImage) {
            selectQuery = "SELECT * FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ? ORDER BY pal4 ASC;";
        } else {
            selectQuery = "SELECT idp, pal1, pal2, pal3, pal4, pal5, pal6, pal8, pal9, pal10, pal11 FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ? ORDER BY pal4 ASC;";
        }
        String[] extraProj = {proj};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraProj);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setIDP(cursor.getInt(0));
                alarm.setPal1(cursor.getDouble(1));
                alarm.setPal2(cursor.getDouble(2));
                alarm.setPal3(cursor.getString(3));
                alarm.setPal4(cursor.getString(4));
                alarm.setPal5(cursor.getString(5));
                alarm.setPal6(cursor.getString(6));
                if (getImage) {
                    byte[] blob = cursor.getBlob(7);
                    Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    alarm.setPal7(bmp);
                    alarm.setPal8(cursor.getInt(8));
                    alarm.setPal9(cursor.getInt(9));
                    alarm.setPal10(cursor.getInt(10));
                    alarm.setPal11(cursor.getLong(11));
                } else {
                    alarm.setPal8(cursor.getInt(7));
                    alarm.setPal9(cursor.getInt(8));
                    alarm.setPal10(cursor.getInt(9));
                    alarm.setPal11(cursor.getLong(10));
                }
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    ////////////get all the locations of only one project and one group
    public List<DbCustomlocTrace> getOnlygroCustomlocs(String proj, String gro, boolean getImage) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // A null group short-circuits to the empty list, and the database is not opened at all.
        if (gro != null) {
            String selectQuery;
            if (getImage) {
                selectQuery = "SELECT * FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ? AND pal4 = ?";
            } else {
                selectQuery = "SELECT idp, pal1, pal2, pal3, pal4, pal5, pal6, pal8, pal9, pal10, pal11 FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ? AND pal4 = ?";
            }
            String[] extraGro = {proj, gro};
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, extraGro);

            if (cursor.moveToFirst()) {
                do {
                    DbCustomlocTrace alarm = new DbCustomlocTrace();
                    alarm.setIDP(cursor.getInt(0));
                    alarm.setPal1(cursor.getDouble(1));
                    alarm.setPal2(cursor.getDouble(2));
                    alarm.setPal3(cursor.getString(3));
                    alarm.setPal4(cursor.getString(4));
                    alarm.setPal5(cursor.getString(5));
                    alarm.setPal6(cursor.getString(6));
                    if (getImage) {
                        byte[] blob = cursor.getBlob(7);
                        Bitmap bmp = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        alarm.setPal7(bmp);
                        alarm.setPal8(cursor.getInt(8));
                        alarm.setPal9(cursor.getInt(9));
                        alarm.setPal10(cursor.getInt(10));
                        alarm.setPal11(cursor.getLong(11));
                    } else {
                        alarm.setPal8(cursor.getInt(7));
                        alarm.setPal9(cursor.getInt(8));
                        alarm.setPal10(cursor.getInt(9));
                        alarm.setPal11(cursor.getLong(10));
                    }
                    //to add to the list
                    customlocsList.add(alarm);
                } while (cursor.moveToNext());
            }
        }
        return customlocsList;
    }

    ////////////get the id of all locations belonging to one project
    public List<DbCustomlocTrace> getOnlygroIDCustomlocs(String gro) {
        List<DbCustomlocTrace> customlocsList = new ArrayList<>();
        // The filter is on pal3 even though the parameter is named gro. Each returned trace
        // carries only its IDP.
        String selectQuery = "SELECT idp FROM " + TABLE_CUSTOMLOCS + " WHERE pal3 = ?";
        String[] extraGro = {gro};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, extraGro);

        if (cursor.moveToFirst()) {
            do {
                DbCustomlocTrace alarm = new DbCustomlocTrace();
                alarm.setIDP(cursor.getInt(0));
                //to add to the list
                customlocsList.add(alarm);
            } while (cursor.moveToNext());
        }
        return customlocsList;
    }

    /************************************************************************
     *       Camminate Location or Tracces
     *************************************************************************/

    //////////// save one single track
    void addCammin(DbCamminlocTrace track) {
        // Inserts a DbCamminlocTrace as a new camminlocs row. Here the image is pat11, the last
        // column, compressed to PNG when present.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAT1, track.getPat1());
        values.put(KEY_PAT2, track.getPat2());
        values.put(KEY_PAT3, track.getPat3());
        values.put(KEY_PAT4, track.getPat4());
        values.put(KEY_PAT5, track.getPat5());
        values.put(KEY_PAT6, track.getPat6());
        values.put(KEY_PAT7, track.getPat7());
        values.put(KEY_PAT8, track.getPat8());
        values.put(KEY_PAT9, track.getPat9());
        values.put(KEY_PAT10, track.getPat10());
        // Without an image, pat11 is left out of the values and stays NULL in the new row.
        if (track.getPat11() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            track.getPat11().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_PAT11, out.toByteArray());
        }
        db.insert(TABLE_CAMMINLOCS, null, values);
        db.close();
    }

    //////////// get all tracks, with or without the generated icon
    public List<DbCamminlocTrace> getAllCamminlocs(boolean getImage) {
        List<DbCamminlocTrace> camminlocsList = new ArrayList<>();
        String selectQuery;
        if (getImage) {
            // Rows are ordered by pat1 ascending. With SELECT * the image blob is at index 11,
            // after all the other columns.
            selectQuery = "SELECT * FROM " + TABLE_CAMMINLOCS + " ORDER BY pat1 ASC;";
        } else {
            // Without the image the query stops at pat10. Indexes 0 to 10 are the same in both
            // queries, so only index 11 depends on getImage.
            selectQuery = "SELECT idt, pat1, pat2, pat3, pat4, pat5, pat6, pat7, pat8, pat9, pat10 FROM " + TABLE_CAMMINLOCS + " ORDER BY pat1 ASC;";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DbCamminlocTrace track = new DbCamminlocTrace();
                // idt is read as text and parsed to an int, the same way getAllCommonlocs reads
                // its id.
                track.setIDT(Integer.parseInt(cursor.getString(0)));
                track.setPat1(cursor.getLong(1));
                track.setPat2(cursor.getString(2));
                track.setPat3(cursor.getString(3));
                track.setPat4(cursor.getDouble(4));
                track.setPat5(cursor.getDouble(5));
                track.setPat6(cursor.getDouble(6));
                track.setPat7(cursor.getDouble(7));
                track.setPat8(cursor.getFloat(8));
                track.setPat9(cursor.getLong(9));
                track.setPat10(cursor.getLong(10));
                // The && evaluates getBlob(11) only when getImage is true. Without the image the
                // cursor has only eleven columns, so index 11 must not be read.
                if (getImage && cursor.getBlob(11) != null) {
                    byte[] blob = cursor.getBlob(11);
                    Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    track.setPat11(bmp);
                }
                //to add to the list
                camminlocsList.add(track);
            } while (cursor.moveToNext());
        }
        return camminlocsList;
    }

    //////////// read partial description of one track
    public List<DbCamminlocTrace> readCamminloc(int idt) {
        List<DbCamminlocTrace> camminlocsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Reads pat2, pat3, pat6, pat7 and the image for one idt. The result is a list of zero or
        // one trace whose other fields stay at their defaults.
        Cursor cursor = db.query(false, TABLE_CAMMINLOCS,
                new String[]{KEY_PAT2, KEY_PAT3, KEY_PAT6, KEY_PAT7, KEY_PAT11},
                KEY_IDT + " = ?", new String[]{String.valueOf(idt)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DbCamminlocTrace track = new DbCamminlocTrace();
            track.setPat2(cursor.getString(0));
            track.setPat3(cursor.getString(1));
            track.setPat6(cursor.getDouble(2));
            track.setPat7(cursor.getDouble(3));
            if (cursor.getBlob(4) != null) {
                byte[] blob = cursor.getBlob(4);
                Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                track.setPat11(bmp);
            }
            //to add to the list
            camminlocsList.add(track);
        }
        return camminlocsList;
    }

    ////////////delete a single Camminate Location
    public void deleteCamminloc(DbCamminlocTrace track) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by the trace's IDT. The int overload below does the same from a bare id.
        db.delete(TABLE_CAMMINLOCS, KEY_IDT + " = ?", new String[]{String.valueOf(track.getIDT())});
        db.close();
    }

    ////////////delete a single Camminate Location
    public void deleteCamminloc(int idt) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CAMMINLOCS, KEY_IDT + " = ?", new String[]{String.valueOf(idt)});
        db.close();
    }

    ////////////update the name of the single track
    public int updateCamminloc(DbCamminlocTrace alert) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only pat2 and pat3 are written. The return value is the number of rows whose idt
        // matched.
        values.put(KEY_PAT2, alert.getPat2());
        values.put(KEY_PAT3, alert.getPat3());
        return db.update(TABLE_CAMMINLOCS, values, KEY_IDT + " = ?", new String[]{String.valueOf(alert.getIDT())});
    }

    ////////////get all the table fields
    public List<String> getTableFields(String tableName) {
        ArrayList<String> columns = new ArrayList<String>();
        String cmd = "PRAGMA TABLE_INFO(" + tableName + ");";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(cmd, null);
        // The cursor starts before the first row, so moveToNext alone walks every row, and an
        // empty result skips the loop.
        while (cursor.moveToNext())
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        return columns;
    }

    ////////////get how much fields there is in the table
    public int getTableFieldsCount(String tableName) {
        String cmd = "PRAGMA TABLE_INFO(" + tableName + ");";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(cmd, null);
        return cursor.getCount();
    }

    public int getTableCustomFieldsCount() {
        // Fixed to customlocs. With the current layout the count is twelve, which is the threshold
        // the pal11 checks compare against.
        String cmd = "PRAGMA TABLE_INFO(customlocs);";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(cmd, null);
        return cursor.getCount();
    }

}
