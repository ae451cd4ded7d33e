// Stand-in for the widebase library: a database folder whose tables are saved by partition,
// each column as <root>/<partition>/<table>/<name>, one value a line.
package widebase.db

import java.io.{File, PrintWriter}

import widebase.db.column.StringColumn

object instance {
  def apply(root: String) = new Database(root)

  class Database(root: String) {
    object tables {
      object save {
        def col(table: String, name: String, column: StringColumn, partition: String) {
          val dir = new File(root + "/" + partition + "/" + table)
          dir.mkdirs()
          val out = new PrintWriter(new File(dir, name), "UTF-8")
          try column.foreach(out.println) finally out.close()
        }
      }
    }
  }
}
