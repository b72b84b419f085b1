/*
 * Probes the files behind a project's video clips and summarises them. It counts how many use AVC
 * or HEVC, records the largest width and height seen, and counts how many could not be read.
 * inspect collects the source ids used by video clips and opens each distinct video path once with
 * MediaExtractor. It then reads the first video track's format and accumulates the totals in local
 * variables before building the result.
 */
package ru.prirorio.voice.export

import android.media.MediaExtractor
import android.media.MediaFormat

import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioProject

data class ExportSourceProfile(
    val avcInputs: Int = 0,
    val hevcInputs: Int = 0,
    val maxWidth: Int = 0,
    val maxHeight: Int = 0,
    val probeFailures: Int = 0
) {
    companion object {
        fun inspect(project: StudioProject): ExportSourceProfile {
            // This is a set, so a source used by several clips is probed only once.
            val videoSourceIds = project.clips
                .filter { it.mediaKind == ClipMediaKind.VIDEO }
                .map(StudioClip::sourceId)
                .toSet()
            var avcInputs = 0
            var hevcInputs = 0
            var maxWidth = 0
            var maxHeight = 0
            var probeFailures = 0
            project.sources
                .filter { it.id in videoSourceIds }
                .mapNotNull { it.videoPath }
                .distinct()
                .forEach { path ->
                    // Any error while probing a file only counts as a failure
                    runCatching {
                        val extractor = MediaExtractor()
                        try {
                            extractor.setDataSource(path)
                            // Takes the first track whose MIME type starts with "video/". A file
                            // without such a track throws, and that file is counted in
                            // probeFailures.
                            val format = (0 until extractor.trackCount)
                                .asSequence()
                                .map(extractor::getTrackFormat)
                                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                                ?: error("No video track")
                            // Other codecs add to neither counter but still take part in the
                            // dimension maxima.
                            when (format.getString(MediaFormat.KEY_MIME)) {
                                MediaFormat.MIMETYPE_VIDEO_AVC -> avcInputs++
                                MediaFormat.MIMETYPE_VIDEO_HEVC -> hevcInputs++
                            }
                            // Width and height are maxima taken independently, so they may come
                            // from different files.
                            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                                maxWidth = maxOf(maxWidth, format.getInteger(MediaFormat.KEY_WIDTH))
                            }
                            if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                                maxHeight = maxOf(maxHeight, format.getInteger(MediaFormat.KEY_HEIGHT))
                            }
                        } finally {
                            // The release happens in finally so the extractor is freed whether
                            // probing succeeds or throws.
                            extractor.release()
                        }
                    }.onFailure { probeFailures++ }
                }
            return ExportSourceProfile(avcInputs, hevcInputs, maxWidth, maxHeight, probeFailures)
        }
    }
}
