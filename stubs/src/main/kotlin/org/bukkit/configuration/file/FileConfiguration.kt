// Stand-in for Paper's YAML configuration (stubs/ only, never in the plug-in's jar): dotted paths over the file,
// the given default when a key is missing or of another type.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

class FileConfiguration(private val root: Map<*, *>) {
    private fun parent(path: String) =
        path.split('.').dropLast(1).fold(root as Map<*, *>?) { node, key -> node?.get(key) as? Map<*, *> }

    private fun get(path: String) = parent(path)?.get(path.substringAfterLast('.'))

    fun contains(path: String) = parent(path)?.containsKey(path.substringAfterLast('.')) == true

    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def

    fun getInt(path: String, def: Int) = (get(path) as? Number)?.toInt() ?: def

    fun getLong(path: String, def: Long) = (get(path) as? Number)?.toLong() ?: def

    fun getDouble(path: String, def: Double) = (get(path) as? Number)?.toDouble() ?: def

    /**
     * A number or boolean gives def here; Bukkit returns its text.
     */
    fun getString(path: String, def: String?) = get(path) as? String ?: def

    fun getStringList(path: String) = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    companion object {
        fun load(file: File) =
            FileConfiguration(if (file.exists()) file.reader().use { Yaml().load<Map<*, *>>(it) } ?: emptyMap<Any, Any>() else emptyMap<Any, Any>())
    }
}
