// Stand-in for the outside library fr.aquasys (daeau station landmarks), written from its callers.
package fr.aquasys.daeau.station.links.landmark

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.get
import anorm.{RowParser, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Json, OFormat, OWrites}

case class Landmark(idStation: Int, startDate: Option[DateTime], height: Option[Double], altimetrySystemDate: Option[DateTime])

object Landmark {
  implicit val format: OFormat[Landmark] = Json.format[Landmark]
  val parser: RowParser[Landmark] = (get[Int]("codepiezometre") ~ get[Option[DateTime]]("datedebut") ~ get[Option[Double]]("hauteur") ~
    get[Option[DateTime]]("datesystemealti")).map { case id ~ start ~ height ~ altiDate => Landmark(id, start, height, altiDate) }
}

case class StationChartLandmarks(id: Int, lastlandmark: Option[Double], groundRefAlti: Option[Double])

object StationChartLandmarks {
  implicit val stationChartLandmarksWrites: OWrites[StationChartLandmarks] = Json.writes[StationChartLandmarks]
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getChartLandmarks(ids: Seq[Int]): Seq[StationChartLandmarks]
  def getLandmarksWC(stationType: String, id: Int)(implicit c: Connection): Seq[Landmark]
  def getAllWC(stationType: String)(implicit c: Connection): Seq[Landmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {
  /** lastlandmark = height of the latest landmark + altitude of its altimetric system; groundRefAlti = latest altimetric system. */
  override def getChartLandmarks(ids: Seq[Int]): Seq[StationChartLandmarks] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"""select p.codepiezometre,
            (select r.hauteur + alt.altitude from reperes r join systemes_altimetriques alt
               on alt.codepiezometre = r.codepiezometre and alt.datedebut = r.datesystemealti
             where r.codepiezometre = p.codepiezometre order by r.datedebut desc nulls last limit 1) lastlandmark,
            (select alt.altitude from systemes_altimetriques alt where alt.codepiezometre = p.codepiezometre
             order by alt.datedebut desc nulls last limit 1) groundrefalti
          from piezometres p where p.codepiezometre in ($ids) order by p.codepiezometre"""
      .as((get[Int]("codepiezometre") ~ get[Option[Double]]("lastlandmark") ~ get[Option[Double]]("groundrefalti"))
        .map { case id ~ landmark ~ alti => StationChartLandmarks(id, landmark, alti) }.*)
  }

  override def getLandmarksWC(stationType: String, id: Int)(implicit c: Connection): Seq[Landmark] = {
    SQL"select * from reperes where codepiezometre = $id order by datedebut".as(Landmark.parser.*)
  }

  override def getAllWC(stationType: String)(implicit c: Connection): Seq[Landmark] = {
    SQL"select * from reperes order by codepiezometre, datedebut".as(Landmark.parser.*)
  }
}
