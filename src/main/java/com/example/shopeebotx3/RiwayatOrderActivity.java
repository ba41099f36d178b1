/*
 * Shows locally stored orders ten per page and refreshes each order's provider status from the
 * server. loadOrders reads the current page and the total count from DatabaseHelper, binds a fresh
 * OrderAdapter and updates the page label and the buttons. requestOrderStatus reads the same page,
 * posts its non-blank order IDs as a comma-separated list with the stored credentials, and writes
 * each returned status into the database. It then calls loadOrders on the UI thread so the list
 * reflects the new values. currentPage is the state both methods share, and every page change
 * calls loadOrders before requestOrderStatus, so cached rows appear at once and update when the
 * server answers. OrderAdapter renders each record, deriving the shown total and a colored status
 * line from the API and local status strings.
 */
package com.example.shopeebotx3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RiwayatOrderActivity extends AppCompatActivity {

    private static final String TAG = "RiwayatOrderActivity";
    private static final String PREFS_NAME = "loginPrefs";
    private static final String SERVER_URL = System.getProperty("server.url", "https://shop-server.example");
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json; charset=utf-8");
    /**
     * Used both for the page queries and for the page-count arithmetic, so changing it keeps the
     * two consistent.
     */
    private static final int PAGE_SIZE = 10;

    private LoadingDialog loadingDialog;
    private TextView tvTitle;
    private TextView tvPageInfo;
    private ListView listViewOrders;
    private CardView btnPrevPage;
    private CardView btnNextPage;
    private CardView btnRefresh;
    /**
     * Replaced with a new instance on every loadOrders call instead of being updated in place.
     */
    private OrderAdapter adapter;

    private OkHttpClient client;
    private DatabaseHelper dbHelper;
    /**
     * Page numbers start at 1. The listeners keep the value between 1 and the page count, and it
     * resets to 1 whenever a new instance of the activity is created.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riwayat_order);
        setTitle("RIWAYAT ORDER MEMBER");

        loadingDialog = new LoadingDialog(this);
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // Initialize views
        tvTitle = findViewById(R.id.tvTitleRiwayatOrder);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        listViewOrders = findViewById(R.id.listViewOrders);
        btnPrevPage = findViewById(R.id.btnPrevPage);
        btnNextPage = findViewById(R.id.btnNextPage);
        btnRefresh = findViewById(R.id.btnRefresh);
        
        // Initialize database helper
        dbHelper = new DatabaseHelper(this);
        
        // Load initial data and request status
        loadOrders();
        // Runs after loadOrders, so the database rows are visible while the network request is in
        // flight.
        requestOrderStatus();
        
        // Setup refresh button
        btnRefresh.setOnClickListener(v -> requestOrderStatus());
        
        // Setup pagination buttons
        btnPrevPage.setOnClickListener(v -> {
            // The listener keeps its own check as well as the disabled state that loadOrders sets,
            // so currentPage never drops below 1.
            if (currentPage > 1) {
                currentPage--;
                loadOrders();
                requestOrderStatus();
            }
        });
        
        btnNextPage.setOnClickListener(v -> {
            // The count is read again at tap time, so orders added since the last load are
            // included. Example: 23 orders give ceil(2.3) = 3 pages, so Next works from pages 1
            // and 2; 0 orders give 0 pages and the tap does nothing.
            int totalOrders = dbHelper.getTotalOrderCount();
            int totalPages = (int) Math.ceil((double) totalOrders / PAGE_SIZE);
            if (currentPage < totalPages) {
                currentPage++;
                loadOrders();
                requestOrderStatus();
            }
        });
    }
    
    /**
     * Load orders with pagination
     */
    private void loadOrders() {
        // Get paginated orders and display them
        List<OrderRecord> orders = dbHelper.getOrdersWithPagination(currentPage, PAGE_SIZE);
        adapter = new OrderAdapter(this, orders);
        listViewOrders.setAdapter(adapter);
        
        // Update page info
        int totalOrders = dbHelper.getTotalOrderCount();
        // The cast to double avoids integer division. Example: 21/10 would give 2 in integer
        // arithmetic, but ceil(2.1) gives 3; exactly 20 orders give 2.
        int totalPages = (int) Math.ceil((double) totalOrders / PAGE_SIZE);
        if (totalPages == 0) {
            // The clamp only affects the label and the Next test here, so an empty table shows
            // "Halaman 1 dari 1 (0 order)" with both buttons dimmed.
            totalPages = 1; // At least 1 page even if empty
        }
        tvPageInfo.setText("Halaman " + currentPage + " dari " + totalPages + " (" + totalOrders + " order)");
        
        // Update button states
        btnPrevPage.setEnabled(currentPage > 1);
        btnNextPage.setEnabled(currentPage < totalPages);
        
        // Update button alpha based on state
        btnPrevPage.setAlpha(currentPage > 1 ? 1.0f : 0.5f);
        // Alpha 0.5 gives the dimmed look; it mirrors the same conditions passed to setEnabled
        // above.
        btnNextPage.setAlpha(currentPage < totalPages ? 1.0f : 0.5f);
    }

    /**
     * Request order status from API
     */
    private void requestOrderStatus() {
        // Get all orders for current page
        List<OrderRecord> orders = dbHelper.getOrdersWithPagination(currentPage, PAGE_SIZE);
        
        // Extract order IDs from orders
        List<String> orderIds = new ArrayList<>();
        for (OrderRecord order : orders) {
            String orderPesananId = order.getOrderPesananId();
            // Null and blank IDs are dropped and the rest are trimmed, so stray spaces never reach
            // the server's list.
            if (orderPesananId != null && !orderPesananId.trim().isEmpty()) {
                orderIds.add(orderPesananId.trim());
            }
        }
        
        // A page with no order IDs makes no network call and shows no dialog.
        if (orderIds.isEmpty()) {
            // No order IDs to check
            return;
        }

        // Build CSV string
        String ordersCSV = String.join(",", orderIds);
        
        Log.d(TAG, "Requesting status for order IDs: " + ordersCSV);

        // Get credentials from SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        // Missing credentials are only logged; the method returns before the dialog is shown, so
        // the user sees nothing.
        if (username.isEmpty() || password.isEmpty()) {
            Log.e(TAG, "Username or password not found");
            return;
        }

        // Show loading
        loadingDialog.setLoadingText("Memuat status order...");
        // Every path after this point, including the build-error catch, dismisses the dialog.
        loadingDialog.show();

        try {
            // Create request body
            JSONObject requestJson = new JSONObject();
            requestJson.put("username", username);
            requestJson.put("password", password);
            requestJson.put("action", "status");
            requestJson.put("orders", ordersCSV);

            String url = SERVER_URL + "/api/riwayat_status";

            final String jsonBody = requestJson.toString();
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(jsonBody, JSON_MEDIA))
                    .addHeader("Content-Type", "application/json")
                    .build();

            // Execute request
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Failed to fetch order status: " + e.getMessage());
                    runOnUiThread(() -> loadingDialog.dismiss());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply changes nothing in the database; the response is closed
                    // because its body is never read on this path.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Order status API error: " + response.code());
                        runOnUiThread(() -> loadingDialog.dismiss());
                        response.close();
                        return;
                    }

                    try {
                        // A null body leaves an empty string, which fails to parse and lands in
                        // the catch below.
                        String responseBody = "";
                        if (response.body() != null) {
                            responseBody = response.body().string();
                            response.body().close();
                        }

                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String status = jsonResponse.optString("status");

                        if ("success".equalsIgnoreCase(status)) {
                            // The expected shape is a "data" object keyed by order ID, where each
                            // value is an object with start_count, status and remains, or with an
                            // error field.
                            JSONObject dataObj = jsonResponse.optJSONObject("data");
                            
                            if (dataObj != null) {
                                // Iterate through each order_id in data
                                Iterator<String> keys = dataObj.keys();
                                // Every key the server returns is written, matched by order ID in
                                // updateOrderStatus; the loop does not check it against the
                                // requested list.
                                while (keys.hasNext()) {
                                    String orderId = keys.next();
                                    JSONObject orderData = dataObj.optJSONObject(orderId);
                                    
                                    if (orderData != null) {
                                        // Check if there's an error field
                                        if (orderData.has("error")) {
                                            Log.d(TAG, "Order ID " + orderId + " has error: " + orderData.optString("error"));
                                            // An entry with an error keeps whatever status is
                                            // already stored for that order.
                                            continue;
                                        }
                                        
                                        // Extract status fields
                                        String startCount = orderData.optString("start_count", "");
                                        String currentStatus = orderData.optString("status", "");
                                        String remains = orderData.optString("remains", "");
                                        
                                        Log.d(TAG, "Updating order ID " + orderId + 
                                              " - start_count: " + startCount + 
                                              ", status: " + currentStatus + 
                                              ", remains: " + remains);
                                        
                                        // Update status fields in database
                                        dbHelper.updateOrderStatus(orderId, startCount, currentStatus, remains);
                                    }
                                }
                                
                                // loadOrders reads currentPage when this runs, so if the user has
                                // changed page meanwhile, the newly selected page is the one
                                // redrawn.
                                runOnUiThread(() -> {
                                    // Refresh the display with updated data
                                    loadOrders();
                                    loadingDialog.dismiss();
                                });
                            } else {
                                // A success without a data object only closes the dialog, and the
                                // list is not reloaded.
                                runOnUiThread(() -> loadingDialog.dismiss());
                            }
                        } else {
                            String message = jsonResponse.optString("message");
                            Log.e(TAG, "Order status API returned error: " + message);
                            runOnUiThread(() -> loadingDialog.dismiss());
                        }

                    } catch (Exception e) {
                        // Also catches exceptions thrown by the database updates inside the loop;
                        // updates already made stay written.
                        Log.e(TAG, "Error parsing order status response", e);
                        runOnUiThread(() -> loadingDialog.dismiss());
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error building order status request", e);
            // This catch runs on the UI thread, so the dialog is dismissed directly.
            loadingDialog.dismiss();
        }
    }

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates order_item itself. As an inner
     * class, it holds a reference to the activity.
     */
    public class OrderAdapter extends ArrayAdapter<OrderRecord> {
        private Context mContext;
        private List<OrderRecord> orderList;
        
        public OrderAdapter(@NonNull Context context, @NonNull List<OrderRecord> list) {
            super(context, 0, list);
            mContext = context;
            orderList = list;
        }
        
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            OrderRecord currentOrder = getItem(position);
            
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.order_item, parent, false);
            }
            
            TextView tvOrderDate = convertView.findViewById(R.id.tvOrderDate);
            TextView tvLiveLink = convertView.findViewById(R.id.tvLiveLink);
            TextView tvViewCount = convertView.findViewById(R.id.tvViewCount);
            TextView tvTotal = convertView.findViewById(R.id.tvTotal);
            TextView tvStatus = convertView.findViewById(R.id.tvStatus);
            TextView tvOrderId = convertView.findViewById(R.id.tvOrderId);
            TextView tvDurasi = convertView.findViewById(R.id.tvDurasi);
            TextView tvServer = convertView.findViewById(R.id.tvServer);
            TextView tvOrderStatus = convertView.findViewById(R.id.tvOrderStatus);
            
            // Populate data
            tvOrderDate.setText(currentOrder.getDatetime());
            
            // Server info (opsional)
            String server = currentOrder.getServer();
            if (server != null && !server.isEmpty()) {
                tvServer.setText(server);
                tvServer.setVisibility(View.VISIBLE);
            } else {
                tvServer.setVisibility(View.GONE);
            }
            
            tvLiveLink.setText(currentOrder.getLiveLink());
            tvViewCount.setText("Views: " + currentOrder.getJumlahView());
            
            // Durasi (opsional)
            String durasi = currentOrder.getDurasi();
            if (durasi != null && !durasi.isEmpty()) {
                tvDurasi.setText("Durasi: " + durasi);
                tvDurasi.setVisibility(View.VISIBLE);
            } else {
                tvDurasi.setVisibility(View.GONE);
            }
            
            // Order ID (opsional)
            String orderPesananId = currentOrder.getOrderPesananId();
            if (orderPesananId != null && !orderPesananId.isEmpty()) {
                // Tampilkan hanya 6 digit terakhir
                String displayId = orderPesananId.length() > 6 ? 
                    orderPesananId.substring(orderPesananId.length() - 6) : orderPesananId;
                tvOrderId.setText("ID Pesanan: " + displayId);
                tvOrderId.setVisibility(View.VISIBLE);
            } else {
                tvOrderId.setVisibility(View.GONE);
            }
            
            // Set total with conditional logic based on status_order from API
            String statusOrder = currentOrder.getStatusOrder();
            String displayTotal;
            
            // The API status takes precedence: the local status is consulted only when
            // status_order is blank. Example: API "Completed" with local "failed" still shows the
            // full total.
            if (statusOrder != null && !statusOrder.trim().isEmpty()) {
                String statusLower = statusOrder.toLowerCase();
                // Jika status order dari API adalah canceled, tampilkan Rp. 0
                if (statusLower.contains("canceled") || statusLower.contains("cancelled") || statusLower.contains("dibatalkan")) {
                    displayTotal = "Rp. 0";
                } else {
                    // Jika tidak canceled, gunakan harga asli
                    displayTotal = currentOrder.getTotal();
                }
            } else {
                // Fallback ke status lokal jika status_order tidak ada
                String status = currentOrder.getStatus();
                if (status != null && !status.trim().isEmpty()) {
                    String statusLower = status.toLowerCase();
                    // Any listed word anywhere in the local status zeroes the total. Example:
                    // "Order gagal diproses" shows "Rp. 0", while an unmatched status keeps the
                    // stored total.
                    if (statusLower.contains("failed") || 
                        statusLower.contains("gagal") ||
                        statusLower.contains("error") ||
                        statusLower.contains("rejected") ||
                        statusLower.contains("ditolak") ||
                        statusLower.contains("timeout") ||
                        statusLower.contains("canceled") ||
                        statusLower.contains("dibatalkan")) {
                        displayTotal = "Rp. 0";
                    } else {
                        displayTotal = currentOrder.getTotal();
                    }
                } else {
                    displayTotal = currentOrder.getTotal();
                }
            }
            
            tvTotal.setText(displayTotal);
            
            // Status order dari database
            String orderStatus = currentOrder.getStatus();
            if (orderStatus != null && !orderStatus.trim().isEmpty()) {
                // Shows the local status text unchanged, separate from the API status line below.
                tvStatus.setText(orderStatus);
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.GONE);
            }
            
            // Display status dari API (start_count, status_order, remains)
            String startCount = currentOrder.getStartCount();
            String remains = currentOrder.getRemains();

            // Cek apakah status order adalah canceled/dibatalkan
            boolean isCanceled = false;
            if (statusOrder != null && !statusOrder.trim().isEmpty()) {
                String statusOrderLower = statusOrder.toLowerCase();
                // Uses the same three words as the total rule, so a row whose total is zeroed by
                // the API status is also the one colored red.
                isCanceled = statusOrderLower.contains("canceled") || 
                           statusOrderLower.contains("cancelled") ||
                           statusOrderLower.contains("dibatalkan");
            }

            // The status line appears if any of the three values is non-empty. Example:
            // start_count "100", status "In progress" and an empty remains give "View awal: 100 |
            // Status: in progress".
            if ((startCount != null && !startCount.isEmpty()) || 
                (statusOrder != null && !statusOrder.isEmpty()) || 
                (remains != null && !remains.isEmpty())) {
                
                StringBuilder statusText = new StringBuilder();
                if (startCount != null && !startCount.isEmpty()) statusText.append("View awal: ").append(startCount);
                if (statusOrder != null && !statusOrder.isEmpty()) {
                    // The separator is added only when a value already comes before it, so the
                    // line never starts with " | ".
                    if (statusText.length() > 0) statusText.append(" | ");
                    String translatedStatus = translateStatus(statusOrder);
                    statusText.append("Status: ").append(translatedStatus);
                }
                if (remains != null && !remains.isEmpty()) {
                    if (statusText.length() > 0) statusText.append(" | ");
                    statusText.append("Sisa view: ").append(remains);
                }
                
                tvOrderStatus.setText(statusText.toString());
                
                // Ubah warna menjadi merah jika canceled/dibatalkan
                if (isCanceled) {
                    // Both colors are set explicitly because a recycled row would otherwise keep
                    // the last color it was given.
                    tvOrderStatus.setTextColor(Color.parseColor("#FF6B6B")); // Merah
                } else {
                    tvOrderStatus.setTextColor(Color.parseColor("#4CAF50")); // Hijau (default)
                }
                
                tvOrderStatus.setVisibility(View.VISIBLE);
            } else {
                tvOrderStatus.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * The first matching branch wins, so order matters: "Partially completed" contains
         * "partial" and returns "Sebagian" before the completed check. Anything containing
         * "progress" returns lowercase "in progress", and unrecognized text is returned unchanged.
         */
        private String translateStatus(String status) {
            if (status == null) return "";
            
            String statusLower = status.toLowerCase();
            if (statusLower.contains("in progress") || statusLower.contains("progress")) {
                return "in progress";
            } else if (statusLower.contains("partial")) {
                return "Sebagian";
            } else if (statusLower.contains("completed") || statusLower.contains("complete")) {
                return "Selesai";
            } else if (statusLower.contains("pending")) {
                return "Menunggu";
            } else if (statusLower.contains("cancelled") || statusLower.contains("canceled")) {
                return "Dibatalkan";
            }
            return status;
        }
    }
}
