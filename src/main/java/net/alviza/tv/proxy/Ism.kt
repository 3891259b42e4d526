/*
 * Turns a Smooth Streaming manifest into what a player needs. parse scans the XML text with two
 * small string scanners, siguienteEtiqueta and parseAttrs, and keeps only the first usable video
 * and audio StreamIndex. For each, it picks one QualityLevel and expands the c tags into fragment
 * start times. segUrl fills a stream's URL template to address one fragment. buildInit turns the
 * chosen levels into an MP4 init segment (ftyp then moov with mvex), converting H.264 private data
 * through annexBToAvcC. Nothing is kept between calls except the constant MATRIX.
 */
package net.alviza.tv.proxy

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Parser/builder ISM (manifest Smooth Streaming).
 * Genera un init MP4. Depende de [Keys.hexToBytes] y [Mp4].
 */
object Ism {

    /**
     * Nine 32-bit words shared by the video tkhd, the audio tkhd and the mvhd; built once when the
     * object is initialized.
     */
    private val MATRIX = cat(
        uint32Bytes(0x00010000), uint32Bytes(0), uint32Bytes(0),
        uint32Bytes(0), uint32Bytes(0x00010000), uint32Bytes(0),
        uint32Bytes(0), uint32Bytes(0), uint32Bytes(0x40000000),
    )

    // ── XML tiny parser ──────────────────────────────────────────────────────
    private fun parseAttrs(src: String, desde: Int, hasta: Int): Map<String, String> {
        // Scans src from desde up to hasta, usually from just after the tag name to the '>' found
        // by siguienteEtiqueta. Keys are lowercased, so callers look up "timescale" whatever the
        // manifest's casing, and a later duplicate name overwrites an earlier one. Example:
        // Bitrate="1500000" FourCC=H264 gives {bitrate=1500000, fourcc=H264}.
        val a = HashMap<String, String>()
        var i = desde
        while (i < hasta) {
            // Skipping '/' lets a self-closing "/>" end the loop without being read as a key.
            while (i < hasta && (src[i].isWhitespace() || src[i] == '/')) i++
            val k0 = i
            while (i < hasta && src[i] != '=' && !src[i].isWhitespace() && src[i] != '>') i++
            if (i >= hasta || i == k0) break
            val key = src.substring(k0, i)
            while (i < hasta && src[i].isWhitespace()) i++
            if (i >= hasta || src[i] != '=') continue
            i++
            while (i < hasta && src[i].isWhitespace()) i++
            if (i >= hasta) break
            val q = src[i]
            val v: String
            // Quoted values run to the matching quote, so spaces and '>' inside them are kept; an
            // unterminated quote takes the rest of the range. Unquoted values stop at whitespace,
            // '>' or '/'.
            if (q == '"' || q == '\'') {
                i++; val s = i
                while (i < hasta && src[i] != q) i++
                v = src.substring(s, min(i, hasta))
                if (i < hasta) i++
            } else {
                val s = i
                while (i < hasta && !src[i].isWhitespace() && src[i] != '>' && src[i] != '/') i++
                v = src.substring(s, i)
            }
            a[key.lowercase()] = v
        }
        return a
    }

    /**
     * Returns the start of the tag's attributes, the index of the next '>' and the index just
     * after it. Returns null when no further "<tag" or no closing '>' exists.
     */
    private fun siguienteEtiqueta(src: String, tag: String, desde: Int): Triple<Int, Int, Int>? {
        val needle = "<$tag"
        var i = desde
        while (true) {
            val r = src.indexOf(needle, i)
            if (r < 0) return null
            val after = r + needle.length
            // A name that only begins with tag is passed over, so searching for "<c" does not stop
            // at a longer name such as "<cx".
            if (after < src.length && !src[after].isWhitespace() && src[after] != '>' && src[after] != '/') {
                i = after; continue
            }
            val gt = src.indexOf('>', after)
            if (gt < 0) return null
            return Triple(after, gt, gt + 1)
        }
    }

    // ── Manifest ─────────────────────────────────────────────────────────────
    data class QualityLevel(
        val bitrate: Int,
        val codecPrivateData: String,   // hex de SPS/PPS (video) o config del decodificador (audio)
        val maxWidth: String,
        val maxHeight: String,
        val samplingRate: String,
        val channels: String,
        val bitsPerSample: String,
        val fourCC: String,
    )

    /**
     * All times in chunks are in timescale units; qualities lists every level of the stream, while
     * ql and bitrate describe only the chosen one.
     */
    data class StreamInfo(
        val urlTpl: String,
        val bitrate: String,
        val timescale: Long,
        val chunks: LongArray,         // tiempo de inicio de cada fragmento
        val ql: QualityLevel,
        val qualities: List<Quality>,
        val lang: String = "",
    )
    /**
     * Width and height are 0 when the manifest values are not integers.
     */
    data class Quality(val bitrate: Int, val width: Int, val height: Int)

    /**
     * baseUrl is the cleaned prefix that segUrl joins to a template; one stream may be null, but
     * parse never returns a Manifest with both null.
     */
    data class Manifest(
        val baseUrl: String,
        val video: StreamInfo?,
        val audio: StreamInfo?,
    )

    /** Parsea el manifest ISM. [quality] = "best" | "worst" | bitrate (se elige el más cercano). */
    fun parse(xmlText: String, baseUrl: String, quality: String = "best"): Manifest? {
        // Quitar "/Manifest..."
        val cut = baseUrl.indexOf("/Manifest")
        val baseClean = if (cut >= 0) baseUrl.substring(0, cut) else baseUrl.trimEnd('/')
        var i = 0
        var video: StreamInfo? = null
        var audio: StreamInfo? = null
        while (true) {
            // Each pass handles one StreamIndex, and i then moves to its closing tag, or to the
            // end of the text when there is none.
            val si = siguienteEtiqueta(xmlText, "StreamIndex", i) ?: break
            val attrs = parseAttrs(xmlText, si.first, si.second)
            val endIdx = xmlText.indexOf("</StreamIndex>", si.third).let { if (it < 0) xmlText.length else it }
            val type = (attrs["type"] ?: "").lowercase()
            // Other stream types and any later video or audio StreamIndex after the first kept one
            // are skipped.
            if (type != "video" && type != "audio") { i = endIdx; continue }
            if (type == "video" && video != null) { i = endIdx; continue }
            if (type == "audio" && audio != null) { i = endIdx; continue }

            val urlTpl = attrs["url"] ?: ""
            // A missing or non-numeric TimeScale falls back to 10,000,000.
            val timescale = (attrs["timescale"] ?: "10000000").toLongOrNull() ?: 10_000_000

            // QualityLevels
            val levels = ArrayList<QualityLevel>()
            var p = si.third
            while (p < endIdx) {
                val q = siguienteEtiqueta(xmlText, "QualityLevel", p) ?: break
                // A QualityLevel found past this StreamIndex's end belongs to a later stream, so
                // the scan stops.
                if (q.first > endIdx) break
                val a = parseAttrs(xmlText, q.first, q.second)
                // Missing attributes take defaults; a missing or non-numeric bitrate becomes 0 and
                // a missing FourCC becomes empty.
                levels.add(
                    QualityLevel(
                        bitrate = (a["bitrate"] ?: "0").toIntOrNull() ?: 0,
                        codecPrivateData = a["codecprivatedata"] ?: "",
                        maxWidth = a["maxwidth"] ?: "1920",
                        maxHeight = a["maxheight"] ?: "1080",
                        samplingRate = a["samplingrate"] ?: "48000",
                        channels = a["channels"] ?: "2",
                        bitsPerSample = a["bitspersample"] ?: "16",
                        fourCC = a["fourcc"] ?: "",
                    )
                )
                p = q.third
            }
            // A StreamIndex with no QualityLevel is ignored, so a later StreamIndex of the same
            // type can still fill the slot.
            if (levels.isEmpty()) { i = endIdx; continue }
            levels.sortByDescending { it.bitrate } // mayor → menor
            // Example with bitrates 3000000, 1500000, 800000: "worst" picks 800000, and "1200000"
            // picks 1500000 (distances 1800000, 300000, 400000). "best", an empty string or any
            // non-numeric text picks 3000000. On equal distances the higher bitrate wins, because
            // minByOrNull keeps the first.
            val chosen = when {
                quality == "worst" -> levels.last()
                quality.isNotEmpty() && quality != "best" -> {
                    val target = quality.toIntOrNull()
                    if (target != null) levels.minByOrNull { abs(it.bitrate - target) } ?: levels[0]
                    else levels[0]
                }
                else -> levels[0]
            }
            // Tiempos de inicio de los fragmentos
            val cs = ArrayList<Long>(4096)
            // time carries across c tags: t resets it; otherwise each fragment starts where the
            // previous one ended.
            var time = 0L
            var pp = si.third
            while (pp < endIdx) {
                val frag = siguienteEtiqueta(xmlText, "c", pp) ?: break
                if (frag.first > endIdx) break
                val a = parseAttrs(xmlText, frag.first, frag.second)
                // A t value that is not a number keeps the running time.
                if (a["t"] != null) time = a["t"]!!.toLongOrNull() ?: time
                val duration = (a["d"] ?: "0").toLongOrNull() ?: 0
                // Example: c t=0 d=20000000 r=3 followed by c d=10000000 yields 0, 20000000,
                // 40000000, 60000000. An r of zero or below adds nothing.
                val count = (a["r"] ?: "1").toIntOrNull() ?: 1
                repeat(count) {
                    cs.add(time); time += duration
                }
                pp = frag.third
            }
            // qualities keeps every level in descending bitrate order, not only the chosen one.
            val stream = StreamInfo(
                urlTpl = urlTpl,
                bitrate = chosen.bitrate.toString(),  // como string para coincidir con {bitrate}
                timescale = timescale,
                chunks = cs.toLongArray(),
                ql = chosen,
                qualities = levels.map { Quality(it.bitrate, it.maxWidth.toIntOrNull() ?: 0, it.maxHeight.toIntOrNull() ?: 0) },
                lang = (attrs["language"] ?: "").lowercase(),
            )
            if (type == "video") video = stream else audio = stream
            i = endIdx
        }
        /**
         * null is returned only when neither a video nor an audio stream with quality levels was
         * found.
         */
        return if (video != null || audio != null) Manifest(baseClean, video, audio) else null
    }

    fun segUrl(baseUrl: String, urlTpl: String, bitrate: String, timestamp: Long): String {
        val path = urlTpl.replace("{bitrate}", bitrate).replace("{start time}", timestamp.toString())
        return "$baseUrl/$path"
    }

    // ── MP4 boxes ────────────────────────────────────────────────────────────
    private fun box(type: String, data: ByteArray): ByteArray {
        // The 8-byte header holds the total size, which includes the header itself, and the first
        // four characters of type, one byte each; type needs at least four characters. An empty
        // payload gives a box of size 8.
        val total = 8 + data.size
        val out = ByteArray(total)
        Mp4.putU32(out, 0, total.toLong())
        for (k in 0 until 4) out[4 + k] = type[k].code.toByte()
        System.arraycopy(data, 0, out, 8, data.size)
        return out
    }

    private fun fbox(type: String, version: Int, flags: Int, data: ByteArray): ByteArray {
        val hdr = ByteArray(4)
        // Version goes into the top byte and flags into the low 24 bits; version 0 with flags 3
        // gives 0x00000003.
        Mp4.putU32(hdr, 0, (((version and 0xFF) shl 24) or (flags and 0xFFFFFF)).toLong())
        return box(type, hdr + data)
    }

    private fun uint32Bytes(v: Long): ByteArray {
        // Masking keeps the low 32 bits, so uint32Bytes(-1) writes 0xFFFFFFFF.
        val b = ByteArray(4); Mp4.putU32(b, 0, v and 0xFFFFFFFFL); return b
    }
    private fun uint32Bytes(v: Int) = uint32Bytes(v.toLong())
    /**
     * Big-endian, keeping only the low 16 bits; 0x0018 becomes 00 18.
     */
    private fun uint16Bytes(v: Int): ByteArray = byteArrayOf(((v shr 8) and 0xFF).toByte(), (v and 0xFF).toByte())
    private fun zeros(n: Int) = ByteArray(n)
    private fun cat(vararg parts: ByteArray): ByteArray {
        // Concatenates the parts in argument order into one new array.
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var p = 0
        for (x in parts) { System.arraycopy(x, 0, out, p, x.size); p += x.size }
        return out
    }

    // Descriptor con longitud en 4 bytes: tres 0x80 y el tamaño en el último
    private fun descriptor(tag: Int, payload: ByteArray): ByteArray {
        // Descriptors nest by passing one descriptor's output as another's payload, as the esds
        // construction in buildInit does.
        return cat(
            byteArrayOf(tag.toByte(), 0x80.toByte(), 0x80.toByte(), 0x80.toByte(), payload.size.toByte()),
            payload,
        )
    }

    /** Annex B hex → avcC. */
    fun annexBToAvcC(cpdHex: String): ByteArray? {
        // Hex that fails to parse or decodes to nothing gives null, and buildInit then writes an
        // empty avcC.
        val bytes = try { Keys.hexToBytes(cpdHex) } catch (e: Exception) { return null }
        if (bytes.isEmpty()) return null
        val nals = ArrayList<ByteArray>()
        var i = 0
        while (i < bytes.size) {
            // Only four-byte 00 00 00 01 start codes split NAL units; bytes before the first one
            // are skipped, and each unit runs to the next start code or the end.
            if (i + 3 < bytes.size && bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0 && bytes[i + 2].toInt() == 0 && bytes[i + 3].toInt() == 1) {
                i += 4
                var e = bytes.size
                for (k in i until bytes.size - 3)
                    if (bytes[k].toInt() == 0 && bytes[k + 1].toInt() == 0 && bytes[k + 2].toInt() == 0 && bytes[k + 3].toInt() == 1) { e = k; break }
                if (i < e) nals.add(bytes.copyOfRange(i, e))
                i = e
            } else i++
        }
        // The NAL unit type is the low five bits of the first byte, 7 for SPS and 8 for PPS; only
        // the first of each is used.
        val sps = nals.find { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 } ?: return null
        // The header copies SPS bytes 1 to 3, so a shorter SPS is rejected.
        if (sps.size < 4) return null
        // With no PPS, an empty one is written with length 0.
        val pps = nals.find { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 } ?: ByteArray(0)
        val cfg = byteArrayOf(0x01, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte())
        val spsLen = uint16Bytes(sps.size)
        val ppsLen = uint16Bytes(pps.size)
        // Layout is the 6-byte header, 16-bit SPS length, SPS, a count of one, 16-bit PPS length,
        // then PPS; a 25-byte SPS and 4-byte PPS give 6+2+25+1+2+4 = 40 bytes.
        return cat(cfg, spsLen, sps, byteArrayOf(0x01), ppsLen, pps)
    }

    // ── buildInit: init MP4 (ftyp + moov con mvex) ───────────────────────────
    fun buildInit(mf: Manifest, vidTrackId: Int?, audTrackId: Int?): ByteArray {
        // A video trak and trex are built only when vidTrackId and mf.video are both non-null, and
        // likewise for audio, so passing null for an id drops that track.
        val v = mf.video
        val a = mf.audio
        // The movie timescale comes from video, else audio, else 10,000,000.
        val timescaleMov = v?.timescale ?: a?.timescale ?: 10_000_000
        val maxTid = max(vidTrackId ?: 0, audTrackId ?: 0)
        // Example: video 1 and audio 2 give a next track id of 3; audio 2 alone also gives 3.
        val nextTid = maxTid + 1
        val traks = ArrayList<ByteArray>()
        val trexs = ArrayList<ByteArray>()

        if (vidTrackId != null && v != null) {
            val ql = v.ql
            val width = ql.maxWidth.toIntOrNull() ?: 1920
            val height = ql.maxHeight.toIntOrNull() ?: 1080
            val timescale = v.timescale
            // Undecodable CodecPrivateData still yields an avc1 entry, only with an empty avcC
            // box.
            val avcCPayload = annexBToAvcC(ql.codecPrivateData) ?: ByteArray(0)

            val entryBody = cat(
                zeros(6), uint16Bytes(1), uint16Bytes(0), uint16Bytes(0),
                zeros(12), uint16Bytes(width), uint16Bytes(height),
                uint32Bytes(0x00480000), uint32Bytes(0x00480000), zeros(4),
                uint16Bytes(1), zeros(32), uint16Bytes(0x0018), byteArrayOf(0xFF.toByte(), 0xFF.toByte()),
                box("avcC", avcCPayload),
            )
            val sampleEntry = box("avc1", entryBody)
            // Every sample table is written with zero entries; samples are left to movie
            // fragments, which the mvex box built from trexs announces.
            val stbl = box("stbl", cat(
                fbox("stsd", 0, 0, cat(uint32Bytes(1), sampleEntry)),
                fbox("stts", 0, 0, uint32Bytes(0)),
                fbox("stsc", 0, 0, uint32Bytes(0)),
                fbox("stsz", 0, 0, cat(uint32Bytes(0), uint32Bytes(0))),
                fbox("stco", 0, 0, uint32Bytes(0)),
            ))
            val drefUrl = fbox("url ", 0, 1, ByteArray(0))
            val dref = fbox("dref", 0, 0, cat(uint32Bytes(1), drefUrl))
            val dinf = box("dinf", dref)
            val vmhd = fbox("vmhd", 0, 1, zeros(8))
            val minf = box("minf", cat(vmhd, dinf, stbl))
            val mdhd = fbox("mdhd", 0, 0, cat(
                uint32Bytes(0), uint32Bytes(0), uint32Bytes(timescale),
                uint32Bytes(0), byteArrayOf(0x55, 0xC4.toByte()), uint16Bytes(0),
            ))
            val hdlr = fbox("hdlr", 0, 0, cat(zeros(4), "vide".toByteArray(Charsets.US_ASCII), zeros(12), "VideoHandler\u0000".toByteArray(Charsets.US_ASCII)))
            val mdia = box("mdia", cat(mdhd, hdlr, minf))
            // Width and height go in as 16.16 fixed point; 1920 shl 16 = 0x07800000.
            val tkhd = fbox("tkhd", 0, 3, cat(
                uint32Bytes(0), uint32Bytes(0), uint32Bytes(vidTrackId),
                zeros(4), uint32Bytes(0), zeros(8),
                uint16Bytes(0), uint16Bytes(0), zeros(2), zeros(2),
                MATRIX,
                uint32Bytes(width.toLong() shl 16), uint32Bytes(height.toLong() shl 16),
            ))
            traks.add(box("trak", cat(tkhd, mdia)))
            // Gives this track id default sample description index 1 and zero default duration,
            // size and flags.
            trexs.add(fbox("trex", 0, 0, cat(uint32Bytes(vidTrackId), uint32Bytes(1), uint32Bytes(0), uint32Bytes(0), uint32Bytes(0))))
        }

        if (audTrackId != null && a != null) {
            val ql = a.ql
            val sampleRate = ql.samplingRate.toIntOrNull() ?: 48000
            val channels = ql.channels.toIntOrNull() ?: 2
            val bitsPerSample = ql.bitsPerSample.toIntOrNull() ?: 16
            val timescale = a.timescale
            // Blank CodecPrivateData uses the built-in "1190", and a hex parse failure falls back
            // to the same two bytes.
            val asc = try {
                Keys.hexToBytes(ql.codecPrivateData.ifBlank { "1190" })
            } catch (_: Exception) {
                byteArrayOf(0x11.toByte(), 0x90.toByte())
            }

            // Tag 3 carries ES id 1 and wraps tag 4, which in turn wraps tag 5 holding the decoder
            // config bytes; tag 6 follows inside tag 3.
            val esds = fbox("esds", 0, 0, descriptor(3, cat(
                uint16Bytes(1),
                zeros(1),
                descriptor(4, cat(byteArrayOf(0x40, 0x15), zeros(3), zeros(4), zeros(4), descriptor(5, asc))),
                descriptor(6, byteArrayOf(0x02)),
            )))
            // The sample rate fills the upper half of a 32-bit field and the lower half is zero,
            // so 48000 is written as BB 80 00 00.
            val mp4a = box("mp4a", cat(
                zeros(6), uint16Bytes(1), zeros(8),
                uint16Bytes(channels), uint16Bytes(bitsPerSample),
                zeros(4), uint16Bytes(sampleRate), uint16Bytes(0),
                esds,
            ))
            val stbl = box("stbl", cat(
                fbox("stsd", 0, 0, cat(uint32Bytes(1), mp4a)),
                fbox("stts", 0, 0, uint32Bytes(0)),
                fbox("stsc", 0, 0, uint32Bytes(0)),
                fbox("stsz", 0, 0, cat(uint32Bytes(0), uint32Bytes(0))),
                fbox("stco", 0, 0, uint32Bytes(0)),
            ))
            val drefUrl = fbox("url ", 0, 1, ByteArray(0))
            val dref = fbox("dref", 0, 0, cat(uint32Bytes(1), drefUrl))
            val dinf = box("dinf", dref)
            val smhd = fbox("smhd", 0, 0, zeros(4))
            val minf = box("minf", cat(smhd, dinf, stbl))
            val mdhd = fbox("mdhd", 0, 0, cat(
                uint32Bytes(0), uint32Bytes(0), uint32Bytes(timescale),
                uint32Bytes(0), byteArrayOf(0x55, 0xC4.toByte()), uint16Bytes(0),
            ))
            val hdlr = fbox("hdlr", 0, 0, cat(zeros(4), "soun".toByteArray(Charsets.US_ASCII), zeros(12), "SoundHandler\u0000".toByteArray(Charsets.US_ASCII)))
            val mdia = box("mdia", cat(mdhd, hdlr, minf))
            // Unlike video, the audio tkhd ends with zero width and height.
            val tkhd = fbox("tkhd", 0, 3, cat(
                uint32Bytes(0), uint32Bytes(0), uint32Bytes(audTrackId),
                zeros(4), uint32Bytes(0), zeros(8),
                uint16Bytes(0), uint16Bytes(1),
                byteArrayOf(0x01, 0x00), zeros(2),
                MATRIX,
                uint32Bytes(0), uint32Bytes(0),
            ))
            traks.add(box("trak", cat(tkhd, mdia)))
            trexs.add(fbox("trex", 0, 0, cat(uint32Bytes(audTrackId), uint32Bytes(1), uint32Bytes(0), uint32Bytes(0), uint32Bytes(0))))
        }

        // The last field written is nextTid.
        val mvhd = fbox("mvhd", 0, 0, cat(
            uint32Bytes(0), uint32Bytes(0), uint32Bytes(timescaleMov),
            uint32Bytes(0), uint32Bytes(0x00010000), uint16Bytes(0x0100), zeros(10),
            MATRIX, zeros(24), uint32Bytes(nextTid),
        ))
        // Tracks appear as video then audio, and mvex holds their trex boxes in the same order.
        val moov = box("moov", cat(
            mvhd,
            cat(*traks.toTypedArray()),
            box("mvex", cat(*trexs.toTypedArray())),
        ))

        // ftyp carries major brand iso5 and minor version 0, then compatible brands iso6 and mp41
        // packed into one eight-character string.
        val ftyp = box("ftyp", cat("iso5".toByteArray(Charsets.US_ASCII), zeros(4), "iso6mp41".toByteArray(Charsets.US_ASCII)))
        return cat(ftyp, moov)
    }
}
