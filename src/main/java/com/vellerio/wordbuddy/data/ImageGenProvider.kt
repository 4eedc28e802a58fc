/*
 * Lists the image generation providers, each pairing a display label with a separate API string.
 */
package com.vellerio.wordbuddy.data

enum class ImageGenProvider(
    val label: String,
    val apiValue: String,
) {
    Pollinations("Pollinations", "pollinations"),
    SiliconFlow("硅基流动", "siliconflow");
}
