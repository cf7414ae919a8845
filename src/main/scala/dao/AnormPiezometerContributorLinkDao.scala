/*
 * Reads every contributor link recorded for one piezometer from lien_piezo_intervenants, mapping
 * each row with the imported parser.
 */
package dao

import dao.itf.PiezometerContributorDao
import domain.links.PiezometerContributorLink
import domain.links.PiezometerContributorLink.parser
import javax.inject.Inject
import anorm._
import play.api.db.Database

class AnormPiezometerContributorLinkDao @Inject()(implicit database: Database) extends PiezometerContributorDao {
  override def find(idPiezo: Double): Seq[PiezometerContributorLink] =
    database.withConnection { implicit c =>
      // idPiezo is bound as a parameter; no matching rows give an empty Seq.
      SQL"""SELECT * FROM lien_piezo_intervenants WHERE codepiezometre = $idPiezo""".as(parser.*)
    }
}
