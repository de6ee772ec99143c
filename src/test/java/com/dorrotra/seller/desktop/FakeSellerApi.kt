package com.dorrotra.seller.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/** A small seller API on 127.0.0.1 for the tests: keeps the inbox, answers pull with it, or a forced status. */
class FakeSellerApi(val shop: JSONObject = JSONObject()) : AutoCloseable {
    val inbox = mutableListOf<JSONObject>()
    var status = 200
    var contact = "0300-LOCKED"
    var bytes = "xlsx-bytes".toByteArray()
    var siteKey = "A".repeat(43)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/api") { x ->
            val a = x.requestURI.rawQuery.substringAfter("a=").substringBefore("&")
            // An empty body becomes {} so the JSON parse does not throw.
            val body = x.requestBody.readAllBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
            val out: ByteArray = when {
                // The status checks come first, so a forced 402 or other error applies to every
                // action.
                status == 402 -> JSONObject().put("contact", contact).toString().toByteArray()
                status != 200 -> "{}".toByteArray()
                // A wrong claim code answers 400 with no body and returns before the shared write.
                a == "pc_claim" && body.optString("code") != "482913" -> { x.sendResponseHeaders(400, -1); x.close(); return@createContext }
                a == "pc_claim" -> JSONObject().put("token", "tok-1").put("shop", "Test Shop").toString().toByteArray()
                a == "inbox_add" -> { inbox.add(body); "{}".toByteArray() }
                // shop is copied through its string form, so adding the inbox leaves it unchanged.
                a == "pull" -> JSONObject(shop.toString()).put("inbox", JSONArray(inbox)).toString().toByteArray()
                a == "site_key" -> JSONObject().put("site_key", siteKey).toString().toByteArray()
                a == "months" -> JSONObject().put("files", JSONArray().put(JSONObject().put("month", "2026-11")
                    .put("name", "FDS-2026-11.xlsx").put("size", bytes.size).put("time", 1L))).toString().toByteArray()
                else -> bytes
            }
            x.sendResponseHeaders(status, out.size.toLong())
            x.responseBody.use { it.write(out) }
        }
        server.start()
        Api.base = "http://127.0.0.1:${server.address.port}/api"
    }

    /**
     * Returns the item objects of the inbox entries of one kind, in arrival order.
     */
    fun kinds(kind: String) = inbox.filter { it.optString("kind") == kind }.map { it.getJSONObject("item") }

    override fun close() = server.stop(0)
}

fun linkedModel(data: Snapshot? = Snapshot("Test Shop", emptyList(), emptyList(), emptyList(), 0L)) =
    AppModel().apply { link("tok-1", "Test Shop"); this.data = data }

fun sale(id: String, t: Long, amount: Long = 1000, pay: String = "Cash", web: Boolean = false) =
    Sale(id, t, "03001234567", "Ali", "Netflix", amount, 400, pay, 0, 0, "", fromWebsite = web)
