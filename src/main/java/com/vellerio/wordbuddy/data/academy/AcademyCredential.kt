/*
 * Session token plus account fingerprint; account is null for guest sessions.
 */
package com.vellerio.wordbuddy.data.academy

internal data class AcademyCredential(val token: String, val account: String?)
