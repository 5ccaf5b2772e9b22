/*
 * Case classes for a nested results, data and row response, where each level's rows flattens its
 * children into one list of name/value Row pairs.
 */
package team.supernova.graphite.reader.event.neo4j.model

package object response {

  case class Row(name: String, value: String)

  case class Rows(row: List[Row]) {
    def rows: List[Row] = row
  }

  case class Data(data: List[Rows]) {
    def rows: List[Row] = if (data.nonEmpty) data.flatMap(_.rows) else List()
  }

  case class Results(results: List[Data]) {
    def rows: List[Row] = if (results.nonEmpty) results.flatMap(_.rows) else List()
  }

}
