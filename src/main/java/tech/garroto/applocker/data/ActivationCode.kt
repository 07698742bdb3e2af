/*
 * Strips everything except letters and digits, uppercases the rest, and accepts only exactly 16
 * ASCII alphanumerics.
 */
package tech.garroto.applocker.data

object ActivationCode {
    private val RE = Regex("^[A-Za-z0-9]{16}$")
    fun normalize(input: String): String =
        input.filter { it.isLetterOrDigit() }.uppercase()
    fun isValidFormat(input: String): Boolean = RE.matches(normalize(input))
}
