// Stand-in for the outside library fr.aquasys (daeau administration parameters DAO), written from its callers.
package fr.aquasys.daeau.administration.itf

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import play.api.db.Database

import scala.util.Try

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getAll(): Seq[SieauParameters]
  def getString(parameter: String): Option[String]
  def getInt(parameter: String, module: String): Option[Int]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def getAll(): Seq[SieauParameters] = database.withConnection { implicit c =>
    SQL"select identifiant, valeur from parametres order by identifiant".as(SieauParameters.parser.*)
  }

  override def getString(parameter: String): Option[String] = database.withConnection { implicit c =>
    SQL"select valeur from parametres where identifiant = $parameter".as(scalar[Option[String]].singleOpt).flatten
  }

  /** Module parameters; a value that is not an integer counts as unset. */
  override def getInt(parameter: String, module: String): Option[Int] = database.withConnection { implicit c =>
    SQL"select valeur from parametres_modules where module = $module and identifiant = $parameter"
      .as(scalar[Option[String]].singleOpt).flatten.flatMap(v => Try(v.trim.toInt).toOption)
  }
}
