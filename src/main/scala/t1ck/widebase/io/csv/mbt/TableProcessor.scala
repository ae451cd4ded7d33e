package t1ck.widebase.io.csv.mbt

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.FilenameFilter
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.zip.GZIPInputStream

import scala.Array.canBuildFrom
import scala.collection.mutable.ArrayBuffer
import scala.util.matching.Regex
import scala.collection.mutable.Buffer

import org.joda.time.LocalDate

import org.joda.time.LocalDateTime
import net.liftweb.common.Loggable
import net.liftweb.common.Logger

import t1ck.widebase.io.csv.filter.mbt.reorder
import t1ck.widebase.io.csv.swfx.Props

import vario.data.Datatype
import vario.file.FileVariantWriter

import widebase.db
import widebase.db.column.StringColumn
import widebase.io.filter.MagicId

trait TableProcessor extends Logger with Loggable {

  /**
   * Small adapter
   */
  def to(
    path: String,
    table: String,
    delimiter: String,
    filter: (Array[String]) => Array[String],
    source: String,
    from: LocalDate,
    till: LocalDate)(implicit segmented: File = null): Unit =
    // segmented defaults to null, which selects path as the root.
    to(
      new File(path),
      table,
      delimiter,
      filter,
      new File(source),
      from, till)(segmented)

  /**
   * Iterates through a directory with csv files (filename format: .*_YYYYMMDD.csv or .*_YYYYMMDD.csv.gz)
   * and writes their records, merged by timestamp, to corresponding columns partitioned on a daily basis.
   *
   * The contents of the csv file has to be in the following format:
   * - The first record is a header containing the column names
   * - The first column is always a timestamp (which will be used as partitioning key)
   * - The column types are timestamp, int, double, double
   * - Values are separated by the given delimiter
   */
  protected def to(
    path: File,
    table: String,
    delimiter: String,
    filter: (Array[String] => Array[String]),
    source: File,
    from: LocalDate,
    till: LocalDate)(implicit segmented: File): Unit = {

    /**
     * Helper function: write number of records in column headers
     */
    def writeRecords(
      numberOfRecords: Int,
      buffer: ArrayBuffer[FileVariantWriter]): Unit = {
      buffer.foreach((writer: FileVariantWriter) => {
        if (writer.isOpen) {
          writer.flush()
          writer.mode = Datatype.Byte
          // Offset is the byte length of the magic id plus the one value-type byte written in
          // initWriters, which lands on the Int slot reserved there. Flushing first puts all
          // buffered values on the channel before the writer moves back.
          writer.position = MagicId.Column.toString().getBytes(writer.charset).size + 1
          writer.mode = Datatype.Int
          writer.write(numberOfRecords) // Number of elements
        }
      })
    }

    /**
     * Helper function: close all writers
     */
    def releaseWriters(buffer: ArrayBuffer[FileVariantWriter]): Unit = {
      buffer.foreach((writer: FileVariantWriter) => {
        // Release columns
        if (writer.isOpen) {
          writer.close()
        }
      })
      buffer.clear()
    }

    val files = source.listFiles(new FilenameFilter {
      def accept(dir: File, name: String) =
        """^.*_.*[.](csv|csv.gz)$""".r.findFirstIn(name) != None
    }).toBuffer
    val valueTypes = Array(Datatype.DateTime, Datatype.Int, Datatype.Double, Datatype.Double)

    val readers = new ArrayBuffer[BufferedReader]
    val writers = new ArrayBuffer[FileVariantWriter]
    var i = from
    // till is exclusive; one day is processed per pass.
    while (i.compareTo(till) < 0) {
      // For 2013-01-02 this matches names ending in _20130102.csv or _20130102.csv.gz.
      val pattern = new Regex("^.*_" + i.toString("yyyyMMdd") + """[.](csv|csv.gz)$""")
      val todaysFile = files.filter(file => pattern.findFirstIn(file.getName()) != None)

      // Both counters restart each day, so the closing message reports that day's total only.
      var numberOfRecordsOnPart = 0
      var numberOfRecordsLoaded = 0

      try {
        // Walk through todays data
        todaysFile.foreach(file => {
          if (file.getName().endsWith(".gz"))
            readers += new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))
          else
            readers += new BufferedReader(new FileReader(file))
        })

        var labels: StringColumn = null

        {
          // Skip leading records and read labels (first read of each file)
          // The loop walks a snapshot of readers; current keeps readers and todaysFile indices in
          // step with it and is stepped back after a removal.
          var current = 0
          var ignoreRecords = 1
          var labelRecord = 1
          readers.toList.foreach(reader => {
            var r = 1
            while (r <= ignoreRecords) {
              val line = reader.readLine()
              if (line != null) {

                // Read labels
                if (labels == null)
                  if (r == labelRecord) {
                    labels = new StringColumn
                    val header = line.split(delimiter).toBuffer
                    // Moves the second label to the end, e.g. [time, a, b, c] becomes [time, b, c,
                    // a]. Only the first file whose header line is not null supplies the labels.
                    header += header.remove(1)
                    header.foreach(labels += _)
                  }

                r = r + 1
              } else {
                // File is empty, remove reader
                warn("Skipped: " + todaysFile(current).getName())
                readers.remove(current)
                todaysFile.remove(current)
                current = current - 1
                r = ignoreRecords + 1
              }
            }
            current = current + 1
          })
        }

        // Handle first records
        val records = new ArrayBuffer[Buffer[String]]

        {
          var current = 0
          // Walks a snapshot of readers, as above
          readers.toList.foreach(reader => {
            val line = reader.readLine()
            // A blank first data line is treated like an empty file and the file is dropped for
            // the day.
            if (line != null && !line.isEmpty())
              records += reorder().apply(line.split(delimiter).toBuffer)
            else {
              // File is empty, remove
              warn("Skipped: " + todaysFile(current).getName())
              readers.remove(current)
              todaysFile.remove(current)
              current = current - 1
            }
            current = current + 1
          })
        }

        var dir: File = null
        val dbi =
          // A non-null segmented directory replaces path as the root for the database and the
          // partition directories.
          if (segmented == null) db.instance(path.getPath())
          else db.instance(segmented.getPath())

        /**
         * Helper function: FileWriter initialization
         */
        def initWriters(values: Array[Datatype.Value],
          buffer: ArrayBuffer[FileVariantWriter]) = {
          {
            var valueType = values.toIterator
            labels.foreach(label => {

              // Create schema files for each column
              val filename = dir.getPath() + "/" + label
              // If file exists, delete
              val file = new File(filename)
              // Existing column files are deleted, so a rerun for the same day overwrites rather
              // than appends.
              if (file.exists()) file.delete()

              val valueTypeOf = valueType.next
              // Create
              val channel = new RandomAccessFile(filename, "rw").getChannel()
              channel.tryLock()
              buffer += new FileVariantWriter(channel) {

                override val charset = Props.charsets.to
                override def capacity = Props.capacities.to

                override def order = Props.orders.to

                // Add MagicId for a column
                mode = Datatype.String
                write(MagicId.Column.toString())
                // Add column value type
                mode = Datatype.Byte
                write(valueTypeOf.id.toByte)
                // Reserve for total number of records
                mode = Datatype.Int
                // Placeholder count, patched by writeRecords when the partition is closed.
                write(0)
                // Switch to column value type
                mode = valueTypeOf
              }
            })
          }
        }

        // Process all files simultaneously
        numberOfRecordsOnPart = 0
        numberOfRecordsLoaded = 0
        var lastDate: LocalDate = null
        var lowestFile = -1
        var sortColumn = 0

        while (readers.nonEmpty) {

          // Determine next tick (always the lowest timestamp of all files)
          var index = 0
          records.foreach { candidate =>
            // Timestamps compare as strings, so ordering by time holds only while they have the
            // same number of digits. Ties keep the previously chosen file, since lowestFile is not
            // reset after a normal refresh.
            if ((lowestFile == -1) || records(lowestFile)(sortColumn) > candidate(sortColumn)) {
              lowestFile = index
            }
            index = index + 1
          }
          val record = filter(records(lowestFile).toArray)

          {
            // If date changed -> new partition
            var partition: String = null

            var newPartition = false
            if (lastDate == null)
              newPartition = true
            else {
              // Column 0 is read as epoch milliseconds; only the calendar day is compared, not the
              // time.
              val today = new LocalDate(record(0).toLong)
              if (lastDate.getYear != today.getYear
                || lastDate.getMonthOfYear != today.getMonthOfYear
                || lastDate.getDayOfMonth != today.getDayOfMonth) {

                // Print end of day
                info("End of day " +
                  lastDate.toString("yyyy-MM-dd") + " passed, +" +
                  numberOfRecordsOnPart + " records")
                newPartition = true
              }
            }
            if (newPartition) {
              lastDate = new LocalDate(record(0).toLong)
              partition = lastDate.toString("yyyy-MM-dd")
            }

            // partition is set only when a new day starts. On the first record the writers buffer
            // is still empty, so writeRecords and releaseWriters do nothing.
            if (partition != null) {
              // Write number of records
              writeRecords(numberOfRecordsOnPart, writers)

              // Release column schema files
              releaseWriters(writers)

              // Write column labels
              dbi.tables.save.col(table, ".d", labels, partition = partition)

              // Determine directory + recreate column files
              dir = {
                if (segmented == null) new File(path.getPath() + "/" + partition + "/" + table)
                else new File(segmented.getPath() + "/" + partition + "/" + table)
              }
              initWriters(valueTypes, writers)

              // Important: reset record counter for this partition
              numberOfRecordsOnPart = 0
            }
          }

          // Write record
          {
            var column = 0
            record.foreach { value =>
              // valueTypes has four entries, so a filtered record longer than four values throws
              // here.
              valueTypes(column) match {
                case Datatype.Double => writers(column).write(value.toDouble)
                case Datatype.Int => writers(column).write(value.toInt)
                case Datatype.DateTime => writers(column).write(new LocalDateTime(value.toLong))
              }
              column = column + 1
            }

            // Update statistics
            numberOfRecordsOnPart = numberOfRecordsOnPart + 1
            numberOfRecordsLoaded = numberOfRecordsLoaded + 1

            // Print record
            record(0) = (new LocalDateTime(record(0).toLong)).toString()
            println(record.reduceLeft((a, b) => a + delimiter + b))
          }

          // Refresh
          val line = readers(lowestFile).readLine()
          if (line != null && !line.isEmpty())
            records(lowestFile) = reorder().apply(line.split(delimiter).toBuffer)
          else {
            // Close empty file
            info("Done: " + todaysFile(lowestFile).getName())
            // Removing shifts the indices of later files, so lowestFile is reset to -1 and the
            // next scan starts fresh.
            readers.remove(lowestFile).close()
            todaysFile.remove(lowestFile)
            records.remove(lowestFile)

            // Reset
            lowestFile = -1
          }
        }
      } finally {
        // Also runs on failure: the open day's count is still patched and its writers closed.
        readers.foreach(reader => {
          reader.close()
        })
        readers.clear()

        // Write number of records
        writeRecords(numberOfRecordsOnPart, writers)

        // Release column schema files
        releaseWriters(writers)

        info("All data written succesfully, number of records written: " + numberOfRecordsLoaded)
      }
      i = i.plusDays(1)
    }
  }
}
