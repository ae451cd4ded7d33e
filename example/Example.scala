import java.io.File

import org.joda.time.LocalDate

import t1ck.widebase.io.csv.{mbt, swfx}

/**
 * Imports a folder of daily CSV files into a database folder.
 * Arguments: mbt|swfx, database folder, table, CSV folder, from, till (yyyy-MM-dd) [, segment folder]
 */
object Example {
  def main(args: Array[String]) {
    val Array(feed, path, table, source, from, till) = args.take(6)
    val segmented = if (args.length > 6) new File(args(6)) else null
    val processor = if (feed == "mbt") mbt.table else swfx.table
    processor.to(path, table, ",", (record: Array[String]) => record, source,
      LocalDate.parse(from), LocalDate.parse(till))(segmented)
  }
}
