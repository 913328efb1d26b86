// Stand-in for authlib's GameProfile: a player's id, name and properties, as a packet carries them.
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
