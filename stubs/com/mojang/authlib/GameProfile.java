// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (host stub, not the real class).
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: UUID and name. */
public record GameProfile(UUID id, String name) {}
