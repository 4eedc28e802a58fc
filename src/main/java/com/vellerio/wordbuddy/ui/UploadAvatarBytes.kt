/*
 * Reads the picked avatar image as a two-argument suspend lambda: invoke builds a fresh instance
 * via create, whose invokeSuspend returns ImageCodec.fromUri's result for uri at size 512, with
 * the view model's application as context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.vellerio.wordbuddy.ui

import android.net.Uri
import com.vellerio.wordbuddy.data.ImageCodec
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reads the picked avatar image from [uri] and encodes it via [ImageCodec] with size 512. */
internal class UploadAvatarBytes(
    private val model: VocabViewModel,
    private val uri: Uri,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<ByteArray?>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failed resumption before reading the image.
        result.getOrThrow()
        return ImageCodec.fromUri(model.getApplication(), uri, 512)
    }

    /**
     * The scope argument is ignored; only model and uri carry over to the new instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return UploadAvatarBytes(model, uri, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<ByteArray?>): Any? {
        // Starts the new instance with a successful Unit result.
        return (create(scope, continuation) as UploadAvatarBytes).invokeSuspend(Result.success(Unit))
    }
}
