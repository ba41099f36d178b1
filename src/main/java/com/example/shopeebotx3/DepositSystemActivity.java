/*
 * Shows the user's deposit history and lets them start a new automatic deposit, keeping a local
 * database table in step with a remote server. On create and on every resume, stored rows are read
 * from DatabaseHelper into one shared list. A status request to the server may then update one
 * stored row before the list is reloaded, and swiping or tapping refresh repeats that check.
 * Starting a deposit validates an amount in a dialog, posts it with the stored login fields,
 * records the returned total locally and opens PaymentActivity. Network callbacks run off the main
 * thread and hand all UI work back through runOnUiThread.
 */
package com.example.shopeebotx3;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

public class DepositSystemActivity extends AppCompatActivity {

    private static final String TAG = "DepositSystemActivity";
    private static final String PREFS_NAME = "loginPrefs";
    /**
     * Base address for both endpoints. A JVM system property named server.url overrides the
     * built-in default, and each request appends its own /api path.
     */
    private static final String SERVER_URL = System.getProperty("server.url", "https://server.example");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private RecyclerView recyclerViewDeposit;
    private SwipeRefreshLayout swipeRefreshLayout;
    private OkHttpClient client;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * reassigned; a new list would leave the adapter showing the old one.
     */
    private List<DepositItem> depositList;
    private DepositAdapter depositAdapter;
    private CardView btnTambahDeposit;
    private ImageView btnRefresh;
    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_system);
        setTitle("DEPOSIT SYSTEM");

        // One client serves both the submit and the status calls. With 60-second connect, read and
        // write limits, a stalled server can keep the progress dialog or refresh spinner up for
        // about a minute per phase before onFailure fires.
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        dbHelper = new DatabaseHelper(this);

        depositList = new ArrayList<>();

        recyclerViewDeposit = findViewById(R.id.recyclerViewDeposit);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        btnTambahDeposit = findViewById(R.id.btnTambahDeposit);
        btnRefresh = findViewById(R.id.btnRefresh);

        recyclerViewDeposit.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is bound to depositList by reference, which is what lets
        // loadDepositHistoryFromDatabase refresh the screen with a single notifyDataSetChanged.
        depositAdapter = new DepositAdapter(depositList);
        recyclerViewDeposit.setAdapter(depositAdapter);

        // Both refresh gestures run the same request, and every path of checkDepositStatus turns
        // the spinner off again.
        swipeRefreshLayout.setOnRefreshListener(() -> checkDepositStatus());

        btnRefresh.setOnClickListener(v -> checkDepositStatus());

        btnTambahDeposit.setOnClickListener(v -> showTambahDepositDialog());

        // Local rows are shown first so the list is not empty while the request is in flight;
        // checkDepositStatus reloads them once the server answers.
        loadDepositHistoryFromDatabase();
        checkDepositStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming reloads and rechecks, so a row inserted just before PaymentActivity opened
        // shows up when the user comes back.
        loadDepositHistoryFromDatabase();
        checkDepositStatus();
    }

    @Override
    protected void onDestroy() {
        // Recycling the rows stops their checking timers and animations
        recyclerViewDeposit.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Rebuilds depositList from every stored row, placing rows whose status mentions checking,
     * proses or pending ahead of all others. Order inside each group stays as the database
     * returned it, so stored rows A(done), B(pending), C(done) appear as B, A, C. It must run on
     * the main thread because it ends by notifying the adapter.
     */
    private void loadDepositHistoryFromDatabase() {
        depositList.clear();
        List<DatabaseHelper.DepositHistoryItem> dbDepositList = dbHelper.getAllDepositHistory();
        
        List<DepositItem> checkingList = new ArrayList<>();
        List<DepositItem> otherList = new ArrayList<>();
        
        for (DatabaseHelper.DepositHistoryItem dbItem : dbDepositList) {
            DepositItem item = new DepositItem();
            item.totalAmount = dbItem.totalAmount;
            item.createdAt = dbItem.createdAt;
            item.status = dbItem.status;
            // A null start time becomes empty, so the adapter's emptiness test alone decides
            // whether a row gets a running timer.
            item.checkingStartedAt = dbItem.checkingStartedAt != null ? dbItem.checkingStartedAt : "";
            
            // These are the same three words onBindViewHolder treats as checking, so the rows
            // moved to the top are exactly the rows that animate.
            String statusLower = item.status.toLowerCase();
            if (statusLower.contains("checking") || statusLower.contains("proses") || statusLower.contains("pending")) {
                checkingList.add(item);
            } else {
                otherList.add(item);
            }
        }
        
        depositList.addAll(checkingList);
        depositList.addAll(otherList);
        
        depositAdapter.notifyDataSetChanged();
    }

    private void showTambahDepositDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_tambah_deposit, null);

        EditText etJumlahDeposit = dialogView.findViewById(R.id.etJumlahDeposit);
        CardView btnLanjutTransfer = dialogView.findViewById(R.id.btnLanjutTransfer);
        CardView btnBatal = dialogView.findViewById(R.id.btnBatal);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        btnBatal.setOnClickListener(v -> dialog.dismiss());

        btnLanjutTransfer.setOnClickListener(v -> {
            String amountStr = etJumlahDeposit.getText().toString().trim();
            if (amountStr.isEmpty()) {
                Toast.makeText(this, "Masukkan jumlah deposit", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // parseInt rejects decimals, separators such as 10.000 and values beyond int
                // range, and all of these land in the catch below. A negative number parses, then
                // fails the minimum check.
                int amount = Integer.parseInt(amountStr);
                // For example, 9999 keeps the dialog open with the minimum message, while 10000
                // closes it and is submitted.
                if (amount < 10000) {
                    Toast.makeText(this, "Minimum deposit adalah Rp. 10.000", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                submitDepositAuto(amount);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Jumlah tidak valid", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * Posts the chosen amount with the stored login fields. On a success reply carrying a positive
     * total, it stores the deposit locally and opens PaymentActivity. A modal progress dialog
     * blocks the screen meanwhile and is dismissed on every outcome: network failure, success,
     * invalid total, server error message, unparseable reply or failure to build the request.
     */
    private void submitDepositAuto(int amount) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String hwid = preferences.getString("hwid", "");

        // Any missing login field stops the call before a request or progress dialog is created.
        if (username.isEmpty() || password.isEmpty() || hwid.isEmpty()) {
            Toast.makeText(this, "Data login tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Memproses deposit...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            json.put("hwid", hwid);
            json.put("amount", amount);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request request = new Request.Builder()
                    .url(SERVER_URL + "/api/deposit_auto_submit")
                    .post(body)
                    .build();

            // Both callbacks run on an OkHttp background thread, so dialogs and toasts are shown
            // only through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(DepositSystemActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseData = response.body().string();
                        Log.d(TAG, "Deposit submit response: " + responseData);

                        JSONObject responseJson = new JSONObject(responseData);
                        String status = responseJson.optString("status", "");
                        Log.d(TAG, "Status: " + status);

                        if ("success".equalsIgnoreCase(status)) {
                            String expiresAt = responseJson.optString("expires_at", "");
                            String createdAt = "";
                            int totalAmount = 0;
                            int uniqueCode = 0;
                            
                            // The total may arrive as a JSON integer or a decimal, and decimals
                            // are truncated, so 10523.9 becomes 10523. Any other form, such as a
                            // numeric string, goes through optInt, which yields 0 if it cannot
                            // convert.
                            if (responseJson.has("total_amount")) {
                                Object totalAmountObj = responseJson.get("total_amount");
                                if (totalAmountObj instanceof Integer) {
                                    totalAmount = (Integer) totalAmountObj;
                                } else if (totalAmountObj instanceof Double) {
                                    totalAmount = ((Double) totalAmountObj).intValue();
                                } else {
                                    totalAmount = responseJson.optInt("total_amount", 0);
                                }
                            }
                            
                            // The unique code is parsed the same way but is only stored in the
                            // database; neither the list nor PaymentActivity receives it.
                            if (responseJson.has("unique_code")) {
                                Object uniqueCodeObj = responseJson.get("unique_code");
                                if (uniqueCodeObj instanceof Integer) {
                                    uniqueCode = (Integer) uniqueCodeObj;
                                } else if (uniqueCodeObj instanceof Double) {
                                    uniqueCode = ((Double) uniqueCodeObj).intValue();
                                } else {
                                    uniqueCode = responseJson.optInt("unique_code", 0);
                                }
                            }
                            
                            if (responseJson.has("created_at")) {
                                createdAt = responseJson.optString("created_at", "");
                            }
                            
                            // The fallback uses the device clock in the same pattern that
                            // onBindViewHolder parses, so the row still shows a reformatted date.
                            if (createdAt.isEmpty()) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                createdAt = sdf.format(new Date());
                            }

                            Log.d(TAG, "Total amount: " + totalAmount + ", Unique code: " + uniqueCode);

                            // A total of 0 means the field was missing or unconvertible; nothing
                            // is stored and no payment screen opens.
                            if (totalAmount > 0) {
                                // The row is written on the callback thread before the UI hop. Its
                                // status contains both proses and checking, so the reloaded list
                                // puts it on top and animates it.
                                dbHelper.insertDepositAuto(totalAmount, uniqueCode, createdAt, expiresAt, "proses checking");
                                
                                final int finalTotalAmount = totalAmount;
                                runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(DepositSystemActivity.this, PaymentActivity.class);
                                    // PaymentActivity receives only the total amount as an extra.
                                    intent.putExtra("total_amount", finalTotalAmount);
                                    Log.d(TAG, "Starting PaymentActivity with total_amount: " + finalTotalAmount);
                                    startActivity(intent);
                                });
                            } else {
                                runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    Toast.makeText(DepositSystemActivity.this, "Total amount tidak valid", Toast.LENGTH_SHORT).show();
                                });
                            }
                        } else {
                            String message = responseJson.optString("message", "Gagal membuat deposit");
                            Log.d(TAG, "Error message: " + message);
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                Toast.makeText(DepositSystemActivity.this, message, Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing response", e);
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            Toast.makeText(DepositSystemActivity.this, "Error parsing response: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for the status of this user's deposit and writes a usable answer into the
     * matching local row, then reloads the list from the database in every answered case. The
     * refresh spinner is turned off on every path, including missing login data, network failure
     * and unparseable replies.
     */
    private void checkDepositStatus() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String hwid = preferences.getString("hwid", "");

        if (username.isEmpty() || password.isEmpty() || hwid.isEmpty()) {
            Toast.makeText(this, "Data login tidak ditemukan", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            json.put("hwid", hwid);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request request = new Request.Builder()
                    .url(SERVER_URL + "/api/deposit_auto_status")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(DepositSystemActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseData = response.body().string();
                        Log.d(TAG, "Deposit status response: " + responseData);

                        JSONObject responseJson = new JSONObject(responseData);
                        String status = responseJson.optString("status", "");

                        // JSON reading, the database update and the reload all happen on the main
                        // thread inside this block.
                        runOnUiThread(() -> {
                            swipeRefreshLayout.setRefreshing(false);

                            if ("success".equalsIgnoreCase(status)) {
                                String depositStatus = responseJson.optString("deposit_status", "");
                                String createdAt = responseJson.optString("created_at", "");
                                int totalAmount = 0;
                                // The has check makes the get call unlikely to throw, but a
                                // JSONException still falls back to optInt so one bad field cannot
                                // skip the reload.
                                try {
                                    if (responseJson.has("total_amount")) {
                                        Object totalAmountObj = responseJson.get("total_amount");
                                        if (totalAmountObj instanceof Integer) {
                                            totalAmount = (Integer) totalAmountObj;
                                        } else if (totalAmountObj instanceof Double) {
                                            totalAmount = ((Double) totalAmountObj).intValue();
                                        } else {
                                            totalAmount = responseJson.optInt("total_amount", 0);
                                        }
                                    }
                                } catch (JSONException e) {
                                    totalAmount = responseJson.optInt("total_amount", 0);
                                }
                                
                                Log.d(TAG, "Updating deposit status: totalAmount=" + totalAmount + ", createdAt=" + createdAt + ", status=" + depositStatus);
                                
                                // All three values must be present. An empty date or status, or a
                                // total of 0 from a missing or unconvertible field, skips the
                                // write so no row is updated from partial data.
                                if (!createdAt.isEmpty() && !depositStatus.isEmpty() && totalAmount > 0) {
                                    // The row to update is picked by the total amount and creation
                                    // time passed here.
                                    dbHelper.updateDepositStatusByTotalAmount(totalAmount, createdAt, depositStatus);
                                }
                                
                                loadDepositHistoryFromDatabase();
                            } else {
                                // Even when the server reports no success, the list is rebuilt
                                // from local rows so the spinner never ends on a stale screen.
                                loadDepositHistoryFromDatabase();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(DepositSystemActivity.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        } catch (Exception e) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plain row model copied from a database row. status keeps the raw stored text, and
     * onBindViewHolder maps it to a display label.
     */
    public static class DepositItem {
        int totalAmount;
        String createdAt;
        String status;
        String checkingStartedAt;
    }

    /**
     * Draws one card per DepositItem. Rows still being checked also get a pulsing view and a
     * ticking elapsed-time label, whose animator and Handler live on the ViewHolder so they can be
     * stopped when the row is rebound or recycled.
     */
    private class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.ViewHolder> {
        private List<DepositItem> items;

        public DepositAdapter(List<DepositItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_deposit_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DepositItem item = items.get(position);

            // Amounts are formatted as currency for the Indonesian locale with no fraction digits
            // shown.
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            currencyFormat.setMaximumFractionDigits(0);
            holder.tvTotalAmount.setText(currencyFormat.format(item.totalAmount));

            try {
                // A stored "yyyy-MM-dd HH:mm:ss" value is shown as "dd-MM-yyyy HH:mm", dropping
                // the seconds. A null or unparseable value falls to the catch and is shown as
                // stored.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                Date date = inputFormat.parse(item.createdAt);
                if (date != null) {
                    holder.tvCreatedAt.setText(outputFormat.format(date));
                } else {
                    holder.tvCreatedAt.setText(item.createdAt);
                }
            } catch (Exception e) {
                holder.tvCreatedAt.setText(item.createdAt);
            }

            String statusText = item.status;
            boolean isChecking = false;
            // Tests run in order and the first match wins. A status containing both pending and
            // failed shows as checking, one containing success shows as the success label, and an
            // unrecognised status keeps its raw text in the accent colour.
            if (statusText != null) {
                if (statusText.toLowerCase().contains("checking") || statusText.toLowerCase().contains("proses") || statusText.toLowerCase().contains("pending")) {
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorAccent));
                    statusText = "Proses Checking";
                    isChecking = true;
                } else if (statusText.toLowerCase().contains("berhasil") || statusText.toLowerCase().contains("success")) {
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorSuccess));
                    statusText = "Berhasil";
                } else if (statusText.toLowerCase().contains("ditolak") || statusText.toLowerCase().contains("rejected") || statusText.toLowerCase().contains("failed")) {
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    statusText = "Ditolak";
                } else if (statusText.toLowerCase().contains("expired") || statusText.toLowerCase().contains("kadaluarsa")) {
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                    statusText = "Expired";
                } else {
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            } else {
                holder.tvStatus.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            holder.tvStatus.setText(statusText);

            // Holders are reused across rows, so the non-checking branch must stop any animation
            // and timer left over from the row this holder showed before.
            if (isChecking) {
                startCheckingAnimation(holder);
                if (holder.llCheckingText != null) {
                    holder.llCheckingText.setVisibility(View.VISIBLE);
                    if (holder.tvCheckingText != null) {
                        holder.tvCheckingText.setSelected(true);
                        // The posted call repeats the selection once the view has been laid out.
                        holder.tvCheckingText.post(() -> {
                            if (holder.tvCheckingText != null) {
                                holder.tvCheckingText.setSelected(true);
                            }
                        });
                    }
                }
                // Without a stored start time, the label just shows 00.00 and no timer loop
                // starts.
                if (item.checkingStartedAt != null && !item.checkingStartedAt.isEmpty()) {
                    startTimer(holder, item.checkingStartedAt);
                } else {
                    if (holder.tvTimer != null) {
                        holder.tvTimer.setText("00.00");
                    }
                }
            } else {
                stopCheckingAnimation(holder);
                if (holder.llCheckingText != null) {
                    holder.llCheckingText.setVisibility(View.GONE);
                    if (holder.tvCheckingText != null) {
                        holder.tvCheckingText.setSelected(false);
                    }
                }
                stopTimer(holder);
            }
        }

        /**
         * Cancels any previous animator before starting a new one, so rebinding a checking row
         * never stacks animators. Alpha pulses from 0.2 to 0.9 over 2 seconds and back again,
         * endlessly, so one bright-dim cycle takes 4 seconds.
         */
        private void startCheckingAnimation(ViewHolder holder) {
            if (holder.viewCheckingAnimation != null) {
                holder.viewCheckingAnimation.setVisibility(View.VISIBLE);
                holder.viewCheckingAnimation.clearAnimation();
                
                if (holder.alphaAnimator != null) {
                    holder.alphaAnimator.cancel();
                }
                
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.viewCheckingAnimation, "alpha", 0.2f, 0.9f);
                animator.setDuration(2000);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
                
                holder.alphaAnimator = animator;
            }
        }

        /**
         * Hides the pulsing view and cancels and forgets its animator, so a later start begins
         * from a clean holder.
         */
        private void stopCheckingAnimation(ViewHolder holder) {
            if (holder.viewCheckingAnimation != null) {
                holder.viewCheckingAnimation.setVisibility(View.GONE);
                holder.viewCheckingAnimation.clearAnimation();
                
                if (holder.alphaAnimator != null) {
                    holder.alphaAnimator.cancel();
                    holder.alphaAnimator = null;
                }
            }
        }

        /**
         * Shows minutes and seconds elapsed since the given start time, updated once a second.
         * stopTimer runs first so a holder never has two update loops, and a start time that
         * cannot be parsed leaves 00.00.
         */
        private void startTimer(ViewHolder holder, String startedAtStr) {
            stopTimer(holder);
            
            if (holder.tvTimer == null) return;
            
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // A trailing " WIB" is removed so the text matches the parse pattern.
                String cleanStartedAt = startedAtStr.replace(" WIB", "").trim();
                Date startedAtDate = sdf.parse(cleanStartedAt);
                if (startedAtDate == null) {
                    holder.tvTimer.setText("00.00");
                    return;
                }
                
                final long startedAtMillis = startedAtDate.getTime();
                
                // The Handler is created on the thread running onBindViewHolder, so its ticks
                // update the label on that same main thread.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The loop continues only while the holder still has a handler. stopTimer
                        // clears it, so even a tick already queued does not reschedule.
                        if (holder.tvTimer != null && holder.timerHandler != null) {
                            long currentTime = System.currentTimeMillis();
                            // For example, a start 125 seconds ago gives 2 minutes and 5 seconds,
                            // shown as 02.05. Minutes are not capped at 59, so 3700 seconds shows
                            // as 61.40.
                            long elapsedSeconds = (currentTime - startedAtMillis) / 1000;
                            
                            long minutes = elapsedSeconds / 60;
                            long seconds = elapsedSeconds % 60;
                            
                            String timeString = String.format(Locale.getDefault(), "%02d.%02d", minutes, seconds);
                            holder.tvTimer.setText(timeString);
                            
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
                // Both are stored before the first post, so the first tick sees a non-null handler
                // and keeps running.
                holder.timerHandler = handler;
                holder.timerRunnable = runnable;
                handler.post(runnable);
            } catch (Exception e) {
                holder.tvTimer.setText("00.00");
            }
        }

        /**
         * Removes the pending tick and clears both references, which also ends a loop already
         * inside run. It resets the label to 00.00 even when no timer was running.
         */
        private void stopTimer(ViewHolder holder) {
            if (holder.timerHandler != null && holder.timerRunnable != null) {
                holder.timerHandler.removeCallbacks(holder.timerRunnable);
                holder.timerHandler = null;
                holder.timerRunnable = null;
            }
            if (holder.tvTimer != null) {
                holder.tvTimer.setText("00.00");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            super.onViewRecycled(holder);
            stopCheckingAnimation(holder);
            stopTimer(holder);
        }

        /**
         * Any of these views may be null if the row layout lacks that id, which is why every use
         * checks first. The last three fields hold the running animator and timer of the row
         * currently bound.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTotalAmount;
            TextView tvCreatedAt;
            TextView tvStatus;
            View viewCheckingAnimation;
            ViewGroup llCheckingText;
            TextView tvCheckingText;
            TextView tvTimer;
            ObjectAnimator alphaAnimator;
            Handler timerHandler;
            Runnable timerRunnable;

            ViewHolder(View view) {
                super(view);
                tvTotalAmount = view.findViewById(R.id.tvTotalAmount);
                tvCreatedAt = view.findViewById(R.id.tvCreatedAt);
                tvStatus = view.findViewById(R.id.tvStatus);
                viewCheckingAnimation = view.findViewById(R.id.viewCheckingAnimation);
                llCheckingText = view.findViewById(R.id.llCheckingText);
                tvCheckingText = view.findViewById(R.id.tvCheckingText);
                tvTimer = view.findViewById(R.id.tvTimer);
            }
        }
    }
}
