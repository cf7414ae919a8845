// Stand-in for the outside library fr.aquasys (daeau station altimetric systems), written from its callers.
package fr.aquasys.daeau.station.links.altimetrySystem

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.get
import anorm.{RowParser, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Json, OFormat}

case class AltimetrySystem(idStation: Int, startDate: Option[DateTime], altitude: Option[Double])

object AltimetrySystem {
  implicit val format: OFormat[AltimetrySystem] = Json.format[AltimetrySystem]
  val parser: RowParser[AltimetrySystem] = (get[Int]("codepiezometre") ~ get[Option[DateTime]]("datedebut") ~ get[Option[Double]]("altitude"))
    .map { case id ~ start ~ altitude => AltimetrySystem(id, start, altitude) }
}

@ImplementedBy(classOf[AnormStationAltimetrySystemDao])
trait StationAltimetrySystemDao {
  def getAltimetrySystemsWC(stationType: String, id: Int)(implicit c: Connection): Seq[AltimetrySystem]
  def getAllWC(stationType: String)(implicit c: Connection): Seq[AltimetrySystem]
}

class AnormStationAltimetrySystemDao @Inject()(database: Database) extends StationAltimetrySystemDao {
  override def getAltimetrySystemsWC(stationType: String, id: Int)(implicit c: Connection): Seq[AltimetrySystem] = {
    SQL"select * from systemes_altimetriques where codepiezometre = $id order by datedebut".as(AltimetrySystem.parser.*)
  }

  override def getAllWC(stationType: String)(implicit c: Connection): Seq[AltimetrySystem] = {
    SQL"select * from systemes_altimetriques order by codepiezometre, datedebut".as(AltimetrySystem.parser.*)
  }
}
