// Stand-in for the vario library: writes typed values onto a file channel, through a buffer of
// capacity bytes in the given order. Subclasses give charset, capacity and order and may write
// from their own constructor, so this class reads none of them in its own.
package vario.file

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset

import org.joda.time.LocalDateTime

import vario.data.Datatype
import vario.filter.ByteOrder

abstract class FileVariantWriter(channel: FileChannel) {
  val charset: Charset
  def capacity: Int
  def order: ByteOrder.ByteOrder

  var mode: Datatype.Value = Datatype.Byte

  private var buffer: ByteBuffer = null

  private def room(size: Int): ByteBuffer = {
    if (buffer == null)
      buffer = ByteBuffer.allocate(capacity).order(
        if (order == ByteOrder.LittleEndian) java.nio.ByteOrder.LITTLE_ENDIAN
        else java.nio.ByteOrder.BIG_ENDIAN)
    if (buffer.remaining < size) flush()
    buffer
  }

  def isOpen = channel.isOpen

  def flush() {
    if (buffer != null) {
      buffer.flip()
      while (buffer.hasRemaining) channel.write(buffer)
      buffer.clear()
    }
  }

  def close() {
    flush()
    channel.close()
  }

  def position: Long = { flush(); channel.position }
  def position_=(offset: Long) { flush(); channel.position(offset) }

  def write(value: String) {
    val bytes = value.getBytes(charset)
    room(bytes.length).put(bytes)
  }
  def write(value: Byte) { room(1).put(value) }
  def write(value: Int) { room(4).putInt(value) }
  def write(value: Double) { room(8).putDouble(value) }
  def write(value: LocalDateTime) { room(8).putLong(value.toDateTime.getMillis) }
}
