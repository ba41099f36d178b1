/*
 * Immutable holder for one row of the orders table, built by
 * DatabaseHelper.getOrdersWithPagination from its cursor and read through plain getters.
 */
package com.example.shopeebotx3;

public class OrderRecord {

    private final String datetime;
    private final String server;
    private final String liveLink;
    /**
     * The only int field, matching the INTEGER jumlah_view column; a NULL in that column arrives
     * here as 0.
     */
    private final int jumlahView;
    private final String durasi;
    private final String orderPesananId;
    private final String total;
    /**
     * status and statusOrder come from separate columns; statusOrder is the one
     * DatabaseHelper.updateOrderStatus rewrites.
     */
    private final String status;
    private final String statusOrder;
    private final String startCount;
    private final String remains;

    /**
     * Parameter order must match the call in getOrdersWithPagination; most neighbours are Strings,
     * so a swap would still compile but mix up fields.
     */
    public OrderRecord(String datetime, String server, String liveLink, int jumlahView, String durasi,
                       String orderPesananId, String total, String status,
                       String statusOrder, String startCount, String remains) {
        this.datetime = datetime;
        this.server = server;
        this.liveLink = liveLink;
        this.jumlahView = jumlahView;
        this.durasi = durasi;
        this.orderPesananId = orderPesananId;
        this.total = total;
        this.status = status;
        this.statusOrder = statusOrder;
        this.startCount = startCount;
        this.remains = remains;
    }

    public String getDatetime() { return datetime; }
    public String getServer() { return server; }
    public String getLiveLink() { return liveLink; }
    public int getJumlahView() { return jumlahView; }
    public String getDurasi() { return durasi; }
    public String getOrderPesananId() { return orderPesananId; }
    public String getTotal() { return total; }
    public String getStatus() { return status; }
    public String getStatusOrder() { return statusOrder; }
    public String getStartCount() { return startCount; }
    public String getRemains() { return remains; }
}
