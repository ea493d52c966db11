/*
 * Defines event types for the Forge event bus covering playback state, starts, pauses, errors,
 * playlist edits and volume changes. Each constructor copies its arguments into final fields that
 * have getters, so a listener receives a fixed snapshot. The classes with no fields signal an
 * occurrence by their type alone.
 */
package celia.adwadg.iwm.audio;

import net.minecraftforge.eventbus.api.Event;

/**
 * Only a holder for the nested static event classes, with no state of its own; each event is named
 * as AudioEvents.Name.
 */
public class AudioEvents {

    /**
     * Carries both ends of a transition between AudioPlayer.PlayState values, for example LOADING
     * then PLAYING, so a listener need not track the previous state itself.
     */
    public static class StateChangeEvent extends Event {
        private final AudioPlayer.PlayState oldState;
        private final AudioPlayer.PlayState newState;

        public StateChangeEvent(AudioPlayer.PlayState oldState, AudioPlayer.PlayState newState) {
            this.oldState = oldState;
            this.newState = newState;
        }

        public AudioPlayer.PlayState getOldState() {
            return oldState;
        }

        public AudioPlayer.PlayState getNewState() {
            return newState;
        }
    }

    public static class PlayStartEvent extends Event {
        private final String source;

        public PlayStartEvent(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * This class and the two field-free classes after it carry no data; listeners tell them apart
     * only by their class.
     */
    public static class PauseEvent extends Event {}

    public static class ResumeEvent extends Event {}

    public static class StopEvent extends Event {}

    public static class PlaybackCompleteEvent extends Event {
        private final String source;

        public PlaybackCompleteEvent(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * Pairs the failing source string with a message; the constructor does no checks, so either
     * value may be null.
     */
    public static class PlaybackErrorEvent extends Event {
        private final String source;
        private final String errorMessage;

        public PlaybackErrorEvent(String source, String errorMessage) {
            this.source = source;
            this.errorMessage = errorMessage;
        }

        public String getSource() {
            return source;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Carries no details, so a listener has to read the playlist again to see what changed.
     */
    public static class PlaylistUpdateEvent extends Event {}

    /**
     * The index is stored as given, with no check against any playlist size.
     */
    public static class SongAddedEvent extends Event {
        private final int index;
        private final PlaylistManager.PlaylistItem song;

        public SongAddedEvent(int index, PlaylistManager.PlaylistItem song) {
            this.index = index;
            this.song = song;
        }

        public int getIndex() {
            return index;
        }

        public PlaylistManager.PlaylistItem getSong() {
            return song;
        }
    }

    public static class SongRemovedEvent extends Event {
        private final int index;
        private final PlaylistManager.PlaylistItem song;

        public SongRemovedEvent(int index, PlaylistManager.PlaylistItem song) {
            this.index = index;
            this.song = song;
        }

        public int getIndex() {
            return index;
        }

        public PlaylistManager.PlaylistItem getSong() {
            return song;
        }
    }

    /**
     * Only the new song's position is recorded; nothing here ties oldSong to an index.
     */
    public static class SongChangedEvent extends Event {
        private final int newIndex;
        private final PlaylistManager.PlaylistItem newSong;
        private final PlaylistManager.PlaylistItem oldSong;

        public SongChangedEvent(int newIndex, PlaylistManager.PlaylistItem newSong,
                               PlaylistManager.PlaylistItem oldSong) {
            this.newIndex = newIndex;
            this.newSong = newSong;
            this.oldSong = oldSong;
        }

        public int getNewIndex() {
            return newIndex;
        }

        public PlaylistManager.PlaylistItem getNewSong() {
            return newSong;
        }

        public PlaylistManager.PlaylistItem getOldSong() {
            return oldSong;
        }
    }

    /**
     * Floats are stored exactly as given, with no clamping, unlike AudioPlayer's integer 0 to 100
     * volume.
     */
    public static class VolumeChangedEvent extends Event {
        private final float oldVolume;
        private final float newVolume;

        public VolumeChangedEvent(float oldVolume, float newVolume) {
            this.oldVolume = oldVolume;
            this.newVolume = newVolume;
        }

        public float getOldVolume() {
            return oldVolume;
        }

        public float getNewVolume() {
            return newVolume;
        }
    }
}
