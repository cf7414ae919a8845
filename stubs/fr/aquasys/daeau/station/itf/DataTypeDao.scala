// Stand-in for the outside library fr.aquasys (daeau data type DAO), written from its callers.
package fr.aquasys.daeau.station.itf

import javax.inject.Inject

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.DataType
import play.api.db.Database

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getPiezoDataTypes: Seq[DataType]
}

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {
  override def getPiezoDataTypes: Seq[DataType] = database.withConnection { implicit c =>
    SQL"select * from piezometres_types_donnees order by id".as(DataType.parser.*)
  }
}
