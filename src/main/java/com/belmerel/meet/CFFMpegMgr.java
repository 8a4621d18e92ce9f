/*
 * Keeps one FFmpeg instance behind a singleton whose holder class loads on first getInstance;
 * setup must run before getFFmpeg, which returns null until then.
 */
package com.belmerel.meet;

import android.content.Context;

import junit.framework.Assert;

import nl.bravobit.ffmpeg.FFmpeg;

public class CFFMpegMgr {
	private FFmpeg ffmpeg;
	
	
	private CFFMpegMgr() {}
	
	
	public static CFFMpegMgr getInstance() {
		return Singleton.INSTANCE;
	}
	
	public void setup(Context _context) {
		Assert.assertNotNull(_context);
		ffmpeg = FFmpeg.getInstance(_context.getApplicationContext());
	}
	
	public FFmpeg getFFmpeg() {
		return this.ffmpeg;
	}
	
	
	private static class Singleton {
		private static final CFFMpegMgr INSTANCE = new CFFMpegMgr();
	}
}
