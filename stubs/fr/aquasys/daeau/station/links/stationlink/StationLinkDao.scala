// Stand-in for the outside library fr.aquasys (daeau station link DAO), written from its callers.
package fr.aquasys.daeau.station.links.stationlink

import javax.inject.Inject

import anorm.SqlParser
import anorm.{SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import play.api.db.Database

case class StationLink(stationLinkedId: Int, stationLinkedType: Int, stationLinkedName: Option[String])

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  def get(code: String, stationType: Int): Seq[StationLink]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  override def get(code: String, stationType: Int): Seq[StationLink] = database.withConnection { implicit c =>
    SQL"""select idstationlie, typestationlie, nomstationlie from liens_stations
          where codestation = $code and typestation = $stationType order by typestationlie, idstationlie"""
      .as((SqlParser.get[Int]("idstationlie") ~ SqlParser.get[Int]("typestationlie") ~ SqlParser.get[Option[String]]("nomstationlie"))
        .map { case id ~ linkedType ~ name => StationLink(id, linkedType, name) }.*)
  }
}
