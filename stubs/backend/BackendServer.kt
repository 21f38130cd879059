// Stand-in for the app's backend (the REST service behind MeldalinApi). It runs on this machine
// (127.0.0.1) with the JDK's HTTP server, keeps its state in memory, seeds it from seed.json next to
// this file, and computes every answer from the request and that state. Used by the tests and by
// the start command; the app reaches it through the "meldalin.api.url" setting.
package com.meldalin.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A small working replacement of the backend. Every answer is BaseResponse JSON
 * `{code, message, data}` with the field names of the app's models. The signed-in user is found
 * from "Authorization: Bearer <token>".
 *
 * Tests may read and change the state directly ([config], [fleets], [users], [vehicles],
 * [stations], [zones], [customPins], [geofences], [promos], [deposits], [tokens]), read what the
 * app sent ([requests]), read the code sent to a phone ([lastCode]) and make a call fail
 * ([failNext], [answerNext]). [depositStatus] says how a new deposit of each kind answers.
 */
class BackendServer(private val port: Int = 0) {

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    private val seed: JsonObject = loadSeed()

    /** Base configuration sent to every location; a fleet around the point adds its own values. */
    var config: JsonObject = seed.getAsJsonObject("config").deepCopy()
    val fleets: MutableList<JsonObject> = objects(seed, "fleets")
    val users: MutableList<JsonObject> = objects(seed, "users")
    val vehicles: MutableList<JsonObject> = objects(seed, "vehicles")
    val stations: MutableList<JsonObject> = objects(seed, "stations")
    val zones: MutableList<JsonObject> = objects(seed, "zones")
    val customPins: MutableList<JsonObject> = objects(seed, "custom_pins")
    val geofences: MutableList<JsonObject> = objects(seed, "geofences")
    val promos: MutableList<JsonObject> = objects(seed, "promos")

    /** Every deposit asked for: id, user_id, fleet_id, kind, amount, status. */
    val deposits: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())

    /** token -> user id. Seeded users' "token" fields are valid tokens. */
    val tokens: MutableMap<String, Int> = Collections.synchronizedMap(HashMap())

    /** phone number (as the app sends it, without country code) -> the code last sent. */
    private val codes: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    /**
     * Status a new deposit gets per payment kind: "card" (paymentMethodId, also Google Pay),
     * "checkout" (checkoutSourceId), "bancontact", "ideal", "yandex". "succeeded" marks the wallet's
     * deposit paid at once; any other status waits for its confirmation page
     * (GET payments/confirm/<id>).
     */
    val depositStatus: MutableMap<String, String> = Collections.synchronizedMap(
        linkedMapOf(
            "card" to "succeeded",
            "checkout" to "requires_confirmation",
            "bancontact" to "requires_payment_method",
            "ideal" to "requires_payment_method",
            "yandex" to "pending"
        )
    )

    private val log: MutableList<Pair<String, JsonObject>> = Collections.synchronizedList(ArrayList())

    /** What the app sent, oldest first: (path as in MeldalinApi, e.g. "user/ride/reserve", body). GET queries are the body. */
    val requests: List<Pair<String, JsonObject>>
        get() = synchronized(log) { ArrayList(log) }

    private class Planned(val httpStatus: Int, val code: Int, val message: String, val data: JsonElement)

    private val planned: MutableMap<String, MutableList<Planned>> = HashMap()

    init {
        for (user in users) {
            user.str("token")?.let { tokens[it] = user.int("id") ?: 0 }
        }
    }

    val url: String
        get() = "http://127.0.0.1:${server?.address?.port ?: port}/"

    fun start() {
        if (server != null) return
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The code last sent to [phone] (the local number, or country code + number). */
    fun lastCode(phone: String): String? {
        codes[phone]?.let { return it }
        val user = users.firstOrNull { samePhone(it, phone) } ?: return null
        return codes[user.str("phone_number")]
    }

    /** The next request to [path] answers HTTP [httpStatus] with a BaseResponse carrying [message]. */
    fun failNext(path: String, httpStatus: Int = 500, message: String = "Internal server error") {
        plan(path, Planned(httpStatus, httpStatus, message, JsonObject()))
    }

    /** The next request to [path] answers HTTP 200 with body code [code], [message] and [data]. */
    fun answerNext(path: String, code: Int, message: String, data: JsonElement = JsonObject()) {
        plan(path, Planned(200, code, message, data))
    }

    /** While set, answers wait until it is counted down, so a test sees the app before they come back. */
    @Volatile var hold: CountDownLatch? = null

    /** The next request to [path] gets a compressed body cut short, as a dropped connection leaves it. */
    fun cutNext(path: String) = plan(path, Planned(0, 0, "", JsonObject()))

    private fun plan(path: String, answer: Planned) = synchronized(planned) {
        planned.getOrPut(path.trim('/')) { ArrayList() }.add(answer)
    }

    fun userById(id: Int): JsonObject? = users.firstOrNull { it.int("id") == id }

    fun userByPhone(phone: String): JsonObject? = users.firstOrNull { samePhone(it, phone) }

    fun vehicleByQr(qrCode: String): JsonObject? = vehicles.firstOrNull { it.str("qr_code") == qrCode }

    // region HTTP

    private class Answer(val httpStatus: Int, val code: Int, val message: String, val data: JsonElement)

    private fun ok(message: String, data: JsonElement) = Answer(200, 200, message, data)

    private fun refuse(code: Int, message: String, data: JsonElement = JsonObject()) = Answer(200, code, message, data)

    private fun httpError(status: Int, message: String) = Answer(status, status, message, JsonObject())

    private fun handle(exchange: HttpExchange) {
        hold?.await(10, TimeUnit.SECONDS)
        try {
            val path = exchange.requestURI.path.trim('/')
            val method = exchange.requestMethod.uppercase()
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (path.startsWith("pages/") || path.startsWith("payments/confirm/") || path.startsWith("veriff/")) {
                sendHtml(exchange, synchronized(this) { page(path) })
                return
            }
            val body = if (method == "GET") query(exchange.requestURI.rawQuery) else parseBody(text)
            log.add(path to body)
            val next = synchronized(planned) { planned[path]?.takeIf { it.isNotEmpty() }?.removeAt(0) }
            if (next?.httpStatus == 0) {
                exchange.responseHeaders.set("Content-Encoding", "gzip")
                send(exchange, 200, "{}", "application/json")
                return
            }
            val answer = synchronized(this) {
                if (next != null) {
                    Answer(next.httpStatus, next.code, next.message, next.data)
                } else {
                    route(method, path, body, bearer(exchange))
                }
            }
            val json = JsonObject()
            json.addProperty("code", answer.code)
            json.addProperty("message", answer.message)
            json.add("data", answer.data)
            send(exchange, answer.httpStatus, gson.toJson(json), "application/json; charset=utf-8")
        } catch (e: Exception) {
            val json = JsonObject()
            json.addProperty("code", 500)
            json.addProperty("message", e.toString())
            json.add("data", JsonObject())
            send(exchange, 500, gson.toJson(json), "application/json; charset=utf-8")
        }
    }

    private fun route(method: String, path: String, body: JsonObject, token: String?): Answer {
        val user = token?.let { tokens[it] }?.let { userById(it) }
        return when ("$method $path") {
            "POST user/configuration" -> configuration(body)
            "POST map/vehicles" -> mapVehicles(body, user)
            "POST map/zones" -> mapZones(body)
            "POST map/geofences" -> mapGeofences(body)
            "POST map/stations" -> mapStations(body, user)
            "POST user/login" -> login(body)
            "POST user/register" -> register(body)
            "POST user/verify" -> verify(body, user)
            "POST user/otp/resend" -> resendOtp(body, user)
            "POST user/password/create" -> createPassword(body, user)
            else -> {
                if (user == null) return httpError(401, "Please sign in again")
                when ("$method $path") {
                    "GET user/profile" -> profile(user)
                    "POST user/veriff" -> veriff(user, body)
                    "GET user/wallet" -> wallet(user, null)
                    "GET user/wallet/multi-currency" -> wallet(user, body.str("fleetId"))
                    "POST user/wallet/deposit" -> deposit(user, body, null)
                    "POST user/wallet/deposit/multi-currency" -> deposit(user, body, body.str("fleetId"))
                    "GET user/payment-methods" -> ok("Payment methods", user.arr("payment_methods").deepCopy())
                    "POST user/promo/purchase" -> purchasePromo(user, body, null)
                    "POST user/promo/purchase/multi-currency" -> purchasePromo(user, body, body.str("fleetId"))
                    "GET user/ride/live" -> liveRides(user)
                    "POST user/ride/reserve" -> reserve(user, body)
                    "POST user/ride/reserve/cancel" -> cancelReserve(user, body)
                    "POST user/ride/alarm" -> alarm(user, body)
                    else -> httpError(404, "No such endpoint: $method /$path")
                }
            }
        }
    }

    // endregion

    // region Configuration and map

    private fun configuration(body: JsonObject): Answer {
        val answer = config.deepCopy()
        val lat = body.dbl("latitude")
        val lng = body.dbl("longitude")
        val fleet = if (lat != null && lng != null) fleetAt(lat, lng) else null
        fleet?.obj("config")?.entrySet()?.forEach { (key, value) -> answer.add(key, value.deepCopy()) }
        return ok(if (fleet != null) "Configuration for ${fleet.str("name")}" else "Configuration", withBase(answer))
    }

    /** The fleet whose area holds the point, nearest centre first. */
    private fun fleetAt(lat: Double, lng: Double): JsonObject? = fleets
        .filter { distanceKm(lat, lng, it.dbl("latitude") ?: 0.0, it.dbl("longitude") ?: 0.0) <= (it.dbl("radius_km") ?: 0.0) }
        .minByOrNull { distanceKm(lat, lng, it.dbl("latitude") ?: 0.0, it.dbl("longitude") ?: 0.0) }

    private fun fleetById(id: String?): JsonObject? = fleets.firstOrNull { it.int("id")?.toString() == id }

    /** The search radius: radiusInKm of the request, else the config's proximity radius (200 m when 0). */
    private fun radiusKm(body: JsonObject, lat: Double, lng: Double): Double {
        body.dbl("radiusInKm")?.let { return it }
        val fleetConfig = fleetAt(lat, lng)?.obj("config")
        val meters = fleetConfig?.int("proximity_radius") ?: config.int("proximity_radius") ?: 0
        return (if (meters > 0) meters else 200) / 1000.0
    }

    private fun mapVehicles(body: JsonObject, user: JsonObject?): Answer {
        val lat = body.dbl("mapCenterLatitude") ?: body.dbl("latitude")
        val lng = body.dbl("mapCenterLongitude") ?: body.dbl("longitude")
        val list = JsonArray()
        if (lat != null && lng != null) {
            val radius = radiusKm(body, lat, lng)
            vehicles.filter { it.get("station_id").isAbsent() }
                .filter { distanceKm(lat, lng, it.dbl("latitude") ?: 0.0, it.dbl("longitude") ?: 0.0) <= radius }
                .forEach { list.add(vehicleView(it, user)) }
        }
        return ok("${list.size()} vehicles found", markerData("vehicles", list))
    }

    private fun mapZones(body: JsonObject): Answer {
        val data = markerData("zones", JsonArray())
        val lat = body.dbl("latitude")
        val lng = body.dbl("longitude")
        if (lat != null && lng != null) {
            val radius = radiusKm(body, lat, lng)
            zones.filter { areaWithin(it, lat, lng, radius) }.forEach { data.getAsJsonArray("zones").add(it.deepCopy()) }
            customPins.filter { areaWithin(it, lat, lng, radius) }.forEach { data.getAsJsonArray("custom_pins").add(it.deepCopy()) }
        }
        return ok("${data.getAsJsonArray("zones").size()} zones found", data)
    }

    private fun mapGeofences(body: JsonObject): Answer {
        val list = JsonArray()
        val lat = body.dbl("latitude")
        val lng = body.dbl("longitude")
        if (lat != null && lng != null) {
            val radius = radiusKm(body, lat, lng)
            geofences.filter { areaWithin(it, lat, lng, radius) }.forEach { list.add(it.deepCopy()) }
        }
        return ok("${list.size()} geofences found", markerData("geofences", list))
    }

    private fun mapStations(body: JsonObject, user: JsonObject?): Answer {
        val list = JsonArray()
        val lat = body.dbl("latitude")
        val lng = body.dbl("longitude")
        if (lat != null && lng != null) {
            val radius = radiusKm(body, lat, lng)
            stations.filter { distanceKm(lat, lng, it.dbl("latitude") ?: 0.0, it.dbl("longitude") ?: 0.0) <= radius }
                .forEach { list.add(stationView(it, user)) }
        }
        return ok("${list.size()} stations found", markerData("stations", list))
    }

    private fun markerData(key: String, list: JsonArray): JsonObject {
        val data = JsonObject()
        for (name in listOf("vehicles", "zones", "geofences", "stations", "custom_pins")) {
            data.add(name, if (name == key) list else JsonArray())
        }
        return data
    }

    private fun stationView(station: JsonObject, user: JsonObject?): JsonObject {
        val view = station.deepCopy()
        val docked = JsonArray()
        vehicles.filter { it.int("station_id") == station.int("id") }.forEach { docked.add(vehicleView(it, user)) }
        view.add("vehicles", docked)
        return view
    }

    /** A vehicle as the app sees it: reserved 1/0, reserved_by_me for the asking user. */
    private fun vehicleView(vehicle: JsonObject, user: JsonObject?): JsonObject {
        val view = vehicle.deepCopy()
        val reservedBy = vehicle.int("reserved_by")
        view.remove("reserved_by")
        view.addProperty("reserved", if (reservedBy != null) 1 else 0)
        view.addProperty("reserved_by_me", if (reservedBy != null && reservedBy == user?.int("id")) 1 else 0)
        view.addProperty("reservation_minutes", vehicle.int("reservation_minutes") ?: 0)
        view.addProperty("reserve_start_timestamp", vehicle.long("reserve_start_timestamp") ?: 0L)
        return view
    }

    /** A zone is near when its centre is within the radius plus the zone's own size. */
    private fun areaWithin(area: JsonObject, lat: Double, lng: Double, radiusKm: Double): Boolean {
        val points = area.get("points")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { it.asJsonObject }?.takeIf { it.size >= 3 }
        return if (points != null) {
            val cLat = points.sumOf { it.dbl("latitude") ?: 0.0 } / points.size
            val cLng = points.sumOf { it.dbl("longitude") ?: 0.0 } / points.size
            val size = points.maxOf { distanceKm(cLat, cLng, it.dbl("latitude") ?: 0.0, it.dbl("longitude") ?: 0.0) }
            distanceKm(lat, lng, cLat, cLng) - size <= radiusKm
        } else {
            val aLat = area.dbl("latitude") ?: return false
            val aLng = area.dbl("longitude") ?: return false
            val size = (area.dbl("radius") ?: 0.0) / 1000.0
            distanceKm(lat, lng, aLat, aLng) - size <= radiusKm
        }
    }

    // endregion

    // region Users and codes

    private fun samePhone(user: JsonObject, phone: String): Boolean {
        val number = user.str("phone_number") ?: return false
        return phone == number || phone == (user.str("country_code") ?: "") + number
    }

    private fun newCode(phoneNumber: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[phoneNumber] = code
        return code
    }

    private fun newToken(user: JsonObject): String {
        val token = "tok-" + (1..24).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
        tokens[token] = user.int("id") ?: 0
        user.addProperty("token", token)
        return token
    }

    private fun userDetails(user: JsonObject, token: String): JsonObject {
        val auth = JsonObject()
        auth.addProperty("id", user.int("id"))
        auth.addProperty("token", token)
        auth.addProperty("country_code", user.str("country_code"))
        auth.addProperty("phone_number", user.str("phone_number"))
        auth.addProperty("email", user.str("email"))
        val data = JsonObject()
        data.add("auth", auth)
        return data
    }

    private fun register(body: JsonObject): Answer {
        val countryCode = body.str("phoneCountryCode")
        val phoneNumber = body.str("phoneNumber")
        val password = body.str("password")
        if (phoneNumber.isNullOrEmpty() || password.isNullOrEmpty()) {
            return refuse(400, "Phone number and password are required")
        }
        if (password.length < 6) return refuse(400, "The password must have at least 6 characters")
        var user = users.firstOrNull { it.str("phone_number") == phoneNumber }
        if (user != null && user.bool("verified") == true) {
            return refuse(409, "This phone number is already registered")
        }
        if (user == null) {
            user = JsonObject()
            user.addProperty("id", (users.mapNotNull { it.int("id") }.maxOrNull() ?: 0) + 1)
            user.addProperty("identity", "none")
            user.addProperty("auto_clock_on_walk_start", false)
            val wallets = JsonObject()
            wallets.add("default", newWallet(null))
            user.add("wallets", wallets)
            user.add("payment_methods", JsonArray())
            user.add("live_rides", JsonArray())
            users.add(user)
        }
        user.addProperty("country_code", countryCode ?: "")
        user.addProperty("phone_number", phoneNumber)
        user.addProperty("password", password)
        user.addProperty("email", body.str("email"))
        user.addProperty("verified", false)
        body.str("referralCode")?.let { user.addProperty("referral_code", it) }
        body.str("deviceToken")?.let { user.addProperty("device_token", it) }
        body.bool("isSubscribePromotionalSMS")?.let { user.addProperty("promotional_sms", it) }
        body.bool("isSubscribePromotionalEmail")?.let { user.addProperty("promotional_email", it) }
        val token = newToken(user)
        newCode(phoneNumber)
        return ok("A verification code has been sent to ${countryCode ?: ""}$phoneNumber", userDetails(user, token))
    }

    /** Signs in by phone and password, or by email and the current code (a sign-in link). */
    private fun login(body: JsonObject): Answer {
        val email = body.str("email")
        val user = if (email != null) {
            users.firstOrNull { it.str("email") == email && body.str("otp") != null && body.str("otp") == codes[it.str("phone_number")] }
                ?: return refuse(401, "This sign-in link is not valid")
        } else {
            users.firstOrNull {
                it.str("phone_number") == body.str("phoneNumber") && it.str("country_code") == body.str("phoneCountryCode") &&
                    it.str("password") != null && it.str("password") == body.str("password")
            } ?: return refuse(401, "The phone number or password is not right")
        }
        val token = newToken(user)
        newCode(user.str("phone_number")!!)
        return ok("A verification code has been sent to ${user.str("country_code") ?: ""}${user.str("phone_number")}", userDetails(user, token))
    }

    /** The user a code request is about: by phoneNumber, else the signed-in one. */
    private fun codeUser(body: JsonObject, user: JsonObject?): JsonObject? {
        val phone = body.str("phoneNumber")
        return if (!phone.isNullOrEmpty()) users.firstOrNull { samePhone(it, phone) } else user
    }

    private fun verify(body: JsonObject, signedIn: JsonObject?): Answer {
        val user = codeUser(body, signedIn) ?: return refuse(404, "No account has this phone number")
        val otp = body.str("otp")
        val code = codes[user.str("phone_number")]
        if (otp.isNullOrEmpty() || code == null || otp != code) {
            return refuse(400, "The verification code is not valid")
        }
        user.addProperty("verified", true)
        val token = user.str("token")?.takeIf { tokens.containsKey(it) } ?: newToken(user)
        return ok("Your phone number is verified", userDetails(user, token))
    }

    private fun resendOtp(body: JsonObject, signedIn: JsonObject?): Answer {
        val user = codeUser(body, signedIn) ?: return refuse(404, "No account has this phone number")
        val number = user.str("phone_number") ?: return refuse(404, "No account has this phone number")
        newCode(number)
        val data = JsonObject()
        data.addProperty("phone_number", number)
        return ok("A new verification code has been sent to ${user.str("country_code") ?: ""}$number", data)
    }

    private fun createPassword(body: JsonObject, signedIn: JsonObject?): Answer {
        val user = codeUser(body, signedIn) ?: return refuse(404, "No account has this phone number")
        val otp = body.str("otp")
        val code = codes[user.str("phone_number")]
        if (otp.isNullOrEmpty() || code == null || otp != code) {
            return refuse(400, "The verification code is not valid")
        }
        val password = body.str("newPassword")
        if (password == null || password.length < 6) {
            return refuse(400, "The password must have at least 6 characters")
        }
        user.addProperty("password", password)
        user.addProperty("verified", true)
        codes.remove(user.str("phone_number"))
        return ok("Your password has been created", userDetails(user, newToken(user)))
    }

    private fun profile(user: JsonObject): Answer {
        val profile = JsonObject()
        profile.addProperty("id", user.int("id"))
        profile.addProperty("first_name", user.str("first_name"))
        profile.addProperty("last_name", user.str("last_name"))
        profile.addProperty("email", user.str("email"))
        profile.addProperty("country_code", user.str("country_code"))
        profile.addProperty("phone_number", user.str("phone_number"))
        profile.addProperty("is_verified", if (user.bool("verified") == true) 1 else 0)
        val data = JsonObject()
        data.add("profile", profile)
        data.addProperty("auto_clock_on_walk_start", user.bool("auto_clock_on_walk_start") ?: false)
        data.addProperty("is_verif", user.str("identity") == "approved")
        return ok("Profile", data)
    }

    private fun veriff(user: JsonObject, body: JsonObject): Answer {
        val id = "vs-" + (100000 + random.nextInt(900000))
        val sessionToken = "st-" + (100000 + random.nextInt(900000))
        user.addProperty("veriff_session", sessionToken)
        if (user.str("identity") != "approved") user.addProperty("identity", "started")
        body.obj("verification")?.obj("person")?.let { user.add("veriff_person", it.deepCopy()) }
        val verification = JsonObject()
        verification.addProperty("id", id)
        verification.addProperty("url", "${url}veriff/$sessionToken")
        verification.addProperty("session_token", sessionToken)
        verification.addProperty("status", "created")
        val data = JsonObject()
        data.addProperty("status", "success")
        data.add("verification", verification)
        return ok("Verification session created", data)
    }

    // endregion

    // region Wallet, deposit, promos

    private fun newWallet(fleetId: String?): JsonObject {
        val deposit = fleetById(fleetId)?.dbl("deposit") ?: fleets.firstOrNull()?.dbl("deposit") ?: 25.0
        val wallet = JsonObject()
        wallet.addProperty("raw_balance", 0.0)
        wallet.addProperty("raw_deposit", deposit)
        wallet.addProperty("raw_organization_deposit", deposit)
        wallet.addProperty("is_deposit_paid", false)
        return wallet
    }

    /** The user's wallet for a fleet (multi-currency), or the default one. */
    private fun walletOf(user: JsonObject, fleetId: String?): JsonObject {
        var wallets = user.obj("wallets")
        if (wallets == null) {
            wallets = JsonObject()
            user.add("wallets", wallets)
        }
        val key = fleetId ?: "default"
        return wallets.obj(key) ?: newWallet(fleetId).also { wallets.add(key, it) }
    }

    private fun wallet(user: JsonObject, fleetId: String?): Answer {
        val data = JsonObject()
        data.add("wallet_details", walletOf(user, fleetId).deepCopy())
        return ok("Wallet", data)
    }

    private fun paymentMethod(user: JsonObject, id: String?): JsonObject? =
        user.arr("payment_methods").map { it.asJsonObject }.firstOrNull { it.str("id") == id }

    private fun deposit(user: JsonObject, body: JsonObject, fleetId: String?): Answer {
        val wallet = walletOf(user, fleetId)
        val kind: String
        val method: String
        when {
            body.bool("isCheckoutPayment") == true -> {
                val source = paymentMethod(user, body.str("checkoutSourceId"))
                if (source == null || source.str("customer_id") != "Checkout") {
                    return refuse(404, "This payment source was not found")
                }
                kind = "checkout"; method = source.str("id")!!
            }
            body.bool("isBancontactPayment") == true -> { kind = "bancontact"; method = "bancontact" }
            body.bool("isIdealPaymentMethodType") == true -> { kind = "ideal"; method = "ideal" }
            body.bool("isYandex") == true -> {
                val token = body.str("paymentToken")
                if (token.isNullOrEmpty()) return refuse(400, "A payment token is required")
                kind = "yandex"; method = token
            }
            !body.str("paymentMethodId").isNullOrEmpty() -> {
                val id = body.str("paymentMethodId")!!
                val saved = paymentMethod(user, id)
                if (saved != null && saved.str("customer_id") == "Checkout") {
                    return refuse(400, "Checkout sources are paid with checkoutSourceId")
                }
                kind = "card"; method = id
            }
            else -> return refuse(400, "Choose a payment method")
        }
        if (wallet.bool("is_deposit_paid") == true) {
            return refuse(409, "The deposit is already paid")
        }
        val amount = body.dbl("amount") ?: wallet.dbl("raw_organization_deposit") ?: 0.0
        // A Checkout source charged with its CVV (the app's CVV screen) is paid at once.
        val status = if (kind == "checkout" && !body.str("cvv").isNullOrEmpty()) "succeeded" else depositStatus[kind] ?: "succeeded"
        val id = deposits.size + 1
        val record = JsonObject()
        record.addProperty("id", id)
        record.addProperty("user_id", user.int("id"))
        record.addProperty("fleet_id", fleetId)
        record.addProperty("kind", kind)
        record.addProperty("payment_method", method)
        record.addProperty("amount", amount)
        record.addProperty("status", status)
        body.str("cvv")?.let { record.addProperty("cvv", it) }
        deposits.add(record)
        if (status == "succeeded") {
            wallet.addProperty("is_deposit_paid", true)
        }

        val intent = JsonObject()
        intent.addProperty("id", "pi_$id")
        intent.addProperty("client_secret", "pi_${id}_secret_$kind")
        intent.addProperty("payment_method", method)
        intent.addProperty("status", status)
        intent.addProperty("amount", amount)
        val data = JsonObject()
        data.addProperty("deposit_id", id)
        data.addProperty("amount", amount)
        data.addProperty("status", status)
        if (kind == "checkout") {
            intent.addProperty("checkout_redirect_link", "${url}payments/confirm/$id")
            data.addProperty("confirmation", status)
        }
        if (kind == "yandex" && status == "pending") {
            val confirmation = JsonObject()
            confirmation.addProperty("type", "redirect")
            confirmation.addProperty("confirmation_url", "${url}payments/confirm/$id")
            data.add("confirmation", confirmation)
        }
        data.add("payment_intent_response", intent)
        return ok(
            if (status == "succeeded") String.format(Locale.US, "Your deposit of %.2f has been paid", amount)
            else String.format(Locale.US, "Your deposit of %.2f needs to be confirmed", amount),
            data
        )
    }

    /** Confirms a waiting deposit (the checkout / 3-D Secure page the app opens). */
    private fun confirmDeposit(id: Int): Boolean {
        val record = deposits.firstOrNull { it.int("id") == id } ?: return false
        record.addProperty("status", "succeeded")
        val user = userById(record.int("user_id") ?: 0) ?: return false
        walletOf(user, record.str("fleet_id")).addProperty("is_deposit_paid", true)
        return true
    }

    private fun purchasePromo(user: JsonObject, body: JsonObject, fleetId: String?): Answer {
        val code = body.str("promoCode")?.trim()
        val promo = promos.firstOrNull { it.str("code").equals(code, ignoreCase = true) }
            ?: return refuse(404, "This promo code is not valid")
        val buyers = promo.get("bought_by")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { promo.add("bought_by", it) }
        if (buyers.any { it.asInt == user.int("id") }) {
            return refuse(409, "You have already bought this promo code")
        }
        val price = promo.dbl("price") ?: 0.0
        val chargedTo: String
        when (body.str("purchaseType")) {
            "wallet" -> {
                val wallet = walletOf(user, fleetId)
                val balance = wallet.dbl("raw_balance") ?: 0.0
                if (balance < price) return refuse(402, "Your wallet balance is too low")
                wallet.addProperty("raw_balance", balance - price)
                chargedTo = "wallet"
            }
            "credit" -> {
                val source = if (body.bool("isCheckoutPayment") == true) {
                    paymentMethod(user, body.str("checkoutSourceId"))?.takeIf { it.str("customer_id") == "Checkout" }
                } else {
                    paymentMethod(user, body.str("paymentMethodId"))?.takeIf { it.str("customer_id") != "Checkout" }
                }
                source ?: return refuse(404, "This payment method was not found")
                chargedTo = source.str("id")!!
            }
            else -> return refuse(400, "Choose how to pay")
        }
        buyers.add(user.int("id"))
        val wallet = walletOf(user, fleetId)
        wallet.addProperty("raw_balance", (wallet.dbl("raw_balance") ?: 0.0) + (promo.dbl("amount") ?: 0.0))
        val data = JsonObject()
        data.addProperty("promo_code", promo.str("code"))
        data.addProperty("amount", promo.dbl("amount"))
        data.addProperty("price", price)
        data.addProperty("charged_to", chargedTo)
        fleetId?.let { data.addProperty("fleet_id", it) }
        return ok("Promo code ${promo.str("code")} has been added to your wallet", data)
    }

    // endregion

    // region Rides

    private fun liveRides(user: JsonObject): Answer {
        val data = JsonObject()
        data.add("live_rides", user.arr("live_rides").deepCopy())
        return ok(if (user.arr("live_rides").size() > 0) "Live rides" else "No live rides", data)
    }

    private fun reserve(user: JsonObject, body: JsonObject): Answer {
        val vehicle = body.str("qrCode")?.let { vehicleByQr(it) } ?: return refuse(404, "Vehicle not found")
        if (config.int("is_identity_verification") == 1 && user.str("identity") != "approved") {
            if (user.str("identity") == "manual_review") {
                val data = JsonObject()
                data.addProperty("verification_title", "Verify")
                data.addProperty("verification_message", "Your identity is being reviewed. You can start the verification again.")
                return refuse(310, "Your identity is being reviewed", data)
            }
            val data = JsonObject()
            data.addProperty("veriff_session", user.str("veriff_session") ?: "")
            return refuse(308, "Please verify your identity before you reserve a vehicle", data)
        }
        val reservedBy = vehicle.int("reserved_by")
        if (reservedBy != null && reservedBy != user.int("id")) {
            return refuse(409, "This vehicle is already reserved")
        }
        val minutes = vehicle.int("reservation_minutes")?.takeIf { it > 0 }
            ?: config.int("reservation_minutes") ?: 15
        val start = System.currentTimeMillis() / 1000
        vehicle.addProperty("reserved_by", user.int("id"))
        vehicle.addProperty("reservation_minutes", minutes)
        vehicle.addProperty("reserve_start_timestamp", start)
        body.dbl("latitude")?.let { vehicle.addProperty("reserved_from_latitude", it) }
        body.dbl("longitude")?.let { vehicle.addProperty("reserved_from_longitude", it) }
        val data = JsonObject()
        data.addProperty("qr_code", vehicle.str("qr_code"))
        data.addProperty("reserve_start_timestamp", start)
        data.addProperty("reserve_minutes", minutes)
        return ok("${vehicle.str("name") ?: vehicle.str("qr_code")} is reserved for $minutes minutes", data)
    }

    private fun cancelReserve(user: JsonObject, body: JsonObject): Answer {
        val vehicle = body.str("qrCode")?.let { vehicleByQr(it) } ?: return refuse(404, "Vehicle not found")
        if (vehicle.int("reserved_by") != user.int("id")) {
            return refuse(400, "You have not reserved this vehicle")
        }
        vehicle.remove("reserved_by")
        vehicle.remove("reserve_start_timestamp")
        vehicle.remove("reservation_minutes")
        val data = JsonObject()
        data.addProperty("qr_code", vehicle.str("qr_code"))
        data.addProperty("reserved", 0)
        return ok("The reservation is cancelled", data)
    }

    private fun alarm(user: JsonObject, body: JsonObject): Answer {
        val vehicle = body.str("qrCode")?.let { vehicleByQr(it) } ?: return refuse(404, "Vehicle not found")
        if (vehicle.int("reserved_by") != user.int("id")) {
            return refuse(403, "Reserve this vehicle to ring it")
        }
        vehicle.addProperty("alarms", (vehicle.int("alarms") ?: 0) + 1)
        val data = JsonObject()
        data.addProperty("qr_code", vehicle.str("qr_code"))
        return ok("The vehicle is ringing", data)
    }

    // endregion

    // region Pages (web pages the app opens: config URLs, payment confirmation, verification)

    private fun page(path: String): String {
        if (path.startsWith("payments/confirm/")) {
            val id = path.substringAfterLast('/').toIntOrNull()
            val done = id != null && confirmDeposit(id)
            return "<html><body><h1>${if (done) "Payment confirmed" else "Unknown payment"}</h1></body></html>"
        }
        return "<html><body><h1>${path.substringAfter('/').replace('-', ' ')}</h1></body></html>"
    }

    private fun sendHtml(exchange: HttpExchange, html: String) =
        send(exchange, 200, html, "text/html; charset=utf-8")

    // endregion

    // region Helpers

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bearer(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        return header.removePrefix("Bearer").trim().trim('"').takeIf { it.isNotEmpty() }
    }

    private fun parseBody(text: String): JsonObject {
        if (text.isBlank()) return JsonObject()
        val element = JsonParser.parseString(text)
        return if (element.isJsonObject) element.asJsonObject else JsonObject()
    }

    private fun query(raw: String?): JsonObject {
        val json = JsonObject()
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            json.addProperty(key, value)
        }
        return json
    }

    /** Replaces "{base}" in string values with this server's URL. */
    private fun withBase(element: JsonObject): JsonObject {
        val text = gson.toJson(element).replace("{base}", url)
        return JsonParser.parseString(text).asJsonObject
    }

    private fun loadSeed(): JsonObject {
        val text = BackendServer::class.java.getResourceAsStream("/seed.json")?.bufferedReader()?.use { it.readText() }
            ?: File("stubs/backend/seed.json").readText()
        return JsonParser.parseString(text).asJsonObject
    }

    private fun objects(root: JsonObject, key: String): MutableList<JsonObject> =
        Collections.synchronizedList(root.arr(key).map { it.asJsonObject.deepCopy() }.toMutableList())

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(a))
    }

    // endregion
}

private fun JsonElement?.isAbsent(): Boolean = this == null || this.isJsonNull

private fun JsonObject.prim(key: String): JsonElement? = get(key)?.takeIf { it.isJsonPrimitive }

private fun JsonObject.str(key: String): String? = prim(key)?.asString

private fun JsonObject.dbl(key: String): Double? = prim(key)?.let { runCatching { it.asDouble }.getOrNull() }

private fun JsonObject.int(key: String): Int? = prim(key)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }

private fun JsonObject.long(key: String): Long? = prim(key)?.let { runCatching { it.asLong }.getOrNull() }

private fun JsonObject.bool(key: String): Boolean? = prim(key)?.let {
    val p = it.asJsonPrimitive
    when {
        p.isBoolean -> p.asBoolean
        p.isNumber -> p.asInt != 0
        else -> p.asString.equals("true", ignoreCase = true) || p.asString == "1"
    }
}

private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
