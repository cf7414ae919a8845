/*
 * Checks the situation and observatory routes on piezometers 3011, with measures inside the 30-day
 * window, 3012, with one older measure only, and 3013, with none. seed() deletes logins starting
 * with stasit and station ids 3000 to 3999. StationsTest seeds and deletes the same ranges, so the
 * two classes must not run at the same time.
 */
package areas

import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SituationTest {
  private val piezos = Seq(3011, 3012, 3013)
  private val admin = "stasit_admin"
  private def byId(answer: JsValue, key: String = "piezometerId") =
    // Keys each entry by its id field and drops stations outside piezos; a repeated id keeps its
    // last entry.
    answer.as[Seq[JsObject]].map(o => (o \ key).as[Int] -> o).filter(p => piezos.contains(p._1)).toMap
  private def situation(extra: (String, Json.JsValueWrapper)*) =
    // extra is merged last, so its keys replace the defaults, as nbDays 5 does in
    // daysWarnWithoutData.
    Json.obj("date" -> System.currentTimeMillis(), "nbDays" -> 30, "user" -> "u", "piezometerIds" -> piezos) ++ Json.obj(extra: _*)

  /**
   * Type -1 lies outside the deleted range, so its insert tolerates an existing row. 3011 gets
   * level measures 1, 2 and 40 days back plus one type 3000 value, and 3012 gets one level 60 days
   * back. Only 3012 is linked to installation 3900.
   */
  @BeforeAll def seed(): Unit = TestApp.sql(
    """delete from utilisateurs where login like 'stasit%';
      |delete from utilisateurs_stations where login like 'stasit%';
      |delete from chroniques_brutes where codepiezometre between 3000 and 3999;
      |delete from piezometres_seuils where codebss like 'BSS30%';
      |delete from liens_stations where codestation like 'BSS30%';
      |delete from installations where id between 3000 and 3999;
      |delete from unites_production where id between 3000 and 3999;
      |delete from piezometres_types_donnees where id = 3000;
      |delete from piezometres where codepiezometre between 3011 and 3013;
      |insert into utilisateurs values ('stasit_admin', true);
      |insert into utilisateurs_stations values ('stasit_piezo', 'piezometry', 3011), ('stasit_piezo', 'piezometry', 3012);
      |insert into unites_production values (3900);
      |insert into piezometres_types_donnees (id, nom) values (-1, 'Niveau') on conflict do nothing;
      |insert into piezometres_types_donnees (id, nom) values (3000, 'Temperature');
      |insert into piezometres (codepiezometre, codebss, nom) values (3011, 'BSS3011', 'recent'), (3012, 'BSS3012', 'stale'),
      |  (3013, 'BSS3013', 'empty');
      |insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf) values
      |  (3011, -1, now() - interval '1 day', 5, 95), (3011, -1, now() - interval '2 days', 6, 94),
      |  (3011, -1, now() - interval '40 days', 7, 93), (3012, -1, now() - interval '60 days', 8, 92),
      |  (3011, 3000, now() - interval '3 days', 12, null);
      |insert into piezometres_seuils (codebss, type, codeseuil, nom, valeur, couleur, depassement, couleurhtml)
      |  values ('BSS3011', '-1', 3000, 'high', 90, 3, '1', 'red');
      |insert into installations values (3900, 'well', 0);
      |insert into liens_stations values ('BSS3012', 1, 3900, 7, 'well')""".stripMargin)

  @Test def lastMeasures(): Unit = {
    val answer = TestApp.rpc(PIEZOMETER_LAST_MEASURES_READ, Json.obj("ids" -> piezos), admin).as[Seq[JsObject]]
    // 3011's latest measure, from 1 day back, is 5, and 3012's only one is 8; 3013 has none and is
    // absent. The list is sorted because answer order isn't fixed.
    assertEquals(Seq((3011, 5.0), (3012, 8.0)), answer.map(m => ((m \ "id").as[Int], (m \ "value").as[Double])).sorted)
  }

  @Test def situationOfRecentStaleAndMissingData(): Unit = {
    val answer = byId(TestApp.rpc(PIEZOMETER_SITUATION_READ, situation(), admin))
    assertEquals(Set(3011, 3012), answer.keySet)
    val recent = answer(3011)
    // Inside the 30-day window 3011 has the measures from 1 and 2 days back, valued 5 and 6. That
    // gives two counted, three in all, and a latest value of 5; the type 3000 row is not counted.
    assertEquals(Seq(2.0, 3.0, 5.0, 6.0, 5.0), Seq("measuresCount", "allMeasuresCount", "min", "max", "value").map(k => (recent \ k).as[Double]))
    assertEquals(("high", 3.0), ((recent \ "threshold").as[String], (recent \ "thresholdColor").as[Double]))
    assertEquals(2, (recent \ "lastMeasuresDates").as[Seq[Long]].size)
    val stale = answer(3012)
    // 3012's only measure lies outside the window, and it has no threshold.
    assertEquals((0, 1, None), ((stale \ "measuresCount").as[Int], (stale \ "allMeasuresCount").as[Int], (stale \ "threshold").asOpt[String]))
    // A user without station rights gets an empty array.
    assertEquals(Json.arr(), TestApp.rpc(PIEZOMETER_SITUATION_READ, situation(), "stasit_none"))
  }

  @Test def situationOfOneDataType(): Unit = {
    val answer = byId(TestApp.rpc(PIEZOMETER_SITUATION_TYPE_READ, situation("dataType" -> 3000), admin))
    assertEquals(Set(3011), answer.keySet)
    assertEquals(12.0, (answer(3011) \ "value").as[Double])
  }

  @Test def daysWarnWithoutData(): Unit = {
    val body = situation("nbDays" -> 5, "dataType" -> -1, "nbDaysUndetected" -> 2, "nbDaysAlert" -> 4)
    val answer = TestApp.rpc(PIEZOMETER_SITUATION_DAYS_READ, body, admin)
    def warnings(id: Int) = (answer \ id.toString).as[Seq[JsObject]].map(d => (d \ "warningCode").asOpt[Int])
    // Days run oldest first and end today. For the two oldest days the last earlier measure is 40
    // days back, beyond nbDaysAlert 4, which gives code 2. Today follows a measure by one day,
    // within nbDaysUndetected 2, so it gets no code.
    assertEquals(Seq(Some(2), Some(2), None, None, None), warnings(3011))
    assertEquals(Seq(0, 0, 1, 1, 0), (answer \ "3011").as[Seq[JsObject]].map(d => (d \ "measures").as[Seq[JsObject]].size))
    // 3013 has no measure at all, so every day gets code 2.
    assertEquals(Seq.fill(5)(Some(2)), warnings(3013))
    val gap = TestApp.rpc(PIEZOMETER_SITUATION_DAYS_READ, body ++ Json.obj("nbDaysAlert" -> 50), admin)
    // With nbDaysAlert 50, the same 40-day gap gets code 1 instead.
    assertEquals(Seq(Some(1), Some(1), None, None, None), (gap \ "3011").as[Seq[JsObject]].map(d => (d \ "warningCode").asOpt[Int]))
  }

  @Test def observatoryHidesCaptagesWithoutProductionUnits(): Unit = {
    def follow(user: String) = byId(TestApp.rpc(PIEZOMETER_OBSERVATORY_FOLLOW,
      Json.obj("ids" -> piezos, "user" -> user, "module" -> "PIEZO"), user), "id")
    val all = follow(admin)
    assertEquals(Set(3011, 3012, 3013), all.keySet)
    assertEquals(Seq("piezometry", "captage"), Seq(3011, 3012).map(id => (all(id) \ "typeName").as[String]))
    assertEquals(Seq("red", "white"), (all(3011) \ "data").as[Seq[JsObject]].map(d => (d \ "color").as[String]))
    assertEquals(Seq("gray"), (all(3012) \ "data").as[Seq[JsObject]].map(d => (d \ "color").as[String]))
    // stasit_piezo has rights on 3011 and 3012 but sees only 3011.
    assertEquals(Set(3011), follow("stasit_piezo").keySet)
  }

  /**
   * Each body lacks a field its route needs, such as dataType for the type read or the two day
   * limits for the days read.
   */
  @Test def badRequestsAnswer400(): Unit = Seq(
    PIEZOMETER_LAST_MEASURES_READ -> Json.obj("ids" -> "x"), PIEZOMETER_SITUATION_READ -> Json.obj("nbDays" -> 3),
    PIEZOMETER_SITUATION_TYPE_READ -> situation(), PIEZOMETER_SITUATION_DAYS_READ -> situation("dataType" -> -1),
    PIEZOMETER_OBSERVATORY_FOLLOW -> Json.obj("ids" -> piezos)
  ).foreach { case (key, body) => assertEquals(400, (TestApp.rpc(key, body) \ "error").as[Int], key) }
}
