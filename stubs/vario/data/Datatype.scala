// Stand-in for the vario library: the value types that a column file holds.
package vario.data

object Datatype extends Enumeration {
  val Byte, Int, Double, DateTime, String = Value
}
