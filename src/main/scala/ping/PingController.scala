package ping

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.RoutingStore.RPC_EXCHANGE
import fr.aquasys.rabbitmq.api._
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/** Answers the ping routing key of this service, so callers can check that it is up. */
@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC2 {

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, "PIEZOMETRY_PING_RPC", RPC_EXCHANGE, Seq(
      ((_: JsValue, _: Map[String, Any], _: String, _: String) =>
        Json.obj("service" -> "piezometry", "status" -> "ok").toString(), "PIEZOMETRY_PING", None, None)))
}
