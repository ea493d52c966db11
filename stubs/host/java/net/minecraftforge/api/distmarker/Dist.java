// Stand-in for Forge's Dist: which physical side runs (this host is always a client).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
