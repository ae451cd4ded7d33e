/*
 * Gives the swfx package its own mbt TableProcessor instance, with Props as the implicit in scope.
 */
package t1ck.widebase.io.csv

import t1ck.widebase.io.csv.mbt.TableProcessor

package object swfx {
  val ref = this
  
  implicit def props: Props.type = Props
  
  object table extends TableProcessor
}
