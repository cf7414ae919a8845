/*
 * Holds a diagnostic code paired with a material type, built from SQL rows through Anorm and
 * turned to and from JSON through Play.
 */
package domain

import anorm.{RowParser, SqlParser}
import anorm.~
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class EventDiagnosticLinkMateriel(codeDiagnostic: Int, materialType: Int)

object EventDiagnosticLinkMateriel {
  /**
   * Column typemateriel fills materialType; if either column is missing or not an Int, the row
   * fails to parse.
   */
  def parser: RowParser[EventDiagnosticLinkMateriel] = {
    (SqlParser.get[Int]("codediagnostic") ~ SqlParser
      .get[Int]("typemateriel")).map {
      case codeDiagnostic ~ materialType =>
        EventDiagnosticLinkMateriel(codeDiagnostic, materialType)
    }
  }

  implicit val eventDiagnosticLinkMaterielFormat
      : Format[EventDiagnosticLinkMateriel] =
    Jsonx.formatCaseClass[EventDiagnosticLinkMateriel]
}
