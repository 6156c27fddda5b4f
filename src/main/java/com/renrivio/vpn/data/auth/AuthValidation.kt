package com.renrivio.vpn.data.auth

/** Input checks for sign-up, sign-in and invite codes: null when valid, else a message to show. */
object AuthValidation {

    internal const val MIN_PASSWORD_LENGTH = 8
    private const val MIN_LOGIN_LENGTH = 3
    private const val MAX_LOGIN_LENGTH = 32

    /** Latin letters, digits, '.', '_' and '-': never the ':' that [PanelCredentialsCodec] splits on. */
    private val LOGIN_PATTERN = Regex("^[A-Za-z0-9._-]+$")

    /** Same shape InviteScreen accepts: 16 Latin letters or digits. */
    private val CODE_PATTERN = Regex("^[A-Za-z0-9]{16}$")

    /**
     * The first failing check is reported. Blank input is tested before length, so "  " reads as
     * missing rather than too short.
     */
    fun loginError(login: String): String? = when {
        login.isBlank() -> "Введите логин"
        login.length < MIN_LOGIN_LENGTH -> "Логин короче $MIN_LOGIN_LENGTH символов"
        login.length > MAX_LOGIN_LENGTH -> "Логин длиннее $MAX_LOGIN_LENGTH символов"
        !LOGIN_PATTERN.matches(login) -> "Логин: только латинские буквы, цифры, точка, дефис и подчёркивание"
        else -> null
    }

    /**
     * Only emptiness and length are checked, and whitespace counts toward the length, so eight
     * spaces pass.
     */
    fun passwordError(password: String): String? = when {
        password.isEmpty() -> "Введите пароль"
        password.length < MIN_PASSWORD_LENGTH -> "Пароль короче $MIN_PASSWORD_LENGTH символов"
        else -> null
    }

    /**
     * A 16-character code that contains any other symbol gets the format message.
     */
    fun codeError(code: String): String? = when {
        code.isBlank() -> "Введите код приглашения"
        !CODE_PATTERN.matches(code) -> "Код состоит из 16 латинских букв и цифр"
        else -> null
    }
}
