// Stand-in for Brigadier's Message: a text shown to the player (the game's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
