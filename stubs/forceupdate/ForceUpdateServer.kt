// Stand-in for the app's force-update server, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that answers POSTs to /live_webapp/force_update with the release it was started
// with, encrypted as the app's EncryptDecrypt reads it and sent as {"response": "<Base64>"}.
// stubs/hosts points www.billing-app.example here and stubs/truststore.p12 trusts the certificate
// in stubs/forceupdate.p12 (surefire's argLine gives both to the test JVM).
package forceupdate

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import org.json.JSONObject

import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A null message leaves it out of the reply; a status other than 200 is answered with no body */
class ForceUpdateServer(version: Int, isForceUpdate: String, message: String?, status: Int = 200) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    /** The form body of the last request, e.g. "platform=android_clone&" */
    @Volatile
    var lastRequest: String? = null
        private set

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(KEYSTORE).inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        val release = JSONObject().put("status", "200").put(
            "data",
            JSONObject().put("version", version.toString()).put("is_forceupdate", isForceUpdate).put("message", message)
        )
        server.createContext("/live_webapp/force_update") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST") {
                    it.sendResponseHeaders(405, -1)
                    return@use
                }
                lastRequest = it.requestBody.readBytes().toString(Charsets.UTF_8)
                if (status != 200) {
                    it.sendResponseHeaders(status, -1)
                    return@use
                }
                val body = JSONObject().put("response", encrypt(KEY_TEXT, release.toString())).toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        const val KEY_TEXT = "YOUR_ENCRYPTION_KEY"
        private const val KEYSTORE = "stubs/forceupdate.p12"
        private val PASSWORD = "changeit".toCharArray()

        /** Base64 of a 16-byte IV and the AES/CBC ciphertext, under the SHA-256 digest of keyText */
        fun encrypt(keyText: String, plain: String, iv: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
            val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyText.toByteArray(Charsets.UTF_8)), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
            return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
        }
    }
}
