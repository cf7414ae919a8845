/*
 * Answers the piezometer situation requests. Each public method validates its message, keeps only
 * the ids the user may see through CommonReadUtil.getAllowedPiezoIds, and returns JSON text or a
 * 400 error listing the validation errors. The two situation requests share situations: for each
 * piezometer it reads chroniques_brutes for the last measure, the window before it and
 * whole-chronicle counts, then picks a threshold. The days request splits a window into days and
 * warns on gaps.
 */
package situation

import javax.inject.Inject

import anorm.SqlParser.{get, scalar}
import anorm._
import dao.itf.SampleMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{CommonReadUtil, ThresholdUtil}
import org.joda.time.{DateTime, Days}
import play.api.db.Database
import play.api.libs.json.{JsError, JsPath, JsValue, Json, JsonValidationError, Reads}
import situation.PiezometerSituation.{situationDaysRead, situationRead, situationTypeRead}

class SituationController @Inject()(implicit database: Database, sampleMeasureDao: SampleMeasureDao, userDao: UserDao,
                                    stationThresholdDao: StationThresholdDao, logUtil: LogUtil) {

  val longIdsRead: Reads[Seq[Long]] = (JsPath \ "ids").read[Seq[Long]]

  private def error(e: scala.collection.Seq[(JsPath, scala.collection.Seq[JsonValidationError])]) =
    ErrorUtil.jsonError("Error validate Json to get the situation :\n" + JsError.toJson(e).toString(), 400)

  // Raw measures of a piezometer and type, read as in SampleMeasureDao.getLastMeasures
  private def measures(where: String, params: NamedParameter*): Seq[PiezometerChronicRawMeasure] = database.withConnection { implicit c =>
    // Corrected columns take precedence over raw ones, for both the value and the NGF. The where
    // text is spliced in as is, so its values have to be passed as named parameters.
    SQL(s"""select *, coalesce(valeurmesurecorrigee, valeurmesure) valeur, coalesce(valeurngfcorrigee, valeurngf) ngf
            from chroniques_brutes where codepiezometre = {id} and typeid = {type} and $where""").on(params: _*)
      .as(PiezometerChronicRawMeasure.parser.*)
  }

  private def between(id: Int, dataType: Int, start: DateTime, end: DateTime) = measures(
    "datemesure >= {start} and datemesure < {end} order by datemesure", "id" -> id, "type" -> dataType, "start" -> start.toDate, "end" -> end.toDate)

  private def lastBefore(id: Int, dataType: Int, end: DateTime) = measures(
    "datemesure <= {end} order by datemesure desc limit 1", "id" -> id, "type" -> dataType, "end" -> end.toDate).headOption

  // Situation over the nbDays days before date; a piezometer without any measure up to date has none
  private def situations(date: Long, nbDays: Int, ids: Seq[Int], dataType: Int, module: String, user: String): Seq[PiezometerSituation] = {
    val end = new DateTime(date)
    CommonReadUtil.getAllowedPiezoIds(user, ids, module).flatMap { id =>
      lastBefore(id, dataType, end).map { last =>
        // Adding one millisecond keeps a measure stamped exactly at date inside the half-open
        // window that between builds.
        val window = between(id, dataType, end.minusDays(nbDays), end.plusMillis(1))
        // The first date and the count cover the whole chronicle of this type, not just the
        // window; the BSS code may be absent.
        val ((startDate, allCount), code) = database.withConnection { implicit c =>
          (SQL"select min(datemesure), count(*) from chroniques_brutes where codepiezometre = $id and typeid = $dataType"
            .as((get[Option[DateTime]](1) ~ get[Int](2)).map { case s ~ n => (s, n) }.single),
            SQL"select codebss from piezometres where codepiezometre = $id".as(scalar[String].singleOpt))
        }
        // A threshold with a missing or empty type counts as -1. So the untyped request (dataType
        // -1) keeps exactly those thresholds, while type 5 keeps the thresholds typed 5.
        val thresholds = code.toSeq.flatMap(c => stationThresholdDao.get(c.toUpperCase, "piezometry"))
          .filter(_.dataType.filter(_.nonEmpty).getOrElse("-1") == dataType.toString)
        val (threshold, _) = ThresholdUtil.getThresholdName(thresholds, last.NGF.orElse(last.value))
        val values = window.flatMap(_.value)
        // Colour of the first threshold named like the chosen one; None when no threshold was
        // chosen.
        new PiezometerSituation(PiezometerSituationMeasures(id, startDate, values.minOption, values.maxOption, last.value, window.size, allCount),
          last.date.withTimeAtStartOfDay, last.date, threshold, thresholds.find(t => threshold.isDefined && t.name == threshold).flatMap(_.color),
          window.map(_.date))
      }
    }
  }

  def getSituationLastMeasures(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(CommonReadUtil.idsRead).fold(error,
      ids => Json.toJson(sampleMeasureDao.getLastMeasures(CommonReadUtil.getAllowedPiezoIds(user, ids, module))).toString)

  def getPiezometerTypeSituations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(situationTypeRead).fold(error, {
      case (date, nbDays, _, ids, dataType, _) => Json.toJson(situations(date, nbDays, ids, dataType, module, user)).toString
    })

  def getPiezometersSituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(situationRead).fold(error, {
      case (date, nbDays, _, ids, _) => Json.toJson(situations(date, nbDays, ids, -1, module, user)).toString
    })

  /** One SituationDay per day up to date's day; a day without data is warned once its gap reaches nbDaysUndetected or nbDaysAlert. */
  def getPiezometerDaysSituations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(situationDaysRead).fold(error, {
      case (date, nbDays, _, ids, dataType, nbDaysUndetected, nbDaysAlert) =>
        // For a date on day D and nbDays 3, first is D-2 at midnight and the days are D-2, D-1 and
        // D; nbDays of 0 or less gives no days.
        val first = new DateTime(date).withTimeAtStartOfDay.minusDays(nbDays - 1)
        Json.toJson(CommonReadUtil.getAllowedPiezoIds(user, ids, module).map { id =>
          // The last earlier measure is put in front, so a gap at the start of the period is
          // counted from it.
          val window = lastBefore(id, dataType, first.minusMillis(1)).toSeq ++ between(id, dataType, first, first.plusDays(nbDays))
          val days = (0 until nbDays).map(first.plusDays)
          id.toString -> days.map { day =>
            val dayMeasures = window.filter(m => !m.date.isBefore(day) && m.date.isBefore(day.plusDays(1)))
            // Counts whole days from the latest measure up to this day. A measure on D-3 gives 3
            // on D, a measure on D gives 0, and no measure gives Int.MaxValue, which reaches both
            // levels.
            val gap = window.filter(_.date.isBefore(day.plusDays(1))).lastOption
              .map(m => Days.daysBetween(m.date.withTimeAtStartOfDay, day).getDays).getOrElse(Int.MaxValue)
            // The highest level reached wins. With 2 and 5, a gap of 3 gives undetected, orange, 1
            // and a gap of 6 gives alert, red, 2; when the counts are equal, alert is kept because
            // sortBy is stable.
            val warning = Seq((nbDaysUndetected, 1, "undetected", "orange"), (nbDaysAlert, 2, "alert", "red"))
              .filter(_._1 <= gap).sortBy(_._1).lastOption
            SituationDay(day, warning.map(_._3), None, warning.map(_._4), warning.map(_._2), Some(dayMeasures),
              Some(dayMeasures.exists(_.initialPoint.contains(1))))
          }
        }.toMap).toString
    })
}
