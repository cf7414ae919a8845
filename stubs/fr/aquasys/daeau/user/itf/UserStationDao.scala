// Stand-in for the outside library fr.aquasys (daeau user station DAO), written from its callers.
package fr.aquasys.daeau.user.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import play.api.db.Database

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** (StationTypeConstants.ALL / FORBIDEN or another authorization, allowed station ids). */
  def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int])
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  override def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int]) =
    throw new NotImplementedError("area: stations")
}
