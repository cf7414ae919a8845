/*
 * Pairs a diagnostic code with an event type, reading the pair from SQL rows through an anorm row
 * parser and converting it to and from JSON.
 */
package domain;

import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import play.api.libs.json.Format
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.functional.syntax._

case class EventDiagnosticLinkEventType(codeDiagnostic: Int, eventType : Int );

object EventDiagnosticLinkEventType {

  def parser : RowParser[EventDiagnosticLinkEventType] = {
    // The row must have integer columns "codediagnostic" and "typeevenement"; otherwise parsing
    // fails.
    get[Int]("codediagnostic") ~
      get[Int]("typeevenement") map  {
      case codeDiagnostic ~ eventType=>  EventDiagnosticLinkEventType( codeDiagnostic, eventType)
    }
  }
  /**
   * JSON keys are the case class field names.
   */
  implicit val eventDiagnosticLinkEventTypeFormat: Format[EventDiagnosticLinkEventType]  = Jsonx.formatCaseClass[EventDiagnosticLinkEventType]

}
