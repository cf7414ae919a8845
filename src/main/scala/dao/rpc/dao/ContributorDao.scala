/*
 * Looks up a contributor in the referential by id over a RabbitMQ RPC call, blocking until the
 * reply arrives.
 */
package dao.rpc.dao

import javax.inject.{Inject, Singleton}

import domain.input.Contributor
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

@Singleton
class ContributorDao @Inject() (implicit logUtil: LogUtil) extends Producer {

  def getContributor(id: Int): Option[Contributor] = {
    // Blocks the calling thread for up to five minutes, and Try turns a timeout or any exception
    // from the call into None.
    Try(Await.result(sendRPC[Contributor](ReferencialRouting.CONTRIBUTOR_READ_ID,
      Json.obj("id" -> id).toString()), 5.minutes)).toOption
  }

}
