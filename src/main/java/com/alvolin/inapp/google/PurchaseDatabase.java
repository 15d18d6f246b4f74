package com.alvolin.inapp.google;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps every order once, by its order id, with its product and purchase state.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String HISTORY_TABLE = "history";

	private final SQLiteOpenHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id holds the order id, so replace overwrites a repeated order instead of adding
				// a second row.
				db.execSQL("CREATE TABLE " + HISTORY_TABLE
						+ " (_id TEXT PRIMARY KEY, product_id TEXT, state INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Stores the order, replacing an earlier state of the same order, and returns how many of the
	 * product's orders are purchased.
	 */
	public synchronized int updatePurchase(String orderId, String productId, Consts.PurchaseState state) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("product_id", productId);
		values.put("state", state.ordinal());
		// Only the latest state of each order counts. For example, o1 PURCHASED twice, o2 CANCELED
		// and o3 PURCHASED give 2.
		db.replace(HISTORY_TABLE, null, values);
		return (int) DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE product_id = ? AND state = ?",
				new String[] { productId, purchased() });
	}

	/**
	 * One row per product: _id is the product id, quantity its purchased orders.
	 */
	public Cursor queryAllPurchasedItems() {
		// The comparison gives 1 or 0 per row. A product whose orders are all canceled or refunded
		// still has a row, with quantity 0.
		return mDatabaseHelper.getReadableDatabase().rawQuery("SELECT product_id AS _id, SUM(state = ?) AS quantity FROM "
				+ HISTORY_TABLE + " GROUP BY product_id", new String[] { purchased() });
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static String purchased() {
		// State is stored as the ordinal, so the query arguments compare that same value.
		return String.valueOf(Consts.PurchaseState.PURCHASED.ordinal());
	}
}
