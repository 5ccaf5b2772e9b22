/*
 * Turns Neo4j HTTP results, each paired with the query that produced it, into log output. The flow
 * stage sorts each pair: a failed request is thrown as Neo4JRequestFailed, an HTTP error status
 * becomes a Neo4JRequestFailed value, and a successful body is read into a string and passed on
 * with its query. The success and error stages parse such (body, query) pairs as JSON, log metric
 * rows or error messages, and emit Done.
 */
package team.supernova.graphite.reader.event.stream.flow

import scala.io.Source
import scala.util.{Failure, Success, Try}
import akka.actor.ActorSystem
import akka.event.{Logging, LoggingAdapter}
import akka.http.scaladsl.model.HttpResponse
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, StreamConverters}
import team.supernova.graphite.reader.event.neo4j.model.response.Results
import team.supernova.graphite.reader.stream.Neo4JRequestFailed
import org.json4s.jackson.JsonMethods.parse
import org.json4s._

class ResponseProcessorFlow(actorSystem: ActorSystem) {

  implicit val system: ActorSystem = actorSystem
  implicit val materializer: ActorMaterializer = ActorMaterializer.create(system)

  private val log: LoggingAdapter = Logging.getLogger(system, this)
  implicit val formats: DefaultFormats.type = DefaultFormats

  val flow: Flow[(Try[HttpResponse], String), Product with Serializable, akka.NotUsed] =
    Flow[(Try[HttpResponse], String)]
      .map {
        case (Success(response), query) =>
          // An error status is returned rather than thrown, so the stream keeps running;
          // downstream must tell this value apart from a (body, query) tuple, hence the Product
          // with Serializable element type.
          if (response.status.isFailure()) {
            Neo4JRequestFailed(Some(response.status.intValue()), query)
          } else {
            // Blocks this stage until the whole entity has been read, since reading the
            // InputStream waits on the materialized byte source.
            val resultString = Source.fromInputStream(response.entity.dataBytes.runWith(StreamConverters.asInputStream())).mkString("")
            log.info(s"received response for query '$query' - '$resultString'")
            (resultString, query)
          }
        case (Failure(ex), query)    =>
          throw Neo4JRequestFailed(query = query, ex = Some(ex))
      }

  val success: Flow[(String, String), akka.Done.type, akka.NotUsed] =
    Flow[(String, String)].map {
      case (response, _) =>
        parse(response).extract[Results].rows.foreach{ row =>
          log.info(s"updated value of metric '${row.name}' to value '${row.value}'")
        }
        akka.Done
      case msg => throw new RuntimeException(s"unexpected message type $msg")
    }

  val error: Flow[(String, String), akka.Done.type, akka.NotUsed] =
    Flow[(String, String)].map {
      // Collects the message of each entry under errors and drops characters below space, such as
      // newlines and tabs, so each message logs on one line.
      case (response, query)    =>
        (parse(response) \ "errors" \ "message").asInstanceOf[JArray].arr.foreach { error => log.error(s"failed query with the following error - '${error.values.asInstanceOf[String].filter(_ >= ' ')}'. query = '$query'") }
        akka.Done
      case msg => throw new RuntimeException(s"unexpected message type $msg")
    }

}

object ResponseProcessorFlow {
  def apply(system: ActorSystem): ResponseProcessorFlow = new ResponseProcessorFlow(system)
}
