/*
 * Stand-in for the app's servers, not part of the app. The real config server, RSS feeds, adverts
 * API with its web pages, currency and weather sources can't be had, so this small HTTP server
 * answers the app's own calls on localhost:8089, computing every answer from the data files in
 * stubs/backend/data (read from the class path). Pictures are small solid-colour PNGs made per
 * address. Adverts sent through the add/ page's form are kept in memory while it runs.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Backend {
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Moscow");
    private static Backend running;

    private final HttpServer server;
    private final JsonObject news = read("news.json");
    private final JsonObject currency = read("currency.json");
    private final JsonObject weather = read("weather.json");
    private final JsonObject adverts = read("adverts.json");
    private final List<JsonObject> advertList = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in serving on " + BASE);
    }

    /**
     * Starts the server once for this process; later calls return the running one.
     */
    public static synchronized Backend start() throws IOException {
        if (running == null) running = new Backend();
        return running;
    }

    private Backend() throws IOException {
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            throw new IOException("Port " + PORT + " is taken: is the stand-in running already?", e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Forgets the adverts added through the form, as a fresh start of the stand-in would.
     */
    public void reset() {
        synchronized (advertList) {
            advertList.clear();
            for (JsonElement advert : adverts.getAsJsonArray("adverts")) advertList.add(advert.getAsJsonObject());
        }
    }

    private static JsonObject read(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/config.json")) send(exchange, 200, "application/json", config());
            else if (path.startsWith("/rss/")) send(exchange, 200, "application/rss+xml", rss(feed(path.substring(5).replace(".xml", ""))));
            else if (path.startsWith("/news/")) send(exchange, 200, "text/html", newsPage(path));
            else if (path.startsWith("/img/") || path.startsWith("/flags/")) sendPng(exchange, path);
            else if (path.equals("/currency")) send(exchange, 200, "application/xml", currency(query.get("date_req")));
            else if (path.equals("/weather.xml")) send(exchange, 200, "application/xml", weather());
            else if (path.equals("/adverts/view/")) send(exchange, 200, "text/html", advertPage(advert(query.get("ID"))));
            else if (path.equals("/adverts/add/")) send(exchange, 200, "text/html", addPage(exchange));
            else if (path.equals("/adverts/")) send(exchange, 200, "application/json", advertsApi(query));
            else send(exchange, 404, "text/plain", "Not found: " + path);
        } catch (NotFound e) {
            send(exchange, 404, "text/plain", e.getMessage());
        }
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String what) {
            super("Not found: " + what);
        }
    }

    /**
     * Raw UTF-8 bytes in a request line reach the server as ISO-8859-1 characters; they are read
     * back as UTF-8 before the percent-escapes are decoded.
     */
    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null) return result;
        String query = new String(rawQuery.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------- config ----------------

    private String config() {
        JsonObject config = new JsonObject();
        JsonObject currencySource = new JsonObject();
        currencySource.addProperty("source", BASE + "currency");
        currencySource.addProperty("flags", BASE + "flags/");
        config.add("currency", currencySource);
        JsonObject advertsApi = new JsonObject();
        advertsApi.addProperty("api_url", BASE + "adverts/");
        config.add("adverts", advertsApi);
        JsonArray feeds = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement element : news.getAsJsonArray("feeds")) {
            JsonObject feed = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("rss_url", BASE + "rss/" + feed.get("name").getAsString() + ".xml");
            entry.addProperty("rss_ico", BASE + "img/ico-" + feed.get("name").getAsString() + ".png");
            entry.addProperty("rss_name", feed.get("title").getAsString());
            entry.addProperty("rss_time_format", feed.get("time_format").getAsString());
            feeds.add(entry);
            names.add(feed.get("title").getAsString());
        }
        config.add("news", feeds);
        config.addProperty("about", "Ленты: " + String.join(", ", names) + "; объявления, курсы валют и погода.");
        config.addProperty("weather", BASE + "weather.xml");
        return new Gson().toJson(config);
    }

    // ---------------- news ----------------

    private JsonObject feed(String name) {
        for (JsonElement element : news.getAsJsonArray("feeds")) {
            if (element.getAsJsonObject().get("name").getAsString().equals(name)) return element.getAsJsonObject();
        }
        throw new NotFound("feed " + name);
    }

    private static Date newsDate(JsonObject item) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        format.setTimeZone(ZONE);
        try {
            return format.parse(item.get("date").getAsString());
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private String rss(JsonObject feed) {
        String name = feed.get("name").getAsString();
        SimpleDateFormat pubDate = new SimpleDateFormat(feed.get("time_format").getAsString(), Locale.ENGLISH);
        pubDate.setTimeZone(ZONE);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n"
                + "<channel><title>" + esc(feed.get("title").getAsString()) + "</title><link>" + BASE + "</link>\n");
        JsonArray items = feed.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            String text = "<p>" + esc(item.get("text").getAsString()) + "</p>";
            String picture = BASE + "img/news-" + name + "-" + i + ".png";
            boolean hasPicture = item.has("picture");
            // Pictures come with fixed sizes and styles, as the feeds' HTML has them.
            String description = text + (hasPicture ? "<img src=\"" + picture + "\" width=\"640\" height=\"480\" style=\"float:left\"/>" : "");
            String content = text + (item.has("video")
                    ? "<iframe src=\"" + BASE + "news/" + name + "/" + i + "/video\" width=\"560\" height=\"315\" style=\"border:0\"></iframe>" : "");
            xml.append("<item><title>").append(esc(item.get("title").getAsString())).append("</title>")
                    .append("<link>").append(BASE).append("news/").append(name).append('/').append(i).append("</link>")
                    .append("<description>").append(esc(description)).append("</description>")
                    .append("<content:encoded><![CDATA[").append(content).append("]]></content:encoded>");
            if (hasPicture && feed.get("picture").getAsString().equals("enclosure")) {
                xml.append("<enclosure url=\"").append(picture).append("\" type=\"image/png\" length=\"0\"/>");
            } else if (hasPicture) {
                xml.append("<media:thumbnail url=\"").append(picture).append("\"/>");
            }
            xml.append("<pubDate>").append(pubDate.format(newsDate(item))).append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String newsPage(String path) {
        String[] parts = path.split("/");
        JsonArray items = feed(parts[2]).getAsJsonArray("items");
        int index = Integer.parseInt(parts[3]);
        if (index >= items.size()) throw new NotFound(path);
        JsonObject item = items.get(index).getAsJsonObject();
        return "<html><body><h1>" + esc(item.get("title").getAsString()) + "</h1><p>" + esc(item.get("text").getAsString()) + "</p></body></html>";
    }

    // ---------------- currency ----------------

    private String currency(String dateReq) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        format.setTimeZone(ZONE);
        JsonObject rates = currency.getAsJsonObject("rates");
        try {
            Date wanted = dateReq == null ? null : format.parse(dateReq);
            // The rates of the asked day, or of the last day before it that has rates.
            String day = null;
            Date dayDate = null;
            for (String key : rates.keySet()) {
                Date date = format.parse(key);
                if ((wanted == null || !date.after(wanted)) && (dayDate == null || date.after(dayDate))) {
                    day = key;
                    dayDate = date;
                }
            }
            if (day == null) throw new NotFound("rates on " + dateReq);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ValCurs Date=\"" + day + "\" name=\"Foreign Currency Market\">\n");
            JsonObject dayRates = rates.getAsJsonObject(day);
            for (JsonElement element : currency.getAsJsonArray("valutes")) {
                JsonObject valute = element.getAsJsonObject();
                String code = valute.get("code").getAsString();
                if (!dayRates.has(code)) continue;
                xml.append("<Valute ID=\"").append(valute.get("id").getAsString()).append("\">")
                        .append("<NumCode>").append(String.format("%03d", valute.get("num").getAsInt())).append("</NumCode>")
                        .append("<CharCode>").append(code).append("</CharCode>")
                        .append("<Nominal>").append(valute.get("nominal").getAsInt()).append("</Nominal>")
                        .append("<Name>").append(esc(valute.get("name").getAsString())).append("</Name>")
                        .append("<Value>").append(dayRates.get(code).getAsString()).append("</Value></Valute>\n");
            }
            return xml.append("</ValCurs>\n").toString();
        } catch (ParseException e) {
            throw new NotFound("date " + dateReq);
        }
    }

    // ---------------- weather ----------------

    private String weather() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forecast exactname=\""
                + esc(weather.get("exactname").getAsString()) + "\">\n");
        for (JsonElement dayElement : weather.getAsJsonArray("days")) {
            JsonObject day = dayElement.getAsJsonObject();
            // The forecast writes the day of the month without a leading zero.
            String[] date = day.get("date").getAsString().split("-");
            xml.append("<day date=\"").append(date[0]).append('-').append(date[1]).append('-').append(Integer.parseInt(date[2])).append("\">\n");
            for (JsonElement partElement : day.getAsJsonArray("parts")) {
                JsonObject part = partElement.getAsJsonObject();
                xml.append("<day_part typeid=\"").append(part.get("typeid").getAsInt()).append("\">")
                        .append("<temperature-data><avg>").append(part.get("avg").getAsInt()).append("</avg></temperature-data>")
                        .append("<image-v3>").append(esc(part.get("image").getAsString())).append("</image-v3>")
                        .append("<weather_type>").append(esc(part.get("type").getAsString())).append("</weather_type>")
                        .append("<wind_speed>").append(part.get("wind").getAsString()).append("</wind_speed>")
                        .append("<humidity>").append(part.get("humidity").getAsInt()).append("</humidity>")
                        .append("<pressure>").append(part.get("pressure").getAsInt()).append("</pressure></day_part>\n");
            }
            xml.append("</day>\n");
        }
        return xml.append("</forecast>\n").toString();
    }

    // ---------------- adverts ----------------

    private String advertsApi(Map<String, String> query) {
        String objects = query.getOrDefault("objects", "");
        JsonObject answer = new JsonObject();
        switch (objects) {
            case "type_tree":
                answer.add("objects", tree(adverts.getAsJsonArray("type_tree"), 0, null));
                break;
            case "tree": {
                JsonArray tree = adverts.getAsJsonObject("trees").getAsJsonArray(query.getOrDefault("type", ""));
                if (tree == null) throw new NotFound("tree " + query.get("type"));
                answer.add("objects", tree(tree, 0, null));
                break;
            }
            case "list":
                answer.add("objects", list(query));
                break;
            case "full":
                answer.add("objects", full(advert(query.get("object_id"))));
                break;
            default:
                throw new NotFound("objects=" + objects);
        }
        return new Gson().toJson(answer);
    }

    /**
     * A copy of the tree with each node's parent id, and the type of its root on every node of
     * the type tree.
     */
    private static JsonArray tree(JsonArray nodes, int parent, String type) {
        JsonArray result = new JsonArray();
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject().deepCopy();
            String nodeType = node.has("type") ? node.get("type").getAsString() : type;
            node.addProperty("parent", parent);
            if (nodeType != null) node.addProperty("type", nodeType);
            if (node.has("sections")) node.add("sections", tree(node.getAsJsonArray("sections"), node.get("id").getAsInt(), nodeType));
            result.add(node);
        }
        return result;
    }

    /**
     * The path from the advert's type down to the node with this id, or null when it is not in
     * the tree.
     */
    private static List<JsonObject> path(JsonArray nodes, int id) {
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            List<JsonObject> below = node.get("id").getAsInt() == id ? new ArrayList<>()
                    : node.has("sections") ? path(node.getAsJsonArray("sections"), id) : null;
            if (below != null) {
                below.add(0, node);
                return below;
            }
        }
        return null;
    }

    private JsonObject advert(String id) {
        synchronized (advertList) {
            for (JsonObject advert : advertList) {
                if (String.valueOf(advert.get("id").getAsInt()).equals(id)) return advert;
            }
        }
        throw new NotFound("advert " + id);
    }

    private JsonArray list(Map<String, String> query) {
        List<JsonObject> matching = new ArrayList<>();
        synchronized (advertList) {
            for (JsonObject advert : advertList) {
                if (matches(advert, query)) matching.add(advert);
            }
        }
        matching.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        int count = Integer.parseInt(query.getOrDefault("object_count", "20"));
        // Pages count from 1; page 0 is empty.
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray result = new JsonArray();
        for (int i = Math.max(page - 1, 0) * count; i < Math.min(matching.size(), page * count); i++) {
            result.add(summary(matching.get(i)));
        }
        return result;
    }

    private boolean matches(JsonObject advert, Map<String, String> query) {
        String type = query.get("type");
        if (type != null && !type.isEmpty() && !type.equals(advert.get("type").getAsString())) return false;
        String section = query.get("section");
        if (section != null && !section.isEmpty()) {
            List<JsonObject> path = path(adverts.getAsJsonArray("type_tree"), advert.get("section").getAsInt());
            boolean inSection = false;
            for (JsonObject node : path == null ? new ArrayList<JsonObject>() : path) {
                inSection |= node.get("id").getAsString().equals(section);
            }
            if (!inSection) return false;
        }
        String[][] equal = {{"filter[city_id]", "city"}, {"filter[district_id]", "district"}, {"filter[rooms]", "rooms"},
                {"filter[marka]", "marka"}, {"filter[model]", "model"}, {"filter[job_category]", "job_category"}, {"filter[job_spec]", "job_spec"}};
        for (String[] filter : equal) {
            String value = query.get(filter[0]);
            if (value != null && !value.isEmpty() && !(advert.has(filter[1]) && advert.get(filter[1]).getAsString().equals(value))) return false;
        }
        String[][] ranges = {{"filter[s_min]", "filter[s_max]", "area"}, {"filter[year_min]", "filter[year_max]", "year"},
                {"filter[price_min]", "filter[price_max]", "price"}};
        for (String[] range : ranges) {
            String min = query.get(range[0]), max = query.get(range[1]);
            boolean bounded = (min != null && !min.isEmpty()) || (max != null && !max.isEmpty());
            if (bounded && !advert.has(range[2])) return false;
            if (min != null && !min.isEmpty() && advert.get(range[2]).getAsDouble() < Double.parseDouble(min)) return false;
            if (max != null && !max.isEmpty() && advert.get(range[2]).getAsDouble() > Double.parseDouble(max)) return false;
        }
        String q = query.get("q");
        if (q != null && !q.isEmpty()) {
            String text = (advert.get("title").getAsString() + " " + advert.get("description").getAsString()).toLowerCase(Locale.ROOT);
            if (!text.contains(q.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private JsonObject summary(JsonObject advert) {
        int id = advert.get("id").getAsInt();
        JsonObject result = new JsonObject();
        List<JsonObject> path = path(adverts.getAsJsonArray("type_tree"), advert.get("section").getAsInt());
        List<String> names = new ArrayList<>();
        if (path != null) {
            JsonObject type = new JsonObject();
            type.addProperty("id", path.get(0).get("id").getAsInt());
            type.addProperty("type", path.get(0).get("type").getAsString());
            type.addProperty("name", path.get(0).get("name").getAsString());
            result.add("type", type);
            names.add(path.get(0).get("name").getAsString());
            // The sections below the type, each one holding the next.
            JsonObject sections = null;
            for (int i = path.size() - 1; i > 0; i--) {
                JsonObject node = new JsonObject();
                node.addProperty("id", path.get(i).get("id").getAsInt());
                node.addProperty("name", path.get(i).get("name").getAsString());
                node.addProperty("parent", path.get(i - 1).get("id").getAsInt());
                node.addProperty("type", path.get(0).get("type").getAsString());
                if (sections != null) node.add("sections", sections);
                sections = node;
                names.add(1, path.get(i).get("name").getAsString());
            }
            if (sections != null) result.add("sections", sections);
        }
        result.addProperty("category_text", String.join(" / ", names));
        result.addProperty("id", id);
        result.addProperty("title", advert.get("title").getAsString());
        result.addProperty("link", BASE + "adverts/view/?ID=" + id);
        result.addProperty("highlight", 0);
        result.addProperty("vip", 0);
        result.addProperty("hits", 0);
        result.addProperty("price", advert.get("price").getAsInt());
        result.addProperty("photo", advert.get("photos").getAsInt() > 0 ? photo(id, 0) : "");
        result.addProperty("description", esc(advert.get("description").getAsString()));
        result.addProperty("contact", "");
        result.addProperty("map", 0);
        result.addProperty("phone", advert.get("phone").getAsString());
        result.addProperty("timestamp", advert.get("timestamp").getAsLong());
        return result;
    }

    private JsonObject full(JsonObject advert) {
        JsonObject result = summary(advert);
        result.remove("type");
        result.remove("sections");
        result.addProperty("text", esc(advert.get("description").getAsString()));
        int photos = advert.get("photos").getAsInt();
        if (photos > 0) {
            JsonArray value = new JsonArray();
            for (int i = 0; i < photos; i++) {
                JsonObject src = new JsonObject();
                src.addProperty("src", photo(advert.get("id").getAsInt(), i));
                value.add(src);
            }
            JsonObject morePhoto = new JsonObject();
            morePhoto.add("value", value);
            JsonObject properties = new JsonObject();
            properties.add("MORE_PHOTO", morePhoto);
            result.add("properties", properties);
        }
        return result;
    }

    private static String photo(int id, int index) {
        return BASE + "img/advert-" + id + "-" + index + ".png";
    }

    private String advertPage(JsonObject advert) {
        int id = advert.get("id").getAsInt();
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                .append(esc(advert.get("title").getAsString())).append("</h1><p>").append(esc(advert.get("description").getAsString()))
                .append("</p><p>Цена: ").append(advert.get("price").getAsInt()).append(" ₽</p>");
        String phone = advert.get("phone").getAsString();
        if (!phone.isEmpty()) html.append("<p><a href=\"tel:").append(esc(phone.replace(" ", ""))).append("\">").append(esc(phone)).append("</a></p>");
        for (int i = 0; i < advert.get("photos").getAsInt(); i++) html.append("<img src=\"").append(photo(id, i)).append("\"/>");
        return html.append("</body></html>").toString();
    }

    /**
     * GET shows the form; POST adds the advert it sends, which the list then shows first.
     */
    private String addPage(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> form = parameters(new String(body, StandardCharsets.ISO_8859_1));
            JsonObject advert = new JsonObject();
            synchronized (advertList) {
                int id = 0;
                for (JsonObject existing : advertList) id = Math.max(id, existing.get("id").getAsInt());
                advert.addProperty("id", id + 1);
                advert.addProperty("type", form.getOrDefault("type", "other"));
                JsonObject type = null;
                for (JsonElement element : adverts.getAsJsonArray("type_tree")) {
                    if (element.getAsJsonObject().get("type").getAsString().equals(advert.get("type").getAsString())) type = element.getAsJsonObject();
                }
                if (type == null) throw new NotFound("type " + advert.get("type").getAsString());
                advert.addProperty("section", type.get("id").getAsInt());
                advert.addProperty("title", form.getOrDefault("title", ""));
                advert.addProperty("description", form.getOrDefault("description", ""));
                String price = form.getOrDefault("price", "");
                advert.addProperty("price", price.isEmpty() ? 0 : Integer.parseInt(price));
                advert.addProperty("phone", form.getOrDefault("phone", ""));
                advert.addProperty("photos", 0);
                advert.addProperty("timestamp", System.currentTimeMillis() / 1000);
                advertList.add(advert);
            }
            return "<html><head><meta charset=\"utf-8\"></head><body><p>Объявление добавлено.</p><a href=\"" + BASE + "adverts/view/?ID="
                    + advert.get("id").getAsInt() + "\">" + esc(advert.get("title").getAsString()) + "</a></body></html>";
        }
        StringBuilder options = new StringBuilder();
        for (JsonElement element : adverts.getAsJsonArray("type_tree")) {
            JsonObject type = element.getAsJsonObject();
            options.append("<option value=\"").append(type.get("type").getAsString()).append("\">").append(esc(type.get("name").getAsString())).append("</option>");
        }
        return "<html><head><meta charset=\"utf-8\"></head><body><form method=\"post\" action=\"" + BASE + "adverts/add/\">"
                + "<select name=\"type\">" + options + "</select><input name=\"title\"/><textarea name=\"description\"></textarea>"
                + "<input name=\"price\"/><input name=\"phone\"/><button type=\"submit\">Отправить</button></form></body></html>";
    }

    // ---------------- pictures ----------------

    /**
     * A small PNG of one colour, picked from the address so that each picture tells itself apart.
     */
    private static void sendPng(HttpExchange exchange, String path) throws IOException {
        boolean small = path.startsWith("/flags/") || path.contains("/ico-");
        int width = small ? 24 : 96, height = small ? 16 : 64;
        int hash = path.hashCode();
        byte[] pixel = {(byte) (64 + (hash & 0x7f)), (byte) (64 + ((hash >> 8) & 0x7f)), (byte) (64 + ((hash >> 16) & 0x7f))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) raw.write(pixel);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        png.write(name);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
