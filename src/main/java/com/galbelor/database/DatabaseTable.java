/*
 * Defines the schema of the categorias and productos tables and the SQL that creates, rebuilds and
 * empties them. Column names and type strings sit in parallel arrays, where the same index pairs a
 * name with its type. The create statements are joined from these arrays. DatabaseDBHelper calls
 * onCreate and onUpgrade, and the adapter's reflect methods reach scratch through the helper.
 */
package com.galbelor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseTable {

	private static final int DATABASE_VERSION = 1;
	private static final String LOGTAG = "DATABASE";

	public static final String TABLE_CATEGORY_NAME = "categorias";
	public static final String COLUMN_CATEGORY_NAME = "categoria";
	public static final String COLUMN_CATEGORY_ROWID = "id";
	/**
	 * The adapter also uses this array as its query projection. Index 0 must stay the id column,
	 * because the create statement pairs it index by index with TABLE_CATEGORY_COLTYPES.
	 */
	public static final String[] TABLE_CATEGORY_COLUMNS = {
			DatabaseTable.COLUMN_CATEGORY_ROWID,
			DatabaseTable.COLUMN_CATEGORY_NAME };

	private static final String[] TABLE_CATEGORY_COLTYPES = {
			"integer primary key autoincrement", "text not null" }; // el orden
																	// de
																	// esta
																	// lista
																	// se debe
																	// corresponder
																	// con
																	// TABLE_CATEGORY_COLUMNS

	public static final String TABLE_PRODUCT_NAME = "productos";
	public static final String COLUMN_PRODUCT_IDFAMILY = "idFamilia";
	public static final String COLUMN_PRODUCT_PRODUCTS = "lista_productos";
	public static final String COLUMN_PRODUCT_ROWID = "id";
	public static final String[] TABLE_PRODUCT_COLUMNS = {
			DatabaseTable.COLUMN_PRODUCT_ROWID,
			DatabaseTable.COLUMN_PRODUCT_IDFAMILY,
			DatabaseTable.COLUMN_PRODUCT_PRODUCTS };

	/**
	 * Both text columns are not null, so an insert that lacks idFamilia or lista_productos fails.
	 */
	private static final String[] TABLE_PRODUCT_COLTYPES = {
			"integer primary key autoincrement", "text not null", "text not null" }; // el
																						// orden
																						// de
																						// esta
																						// lista
																						// se
																						// debe
																						// corresponder
																						// con
																						// TABLE_PRODUCT_COLUMNS

	private static final String TABLE_CREATE_CATEGORY = "create table "
			+ TABLE_CATEGORY_NAME + "(" + TABLE_CATEGORY_COLUMNS[0] + " "
			+ TABLE_CATEGORY_COLTYPES[0] + "," + TABLE_CATEGORY_COLUMNS[1]
			+ " " + TABLE_CATEGORY_COLTYPES[1] + ");";

	/**
	 * Produces: create table productos(id integer primary key autoincrement,idFamilia text not
	 * null,lista_productos text not null);
	 */
	private static final String TABLE_CREATE_PRODUCT = "create table "
			+ TABLE_PRODUCT_NAME + "(" + TABLE_PRODUCT_COLUMNS[0] + " "
			+ TABLE_PRODUCT_COLTYPES[0] + "," + TABLE_PRODUCT_COLUMNS[1] + " "
			+ TABLE_PRODUCT_COLTYPES[1] + "," + TABLE_PRODUCT_COLUMNS[2] + " "
			+ TABLE_PRODUCT_COLTYPES[2] + ");";

	public static void onCreate(SQLiteDatabase database) {

		database.execSQL(TABLE_CREATE_CATEGORY);
		database.execSQL(TABLE_CREATE_PRODUCT);
	}

	/**
	 * The version numbers are only logged. Any upgrade drops both tables with all their rows and
	 * recreates them empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_NAME);
		onCreate(database);
	}

	/**
	 * IF EXISTS lets this run even when a table is missing. Afterwards both tables exist and are
	 * empty.
	 */
	public static void scratch(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY_NAME);
		database.execSQL(TABLE_CREATE_CATEGORY);

		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_NAME);
		database.execSQL(TABLE_CREATE_PRODUCT);
	}
}
