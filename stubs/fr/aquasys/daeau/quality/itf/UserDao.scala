// Stand-in for the outside library fr.aquasys (daeau quality user DAO), written from its callers.
package fr.aquasys.daeau.quality.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import play.api.db.Database

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  /** Station ids the user may see in the module, or a single StationTypeConstants.ALL / FORBIDEN marker. */
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String]
}

class AnormUserDao @Inject()(database: Database) extends UserDao {
  override def getAvailableStation(user: String, stationType: String, module: String): Seq[String] =
    throw new NotImplementedError("area: stations")
}
