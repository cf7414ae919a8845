/*
 * Turns database rows and JSON into event intervention records: an anorm row parser reads named
 * columns, a JSON format converts the record both ways, and two standalone readers take integer
 * ids from JSON bodies.
 */
package domain

import anorm._
import anorm.SqlParser.get
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class EventIntervention(
                              piezometerCode: Option[Int],
                              eventCode: Option[Int],
                              actionId: Int,
                              diagnosticCode: Option[Int],
                              solutionCode: Option[Int],
                              value: Option[Double],
                              materielId: Option[Int]
                            )

object EventIntervention {
  def parser: RowParser[EventIntervention] = {
    // Only idintervention is read as a plain Int, so a NULL there fails the row; NULLs in the
    // other columns become None.
    get[Option[Int]]("codepiezometre") ~
    get[Option[Int]]("numero") ~
    get[Int]("idintervention") ~
    get[Option[Int]]("codediagnostic") ~
    get[Option[Int]]("codesolution") ~
    get[Option[Double]]("valeur") ~
    get[Option[Int]]("idmateriel") map {
      // The binding order must match the chain above, since the fields are matched by position.
      case piezometerCode~eventCode~actionId~diagnosticCode~solutionCode~value~materielId =>
        EventIntervention(piezometerCode, eventCode, actionId, diagnosticCode, solutionCode, value, materielId)
    }
  }

  implicit val eventActionFormat: Format[EventIntervention] = Jsonx.formatCaseClass[EventIntervention]

  /**
   * Fails unless both keys hold integers, e.g. {"piezometerId":3,"eventId":7} gives (3, 7).
   */
  val piezometerEventReads: Reads[(Int, Int)] = (
    (JsPath \ "piezometerId").read[Int] and
    (JsPath \ "eventId").read[Int]
  ).tupled

  val piezometerReads: Reads[Int] = (JsPath \ "id").read[Int]
}
