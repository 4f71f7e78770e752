/*
 * Stand-in of the ride service's backend (and of the Directions web API): cabs, fares, bookings,
 * tracking, bills and routes, all computed from the requests and the seed data (seed.json).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.BackendServer.Fail;
import server.BackendServer.Order;
import server.BackendServer.User;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The ride part of the stand-in. Called only under the server's lock.
 */
final class Rides {
    /** The order a ride goes through, one step a tracking poll. */
    static final List<String> STEPS = Arrays.asList("accepted", "arrived", "start_ride", "end_ride");
    static final List<String> CANCELLABLE = Arrays.asList("processing", "scheduled", "accepted", "arrived");

    private final BackendServer s;
    private final Random random = new Random();

    Rides(BackendServer s) {
        this.s = s;
    }

    // ---- cabs near a point ------------------------------------------------------------------

    /** One cab standing near a point. */
    static final class Cab {
        String id;
        String category;
        String vendorId;
        double[] location;
        double metres;
        int minutes;
    }

    /**
     * The cabs of a category standing near p: the same point gives the same cabs, each 300 m to
     * 2.5 km away.
     */
    List<Cab> cabsNear(double[] p, JsonObject tariff) {
        String category = BackendServer.str(tariff, "category");
        long h = 31L * Math.round(p[0] * 1000) + 17L * Math.round(p[1] * 1000) + category.hashCode();
        Random rnd = new Random(h);
        List<Cab> cabs = new ArrayList<>();
        int n = s.seed.get("cabs_per_category").getAsInt();
        for (int i = 0; i < n; i++) {
            Cab c = new Cab();
            c.category = category;
            c.vendorId = BackendServer.str(tariff, "vendor");
            c.metres = 300 + rnd.nextInt(2200);
            c.location = Geo.offset(p, c.metres, rnd.nextDouble() * 360);
            c.minutes = minutes(c.metres);
            c.id = "cab-" + category + "-" + Long.toHexString(h & 0xffffffL) + "-" + i;
            cabs.add(c);
        }
        return cabs;
    }

    /** Minutes to cover the distance at the seed's average speed, at least 1. */
    int minutes(double metres) {
        double kmph = s.seed.get("average_speed_kmph").getAsDouble();
        return (int) Math.max(1, Math.ceil(metres / 1000.0 / kmph * 60.0));
    }

    /** The active city whose outer bounds hold p, or null. */
    JsonObject cityAt(double[] p) {
        for (JsonElement e : s.seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("active").getAsBoolean() && Geo.inside(p, Geo.polygon(c.getAsJsonArray("outer_bounds")))) {
                return c;
            }
        }
        return null;
    }

    /**
     * The active city whose outer bounds hold p, else the nearest active city by centre: a point
     * outside every active city is then outside the bounds handed back (an outstation drop).
     */
    JsonObject nearestCity(double[] p) {
        JsonObject inside = cityAt(p);
        if (inside != null) {
            return inside;
        }
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : s.seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            double d = Geo.distance(p, Geo.centroid(Geo.polygon(c.getAsJsonArray("outer_bounds"))));
            if (c.get("active").getAsBoolean() && d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    /** POST veldavel/user/cab/search and user/prebook/search: the cabs near the pickup. */
    JsonObject search(JsonObject body, boolean withEstimate) {
        double[] pickup = latLng(body, "start_lat", "start_long");
        double[] drop = latLng(body, "end_lat", "end_long");
        if (pickup == null) {
            throw new Fail(400, "start_lat and start_long are required");
        }
        JsonObject reply = new JsonObject();
        JsonArray products = new JsonArray();
        reply.add("products", products);
        if (cityAt(pickup) == null) {
            reply.addProperty("message", "No cabs are available in this area");
            return reply;
        }
        List<String> seen = new ArrayList<>();
        for (JsonElement e : s.seed.getAsJsonArray("tariffs")) {
            JsonObject t = e.getAsJsonObject();
            String category = BackendServer.str(t, "category");
            if (seen.contains(category)) {
                continue;
            }
            seen.add(category);
            for (Cab c : cabsNear(pickup, t)) {
                JsonObject p = new JsonObject();
                p.addProperty("id", c.id);
                p.addProperty("category", c.category);
                p.addProperty("vendor_id", c.vendorId);
                p.add("location", Geo.textPoint(c.location));
                p.addProperty("time", c.minutes);
                p.addProperty("distance", Math.round(c.metres));
                if (withEstimate && drop != null) {
                    p.add("estimation", estimation(t, pickup, drop, false));
                }
                products.add(p);
            }
        }
        reply.addProperty("message", products.size() + " cabs nearby");
        return reply;
    }

    private static double[] latLng(JsonObject o, String latKey, String lngKey) {
        try {
            if (!o.has(latKey) || !o.has(lngKey) || o.get(latKey).isJsonNull() || o.get(lngKey).isJsonNull()) {
                return null;
            }
            return new double[]{Double.parseDouble(o.get(latKey).getAsString()), Double.parseDouble(o.get(lngKey).getAsString())};
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---- tariffs and fares ------------------------------------------------------------------

    JsonObject tariff(String vendorId, String category) {
        for (JsonElement e : s.seed.getAsJsonArray("tariffs")) {
            JsonObject t = e.getAsJsonObject();
            if (BackendServer.str(t, "category").equals(category)
                    && (vendorId == null || vendorId.equals(BackendServer.str(t, "vendor")))) {
                return t;
            }
        }
        return null;
    }

    JsonObject vendor(String id) {
        for (JsonElement e : s.seed.getAsJsonArray("vendors")) {
            if (BackendServer.str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean offersOutstation(JsonObject t) {
        return t.has("out_station_charge") && t.get("is_long_distance_ride_available").getAsBoolean();
    }

    /** The fare of a trip of km kilometres under the tariff, before discounts and tax. */
    static double fare(JsonObject t, double km, boolean outstation) {
        if (outstation && offersOutstation(t)) {
            JsonObject o = t.getAsJsonObject("out_station_charge");
            return Double.parseDouble(o.get("out_station_fee").getAsString())
                    + km * Double.parseDouble(o.get("rate_per_km").getAsString());
        }
        return t.get("min_fare").getAsDouble()
                + Math.max(0, km - t.get("min_km").getAsDouble()) * t.get("rate_per_km").getAsDouble();
    }

    /** {trip_distance (m), trip_duration (s), trip_estimation (whole rupees, as text)}. */
    JsonObject estimation(JsonObject t, double[] from, double[] to, boolean outstation) {
        double metres = Geo.distance(from, to);
        JsonObject e = new JsonObject();
        e.addProperty("trip_distance", (double) Math.round(metres));
        e.addProperty("trip_duration", (double) minutes(metres) * 60);
        e.addProperty("trip_estimation", String.valueOf(Math.round(fare(t, metres / 1000.0, outstation))));
        return e;
    }

    /** A tariff as the app reads it, image made absolute, with the trip's estimate when known. */
    JsonObject tariffJson(JsonObject t, double[] from, double[] to, boolean outstation) {
        JsonObject copy = t.deepCopy();
        copy.addProperty("img_url", s.abs(BackendServer.str(t, "img_url")));
        if (from != null && to != null) {
            copy.add("estimation", estimation(t, from, to, outstation));
        }
        return copy;
    }

    /** POST /veldavel/user/prebook/cablist: the vendors with their tariffs priced for the trip. */
    JsonObject cabList(JsonObject body) {
        double[] source = Geo.point(body.get("source"));
        double[] dest = Geo.point(body.get("dest"));
        boolean outstation = body.has("is_outstation") && body.get("is_outstation").getAsBoolean();
        boolean rental = "rental".equals(BackendServer.str(body, "booking_type"));
        JsonObject reply = new JsonObject();
        JsonArray cabList = new JsonArray();
        JsonObject capacities = new JsonObject();
        reply.add("cab_list", cabList);
        reply.add("capacities", capacities);
        if (source == null) {
            throw new Fail(400, "source is required");
        }
        if (cityAt(source) == null) {
            return reply;
        }
        for (JsonElement v : s.seed.getAsJsonArray("vendors")) {
            JsonObject vendor = v.getAsJsonObject();
            JsonArray tariffs = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("tariffs")) {
                JsonObject t = e.getAsJsonObject();
                if (!BackendServer.str(vendor, "id").equals(BackendServer.str(t, "vendor"))
                        || (outstation && !offersOutstation(t))
                        || (rental && t.getAsJsonArray("packages").size() == 0)) {
                    continue;
                }
                tariffs.add(tariffJson(t, source, dest, outstation));
                String category = BackendServer.str(t, "category");
                capacities.add(category, s.seed.getAsJsonObject("capacities").get(category));
            }
            if (tariffs.size() > 0) {
                JsonObject entry = new JsonObject();
                entry.add("vendor", vendorJson(vendor));
                entry.add("tariffs", tariffs);
                cabList.add(entry);
            }
        }
        return reply;
    }

    JsonObject vendorJson(JsonObject vendor) {
        JsonObject o = new JsonObject();
        o.addProperty("id", BackendServer.str(vendor, "id"));
        o.addProperty("name", BackendServer.str(vendor, "name"));
        o.addProperty("image", s.abs(BackendServer.str(vendor, "image")));
        return o;
    }

    /** GET tariff/CabCategoryList: every tariff, without a trip. */
    JsonArray allTariffs() {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.seed.getAsJsonArray("tariffs")) {
            out.add(tariffJson(e.getAsJsonObject(), null, null, false));
        }
        return out;
    }

    // ---- bookings ---------------------------------------------------------------------------

    /** POST user/booknow (prebook false) and user/prebook/request (prebook true). */
    Order book(User u, JsonObject body, boolean prebook) {
        double[] pickup = Geo.point(body.get("pickup"));
        double[] destination = Geo.point(body.get("destination"));
        String category = BackendServer.str(body, "category");
        String vendorId = BackendServer.str(body, "vendor_id");
        if (pickup == null || category == null) {
            throw new Fail(400, "pickup and category are required");
        }
        JsonObject t = tariff(vendorId, category);
        if (t == null) {
            throw new Fail(400, "No " + category + " cabs are offered by this vendor");
        }
        if (cityAt(pickup) == null) {
            throw new Fail(400, "Sorry, we do not serve this pickup area yet");
        }
        String outstation = BackendServer.str(body, "outstation");
        if (outstation != null && !offersOutstation(t)) {
            throw new Fail(400, category + " cabs do not go outstation");
        }
        String payment = BackendServer.str(body, "payment_method");
        if (payment != null && !payment.equalsIgnoreCase("cash")) {
            throw new Fail(400, "Your Paytm wallet is not linked; please pay by cash");
        }
        String coupon = BackendServer.str(body, "coupon");
        if (coupon != null && !coupon.isEmpty() && !coupon.equals("NA") && s.coupon(coupon) == null) {
            throw new Fail(400, "Invalid coupon");
        }
        boolean packageBooking = body.has("is_package_booking") && body.get("is_package_booking").getAsBoolean();
        String packageId = BackendServer.str(body, "package_id");
        if (packageBooking && pkg(t, packageId) == null) {
            throw new Fail(400, "Unknown package for " + category);
        }

        Order o = new Order();
        o.id = s.newId();
        o.orderId = String.valueOf(1001 + s.orders.size());
        o.userId = u.id;
        o.prebooked = prebook;
        o.status = prebook ? "scheduled" : "processing";
        o.category = category;
        o.vendorId = BackendServer.str(t, "vendor");
        o.paymentMethod = payment == null ? "cash" : payment;
        o.passengers = BackendServer.str(body, "total_passengers");
        o.coupon = coupon == null || coupon.isEmpty() || coupon.equals("NA") ? null : coupon;
        o.applyBonus = body.has("apply_user_referral_bonus") && body.get("apply_user_referral_bonus").getAsBoolean();
        o.outstation = outstation;
        o.packageBooking = packageBooking;
        o.packageId = packageBooking ? packageId : null;
        o.packageName = packageBooking ? BackendServer.str(body, "package_name") : null;
        o.startAddress = BackendServer.str(body, "start_address");
        o.dropAddress = BackendServer.str(body, "drop_address");
        o.pickup = pickup;
        o.destination = destination;
        o.createdAt = BackendServer.now();
        o.updatedAt = o.createdAt;
        String tripTime = BackendServer.str(body, "trip_time");
        o.tripTime = prebook && tripTime != null ? tripTime
                : DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
        o.bookedEstimate = BackendServer.str(body, "trip_estimation");
        o.estimate = destination == null ? null
                : estimation(t, pickup, destination, outstation != null).get("trip_estimation").getAsString();
        s.orders.add(o);
        return o;
    }

    static JsonObject pkg(JsonObject t, String id) {
        for (JsonElement e : t.getAsJsonArray("packages")) {
            if (BackendServer.str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** POST bookRequest (a CabRequest for one cab of the search): booked and assigned at once. */
    JsonObject bookRequest(User u, JsonObject body) {
        String productId = BackendServer.str(body, "product_id");
        double[] pickup = latLng(body, "start_lat", "start_long");
        if (productId == null || pickup == null) {
            throw new Fail(400, "product_id, start_lat and start_long are required");
        }
        for (JsonElement e : s.seed.getAsJsonArray("tariffs")) {
            JsonObject t = e.getAsJsonObject();
            for (Cab c : cabsNear(pickup, t)) {
                if (c.id.equals(productId)) {
                    JsonObject req = new JsonObject();
                    req.add("pickup", Geo.latLng(pickup));
                    double[] drop = latLng(body, "end_lat", "end_long");
                    if (drop != null) {
                        req.add("destination", Geo.latLng(drop));
                    }
                    req.addProperty("category", c.category);
                    req.addProperty("vendor_id", c.vendorId);
                    req.add("payment_method", body.get("payment_method"));
                    req.add("coupon", body.get("coupon"));
                    req.add("start_address", body.get("start_address"));
                    req.add("drop_address", body.get("drop_address"));
                    Order o = book(u, req, false);
                    assign(o, c);
                    return tracking(o);
                }
            }
        }
        throw new Fail(404, "This cab is no longer available");
    }

    /** A driver and vehicle of the category, and the nearest cab, for the order. */
    void assign(Order o, Cab cab) {
        if (cab == null) {
            JsonObject t = tariff(o.vendorId, o.category);
            for (Cab c : cabsNear(o.pickup, t)) {
                if (cab == null || c.metres < cab.metres) {
                    cab = c;
                }
            }
            if (cab == null) {
                return; // no cab of the category near the pickup: the order keeps waiting
            }
        }
        List<JsonObject> drivers = new ArrayList<>();
        for (JsonElement e : s.seed.getAsJsonArray("drivers")) {
            if (o.category.equals(BackendServer.str(e.getAsJsonObject(), "category"))) {
                drivers.add(e.getAsJsonObject());
            }
        }
        if (drivers.isEmpty()) {
            for (JsonElement e : s.seed.getAsJsonArray("drivers")) {
                drivers.add(e.getAsJsonObject());
            }
        }
        JsonObject d = drivers.get(Integer.parseInt(o.orderId) % drivers.size());
        o.driver = new JsonObject();
        o.driver.add("name", d.get("name"));
        o.driver.add("phone_number", d.get("phone_number"));
        o.driver.add("bio", d.get("bio"));
        o.driver.addProperty("picture_url", s.abs(BackendServer.str(d, "picture_url")));
        o.vehicle = d.getAsJsonObject("vehicle").deepCopy();
        o.productId = cab.id;
        o.cabStart = cab.location;
        o.cabLocation = cab.location;
        o.tripOtp = String.valueOf(1000 + random.nextInt(9000));
        setStatus(o, "accepted");
    }

    void setStatus(Order o, String status) {
        o.status = status;
        o.updatedAt = BackendServer.now();
        o.rideTimes.put(status, o.updatedAt);
    }

    Order mine(User u, String id) {
        for (Order o : s.orders) {
            if (o.userId.equals(u.id) && (o.id.equals(id) || o.orderId.equals(id))) {
                return o;
            }
        }
        throw new Fail(404, "Booking not found");
    }

    /** POST user/tripdata {"order_id"}: a waiting order gets its driver. */
    JsonObject tripData(User u, JsonObject body) {
        String orderId = BackendServer.str(body, "order_id");
        if (orderId == null) {
            throw new Fail(400, "order_id is required");
        }
        Order o = mine(u, orderId);
        if (o.status.equals("processing")) {
            assign(o, null);
        }
        return bookNow(o);
    }

    static JsonObject bookNow(Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", o.id);
        r.addProperty("order_id", o.orderId);
        r.addProperty("status", o.status);
        if (o.estimate != null) {
            r.addProperty("trip_estimation", o.estimate);
        }
        return r;
    }

    /** Prebooked rides get their driver once the trip time is near. */
    void assignDuePrebooked(User u) {
        long lead = s.seed.get("prebook_assign_minutes").getAsLong() * 60_000L;
        for (Order o : s.orders) {
            if (o.userId.equals(u.id) && o.status.equals("scheduled")
                    && tripMillis(o) - System.currentTimeMillis() <= lead) {
                assign(o, null);
            }
        }
    }

    /** The trip time of a prebooked order ("yyyy-MM-dd'T'HH:mm'Z'", UTC); now when unreadable. */
    static long tripMillis(Order o) {
        try {
            return LocalDateTime.parse(o.tripTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"))
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return Instant.parse(o.tripTime).toEpochMilli();
            } catch (RuntimeException e2) {
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * GET trackBookRequest/{id}: the ride as it is now, then one step on (accepted, arrived,
     * start_ride, end_ride). A waiting order gets its driver first; a prebooked ride waits for
     * its trip time.
     */
    JsonObject track(User u, String id) {
        Order o = mine(u, id);
        if (o.status.equals("processing") || o.status.equals("scheduled")) {
            assign(o, null);
            return tracking(o);
        }
        JsonObject reply = tracking(o);
        int step = STEPS.indexOf(o.status);
        boolean due = !o.prebooked || tripMillis(o) <= System.currentTimeMillis();
        if (step >= 0 && step < STEPS.size() - 1 && due) {
            String next = STEPS.get(step + 1);
            if (next.equals("arrived")) {
                o.cabLocation = o.pickup;
            } else if (next.equals("start_ride")) {
                o.cabLocation = o.destination == null ? o.pickup : Geo.along(o.pickup, o.destination, 0.5);
            } else if (next.equals("end_ride")) {
                o.cabLocation = o.destination == null ? o.pickup : o.destination;
                bill(o);
            }
            setStatus(o, next);
        }
        return reply;
    }

    /** The order as CabTrackingStatus reads it. */
    JsonObject tracking(Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", o.id);
        r.addProperty("order_id", o.orderId);
        r.addProperty("user_id", o.userId);
        r.addProperty("status", o.status);
        r.addProperty("category", o.category);
        r.addProperty("service_provider", "veldavel");
        r.addProperty("prebooked", o.prebooked);
        r.addProperty("createdAt", o.createdAt);
        r.addProperty("updatedAt", o.updatedAt);
        r.add("pickup", Geo.textPoint(o.pickup));
        if (o.destination != null) {
            r.add("destination", Geo.textPoint(o.destination));
        }
        r.addProperty("drop_req", o.destination == null);
        JsonObject location = new JsonObject();
        location.addProperty("start_address", o.startAddress);
        location.addProperty("drop_address", o.dropAddress);
        r.add("location", location);
        JsonObject vendor = vendor(o.vendorId);
        if (vendor != null) {
            r.add("vendor", vendorJson(vendor));
        }
        if (o.outstation != null) {
            JsonObject out = new JsonObject();
            out.addProperty("type", o.outstation);
            r.add("outstation", out);
        }
        r.add("cancel_options", s.seed.get("cancel_options").deepCopy());
        r.add("feedback_options", s.seed.get("feedback_options").deepCopy());
        JsonObject times = new JsonObject();
        for (Map.Entry<String, String> e : o.rideTimes.entrySet()) {
            times.addProperty(e.getKey(), e.getValue());
        }
        r.add("ride_times", times);
        if (o.driver != null) {
            r.add("driver", o.driver.deepCopy());
            r.add("vehicle", o.vehicle.deepCopy());
            r.addProperty("product_id", o.productId);
            r.addProperty("trip_otp", o.tripOtp);
            r.add("driver_location", Geo.textPoint(o.cabLocation));
            double metres;
            if (o.status.equals("accepted")) {
                metres = Geo.distance(o.cabLocation, o.pickup);
            } else if (o.status.equals("end_ride")) {
                metres = o.destination == null ? 0 : Geo.distance(o.pickup, o.destination);
            } else if (o.destination != null && !o.status.equals("arrived")) {
                metres = Geo.distance(o.cabLocation, o.destination);
            } else {
                metres = 0;
            }
            int mins = metres == 0 ? 0 : minutes(metres);
            r.addProperty("distance", String.valueOf(Geo.round(metres / 1000.0, 1)));
            r.addProperty("time", mins);
            r.addProperty("eta", mins);
        }
        if (o.receipt != null) {
            r.addProperty("receipt", o.receipt);
        }
        r.addProperty("message", message(o));
        return r;
    }

    static String message(Order o) {
        switch (o.status) {
            case "processing": return "Looking for a driver";
            case "scheduled": return "Your ride is scheduled for " + o.tripTime;
            case "accepted": return "Driver is on the way";
            case "arrived": return "Driver has arrived";
            case "start_ride": return "Ride in progress";
            case "end_ride": return "Ride completed";
            case "rider_canceled": return "Ride cancelled";
            default: return o.status;
        }
    }

    /** The bill and receipt of a finished ride, from the distance and the tariff. */
    void bill(Order o) {
        JsonObject t = tariff(o.vendorId, o.category);
        double metres = o.destination == null ? 0 : Geo.distance(o.pickup, o.destination);
        double km = metres / 1000.0;
        double fare;
        JsonObject p = o.packageBooking ? pkg(t, o.packageId) : null;
        if (p != null) {
            fare = p.get("package_rate").getAsDouble() + p.get("driver_allowance").getAsDouble()
                    + Math.max(0, km - p.get("distance_allowed").getAsDouble()) * t.get("rate_per_km").getAsDouble();
        } else {
            fare = fare(t, km, o.outstation != null);
        }
        fare = Geo.round(fare, 2);
        double discount = o.coupon == null ? 0 : s.couponDiscount(s.coupon(o.coupon), fare);
        double bonus = 0;
        User u = s.usersById.get(o.userId);
        if (o.applyBonus && u != null) {
            double pct = Double.parseDouble(s.seed.getAsJsonObject("referral").get("bonus_percentage").getAsString());
            bonus = Math.min(u.bonus, Math.floor(fare * pct / 100.0));
            u.bonus -= bonus;
        }
        double taxable = Math.max(0, fare - discount - bonus);
        double tax = Geo.round(taxable * s.seed.get("service_tax_percent").getAsDouble() / 100.0, 2);
        double total = Geo.round(taxable + tax, 2);
        double minutes = minutes(metres);

        JsonObject b = new JsonObject();
        b.addProperty("status", o.paymentMethod.equalsIgnoreCase("cash") ? "collect_cash" : "unpaid");
        b.addProperty("total_bill", total);
        b.addProperty("total_charged", total);
        b.addProperty("service_tax", tax);
        b.addProperty("currency_code", s.seed.get("currency_code").getAsString());
        b.addProperty("distance_label", "km");
        b.addProperty("distance", String.valueOf(Geo.round(km, 2)));
        b.addProperty("duration", minutes);
        b.addProperty("min_fare", t.get("min_fare").getAsDouble());
        b.addProperty("min_km", t.get("min_km").getAsDouble());
        b.addProperty("rate_per_km", t.get("rate_per_km").getAsDouble());
        b.addProperty("wait_time_charge", t.get("wait_time_charge").getAsDouble());
        b.addProperty("fare_for_remaining_distance",
                Geo.round(Math.max(0, km - t.get("min_km").getAsDouble()) * t.get("rate_per_km").getAsDouble(), 2));
        b.addProperty("delay_charge", 0.0);
        b.addProperty("discount", discount);
        b.addProperty("bonus_redeemed", bonus);
        o.bill = b;

        StringBuilder h = new StringBuilder();
        h.append("<html><body><h3>Trip# ").append(o.orderId).append("</h3><table>");
        row(h, "Category", o.category);
        row(h, "From", o.startAddress);
        row(h, "To", o.dropAddress);
        row(h, "Distance", Geo.round(km, 2) + " km");
        row(h, "Duration", (int) minutes + " min");
        row(h, p != null ? "Package " + BackendServer.str(p, "package_name") : (o.outstation != null ? "Outstation fare" : "Fare"),
                money(fare));
        if (discount > 0) {
            row(h, "Coupon " + BackendServer.str(s.coupon(o.coupon), "code"), "- " + money(discount));
        }
        if (bonus > 0) {
            row(h, "Referral bonus", "- " + money(bonus));
        }
        row(h, "Service tax", money(tax));
        row(h, "Total", money(total));
        row(h, "Payment", o.paymentMethod);
        h.append("</table></body></html>");
        o.receipt = h.toString();
    }

    private static void row(StringBuilder h, String label, String value) {
        h.append("<tr><td>").append(BackendServer.html(label)).append("</td><td>")
                .append(BackendServer.html(value)).append("</td></tr>");
    }

    private static String money(double v) {
        return "\u20B9" + String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /** POST cancelBooking/{id}. */
    JsonObject cancel(User u, String id, JsonObject body) {
        Order o = mine(u, id);
        if (!CANCELLABLE.contains(o.status)) {
            throw new Fail(400, "This ride can no longer be cancelled");
        }
        JsonElement reasons = body.get("cancel_reason");
        if (reasons != null && reasons.isJsonArray()) {
            for (JsonElement e : reasons.getAsJsonArray()) {
                o.cancelReasons.add(e.getAsString());
            }
        }
        setStatus(o, "rider_canceled");
        return tracking(o);
    }

    /** GET user/prebook/cancel/{id}. */
    JsonObject cancelPrebook(User u, String id) {
        Order o = mine(u, id);
        if (!o.prebooked) {
            throw new Fail(400, "This is not an advance booking");
        }
        if (!o.status.equals("scheduled") && !o.status.equals("accepted")) {
            throw new Fail(400, "This booking can no longer be cancelled");
        }
        setStatus(o, "rider_canceled");
        JsonObject r = new JsonObject();
        r.addProperty("id", o.id);
        r.addProperty("status", o.status);
        r.addProperty("message", "Advance booking cancelled");
        return r;
    }

    /** POST /trip/locations: a new drop point for a ride not yet ended. */
    JsonObject setLocations(User u, JsonObject body) {
        String id = BackendServer.str(body, "booking_id");
        if (id == null) {
            throw new Fail(400, "booking_id is required");
        }
        Order o = mine(u, id);
        double[] destination = Geo.point(body.get("destination"));
        if (destination == null) {
            throw new Fail(400, "destination is required");
        }
        if (!CANCELLABLE.contains(o.status) && !o.status.equals("start_ride")) {
            throw new Fail(400, "The trip has already ended");
        }
        o.destination = destination;
        JsonElement loc = body.get("location");
        if (loc != null && loc.isJsonObject()) {
            String drop = BackendServer.str(loc.getAsJsonObject(), "drop_address");
            if (drop != null) {
                o.dropAddress = drop;
            }
        }
        o.changedBy = BackendServer.str(body, "from");
        o.estimate = estimation(tariff(o.vendorId, o.category), o.pickup, destination, o.outstation != null)
                .get("trip_estimation").getAsString();
        o.updatedAt = BackendServer.now();
        JsonObject r = new JsonObject();
        r.addProperty("message", "Trip destination updated");
        r.addProperty("status", o.status);
        r.addProperty("trip_estimation", o.estimate);
        return r;
    }

    /** GET /user/ride/history: the user's rides, newest first, as RideDetails reads them. */
    JsonArray history(User u) {
        assignDuePrebooked(u);
        JsonArray out = new JsonArray();
        for (int i = s.orders.size() - 1; i >= 0; i--) {
            Order o = s.orders.get(i);
            if (!o.userId.equals(u.id)) {
                continue;
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", o.id);
            r.addProperty("order_id", o.orderId);
            r.addProperty("status", o.status);
            r.addProperty("prebooked", o.prebooked);
            r.addProperty("createdAt", o.createdAt);
            r.addProperty("trip_time", o.tripTime);
            r.add("pickup", Geo.textPoint(o.pickup));
            if (o.destination != null) {
                r.add("destination", Geo.textPoint(o.destination));
            }
            JsonObject times = new JsonObject();
            for (Map.Entry<String, String> e : o.rideTimes.entrySet()) {
                times.addProperty(e.getKey(), e.getValue());
            }
            r.add("ride_times", times);
            if (o.bill != null) {
                r.add("ride_bill", o.bill.deepCopy());
            }
            if (o.receipt != null) {
                r.addProperty("invoice", o.receipt);
            }
            JsonObject vendor = vendor(o.vendorId);
            if (vendor != null) {
                r.add("vendor", vendorJson(vendor));
                r.addProperty("vendor_name", BackendServer.str(vendor, "name"));
                r.addProperty("vendor_image", s.abs(BackendServer.str(vendor, "image")));
            }
            r.addProperty("image", s.abs(BackendServer.str(tariff(o.vendorId, o.category), "img_url")));
            out.add(r);
        }
        return out;
    }

    // ---- routes -----------------------------------------------------------------------------

    /** GET maps/api/directions/json?origin=lat,lng&destination=lat,lng: Google's reply shape. */
    JsonObject directions(Map<String, String> query) {
        double[] from = Geo.parse(String.valueOf(query.get("origin")));
        double[] to = Geo.parse(String.valueOf(query.get("destination")));
        JsonObject r = new JsonObject();
        JsonArray routes = new JsonArray();
        r.add("geocoded_waypoints", new JsonArray());
        r.add("routes", routes);
        if (from == null || to == null) {
            r.addProperty("status", "INVALID_REQUEST");
            r.addProperty("error_message", "origin and destination must be given as lat,lng");
            return r;
        }
        double metres = Geo.distance(from, to);
        int seconds = minutes(metres) * 60;
        JsonObject route = new JsonObject();
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", Geo.latLng(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}));
        bounds.add("southwest", Geo.latLng(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        route.add("bounds", bounds);
        route.addProperty("copyrights", "Route computed by the local stand-in");
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(distanceText(metres), Math.round(metres)));
        leg.add("duration", textValue(seconds / 60 + (seconds / 60 == 1 ? " min" : " mins"), seconds));
        leg.add("start_location", Geo.latLng(from));
        leg.add("end_location", Geo.latLng(to));
        leg.addProperty("start_address", from[0] + "," + from[1]);
        leg.addProperty("end_address", to[0] + "," + to[1]);
        JsonObject step = new JsonObject();
        step.add("distance", leg.get("distance").deepCopy());
        step.add("duration", leg.get("duration").deepCopy());
        step.add("start_location", Geo.latLng(from));
        step.add("end_location", Geo.latLng(to));
        step.addProperty("travel_mode", "DRIVING");
        JsonObject stepLine = new JsonObject();
        String points = Geo.encode(Geo.route(from, to));
        stepLine.addProperty("points", points);
        step.add("polyline", stepLine);
        JsonArray steps = new JsonArray();
        steps.add(step);
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", points);
        route.add("overview_polyline", overview);
        route.addProperty("summary", "Straight route");
        routes.add(route);
        r.addProperty("status", "OK");
        return r;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : Geo.round(metres / 1000.0, 1) + " km";
    }

    /** POST driver/directions {origin, destination}: the route time as RouteData reads it. */
    JsonObject routeData(JsonObject body) {
        double[] from = Geo.point(body.get("origin"));
        double[] to = Geo.point(body.get("destination"));
        if (from == null || to == null) {
            throw new Fail(400, "origin and destination are required");
        }
        double metres = Geo.distance(from, to);
        int mins = minutes(metres);
        JsonObject r = new JsonObject();
        r.addProperty("time", mins + (mins == 1 ? " min" : " mins"));
        r.addProperty("time_value", (double) mins * 60);
        r.addProperty("distance", distanceText(metres));
        r.addProperty("distance_value", Math.round(metres));
        r.addProperty("points", Geo.encode(Geo.route(from, to)));
        return r;
    }
}
