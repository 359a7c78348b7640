package app.util

/**
 * Removes all backslashes and unquotes embedded objects: "{\"b\":1}" becomes {"b":1}.
 */
fun String.unescapeJson() = replace("\\","").
    replace("\"{","{").
    replace("}\"","}")
