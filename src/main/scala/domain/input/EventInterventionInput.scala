/*
 * Plain JSON input: the macro Format uses the field names as keys, and since every field is
 * optional, {} reads as all None.
 */
package domain.input

import play.api.libs.json.{Format, Json}

/**
 * One intervention of an event, written into evt_interventions.
 */
case class EventInterventionInput(diagnosticCode: Option[Int], solutionCode: Option[Int], value: Option[Double],
                                  materielId: Option[Int])

object EventInterventionInput {
  implicit val eventInterventionInputFormat: Format[EventInterventionInput] = Json.format[EventInterventionInput]
}
