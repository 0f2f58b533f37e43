package re.notifica.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import re.notifica.util.Log;

public class NotificareDbHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "NotificareDbHelper";
	
	// increase the database version if you edit any of the onUpgrade code
	private static final int DATABASE_VERSION = 9;
	
	// default name of the database
	private static final String DEFAULT_DATABASE_NAME = "notificare.db";
	
	/**
	 * Inbox rows are keyed by a TEXT _id declared with ON CONFLICT REPLACE, so inserting an _id
	 * that already exists replaces the old row instead of failing.
	 */
	public static final String INBOX_TABLE_NAME = "inbox";
	public static final String INBOX_ITEM_ID_COLUMN_NAME = "item_id";
	public static final String INBOX_NOTIFICATION_COLUMN_NAME = "notification_json";
	public static final String INBOX_TIMESTAMP_COLUMN_NAME = "timestamp";
	public static final String INBOX_STATUS_COLUMN_NAME = "status";
	
	public static final String PASSES_TABLE_NAME = "passes";
	public static final String PASSES_SERIAL_NUMBER_COLUMN_NAME = "serial_number";
	public static final String PASSES_VOIDED_COLUMN_NAME = "voided";
	public static final String PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME = "relevance_date_timestamp";
	public static final String PASSES_MAX_DISTANCE_COLUMN_NAME = "max_distance";
	public static final String PASSES_GROUPING_IDENTIFIER_COLUMN_NAME = "grouping_identifier";
	public static final String PASSES_TYPE_COLUMN_NAME = "pass_type";
	public static final String PASSES_PASS_JSON_COLUMN_NAME = "pass_json";
	public static final String PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME = "expiration_date_timestamp";
	public static final String PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME = "last_updated_timestamp";

	public static final String PURCHASES_TABLE_NAME = "purchases";
	public static final String PURCHASES_TRANSACTION_COLUMN_NAME = "transaction_json";
	public static final String PURCHASES_TIME_COLUMN_NAME = "time";
	public static final String PURCHASES_PRODUCT_ID_COLUMN_NAME = "product_id";
	public static final String PURCHASES_VERIFIED_COLUMN_NAME = "verified";
	
	public static final String INBOX_ITEM_ID_INDEX_NAME = "item_id_index";
	public static final String PASSES_SERIAL_NUMBER_INDEX_NAME = "serial_number_index";
	public static final String PASSES_EXPIRATION_DATE_TIMESTAMP_INDEX_NAME = "expiration_date_timestamp_index";
	
	public static final String PASS_LOCATIONS_TABLE_NAME = "pass_locations";
	public static final String PASS_BEACONS_TABLE_NAME = "pass_beacons";
	
	/**
	 * Each of these clauses has one ? placeholder per column, so callers pass one selection
	 * argument for _id or serial number in that order.
	 */
	public static final String UPDATE_WHERE_CLAUSE = String.format("%s=?", BaseColumns._ID);
	/**
	 * Matches a row by _id only while its status is still 0, so running the update against a row
	 * whose status is already set changes zero rows.
	 */
	public static final String UPDATE_INBOX_WHERE_CLAUSE = String.format("%s=? AND %s=0", BaseColumns._ID, INBOX_STATUS_COLUMN_NAME);
	public static final String DELETE_WHERE_CLAUSE = String.format("%s=?", BaseColumns._ID);
	public static final String UPDATE_PASSES_WHERE_CLAUSE = String.format("%s=?", PASSES_SERIAL_NUMBER_COLUMN_NAME);
	
	// create the inbox table
	private static final String INBOX_TABLE_CREATE = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY ON CONFLICT REPLACE, %s TEXT, %s BLOB, %s BOOLEAN, %s INTEGER)", 
			INBOX_TABLE_NAME, BaseColumns._ID, INBOX_ITEM_ID_COLUMN_NAME, INBOX_NOTIFICATION_COLUMN_NAME, INBOX_STATUS_COLUMN_NAME, INBOX_TIMESTAMP_COLUMN_NAME);
	
	/**
	 * Only used when upgrading from version 2 to 3; a new database gets this column from
	 * INBOX_TABLE_CREATE.
	 */
	private static final String INBOX_TABLE_ADD_TIMESTAMP = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", INBOX_TABLE_NAME, INBOX_TIMESTAMP_COLUMN_NAME);
	
	private static final String INBOX_TABLE_ADD_INBOX_ITEM_ID = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", INBOX_TABLE_NAME, INBOX_ITEM_ID_COLUMN_NAME);
	
	/**
	 * CREATE INDEX has no IF NOT EXISTS here, so it must run once per database: from onCreate for
	 * new databases or from upgradeV3V4 for upgraded ones.
	 */
	private static final String INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID = String.format("CREATE INDEX %s ON %s (%s)", INBOX_ITEM_ID_INDEX_NAME, INBOX_TABLE_NAME, INBOX_ITEM_ID_COLUMN_NAME);
	
	// create the purchases table
	private static final String PURCHASES_TABLE_CREATE = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY ON CONFLICT REPLACE, %s BLOB, %s TEXT, %s INTEGER, %s BOOLEAN)",
			PURCHASES_TABLE_NAME, BaseColumns._ID, PURCHASES_TRANSACTION_COLUMN_NAME, PURCHASES_TIME_COLUMN_NAME, PURCHASES_PRODUCT_ID_COLUMN_NAME, PURCHASES_VERIFIED_COLUMN_NAME);
	
	/**
	 * Unlike inbox and purchases, passes use an autoincrement INTEGER _id, and serial_number is
	 * UNIQUE NOT NULL, so a second insert with the same serial fails instead of replacing the row.
	 */
	private static final String PASSES_TABLE_CREATE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT NOT NULL UNIQUE, %s BOOLEAN, %s INTEGER, %s REAL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
			PASSES_TABLE_NAME, BaseColumns._ID, PASSES_PASS_JSON_COLUMN_NAME, PASSES_SERIAL_NUMBER_COLUMN_NAME, PASSES_VOIDED_COLUMN_NAME, PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME, PASSES_MAX_DISTANCE_COLUMN_NAME, PASSES_GROUPING_IDENTIFIER_COLUMN_NAME, PASSES_TYPE_COLUMN_NAME, PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME, PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME);
	
	private static final String PASSES_TABLE_ADD_INDEX_SERIAL_NUMBER = String.format("CREATE INDEX %s ON %s (%s)", PASSES_SERIAL_NUMBER_INDEX_NAME, PASSES_TABLE_NAME, PASSES_SERIAL_NUMBER_COLUMN_NAME);

	private static final String PASSES_TABLE_ADD_TYPE = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", PASSES_TABLE_NAME, PASSES_TYPE_COLUMN_NAME);
	
	private static final String PASSES_TABLE_ADD_EXPIRATION_DATE_TIMESTAMP = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", PASSES_TABLE_NAME, PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME);

	private static final String PASSES_TABLE_ADD_LAST_UPDATED_TIMESTAMP = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", PASSES_TABLE_NAME, PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME);
	
	private static final String PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP = String.format("CREATE INDEX %s ON %s (%s)", PASSES_EXPIRATION_DATE_TIMESTAMP_INDEX_NAME, PASSES_TABLE_NAME, PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME);
	
	/**
	 * Without IF EXISTS this drop throws SQLiteException when the table is missing, which
	 * upgradeV8V9 catches.
	 */
	private static final String PASS_LOCATIONS_TABLE_DROP = String.format("DROP TABLE %s", PASS_LOCATIONS_TABLE_NAME);
	
	private static final String PASS_BEACONS_TABLE_DROP = String.format("DROP TABLE %s", PASS_BEACONS_TABLE_NAME);

	// use a custom database name
	public NotificareDbHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}
	
	// use the default database name
	public NotificareDbHelper(Context context) {
		super(context, DEFAULT_DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// foreign_keys and recursive_triggers are per-connection settings in SQLite, so they are
		// applied on every open rather than once at creation.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints and recursive triggers
			db.execSQL("PRAGMA foreign_keys=ON;");
			db.execSQL("PRAGMA recursive_triggers=ON;");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full current schema directly, so a new install runs no upgrade steps and
		// never creates the pass_locations or pass_beacons tables.
		db.execSQL(INBOX_TABLE_CREATE);
		db.execSQL(INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID);
		db.execSQL(PURCHASES_TABLE_CREATE);
		db.execSQL(PASSES_TABLE_CREATE);
		db.execSQL(PASSES_TABLE_ADD_INDEX_SERIAL_NUMBER);
		db.execSQL(PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		int version = oldVersion;
		// Pre-increment starts at the version after oldVersion; for example, going from 6 to 9
		// calls upgradeDb with 7, 8 and 9.
		while(++version <= newVersion) {
			upgradeDb(db, version);
		}

	}

	void upgradeDb(SQLiteDatabase db, int version) {

		// Each case applies the single step that reaches that version; versions with no case, such
		// as 1 or anything above 9, fall through and change nothing.
		switch(version){
		case 2:
			upgradeV1V2(db);
			break;
		case 3:
			upgradeV2V3(db);
			break;
		case 4:
			upgradeV3V4(db);
			break;
		case 5:
			upgradeV4V5(db);
			break;
		case 6:
			upgradeV5V6(db);
			break;
		case 7:
			upgradeV6V7(db);
			break;
		case 8:
			upgradeV7V8(db);
			break;
		case 9:
			upgradeV8V9(db);
			break;
		}

	}

	private void upgradeV1V2(SQLiteDatabase db) {
		// Adding Purchases Table
		db.execSQL(PURCHASES_TABLE_CREATE);
	}

	private void upgradeV2V3(SQLiteDatabase db) {
		// Adding Inbox Timestamp
		db.execSQL(INBOX_TABLE_ADD_TIMESTAMP);
	}

	private void upgradeV3V4(SQLiteDatabase db) {
		// Adding Inbox Item ID
		db.execSQL(INBOX_TABLE_ADD_INBOX_ITEM_ID);
		db.execSQL(INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID);
	}

	private void upgradeV4V5(SQLiteDatabase db) {
		// Adding Passbook table
		db.execSQL(PASSES_TABLE_CREATE);
		db.execSQL(PASSES_TABLE_ADD_INDEX_SERIAL_NUMBER);
	}

	/**
	 * Adds pass_type for databases whose passes table was created before the column existed; if
	 * the column is already there, the SQLiteException is logged and ignored.
	 */
	private void upgradeV5V6(SQLiteDatabase db) {
		try {
			db.execSQL(PASSES_TABLE_ADD_TYPE);
		} catch (SQLiteException ex) {
			// adding a column did not work, which typically means it is already in the table
			Log.w(TAG, "Adding column not necessary, was already present in the table");
		}
	}

	/**
	 * Runs the same statement as upgradeV5V6; when both run in one upgrade, this second attempt
	 * hits the duplicate column and lands in the catch.
	 */
	private void upgradeV6V7(SQLiteDatabase db) {
		try {
			db.execSQL(PASSES_TABLE_ADD_TYPE);
		} catch (SQLiteException ex) {
			// adding a column did not work, which typically means it is already in the table
			Log.w(TAG, "Adding column not necessary, was already present in the table");
		}
	}

	/**
	 * Kept as an empty step so the version chain stays continuous; the tables it used to handle
	 * are dropped in version 9.
	 */
	private void upgradeV7V8(SQLiteDatabase db) {
		Log.d(TAG, "upgrade from 7 to 8 not necessary anymore, pass locations and beacons are gone in version 9");
	}
	
	private void upgradeV8V9(SQLiteDatabase db) {
		Log.d(TAG, "disabling foreign key constraints"); 
		// Foreign key enforcement is switched off before the drops; onOpen, which SQLiteOpenHelper
		// calls after onUpgrade, switches it back on.
		db.execSQL("PRAGMA foreign_keys=OFF;");
		Log.d(TAG, "dropping tables for pass locations and beacons");
		// Both drops share one try, so if dropping pass_locations fails, the pass_beacons drop is
		// skipped too.
		try {
			db.execSQL(PASS_LOCATIONS_TABLE_DROP);
			db.execSQL(PASS_BEACONS_TABLE_DROP);
		} catch (SQLiteException ex) {
			// dropping the table did not work, which typically means it is not in the database anymore
			Log.w(TAG, "Dropping tables not necessary, they were not present in the database");
		}
		Log.d(TAG, "Adding column and index for expiration date");
		// If the column already exists, the exception also skips the index creation in the same
		// block.
		try {
			db.execSQL(PASSES_TABLE_ADD_EXPIRATION_DATE_TIMESTAMP);
			db.execSQL(PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP);
		} catch (SQLiteException ex) {
			// adding a column did not work, which typically means it is already in the table
			Log.w(TAG, "Adding column not necessary, was already present in the table");
		}
		// Kept in its own try so the last-updated column is still added when the expiration step
		// above failed.
		try {
			db.execSQL(PASSES_TABLE_ADD_LAST_UPDATED_TIMESTAMP);
		} catch (SQLiteException ex) {
			// adding a column did not work, which typically means it is already in the table
			Log.w(TAG, "Adding column not necessary, was already present in the table");
		}
		
	}

}
