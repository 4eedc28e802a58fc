/*
 * Wraps a stored session with the time it was last used; the userId, phone, displayName and
 * avatarUrl getters read straight through to that session.
 */
package com.vellerio.wordbuddy.data

data class RememberedAccount(
    val session: UserSession,
    val lastUsedAt: Long = System.currentTimeMillis(),
) {
    val userId: Long get() = session.userId
    val phone: String? get() = session.phone
    val displayName: String? get() = session.displayNickname
    val avatarUrl: String? get() = session.avatarUrl
}
