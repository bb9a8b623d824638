/*
 * Keeps categories and products in a SQLite database and exposes insert, update, delete and query
 * methods for the two tables. open must run first: it builds a DatabaseDBHelper and stores its
 * writable database in db, which every other method uses. Single-row methods pick the row whose id
 * column equals the index argument. Bulk reads turn cursors into lists of _Category or _Product.
 * The reflect methods rewrite stored content from a list after DatabaseTable.scratch has emptied
 * both tables.
 */
package com.galbelor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DatabaseDBAdapter {

	private Context context;
	private SQLiteDatabase db;
	private DatabaseDBHelper dbHelper;

	public DatabaseDBAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized with close and the reflect methods, so these never overlap on one adapter. Each
	 * call builds a new helper and replaces the one held before.
	 */
	public synchronized DatabaseDBAdapter open() throws SQLException {

		dbHelper = new DatabaseDBHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the database opened through the helper. It needs open to have run first, because
	 * dbHelper is null until then.
	 */
	public synchronized void close() {
		dbHelper.close();
	}

	/**
	 * Returns the row id that SQLiteDatabase.insert reports, or -1 when the insert fails. Only the
	 * name is written; the id column fills itself.
	 */
	public long createRowCategory(_Category cat) {

		ContentValues Rowval = new ContentValues();

		Rowval.put(DatabaseTable.COLUMN_CATEGORY_NAME, cat.getCategoria());

		return db.insert(DatabaseTable.TABLE_CATEGORY_NAME, null, Rowval);
	}

	public long createRowProduct(_Product prod) {

		ContentValues Rowval = new ContentValues();

		Rowval.put(DatabaseTable.COLUMN_PRODUCT_IDFAMILY,
				prod.getIdFamilia());
		Rowval.put(DatabaseTable.COLUMN_PRODUCT_PRODUCTS, prod.getProductos());

		return db.insert(DatabaseTable.TABLE_PRODUCT_NAME, null,
				Rowval);
	}

	/**
	 * True when at least one row has an id equal to index. An index that matches no row leaves the
	 * table unchanged and gives false.
	 */
	public boolean updateRowCategory(long index, _Category cat) {

		ContentValues Rowval = new ContentValues();

		Rowval.put(DatabaseTable.COLUMN_CATEGORY_NAME, cat.getCategoria());
		return db.update(DatabaseTable.TABLE_CATEGORY_NAME, Rowval,
				DatabaseTable.COLUMN_CATEGORY_ROWID + "=" + index, null) > 0;
	}

	public boolean updateRowProduct(long index, _Product prod) {

		ContentValues Rowval = new ContentValues();

		Rowval.put(DatabaseTable.COLUMN_PRODUCT_IDFAMILY,
				prod.getIdFamilia());
		Rowval.put(DatabaseTable.COLUMN_PRODUCT_PRODUCTS, prod.getProductos());

		return db.update(DatabaseTable.TABLE_PRODUCT_NAME, Rowval,
				DatabaseTable.COLUMN_PRODUCT_ROWID + "=" + index, null) > 0;
	}

	public boolean deleteCategoryRow(long index) {
		return db.delete(DatabaseTable.TABLE_CATEGORY_NAME,
				DatabaseTable.COLUMN_CATEGORY_ROWID + "=" + index, null) > 0;
	}

	public void deleteAllCategoryRows() {
		db.delete(DatabaseTable.TABLE_CATEGORY_NAME, null, null);
	}

	public boolean deleteProductRow(long index) {
		return db.delete(DatabaseTable.TABLE_PRODUCT_NAME,
				DatabaseTable.COLUMN_PRODUCT_ROWID + "=" + index, null) > 0;
	}

	public void deleteAllProductRows() {
		db.delete(DatabaseTable.TABLE_PRODUCT_NAME, null, null);
	}

	public Cursor fetchAllCategoryEntries() {
		return db.query(DatabaseTable.TABLE_CATEGORY_NAME,
				DatabaseTable.TABLE_CATEGORY_COLUMNS, null, null, null, null,
				null);
	}

	public Cursor fetchAllProductEntries() {
		return db.query(DatabaseTable.TABLE_PRODUCT_NAME,
				DatabaseTable.TABLE_PRODUCT_COLUMNS, null, null, null, null,
				null);
	}

	/**
	 * The cursor is moved to its first row before it is returned. When no row has that id, the
	 * cursor has a count of zero and the caller must check for this.
	 */
	public Cursor fetchCategoryEntry(long index) throws SQLException {
		Cursor mCursor = db.query(true, DatabaseTable.TABLE_CATEGORY_NAME,
				DatabaseTable.TABLE_CATEGORY_COLUMNS,
				DatabaseTable.COLUMN_CATEGORY_ROWID + "=" + index, null, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchProductEntry(long index) throws SQLException {
		Cursor mCursor = db.query(true, DatabaseTable.TABLE_PRODUCT_NAME,
				DatabaseTable.TABLE_PRODUCT_COLUMNS,
				DatabaseTable.COLUMN_PRODUCT_ROWID + "=" + index, null, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Reads only the name column, so each _Category built here has no row id. An empty table makes
	 * moveToFirst fail and gives an empty list. The loop runs getCount times and stops early if
	 * moveToNext fails.
	 */
	public ArrayList<_Category> getAllCategories() {

		ArrayList<_Category> res = new ArrayList<_Category>();

		Cursor resultSet = db.query(DatabaseTable.TABLE_CATEGORY_NAME,
				DatabaseTable.TABLE_CATEGORY_COLUMNS, null, null, null, null,
				null);

		if (resultSet.moveToFirst()) {
			for (int x = 0; x < resultSet.getCount(); x++) {
				String categoria = resultSet.getString(resultSet
						.getColumnIndex(DatabaseTable.COLUMN_CATEGORY_NAME));

				_Category c = new _Category(categoria);
				res.add(c);
				if (!resultSet.moveToNext())
					break;
			}
		}
		// Close the cursor
		resultSet.close();
		return res;
	}

	/**
	 * scratch drops and recreates both tables, so this also empties the product table. Each
	 * category whose name differs from that of an emptied _Category is then inserted. For example,
	 * a list of A, an empty entry and B stores two rows, A then B.
	 */
	public synchronized void reflectCategoryWith(ArrayList<_Category> categorias) {

		dbHelper.scratch(db);

		categorias.trimToSize();
		_Category c = new _Category();
		c.empty();

		for (_Category cat : categorias) {
			if (!cat.getCategoria().equals(c.getCategoria())) { // skip empty categories
				createRowCategory(cat);
			}
		}

	}

	public ArrayList<_Product> getAllProducts() {

		ArrayList<_Product> res = new ArrayList<_Product>();

		Cursor resultSet = db.query(DatabaseTable.TABLE_PRODUCT_NAME,
				DatabaseTable.TABLE_PRODUCT_COLUMNS, null, null, null, null,
				null);

		if (resultSet.moveToFirst()) {
			for (int x = 0; x < resultSet.getCount(); x++) {
				String idFamilia = resultSet
						.getString(resultSet
								.getColumnIndex(DatabaseTable.COLUMN_PRODUCT_IDFAMILY));
				String productos = resultSet
						.getString(resultSet
								.getColumnIndex(DatabaseTable.COLUMN_PRODUCT_PRODUCTS));

				_Product p = new _Product(idFamilia, productos);
				res.add(p);
				if (!resultSet.moveToNext())
					break;
			}
		}
		// Close the cursor
		resultSet.close();
		return res;
	}

	/**
	 * Like reflectCategoryWith, this empties both tables first, so stored categories are lost as
	 * well. Only products whose getProductos differs from that of an emptied _Product are
	 * inserted.
	 */
	public synchronized void reflectProductWith(ArrayList<_Product> productos) {

		dbHelper.scratch(db);

		productos.trimToSize();
		_Product p = new _Product();
		p.empty();

		for (_Product pro : productos) {
			if (!pro.getProductos().equals(p.getProductos())) { // skip empty products

				createRowProduct(pro);
			}
		}

	}

}
