// Stand-in for the vario library: the byte orders that a writer can use.
package vario.filter

object ByteOrder extends Enumeration {
  type ByteOrder = Value
  val BigEndian, LittleEndian = Value
}
