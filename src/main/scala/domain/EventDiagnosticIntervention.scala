/*
 * Links an intervention, by code and type, to a diagnostic code, read from SQL rows through an
 * Anorm parser and exchanged as JSON through a derived Play format.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class EventDiagnosticIntervention(codeIntervention: Int, typeIntervention: String, codeDiagnostic: Int)

object EventDiagnosticIntervention {
  def parser: RowParser[EventDiagnosticIntervention] = {
    // Column names are lowercase; a missing or mistyped column fails the row parse.
    get[Int]("codeintervention") ~
      get[String]("typeintervention") ~
      get[Int]("codediagnostic") map {
      case codeIntervention ~ typeIntervention ~ codeDiagnostic =>
        EventDiagnosticIntervention(
          codeIntervention,
          typeIntervention,
          codeDiagnostic
        )
    }
  }

  /**
   * JSON keys follow the camelCase field names, not the SQL columns.
   */
  implicit val eventDiagnosticInterventionFormat: Format[EventDiagnosticIntervention] = Jsonx.formatCaseClass[EventDiagnosticIntervention]
}
