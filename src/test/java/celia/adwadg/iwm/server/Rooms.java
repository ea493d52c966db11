package celia.adwadg.iwm.server;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.client.ClientPartyManager;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Puts the shared game back as the social tests found it: Bob gone, Dev in no room, settings on. */
final class Rooms {
    private Rooms() {
    }

    static UUID dev() {
        return Main.localServerPlayer().m_20148_();
    }

    /** The UUID the host gives an offline player named Bob. */
    static UUID bob() {
        return UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
    }

    static void reset() {
        PartyManager.Party party = PartyManager.getInstance().getPlayerParty(dev());
        if (party != null) {
            // Bob has no client to report his load, so a room sync would still be waiting.
            party.cancelLoadSync();
        }
        ServerPlayer bob = Main.server().m_6846_().m_11255_("Bob");
        if (bob != null) {
            Main.run("leave Bob");
        }
        if (PartyManager.getInstance().getPlayerParty(dev()) != null) {
            Main.run("/iwms party leave");
        }
        ClientPartyManager.getInstance().clearPartyInfo();
        AudioController.getInstance().stop();
        for (UUID uuid : new UUID[]{dev(), bob()}) {
            SocialSettingsManager.getInstance().updateSettings(uuid, true, true, true, true);
        }
    }
}
