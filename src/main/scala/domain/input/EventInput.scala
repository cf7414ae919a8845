/*
 * Decodes JSON objects into EventInput, optionally paired with a user string read from the same
 * top-level object.
 */
package domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json.JsPath
import play.api.libs.json.Reads

import play.api.libs.json.Json

case class EventInput(
  code: Double,
  number: Double
)

object EventInput {
  implicit val reads = Json.reads[EventInput]

  /**
   * Fails unless user is present as a string.
   */
  val userRead: Reads[(String, EventInput)] = {
    ((JsPath \ "user").read[String] and
     JsPath.read[EventInput]).tupled
  }
}
