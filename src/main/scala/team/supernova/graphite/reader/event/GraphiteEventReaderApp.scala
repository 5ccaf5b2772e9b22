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

  val graph = GraphiteEventReaderGraph(actorSystem).flow(resultSink)

  /**
   * The graph completes once an event with a missing value has been committed; it is run again so
   * the consumer goes on from the next event. A failure ends it.
   */
  def run(): Unit = graph.run()(materializer).foreach(_ => run())(actorSystem.dispatcher)

  run()
}
