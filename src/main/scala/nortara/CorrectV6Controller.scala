/*
 * Runs a set of maintenance operations that find and repair piezometer measure chronicles whose
 * depths or NGF levels disagree with the station's landmark heights. dispatcher reads a
 * CorrectV6Params message and sends it to one operation by its mode. Each operation reads
 * measures, landmarks and altimetry systems through the DAOs on one shared connection, and either
 * reports the stations found or rewrites rows of chroniques_brutes. Progress is kept in
 * piezometres_superpositions_parametres: PB_V6 rows mark stations already checked and
 * CH_REPERES_CORRIGE rows mark stations already corrected, so later calls skip them until
 * reinitChecked or updateAdesJournalisation removes the rows. Every operation returns its result
 * as a JSON string.
 */
package nortara

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.export.qesout.QuesoutJournalDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.utils.{DateUtil, MathUtil, PiezometryUtils, StationTypeUtil, StringUtil}
import org.joda.time.DateTime

/**
 * The DAOs, database and logger are injected as implicits, so the DAO calls and ErrorUtil below
 * pick them up without passing them explicitly.
 */
class CorrectV6Controller @Inject()(implicit piezometerDaeau: PiezometerDaeau, piezometerMeasureDao: PiezometerMeasureDao, database: Database,
									stationLandmarkDao: StationLandmarkDao, stationAltimetrySystemDao: StationAltimetrySystemDao,
									quesoutJournalDao: QuesoutJournalDao, logUtil: LogUtil) {



	/**
	 * Returns the JSON string of the chosen operation, or a 400 JSON error when the message cannot
	 * be read as CorrectV6Params; a mode with no case here raises a MatchError.
	 */
	def dispatcher(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {

		message.validate[CorrectV6Params].fold(
			valid = { input: CorrectV6Params => input.mode match {
				case "UPDATE_ADES_JOURNALISATION" => updateAdesJournalisation(input)
				case "SHOW_PB_V6" => showPbV6(input)
				case "CORRECT_CH_REPERE" => correctChRepere(input)
				case "CORRECT_PB_V6" => correctPbV6(input)
				case "IDENT_PB_V6" => identPbV6(input)
				case "IDENT_CH_REPERE" => identChReperes(input)
				case "CH_REPERE_CORRECTED" => getChReperesCorrected(input)
				case "REINIT_CHECK_V6" => reinitChecked(input)
				case "GET_V6_PROF" => getV6Prof(input)
			}},
			invalid = { error => ErrorUtil.jsonError(
				"Error while reading stations ids : " + error.toString(), 400)(logUtil)}
		)
	}

	def identChReperes(params: CorrectV6Params): String = {
		// Both code lists are merged so that the legacy, non-BSS code of a station can be found
		// further down.
		val allPiezoCodes = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes

		database.withConnection{ implicit c =>
			// The #$ interpolation pastes these quoted patterns into the SQL as written, so the
			// query lists tables starting with pz_ that end in neither _data nor _brute.
			val (like1, like2, like3) = ("'pz_%'", "'%_data'", "'%_brute'")
			val oldTables = SQL"select table_name from information_schema.tables where table_name like #$like1 and table_name not like #$like2 and table_name not like #$like3".as(scalar[String] *)
			val filtered = getFilteredIds(params)

			// Only stations with at least one typeid -1 measure are kept, and their measures are
			// sorted by date because the gap walk and the first-measure checks rely on that order.
			val results = filtered.flatMap(id => {
				val measures = piezometerMeasureDao.getPiezometerMeasuresFromTypeWC(id, -1).sortBy(_.date.getMillis)
				if(measures.nonEmpty)
					Some(id, measures)
				else
					None
			}).flatMap{case(id, measures) =>
				val landmarks = stationLandmarkDao.getLandmarksWC(StationTypeUtil.PIEZOMETRY, id)
				val altis = stationAltimetrySystemDao.getAltimetrySystemsWC(StationTypeUtil.PIEZOMETRY, id)

				// Each landmark that resolves to an altimetry system becomes [start date in
				// millis, height + altitude], sorted by date; height 1.2 on altitude 100.5 gives
				// [start, 101.7], and a landmark with no start date throws.
				val cotes = landmarks.
					flatMap(l => PiezometryUtils.getLandmarkSysAlti(l, altis).map((l, _))).
					map{case(l, alt) =>  Seq(l.startDate.getOrElse(throw new Exception("Repère avec une date de début vide !")).getMillis.toDouble, l.height.getOrElse(0d) + alt.altitude.getOrElse(0d))}.
					sortBy(_.head)

				// The first landmark is dropped because a gap only exists at a change of landmark,
				// and the first measure is the starting "previous" point of the walk.
				val (gaps, probas) = calculateLandmarksGaps(cotes.tail, measures.tail, measures.head, (Nil, Nil))

				val lastCote = cotes.last.last
				val lastCoteDate = cotes.last.head.toLong

				// Each measure yields a raw point and a corrected point; before the latest
				// landmark date the corrected NGF is lastCote minus the depth (101.7 - 3.2 =
				// 98.5), after it the measure is kept, and transpose splits the pairs into the two
				// series.
				val Seq(simpleMeasures, corrected) = measures.map(m => {
					val corr = if(m.date.getMillis < lastCoteDate)
						m.copy(initialNGF = Some(lastCote - m.initialValue.get))
					else
						m
					List(Seq(m.date.getMillis.toDouble, m.initialNGF.get), Seq(corr.date.getMillis.toDouble, corr.initialNGF.get))
				}).transpose

				// The first non-BSS code of the station is cut at its first '/', so "A/B" gives
				// "A", which names the legacy table pz_A.
				val oldCode = allPiezoCodes.filter(_.id == id).find(!_.code.startsWith("BSS")).map(_.code.split('/').head)
				// The table name is compared case-insensitively with "pz_" plus the legacy code.
				val v6Table = oldCode.flatMap(old => oldTables.find(t => ("pz_" + old).toUpperCase == t.toUpperCase))
				// Both depths of the first measure are taken against the latest landmark cote,
				// with and without the NGF correction.
				val correctedFirstProf = MathUtil.roundAt2(lastCote - corrected.head(1))
				val notCorrectedFirst = MathUtil.roundAt2(lastCote - simpleMeasures.head(1))

				val firstDate = new DateTime(corrected.head.head.toLong).toString("YYYY-MM-dd")
				// The legacy value is read on the first measure's date only; singleOpt gives None
				// when no row matches.
				val v6FirstProf = v6Table.flatMap(table => SQL"select valeur from #$table where datecreation = '#$firstDate'".as(scalar[Double] singleOpt)).map(MathUtil.roundAt2)

				// A station whose legacy depth already matches the uncorrected depth is left out
				// of the result.
				if(v6FirstProf.isDefined && isReallyEquals(v6FirstProf.get, notCorrectedFirst))
					None
				else
					// The output adds the last gap and its probability, the jump between the last
					// two landmark cotes (penultimate minus last) and the shift applied to the
					// first measure.
					Some(ChReperePbOutput(id, simpleMeasures, corrected, cotes.tail.map(_.head), gaps.lastOption, probas.lastOption,
						cotes.takeRight(2).head(1) - cotes.last(1),
						corrected.head(1) - simpleMeasures.head(1),
						lastCote, v6FirstProf, correctedFirstProf, notCorrectedFirst, landmarks, altis))
			}

			Json.toJson(results).toString
		}
	}

	def getV6Prof(params: CorrectV6Params): String = {
		val allPiezoCodes = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes

		database.withConnection { implicit c =>
			val (like1, like2, like3) = ("'pz_%'", "'%_data'", "'%_brute'")
			val oldTables = SQL"select table_name from information_schema.tables where table_name like #$like1 and table_name not like #$like2 and table_name not like #$like3".as(scalar[String] *)
			// Only the first station id is looked up; with no matching legacy table the answer is
			// an empty JSON array.
			val oldCode = allPiezoCodes.filter(_.id == params.stationIds.head).find(!_.code.startsWith("BSS")).map(_.code.split('/').head)
            val v6Table = oldCode.flatMap(old => oldTables.find(t => ("pz_" + old).toUpperCase == t.toUpperCase))

			v6Table match {
				case None => "[]"
				case Some(table) =>
					val measureParser = get[DateTime](1) ~ get[DateTime](2) ~ get[Double](3)
					val res = SQL"select datecreation, heure, valeur from #$table".as(measureParser *).map{case a~b~c =>
						// The date comes from datecreation and the time of day from heure; they
						// are merged into one timestamp in millis paired with the value.
						Seq(a.withHourOfDay(b.hourOfDay().get()).withMinuteOfHour(b.minuteOfHour().get()).withSecondOfMinute(b.secondOfMinute().get()).getMillis.toDouble, c)
					}
					Json.toJson(res).toString()
			}
		}
	}

	// Piezometers with at least two landmarks and a landmark change event not yet corrected
	def getFilteredIds(params: CorrectV6Params)(implicit c: Connection) : Seq[Int] = {
		// With the left join a piezometer without landmarks still counts one row, so count(*) >= 2
		// keeps only those with at least two landmarks.
		val auMoins2Reperes =
			SQL"""select p.codepiezometre from piezometres p
             left join reperes r on r.codepiezometre = p.codepiezometre
             group by p.codepiezometre
             having count(*) >= 2""".as(scalar[Int] *)

		val like1 = "%Changement de repère%"
		val like2 = "%La première mesure impactée%"
		val like3 = "%Recalcul des NGF%"
		val like4 = "%(corrigé)%"
		// Events mentioning both landmark-change phrases, or the NGF recalculation phrase, are
		// kept unless already tagged "(corrigé)", the tag correctChRepere appends.
		val eventChReperes = SQL"select distinct codepiezometre from evenements where ((commentaires like '#$like1' and commentaires like '#$like2') or commentaires like '#$like3') and commentaires not like '#$like4'".as(scalar[Int] *)

		(if(params.stationIds.nonEmpty)
			params.stationIds.intersect(auMoins2Reperes)
		else
			auMoins2Reperes
		).intersect(eventChReperes)
	}

	/**
	 * Picks stations with at least two landmarks that have no PB_V6 row yet, limited to
	 * maxIdsToCheck or 500 by default.
	 */
	def getFilteredIds2(params: CorrectV6Params)(implicit c: Connection) : Seq[Int] = {
		val auMoins2Reperes =
			SQL"""select p.codepiezometre from piezometres p
             left join reperes r on r.codepiezometre = p.codepiezometre
             group by p.codepiezometre
             having count(*) >= 2""".as(scalar[Int] *)

		val alreadyChecked = SQL"select typeliste from piezometres_superpositions_parametres where codeliste = 'PB_V6' and valeur = '1'".as(scalar[Long] *).map(_.toInt)

		(if(params.stationIds.nonEmpty)
			params.stationIds.intersect(auMoins2Reperes)
		else
			auMoins2Reperes
		).filter(!alreadyChecked.contains(_))
			.take(params.maxIdsToCheck.getOrElse(500))
	}



	/**
	 * Walks the landmark dates and the date-sorted measures together. The gap for a landmark is
	 * taken between the last measure before its date and the first measure at or after it; a landmark
	 * with no measure left before it (older than the measures, or after another landmark between the
	 * same two measures) is passed without a gap.
	 * Example: NGF 102.40 then 101.95 gives a diff of 0.45, which is "Probable". Each bound in the
	 * scale is an inclusive upper limit.
	 */
	@scala.annotation.tailrec
	final def calculateLandmarksGaps(cotes: Seq[Seq[Double]], measures: Seq[PiezometerChronicRawMeasure], previous: PiezometerChronicRawMeasure,
							   acc: (Seq[Double], Seq[String])): (Seq[Double], Seq[String]) = {
		cotes match {
			case Nil => acc
			case cote :: nextCotes => measures match {
				case Nil => acc
				case m :: rest =>
					// The landmark date lies between the previous measure and this one, so their
					// NGF difference is recorded with its probability label.
					if (previous.date.getMillis < cote.head.toLong && m.date.getMillis >= cote.head.toLong) {
						val diff = previous.NGF.get - m.NGF.get

						val proba = Math.abs(diff) match {
							case x if x <= 0.05 => "Improbable"
							case x if x <= 0.1 => "Très peu probable"
							case x if x <= 0.3 => "Peu probable"
							case x if x <= 0.5 => "Probable"
							case x if x <= 1 => "Très probable"
							case _ => "Certain"
						}

						calculateLandmarksGaps(nextCotes, rest, m, (acc._1 :+ diff, acc._2 :+ proba))
					} else if (previous.date.getMillis >= cote.head.toLong)
						// The landmark is not after the previous measure, so it is skipped and the
						// same measures are kept.
						calculateLandmarksGaps(nextCotes, measures, previous, acc)
					else
						// The landmark is still ahead, so the walk moves on to the next measure.
						calculateLandmarksGaps(cotes, rest, m, acc)
			}
		}
	}



	/**
	 * Runs in one transaction, so every station's updates are committed together or not at all.
	 */
	def correctChRepere(params: CorrectV6Params): String = {
		database.withTransaction { implicit c =>

			val results = getFilteredIds(params).map(id => {
				val landmarks = stationLandmarkDao.getLandmarksWC(StationTypeUtil.PIEZOMETRY, id)
				val altis = stationAltimetrySystemDao.getAltimetrySystemsWC(StationTypeUtil.PIEZOMETRY, id)

				// Unlike the other builders, tail drops the first landmark here, but lastCote is
				// still the latest landmark's cote.
				val cotes = landmarks.
					flatMap(l => PiezometryUtils.getLandmarkSysAlti(l, altis).map((l, _))).
					map { case (l, alt) => Seq(l.startDate.getOrElse(throw new Exception("Repère avec une date de début vide !")).getMillis.toDouble, l.height.getOrElse(0d) + alt.altitude.getOrElse(0d)) }.
					sortBy(_.head).tail


				val lastCote = cotes.last.last
				val lastCoteDate = new DateTime(cotes.last.head.toLong)

				// Recomputes NGF as lastCote minus depth, rounded to 2 decimals, for raw measures
				// before the latest landmark; its row count is what gets reported.
				val updated = SQL"""
                     UPDATE chroniques_brutes set valeurngf = round((${lastCote} - valeurmesure)::numeric, 2) where datemesure < ${lastCoteDate.toDate} and codepiezometre = ${id} and typeid = -1
                   """.executeUpdate()

				// The corrected series is updated the same way, only where a corrected NGF already
				// exists.
				SQL"""
                     UPDATE chroniques_brutes set valeurngfcorrigee = round((${lastCote} - valeurmesurecorrigee)::numeric, 2) where valeurngfcorrigee is not null and datemesure < ${lastCoteDate.toDate} and codepiezometre = ${id} and typeid = -1
                """.executeUpdate()

				// The CH_REPERES_CORRIGE row is what getChReperesCorrected lists and
				// updateAdesJournalisation removes.
				SQL"insert into piezometres_superpositions_parametres (typeliste, codeliste, valeur) values (${id.toLong},'CH_REPERES_CORRIGE','1')".executeUpdate()
				val like1 = "%Changement de repère%"
				val like2 = "%La première mesure impactée%"
				val like3 = "%Recalcul des NGF%"
				// Appending " (corrigé)" makes getFilteredIds skip this station on later calls.
				SQL"""
                     update evenements set commentaires = commentaires || ' (corrigé)'
                where codepiezometre = ${id} and ((commentaires like '#$like1' and commentaires like '#$like2') or commentaires like '#$like3')
                   """.executeUpdate()

				Seq(id, updated)
			})

			Json.toJson(results).toString
		}
	}

	def identPbV6(params: CorrectV6Params): String = {
		database.withTransaction{ implicit c =>

			// All landmarks and altimetry systems are loaded once and filtered per station,
			// instead of one query per station.
			val allLandmarks = stationLandmarkDao.getAllWC(StationTypeUtil.PIEZOMETRY)
			val allAltis = stationAltimetrySystemDao.getAllWC(StationTypeUtil.PIEZOMETRY)

			val stations = getFilteredIds2(params).flatMap(id => {
				val measures = piezometerMeasureDao.getPiezometerMeasuresFromTypeWC(id, -1).sortBy(_.date.getMillis)
				if(measures.nonEmpty)
					Some(id, measures)
				else
					None
			}).flatMap{case(id, measures) =>

				val landmarks = allLandmarks.filter(_.idStation.toInt == id)
				val altis = allAltis.filter(_.idStation == id)

				// A measure flags the station when it resolves to a landmark, its cote is not 1,
				// and landmark cote minus NGF differs from the stored depth; 101.7 - 98.5 = 3.2
				// against a stored 3.25 differs by 0.05 and flags it.
				val found = measures.exists(m => {
					PiezometryUtils.getMeasureLandmarkAndRefAlti(m, landmarks, altis) match {
						case None => false
						case Some((l, alt)) =>
							if(m.cote.map(_.toInt).contains(1))
								false
							else {
								val first = MathUtil.roundAt2(l.height.getOrElse(0d) + alt.altitude.getOrElse(0d) - m.initialNGF.getOrElse(0d))
								val second = MathUtil.roundAt2(m.initialValue.getOrElse(0d))
								if (isReallyEquals(first, second)) {
									false
								} else {
									println("Different measure found for piezo " + id + " on : "+ DateUtil.getDate(m.date) +", fisrt : " + first + ", second : " + second)
									true
								}
							}
					}
				})
				// Flagged stations are reported as [id, landmark count]; the others get a PB_V6
				// row so getFilteredIds2 skips them next time.
				if(found)
					Some(Seq(id, landmarks.length))
				else {
					SQL"insert into piezometres_superpositions_parametres (typeliste, codeliste, valeur) values (${id.toLong},'PB_V6','1')".executeUpdate()
					None
				}
			}
			Json.toJson(IdentPbV6Output(
				nbStationsAvec2Reperes = SQL"""select count(*) from (select count(*) from piezometres p
                                         left join reperes r on r.codepiezometre = p.codepiezometre
                group by p.codepiezometre
                having count(*) >= 2) a""".as(scalar[Int].single),
				nbStationsCheckees = SQL"select count(*) from piezometres_superpositions_parametres where codeliste = 'PB_V6' and valeur = '1'".as(scalar[Int].single),
				stations = stations
			)).toString
		}
	}

	/**
	 * Both values are rounded to 2 decimals and treated as equal when they differ by at most
	 * 0.011, so 3.20 and 3.21 match but 3.20 and 3.22 do not.
	 */
	def isReallyEquals(first: Double, second: Double): Boolean = {
		val f = MathUtil.roundAt2(first)
		val s = MathUtil.roundAt2(second)
		if(f == s)
			true
		else
			if(Math.abs(f - s) > 0.011)
				false
			else
				true
	}


	/**
	 * Works on the first station id only and writes nothing, though it runs inside a transaction.
	 */
	def showPbV6(params: CorrectV6Params): String = database.withTransaction{ implicit c =>
		val id = params.stationIds.head

		val landmarks = stationLandmarkDao.getLandmarksWC(StationTypeUtil.PIEZOMETRY, id)
		val altis = stationAltimetrySystemDao.getAltimetrySystemsWC(StationTypeUtil.PIEZOMETRY, id)
		val measures = piezometerMeasureDao.getPiezometerMeasuresFromTypeWC(id, -1).sortBy(_.date.getMillis)

		// The latest landmark start date; it throws when the station has no landmark or that
		// landmark has no start date.
		val lastCoteDate = landmarks.maxBy(l => l.startDate.get.getMillis).startDate.get.getMillis

		// Before that date, a measure with a matched landmark and a cote other than 1 gets its
		// depth recomputed as landmark cote minus NGF; other measures are shown unchanged.
		val Seq(simpleMeasures, corrected) = measures.map(m => {
			val cote = PiezometryUtils.getMeasureLandmarkAndRefAlti(m, landmarks, altis).map{case(l, alt) => {l.height.getOrElse(0d) + alt.altitude.getOrElse(0d)}}
			val corr = if(m.date.getMillis < lastCoteDate && cote.isDefined && !m.cote.map(_.toInt).contains(1))
				m.copy(initialValue = Some(MathUtil.roundAt2(cote.get - m.initialNGF.get)))
			else
				m
			List(Seq(m.date.getMillis.toDouble, m.initialValue.get), Seq(corr.date.getMillis.toDouble, corr.initialValue.get))
		}).transpose

		Json.toJson(ShowPbV6Output(
			id,
			simpleMeasures,
			corrected,
			landmarks.map(_.startDate.get.getMillis.toDouble),
			landmarks,
			altis
		)).toString()
	}

	def correctPbV6(params: CorrectV6Params): String = database.withTransaction{ implicit c =>
		val allLandmarks = stationLandmarkDao.getAllWC(StationTypeUtil.PIEZOMETRY)
		val allAltis = stationAltimetrySystemDao.getAllWC(StationTypeUtil.PIEZOMETRY)
		val results = params.stationIds.map(id => {

			val landmarks = allLandmarks.filter(_.idStation.toInt == id)
			val altis = allAltis.filter(_.idStation == id)

			val cotes = landmarks.
				flatMap(l => PiezometryUtils.getLandmarkSysAlti(l, altis).map((l, _))).
				map{case(l, alt) =>  Seq(l.startDate.getOrElse(throw new Exception("Repère avec une date de début vide !")).getMillis.toDouble, l.height.getOrElse(0d) + alt.altitude.getOrElse(0d))}.
				sortBy(_.head)

			// The first landmark opens the first interval and the others close the intervals in
			// turn; the result is the total number of depth rows rewritten.
			val updated = applyNortaRa(cotes.tail, cotes.head, id, 0)
			Seq(id, updated)
		})
		Json.toJson(results).toString
	}

	@scala.annotation.tailrec
	private def applyNortaRa(cotes: Seq[Seq[Double]], previousLandmark: Seq[Double], stationId: Int, count: Int)(implicit c: Connection): Int = {
		cotes match {
			case Nil =>
				val cote = previousLandmark(1)
				val start = new DateTime(previousLandmark.head.toLong).toDate
				val end = new DateTime().toDate

				val res = SQL"""
                 UPDATE chroniques_brutes set valeurmesure = round((${cote} - valeurngf)::numeric, 2) where datemesure >= ${start} and datemesure < ${end} and codepiezometre = ${stationId} and typeid = -1
               """.executeUpdate()

				// The corrected depth is rewritten only where a corrected NGF exists, and its rows
				// are not added to the count.
				SQL"""
                      UPDATE chroniques_brutes set valeurmesurecorrigee = round((${cote} - valeurngfcorrigee)::numeric, 2) where valeurngfcorrigee is not null and datemesure >= ${start} and datemesure < ${end} and codepiezometre = ${stationId} and typeid = -1
            """.executeUpdate()

				res + count

			case nextLandmark :: nextCotes =>
				val cote = previousLandmark(1)
				val start = new DateTime(previousLandmark.head.toLong).toDate
				val end = new DateTime(nextLandmark.head.toLong).toDate
				val res = SQL"""
                 UPDATE chroniques_brutes set valeurmesure = round((${cote} - valeurngf)::numeric, 2) where datemesure >= ${start} and datemesure < ${end} and codepiezometre = ${stationId} and typeid = -1
               """.executeUpdate()

				SQL"""
                      UPDATE chroniques_brutes set valeurmesurecorrigee = round((${cote} - valeurngfcorrigee)::numeric, 2) where valeurngfcorrigee is not null and datemesure >= ${start} and datemesure < ${end} and codepiezometre = ${stationId} and typeid = -1
            """.executeUpdate()

				applyNortaRa(nextCotes, nextLandmark, stationId, count + res)
		}
	}

	/**
	 * Deleting every PB_V6 row makes identPbV6 check all stations again.
	 */
	def reinitChecked(params: CorrectV6Params): String = database.withTransaction{ implicit c =>
		SQL"delete from piezometres_superpositions_parametres where codeliste = 'PB_V6'".executeUpdate()

		"{}"
	}

	def getChReperesCorrected(params: CorrectV6Params): String = database.withTransaction{ implicit c =>
		val correctedPiezos = SQL"select typeliste from piezometres_superpositions_parametres where codeliste = 'CH_REPERES_CORRIGE' and valeur = '1'".as(scalar[Long] *).map(_.toInt)

		Json.toJson(correctedPiezos).toString()
	}

	/**
	 * Writes a journal entry for each station under params.user, which must be present, then
	 * removes their CH_REPERES_CORRIGE marks and returns how many were deleted.
	 */
	def updateAdesJournalisation(params: CorrectV6Params): String = database.withTransaction{ implicit c =>

		params.stationIds.foreach(id => {
			quesoutJournalDao.updateJournalWithHistoricWC(id, params.user.get,"Correction changement de repères", None, false)
		})

		// The id list from StringUtil.inList is pasted into the SQL text through #$ rather than
		// bound as a parameter.
		val res = SQL"delete from piezometres_superpositions_parametres where codeliste = 'CH_REPERES_CORRIGE' and typeliste IN (#${StringUtil.inList(params.stationIds)})".executeUpdate()

		Json.obj("updated" -> res).toString()
	}
}
