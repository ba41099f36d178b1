/*
 * Keeps the app's local SQLite store of automatic deposits and placed orders, creating both tables
 * on first open and dropping and recreating them on a version change. Deposit rows are written by
 * insertDepositAuto, changed in place by the status and checking-start updates, and read back
 * newest first as DepositHistoryItem objects. Order rows are never inserted here: they are read a
 * page at a time as OrderRecord objects, counted for paging, and updated by order_pesanan_id.
 */
package com.example.shopeebotx3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "app_data.db";
    /**
     * Raising this runs onUpgrade, which drops both tables, so every stored deposit and order is
     * lost on a version bump.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DEPOSIT_AUTO = "deposit_auto";
    private static final String TABLE_ORDERS = "orders";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // created_at and expires_at hold formatted text, not SQLite date values;
        // checking_started_at stays NULL until updateCheckingStartedAt writes it.
        db.execSQL("CREATE TABLE " + TABLE_DEPOSIT_AUTO + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "total_amount INTEGER NOT NULL, "
                + "unique_code INTEGER, "
                + "created_at TEXT, "
                + "expires_at TEXT, "
                + "status TEXT, "
                + "checking_started_at TEXT)");
        // Only jumlah_view is INTEGER; total, start_count and remains are TEXT and come back as
        // strings.
        db.execSQL("CREATE TABLE " + TABLE_ORDERS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "datetime TEXT, "
                + "server TEXT, "
                + "live_link TEXT, "
                + "jumlah_view INTEGER, "
                + "durasi TEXT, "
                + "order_pesanan_id TEXT, "
                + "total TEXT, "
                + "status TEXT, "
                + "status_order TEXT, "
                + "start_count TEXT, "
                + "remains TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPOSIT_AUTO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
        onCreate(db);
    }

    /**
     * Holds the four deposit columns the history list reads; id, unique_code and expires_at are
     * not loaded into it.
     */
    public static class DepositHistoryItem {
        public int totalAmount;
        public String createdAt;
        public String status;
        public String checkingStartedAt;
    }

    public void insertDepositAuto(int totalAmount, int uniqueCode, String createdAt, String expiresAt, String status) {
        ContentValues values = new ContentValues();
        values.put("total_amount", totalAmount);
        values.put("unique_code", uniqueCode);
        values.put("created_at", createdAt);
        values.put("expires_at", expiresAt);
        values.put("status", status);
        getWritableDatabase().insert(TABLE_DEPOSIT_AUTO, null, values);
    }

    public List<DepositHistoryItem> getAllDepositHistory() {
        List<DepositHistoryItem> list = new ArrayList<>();
        // The id DESC order puts the newest row first, and the indexes 0 to 3 below follow the
        // projection array, so the two must change together; an empty table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE_DEPOSIT_AUTO,
                new String[]{"total_amount", "created_at", "status", "checking_started_at"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                DepositHistoryItem item = new DepositHistoryItem();
                item.totalAmount = cursor.getInt(0);
                item.createdAt = cursor.getString(1);
                item.status = cursor.getString(2);
                item.checkingStartedAt = cursor.getString(3);
                list.add(item);
            }
        }
        return list;
    }

    public void updateDepositStatusByTotalAmount(int totalAmount, String createdAt, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Both total_amount and created_at must match, so deposits with the same amount are told
        // apart by their creation text.
        getWritableDatabase().update(TABLE_DEPOSIT_AUTO, values, "total_amount = ? AND created_at = ?",
                new String[]{String.valueOf(totalAmount), createdAt});
    }

    public void updateCheckingStartedAt(int totalAmount) {
        ContentValues values = new ContentValues();
        // Writes the device's current time in the same yyyy-MM-dd HH:mm:ss shape, on every row
        // with this total_amount, whatever its created_at.
        values.put("checking_started_at",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        getWritableDatabase().update(TABLE_DEPOSIT_AUTO, values, "total_amount = ?",
                new String[]{String.valueOf(totalAmount)});
    }

    /**
     * page is 1-based: the offset is (page - 1) * pageSize, so page 2 with size 10 skips the ten
     * newest rows and reads the next ten.
     */
    public List<OrderRecord> getOrdersWithPagination(int page, int pageSize) {
        List<OrderRecord> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT datetime, server, live_link, jumlah_view, durasi, "
                        + "order_pesanan_id, total, status, status_order, start_count, remains FROM " + TABLE_ORDERS
                        + " ORDER BY id DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(pageSize), String.valueOf((page - 1) * pageSize)})) {
            while (cursor.moveToNext()) {
                // Arguments follow the SELECT column order; jumlah_view is read with getInt, so a
                // NULL there becomes 0.
                list.add(new OrderRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10)));
            }
        }
        return list;
    }

    public int getTotalOrderCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_ORDERS, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public void updateOrderStatus(String orderId, String startCount, String status, String remains) {
        ContentValues values = new ContentValues();
        values.put("start_count", startCount);
        values.put("status_order", status);
        values.put("remains", remains);
        // The status argument goes into status_order, leaving the separate status column as it
        // was; if no row has this order_pesanan_id nothing changes.
        getWritableDatabase().update(TABLE_ORDERS, values, "order_pesanan_id = ?", new String[]{orderId});
    }
}
