package com.example.alpha_player_plugin;

public final class R {
  private R() {}
}
