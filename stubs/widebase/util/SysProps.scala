// Stand-in for the widebase library: typed Java system properties, the default where one is unset.
package widebase.util

import java.nio.charset.Charset

import vario.filter.ByteOrder

object SysProps {
  private def get[T](name: String, default: T)(parse: String => T) =
    Option(System.getProperty(name)).map(parse).getOrElse(default)

  def getInt(name: String, default: Int) = get(name, default)(_.toInt)
  def getCharset(name: String, default: Charset) = get(name, default)(Charset.forName)
  def getOrder(name: String, default: ByteOrder.ByteOrder) = get(name, default)(ByteOrder.withName)
}
