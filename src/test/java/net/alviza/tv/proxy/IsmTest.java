/*
 * Tests Ism against a Smooth Streaming manifest with three H.264 video levels and two AAC audio
 * levels. It covers choosing a level by best, worst or a number, expanding c elements into
 * fragment start times, and building segment URLs. It also covers turning Annex B codec data into
 * an avcC record and building an init segment of ftyp and moov. The helpers read each MP4 box as a
 * 4-byte big-endian size and a 4-byte type, so a box's children start 8 bytes in.
 */
package net.alviza.tv.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsmTest {

    static final String SPS = "6764001FACD9405005BB0110";
    static final String PPS = "68EBECB22C";
    /**
     * The video levels are not listed in bitrate order, and level 2 has no CodecPrivateData; the
     * video c elements use t, d and r, while the audio ones use only t and d.
     */
    static final String MANIFEST = "<?xml version=\"1.0\"?>\n"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"60000000\">\n"
            + " <StreamIndex Type=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\" TimeScale=\"10000000\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"500000\" MaxWidth=\"640\" MaxHeight=\"360\" FourCC=\"H264\""
            + " CodecPrivateData=\"00000001" + SPS + "00000001" + PPS + "\"/>\n"
            + "  <QualityLevel Index=\"1\" Bitrate=\"3000000\" MaxWidth=\"1280\" MaxHeight=\"720\" FourCC=\"H264\""
            + " CodecPrivateData=\"00000001" + SPS + "00000001" + PPS + "\"/>\n"
            + "  <QualityLevel Index=\"2\" Bitrate=\"1500000\" MaxWidth=\"960\" MaxHeight=\"540\" FourCC=\"H264\"/>\n"
            + "  <c t=\"100\" d=\"20000000\" r=\"2\"/>\n"
            + "  <c d=\"15000000\"/>\n"
            + " </StreamIndex>\n"
            + " <StreamIndex Type=\"audio\" Language=\"SPA\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
            + "  <QualityLevel Index=\"0\" Bitrate=\"128000\" SamplingRate=\"44100\" Channels=\"2\" FourCC=\"AACL\" CodecPrivateData=\"1210\"/>\n"
            + "  <QualityLevel Index=\"1\" Bitrate=\"64000\" SamplingRate=\"22050\" Channels=\"1\" FourCC=\"AACL\" CodecPrivateData=\"1388\"/>\n"
            + "  <c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/>\n"
            + " </StreamIndex>\n"
            + "</SmoothStreamingMedia>\n";

    @Test
    public void eligeCalidadYTiemposDeLosFragmentos() {
        // The trailing /Manifest is cut from the base URL, best picks 3000000 video and 128000
        // audio, and the language comes back lowercase.
        Ism.Manifest mf = Ism.INSTANCE.parse(MANIFEST, "http://tv.local/canal.ism/Manifest", "best");
        assertEquals("http://tv.local/canal.ism", mf.getBaseUrl());
        assertEquals(3000000, mf.getVideo().getQl().getBitrate());
        assertEquals(128000, mf.getAudio().getQl().getBitrate());
        assertEquals("spa", mf.getAudio().getLang());
        // t=100 starts the first fragment, r=2 repeats the 20000000 duration so the second starts
        // at 20000100, and the next c without t follows at 40000100; its 15000000 duration only
        // sets where it ends.
        assertArrayEquals(new long[] {100, 20000100, 40000100}, mf.getVideo().getChunks());
        assertArrayEquals(new long[] {0, 20000000}, mf.getAudio().getChunks());
        // segUrl fills {bitrate} and {start time} in the template and appends the result to the
        // base URL after a slash.
        assertEquals("http://tv.local/canal.ism/QualityLevels(3000000)/Fragments(video=20000100)",
                Ism.INSTANCE.segUrl(mf.getBaseUrl(), mf.getVideo().getUrlTpl(), mf.getVideo().getBitrate(), 20000100));

        // A trailing slash alone is removed too, and worst picks the lowest bitrate of each
        // stream.
        Ism.Manifest peor = Ism.INSTANCE.parse(MANIFEST, "http://tv.local/canal.ism/", "worst");
        assertEquals("http://tv.local/canal.ism", peor.getBaseUrl());
        assertEquals(500000, peor.getVideo().getQl().getBitrate());
        assertEquals(64000, peor.getAudio().getQl().getBitrate());
        // A number that matches no level still picks one: 1400000 selects 1500000, not 500000.
        assertEquals(1500000, Ism.INSTANCE.parse(MANIFEST, "http://x/a.ism", "1400000").getVideo().getQl().getBitrate());
        // A manifest without any StreamIndex gives null.
        assertNull(Ism.INSTANCE.parse("<SmoothStreamingMedia/>", "http://x/a.ism", "best"));
    }

    @Test
    public void pasaAnnexBAAvcC() {
        // The codec data is hex text with a 00000001 start code before the SPS and before the PPS.
        byte[] avcc = Ism.INSTANCE.annexBToAvcC("00000001" + SPS + "00000001" + PPS);
        byte[] sps = Keys.INSTANCE.hexToBytes(SPS);
        byte[] pps = Keys.INSTANCE.hexToBytes(PPS);
        // The expected avcC is version 1, the three bytes after the SPS's first byte, 0xFF for
        // four-byte lengths and 0xE1 for one SPS. Then comes the SPS with a 16-bit length, a PPS
        // count of 1, and the PPS with its length.
        ByteBuffer esperado = ByteBuffer.allocate(11 + sps.length + pps.length)
                .put(new byte[] {1, 0x64, 0x00, 0x1F, (byte) 0xFF, (byte) 0xE1})
                .putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
        assertArrayEquals(esperado.array(), avcc);
        // Text that is not hex gives null rather than an exception.
        assertNull(Ism.INSTANCE.annexBToAvcC("00000001 67zz"));
        // Codec data with a PPS but no SPS also gives null.
        assertNull(Ism.INSTANCE.annexBToAvcC("00000001" + PPS));
    }

    @Test
    public void construyeElInitConSusCajas() {
        Ism.Manifest mf = Ism.INSTANCE.parse(MANIFEST, "http://tv.local/canal.ism/Manifest", "best");
        byte[] b = Ism.INSTANCE.buildInit(mf, 1, 2);
        assertEquals(Arrays.asList("ftyp", "moov"), tipos(b, 0, b.length));
        // The ftyp payload from offset 8 is the major brand iso5, minor version 0, then the
        // compatible brands iso6 and mp41.
        assertEquals("iso5\0\0\0\0iso6mp41", new String(b, 8, 16, StandardCharsets.US_ASCII));
        int moov = caja(b, 0, "moov");
        // tipos also asserts that the children's sizes fill moov exactly; mvex holds one trex per
        // track.
        assertEquals(Arrays.asList("mvhd", "trak", "trak", "mvex"), tipos(b, moov + 8, fin(b, moov)));
        int mvex = caja(b, moov + 8, "mvex");
        assertEquals(Arrays.asList("trex", "trex"), tipos(b, mvex + 8, fin(b, mvex)));

        int video = caja(b, moov + 8, "trak");
        // The audio trak is the first trak found after the video trak ends.
        int audio = caja(b, fin(b, video), "trak");
        int stbl = ruta(b, video, "mdia", "minf", "stbl");
        assertEquals(Arrays.asList("stsd", "stts", "stsc", "stsz", "stco"), tipos(b, stbl + 8, fin(b, stbl)));
        // The handler type sits 16 bytes into hdlr: 8 header bytes, 4 of version and flags, and 4
        // of pre_defined.
        assertEquals("vide", new String(b, ruta(b, video, "mdia", "hdlr") + 16, 4, StandardCharsets.US_ASCII));
        // stbl+24 is stsd, stbl's first child at stbl+8, plus 16 bytes of header, version, flags
        // and entry count, which is where its first sample entry starts.
        int avc1 = caja(b, stbl + 24, "avc1");
        // In a visual sample entry, width and height are 16-bit values at offsets 32 and 34, and
        // its child boxes start at 86.
        assertEquals(1280, u16(b, avc1 + 32));
        assertEquals(720, u16(b, avc1 + 34));
        int avcc = caja(b, avc1 + 86, "avcC");
        assertArrayEquals(Ism.INSTANCE.annexBToAvcC(mf.getVideo().getQl().getCodecPrivateData()),
                Arrays.copyOfRange(b, avcc + 8, fin(b, avcc)));

        assertEquals("soun", new String(b, ruta(b, audio, "mdia", "hdlr") + 16, 4, StandardCharsets.US_ASCII));
        int mp4a = caja(b, ruta(b, audio, "mdia", "minf", "stbl") + 24, "mp4a");
        // In an audio sample entry, the channel count is at 24 and the integer part of the 16.16
        // sample rate is at 32; child boxes start at 36.
        assertEquals(2, u16(b, mp4a + 24));
        assertEquals(44100, u16(b, mp4a + 32));
        int esds = caja(b, mp4a + 36, "esds");
        // ES_Descriptor (5-byte header, ES_ID, flags), then the DecoderConfigDescriptor: AAC, audio
        assertArrayEquals(new byte[] {4, (byte) 0x80, (byte) 0x80, (byte) 0x80, 20, 0x40, 0x15},
                Arrays.copyOfRange(b, esds + 20, esds + 27));
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static int fin(byte[] b, int caja) {
        // A box ends at its offset plus the 32-bit big-endian size in its first four bytes.
        return caja + ByteBuffer.wrap(b, caja, 4).getInt();
    }

    private static String tipo(byte[] b, int caja) {
        return new String(b, caja + 4, 4, StandardCharsets.US_ASCII);
    }

    /** The types of the boxes from desde to hasta, which their sizes must fill exactly. */
    private static List<String> tipos(byte[] b, int desde, int hasta) {
        List<String> t = new ArrayList<>();
        int i = desde;
        // If the sizes overshoot hasta, the loop stops past it and the assert below fails.
        for (; i < hasta; i = fin(b, i)) {
            t.add(tipo(b, i));
        }
        assertEquals(hasta, i);
        return t;
    }

    private static int caja(byte[] b, int desde, String tipo) {
        // Scans sibling boxes without going into their children, and does not stop at the parent's
        // end; if the type is not found before the end of the array, it throws AssertionError.
        for (int i = desde; i < b.length; i = fin(b, i)) {
            if (tipo.equals(tipo(b, i))) {
                return i;
            }
        }
        throw new AssertionError("no hay " + tipo);
    }

    /**
     * Each step searches the children of the box found before, starting 8 bytes in, past that
     * box's header.
     */
    private static int ruta(byte[] b, int caja, String... tipos) {
        for (String t : tipos) {
            caja = caja(b, caja + 8, t);
        }
        return caja;
    }
}
