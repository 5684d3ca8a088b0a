/*
 * Formats a string map entry as key=value, so ("a", "b") gives a=b.
 */
package app.webbridge

fun Map.Entry<String, String>.toKeyValuePair(): String {
    return "$key=$value"
}
