/*
 * Decodes a piezometer event bundled with its intervention diagnostics from JSON, deriving the
 * case class Format and wrapping it in request envelopes carrying a user.
 */
package domain.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.functional.syntax._
import play.api.libs.json.{ Format, JsPath, Reads }

case class EventWithDiagnosticInput(event: PiezometerEventInput, diagnostics: Seq[EventInterventionInput])

object EventWithDiagnosticInput {

  implicit val eventWithDiagnosticInputFormat: Format[EventWithDiagnosticInput] = Jsonx.formatCaseClass[EventWithDiagnosticInput]

  /**
   * Expects {"user": ..., "event": {"event": ..., "diagnostics": [...]}}; the inner object goes
   * through the derived Format above.
   */
  val piezometerEventDiagnosticRead: Reads[(String, EventWithDiagnosticInput)] = ((JsPath \ 'user).read[String] and
    (JsPath \ "event").read[EventWithDiagnosticInput]).tupled

  /**
   * Same envelope plus a numeric eventId, read as Double.
   */
  val piezometerIdEventDiagnosticRead: Reads[(Double, String, EventWithDiagnosticInput)] = ((JsPath \ 'eventId).read[Double] and
    (JsPath \ 'user).read[String] and
    (JsPath \ "event").read[EventWithDiagnosticInput]).tupled
}
