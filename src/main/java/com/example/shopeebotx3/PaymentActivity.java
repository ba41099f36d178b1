/*
 * Shows a payment screen for an amount passed in through the launching intent, formatted as
 * Indonesian rupiah, with the amount's last three digits highlighted as a unique code. Tapping the
 * confirm card runs submitDepositStatus, which posts the stored username, password and hwid to the
 * server's deposit status endpoint. OkHttp handles that call on a worker thread, and the callbacks
 * hop back to the UI thread to dismiss the progress dialog. A success status whose response
 * carries created_at, deposit_status and a positive total_amount updates the matching local
 * deposit record through DatabaseHelper before the activity closes. Any other outcome shows a
 * toast and keeps the screen open.
 */
package com.example.shopeebotx3;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    private static final String TAG = "PaymentActivity";
    private static final String PREFS_NAME = "loginPrefs";
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json; charset=utf-8");
    /**
     * Read once when the class loads, from the JVM system property server.url; the default applies
     * when the property is unset.
     */
    private static final String SERVER_URL = System.getProperty("server.url", "https://shop-server.example");

    private TextView tvTotalAmount;
    private TextView tvKeterangan;
    private ImageView ivRekening;
    private CardView btnSudahTransfer;

    /**
     * Only used for display: onCreate finishes the activity unless it is positive, and the status
     * request never sends it.
     */
    private int totalAmount;
    private OkHttpClient client;
    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setTitle("PEMBAYARAN");

        // Get data from intent
        totalAmount = getIntent().getIntExtra("total_amount", 0);
        
        Log.d(TAG, "PaymentActivity started with total_amount: " + totalAmount);
        
        // Validate that we have a valid amount
        if (totalAmount <= 0) {
            Log.e(TAG, "Invalid total_amount: " + totalAmount);
            Toast.makeText(this, "Jumlah pembayaran tidak valid", Toast.LENGTH_SHORT).show();
            // The return after finish() matters: without it the rest of onCreate would still build
            // the client and bind views for an activity that is already closing.
            finish();
            return;
        }

        // Initialize database helper for deposit records tracking
        dbHelper = new DatabaseHelper(this);

        // Initialize HTTP client
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // Initialize views
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvKeterangan = findViewById(R.id.tvKeterangan);
        ivRekening = findViewById(R.id.ivRekening);
        btnSudahTransfer = findViewById(R.id.btnSudahTransfer);

        // Format currency and display total amount
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        // Whole rupiah only: with zero fraction digits an amount such as 150123 is shown without
        // decimals, using the symbol and separators from the platform's locale data.
        formatter.setMaximumFractionDigits(0);
        tvTotalAmount.setText(formatter.format(totalAmount));

        // Extract last 3 digits of total amount for bold display
        String amountStr = String.valueOf(totalAmount);
        // Example: 150123 becomes "150123", and the last three characters give "123"; amounts of
        // one or two digits give an empty code.
        String last3Digits = amountStr.length() >= 3 ? amountStr.substring(amountStr.length() - 3) : "";
        
        // Create spannable string for keterangan with bold last 3 digits
        String keteranganText = "Harap transfer sesuai dengan jumlah yang tertera di atas.\n\n" +
                "Perhatikan kode unik di belakang jumlah: " + last3Digits + "\n\n" +
                "Kode unik ini akan dikirim ke deposit bersama dengan pengajuan deposit utama Anda.\n\n" +
                "Selesaikan pembayaran maksimal dalam 15 menit.";
        
        SpannableString spannableString = new SpannableString(keteranganText);
        
        // Find position of last 3 digits and make them bold
        String targetString = "kode unik di belakang jumlah: " + last3Digits;
        int startIndex = keteranganText.indexOf(targetString);
        if (startIndex != -1) {
            // The digits sit at the end of targetString, so they start at its length minus the
            // code length. Example: a match at 70 with a 33-character target gives the range 100
            // to 103.
            int digitsStartIndex = startIndex + (targetString.length() - last3Digits.length());
            int digitsEndIndex = digitsStartIndex + last3Digits.length();
            
            // Set specific color for digits (hitam)
            spannableString.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                digitsStartIndex, 
                digitsEndIndex, 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            
            // Make digits bold
            spannableString.setSpan(
                new StyleSpan(Typeface.BOLD), 
                digitsStartIndex, 
                digitsEndIndex, 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        
        tvKeterangan.setText(spannableString);

        // Load rekening image
        ivRekening.setImageResource(R.drawable.rekening);

        // Setup click listener for "Sudah Transfer" button
        btnSudahTransfer.setOnClickListener(v -> {
            // The progress dialog that submitDepositStatus shows is not cancelable, so it covers
            // the screen until a callback dismisses it.
            submitDepositStatus();
        });
    }

    /**
     * Submit deposit status check to API
     */
    private void submitDepositStatus() {
        // Get credentials from SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String hwid = prefs.getString("hwid", "");

        // A missing key reads as "" and counts the same as an empty value; the method returns
        // before any dialog or request is created.
        if (username.isEmpty() || password.isEmpty() || hwid.isEmpty()) {
            Toast.makeText(this, "Data login tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Memproses...");
        progressDialog.setCancelable(false);
        // Every callback path below dismisses this dialog on the UI thread, because it is captured
        // by the lambdas.
        progressDialog.show();

        try {
            // Create request body with HWID
            JSONObject requestJson = new JSONObject();
            requestJson.put("username", username);
            requestJson.put("password", password);
            requestJson.put("hwid", hwid);

            RequestBody body = RequestBody.create(requestJson.toString(), JSON_MEDIA);

            Request request = new Request.Builder()
                    .url(SERVER_URL + "/api/deposit_auto_status")
                    .post(body)
                    .build();

            // Execute request
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Reached for connection errors and for any timeout longer than the 60 seconds
                    // configured per phase; the exception message is shown as it is.
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                            Toast.makeText(PaymentActivity.this,
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The HTTP status code is not checked: the outcome rests only on the JSON
                        // "status" field, and a null body throws into the catch below.
                        String responseBody = response.body().string();
                        Log.d(TAG, "Deposit status response: " + responseBody);

                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // The "" default sends a response without a status to the failure branch.
                        String status = jsonResponse.optString("status", "");

                        runOnUiThread(() -> {
                            progressDialog.dismiss();

                            // The comparison ignores case, so "SUCCESS" also counts.
                            if ("success".equalsIgnoreCase(status)) {
                                // Capture deposit tracking info from response
                                String depositStatus = jsonResponse.optString("deposit_status", "");
                                String createdAt = jsonResponse.optString("created_at", "");
                                // Read numeric total safely (handles number or string)
                                int responseTotal = 0;
                                // The server may send total_amount as an integer, a decimal or a
                                // string. Example: 150123.0 arrives as a Double and truncates to
                                // 150123, while "150123" falls through to optInt's coercion. A
                                // missing key leaves 0, which skips the database update.
                                if (jsonResponse.has("total_amount")) {
                                    try {
                                        Object totalAmountObj = jsonResponse.get("total_amount");
                                        if (totalAmountObj instanceof Integer) {
                                            responseTotal = (Integer) totalAmountObj;
                                        } else if (totalAmountObj instanceof Double) {
                                            responseTotal = ((Double) totalAmountObj).intValue();
                                        } else {
                                            responseTotal = jsonResponse.optInt("total_amount", 0);
                                        }
                                    } catch (JSONException ignore) {
                                        responseTotal = jsonResponse.optInt("total_amount", 0);
                                    }
                                }

                                Log.d(TAG, 
                                    "PaymentActivity updating deposit status: totalAmount=" + responseTotal + 
                                    ", createdAt=" + createdAt + ", status=" + depositStatus);

                                // Both updates are keyed by the total the server reports, not by
                                // this activity's totalAmount. The activity still finishes on
                                // success when any field is missing and nothing is written.
                                if (!createdAt.isEmpty() && !depositStatus.isEmpty() && responseTotal > 0) {
                                    dbHelper.updateCheckingStartedAt(responseTotal);
                                    dbHelper.updateDepositStatusByTotalAmount(responseTotal, createdAt, depositStatus);
                                }
                                // Close activity
                                PaymentActivity.this.finish();
                            } else {
                                // The fallback text is shown when the server returns a non-success
                                // status without a message.
                                String message = jsonResponse.optString("message", "Gagal memproses");
                                Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } catch (Exception e) {
                        // Any failure while reading or parsing the body lands here, including a
                        // non-JSON body or a null body.
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            Toast.makeText(PaymentActivity.this,
                                    "Error parsing response",
                                    Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures while building the request, such as a JSONException from put.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
