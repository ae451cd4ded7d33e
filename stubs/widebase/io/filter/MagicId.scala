// Stand-in for the widebase library: the magic ids at the head of its files.
package widebase.io.filter

object MagicId extends Enumeration {
  val Column = Value("COLUMN")
}
