// Stand-in for the outside library fr.aquasys (daeau piezometer DAO), written from its callers.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerCode, PiezometerLinks, PiezometerWithLinks}
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.utils.StationTypeUtil
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]
  def getIds: Seq[Int]
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[PiezometerWithLinks]
  def getAllCodes(): Seq[PiezometerCode]
  /** For each station, its other BSS code (old code for a new one, new code for an old one). */
  def getAllOldOrNewBssCodes: Seq[PiezometerCode]
}

class AnormPiezometerDaeau @Inject()(database: Database, landmarkDao: StationLandmarkDao,
                                     altimetrySystemDao: StationAltimetrySystemDao) extends PiezometerDaeau {
  override def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select codepiezometre, codebss, nom from piezometres where codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  override def getIds: Seq[Int] = database.withConnection { implicit c =>
    SQL"select codepiezometre from piezometres order by codepiezometre".as(scalar[Int].*)
  }

  override def getWithLinksWC(id: Int)(implicit c: Connection): Option[PiezometerWithLinks] =
    SQL"select codepiezometre, codebss, nom from piezometres where codepiezometre = $id".as(Piezometer.parser.singleOpt)
      .map(p => PiezometerWithLinks(p, PiezometerLinks(id, landmarkDao.getLandmarksWC(StationTypeUtil.PIEZOMETRY, id),
        altimetrySystemDao.getAltimetrySystemsWC(StationTypeUtil.PIEZOMETRY, id))))

  override def getAllCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"select codepiezometre, codebss code from piezometres order by codepiezometre".as(PiezometerCode.parser.*)
  }

  override def getAllOldOrNewBssCodes: Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"""select p.codepiezometre, b.ancienbss code from piezometres p join codes_bss b on b.nouveaubss = p.codebss
          union select p.codepiezometre, b.nouveaubss code from piezometres p join codes_bss b on b.ancienbss = p.codebss
          order by 1, 2""".as(PiezometerCode.parser.*)
  }
}
