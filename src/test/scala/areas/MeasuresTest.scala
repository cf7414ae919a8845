/*
 * Tests the piezometer measure RPC endpoints over stations 4001–4010: raw and typed reads,
 * per-type statistics, data types, withdrawal tables, typed and raw writes, range replace, reset,
 * purge, linked reads and the several-per-day check. seed clears the range, creates ten stations
 * with codebss BSS plus the code, adds data type 4901, and gives each write test its own station's
 * measures so the tests do not interfere. It also creates per-station withdrawal tables named
 * after the lower-cased codebss. Rows for 4002 and 4003 are dated relative to now(), so the
 * last-week, last-month and per-day windows match whenever the tests run.
 */
package areas

import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, JsValue, Json}
import support.TestApp.{rpc, sql}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MeasuresTest {
  /**
   * Epoch milliseconds for a local time on a day of 2020, in the JVM's default zone. For example,
   * ms(3, 5, 8) is the 08:00 measure of station 4001.
   */
  private def ms(m: Int, d: Int, h: Int = 0) = new DateTime(2020, m, d, h, 0).getMillis
  private def rows(js: JsValue) = js.as[Seq[JsObject]]
  /**
   * Reads typed measures for one station, with data type -1 by default. Any extra filters are
   * merged into the body.
   */
  private def typed(id: Int, dataType: Int = -1, more: JsObject = Json.obj()) =
    rows(rpc(PIEZOMETER_MEASURE_TYPE_ALL_READ, Json.obj("id" -> id, "dataType" -> dataType) ++ more))
  /**
   * Returns None when the field is absent or null, so missing corrected values compare as None.
   */
  private def field(r: JsObject, name: String) = (r \ name).asOpt[Double]
  private def measure(id: Int, date: String, value: Double, more: JsObject = Json.obj()) =
    Json.obj("piezoId" -> id, "dataType" -> -1, "date" -> date, "value" -> value) ++ more
  /**
   * One column layout shared by the three withdrawal tables, so they are created identically.
   */
  private val sample = "(dateprelevement timestamp, heureprelevement timestamp, valeur float8, usage text, preleveur float8)"

  /**
   * Station 4001 has three type -1 measures over two days plus one type 4901 measure. Event 1 of
   * station 4009 falls inside the reset range; event 2 falls after it.
   */
  @BeforeAll def seed(): Unit = sql(
    s"""delete from chroniques_brutes where codepiezometre between 4000 and 4999;
       |delete from evenements where codepiezometre between 4000 and 4999;
       |delete from piezometres where codepiezometre between 4000 and 4999;
       |delete from piezometres_types_donnees where id between 4000 and 4999;
       |drop table if exists piezometre_prelevement_bss4001, piezometre_prelevement_bss4002, piezometre_prelevement_bss4003;
       |insert into piezometres (codepiezometre, codebss) select i, 'BSS' || i from generate_series(4001, 4010) i;
       |insert into piezometres_types_donnees (id, nom, unite) values (4901, 'Pluie', 'mm');
       |insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurmesurecorrigee, valeurngf, statutmesure,
       |  qualificationmesure, codepoint) values
       |(4001, -1, '2020-03-05 08:00', 10, 10.5, 90, 2, 1, 1), (4001, -1, '2020-03-05 18:00', 11, null, null, 1, null, 1),
       |(4001, -1, '2020-03-07 12:00', 12, null, null, 3, 2, 2), (4001, 4901, '2020-03-06 10:00', 5, null, null, 1, null, null),
       |(4002, -1, now() - interval '1 day', 20, 21, null, 1, null, null), (4002, -1, now() - interval '10 days', 22, null, null, 1, null, null),
       |(4002, 4901, now() - interval '1 day', 99, null, null, 1, null, null),
       |(4005, -1, '2020-01-01 10:00', 1, null, null, 1, null, null),
       |(4006, -1, '2020-01-01 10:00', 1, null, null, 1, null, 1), (4006, -1, '2020-01-02 10:00', 2, null, null, 1, null, 1),
       |(4007, -1, '2020-01-01 10:00', 1, 1.2, null, 2, null, null),
       |(4008, -1, '2020-01-01 10:00', 1, null, null, 1, null, null), (4008, -1, '2020-01-02 10:00', 2, null, null, 1, null, null),
       |(4008, -1, '2020-01-05 10:00', 5, null, null, 1, null, null), (4008, 4901, '2020-01-02 10:00', 7, null, null, 1, null, null),
       |(4009, -1, '2020-02-01 10:00', 5, 5.5, null, 2, 1, 1), (4009, -1, '2020-02-02 10:00', 6, 6.6, null, 3, 1, 1),
       |(4009, -1, '2020-02-03 10:00', 7, 7.7, null, 2, 1, 2),
       |(4010, -1, '2020-02-01 10:00', 1, null, null, 1, null, 1), (4010, -1, '2020-02-02 10:00', 2, null, null, 2, null, 1),
       |(4010, -1, '2020-02-03 10:00', 3, null, null, 1, null, 1);
       |insert into evenements (codepiezometre, numero, dateevenement, valeurcalee) values
       |(4009, 1, '2020-02-02 09:00', 0.5), (4009, 2, '2020-03-15 09:00', 0.7);
       |create table piezometre_prelevement_bss4001 $sample;
       |insert into piezometre_prelevement_bss4001 values ('2020-03-05', '2020-03-05 09:30', 1.5, 'AEP', 3),
       |('2020-03-06', '2020-03-06 09:30', 2.5, null, null), ('2020-03-09', '2020-03-09 09:30', 3.5, null, null);
       |create table piezometre_prelevement_bss4002 $sample;
       |create table piezometre_prelevement_bss4003 $sample;
       |insert into piezometre_prelevement_bss4002 values (current_date - 2, now(), 3, null, null), (current_date - 2, now(), 1, null, null),
       |(current_date - 40, now(), 7, null, null);
       |insert into piezometre_prelevement_bss4003 values (current_date - 2, now(), 2, null, null)""".stripMargin)

  @Test def bruteMeasuresCoverWholeDaysOfAllTypes(): Unit = {
    // The start and end are mid-day and just past midnight, yet all measures of both whole days
    // are returned, for every type, and the later day is excluded. value is the corrected 10.5
    // where present, and initialValue is the raw 10.
    val r = rows(rpc(PIEZOMETER_MEASURE_BRUTE_READ, Json.obj("id" -> 4001, "startDate" -> "2020-03-05T12:00:00", "endDate" -> "2020-03-06T01:00:00")))
    assertEquals(Seq(ms(3, 5, 8), ms(3, 5, 18), ms(3, 6, 10)), r.map(m => (m \ "date").as[Long]))
    assertEquals((Some(10.5), Some(10.0), Some(4901)), (field(r.head, "value"), field(r.head, "initialValue"), (r(2) \ "typeId").asOpt[Int]))
  }

  @Test def statisticsPerType(): Unit =
    // Type -1 counts 3 measures, first at ms(3, 5, 8) and last at ms(3, 7, 12). Type 4901's single
    // measure is both its first and last.
    assertEquals(Seq((-1, 3, ms(3, 5, 8), ms(3, 7, 12)), (4901, 1, ms(3, 6, 10), ms(3, 6, 10))),
      rows(rpc(PIEZOMETER_MEASURE_STATISTICS_GENERAL_READ, Json.obj("id" -> 4001)))
        .map(s => ((s \ "typeId").as[Int], (s \ "countTotal").as[Int], (s \ "startDate").as[Long], (s \ "endDate").as[Long])))

  @Test def sampleMeasuresOfTheStationTable(): Unit = {
    // The start is 10:00, but the withdrawal of that day is still returned, so the date is
    // compared by day. An end at the next midnight keeps two rows, so the end day is included.
    val r = rows(rpc(PIEZOMETER_SAMPLE_MEASURE_READ, Json.obj("id" -> 4001, "startDate" -> "2020-03-05T10:00:00")))
    assertEquals(Seq(1.5, 2.5, 3.5), r.map(s => (s \ "value").as[Double]))
    assertEquals((4001, Some("AEP")), ((r.head \ "piezometerId").as[Int], (r.head \ "usage").asOpt[String]))
    assertEquals(2, rows(rpc(PIEZOMETER_SAMPLE_MEASURE_READ, Json.obj("id" -> 4001, "startDate" -> "2020-03-05T10:00:00",
      "endDate" -> "2020-03-06T00:00:00"))).size)
  }

  @Test def dataTypes(): Unit = assertTrue(rows(rpc(PIEZOMETER_DATA_TYPES_ALL_READ, Json.obj()))
    .contains(Json.obj("id" -> 4901, "label" -> "Pluie", "unit" -> "mm")))

  @Test def typedMeasuresAndTheirFilters(): Unit = {
    // value falls back to the raw value when no correction exists: 10.5 is corrected, while 11 and
    // 12 are raw.
    assertEquals(Seq(Some(10.5), Some(11.0), Some(12.0)), typed(4001).map(field(_, "value")))
    // validOnly keeps the status 2 and 3 measures and drops the status 1 one at 18:00.
    assertEquals(Seq(ms(3, 5, 8), ms(3, 7, 12)), typed(4001, more = Json.obj("validOnly" -> true)).map(m => (m \ "date").as[Long]))
    assertEquals(Seq(Some(11.0)), typed(4001, more = Json.obj("status" -> Seq(1), "validOnly" -> false)).map(field(_, "value")))
    // codepoint 2 selects only the 12:00 measure. An empty qualifications list applies no
    // qualification filter.
    assertEquals(Seq(Some(12.0)), typed(4001, more = Json.obj("codepoint" -> 2, "qualifications" -> Seq[Int]())).map(field(_, "value")))
    // The end at midnight of the 5th still includes the 08:00 measure that day with qualification
    // 1, so the end covers the whole day.
    assertEquals(Seq(Some(10.5)), typed(4001, more = Json.obj("qualifications" -> Seq(1), "endDate" -> "2020-03-05T00:00:00"))
      .map(field(_, "value")))
    assertEquals(Seq(Some(5.0)), typed(4001, 4901).map(field(_, "value")))
  }

  @Test def typedUpdateCorrectsOrInserts(): Unit = {
    // The existing key (4005 at 10:00) counts as an update: it keeps raw 1 as initialValue and
    // stores 1.5 as the corrected value, with NGF and status. The new date counts as an insert,
    // with value and initialValue both 3. updateLogin is the body's user on both.
    assertEquals(Json.obj("update" -> 1, "insert" -> 1, "delete" -> 0), rpc(PIEZOMETER_MEASURES_TYPE_UPDATE, Json.obj("user" -> "val",
      "measures" -> Seq(measure(4005, "2020-01-01T10:00:00", 1.5, Json.obj("NGF" -> 99.5, "status" -> 2)), measure(4005, "2020-01-02T10:00:00", 3)))))
    val r = typed(4005)
    assertEquals(Seq((Some(1.5), Some(1.0), Some(99.5), Some(2), Some("val")), (Some(3.0), Some(3.0), None, None, Some("val"))),
      r.map(m => (field(m, "value"), field(m, "initialValue"), field(m, "NGF"), (m \ "status").asOpt[Int], (m \ "updateLogin").asOpt[String])))
  }

  @Test def typedDeleteByKey(): Unit = {
    // The key includes codepoint. The first entry matches the measure on codepoint 1 and deletes
    // it. The second omits codepoint, matches nothing, and leaves the earlier measure.
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), rpc(PIEZOMETER_MEASURES_TYPE_DELETE, Json.obj("measures" ->
      Seq(measure(4006, "2020-01-02T10:00:00", 0, Json.obj("codepoint" -> 1)), measure(4006, "2020-01-01T10:00:00", 0)))))
    assertEquals(Seq(ms(1, 1, 10)), typed(4006).map(m => (m \ "date").as[Long]))
  }

  @Test def rawUpdateKeepsCorrection(): Unit = {
    // A raw update changes only the raw value, so the existing correction 1.2 stays while
    // initialValue becomes 2. The new measure has both set to 4.
    assertEquals(Json.obj("update" -> 1, "insert" -> 1, "delete" -> 0), rpc(PIEZOMETER_MEASURES_RAW_UPDATE, Json.obj("user" -> "raw",
      "measures" -> Seq(measure(4007, "2020-01-01T10:00:00", 2, Json.obj("status" -> 2)), measure(4007, "2020-01-03T10:00:00", 4)))))
    assertEquals(Seq((Some(1.2), Some(2.0)), (Some(4.0), Some(4.0))), typed(4007).map(m => (field(m, "value"), field(m, "initialValue"))))
  }

  @Test def rawReplaceOverTheRange(): Unit = {
    // The two type -1 measures inside the range are deleted and the one new measure is inserted.
    // The measure after the end and the type 4901 measure on a day within the range survive.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 2), rpc(PIEZOMETER_MEASURES_RAW_REPLACE, Json.obj("user" -> "rep",
      "start" -> "2020-01-01T00:00:00", "end" -> "2020-01-03T00:00:00", "measures" -> Seq(measure(4008, "2020-01-02T12:00:00", 9)))))
    assertEquals(Seq((ms(1, 2, 12), Some(9.0)), (ms(1, 5, 10), Some(5.0))), typed(4008).map(m => ((m \ "date").as[Long], field(m, "value"))))
    assertEquals(1, typed(4008, 4901).size)
  }

  @Test def resetClearsSelectedCorrectionsAndTechnicalEvents(): Unit = {
    // Only the first measure has status 2 on codepoint 1. It falls back to raw 5 with status 1 and
    // no qualification. The status 3 measure and the one on codepoint 2 keep their corrections.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), rpc(PIEZOMETER_MEASURES_TYPE_RESET, Json.obj("id" -> 4009,
      "startDate" -> "2020-02-01T00:00:00", "endDate" -> "2020-02-28T00:00:00", "user" -> "rst", "dataType" -> -1,
      "selectFilters" -> Json.obj("status" -> Seq(2)), "codepoint" -> 1)))
    assertEquals(Seq((Some(5.0), Some(1), None), (Some(6.6), Some(3), Some(1)), (Some(7.7), Some(2), Some(1))), typed(4009)
      .map(m => (field(m, "value"), (m \ "status").asOpt[Int], (m \ "qualification").asOpt[Int])))
    val calibrations = support.TestApp.database.withConnection { implicit c =>
      anorm.SQL("select valeurcalee from evenements where codepiezometre = 4009 order by numero").as(anorm.SqlParser.get[Option[Double]](1).*)
    }
    // The calibration of event 1, inside the range, is cleared. Event 2, after the end date, keeps
    // 0.7.
    assertEquals(Seq(None, Some(0.7)), calibrations)
  }

  @Test def purgeDeletesSelectedMeasures(): Unit = {
    // Status 1 on codepoint 1 selects the first and third measures, and the empty qualifications
    // list adds no filter. Only the status 2 measure remains.
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 2), rpc(PIEZOMETER_MEASURES_RAW_DELETE, Json.obj("id" -> 4010,
      "startDate" -> "2020-02-01T00:00:00", "endDate" -> "2020-02-28T00:00:00", "dataType" -> -1,
      "selectFilters" -> Json.obj("status" -> Seq(1), "qualifications" -> Seq[Int]()), "codepoint" -> 1)))
    assertEquals(Seq(ms(2, 2, 10)), typed(4010).map(m => (m \ "date").as[Long]))
  }

  @Test def linkedMeasuresOfTheLastOccurences(): Unit =
    // One week back keeps only the measure from a day ago, with its corrected 21; the one ten days
    // old falls outside. The type 4901 measure from the same day is not returned.
    assertEquals(Seq((4002, Some(21.0))), rows(rpc(PIEZOMETER_LINKED_MEASURES_READ, Json.obj("id" -> 4002, "occurence" -> "week",
      "nbOccurence" -> 1))).map(m => ((m \ "id").as[Int], field(m, "value"))))

  @Test def linkedWithdrawalsOfTheLastOccurences(): Unit =
    // One month back keeps the two withdrawals of station 4002 from two days ago and the one of
    // station 4003, and drops the 40-day-old one. Station 4004 has no withdrawal table and
    // contributes nothing.
    assertEquals(Seq((4002, 3.0), (4002, 1.0), (4003, 2.0)), rows(rpc(PIEZOMETER_LINKED_PREL_READ, Json.obj("ids" -> Seq(4002, 4003, 4004),
      "occurence" -> "month", "nbOccurence" -> 1))).map(m => ((m \ "id").as[Int], (m \ "value").as[Double])))

  @Test def productionWithdrawalsPerDay(): Unit = {
    // Values are summed per day at local midnight, oldest first. Two days ago gives 3 + 1 from
    // 4002 plus 2 from 4003 = 6, and 40 days ago gives 7.
    val days = Seq(40, 2).map(DateTime.now.withTimeAtStartOfDay.minusDays(_).getMillis)
    assertEquals(days.zip(Seq(7.0, 6.0)), rows(rpc(PIEZOMETERS_LINKED_PREL_READ, Json.obj("ids" -> Seq(4002, 4003))))
      .map(m => ((m \ "date").as[Long], (m \ "value").as[Double])))
  }

  @Test def severalDataPerDay(): Unit = {
    // Station 4001 has two type -1 measures on the same day, so the answer is true. Type 4901 has
    // a single measure, so it is false.
    assertEquals(Json.toJson(true), rpc(PIEZOMETER_HAS_SEVERAL_DATA_READ, Json.obj("stationId" -> 4001, "typeId" -> -1)))
    assertEquals(Json.toJson(false), rpc(PIEZOMETER_HAS_SEVERAL_DATA_READ, Json.obj("stationId" -> 4001, "typeId" -> 4901)))
  }

  @Test def badInputAndUnknownStation(): Unit = {
    // Station 4999 has no row, so all three reads answer 404.
    Seq(PIEZOMETER_MEASURE_BRUTE_READ, PIEZOMETER_SAMPLE_MEASURE_READ, PIEZOMETER_MEASURE_TYPE_ALL_READ).foreach(key =>
      assertEquals(404, (rpc(key, Json.obj("id" -> 4999, "dataType" -> -1)) \ "error").as[Int], key))
    val period = Json.obj("startDate" -> "2020-01-01T00:00:00", "endDate" -> "2020-01-02T00:00:00", "dataType" -> -1, "user" -> "u")
    // Each body lacks a required field or gives it the wrong type. For example, the replace body
    // has no end, and the linked withdrawal body has ids as a number. Every key must answer 400.
    Seq(PIEZOMETER_MEASURE_BRUTE_READ -> Json.obj("id" -> "x"), PIEZOMETER_SAMPLE_MEASURE_READ -> Json.obj(),
      PIEZOMETER_MEASURE_TYPE_ALL_READ -> Json.obj("id" -> 4001), PIEZOMETER_MEASURE_STATISTICS_GENERAL_READ -> Json.obj(),
      PIEZOMETER_MEASURES_TYPE_UPDATE -> Json.obj("measures" -> Seq[JsObject]()), PIEZOMETER_MEASURES_TYPE_DELETE -> Json.obj(),
      PIEZOMETER_MEASURES_RAW_UPDATE -> Json.obj("user" -> "u", "measures" -> Seq(Json.obj("piezoId" -> 4001))),
      PIEZOMETER_MEASURES_RAW_REPLACE -> Json.obj("user" -> "u", "measures" -> Seq[JsObject](), "start" -> "2020-01-01T00:00:00"),
      PIEZOMETER_MEASURES_TYPE_RESET -> (period ++ Json.obj("id" -> 4009, "selectFilters" -> Json.obj())),
      PIEZOMETER_MEASURES_RAW_DELETE -> (period ++ Json.obj("id" -> 4010, "codepoint" -> 1)),
      PIEZOMETER_LINKED_MEASURES_READ -> Json.obj("id" -> 4002, "occurence" -> "week"),
      PIEZOMETER_LINKED_PREL_READ -> Json.obj("ids" -> 4002, "occurence" -> "week", "nbOccurence" -> 1),
      PIEZOMETERS_LINKED_PREL_READ -> Json.obj(), PIEZOMETER_HAS_SEVERAL_DATA_READ -> Json.obj("stationId" -> 4001))
      .foreach { case (key, body) => assertEquals(400, (rpc(key, body) \ "error").as[Int], key) }
  }
}
