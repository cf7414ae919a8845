package utils

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

object ErrorUtil {
  /**
   * Logs the message as an error and returns {"error": code, "message": msg}.
   */
  def getJsonError(logUtil: LogUtil, msg: String, code: Int = 400): String = {
    logUtil.error(msg)
    Json.obj("error" -> code, "message" -> msg).toString()
  }
}
