/*
 * Wraps a streaming media player for native game code: Java callers configure and drive playback,
 * and player events are forwarded to static native methods along with a handle. The player is
 * created lazily by playLive or playVOD from settings stored beforehand, such as raw decoding,
 * loop count, login and user info, and bitrate. stop, setVbr, destroy and onDestroy release it.
 * Player callbacks may arrive on other threads, so the handle, frame size, readiness and texture
 * flags are handled under the object lock, and a handle of 0 suppresses every native notification.
 * Texture refresh is split in two: onRequestUpdateTexture raises a flag, and updateExternal
 * consumes it.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import tv.danmaku.cc.media.player.IMediaPlayer;
import tv.danmaku.cc.media.player.IjkMediaPlayer;

public class CCPlayer implements
        IMediaPlayer.onGetVbrListListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnRequestUpdateTexture,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.onReportStatics,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.onNotifyIsFreeStreamListener,
        IMediaPlayer.OnRawDecodeListener {
    private IjkMediaPlayer m_player = null;
    private String m_src = null;
    private String m_urs = null;
    private int m_game_uid = 0;
    private String m_device_id = null;
    private String m_extra_info = "";
    private int m_width = 0;
    private int m_height = 0;
    private String m_curVbr = "";
    private List<String> m_vbrList = null;
    private String m_url = null;
    private boolean m_update_texture = false;
    private Activity m_context = null;
    /**
     * Native-side target for all callbacks; 0 means nothing is attached, and it changes only
     * through setHandle.
     */
    private long m_handle = 0;
    /**
     * Nothing in this class clears it once set, so nativeOnVideoReady is sent at most once per
     * instance.
     */
    private boolean m_is_video_ready = false;
    private boolean m_is_free_flow = false;
    private int m_loop_count = 1;
    /**
     * Read only when the player is created, so it must be set before playLive or playVOD to take
     * effect.
     */
    private boolean m_decodeRawData = false;


    public CCPlayer(Activity context) {
        m_context = context;
    }

    void destroy() {
        // The handle is cleared before release so no callback raised during teardown reaches
        // native code.
        setHandle(0);
        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }

    public int getTextureName() {
        if (m_player != null) {
            return m_player.getTextureName();
        }
        return 0;
    }

    private void initPlayer() {
        // An existing player is reused unchanged, so settings such as raw decoding only apply
        // after the player has been released and rebuilt.
        if (m_player != null) {
            return;
        }
        m_player = new IjkMediaPlayer();
        m_player.setDevMode(false);
        // Raw decoding turns off MediaCodec and surface rendering; frames then arrive through
        // onRawImageAvailable instead of the texture path.
        m_player.setMediaCodecEnabled(!m_decodeRawData);
        m_player.setRenderSurfaceEnabled(!m_decodeRawData);
        m_player.setOnGetVbrListListener(this);
        m_player.setOnErrorListener(this);
        m_player.setOnReUpdateTextureListener(this);
        m_player.setOnCompletionListener(this);
        m_player.setOnReportStatics(m_context, this);
        m_player.setOnSeekCompleteListener(this);
        m_player.setNotifyIsFreeStreamListener(this);
        m_player.setLoopLocalFileNumber(m_loop_count);
        if (m_decodeRawData) {
            m_player.setDecodeRawData(1);
            m_player.setRawDecoderListener(this);
        }
    }

    public void playLive(String url) {
        m_url = url;
        initPlayer();
        // The url is recorded even when already playing, so a later setVbr restart uses it.
        if (m_player.isPlaying()) {
            return;
        }
        // Live playback needs login to have set a non-empty app; otherwise the native side gets an
        // error and nothing starts.
        if (m_src != null && !m_src.isEmpty()) {
            String urs = m_urs != null && !m_urs.isEmpty() ? m_urs : "player@mail.example";
            String deviceId = m_device_id;
            // An explicit device id from setUserInfo takes priority; otherwise the telephony id is
            // tried, and an exception or null falls back to a fixed string so StartPlay always
            // gets a value.
            if (m_device_id == null || m_device_id.isEmpty()) {
                try {
                    TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                } catch (Exception e) {
                    Log.e("NeoXCCPlayer", "getDeviceId failed");
                    deviceId = null;
                }
                if (deviceId == null) {
                    deviceId = "whatever";
                }
            }
            // A non-zero return from StartPlay is treated as failure and reported through
            // nativeOnError.
            int ret = m_player.StartPlay(url, m_src, urs, m_game_uid, deviceId, m_curVbr, m_extra_info, m_is_free_flow);
            if (ret != 0) {
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        } else {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    public void enableFreeFlow(boolean enabled) {
        m_is_free_flow = enabled;
    }

    public boolean isFreeFlowEnabled() {
        return m_is_free_flow;
    }

    public void playVOD(String url) {
        m_url = url;
        initPlayer();
        if (m_player.isPlaying()) {
            return;
        }
        // On-demand playback passes only the url, so login, user and bitrate settings play no part
        // here.
        int ret = m_player.StartPlay(url);
        if (ret != 0) {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    public void login(String app, String user, String pwd) {
        // pwd is not stored; only app and user are kept for playLive.
        m_src = app;
        m_urs = user;
    }

    public void setUserInfo(int uid, String device_id) {
        m_game_uid = uid;
        m_device_id = device_id;
    }

    public void setExtraInfo(String extraInfo) {
        if (extraInfo == null) {
            m_extra_info = "";
        } else {
            m_extra_info = extraInfo;
        }

    }

    public void stop() {
        if (m_player != null) {
            // Listeners are detached before stop and release, so no event reaches this object from
            // a player that is being torn down.
            m_player.setOnGetVbrListListener(null);
            m_player.setOnErrorListener(null);
            m_player.setOnReUpdateTextureListener(null);
            m_player.setOnCompletionListener(null);
            m_player.setOnReportStatics(m_context, null);
            m_player.setOnSeekCompleteListener(null);
            m_player.setNotifyIsFreeStreamListener(null);
            m_player.setRawDecoderListener(null);
            m_player.stop();
            m_player.release();
            m_player = null;
        }
    }

    public void setVolume(float volume) {
        if (m_player != null) {
            m_player.setVolume(volume, volume);
        }
    }

    // Restarts live playback only if a player was already running
    public void setVbr(final String vbr) {
        // With no bitrate list yet, any value is accepted; once setVbrList has run, a value must
        // differ from the current one and appear in the list. Example: list [hd, sd] with current
        // hd — setVbr("sd") switches, while setVbr("4k") and setVbr("hd") are ignored.
        if (vbr == null || vbr.isEmpty()) return;
        boolean reset = false;
        boolean replay = false;
        if (m_vbrList == null) {
            m_curVbr = vbr;
            if (m_player != null) {
                reset = true;
                replay = true;
            }
        } else if (!m_curVbr.equals(vbr) && m_vbrList.contains(vbr)) {
            m_curVbr = vbr;
            if (m_player != null) {
                reset = true;
                replay = true;
            }
        }
        // The old player must be released and nulled so that initPlayer, called by playLive,
        // builds a new one that starts with the new m_curVbr.
        if (reset && m_player != null) {
            m_player.stop();
            m_player.release();
            m_player = null;
        }
        if (replay && m_url != null && !m_url.isEmpty()) {
            playLive(m_url);
        }
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    /**
     * Call this on the thread that renders the texture; each request from onRequestUpdateTexture
     * yields at most one updateTextureContent call, and the flag is cleared before the update.
     */
    public void updateExternal() {
        synchronized (this) {
            if (m_update_texture && m_player != null) {
                m_update_texture = false;
                m_player.updateTextureContent();
            }
        }
    }

    public void setDecodeRawData(boolean decodeRawData) {
        m_decodeRawData = decodeRawData;
    }

    @Override
    public void onRawImageAvailable(ByteBuffer yBuf, int ySize, ByteBuffer uBuf, int uSize, ByteBuffer vBuf, int vSize, int width, int height, int pixelStride, int lineStride) {
        synchronized (this) {
            // stop and setVbr clear m_player without the lock, so it is read once here.
            IjkMediaPlayer player = m_player;
            if (player != null) {
                m_width = player.getVideoWidth();
                m_height = player.getVideoHeight();
            }
            // The previous value is kept so the first frame's buffer reaches native code before
            // nativeOnVideoReady.
            boolean orgIsVideoReady = m_is_video_ready;
            if (!m_is_video_ready && m_player != null) {
                m_is_video_ready = true;

            }
            if (m_player != null && m_handle != 0) {
                // Only the plane buffers, sizes and frame dimensions are forwarded; pixelStride
                // and lineStride are not passed on.
                nativeOnBufferUpdate(m_handle, yBuf, ySize, uBuf, uSize, vBuf, vSize, width, height);
            }
            if (!orgIsVideoReady && m_player != null && m_handle != 0) {
                nativeOnVideoReady(m_handle);
            }
        }
    }

    public void setHandle(long handle) {
        synchronized (this) {
            m_handle = handle;
        }
    }

    public long getDuration() {
        if (m_player != null) {
            return m_player.getDuration();
        }
        return 0;
    }

    public long getCurrentPosition() {
        if (m_player != null) {
            return m_player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Calling pause in a wrong player state throws IllegalStateException, which is logged and
     * reported as a native error instead of propagating; resume and seekTo do the same.
     */
    public void pause() {
        if (m_player != null) {
            try {
                m_player.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void resume() {
        if (m_player != null) {
            try {
                m_player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void seekTo(long msec) {
        if (m_player != null) {
            try {
                m_player.seekTo(msec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }


    /**
     * Stored so that a player created later gets the same count, and applied at once to any
     * current player.
     */
    public void setLoopCount(int loopCount) {
        m_loop_count = loopCount;
        if (m_player != null) {
            m_player.setLoopLocalFileNumber(loopCount);
        }
    }

    public int getLoopCount() {
        return m_loop_count;
    }

    public void onResume(){
        if(m_player!=null){
            m_player.resumeVideoDisplay();
            m_player.setMuted(0);

        }
    }

    /**
     * Hiding the display also mutes the player (1); onResume unmutes it (0).
     */
    public void onPause(){
        if(m_player!=null){
            m_player.pauseVideoDisplay();
            m_player.setMuted(1);
        }
    }

    public void onDestroy(){
        setHandle(0);
        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }

    @Override
    public void setVbrList(List<String> vbrList, String vbr) {
        m_vbrList = vbrList;
        if (m_player != null) {
            // The current bitrate is read from the player rather than taken from the vbr argument,
            // so m_curVbr follows what is actually playing.
            m_curVbr = m_player.getCurrentPlayVbr();
            synchronized (this) {
                if (m_handle != 0) {
                    // The array is sized to the list so toArray fills it in place.
                    String[] vbrs = new String[m_vbrList.size()];
                    nativeOnGetVbrList(m_handle, m_curVbr, m_vbrList.toArray(vbrs));
                }
            }
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e("NeoXCCPlayer", "Error: " + what + "," + extra);
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle);
            }
        }
        // Always returns true after notifying native code; what and extra are only logged.
        return true;
    }

    @Override
    public void onRequestUpdateTexture() {
        synchronized (this) {
            // stop and setVbr clear m_player without the lock, so it is read once here.
            IjkMediaPlayer player = m_player;
            if (player != null) {
                m_width = player.getVideoWidth();
                m_height = player.getVideoHeight();
            }
            // The flag is raised even without a handle, so updateExternal still refreshes the
            // texture; the ready event goes out on the first request that finds a handle.
            m_update_texture = true;
            if (!m_is_video_ready && m_player != null && m_handle != 0) {
                m_is_video_ready = true;
                nativeOnVideoReady(m_handle);
            }
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                // Marking the video ready here keeps a later frame callback from sending a ready
                // event after completion.
                m_is_video_ready = true;
                nativeOnVideoComplete(m_handle);
            }
        }
    }

    @Override
    public void reportHttpStatics(String url) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnReportStat(m_handle, url);
            }
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                nativeOnSeekComplete(m_handle);
            }
        }
    }

    // Native side is only notified when free flow was enabled before this update
    @Override
    public void notifyIsFreeStream(int isFree) {
        synchronized (this) {
            if (m_player != null && m_handle != 0) {
                // Example: with free flow enabled, a report of 0 sets the flag false and sends
                // false to native code; a later report of 1 sets it true without any call.
                boolean orgFreeStreamFlag = m_is_free_flow;
                m_is_free_flow = isFree != 0;
                if (orgFreeStreamFlag) {
                    nativeOnFreeFlow(m_handle, m_is_free_flow);
                }
            }
        }
    }

    /**
     * Every caller checks under the object lock that the handle is non-zero before calling these
     * natives.
     */
    public static native void nativeOnGetVbrList(long handle, String curVbr, String[] vbrList);

    public static native void nativeOnError(long handle);

    public static native void nativeOnBufferUpdate(long handle, ByteBuffer yBuf, int ySize, ByteBuffer uBuf, int uSize, ByteBuffer vBuf, int vSize, int width, int height);

    public static native void nativeOnVideoComplete(long handle);

    public static native void nativeOnReportStat(long handle, String url);

    public static native void nativeOnSeekComplete(long handle);

    public static native void nativeOnFreeFlow(long handle, boolean isFree);

    public static native void nativeOnVideoReady(long handle);
}
