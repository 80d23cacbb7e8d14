/*
 * Checks the decoder activity under Robolectric: the Wi-Fi multicast lock it holds while alive,
 * the H.264 decode path from pushed NAL units to frame timing and cropped size, and PushNAL
 * failing once input buffers run out. Each test launches the activity through a full lifecycle
 * setup first, and calls InitDecoder before pushing data.
 */
package com.meltaria.ddn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

/** Launches the activity as Android does and drives its decoder as the app's native Qt side does. */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecDecoderTest {

    /**
     * One eight-byte unit reused for every push, with its length passed alongside.
     */
    private static final byte[] NAL = {0, 0, 0, 1, 0x65, 0x10, 0x20, 0x30};

    /**
     * setup() drives the activity through create, start and resume, as a real launch would.
     */
    private static ActivityController<MediaCodecDecoder> launch() {
        return Robolectric.buildActivity(MediaCodecDecoder.class).setup();
    }

    @Test
    public void launchHoldsMulticastLockAfterCollection() {
        ActivityController<MediaCodecDecoder> controller = launch();
        MediaCodecDecoder activity = controller.get();
        // Repeated collection and finalization would release a lock held only by an unreferenced
        // object, so a count of 1 afterwards shows the activity keeps the lock reachable.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        controller.destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void decodesNalUnitsIntoTexture() {
        List<Surface> surfaces = new ArrayList<>();
        // Registers a fake AVC decoder with 64-byte input and output buffers whose processing
        // copies input to output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto,
                            int flags) {
                        // Each configuration's surface is recorded so later asserts can check that
                        // replaced or destroyed decoders release it.
                        surfaces.add(surface);
                        format.setInteger("height", 256);
                        format.setInteger("crop-left", 8);
                        format.setInteger("crop-right", 311);
                        format.setInteger("crop-top", 4);
                        format.setInteger("crop-bottom", 243);
                    }
                }));
        ActivityController<MediaCodecDecoder> controller = launch();
        MediaCodecDecoder decoder = controller.get();
        // Before any frame has been decoded, the size reads as -1.
        assertEquals(-1, decoder.Width());
        assertEquals(-1, decoder.Height());
        assertTrue(decoder.InitDecoder(1));
        assertTrue(decoder.PushNAL(NAL, NAL.length, 40));
        assertTrue(decoder.PushNAL(NAL, NAL.length, 80));
        assertTrue(decoder.PushNAL(NAL, NAL.length, 3000000));

        // Three pushes yield one ready frame stamped with the last time, 3000000.
        assertEquals(1, decoder.FrameReady());
        assertEquals(3000000, decoder.FrameTime());
        // Size comes from the crop rectangle, not the height of 256: 311 - 8 + 1 = 304 and 243 - 4
        // + 1 = 240.
        assertEquals(304, decoder.Width());
        assertEquals(240, decoder.Height());
        // Reading FrameReady clears it, so a second call returns 0.
        assertEquals(0, decoder.FrameReady());
        decoder.UpdateTexture(new float[16]);

        assertTrue(decoder.InitDecoder(1));
        assertFalse(surfaces.get(0).isValid());
        controller.destroy();
        assertFalse(surfaces.get(1).isValid());
    }

    @Test
    public void pushNalFailsWhenNoInputBufferIsFree() {
        MediaCodecDecoder decoder = launch().get();
        decoder.InitDecoder(1);
        int queued = 0;
        // Output is never drained, so pushes must fail somewhere before the cap of 100.
        while (queued < 100 && decoder.PushNAL(NAL, NAL.length, queued)) {
            queued++;
        }
        assertTrue(queued > 0 && queued < 100);
        assertFalse(decoder.PushNAL(NAL, NAL.length, queued));
    }
}
