// Stand-in for the ValreTra HTTP server, which can't be had here: a small in-memory server on
// loopback that serves the routes the app calls. Seed data comes from stubs/seed.json; one-time
// codes are "mailed" by printing them to the console. POST /stub/dispatch is the dispatcher's
// side, outside the app. Releases for the self-update are the APK files in releaseDir.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ValreTraStub(
    private val seedFile: File = File(System.getProperty("stub.seed", "stubs/seed.json")),
    val releaseDir: File = File(System.getProperty("stub.releases", "target/stub-releases")),
) {
    class User(val json: JSONObject) {
        val email: String get() = json.getString("email")
        val firmIds: List<String> get() = json.getJSONArray("firms").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        var otp: String? = null
        var shift: Pair<String, String>? = null // firm id to started_at
    }
    class Session(var csrf: String, var user: User? = null)
    class Request(val ex: HttpExchange, val path: String, val params: Map<String, List<String>>, val session: Session?) {
        fun p(name: String) = params[name]?.firstOrNull()
        val user get() = session?.user
    }
    class Reply(val status: Int, val body: String, val type: String = "application/json", val cookie: String? = null)

    private lateinit var server: HttpServer
    lateinit var seed: JSONObject
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Session>()
    val panics = mutableListOf<JSONObject>()
    val dispatches = mutableListOf<JSONObject>()
    val locations = mutableListOf<JSONObject>()
    val personalContacts = mutableMapOf<String, MutableList<JSONObject>>()
    val shiftLog = mutableListOf<String>()
    val requests = mutableListOf<String>() // "METHOD /path" of every request, in order
    private var nextId = 1

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** Starts on [port] (0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return baseUrl
    }

    fun stop() = server.stop(0)

    /** Back to the seed data: no sessions, panics, dispatches or own contacts. */
    @Synchronized fun reset() {
        seed = JSONObject(seedFile.readText())
        users.clear(); sessions.clear(); panics.clear(); dispatches.clear(); locations.clear(); personalContacts.clear(); shiftLog.clear(); requests.clear()
        seed.getJSONArray("users").let { a -> (0 until a.length()).forEach { users += User(a.getJSONObject(it)) } }
    }

    /** Every session's CSRF token is replaced, as after a server restart. */
    @Synchronized fun expireCsrfTokens() = sessions.values.forEach { it.csrf = UUID.randomUUID().toString() }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) {
                requests += "${ex.requestMethod} ${ex.requestURI.path}"
                route(parse(ex))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("error", e.toString()).toString())
        }
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.responseHeaders.add("Content-Type", reply.type)
        val bytes = if (reply.type == "application/octet-stream") File(reply.body).readBytes() else reply.body.toByteArray()
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parse(ex: HttpExchange): Request {
        val params = mutableMapOf<String, MutableList<String>>()
        fun addQuery(q: String?) = q?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split("=", limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            params.getOrPut(k) { mutableListOf() } += v
        }
        addQuery(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            type.startsWith("application/x-www-form-urlencoded") -> addQuery(body)
            type.startsWith("multipart/form-data") -> {
                val boundary = "--" + type.substringAfter("boundary=")
                for (part in body.split(boundary)) {
                    val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: continue
                    params.getOrPut(name) { mutableListOf() } += part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                }
            }
        }
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("vt_sid=") }?.removePrefix("vt_sid=")
        return Request(ex, ex.requestURI.path, params, sid?.let { sessions[it] })
    }

    private fun json(status: Int, vararg pairs: Pair<String, Any?>, cookie: String? = null): Reply {
        val o = JSONObject()
        pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        return Reply(status, o.toString(), cookie = cookie)
    }

    private fun error(status: Int, text: String) = json(status, "error" to text)

    private fun newSession(user: User?): Pair<Session, String> {
        val sid = UUID.randomUUID().toString()
        val s = Session(UUID.randomUUID().toString(), user)
        sessions[sid] = s
        return s to "vt_sid=$sid; Path=/; HttpOnly"
    }

    private fun firm(id: String) = seed.getJSONArray("firms").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.getString("id") == id }

    private fun discipline(code: String?) = seed.getJSONArray("disciplines").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.getString("code") == code }

    private fun mail(user: User): Reply {
        user.otp = (100000 + java.util.Random().nextInt(900000)).toString()
        println("[stub mail] to ${user.email}: your ValreTra code is ${user.otp}")
        return json(200, "ok" to true, "requiresMfa" to true)
    }

    private fun route(r: Request): Reply {
        val method = r.ex.requestMethod
        if (method == "POST" && r.path == "/stub/dispatch") return addDispatch(r)
        if (method == "GET" && r.path == "/valretra/api/csrf-token") {
            if (r.session != null) return json(200, "csrfToken" to r.session.csrf)
            val (s, cookie) = newSession(null)
            return json(200, "csrfToken" to s.csrf, cookie = cookie)
        }
        if (method == "GET" && r.path == "/valretra/api/app/latest") return latestRelease(r)
        if (method == "GET" && r.path.startsWith("/valretra/api/app/download/")) {
            val f = File(releaseDir, r.path.substringAfterLast('/'))
            return if (f.isFile) Reply(200, f.path, "application/octet-stream") else error(404, "No such release")
        }
        if (method != "GET") {
            val token = r.ex.requestHeaders.getFirst("X-CSRF-Token") ?: r.p("_csrf")
            if (r.session == null || token != r.session.csrf) return error(403, "Invalid CSRF token")
        }
        when (r.path) {
            "/valretra/auth/login" -> {
                val user = users.firstOrNull { it.email.equals(r.p("email"), ignoreCase = true) }
                if (r.p("magic") == "1") return if (user == null) error(404, "No account for that email") else mail(user)
                if (user == null || user.json.getString("password") != r.p("password")) return error(401, "Invalid email or password")
                if (user.json.getBoolean("mfa")) return mail(user)
                return json(200, "ok" to true, cookie = newSession(user).second)
            }
            "/valretra/auth/verify" -> {
                val user = users.firstOrNull { it.email.equals(r.p("email"), ignoreCase = true) }
                if (user?.otp == null || user.otp != r.p("code")) return error(401, "Invalid or expired code")
                user.otp = null
                return json(200, "ok" to true, cookie = newSession(user).second)
            }
            "/valretra/auth/logout" -> {
                sessions.values.remove(r.session)
                return json(200, "ok" to true, cookie = "vt_sid=; Path=/; Max-Age=0")
            }
        }
        val user = r.user ?: return if (method == "GET" && !r.path.startsWith("/valretra/api/")) {
            Reply(401, "<html><body><h1>Please sign in</h1></body></html>", "text/html")
        } else error(401, "Not signed in")
        return member(r, method, user)
    }

    private fun member(r: Request, method: String, user: User): Reply {
        val segs = r.path.removePrefix("/valretra/").split("/")
        if (segs[0] == "firms" && segs.size >= 2) {
            val firmId = segs[1]
            val firm = firm(firmId)
            if (firm == null || firmId !in user.firmIds) return error(403, "Not a member of that firm")
            when ("$method ${segs.drop(2).joinToString("/")}") {
                "POST panic/trigger" -> return json(200, "ok" to true, "broadcast_id" to raisePanic(r, user, listOf(firmId)))
                "POST shifts/start" -> {
                    user.shift = firmId to Instant.now().toString()
                    shiftLog += "start ${user.email} $firmId"
                    return json(200, "ok" to true)
                }
                "POST shifts/end" -> {
                    if (user.shift?.first != firmId) return error(409, "Not on shift for this firm")
                    user.shift = null
                    shiftLog += "end ${user.email} $firmId"
                    return json(200, "ok" to true)
                }
            }
            if (method == "GET" && segs.size == 3 && discipline(segs[2]) != null) {
                val d = discipline(segs[2])!!.getString("display_name")
                return Reply(200, "<html><head><title>$d</title></head><body><h1>$d · ${firm.getString("name")}</h1>" +
                    "<p>Signed in as ${user.json.getString("full_name")}</p></body></html>", "text/html")
            }
        }
        return when ("$method ${r.path.removePrefix("/valretra/api/")}") {
            "GET me" -> me(user)
            "GET disciplines" -> json(200, "ok" to true, "disciplines" to JSONArray(seed.getJSONArray("disciplines").let { a ->
                (0 until a.length()).map { JSONObject().put("code", a.getJSONObject(it).getString("code")).put("display_name", a.getJSONObject(it).getString("display_name")) } }))
            "GET ranks" -> json(200, "ok" to true, "ranks" to (discipline(r.p("discipline"))?.getJSONArray("ranks") ?: JSONArray()))
            "POST me/discipline" -> {
                val d = discipline(r.p("discipline_code")) ?: return error(400, "Unknown discipline")
                val rank = r.p("rank_code").orEmpty()
                val ranks = d.getJSONArray("ranks").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("code") } }
                if (rank.isNotEmpty() && rank !in ranks) return error(400, "Unknown rank for that discipline")
                user.json.put("discipline_code", d.getString("code")).put("rank_code", rank)
                json(200, "ok" to true)
            }
            "POST civilian/panic" -> json(200, "ok" to true, "broadcast_id" to raisePanic(r, user, user.firmIds))
            "POST civilian/panic/end" -> {
                val mine = panics.filter { it.getString("email") == user.email && !it.has("ended_at") }
                if (mine.isEmpty()) return error(404, "No active panic")
                mine.forEach { it.put("ended_at", Instant.now().toString()).put("end_reason", r.p("end_reason").orEmpty()) }
                println("[stub panic] ${user.email} ended ${mine.joinToString { it.getString("broadcast_id") }}, reason: ${r.p("end_reason").orEmpty()}")
                json(200, "ok" to true)
            }
            "GET me/active-panics" -> {
                val seen = panics.filter { p -> user.firmIds.any { it in p.getString("firms").split(",") } }.map { p ->
                    JSONObject(p, arrayOf("broadcast_id", "panicker_name", "firm_name", "lat", "lng", "message", "created_at", "ended_at"))
                }
                json(200, "panics" to JSONArray(seen.filter { !it.has("ended_at") }), "recentlyEnded" to JSONArray(seen.filter { it.has("ended_at") }.takeLast(10)))
            }
            "POST me/location" -> {
                if (r.p("firm") !in user.firmIds) return error(403, "Not a member of that firm")
                locations += JSONObject().put("email", user.email).put("firm", r.p("firm")).put("lat", r.p("lat")!!.toDouble()).put("lng", r.p("lng")!!.toDouble())
                println("[stub location] ${user.email} firm ${r.p("firm")} at ${r.p("lat")}, ${r.p("lng")}")
                json(200, "ok" to true)
            }
            "GET dispatch/my" -> json(200, "dispatches" to JSONArray(dispatches.filter { it.getString("email") == user.email && it.getString("firm") == r.p("firm") }))
            "GET me/emergency-contacts" -> json(200, "contacts" to JSONArray(contactsOf(user)))
            "POST me/emergency-contacts" -> {
                val name = r.p("contact_name").orEmpty()
                val number = r.p("contact_number").orEmpty()
                if (name.isBlank() || name.length > 80 || number.isBlank() || number.length > 32) return error(400, "Name and number are required")
                val c = JSONObject().put("id", "p${nextId++}").put("kind", r.p("contact_type") ?: "other").put("name", name)
                    .put("number", number).put("notes", r.p("notes")?.takeIf { it.isNotBlank() } ?: JSONObject.NULL).put("source", "personal")
                personalContacts.getOrPut(user.email) { mutableListOf() } += c
                json(201, "ok" to true, "contact" to c)
            }
            else -> if (method == "DELETE" && r.path.startsWith("/valretra/api/me/emergency-contacts/")) {
                val id = r.path.substringAfterLast('/')
                if (personalContacts[user.email]?.removeIf { it.getString("id") == id } == true) json(200, "ok" to true) else error(404, "No such contact")
            } else error(404, "No route ${r.path}")
        }
    }

    private fun me(user: User): Reply {
        val u = user.json
        val rank = discipline(u.getString("discipline_code"))?.getJSONArray("ranks")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?.firstOrNull { it.getString("code") == u.getString("rank_code") }
        val firms = JSONArray(u.getJSONArray("firms").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
            JSONObject().put("id", it.getString("id")).put("name", firm(it.getString("id"))!!.getString("name")).put("role", it.getString("role"))
        })
        return json(
            200, "ok" to true,
            "user" to JSONObject().put("email", user.email).put("full_name", u.getString("full_name"))
                .put("discipline_code", u.getString("discipline_code")).put("rank_code", u.getString("rank_code")).put("rank", rank ?: JSONObject.NULL),
            "firms" to firms,
            "active_shift" to user.shift?.let { JSONObject().put("firm_id", it.first).put("started_at", it.second) },
            "is_super_admin" to u.getBoolean("super_admin"),
        )
    }

    private fun raisePanic(r: Request, user: User, firmIds: List<String>): String {
        val p = JSONObject().put("broadcast_id", "b${nextId++}").put("email", user.email)
            .put("panicker_name", user.json.getString("full_name")).put("firms", firmIds.joinToString(","))
            .put("firm_name", firmIds.mapNotNull { firm(it)?.getString("name") }.joinToString(", "))
            .put("message", r.p("message").orEmpty()).put("scope", JSONArray(r.params["scope[]"].orEmpty()))
            .put("created_at", Instant.now().toString())
        r.p("lat")?.let { p.put("lat", it.toDouble()) }
        r.p("lng")?.let { p.put("lng", it.toDouble()) }
        panics += p
        println("[stub panic] ${user.email} raised ${p.getString("broadcast_id")}: firms ${p.getString("firms")}, targets ${p.getJSONArray("scope")}, " +
            "message \"${p.getString("message")}\", at ${r.p("lat")}, ${r.p("lng")}")
        return p.getString("broadcast_id")
    }

    private fun contactsOf(user: User): List<JSONObject> {
        val seeded = seed.getJSONArray("contacts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { !it.has("firm") || it.getString("firm") in user.firmIds }
            .map { JSONObject(it.toString()).put("source", if (it.has("firm")) "firm" else "global").apply { remove("firm") } }
        return seeded + personalContacts[user.email].orEmpty()
    }

    /** The dispatcher's side: form fields email, firm, priority, location_name, note, lat, lng. */
    private fun addDispatch(r: Request): Reply {
        val user = users.firstOrNull { it.email == r.p("email") } ?: return error(404, "No such member")
        if (r.p("firm") !in user.firmIds) return error(400, "Member is not in that firm")
        val d = JSONObject().put("id", "d${nextId++}").put("email", user.email).put("firm", r.p("firm"))
            .put("priority", r.p("priority") ?: "p2").put("location_name", r.p("location_name").orEmpty())
            .put("note", r.p("note").orEmpty()).put("dispatcher_full_name", "Control Room").put("dispatcher_email", "control@example.com")
        r.p("lat")?.let { d.put("lat", it.toDouble()) }
        r.p("lng")?.let { d.put("lng", it.toDouble()) }
        dispatches += d
        return json(201, "ok" to true, "id" to d.getString("id"))
    }

    /** The newest APK in [releaseDir], named VERSIONCODE-VERSIONNAME.apk, notes beside it in .txt. */
    private fun latestRelease(r: Request): Reply {
        val apk = releaseDir.listFiles { f -> f.name.matches(Regex("\\d+-.+\\.apk")) }?.maxByOrNull { it.name.substringBefore('-').toInt() }
            ?: return error(404, "No release published")
        val notes = File(releaseDir, apk.name.removeSuffix(".apk") + ".txt")
        return json(
            200,
            "version_code" to apk.name.substringBefore('-').toInt(),
            "version_name" to apk.name.substringAfter('-').removeSuffix(".apk"),
            "release_notes" to if (notes.isFile) notes.readText().trim() else "",
            "apk_url" to "http://${r.ex.requestHeaders.getFirst("Host")}/valretra/api/app/download/${apk.name}",
        )
    }
}
