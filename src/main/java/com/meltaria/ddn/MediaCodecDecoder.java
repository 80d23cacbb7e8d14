/*
 * Decodes H.264 NAL units with a hardware MediaCodec into a SurfaceTexture bound to a
 * caller-supplied GL texture, inside a Qt activity that holds a Wi-Fi multicast lock while it
 * exists. InitDecoder must run first, since it creates the decoder, surface and buffers that every
 * other call uses. PushNAL feeds input, FrameReady drains output and records frame time and size,
 * and UpdateTexture latches the last rendered frame. Times cross this interface in milliseconds
 * but are microseconds inside MediaCodec.
 */
package com.meltaria.ddn;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MediaCodecDecoder extends QtActivity {

    /**
     * Stay -1 until FrameReady sees an output format change.
     */
    int m_width = -1;
    int m_height = -1;
    int m_frameTime;
    int m_frameCount;
    int m_lastFrameCount;

    private MediaCodec m_decoder = null;
    private SurfaceTexture m_surfaceTexture = null;
    private Surface m_surface;
    ByteBuffer[] m_outputBuffers;
    ByteBuffer[] m_inputBuffers;
    private WifiManager.MulticastLock m_multicastLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // The lock lets the Wi-Fi stack pass multicast packets to the app; onDestroy releases
            // it.
            m_multicastLock = wifi.createMulticastLock("mylock");
            m_multicastLock.acquire();
        }
    }

    @Override
    protected void onDestroy() {
        releaseDecoder();
        if (m_multicastLock != null) {
            m_multicastLock.release();
        }
        super.onDestroy();
    }

    private void releaseDecoder()
    {
        if (m_decoder != null) {
            m_decoder.release();
        }
        if (m_surface != null) {
            m_surface.release();
        }
        if (m_surfaceTexture != null) {
            m_surfaceTexture.release();
        }
    }
    
    public boolean InitDecoder(int textureId)
    {
        // Frees any earlier decoder and surfaces so the call can be repeated with a new texture.
        releaseDecoder();
        m_surfaceTexture = new SurfaceTexture(textureId, false);
        m_surfaceTexture.setDefaultBufferSize(320, 240);

        try {
            m_decoder = MediaCodec.createDecoderByType("video/avc");
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);

		m_surface = new Surface(m_surfaceTexture);
		
        m_decoder.configure(format, m_surface, null, 0);
		
        m_decoder.start();
		
		m_inputBuffers = m_decoder.getInputBuffers();
		m_outputBuffers = m_decoder.getOutputBuffers();

        m_frameCount = 0;
        m_lastFrameCount = 0;

        // -1 marks that no frame has been rendered since initialisation.
        m_frameTime = -1;

        return true;
    }
	
	// returns false if the frame could not be queued
    public boolean PushNAL(byte[] buffer, int size, int time)
    {
        // Waits at most 10 microseconds; when no input buffer is free, the unit is dropped and
        // false is returned.
        int inIndex = m_decoder.dequeueInputBuffer(10);
        if (inIndex >= 0) {
			((Buffer) m_inputBuffers[inIndex]).clear();
			m_inputBuffers[inIndex].put(buffer, 0, size);
			((Buffer) m_inputBuffers[inIndex]).clear();
            // Multiplying by 1000L gives microseconds in a long, so 2500 ms becomes 2,500,000 µs
            // without int overflow.
            m_decoder.queueInputBuffer(inIndex, 0, size, time * 1000L, 0);

            return true;
        }

        return false;
    }
	
    public void UpdateTexture(float[] xform)
    {
        // SurfaceTexture requires this on the thread holding the GL context that owns the texture.
        m_surfaceTexture.updateTexImage();
        m_surfaceTexture.getTransformMatrix(xform);
    }

    public int FrameReady()
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int res = 0;
		// Loops until the codec reports no more output, so several frames can be drained in one
		// call and only the last one's time is kept.
		while(true) {
			int outIndex = m_decoder.dequeueOutputBuffer(info, 10);
			switch(outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d("MediaCodecDecoder", "output buffers changed");
					m_outputBuffers = m_decoder.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = m_decoder.getOutputFormat();
					m_width = format.getInteger("width");
					if(format.containsKey("crop-left") && format.containsKey("crop-right")) {
						// Crop bounds are inclusive, so crop-left 0 and crop-right 319 give a
						// width of 320.
						m_width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
					}
					m_height = format.getInteger("height");
					if(format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
						m_height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
					}					
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					// no output to retrieve so we exit
					return res;
				default:
					// Passing true renders the buffer to the surface for UpdateTexture to pick up.
					m_decoder.releaseOutputBuffer(outIndex, true);
					// Converts microseconds back to milliseconds, matching the time given to
					// PushNAL.
					m_frameTime = (int) (info.presentationTimeUs / 1000);
					res = 1;
			}
		}
    }
    
    public int FrameTime()
    {
        return m_frameTime;
    }
	
	public int Width()
	{
		return m_width;
	}
	
	public int Height()
	{
		return m_height;
	}
}
