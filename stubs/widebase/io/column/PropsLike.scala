// Stand-in for the widebase library: the defaults of a package's column settings.
package widebase.io.column

import java.nio.charset.{Charset, StandardCharsets}

import vario.filter.ByteOrder

trait PropsLike {
  def defaultCapacity: Int = 4096
  def defaultCharset: Charset = StandardCharsets.UTF_8
  def defaultOrder: ByteOrder.ByteOrder = ByteOrder.BigEndian
}
