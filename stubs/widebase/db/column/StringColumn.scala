// Stand-in for the widebase library: a growable column of strings.
package widebase.db.column

import scala.collection.mutable.ArrayBuffer

class StringColumn extends ArrayBuffer[String]
