// Stand-in for the outside library fr.aquasys (logging, error answers, RPC client, date format), written from its callers.
package fr.aquasys.rabbitmq.util

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.Rabbit
import org.joda.time.DateTime
import play.api.Logger
import play.api.libs.json.{Json, Reads}

import scala.concurrent.Future

@Singleton
class LogUtil @Inject()() {
  private val logger = Logger("piezometry")

  def error(msg: String): Unit = logger.error(msg)

  def info(msg: String): Unit = logger.info(msg)

  def debug(msg: String): Unit = logger.debug(msg)

  def printError(e: Throwable): Unit = logger.error(e.getMessage, e)
}

object ErrorUtil {
  /** The error answer of a handler: {"error": code, "message": message}. */
  def jsonError(message: String, code: Int = 400)(implicit logUtil: LogUtil): String = {
    logUtil.error(message)
    Json.obj("error" -> code, "message" -> message).toString()
  }
}

@Singleton
class RabbitMQUtil @Inject()() {
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = Rabbit.sendRPC[T](routingKey, message)
}

object DateUtil {
  def format(pattern: String, date: DateTime): String = date.toString(pattern)
}
