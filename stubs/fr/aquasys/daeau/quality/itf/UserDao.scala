// Stand-in for the outside library fr.aquasys (daeau quality user DAO), written from its callers.
package fr.aquasys.daeau.quality.itf

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants.ALL
import play.api.db.Database

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  /** Station ids the user may see in the module, or a single StationTypeConstants.ALL / FORBIDEN marker. */
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String]
}

/** Rights come from utilisateurs / utilisateurs_stations (sign-in is not part of this service); module is not checked. */
class AnormUserDao @Inject()(database: Database) extends UserDao {
  override def getAvailableStation(user: String, stationType: String, module: String): Seq[String] = database.withConnection { implicit c =>
    if (SQL"select administrateur from utilisateurs where login = $user".as(scalar[Boolean].singleOpt).contains(true)) Seq(ALL)
    else SQL"select idstation from utilisateurs_stations where login = $user and typestation = $stationType order by idstation"
      .as(scalar[Int].*).map(_.toString)
  }
}
