/*
 * Robolectric tests for PaymentActivity, each opened with only a total_amount extra, covering the
 * amount and instruction display, the refusal of a zero amount, and the status check behind
 * btnSudahTransfer against the local server in ServerTestBase, including what that check writes to
 * the deposit table.
 */
package com.example.shopeebotx3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PaymentActivityTest extends ServerTestBase {

    private static final String STATUS = "/api/deposit_auto_status";

    /**
     * Passes nothing but total_amount, so anything else the screen shows has to come from that
     * amount or from stored data.
     */
    private PaymentActivity open(int totalAmount) {
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("total_amount", totalAmount);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void showsAmountInstructionsWithBoldUniqueCodeAndAccountImage() {
        PaymentActivity activity = open(15123);

        assertTrue(((TextView) activity.findViewById(R.id.tvTotalAmount)).getText().toString().matches("Rp\\s?15\\.123"));
        Spanned keterangan = (Spanned) ((TextView) activity.findViewById(R.id.tvKeterangan)).getText();
        StyleSpan[] bold = keterangan.getSpans(0, keterangan.length(), StyleSpan.class);
        // Exactly one bold span is allowed, and it must cover 123, the last three digits of 15123.
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("123", keterangan.subSequence(keterangan.getSpanStart(bold[0]), keterangan.getSpanEnd(bold[0])).toString());
        ImageView rekening = activity.findViewById(R.id.ivRekening);
        assertEquals(R.drawable.rekening, shadowOf(rekening.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void invalidAmountClosesTheScreen() {
        // An amount of 0 is refused with a toast and the screen finishes at once.
        PaymentActivity activity = open(0);

        assertEquals("Jumlah pembayaran tidak valid", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sudahTransferRecordsCheckingStartAndCloses() throws Exception {
        logIn();
        DatabaseHelper db = new DatabaseHelper(context);
        // The deposit is stored as proses checking and the server answers pending, so reading
        // pending back shows the click copied the server's status into the row.
        db.insertDepositAuto(15123, 123, "2026-12-16 10:00:00", "2026-12-16 10:15:00", "proses checking");
        answer(STATUS, "{\"status\":\"success\",\"deposit_status\":\"pending\","
                + "\"created_at\":\"2026-12-16 10:00:00\",\"total_amount\":15123}");
        PaymentActivity activity = open(15123);

        activity.findViewById(R.id.btnSudahTransfer).performClick();

        waitUntil(activity::isFinishing);
        DatabaseHelper.DepositHistoryItem deposit = db.getAllDepositHistory().get(0);
        assertEquals("pending", deposit.status);
        // checking_started_at is parsed with the same pattern DatabaseHelper writes, and must lie
        // within a minute of now.
        long startedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse(deposit.checkingStartedAt).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - startedAt) < 60_000);
    }

    @Test
    public void sudahTransferShowsTheServersError() throws Exception {
        logIn();
        // No deposit row is stored here; the server's message must be toasted and the screen must
        // stay open.
        answer(STATUS, "{\"status\":\"error\",\"message\":\"Belum ada deposit\"}");
        PaymentActivity activity = open(15123);

        activity.findViewById(R.id.btnSudahTransfer).performClick();

        waitUntil(() -> ShadowToast.showedToast("Belum ada deposit"));
        assertFalse(activity.isFinishing());
    }
}
