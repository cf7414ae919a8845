/*
 * Integration tests of PIEZOMETER_DATATYPE_CORRECT_V6, whose mode picks the operation. The
 * operations are: finding and correcting NGF values left from before a landmark change; finding,
 * showing and correcting depths that disagree with their landmarks; listing, journaling and
 * clearing flags in piezometres_superpositions_parametres; and reading old pz_ tables. The seed
 * runs once and builds stations 6001–6007 through station, and all tests share that state.
 */
package areas

import anorm.{SQL, SqlParser}
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting.PIEZOMETER_DATATYPE_CORRECT_V6
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp

/**
 * Landmark 1 (2000) has cote 100 + 1 = 101, landmark 2 (2020, own altimetric system) 100.5 + 1 = 101.5.
 * 6002 has only landmark 1; 6001 has a third one (2010, cote 101), older than its measures.
 * 6001, 6003, 6007: measures consistent with their landmarks and a landmark change event;
 * 6004, 6006: depth 10 under landmark 1 and 11 under landmark 2 for NGF 90 (inconsistent); 6005: consistent but a cote 1 row.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CorrectionsTest {
  /**
   * Tuples are (date, depth, NGF): 101 - 11 = 90 under landmark 1, then 101.5 - 11 = 90.5 under
   * landmark 2.
   */
  private val consistent = Seq(("2019-06-01", 11d, 90d), ("2019-12-01", 11d, 90d), ("2020-06-01", 11d, 90.5))
  /**
   * 101 - 10 = 91 and 101.5 - 11 = 90.5; neither matches the stored 90.
   */
  private val inconsistent = Seq(("2019-06-01", 10d, 90d), ("2020-06-01", 11d, 90d))

  /**
   * Builds one station's insert script with type -1 measures. codebss is 0, the id and X0001/P1,
   * so 6001 gets 06001X0001/P1, whose lower-cased prefix names its old table pz_06001x0001. The
   * two flag adds landmark 2, and the event flag adds the landmark change event.
   */
  private def station(id: Int, two: Boolean, event: Boolean, measures: Seq[(String, Double, Double)]): String =
    s"""insert into piezometres (codepiezometre, codebss) values ($id, '0${id}X0001/P1');
       |insert into systemes_altimetriques values ($id, '2000-01-01', 100), ($id, '2020-01-01', 100.5);
       |insert into reperes values ($id, '2000-01-01', '2000-01-01', 1)${if (two) s", ($id, '2020-01-01', '2020-01-01', 1)" else ""};
       |${if (event) s"insert into evenements (codepiezometre, numero, commentaires) values ($id, 1, 'Changement de repère le 01/01/2020. La première mesure impactée le 01/06/2020');" else ""}
       |""".stripMargin + measures.map { case (d, v, ngf) =>
      s"insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf) values ($id, -1, '$d', $v, $ngf);\n"
    }.mkString

  private def one(sql: String): String = TestApp.database.withConnection(implicit c => SQL(sql).as(SqlParser.scalar[String].single))
  /**
   * A column's values for one station in date order, space-joined with '-' for null, such as '-
   * 90.3 -'.
   */
  private def rows(id: Int, col: String): String =
    one(s"select string_agg(coalesce($col::text, '-'), ' ' order by datemesure) from chroniques_brutes where codepiezometre = $id")
  /**
   * Flagged ids in 6000–6999 for a code, ascending and space-joined, or '' when there are none.
   */
  private def flags(code: String): String =
    one(s"select coalesce(string_agg(typeliste::text, ' ' order by typeliste), '') from piezometres_superpositions_parametres where codeliste = '$code' and typeliste between 6000 and 6999")
  private def call(mode: String, ids: Seq[Int], extra: (String, Json.JsValueWrapper)*): JsValue =
    TestApp.rpc(PIEZOMETER_DATATYPE_CORRECT_V6, Json.obj("mode" -> mode, "stationIds" -> ids) ++ Json.obj(extra: _*))

  /**
   * Deletes and drops run first, so a rerun starts afresh; ids 6008 to 6010 exist only as flag
   * rows.
   */
  @BeforeAll def seed(): Unit = {
    TestApp.sql(
      """delete from piezometres where codepiezometre between 6000 and 6999;
        |delete from reperes where codepiezometre between 6000 and 6999;
        |delete from systemes_altimetriques where codepiezometre between 6000 and 6999;
        |delete from evenements where codepiezometre between 6000 and 6999;
        |delete from chroniques_brutes where codepiezometre between 6000 and 6999;
        |delete from piezometres_superpositions_parametres where typeliste between 6000 and 6999;
        |delete from quesout_journal where codestation between 6000 and 6999;
        |drop table if exists pz_06001x0001;
        |drop table if exists pz_06007x0001;
        |create table pz_06001x0001 (datecreation date, heure time, valeur double precision);
        |create table pz_06007x0001 (datecreation date, heure time, valeur double precision);
        |insert into pz_06001x0001 values ('2019-06-01', '08:30:00', 11);
        |insert into pz_06007x0001 values ('2019-06-01', '08:30:00', 11.5);
        |insert into piezometres_superpositions_parametres values (6008, 'CH_REPERES_CORRIGE', '1'), (6009, 'CH_REPERES_CORRIGE', '1'), (6010, 'PB_V6', '1');
        |insert into reperes values (6001, '2010-01-01', '2000-01-01', 1);
        |""".stripMargin +
        station(6001, two = true, event = true, consistent) + station(6002, two = false, event = true, Seq(("2019-06-01", 10.5, 90d))) +
        station(6003, two = true, event = true, consistent) + station(6004, two = true, event = false, inconsistent) +
        station(6005, two = true, event = false, consistent) + station(6006, two = true, event = false, inconsistent) +
        station(6007, two = true, event = true, consistent) +
        """update chroniques_brutes set valeurmesurecorrigee = 11.2, valeurngfcorrigee = 89.8 where codepiezometre in (6001, 6003) and datemesure = '2019-12-01';
          |update chroniques_brutes set valeurngfcorrigee = 89.9 where codepiezometre = 6006 and datemesure = '2020-06-01';
          |insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf, cotechronique) values (6005, -1, '2021-01-01', 5, 90, 1)""".stripMargin)
  }

  @Test def identChRepereReportsTwoLandmarkStationsWithAnEventAndADifferentV6Depth(): Unit = {
    val res = call("IDENT_CH_REPERE", Seq(6001, 6002, 6007)).as[Seq[JsObject]]
    // 6002 has only one landmark. 6007's old depth of 11.5 equals 101.5 - 90, the first NGF
    // against the last cote, whereas 6001's 11 is the landmark-1 depth, 101 - 90.
    assertEquals(Seq(6001), res.map(r => (r \ "stationId").as[Int]))
    val r = res.head
    assertEquals("Très probable", (r \ "probaRepere").as[String])
    assertEquals(-0.7, (r \ "decalageRepere").as[Double], 1e-9)
    assertEquals(101.5, (r \ "lastCote").as[Double], 1e-9)
    // -0.5 is 101 minus the last cote, 101.5.
    assertEquals(-0.5, (r \ "diffCoteDernierRepere").as[Double], 1e-9)
    assertEquals(Some(11d), (r \ "v6FirstProf").asOpt[Double])
    assertEquals((11d, 11.5), ((r \ "correctedFirstProf").as[Double], (r \ "notCorrectedFirst").as[Double]))
    // Each measure is re-read against the last cote: 101.5 - 11 = 90.5.
    assertEquals(Seq(90.5, 90.5, 90.5), (r \ "correctedMeasures").as[Seq[Seq[Double]]].map(_(1)))
  }

  @Test def correctChRepereRewritesNgfBeforeTheLastLandmarkAndTagsTheEvent(): Unit = {
    // 6002, with one landmark, is left out; 6003 comes with 2, its measures before landmark 2, and
    // all its NGF values now read 101.5 - 11 = 90.5.
    assertEquals(Json.arr(Json.arr(6003, 2)), call("CORRECT_CH_REPERE", Seq(6002, 6003)))
    assertEquals("90.5 90.5 90.5", rows(6003, "valeurngf"))
    // The corrected NGF follows the corrected depth: 101.5 - 11.2 = 90.3.
    assertEquals("- 90.3 -", rows(6003, "valeurngfcorrigee"))
    assertTrue(flags("CH_REPERES_CORRIGE").split(' ').contains("6003"))
    assertTrue(one("select commentaires from evenements where codepiezometre = 6003").endsWith(" (corrigé)"))
    assertFalse(one("select commentaires from evenements where codepiezometre = 6002").contains("corrigé"))
    assertEquals("90", rows(6002, "valeurngf"))
  }

  @Test def chRepereCorrectedListsFlaggedStations(): Unit =
    assertTrue(call("CH_REPERE_CORRECTED", Nil).as[Seq[Int]].contains(6008))

  @Test def updateAdesJournalisationJournalsAndClearsTheFlag(): Unit = {
    assertEquals(Json.obj("updated" -> 1), call("UPDATE_ADES_JOURNALISATION", Seq(6009), "user" -> "tester"))
    // Login, comment and the export flag (stored false), joined by spaces.
    assertEquals("tester Correction changement de repères false",
      one("select loginmaj || ' ' || commentaire || ' ' || exporte from quesout_journal where codestation = 6009"))
    assertFalse(flags("CH_REPERES_CORRIGE").contains("6009"))
  }

  @Test def identPbV6ReportsInconsistentDepthsAndMarksTheOthersChecked(): Unit = {
    val res = call("IDENT_PB_V6", Seq(6002, 6004, 6005))
    // 6004 comes back with its two measures. 6005, consistent apart from its cote 1 row, is
    // flagged as checked, unlike single-landmark 6002 and the reported 6004.
    assertEquals(Seq(Seq(6004, 2)), (res \ "stations").as[Seq[Seq[Int]]])
    assertTrue((res \ "nbStationsCheckees").as[Int] >= 1)
    // The seed alone has six such stations: 6001 and 6003 to 6007.
    assertTrue((res \ "nbStationsAvec2Reperes").as[Int] >= 6)
    assertTrue(flags("PB_V6").split(' ').contains("6005"))
    assertFalse(flags("PB_V6").split(' ').exists(Set("6002", "6004")))
  }

  @Test def showPbV6RebuildsDepthsBeforeTheLastLandmark(): Unit = {
    val res = call("SHOW_PB_V6", Seq(6004))
    assertEquals(Seq(10d, 11d), (res \ "actualMeasures").as[Seq[Seq[Double]]].map(_(1)))
    // The measure before landmark 2 becomes 101 - 90 = 11; the one after keeps its 11.
    assertEquals(Seq(11d, 11d), (res \ "correctedMeasures").as[Seq[Seq[Double]]].map(_(1)))
    assertEquals(2, (res \ "reperes").as[Seq[JsObject]].size)
  }

  @Test def correctPbV6RewritesDepthsPerLandmarkPeriod(): Unit = {
    // 6002's 10.5 becomes 101 - 90 = 11. 6006's depths become 101 - 90 = 11 and 101.5 - 90 = 11.5,
    // and its corrected NGF of 89.9 gives 101.5 - 89.9 = 11.6.
    assertEquals(Json.arr(Json.arr(6002, 1), Json.arr(6006, 2)), call("CORRECT_PB_V6", Seq(6002, 6006)))
    assertEquals("11", rows(6002, "valeurmesure"))
    assertEquals("11 11.5", rows(6006, "valeurmesure"))
    assertEquals("- 11.6", rows(6006, "valeurmesurecorrigee"))
  }

  @Test def reinitCheckV6ClearsThePbV6Flags(): Unit = {
    assertEquals(Json.obj(), call("REINIT_CHECK_V6", Nil))
    // 6010 was seeded under PB_V6.
    assertFalse(flags("PB_V6").contains("6010"))
  }

  @Test def getV6ProfReadsTheOldTableWithTheTimeOfDay(): Unit = {
    // The old table's date and 08:30 time merge into one epoch-millis timestamp; the seed gives
    // 6004 no old table, so it yields an empty array.
    assertEquals(Json.arr(Json.arr(new DateTime(2019, 6, 1, 8, 30).getMillis.toDouble, 11)), call("GET_V6_PROF", Seq(6001)))
    assertEquals(Json.arr(), call("GET_V6_PROF", Seq(6004)))
  }

  @Test def unreadableBodyAnswers400(): Unit = {
    // A body lacking stationIds, or one with a numeric mode, answers 400.
    assertEquals(400, (TestApp.rpc(PIEZOMETER_DATATYPE_CORRECT_V6, Json.obj("mode" -> "SHOW_PB_V6")) \ "error").as[Int])
    assertEquals(400, (TestApp.rpc(PIEZOMETER_DATATYPE_CORRECT_V6, Json.obj("mode" -> 1, "stationIds" -> Json.arr())) \ "error").as[Int])
  }
}
