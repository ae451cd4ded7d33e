/*
 * Holds output settings for this package: a capacity, a charset and a byte order, each read from a
 * system property keyed under packageName.
 */
package t1ck.widebase.io.csv.swfx

import java.nio.charset.Charset
import vario.filter.ByteOrder
import widebase.util.SysProps
import widebase.io.column.PropsLike

object Props extends PropsLike {
  val packageName = "t1ck.widebase.io.csv.swfx"

  object capacities {
    var to: Int = _
    // The constructor runs reset once, so to is set before first read; calling reset again rereads
    // the property.
    reset()
    def reset() {
      to = SysProps.getInt(packageName + ".capacities.to", defaultCapacity)
    }
  }
  
  object charsets {
    var to: Charset = _
    reset()
    def reset() {
      to = SysProps.getCharset(packageName + ".charsets.to", defaultCharset)
    }
  }
  
  object orders {
    var to: ByteOrder.ByteOrder = _
    reset()
    def reset() {
      to = SysProps.getOrder(packageName + ".orders.to", defaultOrder)
    }
  }
}
