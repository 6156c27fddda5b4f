package com.renrivio.vpn.data.auth

/**
 * Keeps a login and password hash in a panel user's description as
 * "login:hash". ':' can occur neither in a valid login (see [AuthValidation])
 * nor in a [PasswordHash] string, so the first ':' splits the two.
 */
object PanelCredentialsCodec {

    private const val SEPARATOR = ':'

    /** Description of an invite user nobody has redeemed yet. */
    private const val INVITE_MARKER = "INVITE"

    data class Credentials(val login: String, val hash: String)

    fun format(login: String, hash: String): String = "$login$SEPARATOR$hash"

    /** Null when the description carries no login and hash. */
    fun parse(description: String?): Credentials? {
        // Trimmed first, so surrounding whitespace never becomes part of the login or the hash.
        val text = description?.trim().orEmpty()
        val index = text.indexOf(SEPARATOR)
        // An index of -1 means there is no separator and 0 means the login is empty. Either way
        // there are no credentials, e.g. ":abc" → null.
        if (index <= 0) return null
        val login = text.substring(0, index)
        val hash = text.substring(index + 1)
        // "bob:" has a login but no hash, so it also parses to null.
        if (hash.isEmpty()) return null
        return Credentials(login, hash)
    }

    fun loginOf(description: String?): String? = parse(description)?.login

    /** A user is claimed once its description holds anything other than the invite marker. */
    fun isClaimed(description: String?): Boolean {
        val text = description?.trim().orEmpty()
        // Null and blank descriptions count as unclaimed, the same as the marker.
        return text.isNotEmpty() && text != INVITE_MARKER
    }
}
