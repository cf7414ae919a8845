// Stand-in for the outside library fr.aquasys (daeau station measure method DAO), written from its callers.
package fr.aquasys.daeau.station.links.measureMethod

import javax.inject.Inject

import anorm.SqlParser.get
import anorm.{SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Json, OWrites}

case class StationMeasureMethod(idStation: Int, measureMethod: Int, startDate: Option[DateTime], endDate: Option[DateTime])

object StationMeasureMethod {
  implicit val writes: OWrites[StationMeasureMethod] = Json.writes[StationMeasureMethod]
}

@ImplementedBy(classOf[AnormStationMeasureMethodDao])
trait StationMeasureMethodDao {
  def getAll(stationType: String): Seq[StationMeasureMethod]
}

class AnormStationMeasureMethodDao @Inject()(database: Database) extends StationMeasureMethodDao {
  override def getAll(stationType: String): Seq[StationMeasureMethod] = database.withConnection { implicit c =>
    SQL"select * from piezometres_methodes_mesure order by codepiezometre, datedebut"
      .as((get[Int]("codepiezometre") ~ get[Int]("codemethode") ~ get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin"))
        .map { case id ~ method ~ start ~ end => StationMeasureMethod(id, method, start, end) }.*)
  }
}
