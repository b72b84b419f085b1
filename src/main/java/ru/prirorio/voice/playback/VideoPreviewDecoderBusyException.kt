/*
 * Thrown when the gate refuses a preview decoder lease.
 */
package ru.prirorio.voice.playback

class VideoPreviewDecoderBusyException :
    IllegalStateException("Preview decoders reserved")
