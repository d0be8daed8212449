package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/**
 * ROM access layer.
 *
 * BlazingTV plays the user's own ROMs via Android's Storage Access Framework, either from a
 * persisted folder grant or from a single file picked with the system picker.
 */
object RomStore {

    /** File extension (no dot, always lowercase) -> libretro core id. */
    private val EXTENSION_TO_CORE = mapOf(
        "nes" to "nestopia",
        "sfc" to "snes9x2010",
        "smc" to "snes9x2010",
        "md" to "genesis_plus_gx",
        "gen" to "genesis_plus_gx",
        "smd" to "genesis_plus_gx",
        "gb" to "mgba",
        "gbc" to "mgba",
        "gba" to "mgba",
        "pce" to "mednafen_pce_fast", // PC Engine / TurboGrafx-16
        "cue" to "pcsx_rearmed", // PlayStation: cue sheet + bin/img
        "chd" to "pcsx_rearmed",
        "pbp" to "pcsx_rearmed",
        "wad" to "prboom", // Doom WADs
    )

    /** File kinds that show up as companions (data alongside a .cue), not standalone entries. */
    private val CUE_COMPANION_EXTENSIONS = setOf("bin", "img")

    /** Every ROM format we know how to hand to a core. */
    val KNOWN_EXTENSIONS: Set<String> = EXTENSION_TO_CORE.keys

    /** Libretro core for a ROM file extension (no dot, any case), or null if unsupported. */
    fun coreForExtension(ext: String): String? = EXTENSION_TO_CORE[ext.lowercase()]

    /**
     * Takes the text after the last dot, so "Doom.WAD" gives "wad" and then prboom. A name with no
     * dot gives an empty extension and null.
     */
    fun coreForFileName(name: String): String? = coreForExtension(name.substringAfterLast('.', ""))

    /** Intent to pick a single ROM file anywhere on device/cloud storage. */
    fun pickSingleFileIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type can be picked; the file's extension, not its type, decides the core.
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            // The persistable flag is what lets a later takePersistableUriPermission call on the
            // returned URI succeed.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }

    /** Intent to pick a folder with persistable access. */
    fun pickDirectoryIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }

    /** Takes a persistable read grant on a folder picked via [pickDirectoryIntent]. */
    fun persistDirectoryAccess(ctx: Context, treeUri: Uri) {
        // If the provider refuses, nothing is persisted and the folder never appears in
        // persistedDirectories.
        try {
            ctx.contentResolver.takePersistableUriPermission(
                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
            // Provider didn't allow a persistable grant; ignore.
        }
    }

    /** All currently persisted read grants. */
    fun persistedDirectories(ctx: Context): List<Uri> =
        ctx.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri }

    /**
     * Releasing the grant drops the folder from persistedDirectories.
     */
    fun forgetDirectory(ctx: Context, treeUri: Uri) {
        try {
            ctx.contentResolver.releasePersistableUriPermission(
                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
            // Grant already gone; nothing to do.
        }
    }

    /**
     * Only .cue entries have companions. Entries from scanDirectory always carry a non-null core.
     */
    data class RomEntry(
        val uri: Uri,
        val displayName: String,
        val extension: String,
        val core: String?,
        val sizeBytes: Long,
        val companions: List<Uri> = emptyList(),
    )

    /**
     * Enumerates a persisted ROM folder: every file [EXTENSION_TO_CORE] knows how to launch,
     * with .cue sheets carrying their companion .bin/.img files of the same base name.
     * Standalone .bin/.img files are never listed as entries; they are reached via their .cue.
     */
    fun scanDirectory(ctx: Context, treeUri: Uri): List<RomEntry> {
        // Returns null when the URI cannot be opened as a tree; that gives an empty list.
        val tree = DocumentFile.fromTreeUri(ctx, treeUri) ?: return emptyList()
        val files = tree.listFiles().filter { it.isFile }
        // The key is the name minus its last extension, and it keeps its case. "Game (Disc 1).cue"
        // pairs with "Game (Disc 1).bin" but not with "game (disc 1).bin". Names without a dot
        // share the empty key.
        val byBaseName = files.groupBy { it.name.orEmpty().substringBeforeLast('.', "") }
        // The result is sorted case-insensitively by display name.
        return files
            .mapNotNull { doc ->
                val name = doc.name ?: return@mapNotNull null
                // Lowercased so "GAME.CUE" matches the lowercase tables.
                val ext = name.substringAfterLast('.', "").lowercase()
                // This check must come before the core lookup, so .bin and .img files never become
                // entries of their own.
                if (ext in CUE_COMPANION_EXTENSIONS) return@mapNotNull null // reached via its .cue
                val core = coreForExtension(ext) ?: return@mapNotNull null
                val companions = if (ext == "cue") {
                    val base = name.substringBeforeLast('.', "")
                    // The .cue itself shares the base name and is excluded by URI.
                    byBaseName[base].orEmpty()
                        .filter { it.uri != doc.uri }
                        .filter { (it.name ?: "").substringAfterLast('.', "").lowercase() in CUE_COMPANION_EXTENSIONS }
                        .map { it.uri }
                } else {
                    emptyList()
                }
                RomEntry(
                    uri = doc.uri,
                    displayName = name,
                    extension = ext,
                    core = core,
                    sizeBytes = doc.length(),
                    companions = companions,
                )
            }
            .sortedBy { it.displayName.lowercase() }
    }

    /** Human-friendly name for a ROM content URI. */
    fun displayName(ctx: Context, uri: Uri): String =
        DocumentFile.fromSingleUri(ctx, uri)?.name ?: uri.lastPathSegment ?: uri.toString()
}
