/*
 * Integration tests of the chart routes: chart arrays in cote 2 (depth) or cote 1 (NGF),
 * thresholds converted between cotes, chart options, last landmarks, and the NGF and volume
 * recalculations that write into chroniques_brutes. One seed per class serves every test. The
 * threshold update writes back the same NGF the seed already holds.
 */
package areas

import anorm.SQL
import anorm.SqlParser.{get, scalar}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsArray, JsNumber, JsObject, JsValue, Json}
import support.TestApp

/** Station 5001 has two landmarks (cote 101 from 2020, 102 from 2021, ground 100.5) and three thresholds; 5002 has none, and only a null index. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChartsTest {
  /**
   * Joda parses the text in the default zone; the resulting millis are compared with the date at
   * the start of each chart array.
   */
  private def ms(date: String) = new DateTime(date).getMillis
  private def num(js: JsValue, field: String) = (js \ field).asOpt[Double]
  private def doubles(query: String): Seq[Option[Double]] = TestApp.database.withConnection(implicit c => SQL(query).as(scalar[Option[Double]].*))

  /**
   * A landmark's cote is its altimetric altitude plus its height: 100 + 1 = 101, then 100.5 + 1.5
   * = 102. Type 5001 holds index readings with seuilraz 100, while 5002 and 5003 hold levels.
   * Deletes run first, so the seed can be rerun.
   */
  @BeforeAll def seed(): Unit = TestApp.sql(
    """delete from piezometres where codepiezometre between 5000 and 5999;
      |delete from reperes where codepiezometre between 5000 and 5999;
      |delete from systemes_altimetriques where codepiezometre between 5000 and 5999;
      |delete from chroniques_brutes where codepiezometre between 5000 and 5999;
      |delete from piezometres_seuils where codebss in ('BSS5001', 'BSS5002');
      |delete from piezometres_options_graphique where codebss in ('BSS5001', 'BSS5002');
      |delete from piezometres_types_donnees where id between 5000 and 5999;
      |insert into piezometres (codepiezometre, codebss, nom) values (5001, 'BSS5001', 'charts a'), (5002, 'BSS5002', 'charts b');
      |insert into reperes values (5001, '2020-01-01', '2020-01-01', 1.0), (5001, '2021-01-01', '2021-01-01', 1.5);
      |insert into systemes_altimetriques values (5001, '2020-01-01', 100.0), (5001, '2021-01-01', 100.5);
      |insert into piezometres_types_donnees (id, nom, seuilraz, suivichronique) values (5001, 'index', 100, false), (5002, 'level', null, true),
      |  (5003, 'level bis', null, true);
      |insert into piezometres_seuils (codeseuil, codebss, nom, valeur, type) values (5001, 'BSS5001', 'alert', 92, null),
      |  (5002, 'BSS5001', 'index max', 7, '5001'), (5003, 'BSS5001', 'level max', 95, '5002');
      |insert into piezometres_options_graphique values ('BSS5001', '-1', 80, 100, 5, 2);
      |insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf, cotechronique, statutmesure, codepoint) values
      |  (5001, 5002, '2021-03-01 08:00', 10, 91, 2, 1, 1), (5001, 5002, '2021-03-01 18:00', 11, 90.5, 2, 2, 1),
      |  (5001, 5002, '2021-03-02 12:00', 12, null, 2, 2, 1),
      |  (5001, 5003, '2019-06-01', 9, 50, 2, 1, 1), (5001, 5003, '2020-06-01', 10, null, 2, 1, 1),
      |  (5001, 5003, '2021-07-01', 5, 80, 1, 1, 1),
      |  (5001, 5001, '2021-01-01', 1200, null, null, 1, 1), (5001, 5001, '2021-01-02', 1250, null, null, 1, 1),
      |  (5001, 5001, '2021-01-03', 30, null, null, 1, 1), (5001, 5001, '2021-01-04', 1400, null, null, 1, 1),
      |  (5001, 5001, '2021-01-05', 1450, null, null, 1, 1), (5001, 5001, '2021-01-06', null, null, null, 1, 1),
      |  (5002, 5001, '2021-01-01', null, null, null, 1, 1);
      |insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurmesurecorrigee, valeurngfcorrigee, cotechronique)
      |  values (5001, 5003, '2021-06-01', 12, 12.5, 1, 2)""".stripMargin)

  @Test def chartMeasuresInDisplayCotes2And1(): Unit = {
    // cote 2, daily maximum: the deeper of day 1 (landmark 102 - NGF 90.5), then day 2's depth as stored
    val depth = TestApp.rpc(PIEZOMETER_CHART_MEASURES_READ, Json.obj("stationId" -> 5001, "dataType" -> 5002, "displayCote" -> 2,
      "groupFunc" -> "MAXIMUM")).as[Seq[JsArray]]
    // take(4) keeps date, value, codepoint and status, read as BigDecimal so that millis and
    // doubles compare alike. Since 102 - 91 = 11 and 102 - 90.5 = 11.5, the 18:00 measure is the
    // day's maximum.
    assertEquals(Seq(Seq(ms("2021-03-01T18:00"), 11.5, 1, 2), Seq(ms("2021-03-02T12:00"), 12.0, 1, 2)),
      depth.map(_.value.take(4).map(_.as[BigDecimal].toDouble)))
    // cote 1, valid (status >= 2) only: the NGF, then landmark - depth
    val ngf = TestApp.rpc(PIEZOMETER_CHART_MEASURES_READ, Json.obj("stationId" -> 5001, "dataType" -> 5002, "displayCote" -> 1,
      "validOnly" -> true)).as[Seq[JsArray]]
    // Without grouping, the 08:00 row (status 1) drops out; 90.5 is the 18:00 NGF and 90.0 is 102
    // - 12.
    assertEquals(Seq(90.5, 90.0), ngf.map(_.value(1).as[Double]))
  }

  @Test def thresholdsConvertedInCote2KeptInCote1(): Unit = {
    val cote2 = TestApp.rpc(PIEZOMETER_THRESHOLD_READ, Json.obj("id" -> 5001)).as[Seq[JsObject]]
    // Alert has no type, so it reads as -1, and its NGF of 92 gives a depth of 102 - 92 = 10.
    // Level max, typed 5002, gives 102 - 95 = 7. Index max carries the index type 5001 and keeps
    // its 7, with no NGF or depth.
    assertEquals(Seq((Some(10.0), Some(92.0), Some(10.0), "-1"), (Some(7.0), None, None, "5001"), (Some(7.0), Some(95.0), Some(7.0), "5002")),
      cote2.map(t => (num(t, "value"), num(t, "NGF"), num(t, "depth"), (t \ "dataType").as[String])))
    val cote1 = TestApp.rpc(PIEZOMETER_THRESHOLD_READ, Json.obj("id" -> 5001, "displayCote" -> 1)).as[Seq[JsObject]]
    // In cote 1 the value is the stored one and no depth is derived.
    assertEquals(Seq((Some(92.0), Some(92.0), None), (Some(7.0), Some(7.0), None), (Some(95.0), Some(95.0), None)),
      cote1.map(t => (num(t, "value"), num(t, "NGF"), num(t, "depth"))))
  }

  @Test def allThresholdsConvertedPerStation(): Unit = {
    val mine = TestApp.rpc(PIEZOMETER_THRESHOLD_ALL_READ, Json.obj("displayCote" -> 2)).as[Seq[JsObject]]
      .filter(t => (t \ "code").asOpt[String].contains("BSS5001"))
    // Other stations share this answer, hence the BSS5001 filter; the values match the
    // single-station cote 2 read.
    assertEquals(Seq(Some(10.0), Some(7.0), Some(7.0)), mine.map(num(_, "value")))
  }

  @Test def thresholdUpdateStoresTheNgfOfTheGivenDepth(): Unit = {
    val answer = TestApp.rpc(PIEZOMETER_THRESHOLD_UPDATE, Json.obj("id" -> 5001, "typeId" -> -1, "displayCote" -> 2,
      "thresholds" -> Json.arr(Json.obj("id" -> 5001, "code" -> "BSS5001", "name" -> "alert", "value" -> 10.0))))
    // The threshold sent reuses id 5001 and counts as one update; a depth of 10 in cote 2 is
    // stored as 102 - 10 = 92.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0), answer)
    assertEquals(Seq(Some(92.0)), doubles("select valeur from piezometres_seuils where codebss = 'BSS5001' and type = '-1'"))
  }

  @Test def chartOptionsReadAndReplaced(): Unit = {
    // The seed row comes back with dataType as a string and its numbers under named keys.
    assertEquals(Json.arr(Json.obj("dataType" -> "-1", "minYear" -> 80.0, "maxYear" -> 100.0, "intervalYear" -> 5, "displayCote" -> 2)),
      TestApp.rpc(PIEZOMETER_OPTIONS_READ, JsNumber(5001)))
    val options = Json.arr(Json.obj("dataType" -> "-1", "minYear" -> 1.5, "displayCote" -> 1), Json.obj("dataType" -> "5001"))
    assertEquals(2, (TestApp.rpc(PIEZOMETER_OPTIONS_UPDATE, Json.obj("id" -> 5002, "options" -> options)) \ "update").as[Int])
    // Both entries count as updates and read back unchanged; the keys left out of the second entry
    // stay absent.
    assertEquals(options, TestApp.rpc(PIEZOMETER_OPTIONS_READ, JsNumber(5002)))
  }

  @Test def chartLandmarksAreTheLastCoteAndGroundAltitude(): Unit =
    // 5999 is unknown and left out, 5002 has no landmark and gets only its id, and 5001 reports
    // its later landmark, 100.5 + 1.5 = 102.
    assertEquals(Json.arr(Json.obj("id" -> 5001, "lastlandmark" -> 102.0, "groundRefAlti" -> 100.5), Json.obj("id" -> 5002)),
      TestApp.rpc(PIEZOMETER_CHART_LANDMARKS_READ, Json.obj("ids" -> Json.arr(5001, 5002, 5999))))

  @Test def recalculateNgfFromTheLandmarkInForce(): Unit = {
    assertEquals(Json.obj("update" -> 1), TestApp.rpc(PIEZOMETER_DATATYPE_RECALCULATE_NGF, Json.obj("user" -> "charts", "id" -> 5003)))
    // Columns are read by position. The repere column receives the height in force, 1.0 or 1.5,
    // and the cote 1 row still gets it along with the login.
    val rows = TestApp.database.withConnection(implicit c => SQL("""select valeurngf, valeurngfcorrigee, repere, loginmaj from chroniques_brutes
        where codepiezometre = 5001 and typeid = 5003 order by datemesure""")
      .as((get[Option[Double]](1) ~ get[Option[Double]](2) ~ get[Option[Double]](3) ~ get[Option[String]](4)).map(anorm.SqlParser.flatten).*))
    // before any landmark: untouched; 2020: 101 - 10; 2021: 102 - 12 and 102 - 12.5; entered in cote 1: NGF kept
    assertEquals(Seq((Some(50.0), None, None, None), (Some(91.0), None, Some(1.0), Some("charts")),
      (Some(90.0), Some(89.5), Some(1.5), Some("charts")), (Some(80.0), None, Some(1.5), Some("charts"))), rows)
  }

  @Test def recalculateVolumesFromIndexes(): Unit = {
    // Of the six readings 1200, 1250, 30, 1400, 1450 and null, the null gives no row; 1400 - 30 =
    // 1370 reaches seuilraz 100, hence the 0 for 1400.
    assertEquals(Json.obj("update" -> 5), TestApp.rpc(PIEZOMETER_DATATYPE_RECALCULATE_VOLUMES, Json.obj("user" -> "charts", "id" -> 5001)))
    // first reading 0, rise 50, drop 0, rise >= razThreshold 100 gives 0, rise 50
    assertEquals(Seq(0.0, 50.0, 0.0, 0.0, 50.0).map(Some(_)),
      doubles("select valeurmesure from chroniques_brutes where codepiezometre = 5001 and typeid = -2 order by datemesure"))
  }

  @Test def badInputAndUnknownStationAnswerErrors(): Unit = {
    def error(key: String, body: JsValue) = (TestApp.rpc(key, body) \ "error").as[Int]
    val bad = Json.obj("id" -> "x")
    // Every malformed body answers 400 on all nine keys; collecting them in one Seq shows which
    // position failed.
    assertEquals(Seq.fill(9)(400), Seq(error(PIEZOMETER_THRESHOLD_READ, bad), error(PIEZOMETER_THRESHOLD_ALL_READ, Json.obj("displayCote" -> "x")),
      error(PIEZOMETER_THRESHOLD_UPDATE, bad), error(PIEZOMETER_OPTIONS_READ, bad), error(PIEZOMETER_OPTIONS_UPDATE, bad),
      error(PIEZOMETER_CHART_LANDMARKS_READ, bad), error(PIEZOMETER_CHART_MEASURES_READ, bad),
      error(PIEZOMETER_DATATYPE_RECALCULATE_NGF, bad), error(PIEZOMETER_DATATYPE_RECALCULATE_VOLUMES, bad)))
    // An unknown station gives 404 for threshold and option reads and writes.
    assertEquals(Seq(404, 404, 404, 404), Seq(error(PIEZOMETER_THRESHOLD_READ, Json.obj("id" -> 5999)),
      error(PIEZOMETER_THRESHOLD_UPDATE, Json.obj("id" -> 5999, "typeId" -> -1, "thresholds" -> Json.arr())),
      error(PIEZOMETER_OPTIONS_READ, JsNumber(5999)), error(PIEZOMETER_OPTIONS_UPDATE, Json.obj("id" -> 5999, "options" -> Json.arr()))))
    // Chart measures for an unknown station come back as an empty array rather than an error.
    assertEquals(Json.arr(), TestApp.rpc(PIEZOMETER_CHART_MEASURES_READ, Json.obj("stationId" -> 5999, "dataType" -> -1)))
  }
}
