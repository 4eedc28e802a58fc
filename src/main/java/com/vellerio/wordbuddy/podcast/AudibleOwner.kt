/*
 * Three-valued tag: None, Shorts or Podcast.
 */
package com.vellerio.wordbuddy.podcast

enum class AudibleOwner { None, Shorts, Podcast }
