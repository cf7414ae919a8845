/*
 * Reads piezometer stations and builds each station's measurement situation up to an end date.
 * getObservatoryPiezos loads descriptive fields and a reference level for the given ids.
 * getObservatorySituation runs two queries per station on one connection. The first gives the
 * first and last measure dates per data type. The second gives the latest value per type. It pairs
 * the two results by type and checks the value against the station's thresholds to get a threshold
 * name and colour.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.ObservatoryDao
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.ThresholdUtil
import prideVia.{PrideViaStation, PiezoSituationHistoSql, PiezoSituationLastSql, PiezoSituationObservatory}
import org.joda.time.DateTime
import play.api.db.Database

class AnormObservatoryDao @Inject()(implicit logUtil: LogUtil, database: Database) extends ObservatoryDao {
  override def getObservatoryPiezos(ids: Seq[Int]): Seq[PrideViaStation] = {
    database.withConnection{ implicit c =>
      // An empty id list skips the query and returns an empty Seq.
      if(ids.nonEmpty)
        SQL"""
        select
            p.codepiezometre,
            p.codebss,
            p.designation,
            p.nom,
            gettownnamesimple(p.codecommune) commune,
            a.codeaquifere,
            a.libelle,
             getsandrelabel('PIEZOMETRES.CODENATURE', p.codenature),
            getsandrelabel('PIEZOMETRES.MODEGISEMENT', p.modegisement),
            p.x,
            p.y,
            p.typeprojection,
            cotes.landmarkRef
        from piezometres p
        left join lien_piezo_aquifere lpa on p.codepiezometre = lpa.codepiezometre
        left join aquiferes a on lpa.codeaquifere = a.codeaquifere
        left join (
            select alt.codepiezometre, (r.hauteur + alt.altitude) landmarkRef from systemes_altimetriques alt, reperes r
            where r.codepiezometre = alt.codepiezometre and r.datesystemealti = alt.datedebut
              and (alt.codepiezometre, alt.datedebut) in
                  (select codepiezometre, max(datesystemealti) from reperes where codepiezometre in ($ids) group by codepiezometre)
              and (r.codepiezometre, r.datedebut) in (select codepiezometre, max(datedebut) from reperes WHERE codepiezometre in ($ids) group by codepiezometre)
              and alt.codepiezometre in ($ids)
        ) cotes on cotes.codepiezometre = p.codepiezometre
        where p.codepiezometre in ($ids)
         """.as(PrideViaStation.parser.*)
      else
        Seq()
    }
  }

  /**
   * Says whether a threshold with data type dt applies to the piezometric series (typeId -1). This
   * holds when it has no data type or the type is "-1". So None and Some("-1") match, and
   * Some("4") does not.
   */
  def isPiezoDt(dt: Option[String]) = {
    dt.isEmpty || dt.contains("-1")
  }

  override def getObservatorySituation(piezometers: Seq[PrideViaStation], endDate: DateTime, nbDays: Int,
                                       thresholds: Seq[StationThreshold],
                                       dataTypes: Seq[Int]): Seq[PiezoSituationObservatory] = {
    database.withConnection { implicit c =>
      if(piezometers.nonEmpty) {
        val ids = piezometers.map(p => p.id)
        val date = endDate.toDate
        // Per station: the earliest and latest measure date for each requested data type, counting
        // only measures on or before the end date. The rows are grouped by station id.
        val situationsHisto = ids
          .flatMap({ id =>
            SQL"""
                     SELECT
                            a.codepiezometre piezometerId,
                            a.typeid,
                            min(a.datemesure) startDate,
                            max(a.datemesure) lastMeasureDate
                     FROM
                       chroniques_brutes a
                     WHERE a.typeid IN ($dataTypes)
                     AND a.datemesure <= $date
                     AND a.codepiezometre = $id
                     GROUP BY a.codepiezometre, a.typeid
                    """
              .as(PiezoSituationHistoSql.parser.*)
          })
          .groupBy(p => p.piezometerId)

        // Per station and type, the value at the latest date on or before the end date. Corrected
        // values are used when they are present, raw values otherwise. The rows are grouped by
        // station id like situationsHisto.
        val situationsLast = ids
          .flatMap({ id =>
            SQL"""
                     SELECT
                        cr.codepiezometre                                  piezometerId,
                        cr.typeid                                          typeid,
                        coalesce(cr.valeurmesurecorrigee, cr.valeurmesure) valeur,
                        coalesce(cr.valeurngfcorrigee, cr.valeurngf)       ngf
                    FROM
                        chroniques_brutes cr

                    WHERE cr.typeid IN ($dataTypes)
                      AND (cr.codepiezometre, cr.typeid, cr.datemesure) IN
                          (
                              SELECT b.codepiezometre, b.typeid, max(b.datemesure)
                              FROM chroniques_brutes b
                              WHERE b.typeid IN ($dataTypes)
                                AND b.datemesure <= $date
                      AND b.codepiezometre = $id
                              GROUP BY (b.codepiezometre, b.typeid)
                          )
                    """
              .as(PiezoSituationLastSql.parser.*)
          })
          .groupBy(p => p.piezometerId)

        piezometers.flatMap(piezo => {
          val histo = situationsHisto.getOrElse(piezo.id, Seq())
          val last = situationsLast.getOrElse(piezo.id, Seq())
          // Each history row is paired with the last-value row of the same type. A history row
          // with no such match yields nothing, because the Option from find is flattened away.
          histo.flatMap(h => {
            last
              .find(sLast => sLast.typeid == h.typeId)
              .map(sLast => {
                // Keeps thresholds whose code equals the station code, ignoring case, and whose
                // data type fits the row's type. The NGF level is compared when it is defined,
                // else the measured value. For example, a row with typeId 4 uses only thresholds
                // with dataType Some("4").
                val (threshold, color) = ThresholdUtil.getThresholdName(
                  thresholds
                    .filter(t => t.code.getOrElse("").toLowerCase == piezo.code.toLowerCase
                      && ((h.typeId == -1 && isPiezoDt(t.dataType)) || t.dataType.contains(h.typeId.toString))),
                  if (sLast.ngf.isDefined) sLast.ngf else sLast.value
                )
                new PiezoSituationObservatory(h, sLast, threshold, color, piezo.cote)
              })
          })
        })
      } else
        Seq()
    }
  }
}
