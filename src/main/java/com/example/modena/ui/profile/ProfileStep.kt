/*
 * The profile flow's stages in declared order, from two chat steps to COMPLETE.
 */
package com.example.modena.ui.profile

enum class ProfileStep {
    CHAT_PHYSICAL,
    CHAT_SOCIAL,
    STYLE_SELECTION,
    PHOTO_UPLOAD,
    COMPLETE
}
