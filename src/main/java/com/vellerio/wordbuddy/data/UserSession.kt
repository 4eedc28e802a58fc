package com.vellerio.wordbuddy.data

/** A signed-in user. A guest has userId 0 and an empty token. */
data class UserSession(
    val userId: Long = 0L,
    val token: String = "",
    val phone: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
) {
    val isGuest: Boolean get() = token.isBlank()
    val displayNickname: String? get() = nickname?.takeIf { it.isNotBlank() } ?: phone
}
