/*
 * Reads piezometer sample measures and raw chronicle measures through Anorm, borrowing a
 * connection from the Play `Database` for each call. Sample measures come from a separate table
 * per piezometer, named from its BSS code and optionally bounded by date. Latest raw measures and
 * the several-measures-per-day check both query `chroniques_brutes`.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._

import dao.itf.SampleMeasureDao
import domain.SampleMeasure
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil.inList
import org.joda.time.DateTime
import play.api.db.Database

class AnormSampleMeasureDao @Inject()(implicit logUtil: LogUtil,
                                      database: Database) extends SampleMeasureDao {

  private def sampleTable(bssCode: String): String = {
    // Only ASCII capitals are lowered (by adding 32), so "BSS01" becomes
    // piezometre_prelevement_bss01. The name is then double-quoted with embedded quotes doubled,
    // making it a quoted identifier.
    val name = ("piezometre_prelevement_" + bssCode).map(ch => if (ch >= 'A' && ch <= 'Z') (ch + 32).toChar else ch)
    "\"" + name.replace("\"", "\"\"") + "\""
  }

  /**
    * @return all sample measures
    */
  override def getAllSampleMeasure(bssCode: String, startDate: Option[DateTime] = None,
                                   endDate: Option[DateTime] = None) : Seq[SampleMeasure] = {
    database.withConnection{ implicit c =>
      try {
        val table = sampleTable(bssCode)
        (startDate, endDate) match {
          // `#$table` splices raw text because a table name cannot be a bind parameter, while the
          // dates are bound through `toDate`. Both bounds are inclusive.
          case (Some(start), Some(end)) => SQL"SELECT * FROM #$table WHERE dateprelevement >= ${start.toDate} and dateprelevement <= ${end.toDate}"
            .as(SampleMeasure.parser.*)
          case (Some(start), None) => SQL"SELECT * FROM #$table WHERE dateprelevement >= ${start.toDate}"
            .as(SampleMeasure.parser.*)
          case (None, Some(end)) => SQL"SELECT * FROM #$table WHERE dateprelevement <= ${end.toDate}"
            .as(SampleMeasure.parser.*)
          // With no bounds, the whole table is returned.
          case (None, None) => SQL"SELECT * FROM #$table"
            .as(SampleMeasure.parser.*)
        }
      } catch {
        // A missing per-piezometer table (SQL state 42P01) is logged and returns an empty result;
        // any other failure propagates.
        case e: java.sql.SQLException if e.getSQLState == "42P01" => logUtil.error(s"Sample measure for piezometer with code $bssCode not found"); Seq()
      }
    }
  }

  override def getLastMeasures(ids: Seq[Int]): Seq[PiezometerChronicRawMeasure] = {
    database.withConnection{ implicit c =>
      // An empty id list returns an empty result without querying, which avoids producing an empty
      // `IN ()` clause.
      if (ids.nonEmpty) {
        // This is a regex literal, quotes included, spliced raw with `#$`. It keeps threshold
        // types that are a single digit with an optional minus sign.
        val filter = "'^-?[0-9]$'"
        val s = inList(ids)
        // The union adds type '-1' for every piezometer, so it is considered alongside its numeric
        // threshold types. Rows are matched on the maximum `datemesure` per piezometer and type,
        // so equal timestamps yield several rows. The ids from `inList` are spliced raw and only
        // restrict the outer join.
        SQL"""SELECT ch.codepiezometre, ch.typeid, ch.datemesure, ch.valeurmesure, ch.valeurngf, ch.cotechronique, coalesce(ch.valeurmesurecorrigee, ch.valeurmesure) valeur,
                   coalesce(ch.valeurngfcorrigee, ch.valeurngf) ngf, ch.modemesure, ch.statutmesure, ch.qualificationmesure, ch.naturemesure, ch.pointinitial,
                    ch.referencealtimetrique, ch.repere, ch.coderesponsablevalidation, ch.codegestionnaire, ch.codeproducteur, ch.jobexecutionid, ch.datecreation,
                    ch.datemaj, ch.loginmaj, ch.codepoint
                    FROM chroniques_brutes ch
                 JOIN 	(
		                   SELECT type_seuil.codepiezometre, ch.typeid, MAX(datemesure) AS max_datemesure
			                   FROM chroniques_brutes ch join
			                   		(select distinct s.type, s.codepiezometre from
                                            (
                                            select distinct type, codepiezometre from piezometres_seuils s join piezometres p
                                            on (p.codebss  = s.codebss and type ~ #$filter and length(type)>0)
                                            union
                                            select  '-1', codepiezometre from piezometres p
                                            ) s
			                   		) type_seuil
			                   on (ch.typeid = cast(type_seuil.type as INT4) and type_seuil.codepiezometre = ch.codepiezometre)
		                   GROUP BY  type_seuil.codepiezometre, typeid
                 		) last_measure
                 ON ch.typeid = last_measure.typeid
                 AND ch.datemesure = last_measure.max_datemesure
                 AND ch.codepiezometre = last_measure.codepiezometre
                 AND ch.codepiezometre IN   (#$s)
                 """
          .as(PiezometerChronicRawMeasure.parser.*)
      } else { Seq()}
    }
  }

  /**
   * Returns true when some calendar day (DATE_TRUNC 'day') holds more than one measure for the
   * station and type. When no group exceeds one, `singleOpt` gives None, which becomes false.
   */
  override def hasSeveralDataPerDay(stationId : Int, typeId : Int) : Boolean = {
    database.withConnection { implicit c =>
      SQL"""
            select
                case when nbmesures is not null then true else false end as hasseveraldataperday
            from (
                    select count(*) as nbmesures
                    from chroniques_brutes
                    where codepiezometre = $stationId
                    and typeid = $typeId
                    group by DATE_TRUNC('day', datemesure)
                ) as nb
            where nbmesures > 1
            limit 1;
        """.as(scalar[Boolean].singleOpt).getOrElse(false)
    }
  }
}
