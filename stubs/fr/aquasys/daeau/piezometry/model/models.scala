// Stand-in for the outside library fr.aquasys (daeau piezometry models), written from its callers.
package fr.aquasys.daeau.piezometry.model

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class Piezometer(id: Int, code: String, name: Option[String])

object Piezometer {
  val parser: RowParser[Piezometer] = (get[Int]("codepiezometre") ~ get[String]("codebss") ~ get[Option[String]]("nom"))
    .map { case id ~ code ~ name => Piezometer(id, code, name) }
}

case class PiezometerCode(id: Int, code: String)

object PiezometerCode {
  val parser: RowParser[PiezometerCode] = (get[Int]("codepiezometre") ~ get[String]("code")).map { case id ~ code => PiezometerCode(id, code) }
}

case class PiezometerLinks(id: Int, landmarks: Seq[Landmark], altimetrySystems: Seq[AltimetrySystem])

case class PiezometerWithLinks(piezometer: Piezometer, getLinks: PiezometerLinks)

case class PiezometryEvent(idStation: Int, id: Int, date: Option[DateTime], eventType: Option[String], comment: Option[String],
                           updateLogin: Option[String])

object PiezometryEvent {
  implicit val format: OFormat[PiezometryEvent] = Json.format[PiezometryEvent]
  val parser: RowParser[PiezometryEvent] = (get[Int]("codepiezometre") ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~
    get[Option[String]]("type") ~ get[Option[String]]("commentaires") ~ get[Option[String]]("loginmaj"))
    .map { case idStation ~ id ~ date ~ eventType ~ comment ~ login => PiezometryEvent(idStation, id, date, eventType, comment, login) }
}
