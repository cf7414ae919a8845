/*
 * Answers a JSON request naming station ids with a JSON array describing each piezometer the
 * caller may see. The message is validated first, and a malformed one yields a 400 JSON error
 * string. The allowed piezometers, all piezometry thresholds, the no-data delay and each
 * piezometer's latest situation per data type are loaded once. Each piezometer is then turned into
 * a result with coloured data lines and names from its linked installation and production unit.
 * Results typed "captage" are dropped for callers with no allowed production units.
 */
package prideVia

import javax.inject.Inject

import dao.itf.ObservatoryDao
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.itf.{DataTypeDao, StationThresholdDao}
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{CommonReadUtil, MathUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.functional.syntax._

class PrideViaController @Inject()(implicit database: Database, logUtil: LogUtil,
                                            stationThresholdDao: StationThresholdDao,
                                            stationLinkDao: StationLinkDao,
                                            installationDao: InstallationDao,
                                            userDao: UserDao,
                                            sieauParametersDao: SieauParametersDao,
                                            observatoryDao: ObservatoryDao,
                                            dataTypeDao: DataTypeDao,
                                            productionUnitDao: ProductionUnitDao) {

  /**
   * All three fields are required, so a message missing any of them fails validation.
   */
  val idsUserRead: Reads[(Seq[Int], String, String)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]
    ).tupled

  def prideVia(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idsUserRead).fold(
      error => ErrorUtil.jsonError("Error while reading stations ids : " + error.toString, 400),
      read => {
        // The user and module inside the message are discarded; permission checks use the method
        // arguments instead.
        val (ids, _, _) = read
        val piezoType = StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY)
        // We do not get DataTypes 0, 1, 2 and 3
        val types = dataTypeDao.getPiezoDataTypes.filter(t => t.id < 0 || t.id >= 4)

        val piezos = observatoryDao.getObservatoryPiezos(CommonReadUtil.getAllowedPiezoIds(user, ids, module))
        val thresholds = stationThresholdDao.getAllStationThresholds("piezometry")
        // Falls back to 35 days when the parameter is not set.
        val noDataTimeLimit = sieauParametersDao.getInt("delaiAbsenceDonnees", "OBSERVATOIRE").getOrElse[Int](35)

        // Grouping by piezometer id lets each piezometer below look up only its own situations.
        val situations = observatoryDao.getObservatorySituation(piezos, new DateTime(), noDataTimeLimit, thresholds,
            types.map(t => t.id.toInt)).groupBy(_.piezometerId)

        val results: Seq[PrideViaResult] = piezos.map(p => {
          val links = stationLinkDao.get(p.code, piezoType)
          // A piezometer with no situation gets an empty data list, and sorting by type id keeps
          // its lines in data-type order.
          val data = situations.getOrElse(p.id, List())
            .sortBy(_.typeid)
            .flatMap(observatory => {
              // Situations that have never had a measure produce no line.
              observatory.lastMeasureDate match {
                case None => None
                case Some(date) =>
                  val startDate = observatory.startDate.map(_.toString("MM/YYYY")).getOrElse("")
                  val endDate = observatory.lastMeasureDate.map(_.toString("dd/MM/YYYY")).getOrElse("")
                  // A situation whose type is not in the filtered list throws, which aborts the
                  // whole request.
                  val dtObj = types.find(_.id.toInt == observatory.typeid)
                    .getOrElse(throw new Exception("Unknown datatype : " + observatory.typeid))
                  val dtName = dtObj.name.getOrElse("")
                  val dtUnit = dtObj.unit.getOrElse("")

                  // With the default 35-day limit, a last measure 40 days old falls before the
                  // cutoff and is shown gray.
                  if (date.getMillis < new DateTime().minusDays(noDataTimeLimit).getMillis) {
                    Some(PrideViaData( dtName + " : " + startDate + " - " + endDate +
                      " (" + observatory.value.map(MathUtil.roundAt2).getOrElse("null") + " " + dtUnit + ")", "gray"))
                  } else if (observatory.threshold.isEmpty) {
                    Some(PrideViaData( dtName + " : " + startDate + " - " + endDate +
                      " (" + observatory.value.map(MathUtil.roundAt2).getOrElse("null") + " " + dtUnit + ")", "white"))
                  } else {
                    // When a threshold is crossed, the line shows only the end date, the unrounded
                    // value and the threshold, coloured by the situation or gray.
                    Some(PrideViaData(dtName + " : " + endDate +
                      " (" + observatory.value.getOrElse("null") + " " + dtUnit + " " + observatory.threshold.get + ")",
                      observatory.thresholdColor.getOrElse("gray")))
                  }
              }
            })

          // Codes starting with "BSS" stay as they are; otherwise code "X12" with designation "A"
          // becomes "X12/A".
          val codeWithDesignation = if(p.code.startsWith("BSS")) p.code else
            p.code + p.designation.map("/"+_).getOrElse("")

          // Keeps the first linked installation only if its type contains 0; its name stands in
          // for a blank piezometer name.
          val captage = links.find(_.stationLinkedType.toInt == StationTypeUtil
            .StationTypeCode(StationTypeUtil.INSTALLATION)).flatMap(i => installationDao.get(i.stationLinkedId))
            .filter(i => i.installationType.contains(0))

          PrideViaResult(p.id, codeWithDesignation,
            p.name.filter(_.trim.nonEmpty).orElse(captage.flatMap(_.name)), p.city, p.aquiferId,
            p.aquifer, p.nature, p.fieldMode,
            links.find(_.stationLinkedType.toInt == StationTypeUtil
              .StationTypeCode(StationTypeUtil.PRODUCTION)).flatMap(_.stationLinkedName),
            (if(captage.isDefined) "captage" else "piezometry"), p.x, p.y, p.projection, data)
        })

        // Callers without allowed production units do not see captage results.
        val filteredResults = if(CommonReadUtil.getAllowedProductionUnitIds(user, module).isEmpty) {
          results.filter(_.typeName != "captage")
        } else {
          results
        }

        Json.toJson[Seq[PrideViaResult]](filteredResults).toString
      })
  }
}
