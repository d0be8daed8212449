// Stand-in for the emulator library's shader choice (LibretroDroid, com.swordfish.libretrodroid, is
// served only by JitPack, which this build does not reach): the picture filter the engine stand-in is
// handed; it draws no shaded frames.
package com.swordfish.libretrodroid

enum class ShaderConfig { DEFAULT, SHARP, SMOOTH }
