/*
 * Turns Remnawave panel users into login accounts. Redeeming an invite looks up the user by short
 * UUID and writes the chosen login plus an on-device password hash into that user's description
 * through PanelCredentialsCodec. Sign-in scans all panel users for a matching login and verifies
 * the hash. Both paths then save the login, username, activation code and subscription URL in
 * SettingsRepository, and changePassword later finds the profile through that saved activation
 * code. Every public call returns a Result whose failures carry a user-facing
 * ProvisioningException message; panel calls run on IO and hashing runs on Default.
 */
package com.renrivio.vpn.data.auth

import com.renrivio.vpn.data.remote.PanelUser
import com.renrivio.vpn.data.remote.ProvisioningException
import com.renrivio.vpn.data.remote.RemnawaveAdminClient
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.vpn.VpnLog
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Login/password auth backed by the Remnawave panel: an invite code is redeemed
 * into a login and password hash stored in that user's description. Passwords
 * are hashed on-device.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val admin: RemnawaveAdminClient,
    private val settings: SettingsRepository,
) {
    /** Redeem an invite code: bind login:password to that user. Returns the login. */
    suspend fun redeemInvite(code: String, login: String, password: String): Result<String> = runCatching {
        ensureConfigured()
        val shortUuid = code.trim()
        val user = withContext(Dispatchers.IO) { admin.findByShortUuid(shortUuid) }
            ?: throw ProvisioningException("Код приглашения не найден")
        // A missing or blank status is accepted; only a non-blank status other than ACTIVE,
        // compared case-insensitively, rejects the code.
        if (!user.status.isNullOrBlank() && !user.status.equals("ACTIVE", ignoreCase = true)) {
            throw ProvisioningException("Профиль по этому коду неактивен")
        }
        // Refuses a user that already carries credentials, so a reused invite code cannot
        // overwrite someone's login.
        if (PanelCredentialsCodec.isClaimed(user.description)) {
            throw ProvisioningException("Этот код уже использован. Войдите с логином и паролем.")
        }
        val hash = withContext(Dispatchers.Default) { PasswordHash.create(password) }
        // Login must be unique across the other panel users.
        val taken = withContext(Dispatchers.IO) {
            // The comparison ignores case and skips the invite's own user, so "Alice" counts as
            // taken if another user's description holds the login "alice".
            admin.listUsers().any {
                it.id != user.id &&
                    PanelCredentialsCodec.loginOf(it.description)?.equals(login, ignoreCase = true) == true
            }
        }
        if (taken) throw ProvisioningException("Этот логин уже занят")

        withContext(Dispatchers.IO) {
            // Replaces the whole description, including the invite marker that pendingInvites
            // matches on.
            admin.updateDescription(user.id, PanelCredentialsCodec.format(login, hash))
        }
        VpnLog.d(TAG, "invite redeemed for ${user.username}")
        // The short UUID saved here is what changePassword later uses to find this user again.
        persist(login = login, user = user)
        login
    }

    /** Sign in: find the user whose description carries this login and verify the password. */
    suspend fun signIn(login: String, password: String): Result<String> = runCatching {
        ensureConfigured()
        val users = withContext(Dispatchers.IO) { admin.listUsers() }
        // Only the first case-insensitive login match is kept, and the password is checked against
        // that one user alone.
        val match = users.firstOrNull {
            PanelCredentialsCodec.loginOf(it.description)?.equals(login, ignoreCase = true) == true
        } ?: throw ProvisioningException("Пользователь с таким логином не найден")

        // Parsed separately from loginOf; a null here means the description yields no usable
        // credentials, and sign-in fails.
        val cred = PanelCredentialsCodec.parse(match.description)
            ?: throw ProvisioningException("Для этого профиля не задан пароль")
        val ok = withContext(Dispatchers.Default) { PasswordHash.verify(password, cred.hash) }
        if (!ok) throw ProvisioningException("Неверный пароль")

        VpnLog.d(TAG, "signed in as ${match.username}")
        // Persists the login as stored on the panel, so typing "ALICE" for a stored "alice" saves
        // "alice".
        persist(login = cred.login, user = match)
        cred.login
    }

    /** Change the signed-in profile's password (re-verifies the current one). */
    suspend fun changePassword(current: String, newPassword: String): Result<Unit> = runCatching {
        if (newPassword.length < AuthValidation.MIN_PASSWORD_LENGTH) throw ProvisioningException("Пароль короче 8 символов")
        // Depends on an earlier redeemInvite or signIn having saved the activation code on this
        // device.
        val code = settings.activationCodeValue()?.takeUnless { it.isBlank() }
            ?: throw ProvisioningException("Не удалось определить профиль")
        val user = withContext(Dispatchers.IO) { admin.findByShortUuid(code) }
            ?: throw ProvisioningException("Профиль не найден")
        val cred = PanelCredentialsCodec.parse(user.description)
            ?: throw ProvisioningException("Для профиля не задан пароль")
        val ok = withContext(Dispatchers.Default) { PasswordHash.verify(current, cred.hash) }
        if (!ok) throw ProvisioningException("Текущий пароль неверен")
        val hash = withContext(Dispatchers.Default) { PasswordHash.create(newPassword) }
        withContext(Dispatchers.IO) {
            // Keeps the existing login and swaps in only the new hash.
            admin.updateDescription(user.id, PanelCredentialsCodec.format(cred.login, hash))
        }
        VpnLog.d(TAG, "password changed for ${user.username}")
    }

    /**
     * Create a single-use invite: a panel user named with the invite prefix that
     * the target redeems with a chosen login:password.
     */
    suspend fun createInvite(): Result<Invite> = runCatching {
        ensureConfigured()
        // "pr_" plus eight characters drawn from 36 symbols, for example "pr_k3x9a0qz", which
        // gives 36^8 possible names.
        val username = INVITE_PREFIX + randomToken(8)
        val created = withContext(Dispatchers.IO) {
            admin.createInviteUser(username)
        }
        VpnLog.d(TAG, "invite created: ${created.username}")
        // The shortUuid returned here is the code the invitee passes to redeemInvite.
        Invite(created.id, created.shortUuid, created.username)
    }

    /** Remove an invite user from the panel. */
    suspend fun deleteInvite(id: Long): Result<Unit> = runCatching {
        ensureConfigured()
        withContext(Dispatchers.IO) { admin.deleteUser(id) }
        VpnLog.d(TAG, "invite deleted: user $id")
    }

    /** Recent, still-unused invites, newest first. */
    suspend fun pendingInvites(): Result<List<Invite>> = runCatching {
        ensureConfigured()
        withContext(Dispatchers.IO) { admin.listUsers() }
            .asSequence()
            .filter { it.username.startsWith(INVITE_PREFIX) }
            .filter { it.description?.trim() == INVITE_MARKER }
            .sortedByDescending { it.id }
            .take(30)
            .map { Invite(it.id, it.shortUuid, it.username) }
            .toList()
    }

    /**
     * Called first by every public method except changePassword, so an unconfigured client fails
     * fast with a support message.
     */
    private fun ensureConfigured() {
        if (!admin.isConfigured) {
            throw ProvisioningException("Сервер входа недоступен. Обратитесь в поддержку.")
        }
    }

    /**
     * Writes four separate settings one after another, and the activation code is among them.
     */
    private suspend fun persist(login: String, user: PanelUser) {
        settings.setLogin(login)
        settings.setUsername(user.username)
        settings.setActivationCode(user.shortUuid)
        settings.setSubscriptionUrl(user.subscriptionUrl)
    }

    private fun randomToken(length: Int): String {
        val rnd = SecureRandom()
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        // Each character is an independent uniform pick from the alphabet.
        return buildString { repeat(length) { append(alphabet[rnd.nextInt(alphabet.length)]) } }
    }

    companion object {
        private const val TAG = "Auth"
        /**
         * The description an unredeemed invite must equal, after trimming, to be listed by
         * pendingInvites.
         */
        private const val INVITE_MARKER = "INVITE"
        private const val INVITE_PREFIX = "pr_"
    }
}
