package re.notifica.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import re.notifica.database.NotificareDbHelper;

public class InboxContentProvider extends ContentProvider {

	// database
	private NotificareDbHelper database;

	// used for the UriMatcher
	private static final int INBOXITEMS = 10;
	private static final int INBOXITEM_ID = 20;

	private static final String AUTHORITY = "re.notifica.contentprovider";

	private static final String BASE_PATH = "inbox";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/inboxitems";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/inboxitem";

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, INBOXITEMS);
		// "#" matches only digits, so in every INBOXITEM_ID branch getLastPathSegment() is a
		// number, e.g. inbox/42 gives "42"; inbox/abc matches nothing and ends in
		// IllegalArgumentException.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", INBOXITEM_ID);
	}

	

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened, created or upgraded on the first
		// getWritableDatabase() call.
		database = new NotificareDbHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Check if the caller has requested a column which does not exists
		checkColumns(projection);

		// Set the table
		queryBuilder.setTables(NotificareDbHelper.INBOX_TABLE_NAME);

		// The builder ANDs the appended id with the caller's selection, so a selection can only
		// narrow the single row.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case INBOXITEMS:
			break;

		case INBOXITEM_ID:
			// Adding the ID to the original query
			queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder); // null variables: Group By, Having
		
		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Check if INBOXITEMS or INBOXITEM_ID and get the database
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		
		long id = 0;
		
		switch (uriType) {
		case INBOXITEMS:
			// Only the collection Uri accepts inserts; inbox/<n> falls to the default branch.
			id = sqlDB.insert(NotificareDbHelper.INBOX_TABLE_NAME, null, values);
			break;
		
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Update all listeners
		getContext().getContentResolver().notifyChange(uri, null);
		
		// Built from CONTENT_URI plus the id, e.g. CONTENT_URI/7; a failed insert
		// gets -1 from SQLiteDatabase.insert and yields CONTENT_URI/-1.
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		// Check if INBOXITEMS or INBOXITEM_ID and get the database
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		
		int rowsDeleted = 0;
		
		switch (uriType) {
		case INBOXITEMS:
			// Deleting from the inbox table
			rowsDeleted = sqlDB.delete(NotificareDbHelper.INBOX_TABLE_NAME, selection, selectionArgs);
			break;

		case INBOXITEM_ID:
			// Deleting an inbox item
			String id = uri.getLastPathSegment();
			// The id is put into the clause as text, so selectionArgs only fill placeholders in
			// selection; with no selection they are dropped and the clause is just _id=<n>.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(NotificareDbHelper.INBOX_TABLE_NAME,
						BaseColumns._ID + "=" + id, 
						null);
			} else {
				rowsDeleted = sqlDB.delete(NotificareDbHelper.INBOX_TABLE_NAME,
						BaseColumns._ID + "=" + id + " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Update all listeners
		getContext().getContentResolver().notifyChange(uri, null);
				
		// Listeners were notified even when no row was deleted.
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		// Check if INBOXITEMS or INBOXITEM_ID and get database
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		
		int rowsUpdated = 0;
		
		switch (uriType) {
		case INBOXITEMS:
			// Updating the inbox table
			rowsUpdated = sqlDB.update(NotificareDbHelper.INBOX_TABLE_NAME, values, selection, selectionArgs);
			break;

		case INBOXITEM_ID:
			// Updating a specific inbox item
			String id = uri.getLastPathSegment();
			// Same rule as delete: _id=<n> alone, or _id=<n> and selection, with selectionArgs
			// bound only to the caller's placeholders.
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(NotificareDbHelper.INBOX_TABLE_NAME,
						values,
						BaseColumns._ID + "=" + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update(NotificareDbHelper.INBOX_TABLE_NAME, 
						values,
						BaseColumns._ID + "=" + id + " and (" + selection + ")", 
						selectionArgs);
			}
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Update all listeners
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsUpdated;
	}
	
	/**
	 * A null projection passes and means all columns; _id and the listed columns pass, any other name
	 * throws before the query runs. Duplicate names are harmless since both lists become sets.
	 */
	private void checkColumns(String[] projection) {
		// Hard-code available columns
		String[] available = {BaseColumns._ID,
				NotificareDbHelper.INBOX_ITEM_ID_COLUMN_NAME,
				NotificareDbHelper.INBOX_NOTIFICATION_COLUMN_NAME,
				NotificareDbHelper.INBOX_STATUS_COLUMN_NAME,
				NotificareDbHelper.INBOX_TIMESTAMP_COLUMN_NAME};
		
		// Check that the requested columns are actually in the table columns available
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
			
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}

}
