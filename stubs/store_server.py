"""Stand-in for the e-book store's web server, which can't be had here.

Serves the two routes the app posts to (topSoldProducts, getCategoriesList)
plus the cover images, from the data files beside it (data/, images/).
Usage: python3 store_server.py PORT [--today YYYY-MM-DD]
"""
import datetime as dt, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

D = os.path.dirname(os.path.abspath(__file__))
load = lambda n: json.load(open(os.path.join(D, "data", n), encoding="utf-8"))
PRODUCTS, SALES, CATS = load("products.json"), load("sales.json"), load("categories.json")
TODAY = dt.date.today()
KEYS = ("product_id", "image", "name", "price_1", "price_2", "href")


def top_sold(f):
    days = int(f["no_of_days"])
    if days < 0:
        raise ValueError(days)
    start, qty = TODAY - dt.timedelta(days=days), {}
    for s in SALES:
        if start < dt.date.fromisoformat(s["date"]) <= TODAY:
            qty[s["product_id"]] = qty.get(s["product_id"], 0) + s["quantity"]
    m = f.get("filter_manufacturer_id", "")
    ps = [p for p in PRODUCTS if p["manufacturer_id"] == m and p["product_id"] in qty]
    ps.sort(key=lambda p: (-qty[p["product_id"]], int(p["product_id"])))
    return [{k: p[k] for k in KEYS} for p in ps]


class H(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        u = urlsplit(self.path)
        route = parse_qs(u.query).get("route", [""])[0]
        n = int(self.headers.get("Content-Length") or 0)
        f = {k: v[0] for k, v in parse_qs(self.rfile.read(n).decode()).items()}
        if u.path != "/index.php":
            route = ""
        if route == "product/listing/topSoldProducts":
            try:
                data = top_sold(f)
            except (KeyError, ValueError):
                return self.send(400, b'{"error":"bad no_of_days"}')
        elif route == "account/applogin/getCategoriesList":
            data = CATS
        else:
            return self.send(404, b'{"error":"unknown route"}')
        self.send(200, json.dumps(data, ensure_ascii=False).encode())

    def do_GET(self):
        path = urlsplit(self.path).path
        for p in PRODUCTS:
            if urlsplit(p["image"]).path == path:
                fn = os.path.join(D, "images", os.path.basename(path))
                if os.path.isfile(fn):
                    return self.send(200, open(fn, "rb").read(), "image/png")
        self.send(404, b"not found", "text/plain")


if __name__ == "__main__":
    if "--today" in sys.argv:
        TODAY = dt.date.fromisoformat(sys.argv[sys.argv.index("--today") + 1])
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), H)
    print("store stand-in listening on 127.0.0.1:%d" % srv.server_port, flush=True)
    srv.serve_forever()
