// Stand-in for the outside library fr.aquasys (RabbitMQ RPC server and client), written from its callers, on amqp-client.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import com.rabbitmq.client._
import com.typesafe.config.{Config, ConfigFactory}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json, Reads}

import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Try

class AquaparcOptions

object RoutingStore {
  val RPC_EXCHANGE = "rpc"
  val TOPIC_EXCHANGE = "topic"
}

object Rabbit {
  private var connection: Connection = _

  /** One connection per process, opened on first use from the rabbitmq.* settings. */
  def connect(config: Config = ConfigFactory.load()): Connection = synchronized {
    if (connection == null || !connection.isOpen) {
      val factory = new ConnectionFactory()
      factory.setHost(config.getString("rabbitmq.host"))
      factory.setPort(config.getInt("rabbitmq.port"))
      factory.setUsername(config.getString("rabbitmq.user"))
      factory.setPassword(config.getString("rabbitmq.password"))
      factory.setVirtualHost(config.getString("rabbitmq.vhost"))
      connection = factory.newConnection()
      val channel = connection.createChannel()
      channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT, true)
      channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC, true)
      channel.close()
    }
    connection
  }

  def sendTopic(routingKey: String, message: String): Unit = {
    val channel = connect().createChannel()
    try channel.basicPublish(RoutingStore.TOPIC_EXCHANGE, routingKey, null, message.getBytes(UTF_8))
    finally channel.close()
  }

  /** Sends a request on the RPC exchange and completes with the reply read by T's Reads; an unroutable request fails at once. */
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = {
    val promise = Promise[T]()
    val channel = connect().createChannel()
    val correlationId = UUID.randomUUID().toString
    def finish(result: Try[T]): Unit = if (promise.tryComplete(result)) Try(channel.close())
    channel.addReturnListener((_: Int, replyText: String, _: String, key: String, _: AMQP.BasicProperties, _: Array[Byte]) =>
      finish(scala.util.Failure(new Exception(s"$key: $replyText"))))
    channel.basicConsume("amq.rabbitmq.reply-to", true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        if (props.getCorrelationId == correlationId) finish(Try(Json.parse(new String(body, UTF_8)).as[T]))
    })
    val props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo("amq.rabbitmq.reply-to").build()
    channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, true, props, message.getBytes(UTF_8))
    promise.future
  }
}

/** RPC server: declares the queue, binds every route's key and answers each request on its reply_to queue. */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  private val (rpcConfiguration, rpcQueue, rpcExchange, rpcRoutes) = initRPC2()
  private val rpcHandlers = rpcRoutes.map(route => route._2 -> route._1).toMap
  private val rpcChannel = Rabbit.connect(rpcConfiguration.underlying).createChannel()
  rpcChannel.queueDeclare(rpcQueue, true, false, false, null)
  rpcHandlers.keys.foreach(key => rpcChannel.queueBind(rpcQueue, rpcExchange, key))
  rpcChannel.basicConsume(rpcQueue, false, new DefaultConsumer(rpcChannel) {
    override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
      val headers = Option(props.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> (if (v == null) v else v.toString: Any) }).getOrElse(Map.empty[String, Any])
      val answer = try rpcHandlers(envelope.getRoutingKey)(Json.parse(new String(body, UTF_8)), headers,
        headers.get("module").map(_.toString).orNull, headers.get("user").map(_.toString).orNull)
      catch {
        case e: Throwable => Json.obj("error" -> 500, "message" -> String.valueOf(e.getMessage)).toString()
      }
      if (props.getReplyTo != null) {
        val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build()
        rpcChannel.basicPublish("", props.getReplyTo, replyProps, String.valueOf(answer).getBytes(UTF_8))
      }
      rpcChannel.basicAck(envelope.getDeliveryTag, false)
    }
  })
}

/** RPC and topic client. */
trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Rabbit.sendTopic(routingKey, message)

  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = Rabbit.sendRPC[T](routingKey, message)
}
