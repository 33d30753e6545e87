/*
 * Exposes the gateway, lamp, lampgroup, scene and master SQLite tables through a ContentProvider.
 * onCreate sets the authority, which rebuilds the static uriMatcher, then opens the database so
 * the nested helper creates or upgrades the tables. delete, insert, query and update each map the
 * URI to a match code from 1 to 5 and run on that code's table, throwing for any URI that matches
 * no code. Writes notify the content resolver.
 */
package com.pelletia.viwa.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class LampProvider extends ContentProvider {

	public LampDatabasehelper databasehelper;
	
	/**
	 * Built by setUriMatcher, which Viwa.setAuthority runs, here in onCreate and again by the
	 * screens that set the authority.
	 */
	public static UriMatcher uriMatcher;  
	
	/**
	 * Only the bare paths are registered, with no # segment, so a URI carrying a row id, such as
	 * the one insert returns, gets NO_MATCH and is rejected by delete, query and update. To act on
	 * one row, pass the table URI with an _id selection. Calling this again replaces the whole
	 * matcher with one built on the current Lamp.getAuthority().
	 */
	public static void setUriMatcher()
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
		uriMatcher.addURI(Lamp.getAuthority(), "gateway", 1);
		uriMatcher.addURI(Lamp.getAuthority(), "lamp", 2);
		uriMatcher.addURI(Lamp.getAuthority(), "lamp_group", 3);
		uriMatcher.addURI(Lamp.getAuthority(), "lamp_scene", 4);
		uriMatcher.addURI(Lamp.getAuthority(), "lamp_master", 5);
	}
	

	@Override
	public boolean onCreate() {
		// Must run first, because uriMatcher stays null until setAuthority builds it and every
		// request method switches on it.
		Viwa.setAuthority(getContext().getPackageName());
		databasehelper = new LampDatabasehelper(getContext(), Viwa.DATABASE_NAME, null, Viwa.VERSION);
		// Opening eagerly runs the helper's onCreate or onUpgrade when the provider starts rather
		// than on the first request.
		databasehelper.getWritableDatabase();
		return true;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databasehelper.getWritableDatabase();
		int count = 0;
		// Path names differ from table names: code 3 (lamp_group) uses lampgroup, code 4
		// (lamp_scene) uses scene and code 5 (lamp_master) uses master. A null selection deletes
		// every row, and the request URI is notified even when count is 0.
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.delete(Viwa.GATEWAY_TABLE_NAME, selection, selectionArgs);
			break;
		case 2:
			count = db.delete("lamp", selection, selectionArgs);
			break;
		case 3:
			count = db.delete("lampgroup", selection, selectionArgs);
			break;
		case 4:
			count = db.delete("scene", selection, selectionArgs);
			break;
		case 5:
			count = db.delete("master", selection, selectionArgs);
			break;	
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = databasehelper.getWritableDatabase();
		
		// The match is evaluated again for each branch. A failed insert returns -1 and skips the
		// return, and since the later codes cannot match, it falls through to the SQLException
		// below, as an unmatched URI does.
		if (this.uriMatcher.match(uri) == 1) {
			long rowId = db.insert(Viwa.GATEWAY_TABLE_NAME, Viwa.GATEWAY_ID, values);
			
			if (rowId > 0) {
				// Example: if SQLite assigns row 7, the returned and notified URI is the gateway
				// content URI with /7 appended.
				Uri noteUri = ContentUris.withAppendedId(Lamp.GATEWAY_CONTENT_URI, rowId);
				this.getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}	
		}
		if (this.uriMatcher.match(uri) == 2) {
			long rowId = db.insert("lamp", "_id", values);
			
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(Lamp.Get_LAMP_CONTENT_URI(), rowId);
				this.getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}	
		}
		if (this.uriMatcher.match(uri) == 3) {
			long rowId = db.insert("lampgroup", "_id", values);
			
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(Lamp.Get_LAMP_GROUP_CONTENT_URI(), rowId);
				this.getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}	
		}
		if (this.uriMatcher.match(uri) == 4) {
			long rowId = db.insert("scene", "_id", values);
			
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(Lamp.Get_LAMP_SCENE_CONTENT_URI(), rowId);
				this.getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}	
		}
		if (this.uriMatcher.match(uri) == 5) {
			// master_id is a TEXT primary key, so rowId here is SQLite's hidden rowid rather than
			// master_id, and that rowid is what gets appended to the returned URI.
			long rowId = db.insert("master", "master_id", values);
			
			if (rowId > 0) {
				Uri noteUri = ContentUris.withAppendedId(Lamp.Get_LAMP_MASTER_CONTENT_URI(), rowId);
				this.getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}	
		}
		
		throw new SQLException("Failed to insert row into " + uri);
	}



	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		System.out.println("BookProvider  query:");
		
		SQLiteDatabase db = databasehelper.getReadableDatabase();
		
		Cursor c;
		
		switch (uriMatcher.match(uri)) {
			case 1:
				c = db.query(Viwa.GATEWAY_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 2:
				c = db.query("lamp", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 3:
				c = db.query("lampgroup", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 4:
				c = db.query("scene", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 5:
				c = db.query("master", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Registers the request URI so the cursor hears the notifyChange calls that delete and
		// update make on the same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databasehelper.getWritableDatabase();
		// As in delete, the match code picks the table, a null selection updates every row, and
		// the change is notified even when no row matched.
		int effCount = 0;
		switch (uriMatcher.match(uri)) {
		case  1:
			effCount = db.update(Viwa.GATEWAY_TABLE_NAME, values, selection, selectionArgs);
			break;
		case 2:
			effCount = db.update("lamp", values, selection, selectionArgs);
			break;
		case 3:
			effCount = db.update("lampgroup", values, selection, selectionArgs);
			break;
		case 4:
			effCount = db.update("scene", values, selection, selectionArgs);
			break;
		case 5:
			effCount = db.update("master", values, selection, selectionArgs);
			break;
			
		default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}				
		getContext().getContentResolver().notifyChange(uri, null);							
		return effCount;
	}
	
	
	/**
	 * A non-static inner class, so each instance belongs to a LampProvider, which passes in
	 * Viwa.DATABASE_NAME and Viwa.VERSION.
	 */
	public class LampDatabasehelper extends SQLiteOpenHelper{

		public LampDatabasehelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){

			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a fresh database file. Scenes and groups link to a gateway only
			// through the text columns scene_vgid and group_vgid.
			db.execSQL( "CREATE TABLE gateway (" +
	        		   Viwa.GATEWAY_ID    + " INTEGER PRIMARY KEY, " +
	        		   Viwa.GATEWAY_VGID  + " TEXT," +
	            	   Viwa.GATEWAY_NAME + " TEXT," +
	            	   Viwa.GATEWAY_IP	+ " TEXT, " +
	            	   Viwa.GATEWAY_MAC + " TEXT, " +
	        		   Viwa.GATEWAY_KEY	+ " TEXT" + ");" );
			
			db.execSQL( "CREATE TABLE lamp (" +
					   "_id"    + " INTEGER PRIMARY KEY, " +
					   "lamp_id" + " TEXT," +
					   "gateway_id"  + " TEXT," +
					   "lamp_data" + " TEXT," +
					   "lamp_name" + " TEXT" +");" );	

			db.execSQL( "CREATE TABLE lampgroup (" +
					   "_id"    + " INTEGER PRIMARY KEY, " +
					   "group_type"  + " TEXT," +
					   "group_name"	+ " TEXT," +
					   "group_num" + " TEXT," +
					   "group_list" + " TEXT," +
					   "group_data"	+ " TEXT," +
					   "group_vgid"	+ " TEXT" + ");" );	
			
			db.execSQL( "CREATE TABLE scene (" +
					   "_id"    + " INTEGER PRIMARY KEY, " +
					   "scene_name"  + " TEXT," +
					   "scene_image" + " TEXT," +
					   "scene_data" + " TEXT," +
					   "scene_state" + " INTEGER," +
					   "scene_vgid"	+ " TEXT" + ");" );	
			
			db.execSQL( "CREATE TABLE master (" +
					   "master_id"    + " TEXT PRIMARY KEY, " +
					   "affiliated"  + " TEXT" + ");" );	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising Viwa.VERSION drops all five tables and recreates them empty, so no stored
			// row is migrated.
			Log.d("qjp",
	                 "---------------Upgrading database from version " +
	              		 oldVersion + " to " +
	              		 newVersion +
	              		 ", which will destroy all old data");
			
			db.execSQL( "DROP TABLE IF EXISTS " + "lamp" );
			db.execSQL( "DROP TABLE IF EXISTS " + "lampgroup");
			db.execSQL( "DROP TABLE IF EXISTS " + "scene");
			db.execSQL( "DROP TABLE IF EXISTS " + "master");
			db.execSQL( "DROP TABLE IF EXISTS " + Viwa.GATEWAY_TABLE_NAME);
			onCreate(db);
		}
		
		
		
	}
}
