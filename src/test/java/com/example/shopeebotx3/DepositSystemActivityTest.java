/*
 * Robolectric tests for DepositSystemActivity that seed the deposit table through DatabaseHelper,
 * answer its requests from the local server in ServerTestBase, and then read bound list rows,
 * started intents, toasts and recorded request bodies. They cover list order and status display
 * without a login, the status refresh, a new deposit, the dialog's amount checks and a refused
 * submission. The row helper binds positions through the adapter so rows that are not laid out can
 * still be checked.
 */
package com.example.shopeebotx3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class DepositSystemActivityTest extends ServerTestBase {

    private static final String STATUS = "/api/deposit_auto_status";
    private static final String SUBMIT = "/api/deposit_auto_submit";

    /** Binds row i of the deposit list, as the list does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private View row(DepositSystemActivity activity, int i) {
        // Creating and binding a holder by hand gives a fresh view for any position; idling the
        // main looper afterwards lets anything the bind posts run before the view is read.
        RecyclerView list = activity.findViewById(R.id.recyclerViewDeposit);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        shadowOf(Looper.getMainLooper()).idle();
        return holder.itemView;
    }

    @Test
    public void listShowsStoredDepositsCheckingFirst() {
        DatabaseHelper db = new DatabaseHelper(context);
        // Inserted in this order the ids run 1 to 4, so plain newest-first order would put the
        // expired row first; the checks below expect the checking row ahead of it.
        db.insertDepositAuto(25123, 123, "2026-12-01 10:30:00", "", "success");
        db.insertDepositAuto(30456, 456, "2026-12-02 11:00:00", "", "pending");
        db.insertDepositAuto(40789, 789, "2026-12-03 12:00:00", "", "rejected");
        db.insertDepositAuto(50111, 111, "2026-12-04 13:00:00", "", "expired");
        // Sets checking_started_at 125 seconds in the past on the pending row only; the timer is
        // checked by prefix so the seconds spent building the activity do not break it.
        String startedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 125_000));
        db.getWritableDatabase().execSQL("UPDATE deposit_auto SET checking_started_at = ? WHERE total_amount = 30456",
                new Object[]{startedAt});

        ActivityController<DepositSystemActivity> controller = Robolectric.buildActivity(DepositSystemActivity.class).setup();
        DepositSystemActivity activity = controller.get();

        // logIn is not called, so the activity reports missing login data and sends no request;
        // the rows come only from the database.
        assertTrue(ShadowToast.showedToast("Data login tidak ditemukan"));
        assertEquals(0, server.getRequestCount());
        View checking = row(activity, 0);
        // The optional space lets the check pass whether or not the currency format puts a space
        // after Rp.
        assertTrue(text(checking, R.id.tvTotalAmount).matches("Rp\\s?30\\.456"));
        assertEquals("02-12-2026 11:00", text(checking, R.id.tvCreatedAt));
        assertEquals("Proses Checking", text(checking, R.id.tvStatus));
        assertEquals(context.getColor(R.color.colorAccent), color(checking, R.id.tvStatus));
        assertEquals(View.VISIBLE, checking.findViewById(R.id.llCheckingText).getVisibility());
        assertTrue(text(checking, R.id.tvTimer).startsWith("02.0"));

        assertEquals("Expired", text(row(activity, 1), R.id.tvStatus));
        assertEquals(context.getColor(android.R.color.holo_orange_dark), color(row(activity, 1), R.id.tvStatus));
        assertEquals("Ditolak", text(row(activity, 2), R.id.tvStatus));
        assertEquals(context.getColor(android.R.color.holo_red_dark), color(row(activity, 2), R.id.tvStatus));
        View success = row(activity, 3);
        assertEquals("Berhasil", text(success, R.id.tvStatus));
        assertEquals(context.getColor(R.color.colorSuccess), color(success, R.id.tvStatus));
        assertEquals(View.GONE, success.findViewById(R.id.llCheckingText).getVisibility());

        // Reads the holder the RecyclerView laid out itself, whose timer keeps running; two
        // seconds of idle time after destroy must leave it at 00.00 with the animation hidden.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewDeposit);
        View shown = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(text(shown, R.id.tvTimer).startsWith("02.0"));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00.00", text(shown, R.id.tvTimer));
        assertEquals(View.GONE, shown.findViewById(R.id.viewCheckingAnimation).getVisibility());
    }

    @Test
    public void statusRefreshStoresTheServersStatus() throws Exception {
        logIn();
        new DatabaseHelper(context).insertDepositAuto(25123, 123, "2026-12-16 09:00:00", "", "proses checking");
        answer(STATUS, "{\"status\":\"success\",\"deposit_status\":\"success\","
                + "\"created_at\":\"2026-12-16 09:00:00\",\"total_amount\":25123}");

        DepositSystemActivity activity = Robolectric.buildActivity(DepositSystemActivity.class).setup().get();

        // The row is stored as proses checking and the server answers success, so row 0 turning to
        // Berhasil shows the server's status reached the list.
        waitUntil(() -> "Berhasil".equals(text(row(activity, 0), R.id.tvStatus)));
        assertTrue(bodiesTo(STATUS).contains("\"hwid\":\"HW-1\""));
        // Counting requests before the click shows the refresh button sends a new status request.
        int before = server.getRequestCount();
        activity.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> server.getRequestCount() > before);
    }

    private Dialog openDepositDialog(DepositSystemActivity activity) {
        activity.findViewById(R.id.btnTambahDeposit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.etJumlahDeposit)).setText(amount);
        dialog.findViewById(R.id.btnLanjutTransfer).performClick();
    }

    @Test
    public void newDepositIsStoredAndOpensPayment() throws Exception {
        logIn();
        // The server's total_amount 15123 differs from the typed 15000: the payment intent must
        // carry the server's figure and the request body the typed one.
        answer(SUBMIT, "{\"status\":\"success\",\"total_amount\":15123,\"unique_code\":123,"
                + "\"created_at\":\"2026-12-16 10:00:00\",\"expires_at\":\"2026-12-16 10:15:00\"}");
        ActivityController<DepositSystemActivity> controller = Robolectric.buildActivity(DepositSystemActivity.class).setup();
        DepositSystemActivity activity = controller.get();

        submit(openDepositDialog(activity), "15000");

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(15123, payment.getIntExtra("total_amount", 0));
        assertTrue(bodiesTo(SUBMIT).contains("\"amount\":15000"));
        // After a pause and resume, row 0 must show the new deposit as Proses Checking.
        controller.pause().resume();
        assertEquals("Proses Checking", text(row(activity, 0), R.id.tvStatus));
    }

    @Test
    public void depositDialogRefusesBadAmounts() {
        logIn();
        DepositSystemActivity activity = Robolectric.buildActivity(DepositSystemActivity.class).setup().get();

        Dialog dialog = openDepositDialog(activity);
        submit(dialog, "");
        assertEquals("Masukkan jumlah deposit", ShadowToast.getTextOfLatestToast());
        // 9999 is one below the 10000 minimum; 99999999999 is larger than Integer.MAX_VALUE and
        // gets a different message.
        submit(dialog, "9999");
        assertEquals("Minimum deposit adalah Rp. 10.000", ShadowToast.getTextOfLatestToast());
        submit(dialog, "99999999999");
        assertEquals("Jumlah tidak valid", ShadowToast.getTextOfLatestToast());

        // None of the three amounts closes the dialog or reaches the server, so no body is
        // recorded for the submit path.
        assertTrue(dialog.isShowing());
        assertEquals("", bodiesTo(SUBMIT));
    }

    @Test
    public void refusedDepositShowsTheServersMessage() throws Exception {
        logIn();
        answer(SUBMIT, "{\"status\":\"error\",\"message\":\"Login tidak valid\"}");
        DepositSystemActivity activity = Robolectric.buildActivity(DepositSystemActivity.class).setup().get();

        submit(openDepositDialog(activity), "20000");

        waitUntil(() -> ShadowToast.showedToast("Login tidak valid"));
        // A refused submission starts no payment screen and stores no deposit row.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new DatabaseHelper(context).getAllDepositHistory().isEmpty());
    }
}
