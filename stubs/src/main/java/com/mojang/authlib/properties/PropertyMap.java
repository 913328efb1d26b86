// Stand-in for authlib's PropertyMap: a profile's signed properties (skins); offline-mode players have none.
package com.mojang.authlib.properties;

public final class PropertyMap {
}
