// Stand-in for the outside library fr.aquasys (daeau piezometer chart options), written from its callers.
package fr.aquasys.daeau.piezometry.chartOptions

import javax.inject.Inject

import anorm.SqlParser.get
import anorm.{SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import play.api.db.Database
import play.api.libs.json.{JsPath, Json, OFormat, Reads}

case class PiezometerChartOptions(dataType: String, minYear: Option[Double], maxYear: Option[Double], intervalYear: Option[Int],
                                  displayCote: Option[Int])

object PiezometerChartOptions {
  implicit val format: OFormat[PiezometerChartOptions] = Json.format[PiezometerChartOptions]
  /** The piezometer id, given as a bare JSON number. */
  val piezometerChartOptionsRead: Reads[Int] = JsPath.read[Int]
}

@ImplementedBy(classOf[AnormPiezometerChartOptionsDao])
trait PiezometerChartOptionsDao {
  def getOptions(code: String): Seq[PiezometerChartOptions]
  def update(code: String, options: Seq[PiezometerChartOptions]): Int
}

class AnormPiezometerChartOptionsDao @Inject()(database: Database) extends PiezometerChartOptionsDao {
  override def getOptions(code: String): Seq[PiezometerChartOptions] = database.withConnection { implicit c =>
    SQL"select * from piezometres_options_graphique where codebss = $code order by typedonnee"
      .as((get[String]("typedonnee") ~ get[Option[Double]]("miny") ~ get[Option[Double]]("maxy") ~ get[Option[Int]]("intervalle") ~
        get[Option[Int]]("cote")).map { case t ~ min ~ max ~ interval ~ cote => PiezometerChartOptions(t, min, max, interval, cote) }.*)
  }

  /** Replaces all the options of the piezometer; returns the number of options written. */
  override def update(code: String, options: Seq[PiezometerChartOptions]): Int = database.withTransaction { implicit c =>
    SQL"delete from piezometres_options_graphique where codebss = $code".executeUpdate()
    options.map(o => SQL"""insert into piezometres_options_graphique (codebss, typedonnee, miny, maxy, intervalle, cote)
      values ($code, ${o.dataType}, ${o.minYear}, ${o.maxYear}, ${o.intervalYear}, ${o.displayCote})""".executeUpdate()).sum
  }
}
