// Stand-in for the Meteo nappes web API (api.meteeaunappes.brgm.fr): a token for the right credentials, the model list from a file.
package standins

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json

import scala.util.Try

object MeteoNappesStandIn {
  /** Serves POST /Authorize/authenticate ({email, password} -> {token}) and GET /Model (Bearer token) on a loopback port. */
  def start(port: Int, email: String, password: String, modelsFile: String): HttpServer = {
    val tokens = ConcurrentHashMap.newKeySet[String]()
    def answer(exchange: HttpExchange, code: Int, body: String): Unit = {
      val bytes = body.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(code, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    }
    val denied = Json.obj("message" -> "Unauthorized").toString
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/Authorize/authenticate", exchange => {
      val body = Try(Json.parse(exchange.getRequestBody.readAllBytes())).toOption
      if (exchange.getRequestMethod == "POST" && body.exists(b => (b \ "email").asOpt[String].contains(email) &&
        (b \ "password").asOpt[String].contains(password))) {
        val token = UUID.randomUUID().toString
        tokens.add(token)
        answer(exchange, 200, Json.obj("token" -> token).toString)
      } else answer(exchange, 401, denied)
    })
    server.createContext("/Model", exchange =>
      if (Option(exchange.getRequestHeaders.getFirst("Authorization")).exists(h => tokens.contains(h.stripPrefix("Bearer "))))
        answer(exchange, 200, new String(Files.readAllBytes(Paths.get(modelsFile)), UTF_8))
      else answer(exchange, 401, denied))
    server.start()
    server
  }

  def main(args: Array[String]): Unit = args match {
    case Array(port, email, password, modelsFile) =>
      start(port.toInt, email, password, modelsFile)
      println(s"Meteo nappes stand-in on http://localhost:$port; stop with Ctrl-C")
    case _ => println("usage: MeteoNappesStandIn <port> <email> <password> <models.json>")
  }
}
