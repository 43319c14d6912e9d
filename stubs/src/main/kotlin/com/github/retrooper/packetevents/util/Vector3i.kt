// Stand-in for PacketEvents' integer vector (stubs/ only, never in the plug-in's jar).
package com.github.retrooper.packetevents.util

class Vector3i(val x: Int, val y: Int, val z: Int)
