// Stand-in for the outside referential service: answers ReferencialRouting.CONTRIBUTOR_READ_ID from the intervenants table.
package standins

import java.nio.charset.StandardCharsets.UTF_8

import anorm.SqlParser.{get, int}
import anorm.{SqlStringInterpolation, ~}
import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{Rabbit, RoutingStore}
import play.api.db.{Database, Databases}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

object ReferentialStandIn {
  /** Binds a queue living as long as the connection; replies {"id", "name"} or {"error": 404} on the request's reply_to. */
  def start(database: Database): Unit = {
    val channel = Rabbit.connect().createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, RoutingStore.RPC_EXCHANGE, ReferencialRouting.CONTRIBUTOR_READ_ID)
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val answer: JsValue = Try((Json.parse(new String(body, UTF_8)) \ "id").as[Int]).toOption.flatMap(id => database.withConnection { implicit c =>
          SQL"select codeintervenant, nom from intervenants where codeintervenant = $id".as((int("codeintervenant") ~ get[Option[String]]("nom")).singleOpt)
        }).map { case id ~ name => Json.obj("id" -> id, "name" -> name) }.getOrElse(Json.obj("error" -> 404))
        Option(props.getReplyTo).foreach(replyTo => channel.basicPublish("", replyTo,
          new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build(), answer.toString.getBytes(UTF_8)))
      }
    })
  }

  /** Runs alone with the service's settings (db.default.*, rabbitmq.*, so DATABASE_URL and RABBITMQ_VHOST apply). */
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    start(Databases(config.getString("db.default.driver"), config.getString("db.default.url"), config = Map(
      "username" -> config.getString("db.default.username"), "password" -> config.getString("db.default.password"))))
  }
}
