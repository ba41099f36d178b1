#!/usr/bin/env python3
"""Stand-in for the shop's server that the app talks to (the real one can't be had here).

A billing stand-in: it keeps its state in memory, checks the login against the accounts it was started
with, and answers every deposit unpaid ("pending", then "expired" after its expires_at) until a bank
transfer of exactly its total is recorded through the stand-in's own route POST /bank/transfer.

    python3 stubs/shop_server.py PORT --user NAME:PASSWORD [--user ...] [--orders FILE]

Routes (JSON in, JSON out; every answer has "status": "success", or another word with "message"):
    POST /api/deposit_auto_submit  {username, password, hwid, amount}
    POST /api/deposit_auto_status  {username, password, hwid}        -> the user's newest deposit
    POST /api/riwayat_status       {username, password, action: "status", orders: "id,id,..."}
    POST /bank/transfer            {amount}                          (stand-in only)
FILE is a JSON object: order id -> {"start_count", "status", "remains"}.
"""
import argparse
import json
import random
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TIME_FORMAT = "%Y-%m-%d %H:%M:%S"
DEPOSIT_MINUTES = 15
MINIMUM_DEPOSIT = 10000


class Shop:
    def __init__(self, accounts, orders):
        self.accounts = accounts
        self.orders = orders
        self.deposits = []  # dicts in the order they were made
        self.lock = threading.Lock()

    def status_of(self, deposit):
        if deposit["status"] == "pending" and datetime.now() >= deposit["expires_at"]:
            deposit["status"] = "expired"
        return deposit["status"]

    def submit(self, user, request):
        amount = request.get("amount")
        if not isinstance(amount, int) or isinstance(amount, bool) or amount < MINIMUM_DEPOSIT:
            return error("Jumlah deposit minimal %d" % MINIMUM_DEPOSIT)
        open_totals = {d["total_amount"] for d in self.deposits
                       if d["username"] == user and self.status_of(d) == "pending"}
        codes = [code for code in range(1, 1000) if amount + code not in open_totals]
        if not codes:
            return error("Terlalu banyak deposit terbuka")
        code = random.choice(codes)
        now = datetime.now().replace(microsecond=0)
        deposit = {"username": user, "total_amount": amount + code, "unique_code": code, "status": "pending",
                   "created_at": now, "expires_at": now + timedelta(minutes=DEPOSIT_MINUTES)}
        self.deposits.append(deposit)
        return {"status": "success", "total_amount": deposit["total_amount"], "unique_code": code,
                "created_at": now.strftime(TIME_FORMAT), "expires_at": deposit["expires_at"].strftime(TIME_FORMAT)}

    def deposit_status(self, user, request):
        mine = [d for d in self.deposits if d["username"] == user]
        if not mine:
            return error("Belum ada deposit")
        newest = mine[-1]
        return {"status": "success", "deposit_status": self.status_of(newest),
                "created_at": newest["created_at"].strftime(TIME_FORMAT), "total_amount": newest["total_amount"]}

    def order_status(self, user, request):
        if request.get("action") != "status":
            return error("Action tidak dikenal")
        ids = [i.strip() for i in str(request.get("orders", "")).split(",") if i.strip()]
        return {"status": "success",
                "data": {i: self.orders.get(i, {"error": "Order tidak ditemukan"}) for i in ids}}

    def transfer(self, request):
        amount = request.get("amount")
        for deposit in self.deposits:
            if deposit["total_amount"] == amount and self.status_of(deposit) == "pending":
                deposit["status"] = "success"
                return {"status": "success"}
        return error("Tidak ada deposit terbuka dengan jumlah itu")

    def handle(self, path, request):
        with self.lock:
            if path == "/bank/transfer":
                return self.transfer(request)
            routes = {"/api/deposit_auto_submit": self.submit, "/api/deposit_auto_status": self.deposit_status,
                      "/api/riwayat_status": self.order_status}
            if path not in routes:
                return None
            user = request.get("username")
            if not user or self.accounts.get(user) != request.get("password"):
                return error("Login tidak valid")
            return routes[path](user, request)


def error(message):
    return {"status": "error", "message": message}


def make_handler(shop):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            try:
                request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                request = None
            if not isinstance(request, dict):
                self.answer(400, error("JSON tidak valid"))
                return
            answer = shop.handle(self.path, request)
            if answer is None:
                self.answer(404, error("Tidak ditemukan"))
            else:
                self.answer(200, answer)

        def answer(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the shop's server")
    parser.add_argument("port", type=int)
    parser.add_argument("--user", action="append", default=[], help="NAME:PASSWORD")
    parser.add_argument("--orders", help="JSON file: order id -> {start_count, status, remains}")
    args = parser.parse_args()
    accounts = dict(user.split(":", 1) for user in args.user)
    orders = {}
    if args.orders:
        with open(args.orders) as f:
            orders = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(Shop(accounts, orders)))
    print("shop stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
