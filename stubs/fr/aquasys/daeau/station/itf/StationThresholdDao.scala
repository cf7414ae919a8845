// Stand-in for the outside library fr.aquasys (daeau station threshold DAO), written from its callers.
package fr.aquasys.daeau.station.itf

import javax.inject.Inject

import anorm.{NamedParameter, SQL, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.db.Database

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(code: String, stationType: String): Seq[StationThreshold]
  def getAllStationThresholds(stationType: String): Seq[StationThreshold]
  def updateWithDataType(code: String, stationType: String, typeId: Int, thresholds: Seq[StationThreshold]): Int
}

class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {
  override def get(code: String, stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"select * from piezometres_seuils where upper(codebss) = $code order by codeseuil".as(StationThreshold.parser.*)
  }

  override def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"select * from piezometres_seuils order by codebss, codeseuil".as(StationThreshold.parser.*)
  }

  /** Replaces the thresholds of the station for this data type (an empty type counts as -1); returns the number written. */
  override def updateWithDataType(code: String, stationType: String, typeId: Int, thresholds: Seq[StationThreshold]): Int =
    database.withTransaction { implicit c =>
      val dataType = typeId.toString
      SQL"delete from piezometres_seuils where upper(codebss) = $code and coalesce(nullif(type, ''), '-1') = $dataType".executeUpdate()
      thresholds.map(t =>
        SQL("""insert into piezometres_seuils (codeseuil, codebss, nom, valeur, couleur, epaisseur, depassement, mois01, mois02, mois03,
                mois04, mois05, mois06, mois07, mois08, mois09, mois10, mois11, mois12, type, couleurhtml)
              values (coalesce({id}, (select coalesce(max(codeseuil), 0) + 1 from piezometres_seuils)), {code}, {name}, {value}, {color},
                {stroke}, {overrun}, {m01}, {m02}, {m03}, {m04}, {m05}, {m06}, {m07}, {m08}, {m09}, {m10}, {m11}, {m12}, {dataType}, {html})""")
          .on(Seq[NamedParameter]("id" -> t.id, "code" -> t.code.getOrElse(code), "name" -> t.name, "value" -> t.value, "color" -> t.color,
            "stroke" -> t.stroke, "overrun" -> t.isOverrunThreshold, "dataType" -> t.dataType.getOrElse(dataType), "html" -> t.htmlColor) ++
            Seq(t.month01, t.month02, t.month03, t.month04, t.month05, t.month06, t.month07, t.month08, t.month09, t.month10, t.month11,
              t.month12).zipWithIndex.map { case (m, i) => NamedParameter(f"m${i + 1}%02d", m) }: _*).executeUpdate()).sum
    }
}
