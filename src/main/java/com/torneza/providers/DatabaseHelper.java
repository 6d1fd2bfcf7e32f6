/*
 * Creates and versions the local SQLite database behind the content provider, holding friends,
 * notifications and a generics table. The framework calls onCreate on the first open and onUpgrade
 * when the stored version is below DATABASE_VERSION. Upgrades discard all rows rather than
 * migrating them.
 */
package com.torneza.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "torneza.db";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which wipes all
	 * three tables.
	 */
	private static final int DATABASE_VERSION = 3;

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE friends ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "uid TEXT,"
				+ "username TEXT,"
				+ "usernameCapital TEXT,"
				+ "pcitureUrl TEXT,"
				+ "pciture BLOB,"
				+ "mutual INTEGER,"
				+ "modifiedDate"
				+ " INTEGER NOT NULL DEFAULT 0);");

		database.execSQL("CREATE TABLE notifications ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "sid TEXT,"
				+ "message TEXT,"
				+ "iconUrl TEXT,"
				+ "activity TEXT,"
				+ "receiver TEXT,"
				+ "service TEXT,"
				+ "read INTEGER,"
				+ "type INTEGER,"
				+ "created"
				+ " INTEGER NOT NULL DEFAULT 0);");

		// The numbered int columns read as 0 when not given, while the text and blob columns are
		// left null.
		database.execSQL("CREATE TABLE generics ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "int1 INTEGER NOT NULL DEFAULT 0,"
				+ "int2 INTEGER NOT NULL DEFAULT 0,"
				+ "int3 INTEGER NOT NULL DEFAULT 0,"
				+ "int4 INTEGER NOT NULL DEFAULT 0,"
				+ "text1 TEXT,"
				+ "text2 TEXT,"
				+ "text3 TEXT,"
				+ "kind TEXT,"
				+ "blob1 BLOB);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Every stored version below 3 takes this path, so cached friends, notifications and
		// generics rows are dropped and the schema is rebuilt empty.
		if (oldVersion != 3) {
			database.execSQL("DROP TABLE IF EXISTS friends");
			database.execSQL("DROP TABLE IF EXISTS notifications");
			database.execSQL("DROP TABLE IF EXISTS generics");
			onCreate(database);
		}
	}
}
