package dao.itf

import com.google.inject.ImplementedBy
import domain.links.{PiezometerNetworkLink, PiezometerNetworkLinkCodes}

/**
  * DAO managing links between piezometers and networks
  */
@ImplementedBy(classOf[dao.AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {
  /**
   * Returns code pairs for every link, with no station filter.
   */
  def getAll(): Seq[PiezometerNetworkLinkCodes]

  /**
   * Overload that limits the code pairs to the listed ids.
   */
  def getAll(ids: Seq[Int]): Seq[PiezometerNetworkLinkCodes]

  /**
   * Full link records for one piezometer, unlike the code-only getAll overloads.
   */
  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink]

  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink]

}
