/*
 * Joins two or more MP4 camera segments into one MP4 by copying encoded video samples without
 * re-encoding. Each segment is first inspected for its video track format. The first segment's
 * format, including its rotation, defines the single output track, and the other segments must
 * match it. Samples are then read segment by segment with MediaExtractor and written through
 * MediaMuxer, with timestamps rebased into one continuous, strictly increasing timeline. Any
 * failure is returned as a failed Result, and the destination file is deleted.
 */
package ru.prirorio.voice.capture

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

class Mp4SegmentMuxer {
    /**
     * Exceptions from require, error or the media APIs all end up here. The destination is deleted
     * even when the failure happens before anything was written, so an existing file at that path
     * is removed too.
     */
    fun join(segments: List<File>, destination: File): Result<File> = runCatching {
        joinSegments(segments, destination)
    }.onFailure { destination.delete() }

    private fun joinSegments(segments: List<File>, destination: File): File {
        require(segments.size > 1) { "At least two video segments are required" }
        require(segments.all { it.isFile && it.length() > 0L }) { "A video segment is missing or empty" }
        destination.parentFile?.let { parent -> require(parent.exists() || parent.mkdirs()) }
        require(!destination.exists() || destination.delete()) { "Could not replace joined video" }

        val inspected = segments.map(::inspectVideoTrack)
        val format = inspected.first().format
        require(inspected.drop(1).all { compatible(format, it.format) }) {
            "Camera segments use incompatible video formats"
        }

        // The buffer fits the largest declared input size across segments, with 4 MiB as the floor
        // when no segment declares one or the declared size is smaller.
        val maxInputBytes = inspected.maxOfOrNull { track ->
            if (track.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                track.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                0
            }
        } ?: 0
        val sample = ByteBuffer.allocateDirect(maxInputBytes.coerceAtLeast(DEFAULT_BUFFER_BYTES))
        val sampleInfo = MediaCodec.BufferInfo()
        val muxer = MediaMuxer(destination.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The finally block uses this flag so that stop is only called on a muxer that actually
        // started.
        var muxerStarted = false
        try {
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
            }
            val outputTrack = muxer.addTrack(format)
            muxer.start()
            muxerStarted = true

            var nextTimeUs = 0L
            var wroteSample = false
            segments.forEach { segment ->
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(segment.path)
                    extractor.selectTrack(videoTrackIndex(extractor))
                    // Timestamps are rebased onto the end of the previous segment and kept strictly increasing.
                    var presentationTimeUs = nextTimeUs - 1L
                    var frameStepUs = frameStepFrom(format)
                    var firstTimeUs = -1L
                    var previousTimeUs = -1L
                    while (true) {
                        sample.clear()
                        val size = extractor.readSampleData(sample, 0)
                        if (size < 0) break
                        val sourceTimeUs = extractor.sampleTime
                        if (firstTimeUs < 0) firstTimeUs = sourceTimeUs
                        // The step is learned from the last increasing pair of source times; until
                        // then it stays at the rate from the first segment's format.
                        if (previousTimeUs >= 0 && sourceTimeUs > previousTimeUs) {
                            frameStepUs = sourceTimeUs - previousTimeUs
                        }
                        // For example, source times 1000, 34333 and 67666 in the first segment
                        // become 0, 33333 and 66666. The step becomes 33333, so the next segment
                        // starts at 99999. A repeated or earlier source time is written as the
                        // previous output time plus 1.
                        presentationTimeUs = maxOf(
                            nextTimeUs + (sourceTimeUs - firstTimeUs).coerceAtLeast(0L),
                            presentationTimeUs + 1L,
                        )
                        val keyFrame = (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        sampleInfo.set(
                            0,
                            size,
                            presentationTimeUs,
                            if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                        )
                        muxer.writeSampleData(outputTrack, sample, sampleInfo)
                        extractor.advance()
                        wroteSample = true
                        previousTimeUs = sourceTimeUs
                    }
                    // A segment with no samples stops the join instead of leaving a gap in the
                    // timeline.
                    require(previousTimeUs >= 0) { "Video segment contains no samples" }
                    nextTimeUs = presentationTimeUs + frameStepUs.coerceAtLeast(1L)
                } finally {
                    extractor.release()
                }
            }
            require(wroteSample) { "Joined video contains no samples" }
        } finally {
            // The nested try makes release run even if stop throws.
            try {
                if (muxerStarted) muxer.stop()
            } finally {
                muxer.release()
            }
        }

        // This is checked only after release, so it sees the file as the muxer left it.
        require(destination.isFile && destination.length() > 0L) { "Joined video is empty" }
        return destination
    }

    private fun inspectVideoTrack(file: File): InspectedTrack {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            return InspectedTrack(extractor.getTrackFormat(videoTrackIndex(extractor)))
        } finally {
            extractor.release()
        }
    }

    /**
     * Returns the first track whose MIME type starts with video/. A file without one throws, and
     * join reports that as a failure.
     */
    private fun videoTrackIndex(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) return index
        }
        error("MP4 segment has no video track")
    }

    /**
     * Keys missing from both formats compare equal because both sides are null. Frame rate,
     * rotation and other keys are not compared.
     */
    private fun compatible(first: MediaFormat, second: MediaFormat): Boolean =
        first.getString(MediaFormat.KEY_MIME) == second.getString(MediaFormat.KEY_MIME) &&
            first.intValue(MediaFormat.KEY_WIDTH) == second.intValue(MediaFormat.KEY_WIDTH) &&
            first.intValue(MediaFormat.KEY_HEIGHT) == second.intValue(MediaFormat.KEY_HEIGHT) &&
            first.bytes("csd-0").contentEquals(second.bytes("csd-0")) &&
            first.bytes("csd-1").contentEquals(second.bytes("csd-1"))

    private fun MediaFormat.intValue(key: String): Int? =
        if (containsKey(key)) getInteger(key) else null

    /**
     * The copy reads through a duplicate, so the buffer stored in the format keeps its position
     * and limit.
     */
    private fun MediaFormat.bytes(key: String): ByteArray? {
        val buffer = getByteBuffer(key) ?: return null
        return buffer.duplicate().let { duplicate ->
            ByteArray(duplicate.remaining()).also(duplicate::get)
        }
    }

    /**
     * A missing or non-positive frame rate falls back to 30 fps, which gives a step of 1000000 /
     * 30 = 33333 µs.
     */
    private fun frameStepFrom(format: MediaFormat): Long {
        val frameRate = format.intValue(MediaFormat.KEY_FRAME_RATE)
            ?.takeIf { it > 0 }
            ?: DEFAULT_FRAMES_PER_SECOND
        return MICROSECONDS_PER_SECOND / frameRate
    }

    private data class InspectedTrack(val format: MediaFormat)

    private companion object {
        private const val DEFAULT_FRAMES_PER_SECOND = 30
        private const val MICROSECONDS_PER_SECOND = 1_000_000L
        const val DEFAULT_BUFFER_BYTES = 4 * 1024 * 1024
    }
}
