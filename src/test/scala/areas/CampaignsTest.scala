/*
 * Integration tests of the campaign routes. One seed per class rebuilds stations, campaigns,
 * campaign sites and events numbered 1000–1999; each test calls a routing key through TestApp.rpc
 * and checks the answers within that range. Campaign 1004 has type 2 and appears in no expected
 * campaign list, and the campaign a test creates is deleted in a finally block even when an
 * assertion fails.
 */
package areas

import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp

/** Campaigns 1001 (all stations visited), 1002 (one of two, ended in 2021), 1003 (none visited, no end). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CampaignsTest {
  /**
   * Ids may come back as decimals, so they are read as Double; integer division keeps 1000–1999
   * and hides rows from other data.
   */
  private def ids(js: JsValue, key: String = "id"): Set[Int] =
    js.as[Seq[JsObject]].map(o => (o \ key).as[Double].toInt).filter(_ / 1000 == 1).toSet

  /**
   * Deletes run first, so a rerun starts from the same rows.
   */
  @BeforeAll def seed(): Unit = TestApp.sql(
    """delete from evenements where codepiezometre between 1000 and 1999;
      |delete from campagnes_sites where codecampagne between 1000 and 1999;
      |delete from campagnes where codecampagne between 1000 and 1999;
      |delete from piezometres where codepiezometre between 1000 and 1999;
      |delete from codes_sandre where champ = 'EVENEMENTS' and code = 1001;
      |insert into codes_sandre (champ, code, mnemonique) values ('EVENEMENTS', 1001, 'V');
      |insert into piezometres (codepiezometre, codebss, nbtournees) values (1001, 'B1', 1), (1002, 'B2', 2), (1003, 'B3', null);
      |insert into campagnes (codecampagne, typedemande, libelle, datedebutapplication, datefinapplication, typecampagne) values
      | (1001, '1001', 'full', '01/01/2020', '31/12/2099', 1), (1002, '1001', 'part', '01/01/2021', '31/12/2021', 1),
      | (1003, '1001', 'none', '01/01/2020', null, 1), (1004, '1001', 'other type', '01/01/2020', null, 2);
      |insert into campagnes_sites (codecampagne, codesite) values (1001, 1001), (1001, 1002), (1002, 1001), (1002, 1003), (1003, 1003), (1004, 1001);
      |insert into evenements (codepiezometre, numero, dateevenement, type, codecampagne) values
      | (1001, 1001, '2021-06-01', 'V', 1001), (1001, 1002, '2021-07-01', 'V', null), (1002, 1003, '2022-03-01', 'V', 1001),
      | (1002, 1004, '2022-04-01', 'V', 1001), (1003, 1005, '2019-04-01', 'V', null)""".stripMargin)

  @Test def allCampaignsWithStationsAndEvents(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_CAMPAIGN_ALL_READ, Json.obj())
    assertEquals(Set(1001, 1002, 1003), ids(res \ "campaigns" get))
    // The expected flags follow event dates against campaign periods. Station 1001's uncoded event
    // 1002 falls within campaign 1002's period and that pair is expected true, while station
    // 1003's only event, 1005, comes before the starts of both 1002 and 1003.
    val validated = (res \ "stations").as[Seq[JsObject]].filter(s => (s \ "campaignId").as[Double].toInt / 1000 == 1)
      .map(s => ((s \ "campaignId").as[Double].toInt, (s \ "stationId").as[Double].toInt) -> (s \ "visitValidated").as[Boolean]).toMap
    assertEquals(Map((1001, 1001) -> true, (1001, 1002) -> true, (1002, 1001) -> true, (1002, 1003) -> false,
      (1003, 1003) -> false), validated)
    // Event 1005, older than every seeded campaign, is the one left out.
    assertEquals(Set(1001, 1002, 1003, 1004), ids(res \ "events" get, "number"))
  }

  @Test def singleCampaign(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_SINGLE_CAMPAIGN_READ, Json.obj("id" -> 1002))
    assertEquals("part", (res \ "campaign" \ "name").as[String])
    assertEquals(Seq(true, false), (res \ "stations").as[Seq[JsObject]].sortBy(s => (s \ "stationId").as[Double])
      .map(s => (s \ "visitValidated").as[Boolean]))
    // Both are events of station 1001 inside this campaign's period; event 1001 is listed even
    // though it carries campaign code 1001.
    assertEquals(Set(1001, 1002), ids(res \ "events" get, "number"))
  }

  @Test def createCampaign(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_CAMPAIGN_CREATE, Json.obj("campaign" -> Json.obj("name" -> "new",
      "beginningApplication" -> "01/02/2024", "campaignType" -> 1), "user" -> "bob"))
    val id = (res \ "id").as[Double].toInt
    try {
      assertEquals(("new", "bob"), ((res \ "name").as[String], (res \ "updateLogin").as[String]))
      val stored = TestApp.rpc(PIEZOMETER_SINGLE_CAMPAIGN_READ, Json.obj("id" -> id)) \ "campaign"
      assertEquals(("new", "01/02/2024", "bob"), ((stored \ "name").as[String], (stored \ "beginningApplication").as[String],
        (stored \ "updateLogin").as[String]))
    } finally TestApp.sql(s"delete from campagnes where codecampagne = $id")
  }

  @Test def progressOfOneCampaign(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_CAMPAIGN_PROGRESS, Json.obj("id" -> 1002))
    // One of two sites validated gives 50 percent.
    assertEquals((1, 50.0), ((res \ "nbStationValidated").as[Int], (res \ "progress").as[Double]))
  }

  @Test def progressOfAllCampaigns(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_CAMPAIGN_ALL_PROGRESS, Json.obj()).as[Seq[JsObject]]
      .map(p => (p \ "id").as[Double].toInt -> ((p \ "nbStationValidated").as[Int], (p \ "progress").as[Double])).toMap
    // 1001 has 2 of 2 sites validated, giving 100; 1003 has 0 of 1, giving 0.
    assertEquals(Map(1001 -> (2, 100.0), 1002 -> (1, 50.0), 1003 -> (0, 0.0)), res.filter(_._1 / 1000 == 1))
  }

  @Test def currentAndCompletedCampaigns(): Unit = {
    // Completion follows the visits, not the end date: 1001 ends far ahead yet has every site
    // validated, while 1002 has ended with only one of two.
    assertEquals(Set(1002, 1003), ids(TestApp.rpc(PIEZOMETER_CURRENT_CAMPAIGN_ALL_READ, Json.obj())))
    assertEquals(Set(1001), ids(TestApp.rpc(PIEZOMETER_COMPLETED_CAMPAIGN_ALL_READ, Json.obj())))
  }

  @Test def openCampaignsOfAStation(): Unit = {
    val res = TestApp.rpc(PIEZOMETER_CAMPAIGN_READ, Json.obj("id" -> 1001)).as[Seq[JsObject]]
    // Station 1001 is in campaigns 1001, 1002 and 1004, but only 1001 is expected, with its three
    // events 1001, 1003 and 1004.
    assertEquals(Seq(1001 -> 3), res.map(c => (c \ "id").as[Double].toInt -> (c \ "eventCount").as[Int]))
    assertEquals(Set(1003), ids(TestApp.rpc(PIEZOMETER_CAMPAIGN_READ, Json.obj("id" -> 1003))))
  }

  @Test def badRequestsAndUnknownCampaign(): Unit = {
    val bad = Json.obj("error" -> 400)
    // The whole answer is compared, so an unknown campaign yields only the 404 code.
    assertEquals(Json.obj("error" -> 404), TestApp.rpc(PIEZOMETER_SINGLE_CAMPAIGN_READ, Json.obj("id" -> 1999)))
    assertEquals(bad, TestApp.rpc(PIEZOMETER_CAMPAIGN_CREATE, Json.obj("campaign" -> Json.obj("name" -> "x"))))
    // Sending code in place of id fails on each key; the key is passed as the assertion message.
    Seq(PIEZOMETER_SINGLE_CAMPAIGN_READ, PIEZOMETER_CAMPAIGN_PROGRESS, PIEZOMETER_CAMPAIGN_READ)
      .foreach(key => assertEquals(bad, TestApp.rpc(key, Json.obj("code" -> 1)), key))
  }
}
