// Stand-in for the outside library fr.aquasys (daeau installation DAO), written from its callers.
package fr.aquasys.daeau.installation.itf

import javax.inject.Inject

import anorm.SqlParser
import anorm.{SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import play.api.db.Database

case class Installation(id: Int, name: Option[String], installationType: Option[Int])

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def get(id: Int): Option[Installation]
}

class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {
  override def get(id: Int): Option[Installation] = database.withConnection { implicit c =>
    SQL"select id, nom, typeinstallation from installations where id = $id"
      .as((SqlParser.get[Int]("id") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[Int]]("typeinstallation"))
        .map { case i ~ name ~ t => Installation(i, name, t) }.singleOpt)
  }
}
