/*
 * Gives the mbt package a table processor and makes the swfx Props settings an implicit in scope.
 */
package t1ck.widebase.io.csv

import t1ck.widebase.io.csv.swfx.Props

package object mbt {
  val ref = this
  
  implicit def props: Props.type = Props
  
  object table extends TableProcessor
}
