// Stand-in for the emulator library's shader choice (com.pelreno.libretrodroid is not served by any
// registry): the picture filter the engine stand-in is handed; it draws no shaded frames.
package com.pelreno.libretrodroid

enum class ShaderConfig { DEFAULT, SHARP, SMOOTH }
