/*
 * Tests the CSV importer end to end. Each test writes CSV files into a fresh temporary folder
 * under target, imports one day with Console output captured, then checks the printed lines and
 * reads back the binary column files. csv writes the input, at builds the millisecond timestamps,
 * run imports and returns the printed lines, and column decodes one column file.
 */
package t1ck.widebase.io.csv

import java.io.{ByteArrayOutputStream, File, FileOutputStream, OutputStreamWriter}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.{Files, Paths}
import java.util.zip.GZIPOutputStream

import scala.io.Source

import org.joda.time.{LocalDate, LocalTime}
import org.junit.Assert._
import org.junit.Test

import vario.data.Datatype
import widebase.io.filter.MagicId

class TableProcessorTest {
  /**
   * JUnit creates one instance per test method, so each test gets its own folder and never sees
   * another test's files.
   */
  val root = Files.createTempDirectory(Paths.get("target"), "import").toFile
  val source = new File(root, "csv")
  source.mkdir()
  val day = new LocalDate(2013, 1, 2)
  val header = "time,bid,volume,ask"

  /** Epoch milliseconds of a time on day, in the default zone as the importer reads them. */
  def at(hour: Int, minute: Int, days: Int = 0) =
    // Example: at(0, 1, 1) is 00:01 on 2013-01-03, which lets a test cross midnight.
    day.toLocalDateTime(new LocalTime(hour, minute)).plusDays(days).toDateTime.getMillis

  def csv(name: String, lines: String*) {
    val file = new FileOutputStream(new File(source, name))
    // Closing the writer also closes the GZIPOutputStream, which finishes the gzip stream so the
    // file can be read back.
    val out = new OutputStreamWriter(if (name.endsWith(".gz")) new GZIPOutputStream(file) else file, "UTF-8")
    try lines.foreach(line => out.write(line + "\n")) finally out.close()
  }

  /** Imports day into root/db and returns the printed records. */
  def run(processor: mbt.TableProcessor, segmented: File = null) = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      // The first test expects no 2013-01-03 partition even though the range ends on the next day.
      processor.to(new File(root, "db").getPath, "ticks", ",", (record: Array[String]) => record,
        source.getPath, day, day.plusDays(1))(segmented)
    }
    // Empty output still yields a one-element list holding an empty string.
    out.toString("UTF-8").split("\n").toList
  }

  /** Checks a column file's magic id, value type and record count, and returns its values. */
  def column(dir: String, name: String, valueType: Datatype.Value, order: ByteOrder = ByteOrder.BIG_ENDIAN) = {
    val in = ByteBuffer.wrap(Files.readAllBytes(new File(root, dir + "/" + name).toPath)).order(order)
    // The expected layout is the magic text, one type-id byte, a 4-byte record count, then the
    // values; order applies to the count and the values.
    val magic = new Array[Byte](MagicId.Column.toString.length)
    in.get(magic)
    assertEquals(MagicId.Column.toString, new String(magic, "UTF-8"))
    assertEquals(valueType.id, in.get.toInt)
    // List.fill evaluates the match once per record, so the values are read in file order.
    val values = List.fill(in.getInt)(valueType match {
      case Datatype.DateTime => in.getLong
      case Datatype.Int => in.getInt
      case Datatype.Double => in.getDouble
    })
    assertFalse("values beyond the record count", in.hasRemaining)
    values
  }

  @Test def mbtMergesOneDaysFilesByTimestamp() {
    csv("a_20130102.csv", header, at(12, 0) + ",1.5,10,2.5", at(12, 2) + ",1.25,11,2.25")
    csv("b_20130102.csv", header, at(12, 1) + ",3.5,20,4.5")
    csv("b_20130103.csv", header, at(12, 3, 1) + ",9.5,90,9.5")

    // The rows interleave across files by timestamp (12:00 from a, 12:01 from b, 12:02 from a),
    // and bid prints last, as reorder moves it.
    assertEquals(List(
      "2013-01-02T12:00:00.000,10,2.5,1.5",
      "2013-01-02T12:01:00.000,20,4.5,3.5",
      "2013-01-02T12:02:00.000,11,2.25,1.25"), run(mbt.table))

    val dir = "db/2013-01-02/ticks"
    assertEquals(List("time", "volume", "ask", "bid"), Source.fromFile(new File(root, dir + "/.d")).getLines.toList)
    assertEquals(List(at(12, 0), at(12, 1), at(12, 2)), column(dir, "time", Datatype.DateTime))
    assertEquals(List(10, 20, 11), column(dir, "volume", Datatype.Int))
    assertEquals(List(2.5, 4.5, 2.25), column(dir, "ask", Datatype.Double))
    assertEquals(List(1.5, 3.5, 1.25), column(dir, "bid", Datatype.Double))
    assertFalse(new File(root, "db/2013-01-03").exists)
  }

  @Test def swfxReadsGzippedFiles() {
    csv("x_20130102.csv.gz", header, at(9, 30) + ",1.5,7,2.5")

    assertEquals(List("2013-01-02T09:30:00.000,7,2.5,1.5"), run(swfx.table))
    assertEquals(List(7), column("db/2013-01-02/ticks", "volume", Datatype.Int))
  }

  @Test def orderSettingWritesLittleEndian() {
    // The setting is named under swfx but is checked through mbt; reset makes the new value take
    // effect, and the finally block restores the big-endian default.
    System.setProperty("t1ck.widebase.io.csv.swfx.orders.to", "LittleEndian")
    swfx.Props.orders.reset()
    try {
      csv("a_20130102.csv", header, at(12, 0) + ",1.5,258,2.5")
      run(mbt.table)
      // 258 is bytes 01 02, so reading it in the wrong order would give 33619968.
      assertEquals(List(258), column("db/2013-01-02/ticks", "volume", Datatype.Int, ByteOrder.LITTLE_ENDIAN))
    } finally {
      System.clearProperty("t1ck.widebase.io.csv.swfx.orders.to")
      swfx.Props.orders.reset()
    }
  }

  @Test def partitionsGoUnderSegmentedFolderAndSplitAtMidnight() {
    csv("a_20130102.csv", header, at(23, 58) + ",1.5,1,2.5", at(23, 59) + ",1.5,2,2.5", at(0, 1, 1) + ",1.5,3,2.5")

    run(mbt.table, new File(root, "segment"))
    assertEquals(List(1, 2), column("segment/2013-01-02/ticks", "volume", Datatype.Int))
    assertEquals(List(3), column("segment/2013-01-03/ticks", "volume", Datatype.Int))
    assertEquals(List("time", "volume", "ask", "bid"),
      Source.fromFile(new File(root, "segment/2013-01-03/ticks/.d")).getLines.toList)
    // With a segment folder, nothing is written under db.
    assertFalse(new File(root, "db").exists)
  }

  @Test def emptyAndHeaderOnlyFilesAreSkipped() {
    csv("a_20130102.csv", header, at(12, 0) + ",1.5,10,2.5", at(12, 2) + ",1.5,11,2.5")
    csv("b_20130102.csv")
    csv("c_20130102.csv", header)
    csv("d_20130102.csv", header, at(12, 1) + ",1.5,20,2.5")

    run(mbt.table)
    // The volumes 10, 20, 11 show that the row in file d is still merged after the empty file and
    // the header-only file.
    assertEquals(List(10, 20, 11), column("db/2013-01-02/ticks", "volume", Datatype.Int))
  }
}
