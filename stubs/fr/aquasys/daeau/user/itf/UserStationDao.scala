// Stand-in for the outside library fr.aquasys (daeau user station DAO), written from its callers.
package fr.aquasys.daeau.user.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants.{ALL, FORBIDEN}
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.utils.CommonReadUtil

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** (StationTypeConstants.ALL / FORBIDEN or another authorization, allowed station ids). */
  def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int])
}

/** The same rights as UserDao; the other authorization is the ids joined by commas. */
class AnormUserStationDao @Inject()(userDao: UserDao) extends UserStationDao {
  override def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int]) = {
    val allowed = userDao.getAvailableStation(user, stationType, module)
    val authorization = CommonReadUtil.getAllowedStations(allowed)
    (authorization, if (authorization == ALL || authorization == FORBIDEN) Nil else allowed.map(_.toInt))
  }
}
