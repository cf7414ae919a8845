package support

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}

import anorm.SQL
import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.api.{Rabbit, RoutingStore}
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import play.api.{Application, Mode}

import scala.jdk.CollectionConverters._

/** The application as the program builds it (Guice, controllers.Module), shared by every test of the run. */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder().in(Mode.Test).build()

  def database: Database = app.injector.instanceOf[Database]

  /** Runs SQL statements separated by ";" on a line end. */
  def sql(statements: String): Unit = database.withConnection { implicit c =>
    statements.split(";\\s*\n").map(_.trim).filter(_.nonEmpty).foreach(s => SQL(s).execute())
  }

  /** Sends a request over RabbitMQ as another service would, with user and module headers, and reads the reply. */
  def rpc(routingKey: String, body: JsValue, user: String = "admin", module: String = "PIEZO"): JsValue = {
    app
    val channel = Rabbit.connect().createChannel()
    try {
      val replies = new ArrayBlockingQueue[String](1)
      channel.basicConsume("amq.rabbitmq.reply-to", true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
          replies.offer(new String(body, UTF_8))
      })
      val props = new AMQP.BasicProperties.Builder().correlationId(UUID.randomUUID().toString)
        .replyTo("amq.rabbitmq.reply-to").headers(Map[String, AnyRef]("user" -> user, "module" -> module).asJava).build()
      channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, props, body.toString.getBytes(UTF_8))
      Json.parse(Option(replies.poll(30, TimeUnit.SECONDS)).getOrElse(throw new AssertionError(s"no reply to $routingKey")))
    } finally channel.close()
  }
}
