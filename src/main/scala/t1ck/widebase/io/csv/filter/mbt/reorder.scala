package t1ck.widebase.io.csv.filter.mbt

import scala.collection.mutable.Buffer

/**
 * Moves a record's second value to its end, as TableProcessor moves the second label, so that
 * values stay under their labels.
 */
case class reorder() extends (Buffer[String] => Buffer[String]) {
  def apply(record: Buffer[String]) = record += record.remove(1)
}
