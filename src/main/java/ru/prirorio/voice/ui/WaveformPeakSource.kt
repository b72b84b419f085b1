/*
 * Builds a multi-resolution min/max summary of a 16-bit PCM WAV file and answers waveform queries
 * from it. The companion build parses the RIFF chunks and scans the data chunk once into per-block
 * minima and maxima. It then halves that level repeatedly into coarser ones. queryCached answers
 * from these levels alone, while query rereads the file: it scans raw samples for short spans and
 * for unaligned bucket edges, and uses the levels for the whole blocks in between.
 */
package ru.prirorio.voice.ui

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

/**
 * Each entry of levels stores interleaved min,max pairs, where a block of level k covers
 * baseFrames shl k frames.
 */
class WaveformPeakSource private constructor(
    private val identity: WaveformFileIdentity,
    private val dataOffset: Long,
    private val frameCount: Long,
    private val sampleRate: Int,
    private val channels: Int,
    private val baseFrames: Int,
    private val levels: List<ShortArray>,
    val referenceAmplitude: Float,
) {
    /**
     * Counts two bytes per stored short plus a fixed 512-byte allowance; for example, 524,288 base
     * blocks take 2 MiB for the base level alone.
     */
    val storageBytes: Long = levels.sumOf { it.size * 2L } + 512L
    val durationMillis: Double get() = frameCount * 1_000.0 / sampleRate

    fun queryCached(startMillis: Double, endMillis: Double, bucketCount: Int): List<WaveformPeak> {
        require(bucketCount in 1..<4_097)
        require(startMillis.isFinite() && endMillis.isFinite() && endMillis >= startMillis)
        // Milliseconds are converted to frames with truncation and clamped into the file, so a
        // negative start becomes frame 0.
        val start = (sampleRate * startMillis / 1_000.0).toLong().coerceIn(0, frameCount)
        val end = (sampleRate * endMillis / 1_000.0).toLong().coerceIn(start, frameCount)
        if (start == end || levels.first().isEmpty()) return emptyList()
        val range = end - start
        var levelIndex = 0
        // Picks the coarsest level whose block still fits in one bucket; for example, with
        // baseFrames 128 and 1,000,000 frames over 1,000 buckets, 512 fits under 1,000 frames per
        // bucket but 1,024 does not, so level 2 is used.
        while (levelIndex + 1 < levels.size && (baseFrames.toLong() shl (levelIndex + 1)) <= range / bucketCount) {
            levelIndex++
        }
        val framesPerBlock = baseFrames.toLong() shl levelIndex
        val level = levels[levelIndex]
        return List(bucketCount) { bucket ->
            val fromFrame = start + range * bucket / bucketCount
            val toFrameExclusive = start + range * (bucket + 1L) / bucketCount
            val from = (fromFrame / framesPerBlock).toInt()
            // The block holding the exclusive end frame is included, so neighbouring buckets can
            // share a block; the index is clamped to the last block.
            val to = ((toFrameExclusive / framesPerBlock).toInt()).coerceAtMost(level.size / 2 - 1)
            // Minimum and maximum start at zero, so every peak spans zero even for all-positive
            // audio.
            var minimum = 0f
            var maximum = 0f
            for (block in from..to) {
                minimum = minOf(minimum, level[block * 2] / 32_768f)
                maximum = maxOf(maximum, level[block * 2 + 1] / 32_768f)
            }
            WaveformPeak(minimum, maximum)
        }
    }

    fun query(startMillis: Double, endMillis: Double, bucketCount: Int): List<WaveformPeak> {
        require(bucketCount in 1..<4_097)
        require(startMillis.isFinite() && endMillis.isFinite() && endMillis >= startMillis)
        val start = (startMillis.coerceAtLeast(0.0) * sampleRate / 1_000.0).toLong().coerceIn(0, frameCount)
        val end = (endMillis.coerceAtLeast(0.0) * sampleRate / 1_000.0).toLong().coerceIn(start, frameCount)
        if (end == start) return emptyList()

        // Throws IllegalStateException when the file's current identity differs from the one taken
        // at build time.
        if (WaveformFileIdentity.of(File(identity.path)) != identity) error("WAV-файл изменился")
        RandomAccessFile(identity.path, "r").use { file ->
            val range = end - start
            // Spans of up to 131,072 frames are read in one buffer and scanned sample by sample.
            if (range <= 131_072L) {
                val buffer = ByteArray((range * channels * 2).toInt())
                file.seek(dataOffset + start * channels * 2L)
                file.readFully(buffer)
                return List(bucketCount) { index ->
                    val fromFrame = (range * index / bucketCount).toInt()
                    val toFrame = (range * (index + 1) / bucketCount).toInt()
                    var minimum = 0
                    var maximum = 0
                    // Steps over every 16-bit sample, so both channels fold into one min/max.
                    for (byte in (fromFrame * channels * 2) until (toFrame * channels * 2) step 2) {
                        val sample = pcm16(buffer, byte)
                        minimum = minOf(minimum, sample)
                        maximum = maxOf(maximum, sample)
                    }
                    WaveformPeak(minimum / 32_768f, maximum / 32_768f)
                }
            }
            // The scratch buffer holds exactly one base block, and every scan done in range stays
            // within one block.
            val scratch = ByteArray(baseFrames * channels * 2)
            return List(bucketCount) { index ->
                range(
                    file,
                    scratch,
                    start + range * index / bucketCount,
                    start + range * (index + 1) / bucketCount,
                )
            }
        }
    }

    /**
     * Returns the exact peak of the frame range from..until, reading raw samples only for partial
     * blocks and taking whole blocks from the cached levels.
     */
    private fun range(input: RandomAccessFile, scratch: ByteArray, from: Long, until: Long): WaveformPeak {
        var minimum = 0
        var maximum = 0
        fun scan(start: Long, end: Long) {
            if (end <= start) return
            val byteCount = ((end - start) * channels * 2).toInt()
            input.seek(dataOffset + start * channels * 2)
            input.readFully(scratch, 0, byteCount)
            for (index in 0 until byteCount step 2) {
                val sample = pcm16(scratch, index)
                minimum = minOf(minimum, sample)
                maximum = maxOf(maximum, sample)
            }
        }
        // Rounds inward to block boundaries; for example, from 300 to 1000 with baseFrames 128
        // gives whole blocks 3..6, a leading scan of 300..384 and a trailing scan of 896..1000.
        val firstWhole = (from + baseFrames - 1) / baseFrames
        val afterLastWhole = until / baseFrames
        // No whole block lies inside the range, so it is split at the one boundary it may cross,
        // keeping each scan within the scratch buffer.
        if (firstWhole >= afterLastWhole) {
            val boundary = minOf(until, firstWhole * baseFrames)
            scan(from, boundary)
            scan(boundary, until)
            return WaveformPeak(minimum / 32_768f, maximum / 32_768f)
        }
        val leadingEnd = firstWhole * baseFrames
        val trailingStart = afterLastWhole * baseFrames
        scan(from, leadingEnd)
        // Walk whole blocks using the coarsest aligned level that still fits in the range.
        var block = firstWhole.toInt()
        while (block < afterLastWhole.toInt()) {
            var level = 0
            // Climbs to the coarsest level where the block is aligned and the larger block ends
            // before afterLastWhole; for blocks 3..11 this reads block 3, then 4–7 at level 2,
            // then 8–11 at level 2.
            while (
                level + 1 < levels.size &&
                block % (1 shl (level + 1)) == 0 &&
                block + (1 shl (level + 1)) <= afterLastWhole
            ) {
                level++
            }
            val levelData = levels[level]
            // Alignment makes block shr level the exact index of the block within that level.
            val entry = (block shr level) * 2
            minimum = minOf(minimum, levelData[entry].toInt())
            maximum = maxOf(maximum, levelData[entry + 1].toInt())
            block += 1 shl level
        }
        scan(trailingStart, until)
        return WaveformPeak(minimum / 32_768f, maximum / 32_768f)
    }

    companion object {
        /**
         * Opens the file, checks the RIFF/WAVE header, locates the fmt and data chunks, builds
         * every level from a single sequential read, and fails with an exception on invalid or
         * truncated input.
         */
        internal fun build(identity: WaveformFileIdentity): WaveformPeakSource =
            RandomAccessFile(identity.path, "r").use { file ->
            require(file.length() >= 12)
            val header = ByteArray(12).also(file::readFully)
            require(header.copyOfRange(0, 4).decodeToString() == "RIFF" && header.copyOfRange(8, 12).decodeToString() == "WAVE") {
                "Некорректный WAV-файл"
            }
            var channels = 0
            var sampleRate = 0
            var dataOffset = -1L
            var dataSize = 0L
            // The fmt chunk may come before or after data, and if several data chunks are present,
            // the last one read is used.
            while (file.filePointer + 8 <= file.length()) {
                val chunkHeader = ByteArray(8).also(file::readFully)
                val chunkSize = chunkHeader.uint32(4)
                val chunkPosition = file.filePointer
                // A chunk that claims more bytes than remain in the file is rejected as truncated.
                require(chunkSize <= file.length() - chunkPosition) { "WAV-файл обрезан" }
                when (chunkHeader.copyOfRange(0, 4).decodeToString()) {
                    "fmt " -> {
                        require(chunkSize >= 16)
                        val format = ByteArray(16).also(file::readFully)
                        channels = format.uint16(2)
                        sampleRate = format.uint32(4).toInt()
                        // Requires format code 1, 16 bits per sample, one or two channels, a rate
                        // of 8–192 kHz and a block align of two bytes per channel.
                        require(
                            format.uint16(0) == 1 && format.uint16(14) == 16 &&
                                channels in 1..2 && sampleRate in 8_000..192_000 &&
                                format.uint16(12) == channels * 2,
                        ) { "Нужен PCM WAV 16 бит" }
                    }
                    "data" -> {
                        dataOffset = chunkPosition
                        dataSize = chunkSize
                    }
                }
                // RIFF pads odd-sized chunks with one byte, which is skipped here.
                file.seek(chunkPosition + chunkSize + (chunkSize and 1))
            }
            require(sampleRate > 0 && channels > 0 && dataOffset >= 0) { "Некорректный WAV-файл" }
            val bytesPerFrame = channels * 2L
            require(dataSize % bytesPerFrame == 0L) { "WAV-файл обрезан" }
            val frameCount = dataSize / bytesPerFrame
            var baseFrames = 128
            // Doubles the block size until the base level has at most 524,288 blocks; one hour at
            // 48 kHz is 172,800,000 frames, which ends at 512 frames (337,500 blocks).
            while ((frameCount + baseFrames - 1) / baseFrames > 524_288L) baseFrames *= 2

            val blockCount = ((frameCount + baseFrames - 1) / baseFrames).toInt()
            val base = ShortArray(blockCount * 2)
            val scratch = ByteArray(baseFrames * channels * 2)
            // The stream is positioned at the data chunk through its channel before buffering
            // starts.
            DataInputStream(BufferedInputStream(FileInputStream(identity.path).also { it.channel.position(dataOffset) }, 64 * 1024)).use { input ->
                var frame = 0L
                while (frame < frameCount) {
                    // The final block may be shorter than baseFrames.
                    val chunkFrames = minOf(baseFrames.toLong(), frameCount - frame).toInt()
                    val byteCount = chunkFrames * channels * 2
                    input.readFully(scratch, 0, byteCount)
                    var minimum = 0
                    var maximum = 0
                    for (index in 0 until byteCount step 2) {
                        val sample = pcm16(scratch, index)
                        minimum = minOf(minimum, sample)
                        maximum = maxOf(maximum, sample)
                    }
                    val block = (frame / baseFrames).toInt()
                    base[block * 2] = minimum.toShort()
                    base[block * 2 + 1] = maximum.toShort()
                    frame += chunkFrames
                }
            }

            // Each further level merges pairs of blocks from the previous one.
            val levels = mutableListOf(base)
            while (levels.last().size > 2) {
                val previous = levels.last()
                // Halves the block count, rounding up; 5 blocks become 3, and the unpaired last
                // block is merged with 0.
                val nextSize = (((previous.size / 2) + 1) / 2) * 2
                val next = ShortArray(nextSize)
                for (block in 0 until nextSize step 2) {
                    val firstBlock = block * 2
                    next[block] = minOf(previous[firstBlock], previous.getOrElse(firstBlock + 2) { 0 }).toShort()
                    next[block + 1] =
                        maxOf(previous[firstBlock + 1], previous.getOrElse(firstBlock + 3) { 0 }).toShort()
                }
                levels += next
            }
            // The identity is checked again after the full scan, so a file changed during the
            // build is rejected.
            if (WaveformFileIdentity.of(File(identity.path)) != identity) error("WAV-файл изменился")
            WaveformPeakSource(
                identity = identity,
                dataOffset = dataOffset,
                frameCount = frameCount,
                sampleRate = sampleRate,
                channels = channels,
                baseFrames = baseFrames,
                levels = levels,
                referenceAmplitude = WaveformDisplayNormalizer.referencePcmPeaks(base),
            )
        }

        /**
         * Decodes a little-endian signed 16-bit sample by sign-extending the high byte and OR-ing
         * in the low byte.
         */
        private fun pcm16(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 255) or (bytes[offset + 1].toInt() shl 8).toShort().toInt()

        private fun ByteArray.uint16(offset: Int): Int = (this[offset].toInt() and 255) or ((this[offset + 1].toInt() and 255) shl 8)
        /**
         * Combines two little-endian unsigned halves into an unsigned 32-bit value.
         */
        private fun ByteArray.uint32(offset: Int): Long = uint16(offset).toLong() or (uint16(offset + 2).toLong() shl 16)
    }
}
