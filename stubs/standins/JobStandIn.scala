// Stand-in for the job service (JOB_EXECUTE_RPC), which commands other machines: it only answers that it accepted the job.
package standins

import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Rabbit, RoutingStore}
import play.api.libs.json.Json

object JobStandIn {
  /** Consumes job requests on a queue that lives as long as the connection and answers {"id": job id, "accepted": true}. */
  def start(): Unit = {
    val channel = Rabbit.connect().createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, RoutingStore.RPC_EXCHANGE, JobRouting.JOB_EXECUTE_RPC)
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        if (props.getReplyTo != null) {
          val answer = Json.obj("id" -> (Json.parse(new String(body, UTF_8)) \ "id").toOption, "accepted" -> true)
          channel.basicPublish("", props.getReplyTo, new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build(),
            answer.toString.getBytes(UTF_8))
        }
    })
  }

  def main(args: Array[String]): Unit = {
    start()
    println(s"Answering ${JobRouting.JOB_EXECUTE_RPC}; stop with Ctrl-C")
  }
}
