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
  private val columns = """codepiezometre, typeid, datemesure, valeurmesure, valeurngf, cotechronique,
    coalesce(valeurmesurecorrigee, valeurmesure) valeur, coalesce(valeurngfcorrigee, valeurngf) ngf, modemesure, statutmesure,
    qualificationmesure, naturemesure, pointinitial, referencealtimetrique, repere, coderesponsablevalidation, codegestionnaire,
    codeproducteur, jobexecutionid, datemaj, loginmaj, codepoint"""
  /** One measure: station, type, date and measuring point (null matches null). */
  private val key = "codepiezometre = {piezoId} and typeid = {dataType} and datemesure = {date} and codepoint is not distinct from {codepoint}"

  private def where(filters: Seq[Option[(String, NamedParameter)]]): (String, Seq[NamedParameter]) =
    (filters.flatten.map(_._1).mkString(" and "), filters.flatten.map(_._2))
  private def is(column: String, value: Int) = Some(s"$column = {$column}" -> NamedParameter(column, value))
  private def dates(start: Option[DateTime], end: Option[DateTime]) = Seq(
    start.map(d => "datemesure >= {startDate}" -> NamedParameter("startDate", d.toDate)),
    end.map(d => "datemesure <= {endDate}" -> NamedParameter("endDate", d.toDate)))
  /** An absent or empty list does not narrow. */
  private def validation(status: Option[Seq[Int]], qualifications: Option[Seq[Int]]) = Seq(
    status.filter(_.nonEmpty).map(s => "statutmesure in ({status})" -> NamedParameter("status", s)),
    qualifications.filter(_.nonEmpty).map(q => "qualificationmesure in ({qualifications})" -> NamedParameter("qualifications", q)))
  private def measuresWC(filters: Seq[Option[(String, NamedParameter)]])(implicit c: Connection): List[PiezometerChronicRawMeasure] = {
    val (w, params) = where(filters)
    SQL(s"select $columns from chroniques_brutes where $w order by datemesure").on(params: _*).as(PiezometerChronicRawMeasure.parser.*)
  }

  override def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c => measuresWC(is("codepiezometre", id) +: dates(startDate, endDate)) }

  override def getPiezometryDataTypes(): Seq[PiezometryDataType] = database.withConnection { implicit c =>
    SQL"select id, nom, unite from piezometres_types_donnees order by id"
      .as((get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("unite")).map { case i ~ n ~ u => PiezometryDataType(i, n, u) }.*)
  }

  override def getPiezometerMeasuresFromType(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                             validOnly: Option[Boolean], qualifications: Option[List[Int]], status: Option[List[Int]],
                                             codepoint: Option[Int]): Seq[PiezometerChronicRawMeasure] = database.withConnection { implicit c =>
    getPiezometerMeasuresFromTypeWC(id, dataType, startDate, endDate, validOnly, qualifications, status, codepoint)
  }

  /** Measures of one type, in date order (a List); each given filter narrows them. validOnly keeps checked measures (status 2 and up). */
  override def getPiezometerMeasuresFromTypeWC(id: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                               validOnly: Option[Boolean], qualifications: Option[List[Int]], status: Option[List[Int]],
                                               codepoint: Option[Int])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    measuresWC(Seq(is("codepiezometre", id), is("typeid", dataType), codepoint.flatMap(is("codepoint", _)),
      validOnly.filter(identity).map(_ => "statutmesure >= {validStatus}" -> NamedParameter("validStatus", 2))) ++
      dates(startDate, endDate) ++ validation(status, qualifications))

  private def params(m: PiezometerChronicMeasureInput, user: String): Seq[NamedParameter] = Seq("piezoId" -> m.piezoId,
    "dataType" -> m.dataType, "date" -> m.date.toDate, "value" -> m.value, "ngf" -> m.NGF, "cote" -> m.cote, "mode" -> m.measureMode,
    "status" -> m.status, "qualification" -> m.qualification, "nature" -> m.nature, "initialPoint" -> m.initialPoint,
    "codepoint" -> m.codepoint, "user" -> user)

  private def insertWC(m: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): Int =
    SQL"""insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf, cotechronique, modemesure,
            statutmesure, qualificationmesure, naturemesure, pointinitial, codepoint, datecreation, datemaj, loginmaj)
          values (${m.piezoId}, ${m.dataType}, ${m.date.toDate}, ${m.value}, ${m.NGF}, ${m.cote}, ${m.measureMode}, ${m.status},
            ${m.qualification}, ${m.nature}, ${m.initialPoint}, ${m.codepoint}, now(), now(), $user)""".executeUpdate()

  /** Updates the measure with the same key (value and NGF into the given columns), or inserts it as a raw measure: (insert, update). */
  private def write(measures: Seq[PiezometerChronicMeasureInput], user: String, valueColumn: String, ngfColumn: String): (Int, Int) =
    database.withTransaction { implicit c =>
      measures.foldLeft((0, 0)) { case ((inserted, updated), m) =>
        val n = SQL(s"""update chroniques_brutes set $valueColumn = {value}, $ngfColumn = {ngf}, cotechronique = {cote}, modemesure = {mode},
                        statutmesure = {status}, qualificationmesure = {qualification}, naturemesure = {nature},
                        pointinitial = {initialPoint}, datemaj = now(), loginmaj = {user} where $key""").on(params(m, user): _*).executeUpdate()
        if (n > 0) (inserted, updated + n) else (inserted + insertWC(m, user), updated)
      }
    }

  /** Typed measures are the validated ones: their value and NGF go to the corrected columns, the raw ones stay. */
  override def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    write(measures, user, "valeurmesurecorrigee", "valeurngfcorrigee")

  override def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int = database.withTransaction { implicit c =>
    measures.map(m => SQL(s"delete from chroniques_brutes where $key").on(params(m, ""): _*).executeUpdate()).sum
  }

  override def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    write(measures, user, "valeurmesure", "valeurngf")

  /** Deletes, for each station, type and point of the given measures, those in [start, end], then inserts the given ones. */
  override def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime,
                                            user: String): (Int, Int) = database.withTransaction { implicit c =>
    val deleted = measures.map(m => (m.piezoId, m.dataType, m.codepoint)).distinct.map { case (id, dataType, codepoint) =>
      SQL"""delete from chroniques_brutes where codepiezometre = $id and typeid = $dataType and codepoint is not distinct from $codepoint
            and datemesure >= ${start.toDate} and datemesure <= ${end.toDate}""".executeUpdate()
    }.sum
    (measures.map(insertWC(_, user)).sum, deleted)
  }

  /** The measures of one station, type and point in [start, end] whose status and qualification are in the filter's lists. */
  private def selected(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, f: ValidationSelectFilter, codepoint: Int) =
    where(Seq(is("codepiezometre", id), is("typeid", dataType), is("codepoint", codepoint)) ++
      dates(Some(startDate), Some(endDate)) ++ validation(f.status, f.qualifications))

  override def purgePiezometerAllMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int,
                                          selectFilters: ValidationSelectFilter, codepoint: Int): Int = database.withConnection { implicit c =>
    val (w, params) = selected(id, startDate, endDate, dataType, selectFilters, codepoint)
    SQL(s"delete from chroniques_brutes where $w").on(params: _*).executeUpdate()
  }

  override def getPiezometerMeasureStats(id: Int): Seq[DataTypeStatistics] = database.withConnection { implicit c =>
    SQL"""select typeid, min(datemesure) startdate, max(datemesure) enddate, count(*)::int counttotal from chroniques_brutes
          where codepiezometre = $id group by typeid order by typeid"""
      .as((get[Int]("typeid") ~ get[Option[DateTime]]("startdate") ~ get[Option[DateTime]]("enddate") ~ get[Int]("counttotal"))
        .map { case t ~ start ~ end ~ count => DataTypeStatistics(t, start, end, count) }.*)
  }

  /** Back to the raw state: corrections dropped, status 1 (raw), no qualification. */
  override def resetPiezometerTypedMeasures(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int, user: String,
                                            selectFilters: ValidationSelectFilter, codepoint: Int): Int = database.withConnection { implicit c =>
    val (w, params) = selected(id, startDate, endDate, dataType, selectFilters, codepoint)
    SQL(s"""update chroniques_brutes set valeurmesurecorrigee = null, valeurngfcorrigee = null, statutmesure = 1,
            qualificationmesure = null, datemaj = now(), loginmaj = {user} where $w""").on(params :+ NamedParameter("user", user): _*)
      .executeUpdate()
  }

  /** The window "the last nbOccurence occurences before now", occurence being an interval unit (day, week, month, year). */
  private def since(column: String) = s"$column >= now() - {nbOccurence} * ('1 ' || {occurence})::interval"

  /** Piezometric level (type -1) of the station in the window, corrected value first. */
  override def getPiezoLinkedMeasures(id: Int, occurence: String, nbOccurence: Int): Seq[PiezometryMeasures] = database.withConnection { implicit c =>
    SQL(s"""select codepiezometre, datemesure, coalesce(valeurmesurecorrigee, valeurmesure) valeur from chroniques_brutes
            where codepiezometre = {id} and typeid = -1 and ${since("datemesure")} order by datemesure""")
      .on("id" -> id, "nbOccurence" -> nbOccurence, "occurence" -> occurence)
      .as((get[Int]("codepiezometre") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur")).map { case i ~ d ~ v => PiezometryMeasures(i, d, v) }.*)
  }

  /** Withdrawals of each station, read from its piezometre_prelevement_<code> table (a station without one has none). */
  private def withdrawals(ids: Seq[Int], window: Option[(String, Int)]): Seq[PiezometryPrel] = database.withConnection { implicit c =>
    ids.flatMap { id =>
      SQL"select codebss from piezometres where codepiezometre = $id".as(get[String]("codebss").singleOpt)
        .map(code => "\"" + ("piezometre_prelevement_" + code).map(ch => if (ch >= 'A' && ch <= 'Z') (ch + 32).toChar else ch)
          .replace("\"", "\"\"") + "\"")
        .filter(table => SQL"select to_regclass($table) is not null ok".as(get[Boolean]("ok").single)).toSeq
        .flatMap(table => SQL(s"select dateprelevement, valeur from $table where ${window.fold("true")(_ => since("dateprelevement"))} order by dateprelevement")
          .on(window.toSeq.flatMap { case (o, n) => Seq[NamedParameter]("occurence" -> o, "nbOccurence" -> n) }: _*)
          .as((get[DateTime]("dateprelevement") ~ get[Option[Double]]("valeur")).map { case d ~ v => PiezometryPrel(id, d, v) }.*))
    }
  }

  override def getPiezoLinkedPrel(ids: Seq[Int], occurence: String, nbOccurence: Int): Seq[PiezometryPrel] =
    withdrawals(ids, Some(occurence -> nbOccurence))

  /** Total withdrawal of the stations per day, in date order. */
  override def getProdPrel(ids: Seq[Int]): Seq[(DateTime, Double)] =
    withdrawals(ids, None).groupBy(_.date.withTimeAtStartOfDay).map { case (d, p) => d -> p.flatMap(_.value).sum }.toSeq.sortBy(_._1.getMillis)
}
