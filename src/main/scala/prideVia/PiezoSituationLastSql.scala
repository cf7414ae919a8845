/*
 * Holds one piezometer row with its type id and two optional readings, built from an SQL result by
 * an Anorm row parser and converted to and from JSON by a Play format derived with Jsonx.
 */
package prideVia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class PiezoSituationLastSql(
                             piezometerId: Int,
                             typeid: Int,
                             value: Option[Double],
                             ngf: Option[Double]
                           )

object PiezoSituationLastSql {
  val parser: RowParser[PiezoSituationLastSql] = {
      get[Int]("piezometerId") ~
      get[Int]("typeid") ~
      get[Option[Double]]("valeur") ~
      get[Option[Double]]("ngf") map {
      case piezometerId ~ typeid ~ value ~ ngf => PiezoSituationLastSql(piezometerId, typeid, value, ngf)
    }
  }

  implicit val format: Format[PiezoSituationLastSql] = Jsonx.formatCaseClass[PiezoSituationLastSql]
}
