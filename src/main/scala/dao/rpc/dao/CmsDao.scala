package dao.rpc.dao

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.CmsRouting
import play.api.libs.json.Json

class CmsDao @Inject()() extends Producer {
  /**
   * Sends a JSON message to a RabbitMQ topic to request a Facebook publication, without waiting
   * for a reply.
   */
  def facebookPublish(user: String, content: String, locationId: String): Unit ={
    // The payload is a JSON string with user, content and locationId keys.
    sendTopic(CmsRouting.FACEBOOK_PUBLISH, Json.obj(
      "user" -> user, "content" -> content, "locationId" -> locationId).toString())
  }
}
