/*
 * Holds one node of the mosaic split tree, checking its ids and that split nodes never own a
 * track.
 */
package ru.prirorio.voice.project

data class MosaicNode(
  val id: String,
  val trackId: String? = null,
  val content: MosaicContent = MosaicContent(),
  val split: MosaicSplit? = null,
  val borderStyle: MosaicBorderStyle? = null,
) {
  init {
    validateMosaicId(id)
    trackId?.let(::validateMosaicId)
    require(split == null || trackId == null) { "Only mosaic leaves can own tracks" }
  }
}
