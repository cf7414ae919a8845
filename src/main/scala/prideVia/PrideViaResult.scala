package prideVia

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class PrideViaResult(id: Int, code: String, name: Option[String], city: Option[String], aquiferId: Option[Double], aquifer: Option[String],
                                   nature: Option[String], fieldMode: Option[String], productionUnit: Option[String], typeName: String,
                                   x: Option[Double], y: Option[Double], projection: Option[Int], data: Seq[PrideViaData])

object PrideViaResult {
  /**
   * The derived JSON format requires an implicit Format for PrideViaData in scope, or
   * compilation fails.
   */
  implicit val format = Jsonx.formatCaseClass[PrideViaResult]
}
