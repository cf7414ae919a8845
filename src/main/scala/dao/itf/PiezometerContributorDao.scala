/*
 * Fetches the contributor links of one piezometer station, whose id is a Double.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.links.PiezometerContributorLink

@ImplementedBy(classOf[dao.AnormPiezometerContributorLinkDao])
trait PiezometerContributorDao {

  def find(idStation: Double): Seq[PiezometerContributorLink]

}
