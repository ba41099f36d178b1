/*
 * Robolectric tests for RiwayatOrderActivity that insert order rows straight into the orders
 * table, since DatabaseHelper has no insert for orders. They then check paging, how each row shows
 * its total and status, and the status refresh that runs against the local server in
 * ServerTestBase. Rows are read by asking the ListView adapter for the view at a position.
 */
package com.example.shopeebotx3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

public class RiwayatOrderActivityTest extends ServerTestBase {

    private static final String STATUS = "/api/riwayat_status";

    /**
     * Leaves server, durasi, start_count and remains NULL; passing null for statusOrder leaves
     * status_order empty too.
     */
    private void storeOrder(String orderId, String total, String status, String statusOrder) {
        ContentValues values = new ContentValues();
        values.put("datetime", "2026-12-16 08:00:00");
        values.put("live_link", "https://live.example/" + orderId);
        values.put("jumlah_view", 100);
        values.put("order_pesanan_id", orderId);
        values.put("total", total);
        values.put("status", status);
        values.put("status_order", statusOrder);
        new DatabaseHelper(context).getWritableDatabase().insert("orders", null, values);
    }

    private View row(RiwayatOrderActivity activity, int i) {
        ListView list = activity.findViewById(R.id.listViewOrders);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void ordersArePagedTenAtATime() {
        // Eleven orders give two pages: ten rows, then one, with the newest order first on page 1.
        for (int i = 1; i <= 11; i++) storeOrder(String.format("ORD%04d", i), "Rp. 5.000", "success", null);
        RiwayatOrderActivity activity = Robolectric.buildActivity(RiwayatOrderActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewOrders);
        View prev = activity.findViewById(R.id.btnPrevPage);
        View next = activity.findViewById(R.id.btnNextPage);

        assertEquals(10, list.getAdapter().getCount());
        assertEquals("ID Pesanan: RD0011", text(row(activity, 0), R.id.tvOrderId));
        assertEquals("Halaman 1 dari 2 (11 order)", text(activity.getWindow().getDecorView(), R.id.tvPageInfo));
        // On the first page the previous button is disabled and drawn at half alpha, and clicking
        // it keeps the ten rows; the same holds for next on the last page.
        assertFalse(prev.isEnabled());
        assertEquals(0.5f, prev.getAlpha(), 0f);
        prev.performClick();
        assertEquals(10, list.getAdapter().getCount());

        next.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ID Pesanan: RD0001", text(row(activity, 0), R.id.tvOrderId));
        assertEquals("Halaman 2 dari 2 (11 order)", text(activity.getWindow().getDecorView(), R.id.tvPageInfo));
        assertFalse(next.isEnabled());
        assertEquals(0.5f, next.getAlpha(), 0f);
        assertTrue(prev.isEnabled());
        next.performClick();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void orderRowsFollowTheStatusRules() {
        // Inserted in id order, so the newest-first list shows them reversed: ORD0003 at position
        // 0 and ORD0001 at position 2.
        storeOrder("ORD0001", "Rp. 5.000", "success", "Canceled");
        storeOrder("ORD0002", "Rp. 7.000", "failed", null);
        storeOrder("ORD0003", "Rp. 9.000", "success", "Completed");
        RiwayatOrderActivity activity = Robolectric.buildActivity(RiwayatOrderActivity.class).setup().get();

        View completed = row(activity, 0);
        assertEquals("Rp. 9.000", text(completed, R.id.tvTotal));
        assertEquals("Status: Selesai", text(completed, R.id.tvOrderStatus));
        assertEquals(Color.parseColor("#4CAF50"), color(completed, R.id.tvOrderStatus));
        View failed = row(activity, 1);
        // A failed order and a Canceled one both show Rp. 0 instead of their stored total; with no
        // status_order the status line is hidden.
        assertEquals("Rp. 0", text(failed, R.id.tvTotal));
        assertEquals(View.GONE, failed.findViewById(R.id.tvOrderStatus).getVisibility());
        View canceled = row(activity, 2);
        assertEquals("Rp. 0", text(canceled, R.id.tvTotal));
        assertEquals("Status: Dibatalkan", text(canceled, R.id.tvOrderStatus));
        assertEquals(Color.parseColor("#FF6B6B"), color(canceled, R.id.tvOrderStatus));
    }

    @Test
    public void statusRefreshStoresEachAnsweredOrder() throws Exception {
        logIn();
        storeOrder("ORD0001", "Rp. 5.000", "success", null);
        storeOrder("ORD0002", "Rp. 5.000", "success", "Pending");
        // The half-second header delay keeps the request open long enough to see the LoadingDialog
        // showing with its message before the answer arrives.
        answers.put(STATUS, new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS).setBody(
                "{\"status\":\"success\",\"data\":{\"ORD0001\":{\"start_count\":\"120\",\"status\":\"Partial\","
                        + "\"remains\":\"30\"},\"ORD0002\":{\"error\":\"Order tidak ditemukan\"}}}"));

        RiwayatOrderActivity activity = Robolectric.buildActivity(RiwayatOrderActivity.class).setup().get();

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertEquals("Memuat status order...", text(loading.getWindow().getDecorView(), R.id.tvLoadingText));
        waitUntil(() -> !loading.isShowing());
        // Order ids are sent comma-joined in list order, newest first. ORD0002's error answer
        // leaves its stored Pending status showing, while ORD0001 shows the start count, status
        // and remains from the answer.
        assertTrue(bodiesTo(STATUS).contains("\"orders\":\"ORD0002,ORD0001\""));
        assertEquals("Status: Menunggu", text(row(activity, 0), R.id.tvOrderStatus));
        assertEquals("View awal: 120 | Status: Sebagian | Sisa view: 30", text(row(activity, 1), R.id.tvOrderStatus));

        // Exactly two requests after the click mean the opening load sent one and the refresh
        // button one more.
        activity.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> server.getRequestCount() == 2);
    }
}
