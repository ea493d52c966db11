/*
 * Checks that a local playlist built and edited through the shared PlaylistManager instance
 * survives savePlaylists and is read back by a second, newly constructed manager with the same
 * track order and count.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.model.Playlist;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Local playlists written to playlists.dat and read back by a new PlaylistManager. */
class PlaylistManagerTest {

    /**
     * Builds a fresh manager through its non-public no-argument constructor by reflection. The
     * playlist it finds must then come from what that construction reads in, not from the memory
     * of the getInstance object.
     */
    private static PlaylistManager reloaded() throws Exception {
        Constructor<PlaylistManager> constructor = PlaylistManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    void aSavedPlaylistKeepsItsTracksInOrder() throws Exception {
        PlaylistManager manager = PlaylistManager.getInstance();
        manager.createLocalPlaylist("kept", "");
        manager.addSongToLocalPlaylist("kept", 1003);
        manager.addSongToLocalPlaylist("kept", 1001);
        manager.addSongToLocalPlaylist("kept", 1005);
        // Removing the middle id from 1003, 1001, 1005 leaves 1003 then 1005. That is the order
        // asserted after reloading, and the track count of 2 must agree with it.
        manager.removeSongFromLocalPlaylist("kept", 1001);
        manager.savePlaylists();

        Playlist back = reloaded().getLocalPlaylist("kept");
        assertNotNull(back);
        assertEquals(List.of(1003L, 1005L), back.getTrackIds());
        assertEquals(2, back.getTrackCount());
    }
}
