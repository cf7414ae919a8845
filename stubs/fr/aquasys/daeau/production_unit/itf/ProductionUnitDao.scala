// Stand-in for the outside library fr.aquasys (daeau production unit DAO), written from its callers.
package fr.aquasys.daeau.production_unit.itf

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import play.api.db.Database

@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao {
  def getIds: Seq[Int]
}

class AnormProductionUnitDao @Inject()(database: Database) extends ProductionUnitDao {
  override def getIds: Seq[Int] = database.withConnection { implicit c =>
    SQL"select id from unites_production order by id".as(scalar[Int].*)
  }
}
