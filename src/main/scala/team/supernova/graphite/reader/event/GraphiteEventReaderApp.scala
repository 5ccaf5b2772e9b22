package team.supernova.graphite.reader.event

import akka.stream.{ActorMaterializer, ActorMaterializerSettings}
import akka.actor.ActorSystem
import akka.stream.scaladsl.Sink
import team.supernova.graphite.reader.event.stream.graph.GraphiteEventReaderGraph
import team.supernova.graphite.reader.stream.globalDecider

object GraphiteEventReaderApp extends App {

  implicit val actorSystem: ActorSystem = ActorSystem("hubble-graphite-event-reader")
  /**
   * Errors in any stage materialized here are handled by globalDecider.
   */
  implicit val materializer: ActorMaterializer = ActorMaterializer(
    ActorMaterializerSettings(actorSystem).withSupervisionStrategy(globalDecider)
  )(actorSystem)

  /**
   * Emitted elements are discarded; the graph runs only for its side effects.
   */
  val resultSink = Sink.ignore

  GraphiteEventReaderGraph(actorSystem).flow(resultSink).run()(materializer)
}
