/*
 * Checks that the station, measure mode and network link routes follow user rights: stasit_admin
 * sees every station, stasit_user only 3001, and an unknown user nothing. seed() builds stations
 * 3001 and 3002 with a campaign, events, measure modes and network links. ids keeps only those two
 * ids from each answer.
 */
package areas

import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StationsTest {
  private val mine = Set(3001, 3002)
  private def ids(answer: JsValue, key: String) = answer.as[Seq[JsObject]].map(o => (o \ key).as[Int]).filter(mine.contains).toSet

  /**
   * The campaign start is stored as DD/MM/YYYY text ten days back. 3002's link to network 3102
   * starts tomorrow, so it is not yet current.
   */
  @BeforeAll def seed(): Unit = TestApp.sql(
    """delete from utilisateurs where login like 'stasit%';
      |delete from utilisateurs_stations where login like 'stasit%';
      |delete from evenements where codepiezometre between 3000 and 3999;
      |delete from campagnes_sites where codecampagne between 3000 and 3999;
      |delete from campagnes where codecampagne between 3000 and 3999;
      |delete from piezometres_methodes_mesure where codepiezometre between 3000 and 3999;
      |delete from lien_piezo_reseaux where codepiezometre between 3000 and 3999;
      |delete from piezometres where codepiezometre between 3000 and 3999;
      |insert into utilisateurs values ('stasit_admin', true), ('stasit_user', false);
      |insert into utilisateurs_stations values ('stasit_user', 'piezometry', 3001);
      |insert into piezometres (codepiezometre, codebss, nom) values (3001, 'BSS3001', 'one'), (3002, 'BSS3002', 'two');
      |insert into campagnes (codecampagne, datedebutapplication) values (3000, to_char(current_date - 10, 'DD/MM/YYYY'));
      |insert into campagnes_sites (codecampagne, codesite) values (3000, 3001);
      |insert into evenements (codepiezometre, numero, dateevenement, type) values
      |  (3001, 1, current_date - 1, 'C'), (3001, 2, current_date - 1, 'S');
      |insert into piezometres_methodes_mesure values (3001, 3, '2000-01-01', null), (3002, 4, '2000-01-01', null);
      |insert into lien_piezo_reseaux values (3001, 3100, '2000-01-01', null), (3002, 3101, '2000-01-01', null),
      |  (3002, 3102, now() + interval '1 day', null)""".stripMargin)

  @Test def stationsFollowUserRights(): Unit = {
    def read(user: String) = TestApp.rpc(PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ, Json.obj("user" -> user), user)
    val all = read("stasit_admin")
    assertEquals(mine, ids(all, "id"))
    assertEquals(Set(3001), ids(read("stasit_user"), "id"))
    assertEquals(Json.arr(), read("stasit_none"))
    val one = all.as[Seq[JsObject]].find(o => (o \ "id").as[Int] == 3001).get
    // These are the values the route gives 3001 from campaign 3000 and the two events seeded for
    // yesterday.
    assertEquals(Seq(3000, 1, 2), Seq("currentCampaign", "currentComments", "currentMonitoring").map(k => (one \ k).as[Int]))
  }

  @Test def measureModesOfAllowedStations(): Unit = {
    val answer = TestApp.rpc(PIEZOMETER_MEASUREMODE_ALL_READ, Json.obj("user" -> "stasit_user", "module" -> "PIEZO"), "stasit_user")
    assertEquals(Set(3001), ids(answer, "idStation"))
  }

  @Test def networkLinks(): Unit = {
    val all = TestApp.rpc(PIEZOMETER_NETWORK_LINK_ALL_READ, Json.obj("user" -> "stasit_user", "module" -> "PIEZO"), "stasit_user")
    // This answer is not filtered by mine, so stasit_user must see no link beyond 3001's network
    // 3100.
    assertEquals(Seq(3100), all.as[Seq[JsObject]].map(o => (o \ "idNetwork").as[Int]))
    val byStation = TestApp.rpc(PIEZOMETER_NETWORK_LINK_READ, Json.obj("id" -> 3002))
    // 3102 is left out because its link starts tomorrow.
    assertEquals(Seq(3101), byStation.as[Seq[JsObject]].map(o => (o \ "idNetwork").as[Int]))
    assertEquals(Set(3001), ids(TestApp.rpc(PIEZOMETER_NETWORK_LINK_ID_READ, Json.obj("id" -> 3100)), "idPiezometer"))
  }

  @Test def keyFiguresCountMeasureTables(): Unit = {
    // A def, so each use asks the route again.
    def count = (TestApp.rpc(PIEZOMETER_KEYFIGURES, Json.obj())(0) \ "value").as[String].toInt
    TestApp.sql("drop table if exists pz_03000;\ndrop table if exists pz_03000_data")
    val before = count
    TestApp.sql("create table pz_03000 (v int);\ncreate table pz_03000_data (v int);\n" +
      "insert into pz_03000 values (1), (2), (3);\ninsert into pz_03000_data values (1)")
    // The count grows by the 3 rows of pz_03000 and not by the one row of pz_03000_data.
    // Statements are joined by ";" and a newline because TestApp.sql splits them there.
    assertEquals(before + 3, count)
  }

  /**
   * Each body lacks or mistypes a field its route needs.
   */
  @Test def badRequestsAnswer400(): Unit = Seq(
    PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ -> Json.obj(), PIEZOMETER_MEASUREMODE_ALL_READ -> Json.obj("user" -> "u"),
    PIEZOMETER_NETWORK_LINK_ALL_READ -> Json.obj("module" -> "m"), PIEZOMETER_NETWORK_LINK_READ -> Json.obj("id" -> "x"),
    PIEZOMETER_NETWORK_LINK_ID_READ -> Json.obj()
  ).foreach { case (key, body) => assertEquals(400, (TestApp.rpc(key, body) \ "error").as[Int], key) }
}
