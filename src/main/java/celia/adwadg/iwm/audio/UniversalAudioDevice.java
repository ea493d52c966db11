package celia.adwadg.iwm.audio;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDeviceBase;

import celia.adwadg.iwm.IWannaMusic;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * 通用音频设备
 * 按解码器实际输出的采样率和声道数打开 SourceDataLine（16 位有符号小端），
 * 支持音量（MASTER_GAIN）、播放位置（毫秒）和从指定位置开始播放。
 */
public class UniversalAudioDevice extends AudioDeviceBase {

    /**
     * The line buffer holds about a quarter of a second, so a pause or stop is heard promptly.
     */
    private static final int BUFFER_DIVISOR = 4;

    private final Object lineLock = new Object();
    private volatile SourceDataLine line;
    private boolean closed = false;
    private volatile float volume = 1.0f;
    private volatile int lastPosition = 0;
    private byte[] byteBuffer = new byte[4608];
    /** Decoded audio before this many milliseconds is dropped, not played (a seek). */
    private volatile long skipMs = 0;
    private volatile long skippedMs = 0;

    public UniversalAudioDevice() {
    }

    /**
     * The decoder knows its output format only after the first frame, so the line is opened on
     * the first write rather than here.
     */
    @Override
    protected void openImpl() throws JavaLayerException {
        synchronized (lineLock) {
            closed = false;
            lastPosition = 0;
        }
    }

    /**
     * 从指定位置（毫秒）开始播放：之前解码出的音频被丢弃，但计入播放位置
     */
    public void skip(long ms) {
        this.skipMs = ms;
    }

    @Override
    protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
        if (skippedMs < skipMs) {
            Decoder decoder = getDecoder();
            skippedMs += len * 1000L / ((long) decoder.getOutputFrequency() * decoder.getOutputChannels());
            return;
        }
        SourceDataLine target = line != null ? line : openLine();
        if (target == null || len <= 0) {
            return;
        }

        int byteLength = len * 2;
        if (byteBuffer.length < byteLength) {
            byteBuffer = new byte[byteLength];
        }
        // 16 位小端：低字节在前
        for (int i = 0; i < len; i++) {
            short sample = samples[offs + i];
            byteBuffer[i * 2] = (byte) (sample & 0xFF);
            byteBuffer[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
        }

        try {
            // Blocks until the bytes are queued, which paces decoding to real time.
            target.write(byteBuffer, 0, byteLength);
        } catch (RuntimeException e) {
            // A line closed by another thread mid-write ends the write quietly.
            synchronized (lineLock) {
                if (!closed) {
                    throw new JavaLayerException("音频写入失败: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Opens the line in the decoder's output format; null once the device is closed.
     */
    private SourceDataLine openLine() throws JavaLayerException {
        synchronized (lineLock) {
            if (closed) {
                return null;
            }
            if (line != null) {
                return line;
            }

            Decoder decoder = getDecoder();
            int sampleRate = decoder != null ? decoder.getOutputFrequency() : 0;
            int channels = decoder != null ? decoder.getOutputChannels() : 0;
            if (sampleRate <= 0) {
                sampleRate = 44100;
            }
            if (channels <= 0) {
                channels = 2;
            }

            AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
            int bufferSize = sampleRate / BUFFER_DIVISOR * format.getFrameSize();

            try {
                SourceDataLine newLine = AudioSystem.getSourceDataLine(format);
                newLine.open(format, bufferSize);
                applyVolume(newLine);
                newLine.start();
                line = newLine;
                IWannaMusic.LOGGER.info("音频设备已打开: {} Hz, {} 声道", sampleRate, channels);
                return newLine;
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                IWannaMusic.LOGGER.error("打开音频输出失败: {}", format, e);
                throw new JavaLayerException("无法打开音频输出: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 设置音量
     *
     * @param volume 0.0 到 1.0；线路未打开时先保存，打开时生效
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
        synchronized (lineLock) {
            if (line != null) {
                applyVolume(line);
            }
        }
    }

    /**
     * Maps the volume to decibels (20·log10), so 0.5 is about -6 dB and 1.0 is the line's own
     * level; 0 gives the control's minimum. Lines without MASTER_GAIN keep their level.
     */
    private void applyVolume(SourceDataLine target) {
        if (!target.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            IWannaMusic.LOGGER.debug("音频线路不支持音量控制");
            return;
        }
        try {
            FloatControl gainControl = (FloatControl) target.getControl(FloatControl.Type.MASTER_GAIN);
            float min = gainControl.getMinimum();
            float max = gainControl.getMaximum();
            float gain = volume <= 0.0f ? min : (float) (20.0 * Math.log10(volume));
            gain = Math.max(min, Math.min(Math.min(max, 0.0f), gain));
            gainControl.setValue(gain);
            IWannaMusic.LOGGER.debug("音量增益: {} dB ({}%)", gain, Math.round(volume * 100));
        } catch (IllegalArgumentException e) {
            IWannaMusic.LOGGER.error("设置音量失败", e);
        }
    }

    /**
     * Waits until everything written so far has been played.
     */
    @Override
    protected void flushImpl() {
        SourceDataLine target = line;
        if (target != null && target.isOpen()) {
            target.drain();
        }
    }

    /**
     * Stops at once without draining; the played time stays readable from getPosition.
     */
    @Override
    protected void closeImpl() {
        synchronized (lineLock) {
            closed = true;
            if (line != null) {
                lastPosition = positionOf(line);
                try {
                    line.stop();
                    line.flush();
                    line.close();
                } catch (RuntimeException e) {
                    IWannaMusic.LOGGER.error("关闭音频线路失败", e);
                }
                line = null;
            }
        }
    }

    /**
     * 已播放时间（毫秒），跳过的部分计算在内
     */
    @Override
    public int getPosition() {
        SourceDataLine target = line;
        if (target != null) {
            return (int) skippedMs + positionOf(target);
        }
        return (int) skippedMs + lastPosition;
    }

    private static int positionOf(SourceDataLine target) {
        return (int) (target.getMicrosecondPosition() / 1000);
    }
}
