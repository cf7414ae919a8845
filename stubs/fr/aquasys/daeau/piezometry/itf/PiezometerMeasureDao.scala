// Stand-in for the outside library fr.aquasys (daeau piezometer measure DAO), written from its callers.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.get
import anorm.{NamedParameter, SQL, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.domain.{PiezometryMeasures, PiezometryPrel, ValidationSelectFilter}
import fr.aquasys.daeau.piezometry.domain.input.PiezometerChronicMeasureInput
import fr.aquasys.daeau.piezometry.model.measure.{DataTypeStatistics, PiezometerChronicRawMeasure, PiezometryDataType}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure]
  def getPiezometryDataTypes(): Seq[PiezometryDataType]
  def getPiezometerMeasuresFromType(id: Int, dataType: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                                    validOnly: Option[Boolean] = None, qualifications: Option[List[Int]] = None,
                                    status: Option[List[Int]] = None, codepoint: Option[Int] = None): Seq[PiezometerChronicRawMeasure]
  def getPiezometerMeasuresFromTypeWC(id: Int, dataType: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                                      validOnly: Option[Boolean] = None, qualifications: Option[List[Int]] = None,
                                      status: Option[List[Int]] = None, codepoint: Option[Int] = None)
                                     (implicit c: Connection): Seq[PiezometerChronicRawMeasure]
  def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)
  def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int
  def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)
  def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime, user: String): (Int, Int)
  def purgePiezometerAllMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, selectFilters: ValidationSelectFilter,
                                 codepoint: Int): Int
  def getPiezometerMeasureStats(id: Int): Seq[DataTypeStatistics]
  def resetPiezometerTypedMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, user: String,
                                   selectFilters: ValidationSelectFilter, codepoint: Int): Int
  def getPiezoLinkedMeasures(id: Int, occurence: String, nbOccurence: Int): Seq[PiezometryMeasures]
  def getPiezoLinkedPrel(ids: Seq[Int], occurence: String, nbOccurence: Int): Seq[PiezometryPrel]
  def getProdPrel(ids: Seq[Int]): Seq[(DateTime, Double)]
}

class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  override def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    throw new NotImplementedError("area: measures")

  override def getPiezometryDataTypes(): Seq[PiezometryDataType] = database.withConnection { implicit c =>
    SQL"select id, nom, unite from piezometres_types_donnees order by id"
      .as((get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("unite")).map { case i ~ n ~ u => PiezometryDataType(i, n, u) }.*)
  }

  override def getPiezometerMeasuresFromType(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                             validOnly: Option[Boolean], qualifications: Option[List[Int]], status: Option[List[Int]],
                                             codepoint: Option[Int]): Seq[PiezometerChronicRawMeasure] = database.withConnection { implicit c =>
    getPiezometerMeasuresFromTypeWC(id, dataType, startDate, endDate, validOnly, qualifications, status, codepoint)
  }

  /** Measures of one type, in date order (a List); each given filter narrows them, an empty list filter is ignored. */
  override def getPiezometerMeasuresFromTypeWC(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                               validOnly: Option[Boolean], qualifications: Option[List[Int]], status: Option[List[Int]],
                                               codepoint: Option[Int])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] = {
    if (validOnly.contains(true)) throw new NotImplementedError("area: measures")
    val filters: Seq[(String, NamedParameter)] = Seq(
      startDate.map(d => "datemesure >= {startDate}" -> NamedParameter("startDate", d.toDate)),
      endDate.map(d => "datemesure <= {endDate}" -> NamedParameter("endDate", d.toDate)),
      qualifications.filter(_.nonEmpty).map(q => "qualificationmesure in ({qualifications})" -> NamedParameter("qualifications", q)),
      status.filter(_.nonEmpty).map(s => "statutmesure in ({status})" -> NamedParameter("status", s)),
      codepoint.map(p => "codepoint = {codepoint}" -> NamedParameter("codepoint", p))).flatten
    SQL(s"""select codepiezometre, typeid, datemesure, valeurmesure, valeurngf, cotechronique,
              coalesce(valeurmesurecorrigee, valeurmesure) valeur, coalesce(valeurngfcorrigee, valeurngf) ngf, modemesure, statutmesure,
              qualificationmesure, naturemesure, pointinitial, referencealtimetrique, repere, coderesponsablevalidation, codegestionnaire,
              codeproducteur, jobexecutionid, datemaj, loginmaj, codepoint
            from chroniques_brutes where codepiezometre = {id} and typeid = {dataType} ${filters.map(" and " + _._1).mkString}
            order by datemesure""")
      .on(Seq[NamedParameter]("id" -> id, "dataType" -> dataType) ++ filters.map(_._2): _*)
      .as(PiezometerChronicRawMeasure.parser.*)
  }

  override def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    throw new NotImplementedError("area: measures")
  override def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int = throw new NotImplementedError("area: measures")
  override def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    throw new NotImplementedError("area: measures")
  override def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime,
                                            user: String): (Int, Int) = throw new NotImplementedError("area: measures")
  override def purgePiezometerAllMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int,
                                          selectFilters: ValidationSelectFilter, codepoint: Int): Int =
    throw new NotImplementedError("area: measures")

  override def getPiezometerMeasureStats(id: Int): Seq[DataTypeStatistics] = database.withConnection { implicit c =>
    SQL"""select typeid, min(datemesure) startdate, max(datemesure) enddate, count(*) counttotal from chroniques_brutes
          where codepiezometre = $id group by typeid order by typeid"""
      .as((get[Int]("typeid") ~ get[Option[DateTime]]("startdate") ~ get[Option[DateTime]]("enddate") ~ get[Int]("counttotal"))
        .map { case t ~ start ~ end ~ count => DataTypeStatistics(t, start, end, count) }.*)
  }

  override def resetPiezometerTypedMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, user: String,
                                            selectFilters: ValidationSelectFilter, codepoint: Int): Int =
    throw new NotImplementedError("area: measures")
  override def getPiezoLinkedMeasures(id: Int, occurence: String, nbOccurence: Int): Seq[PiezometryMeasures] =
    throw new NotImplementedError("area: measures")
  override def getPiezoLinkedPrel(ids: Seq[Int], occurence: String, nbOccurence: Int): Seq[PiezometryPrel] =
    throw new NotImplementedError("area: measures")
  override def getProdPrel(ids: Seq[Int]): Seq[(DateTime, Double)] = throw new NotImplementedError("area: measures")
}
