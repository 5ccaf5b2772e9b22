/*
 * Defines the shared supervision decider and the exceptions used by the reader streams.
 */
package team.supernova.graphite.reader

import akka.stream.Supervision
import team.supernova.graph.messages.GraphiteEvent

package object stream {

  /**
   * Only UnknownMessageType drops the element and continues. Any other failure stops the stream.
   */
  val globalDecider: Supervision.Decider = {
    case _: UnknownMessageType  => Supervision.Resume
    case _                      => Supervision.Stop
  }

  case class MissingValueException(value: String, ge: GraphiteEvent) extends Exception
  case class Neo4JRequestFailed(statusCode: Option[Int] = None, query: String, ex: Option[Throwable] = None) extends Exception
  case class UnknownMessageType() extends Exception
}
