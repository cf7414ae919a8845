// Stand-in for the outside library fr.aquasys (daeau landmark change / NGF recalculation), written from its callers.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometerLinks
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerLandmarkChange])
trait PiezometerLandmarkChange {
  def changeLandmarkForPiezo(links: PiezometerLinks, user: String, typeId: Int, recalculateLandmarksOnly: Boolean)
                            (implicit c: Connection): Unit
}

class AnormPiezometerLandmarkChange @Inject()(database: Database) extends PiezometerLandmarkChange {
  override def changeLandmarkForPiezo(links: PiezometerLinks, user: String, typeId: Int, recalculateLandmarksOnly: Boolean)
                                     (implicit c: Connection): Unit = throw new NotImplementedError("area: charts")
}
