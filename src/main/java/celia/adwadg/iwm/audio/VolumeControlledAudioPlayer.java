package celia.adwadg.iwm.audio;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDeviceBase;
import javazoom.jl.player.Player;

import celia.adwadg.iwm.IWannaMusic;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * 带音量控制的音频播放器
 * 绕过 JLayer 的 JavaSoundAudioDevice，直接使用 Java Sound API
 */
public class VolumeControlledAudioPlayer {
    
    private Player player;
    private SourceDataLine sourceLine;
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private volatile boolean shouldStop = false;
    private float volume = 1.0f;
    
    /**
     * The line is opened, in the format of the stream's first frame, before the Player is built.
     * The Player's device is then swapped, so decoded audio goes to this line.
     */
    public VolumeControlledAudioPlayer(BufferedInputStream stream) throws Exception {
        // 读取第一帧的帧头后回到流的开头
        stream.mark(1 << 20);
        Header header = new Bitstream(stream).readFrame();
        stream.reset();
        
        // 创建 SourceDataLine
        this.sourceLine = createSourceDataLine(header);
        
        try {
            // 创建 JLayer Player
            this.player = new Player(stream);
            
            // 替换 Player 内部的 AudioDevice
            replacePlayerAudioDevice();
        } catch (Exception e) {
            sourceLine.close();
            throw e;
        }
    }
    
    /**
     * 创建 SourceDataLine
     */
    private SourceDataLine createSourceDataLine(Header header) throws LineUnavailableException {
        // 16-bit signed little-endian at the stream's sample rate and channel count, which is what
        // the decoder puts out, so its output is written as-is without conversion.
        AudioFormat format = new AudioFormat(
            header.frequency(),  // 采样率
            16,     // 采样大小（位）
            header.mode() == Header.SINGLE_CHANNEL ? 1 : 2,  // 通道数
            true,   // 有符号
            false   // 小端序
        );
        
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        // 32768 bytes is 8192 stereo frames, about 0.19 s of audio at 44100 Hz (more for mono or a
        // lower rate).
        line.open(format, 32768);
        
        return line;
    }
    
    /**
     * 替换 Player 内部的 AudioDevice
     */
    private void replacePlayerAudioDevice() throws Exception {
        try {
            // Relies on the Player having a declared field named "audio". Failure becomes a
            // RuntimeException and aborts construction.
            Field audioField = Player.class.getDeclaredField("audio");
            audioField.setAccessible(true);
            
            // 创建自定义 AudioDevice
            CustomAudioDevice customDevice = new CustomAudioDevice(sourceLine);
            audioField.set(player, customDevice);
            // The Player opened its own device when it was built, so the one put in its place is
            // opened here; it starts the line and needs no decoder.
            customDevice.open(null);
            
            IWannaMusic.LOGGER.info("成功替换 Player 的 AudioDevice");
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("替换 AudioDevice 失败", e);
            throw new RuntimeException("无法设置音量控制", e);
        }
    }
    
    /**
     * 播放
     */
    public void play() throws JavaLayerException {
        playing = true;
        shouldStop = false;
        
        // Decodes one frame per loop, so pause and stop take effect between frames. While paused
        // it polls every 100 ms.
        new Thread(() -> {
            try {
                while (!shouldStop) {
                    if (paused) {
                        Thread.sleep(100);
                        continue;
                    }
                    
                    if (!player.play(1)) {
                        break;
                    }
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("播放错误", e);
            } finally {
                // Runs on normal end, stop and error, so the line and Player are always released
                // when the thread ends.
                stop();
            }
        }, "VolumeControlledAudioPlayer").start();
    }
    
    /**
     * 暂停
     */
    public void pause() {
        paused = true;
    }
    
    /**
     * 恢复
     */
    public void resume() {
        paused = false;
    }
    
    /**
     * 停止
     */
    public void stop() {
        shouldStop = true;
        playing = false;
        
        if (player != null) {
            player.close();
        }
        
        if (sourceLine != null) {
            sourceLine.drain();
            sourceLine.stop();
            sourceLine.close();
        }
    }
    
    /**
     * 设置音量
     * @param volume 音量 0.0 到 1.0
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0, Math.min(1, volume));
        
        // Gain is in decibels and mapped linearly. If the range were -80 to 6, volume 0.5 would
        // give -37. Without MASTER_GAIN the volume is only stored.
        if (sourceLine != null && sourceLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            try {
                FloatControl gainControl = (FloatControl) sourceLine.getControl(FloatControl.Type.MASTER_GAIN);
                float min = gainControl.getMinimum();
                float max = gainControl.getMaximum();
                float gain = min + (max - min) * this.volume;
                gainControl.setValue(gain);
                
                IWannaMusic.LOGGER.info("音量设置为: {} ({}%)", gain, (int)(this.volume * 100));
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("设置音量失败", e);
            }
        }
    }
    
    /**
     * 获取音量
     */
    public float getVolume() {
        return volume;
    }
    
    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        // False while paused, even though the playback thread is still alive.
        return playing && !paused;
    }
    
    /**
     * 是否暂停
     */
    public boolean isPaused() {
        return paused;
    }
    
    /**
     * 自定义 AudioDevice，使用 SourceDataLine 替代 JLayer 的默认 AudioDevice
     */
    private static class CustomAudioDevice extends AudioDeviceBase {
        private final SourceDataLine source;
        
        public CustomAudioDevice(SourceDataLine source) {
            this.source = source;
        }
        
        @Override
        public void open(Decoder decoder) throws JavaLayerException {
            source.start();
        }
        
        @Override
        public void write(short[] samples, int offs, int len) throws JavaLayerException {
            // 转换 short[] 到 byte[]
            byte[] buffer = new byte[len * 2];
            for (int i = 0; i < len; i++) {
                short sample = samples[offs + i];
                // Low byte first, matching the little-endian format: 0x1234 becomes 0x34, 0x12.
                // len samples give 2 * len bytes.
                buffer[i * 2] = (byte)(sample & 0xFF);
                buffer[i * 2 + 1] = (byte)((sample >> 8) & 0xFF);
            }
            
            // SourceDataLine.write blocks until all bytes are queued, which paces decoding to
            // real-time playback.
            source.write(buffer, 0, buffer.length);
        }
        
        @Override
        public void close() {
            source.drain();
            source.stop();
        }
        
        @Override
        public void flush() {
            source.drain();
        }
        
        @Override
        public int getPosition() {
            // Always 0, so nothing can take position information from this device.
            return 0; // 不需要实际位置
        }
    }
}
