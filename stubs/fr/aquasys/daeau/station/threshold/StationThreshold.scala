// Stand-in for the outside library fr.aquasys (daeau station threshold model), written from its callers.
package fr.aquasys.daeau.station.threshold

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class StationThreshold(id: Option[Double], code: Option[String], name: Option[String], value: Option[Double], color: Option[Double],
                            stroke: Option[Double], isOverrunThreshold: Option[String], month01: Option[Double],
                            month02: Option[Double], month03: Option[Double], month04: Option[Double], month05: Option[Double],
                            month06: Option[Double], month07: Option[Double], month08: Option[Double], month09: Option[Double],
                            month10: Option[Double], month11: Option[Double], month12: Option[Double], dataType: Option[String],
                            htmlColor: Option[String])

object StationThreshold {
  implicit val format: Format[StationThreshold] = Jsonx.formatCaseClass[StationThreshold]
  private def month(i: Int) = get[Option[Double]](f"mois$i%02d")
  val parser: RowParser[StationThreshold] = (get[Option[Double]]("codeseuil") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
    get[Option[Double]]("valeur") ~ get[Option[Double]]("couleur") ~ get[Option[Double]]("epaisseur") ~ get[Option[String]]("depassement") ~
    month(1) ~ month(2) ~ month(3) ~ month(4) ~ month(5) ~ month(6) ~ month(7) ~ month(8) ~ month(9) ~ month(10) ~ month(11) ~ month(12) ~
    get[Option[String]]("type") ~ get[Option[String]]("couleurhtml")).map {
    case id ~ code ~ name ~ value ~ color ~ stroke ~ overrun ~ m1 ~ m2 ~ m3 ~ m4 ~ m5 ~ m6 ~ m7 ~ m8 ~ m9 ~ m10 ~ m11 ~ m12 ~ dataType ~ html =>
      StationThreshold(id, code, name, value, color, stroke, overrun, m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, dataType, html)
  }
}
