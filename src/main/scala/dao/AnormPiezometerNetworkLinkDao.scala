/*
 * Reads piezometer-network links from lien_piezo_reseaux that are active at the current time, for
 * all stations, a set of stations, one station or one network. Every query appends the same date
 * filter.
 */
package dao

import dao.itf.PiezometerNetworkLinkDao
import domain.links.PiezometerNetworkLink.parser
import domain.links.{PiezometerNetworkLink, PiezometerNetworkLinkCodes}
import anorm._
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.db.Database

class AnormPiezometerNetworkLinkDao @Inject() (implicit logUtil: LogUtil, database: Database)
  extends PiezometerNetworkLinkDao {

  /**
   * Active means started at or before now and not yet ended; a row with null datedebut never
   * matches.
   */
  val commonRequest = "((datedebut is not null and datedebut <= NOW()) and (datefin is null or datefin >= NOW()))"

  override def getAll(): Seq[PiezometerNetworkLinkCodes] = {

    database.withConnection { implicit c =>
      // #$ splices commonRequest as raw SQL text, unlike $ values, which are bound.
      SQL"""select codepiezometre, codereseau from lien_piezo_reseaux WHERE #$commonRequest""".as(PiezometerNetworkLinkCodes.parser.*)
    }
  }

  override def getAll(ids : Seq[Int]): Seq[PiezometerNetworkLinkCodes] = {

    database.withConnection { implicit c =>
      // Returns empty without querying, so no empty IN list is sent.
      if(ids.isEmpty){
        Seq()
      } else {
        // Anorm expands ids into one bound placeholder per element.
        SQL"""select codepiezometre, codereseau from lien_piezo_reseaux WHERE #$commonRequest and codepiezometre in ($ids)""".as(PiezometerNetworkLinkCodes.parser.*)
      }
    }
  }

  override def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_piezo_reseaux where codepiezometre=$idPiezometer AND #$commonRequest""".as(parser.*)
    }
  }

  override def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_piezo_reseaux where codereseau=$idNetwork AND #$commonRequest""".as(parser.*)
    }
  }
}
