/*
 * Checks that the application answers a ping over RabbitMQ and serves the solution codes present
 * after start: 1 to 3 and -118 through -100, with no duplicates.
 */
package support

import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class StartTest {

  @Test def answersPingOverRabbitMQ(): Unit =
    assertEquals("ok", (TestApp.rpc("PIEZOMETRY_PING", Json.obj()) \ "status").as[String])

  @Test def solutionsWrittenAtStartAreServed(): Unit = {
    val codes = TestApp.rpc(PiezometryRouting.PIEZOMETER_SOLUTION_ALL_READ, Json.obj()).as[Seq[JsObject]]
      .map(s => (s \ "codeSolution").as[Int])
    assertTrue((Seq(1, 2, 3) ++ (-118 to -100)).forall(codes.contains), codes.toString)
    assertEquals(codes.distinct, codes)
  }
}
