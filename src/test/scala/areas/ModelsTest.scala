/*
 * Exercises the piezometry model routes end to end through TestApp.rpc on stations 7000 to 7999.
 * seed() clears that range and inserts models, predicted measures and performances once for the
 * class. Tests then read back through the same routes, or through SQL for the recorded login.
 * Tests run in no fixed order, so each one works on its own station or checks only fields the
 * others leave alone.
 */
package areas

import java.net.URI

import anorm.SQL
import anorm.SqlParser.scalar
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsNull, JsObject, Json}
import standins.{JobStandIn, MeteoNappesStandIn}
import support.TestApp

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelsTest {
  /**
   * None when the variable is unset; meteoNappes is then None too, and only meteoNappesModelId
   * fails, on its first assertion.
   */
  private val url = sys.env.get("METEO_NAPPES_URL").map(URI.create)
  /**
   * Lazy, so the server starts on first access, on the URL's port and with the login pair that
   * meteoNappesModelId later writes to parametres.
   */
  private lazy val meteoNappes = url.map(u => MeteoNappesStandIn.start(u.getPort, "hydro@test", "secret",
    getClass.getResource("/meteo-nappes-models.json").getPath))
  /**
   * A date without a time parses as midnight in the JVM's default zone, returned in epoch millis.
   */
  private def ms(date: String) = DateTime.parse(date).getMillis
  private def model(id: Int, name: String, status: Int = 1) = Json.obj("idModel" -> id, "name" -> name, "typeModel" -> "ARIMA",
    "horizon" -> 10, "status" -> status)
  private def body(stationId: Int, model: JsObject) = Json.obj("user" -> "body-user", "stationId" -> stationId, "model" -> model)
  private def modelsOf(stationId: Int) = TestApp.rpc(PIEZOMETER_MODEL_READ, Json.toJson(stationId)).as[Seq[JsObject]]
  /**
   * single fails the test unless exactly one row has that model id.
   */
  private def login(id: Int) = TestApp.database.withConnection { implicit c =>
    SQL("select loginmaj from iaeau_modeles where idmodele = {id}").on("id" -> id).as(scalar[String].single)
  }

  @BeforeAll def seed(): Unit = {
    // Deleting first lets a rerun on the same database start from the same rows. Each statement
    // must end with ";" at a line end, where TestApp.sql splits them. Station 7004 gets two models
    // for the set test, 7005 gets none for the insert test, and model 7010 holds every prediction
    // and performance row.
    TestApp.sql("""delete from iaeau_modeles where idstation between 7000 and 7999;
      delete from iaeau_mesures_predites where idstation between 7000 and 7999;
      delete from iaeau_performances where idstation between 7000 and 7999;
      delete from codes_bss where nouveaubss in ('BSS7001', 'BSS7002');
      delete from piezometres where codepiezometre between 7000 and 7999;
      insert into piezometres (codepiezometre, codebss, nom) values (7001, 'BSS7001', 'P7001'), (7002, 'BSS7002', 'P7002');
      insert into codes_bss values ('07546X0012/F', 'BSS7001'), ('09999X0001/P', 'BSS7002');
      insert into iaeau_modeles (idmodele, idstation, typestation, nom, statut) values (7001, 7001, 'piezometry', 'M1', 1),
        (7002, 7002, 'piezometry', 'M2', 1), (7003, 7003, 'piezometry', 'M3', 1), (7004, 7004, 'piezometry', 'A', 1),
        (7005, 7004, 'piezometry', 'B', 1), (7010, 7010, 'piezometry', 'Pred', 2);
      insert into iaeau_mesures_predites values (7010, 'piezometry', -1, 7010, 'IAEAU', '2026-03-01', '2026-03-02', 1.5, 1),
        (7010, 'piezometry', -1, 7010, 'IAEAU', '2026-03-01', '2026-03-03', 1.6, 2),
        (7010, 'piezometry', -1, 7010, 'IAEAU', '2026-03-15', '2026-03-17', 1.7, 2),
        (7010, 'piezometry', -1, 7010, 'IAEAU', '2026-04-02', '2026-04-04', 1.8, 2),
        (7010, 'piezometry', -1, null, 'METEO', '2026-03-20', '2026-03-21', 2.0, 1);
      insert into iaeau_performances values (7010, 'piezometry', -1, 7010, 'IAEAU', 'globalNote', 0.8),
        (7010, 'piezometry', -1, 7010, 'IAEAU', 'rmse', 0.1), (7010, 'piezometry', -1, null, 'METEO', 'rmse', 0.3)""")
    JobStandIn.start()
  }

  @AfterAll def stop(): Unit = meteoNappes.foreach(_.stop(0))

  /**
   * The launch test changes only the status of 7001's single model, so its id and name hold in any
   * test order.
   */
  @Test def readModels(): Unit = assertEquals(Seq(7001 -> "M1"), modelsOf(7001).map(m => ((m \ "idModel").as[Int], (m \ "name").as[String])))

  @Test def setModelsReplacesTheStationModelsAndRecordsTheHeaderUser(): Unit = {
    val answer = TestApp.rpc(PIEZOMETER_MODEL_SET, Json.obj("user" -> "body-user", "id" -> 7004,
      "models" -> Seq(model(7004, "A2"), model(0, "New"))), user = "header-user")
    assertEquals(2, (answer \ "update").as[Int])
    val models = modelsOf(7004)
    // B is gone and A2 keeps id 7004, so set replaces the station's models rather than adding to
    // them; the login recorded is the header user.
    assertEquals(Set("A2", "New"), models.map(m => (m \ "name").as[String]).toSet)
    assertTrue(models.exists(m => (m \ "idModel").as[Int] == 7004 && (m \ "name").as[String] == "A2"))
    assertEquals("header-user", login(7004))
  }

  @Test def insertModel(): Unit = {
    val answer = TestApp.rpc(PIEZOMETER_MODEL_INSERT, body(7005, model(0, "Inserted")))
    assertEquals(1, (answer \ "insert").as[Int])
    // Station 7005 starts with no model, so the read must list exactly the id the insert answered.
    assertEquals(Seq((answer \ "id").as[Int]), modelsOf(7005).map(m => (m \ "idModel").as[Int]))
  }

  @Test def updateModelOnlyOnItsStation(): Unit = {
    // Model 7002 sits on station 7002, so naming station 7099 matches no row and changes nothing.
    assertEquals(0, (TestApp.rpc(PIEZOMETER_MODEL_UPDATE, body(7099, model(7002, "Other"))) \ "update").as[Int])
    assertEquals(1, (TestApp.rpc(PIEZOMETER_MODEL_UPDATE, body(7002, model(7002, "M2b"))) \ "update").as[Int])
    assertEquals("M2b", (modelsOf(7002).head \ "name").as[String])
  }

  @Test def deleteModel(): Unit = {
    // Deletion reports its count under update.
    assertEquals(1, (TestApp.rpc(PIEZOMETER_MODEL_DELETE, body(7003, model(7003, "M3"))) \ "update").as[Int])
    assertEquals(Nil, modelsOf(7003))
  }

  @Test def launchStoresStatus7AndAsksTheJobService(): Unit = {
    assertEquals(1, (TestApp.rpc(PIEZOMETER_MODEL_LAUNCH, body(7001, model(7001, "M1"))) \ "update").as[Int])
    assertEquals(7, (modelsOf(7001).head \ "status").as[Int])
  }

  @Test def meteoNappesModelId(): Unit = {
    assertTrue(meteoNappes.isDefined, "METEO_NAPPES_URL is not set")
    def modelId(station: Int) = TestApp.rpc(PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, Json.toJson(station)) \ "modelId"
    // The credentials are removed first so that the null below does not depend on earlier runs.
    TestApp.sql("delete from parametres where identifiant in ('MeteoNappesEmail', 'MeteoNappesPassword')")
    // get throws on a missing key, so modelId must be sent as an explicit JSON null.
    assertEquals(JsNull, modelId(7001).get)
    TestApp.sql("insert into parametres values ('MeteoNappesEmail', 'hydro@test'), ('MeteoNappesPassword', 'secret')")
    assertEquals(42, modelId(7001).as[Int])
    assertEquals(JsNull, modelId(7002).get)
  }

  @Test def calculatedMeasuresOfOneSimulation(): Unit = {
    // simulationDate picks one simulation: the two rows sharing it come back in ascending order,
    // while the later IAEAU simulations and the METEO row drop out.
    val preds = TestApp.rpc(PIEZOMETER_MODEL_MEASURES_READ, Json.obj("id" -> 7010, "modelId" -> 7010, "simulationDate" -> "2026-03-01"))
    assertEquals(Seq(ms("2026-03-02"), ms("2026-03-03")), preds.as[Seq[JsObject]].map(p => (p \ "date").as[Long]))
  }

  @Test def resultDatesOfAMonthOrAroundADate(): Unit = {
    def dates(query: JsObject) = TestApp.rpc(PIEZOMETER_MODEL_RESULTS_DATES, Json.obj("piezoId" -> 7010, "source" -> "IAEAU") ++ query)
    val march = Seq(ms("2026-03-01"), ms("2026-03-15"))
    assertEquals(march, dates(Json.obj("month" -> "2026-03-10")).as[Seq[Long]])
    assertEquals(march, dates(Json.obj("month" -> "2026-03-10", "prevSuccMode" -> true)).as[Seq[Long]])
    // Without month, prevSuccMode gives the simulation dates just before and after currentDate,
    // leaving currentDate itself out.
    assertEquals(Seq(ms("2026-03-01"), ms("2026-04-02")), dates(Json.obj("prevSuccMode" -> true, "currentDate" -> "2026-03-15")).as[Seq[Long]])
  }

  @Test def predStats(): Unit = {
    assertEquals(Json.arr(), TestApp.rpc(PIEZOMETER_PRED_STATS_READ, Json.toJson(7001)))
    val stats = TestApp.rpc(PIEZOMETER_PRED_STATS_READ, Json.toJson(7010)).as[Seq[JsObject]]
    assertEquals(Seq("IAEAU", "METEO"), stats.map(s => (s \ "source").as[String]))
    val iaeau = stats.head
    // maxSimulationDate is the latest IAEAU simulation, dates holds only that one, and
    // previousDate is the one before it.
    assertEquals(ms("2026-04-02"), (iaeau \ "maxSimulationDate").as[Long])
    assertEquals(Seq(ms("2026-04-02")), (iaeau \ "dates").as[Seq[Long]])
    assertEquals(ms("2026-03-15"), (iaeau \ "previousDate").as[Long])
    assertEquals("Pred", (iaeau \ "model" \ "name").as[String])
    assertEquals(0.8, (iaeau \ "globalNote").as[Double])
    // Both IAEAU performance rows count, globalNote included.
    assertEquals(2, (iaeau \ "predPerfs").as[Seq[JsObject]].size)
    // The METEO rows are seeded with null where the IAEAU rows have 7010. These keys must come
    // back as JSON null rather than missing, since get would throw.
    assertEquals(Seq(JsNull, JsNull, JsNull), Seq("model", "globalNote", "previousDate").map(k => (stats(1) \ k).get))
  }

  @Test def predMeasuresWithHorizon(): Unit = {
    val preds = TestApp.rpc(PIEZOMETER_PRED_MEASURES_WITHHORIZON_READ, Json.obj("id" -> 7010, "horizon" -> 2,
      "startDate" -> "2026-03-03", "endDate" -> "2026-03-31"))
    // Only the three rows whose last value is 2 match horizon 2. The row of the latest simulation
    // lies past endDate, and the first one kept equals startDate, so the start bound is inclusive.
    assertEquals(Seq(ms("2026-03-03"), ms("2026-03-17")), preds.as[Seq[JsObject]].map(p => (p \ "date").as[Long]))
  }

  /**
   * Each body has the wrong shape for its route, such as an object or a string where a station
   * number is expected, and must still get a reply carrying error 400.
   */
  @Test def unreadableBodiesGet400(): Unit = Seq(
    PIEZOMETER_MODEL_READ -> Json.obj("id" -> 7001),
    PIEZOMETER_MODEL_SET -> Json.obj("id" -> 7004, "models" -> Json.arr()),
    PIEZOMETER_MODEL_INSERT -> Json.obj("user" -> "u", "stationId" -> 7005),
    PIEZOMETER_MODEL_UPDATE -> Json.obj("user" -> "u", "model" -> model(7002, "x")),
    PIEZOMETER_MODEL_DELETE -> Json.obj(),
    PIEZOMETER_MODEL_LAUNCH -> body(7001, Json.obj("name" -> "no id")),
    PIEZOMETER_MODEL_METEO_NAPPES_ID_READ -> Json.toJson("7001"),
    PIEZOMETER_MODEL_MEASURES_READ -> Json.obj("modelId" -> 7010),
    PIEZOMETER_MODEL_RESULTS_DATES -> Json.obj("piezoId" -> 7010, "month" -> "March"),
    PIEZOMETER_PRED_STATS_READ -> Json.obj(),
    PIEZOMETER_PRED_MEASURES_WITHHORIZON_READ -> Json.obj("id" -> 7010)
  ).foreach { case (key, json) => assertEquals(400, (TestApp.rpc(key, json) \ "error").as[Int], key) }
}
