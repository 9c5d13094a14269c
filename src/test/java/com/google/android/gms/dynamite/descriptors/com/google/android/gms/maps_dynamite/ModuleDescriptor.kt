package com.google.android.gms.dynamite.descriptors.com.google.android.gms.maps_dynamite

// A bundled module descriptor, as a maps SDK would ship it.
object ModuleDescriptor {
    @JvmField var MODULE_ID = "com.google.android.gms.maps_dynamite"
    @JvmField var MODULE_VERSION = 7
}
