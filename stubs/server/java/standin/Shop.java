// Stand-in for the shop's backend (json.asp): every action the app's requests send, answered from
// the shop data file (shop.json) and from users, addresses, baskets, orders, cards and messages kept in memory.
// Branch choice, opening hours, totals, discounts, minimum order and stock are computed here, never canned.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class Shop {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Message dates in UTC with milliseconds: NotificationsAdapter drops the last five characters (".SSSZ") before parsing. */
    private static final DateTimeFormatter MESSAGE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSX");

    // ---- state (field names are the wire names, so Gson can write Address and Card as they are) ----
    static final class User {
        int user_id, flags, language_id;
        String username, password, first_name, last_name, email, mobile_phone, phone, hwid = "";
    }
    static final class Address {
        transient int user_id;
        int address_id;
        String address, friendly_name, postal_code, bell_name, floor, city, region;
        double longitude, latitude;
    }
    static final class Choice { int group_id, product_id; List<Integer> options = new ArrayList<>(); }
    static final class Line {
        int basket_id, product_id, deal_id, quantity;
        List<Integer> options = new ArrayList<>();
        List<Choice> choices = new ArrayList<>();
    }
    static final class Order {
        int order_id, user_id, address_id, substore_id, lang_id;
        String payment_type, notes, transaction_log, created, total;
        long take_away_time;
        boolean save;
        List<Line> lines;
    }
    static final class Card { int id, user_id; String card_number, expiration_date, transaction_id; }
    private static final class Message { final String date; final JsonObject text; Message(String d, JsonObject t) { date = d; text = t; } }
    private static final class Discount {
        final double percent; final String type; final Integer remaining;
        Discount(double p, String t, Integer r) { percent = p; type = t; remaining = r; }
    }

    private final JsonObject data;
    private final Map<Integer, JsonObject> substores = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            products = new LinkedHashMap<>(), icats = new LinkedHashMap<>(), ingredients = new HashMap<>(), deals = new LinkedHashMap<>();
    private final Map<Integer, Integer> stock = new HashMap<>();          // product_id -> units left (only products with "stock")

    private final Map<String, User> users = new LinkedHashMap<>();        // by username
    private final Map<Integer, Address> addresses = new LinkedHashMap<>();
    private final Map<String, List<Line>> baskets = new HashMap<>();      // "user_id:address_id" -> lines
    private final List<Order> orders = new ArrayList<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final Map<Integer, List<Message>> messages = new HashMap<>(); // by user_id
    private final Map<String, Integer> pushStats = new HashMap<>();
    private int nextUser = 1, nextAddress = 1, nextLine = 1, nextOrder = 1, nextCard = 1;

    Shop(String json) {
        data = GSON.fromJson(json, JsonObject.class);
        for (JsonElement e : data.getAsJsonArray("substores")) substores.put(gi(e, "substore_id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("categories")) categories.put(gi(e, "category_id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("ingredient_categories")) {
            icats.put(gi(e, "id"), e.getAsJsonObject());
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("ingredients")) ingredients.put(gi(i, "id"), i.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("products")) {
            products.put(gi(e, "product_id"), e.getAsJsonObject());
            if (e.getAsJsonObject().has("stock")) stock.put(gi(e, "product_id"), gi(e, "stock"));
        }
        for (JsonElement e : data.getAsJsonArray("deals")) deals.put(gi(e, "deal_id"), e.getAsJsonObject());
    }

    /** The list PaySmartup's substoresWithViva answers with. */
    synchronized JsonArray vivaSubstores() { return data.getAsJsonArray("viva_substores").deepCopy(); }

    /** The terms text (HTML fragment) in "el" or "en". */
    String terms(String code) { return tr(data.getAsJsonObject("terms"), code); }

    /** One decrypted request of json.asp (a flat object of strings) -> the answer (an object, or an array for products). */
    synchronized JsonElement handle(JsonObject r) {
        String action = str(r, "action", "");
        switch (action) {
            case "start": return start(r);
            case "user_login": return userLogin(r);
            case "user_add": return userAdd(r);
            case "user_update": return userUpdate(r);
            case "user_delete": return userDelete(r);
            case "reset_password": return resetPassword(r);
            case "categories": return categories(r);
            case "products": return products(r);
            case "basket": return basket(r);
            case "basket_count": return basketCount(r);
            case "basket_insert": return basketInsert(r);
            case "basket_update": return basketUpdate(r);
            case "basket_remove": return basketRemove(r);
            case "order": return order(r);
            case "address_add": case "address_update": return addressSave(r, action.equals("address_add"));
            case "address_remove": return addressRemove(r);
            case "check_address": return checkAddress(r);
            case "credit_card": return creditCard(r);
            case "user_messages": return userMessages(r);
            case "push_tags_set": return pushTagsSet(r);
            case "push_stat": return pushStat(r);
            default: return obj("error", "unknown action '" + action + "'", "code", 100);
        }
    }

    // ================================================================ start, users

    private JsonElement start(JsonObject r) {
        int version = num(r, "version", 0);
        if (version < gi(data, "min_version")) return obj("error", "app version " + version + " is too old", "code", 125);
        String code = defaultLang();
        JsonArray langs = new JsonArray();
        for (JsonElement l : data.getAsJsonArray("langs")) langs.add(obj("lang_id", gi(l, "lang_id"), "title", gs(l, "title")));
        JsonArray subs = new JsonArray();
        for (JsonObject s : substores.values()) {
            JsonObject o = s.deepCopy();
            for (String k : new String[]{"title", "address", "description"}) o.addProperty(k, tr(s.get(k), code));
            o.addProperty("open", isOpen(s) ? 1 : 0);
            subs.add(o);
        }
        JsonObject store = data.getAsJsonObject("store").deepCopy();
        for (String k : new String[]{"title", "description"}) store.addProperty(k, tr(store.get(k), code));
        return obj("langs", langs, "substores", subs, "store", store);
    }

    private JsonElement userLogin(JsonObject r) {
        User u = auth(r);
        if (u == null) return authError();
        if (r.has("hwid")) u.hwid = str(r, "hwid", "");
        return userJson(u);
    }

    private JsonElement userAdd(JsonObject r) {
        String username = str(r, "username", "").trim(), email = str(r, "email", "").trim();
        for (String k : new String[]{"username", "password", "first_name", "last_name", "email", "mobile_phone"})
            if (str(r, k, "").trim().isEmpty()) return obj("type", 1, "message", "field " + k + " is missing");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("type", 4, "message", "bad email");
        if (users.containsKey(username)) return obj("type", 3, "message", "username already used");
        for (User o : users.values()) if (o.email.equalsIgnoreCase(email)) return obj("type", 2, "message", "email already used");
        User u = new User();
        u.user_id = nextUser++;
        u.username = username;
        u.password = str(r, "password", "");
        u.email = email;
        u.first_name = str(r, "first_name", "");
        u.last_name = str(r, "last_name", "");
        u.mobile_phone = str(r, "mobile_phone", "");
        u.phone = str(r, "phone", "");
        u.hwid = str(r, "hwid", "");
        users.put(username, u);
        addMessage(u, "welcome");
        return userJson(u);
    }

    private JsonElement userUpdate(JsonObject r) {
        User u = users.get(str(r, "username", ""));
        if (u == null || !u.password.equalsIgnoreCase(str(r, "old_password", ""))) return authError();
        if (!str(r, "password", "").isEmpty()) u.password = str(r, "password", "");
        u.first_name = str(r, "first_name", u.first_name);
        u.last_name = str(r, "last_name", u.last_name);
        u.mobile_phone = str(r, "mobile_phone", u.mobile_phone);
        u.phone = str(r, "phone", u.phone);
        return userJson(u);
    }

    private JsonElement userDelete(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("status", "failed", "error", "wrong username or password");
        users.remove(u.username);
        addresses.values().removeIf(a -> a.user_id == u.user_id);
        baskets.keySet().removeIf(k -> k.startsWith(u.user_id + ":"));
        cards.values().removeIf(c -> c.user_id == u.user_id);
        messages.remove(u.user_id);
        return obj("status", "success");
    }

    private JsonElement resetPassword(JsonObject r) {
        String email = str(r, "email", "").trim();
        if (email.isEmpty()) return obj("code", 101, "error", "email is empty");
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email)) return obj("status", "success", "message", "a reset link was sent to " + email);
        return obj("code", 121, "error", "unknown email");
    }

    private JsonObject userJson(User u) {
        JsonArray list = new JsonArray();
        for (Address a : addresses.values()) if (a.user_id == u.user_id) list.add(GSON.toJsonTree(a));
        return obj("user_id", u.user_id, "username", u.username, "first_name", u.first_name, "last_name", u.last_name,
                "email", u.email, "mobile_phone", u.mobile_phone, "phone", u.phone, "flags", u.flags, "addresses", list);
    }

    // ================================================================ catalogue

    private JsonElement categories(JsonObject r) {
        String code = lang(r);
        JsonObject sub;
        if (r.has("latitude") || r.has("longitude")) {
            sub = substoreAt(dbl(r, "latitude"), dbl(r, "longitude"));
            if (sub == null) return obj("error", "the address is outside every delivery area", "code", 120);
        } else {
            sub = substores.get(num(r, "substore_id", -1));
            if (sub == null) return obj("error", "unknown substore", "code", 120);
        }
        JsonArray cats = new JsonArray();
        for (JsonObject c : categories.values()) {
            JsonObject o = obj("category_id", gi(c, "category_id"), "image", c.has("image") ? gs(c, "image") : "null", "title", tr(c.get("title"), code));
            if (c.has("special_type")) o.addProperty("special_type", gs(c, "special_type"));
            cats.add(o);
        }
        JsonObject out = obj("substore_id", gi(sub, "substore_id"), "categories", cats);
        if ("1".equals(str(r, "include_deals", ""))) {
            JsonArray ds = new JsonArray();
            for (JsonObject d : deals.values()) ds.add(dealJson(d, code));
            out.add("deals", ds);
        }
        if ("1".equals(str(r, "include_discount", ""))) addDiscount(out, auth(r), false);
        return out;
    }

    private JsonElement products(JsonObject r) {
        String code = lang(r);
        int category = num(r, "category_id", -1);
        boolean all = "1".equals(str(r, "include_non_available", ""));
        JsonArray out = new JsonArray();
        for (JsonObject p : products.values())
            if (gi(p, "category_id") == category && (all || available(p))) out.add(productJson(p, code));
        return out;
    }

    private JsonObject productJson(JsonObject p, String code) {
        return obj("product_id", gi(p, "product_id"), "title", tr(p.get("title"), code), "description", tr(p.get("description"), code),
                "image", gs(p, "image"), "thumb", gs(p, "thumb"), "price", money(dbl(p, "price")), "available", available(p) ? 1 : 0,
                "exclude_discount", gi(p, "exclude_discount"), "ingredient_categories", icatsJson(p, code));
    }

    private JsonArray icatsJson(JsonObject p, String code) {
        JsonArray out = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("ingredient_categories")) {
            JsonObject c = icats.get(id.getAsInt());
            JsonArray ings = new JsonArray();
            for (JsonElement i : c.getAsJsonArray("ingredients"))
                ings.add(obj("id", gi(i, "id"), "title", tr(i.getAsJsonObject().get("title"), code), "price", dbl(i.getAsJsonObject(), "price"),
                        "available", gi(i, "available"), "deal_excluded", gi(i, "deal_excluded")));
            out.add(obj("id", gi(c, "id"), "title", tr(c.get("title"), code), "multiselect", gi(c, "multiselect"),
                    "required", gi(c, "required"), "basic_ingredients", gi(c, "basic_ingredients"), "ingredients", ings));
        }
        return out;
    }

    private JsonObject dealJson(JsonObject d, String code) {
        JsonArray items = new JsonArray();
        for (JsonElement g : d.getAsJsonArray("groups"))
            for (JsonElement pid : g.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject p = products.get(pid.getAsInt());
                items.add(obj("category_title", tr(g.getAsJsonObject().get("title"), code), "group_id", gi(g, "group_id"),
                        "image", gs(p, "image"), "product_id", gi(p, "product_id"), "title", tr(p.get("title"), code),
                        "description", tr(p.get("description"), code), "available", available(p) ? 1 : 0,
                        "ingredient_categories", icatsJson(p, code)));
            }
        return obj("deal_id", gi(d, "deal_id"), "price", money(dbl(d, "price")), "title", tr(d.get("title"), code),
                "thumb", gs(d, "thumb"), "image", gs(d, "image"), "products", items);
    }

    // ================================================================ basket

    private JsonElement basket(JsonObject r) {
        User u = auth(r);
        if (u == null) return authError();
        String code = lang(r);
        int aid = num(r, "address_id", 0);
        JsonObject out = new JsonObject();
        Address a = addressOf(u, aid);
        JsonObject sub = a == null ? null : substoreAt(a.latitude, a.longitude);
        if (sub != null) out.addProperty("substore_id", gi(sub, "substore_id"));
        if ("1".equals(str(r, "include_discount", ""))) addDiscount(out, u, true);
        JsonArray dealLines = new JsonArray(), productLines = new JsonArray();
        for (Line l : basketOf(u, aid)) {
            if (l.deal_id != 0) dealLines.add(dealLineJson(l, code));
            else productLines.add(productLineJson(l, code));
        }
        out.add("deals", dealLines);
        out.add("products", productLines);
        return out;
    }

    private JsonObject productLineJson(Line l, String code) {
        JsonObject p = products.get(l.product_id);
        return obj("basket_id", l.basket_id, "product_id", l.product_id, "title", tr(p.get("title"), code),
                "description", tr(p.get("description"), code), "price", money(dbl(p, "price")), "quantity", l.quantity,
                "options", optionsJson(l.options, code), "ingredient_categories", icatsJson(p, code),
                "available", available(p) ? 1 : 0, "exclude_discount", gi(p, "exclude_discount"));
    }

    private JsonObject dealLineJson(Line l, String code) {
        JsonObject d = deals.get(l.deal_id);
        JsonArray items = new JsonArray();
        List<String> names = new ArrayList<>();
        for (Choice c : l.choices) {
            JsonObject p = products.get(c.product_id);
            names.add(tr(p.get("title"), code));
            items.add(obj("category_name", tr(group(d, c.group_id).get("title"), code), "group_id", c.group_id,
                    "image", gs(p, "image"), "product_id", c.product_id, "title", tr(p.get("title"), code),
                    "description", tr(p.get("description"), code), "available", available(p) ? 1 : 0,
                    "ingredient_categories", icatsJson(p, code), "options", optionsJson(c.options, code)));
        }
        return obj("basket_id", l.basket_id, "deal_id", l.deal_id, "title", tr(d.get("title"), code),
                "description", String.join(", ", names), "price", money(dbl(d, "price")), "enabled", 1, "products", items);
    }

    private JsonArray optionsJson(List<Integer> ids, String code) {
        JsonArray out = new JsonArray();
        for (int id : ids) {
            JsonObject i = ingredients.get(id);
            out.add(obj("option_id", id, "price", money(dbl(i, "price")), "title", tr(i.get("title"), code)));
        }
        return out;
    }

    private JsonElement basketCount(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("count", "0");
        int n = 0;
        for (Line l : basketOf(u, num(r, "address_id", 0))) n += l.quantity;
        return obj("count", String.valueOf(n));
    }

    private JsonElement basketInsert(JsonObject r) {
        // errors carry no "status" key: the app then tests the raw text for "code":120 (closed)
        User u = auth(r);
        if (u == null) return authError();
        int aid = num(r, "address_id", 0);
        Address a = addressOf(u, aid);
        if (a == null) return obj("error", "unknown address", "code", 129);
        JsonObject sub = substoreAt(a.latitude, a.longitude);
        if (sub == null || !isOpen(sub)) return obj("error", "closed", "code", 120);
        List<Line> basket = basketOf(u, aid);
        Line line = new Line();
        if (r.has("deal_id")) {
            JsonObject d = deals.get(num(r, "deal_id", -1));
            if (d == null) return obj("error", "unknown deal", "code", 129);
            JsonArray chosen;
            try {
                chosen = GSON.fromJson(str(r, "deal_options", ""), JsonArray.class);
            } catch (RuntimeException e) {
                chosen = null;
            }
            if (chosen == null) return obj("error", "deal_options is not a JSON array", "code", 129);
            for (JsonElement g : d.getAsJsonArray("groups")) {
                int gid = gi(g, "group_id");
                JsonObject pick = null;
                for (JsonElement c : chosen) if (gi(c, "group_id") == gid) pick = c.getAsJsonObject();
                if (pick == null) return obj("error", "no choice for group " + gid, "code", 129);
                Choice c = new Choice();
                c.group_id = gid;
                c.product_id = gi(pick, "product_id");
                boolean inGroup = false;
                for (JsonElement pid : g.getAsJsonObject().getAsJsonArray("products")) inGroup |= pid.getAsInt() == c.product_id;
                if (!inGroup) return obj("error", "product " + c.product_id + " is not in group " + gid, "code", 129);
                if (!available(products.get(c.product_id))) return obj("error", "product " + c.product_id + " is not available", "code", 124);
                if (pick.has("options")) for (JsonElement o : pick.getAsJsonArray("options")) c.options.add(o.getAsInt());
                String bad = badOptions(products.get(c.product_id), c.options, true);
                if (bad != null) return obj("error", bad, "code", 129);
                line.choices.add(c);
            }
            line.deal_id = gi(d, "deal_id");
            line.quantity = 1;
        } else {
            JsonObject p = products.get(num(r, "product_id", -1));
            if (p == null) return obj("error", "unknown product", "code", 129);
            if (!available(p)) return obj("error", "product is not available", "code", 124);
            int qty = num(r, "product_quantity", 1);
            if (qty < 1) return obj("error", "bad quantity", "code", 129);
            for (String s : str(r, "options", "").split(",")) {
                if (s.trim().isEmpty()) continue;
                try {
                    line.options.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    return obj("error", "bad option id " + s, "code", 129);
                }
            }
            String bad = badOptions(p, line.options, false);
            if (bad != null) return obj("error", bad, "code", 129);
            Collections.sort(line.options);
            line.product_id = gi(p, "product_id");
            line.quantity = qty;
            for (Line l : basket)   // the same product with the same options: one line, more units
                if (l.deal_id == 0 && l.product_id == line.product_id && l.options.equals(line.options)) {
                    l.quantity += qty;
                    return obj("status", "success", "basket_id", l.basket_id);
                }
        }
        line.basket_id = nextLine++;
        basket.add(line);
        return obj("status", "success", "basket_id", line.basket_id);
    }

    /** Null when the chosen ingredient ids fit the product's ingredient categories, else the reason. */
    private String badOptions(JsonObject p, List<Integer> chosen, boolean inDeal) {
        Map<Integer, Integer> perCategory = new HashMap<>();
        for (int id : chosen) {
            Integer cat = null;
            for (JsonElement c : p.getAsJsonArray("ingredient_categories"))
                for (JsonElement i : icats.get(c.getAsInt()).getAsJsonArray("ingredients"))
                    if (gi(i, "id") == id) cat = c.getAsInt();
            if (cat == null) return "option " + id + " does not belong to product " + gi(p, "product_id");
            if (Collections.frequency(chosen, id) > 1) return "option " + id + " chosen twice";
            if (gi(ingredients.get(id), "available") != 1) return "option " + id + " is not available";
            if (inDeal && gi(ingredients.get(id), "deal_excluded") == 1) return "option " + id + " is not offered in deals";
            perCategory.merge(cat, 1, Integer::sum);
        }
        for (JsonElement c : p.getAsJsonArray("ingredient_categories")) {
            JsonObject cat = icats.get(c.getAsInt());
            int n = perCategory.getOrDefault(c.getAsInt(), 0);
            if (gi(cat, "multiselect") != 1 && n > 1) return "choose one option of category " + gi(cat, "id");
            if (gi(cat, "required") == 1 && n == 0) return "category " + gi(cat, "id") + " is required";
        }
        return null;
    }

    private JsonElement basketUpdate(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("status", "failed", "error", "wrong username or password");
        Line l = lineOf(u, num(r, "address_id", 0), num(r, "basket_id", -1));
        int qty = num(r, "product_quantity", 0);
        if (l == null || l.deal_id != 0 || qty < 1) return obj("status", "failed", "error", "no such product line or bad quantity");
        l.quantity = qty;
        return obj("status", "success");
    }

    private JsonElement basketRemove(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("status", "failed", "error", "wrong username or password");
        Line l = lineOf(u, num(r, "address_id", 0), num(r, "basket_id", -1));
        if (l == null) return obj("status", "failed", "error", "no such basket line");
        basketOf(u, num(r, "address_id", 0)).remove(l);
        return obj("status", "success");
    }

    // ================================================================ order

    private JsonElement order(JsonObject r) {
        User u = auth(r);
        if (u == null) return authError();
        int aid = num(r, "address_id", 0);
        Address a = addressOf(u, aid);
        if (a == null) return obj("error", "choose a delivery address", "code", 129);
        List<Line> lines = basketOf(u, aid);
        JsonObject sub = substoreAt(a.latitude, a.longitude);
        boolean closed = sub == null || !isOpen(sub);
        Discount discount = discountFor(u);
        String total = money(total(lines, discount.percent));
        if ("1".equals(str(r, "only_calc", ""))) {
            if (closed && !lines.isEmpty()) return obj("error", "the branch is closed", "code", 118);
            return obj("total_amount", total, "discount", money(discount.percent), "discount_type", discount.type);
        }
        if (closed) return obj("error", "the branch is closed", "code", 118);
        if (lines.isEmpty()) return obj("error", "the basket is empty", "code", 129);
        JsonArray problems = stockProblems(lines);
        if (problems.size() > 0) return obj("error", "some items are not available", "code", 124, "items", problems);
        double minimum = dbl(sub, "minimum_order_amount");
        if (Double.parseDouble(total) < minimum) return obj("error", "below the minimum order", "code", 119, "minimum_order_amount", money(minimum));
        long takeAway = (long) dbl(r, "take_away_time");
        if (takeAway != 0 && gi(sub, "take_away_availability") != 1) return obj("error", "this branch offers no take-away", "code", 129);
        String payment = str(r, "payment_type", "");
        if (!payment.equals("cash") && !payment.equals("viva")) return obj("error", "unknown payment type '" + payment + "'", "code", 129);

        Order o = new Order();
        o.order_id = nextOrder++;
        o.user_id = u.user_id;
        o.address_id = aid;
        o.substore_id = gi(sub, "substore_id");
        o.lang_id = num(r, "lang_id", 0);
        o.payment_type = payment;
        o.transaction_log = str(r, "transaction_log", "");
        o.notes = str(r, "notes", "");
        o.take_away_time = takeAway;
        o.save = "1".equals(str(r, "save", ""));
        o.created = LocalDateTime.now().format(STAMP);
        o.total = total;
        o.lines = new ArrayList<>(lines);
        orders.add(o);
        for (Line l : lines) {
            if (l.deal_id == 0) stock.computeIfPresent(l.product_id, (k, v) -> Math.max(0, v - l.quantity));
            for (Choice c : l.choices) stock.computeIfPresent(c.product_id, (k, v) -> Math.max(0, v - 1));
        }
        lines.clear();
        addMessage(u, "order", o.order_id, total);
        return obj("status", "success", "order_id", o.order_id, "total_amount", total);
    }

    /** Σ (price + option prices) · quantity, less the discount on lines that are not exclude_discount; a deal counts its price. */
    private double total(List<Line> lines, double discountPercent) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line l : lines) {
            double line;
            if (l.deal_id != 0) {
                line = dbl(deals.get(l.deal_id), "price");
            } else {
                JsonObject p = products.get(l.product_id);
                double unit = dbl(p, "price");
                for (int id : l.options) unit += dbl(ingredients.get(id), "price");
                line = unit * l.quantity;
                if (gi(p, "exclude_discount") != 1) line -= line * discountPercent / 100;
            }
            sum = sum.add(BigDecimal.valueOf(line).setScale(2, RoundingMode.HALF_UP));
        }
        return sum.doubleValue();
    }

    /** Lines that cannot be served as they are: {basket_id, max_available} (0 = unavailable, else units left). */
    private JsonArray stockProblems(List<Line> lines) {
        Map<Integer, Integer> left = new HashMap<>(stock);
        JsonArray out = new JsonArray();
        for (Line l : lines) {
            int max;
            if (l.deal_id != 0) {
                max = deals.containsKey(l.deal_id) ? 1 : 0;
                for (Choice c : l.choices) {
                    if (!available(products.get(c.product_id)) || badOptions(products.get(c.product_id), c.options, true) != null) max = 0;
                    if (left.containsKey(c.product_id)) {
                        if (left.get(c.product_id) < 1) max = 0;
                        else left.merge(c.product_id, -1, Integer::sum);
                    }
                }
            } else {
                JsonObject p = products.get(l.product_id);
                max = Integer.MAX_VALUE;
                if (!available(p) || badOptions(p, l.options, false) != null) max = 0;
                else if (left.containsKey(l.product_id)) {
                    max = left.get(l.product_id);
                    left.put(l.product_id, Math.max(0, max - l.quantity));
                }
            }
            if (max < l.quantity) out.add(obj("basket_id", l.basket_id, "max_available", max));
        }
        return out;
    }

    /**
     * first_order_discount while the user has no orders; else discount_period while now is inside the period;
     * else discount_next: every discount_next_num-th order gets the percentage (remaining = orders before that one,
     * 0 = this one; on the others the discount is 0, so the app shows no discount).
     */
    private Discount discountFor(User u) {
        if (u == null) return new Discount(0, "null", null);
        JsonObject st = data.getAsJsonObject("store");
        int done = 0;
        for (Order o : orders) if (o.user_id == u.user_id) done++;
        if (dbl(st, "first_order_discount") > 0 && done == 0) return new Discount(dbl(st, "first_order_discount"), "first_order_discount", null);
        if (dbl(st, "discount_period_percent") > 0 && !gs(st, "discount_period_start").isEmpty()) {
            String now = LocalDateTime.now().format(STAMP);
            if (now.compareTo(gs(st, "discount_period_start")) >= 0 && now.compareTo(gs(st, "discount_period_stop")) <= 0)
                return new Discount(dbl(st, "discount_period_percent"), "discount_period", null);
        }
        int every = gi(st, "discount_next_num");
        if (every > 0 && dbl(st, "discount_next_percent") > 0) {
            int remaining = (every - (done + 1) % every) % every;
            return new Discount(remaining == 0 ? dbl(st, "discount_next_percent") : 0, "discount_next", remaining);
        }
        return new Discount(0, "null", null);
    }

    private void addDiscount(JsonObject out, User u, boolean withPeriod) {
        Discount d = discountFor(u);
        out.addProperty("discount", money(d.percent));
        out.addProperty("discount_type", d.type);
        out.addProperty("discount_next_remaining", d.remaining == null ? "null" : String.valueOf(d.remaining));
        if (withPeriod && d.type.equals("discount_period")) {
            JsonObject st = data.getAsJsonObject("store");
            out.addProperty("discount_period_start", gs(st, "discount_period_start"));
            out.addProperty("discount_period_stop", gs(st, "discount_period_stop"));
        }
    }

    // ================================================================ addresses

    private JsonElement addressSave(JsonObject r, boolean add) {
        User u = auth(r);
        if (u == null) return obj("address", "", "error", "wrong username or password");
        Address a;
        if (add) {
            if (r.has("user_id") && num(r, "user_id", -1) != u.user_id) return obj("address", "", "error", "user_id does not match");
            a = new Address();
            a.user_id = u.user_id;
        } else {
            a = addressOf(u, num(r, "address_id", -1));
            if (a == null) return obj("address", "", "error", "unknown address");
        }
        String text = str(r, "address", a.address == null ? "" : a.address).trim();
        if (text.isEmpty() || !isNumber(str(r, "latitude", null)) || !isNumber(str(r, "longitude", null)))
            return obj("address", "", "error", "address, latitude and longitude are required");
        a.address = text;
        a.friendly_name = str(r, "friendly_name", "");
        a.postal_code = str(r, "postal_code", "");
        a.city = str(r, "city", "");
        a.region = str(r, "region", "");
        a.bell_name = str(r, "bell_name", "");
        a.floor = str(r, "floor", "");
        a.latitude = dbl(r, "latitude");
        a.longitude = dbl(r, "longitude");
        if (add) {
            a.address_id = nextAddress++;
            addresses.put(a.address_id, a);
        }
        return GSON.toJsonTree(a);
    }

    private JsonElement addressRemove(JsonObject r) {
        User u = auth(r);
        Address a = u == null ? null : addressOf(u, num(r, "address_id", -1));
        if (a == null) return obj("status", "failed", "error", "unknown address");
        addresses.remove(a.address_id);
        baskets.remove(u.user_id + ":" + a.address_id);
        return obj("status", "success");
    }

    private JsonElement checkAddress(JsonObject r) {
        JsonObject sub = substoreAt(dbl(r, "latitude"), dbl(r, "longitude"));
        JsonObject out = obj("valid", sub != null);
        if (sub != null) out.addProperty("substore_id", gi(sub, "substore_id"));
        return out;
    }

    // ================================================================ cards, messages, push

    private JsonElement creditCard(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("status", "failed", "error", "wrong username or password", "cards", new JsonArray());
        switch (str(r, "operation", "")) {
            case "list": {
                JsonArray list = new JsonArray();
                for (Card c : cards.values()) if (c.user_id == u.user_id) list.add(GSON.toJsonTree(c));
                return obj("cards", list);
            }
            case "add": {
                String token = str(r, "transaction_id", ""), number = str(r, "card_number", ""), exp = str(r, "expiration_date", "");
                if (token.isEmpty() || number.isEmpty() || !exp.matches("\\d{2}-\\d{4}"))
                    return obj("status", "failed", "error", "transaction_id, card_number and expiration_date (MM-yyyy) are required");
                for (Card c : cards.values())
                    if (c.user_id == u.user_id && c.transaction_id.equals(token)) return obj("status", "success", "id", c.id);
                Card c = new Card();
                c.id = nextCard++;
                c.user_id = u.user_id;
                c.card_number = number;
                c.expiration_date = exp;
                c.transaction_id = token;
                cards.put(c.id, c);
                return obj("status", "success", "id", c.id);
            }
            case "remove": {
                Card c = cards.get(num(r, "id", -1));
                if (c == null || c.user_id != u.user_id) return obj("status", "failed", "error", "unknown card");
                cards.remove(c.id);
                return obj("status", "success");
            }
            default:
                return obj("status", "failed", "error", "unknown operation");
        }
    }

    private JsonElement userMessages(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("messages", new JsonArray(), "error", "wrong username or password");
        String code = u.language_id != 0 ? langCode(u.language_id) : defaultLang();
        List<Message> all = messages.getOrDefault(u.user_id, Collections.<Message>emptyList());
        int limit = num(r, "limit", Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--)
            out.add(obj("date", all.get(i).date, "message", tr(all.get(i).text, code)));
        return obj("messages", out);
    }

    private void addMessage(User u, String kind, Object... args) {
        JsonObject text = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("messages").getAsJsonObject(kind).entrySet())
            text.addProperty(e.getKey(), String.format(Locale.ROOT, e.getValue().getAsString(), args));
        messages.computeIfAbsent(u.user_id, k -> new ArrayList<>()).add(new Message(OffsetDateTime.now(ZoneOffset.UTC).format(MESSAGE_STAMP), text));
    }

    private JsonElement pushTagsSet(JsonObject r) {
        User u = auth(r);
        if (u == null) return obj("status", "failed", "error", "wrong username or password");
        u.language_id = num(r, "language_id", u.language_id);
        if (r.has("hwid")) u.hwid = str(r, "hwid", "");
        return obj("status", "success");
    }

    private JsonElement pushStat(JsonObject r) {
        pushStats.merge(str(r, "notification_id", ""), 1, Integer::sum);
        return obj("status", "success");
    }

    // ================================================================ branches

    /** The nearest branch whose radius (km) covers the point, or null. */
    private JsonObject substoreAt(double lat, double lon) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject s : substores.values()) {
            double km = km(lat, lon, dbl(s, "latitude"), dbl(s, "longitude"));
            if (km <= dbl(s, "radius") && km < bestKm) {
                best = s;
                bestKm = km;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** open flag set, and now inside today's working hours (index 0 = Monday; "HH:mm", end minute included). */
    private static boolean isOpen(JsonObject s) {
        if (gi(s, "open") != 1) return false;
        JsonElement wh = s.get("working_hours");
        if (wh == null || !wh.isJsonArray() || wh.getAsJsonArray().size() < 7) return true;
        LocalDateTime now = LocalDateTime.now();
        JsonObject day = wh.getAsJsonArray().get(now.getDayOfWeek().getValue() - 1).getAsJsonObject();
        if (!"true".equals(gs(day, "active"))) return false;
        String t = String.format("%02d:%02d", now.getHour(), now.getMinute());
        return within(t, gs(day, "start"), gs(day, "end"))
                || (!gs(day, "start2").isEmpty() && within(t, gs(day, "start2"), gs(day, "end2")));
    }

    private static boolean within(String t, String from, String to) {
        return from.compareTo(to) <= 0 ? t.compareTo(from) >= 0 && t.compareTo(to) <= 0 : t.compareTo(from) >= 0 || t.compareTo(to) <= 0;
    }

    // ================================================================ small helpers

    private User auth(JsonObject r) {
        User u = users.get(str(r, "username", ""));
        return u != null && u.password.equalsIgnoreCase(str(r, "password", "")) ? u : null;
    }

    private static JsonObject authError() { return obj("error", "wrong username or password", "code", 102); }

    private Address addressOf(User u, int id) {
        Address a = addresses.get(id);
        return a != null && a.user_id == u.user_id ? a : null;
    }

    private List<Line> basketOf(User u, int addressId) {
        return baskets.computeIfAbsent(u.user_id + ":" + addressId, k -> new ArrayList<>());
    }

    private Line lineOf(User u, int addressId, int basketId) {
        for (Line l : basketOf(u, addressId)) if (l.basket_id == basketId) return l;
        return null;
    }

    private JsonObject group(JsonObject deal, int groupId) {
        for (JsonElement g : deal.getAsJsonArray("groups")) if (gi(g, "group_id") == groupId) return g.getAsJsonObject();
        return new JsonObject();
    }

    private boolean available(JsonObject p) {
        return gi(p, "available") == 1 && stock.getOrDefault(gi(p, "product_id"), 1) > 0;
    }

    private String lang(JsonObject r) { return langCode(num(r, "lang_id", -1)); }

    private String langCode(int langId) {
        for (JsonElement l : data.getAsJsonArray("langs")) if (gi(l, "lang_id") == langId) return gs(l, "code");
        return defaultLang();
    }

    private String defaultLang() { return gs(data.getAsJsonArray("langs").get(0), "code"); }

    /** A text of the data file: a plain string, or {"el":..,"en":..} (the given language, else the first one). */
    static String tr(JsonElement e, String code) {
        if (e == null || e.isJsonNull()) return "";
        if (!e.isJsonObject()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        if (o.has(code)) return o.get(code).getAsString();
        Iterator<Map.Entry<String, JsonElement>> it = o.entrySet().iterator();
        return it.hasNext() ? it.next().getValue().getAsString() : "";
    }

    static String money(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** A request value as text (the app sends every value as a string), or def when absent. */
    static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return def;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k, int def) {
        try {
            return (int) Double.parseDouble(str(o, k, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(Objects.requireNonNull(s).trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int gi(JsonElement o, String k) { return num(o.getAsJsonObject(), k, 0); }

    private static String gs(JsonElement o, String k) { return str(o.getAsJsonObject(), k, ""); }

    /** {k1: v1, k2: v2, ...}; values: JsonElement, Number, Boolean, null or text. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
