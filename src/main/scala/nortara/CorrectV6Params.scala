/*
 * Parameters of a correction request, read from and written to JSON through a format derived from
 * the case class fields.
 */
package nortara

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class CorrectV6Params(mode: String, stationIds: Seq[Int], maxIdsToCheck: Option[Int], user: Option[String] = None)

object CorrectV6Params {
  implicit val format: Format[CorrectV6Params] = Jsonx.formatCaseClass[CorrectV6Params]
}
