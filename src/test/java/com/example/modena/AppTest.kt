package com.example.modena

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.modena.core.subscription.Tier
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun setTier(tier: Tier) = TestSupport.context.getSharedPreferences("modena_prefs", 0)
        .edit().putString("subscription_tier", tier.name).commit()

    @Test
    fun startsOnTheDashboardWithFourTabs() {
        listOf("Ana Sayfa", "Giyinme Odası", "Ajanda", "Profil").forEach {
            rule.onNodeWithContentDescription(it).assertExists()
        }
        rule.waitForText("Profilini Oluştur")
    }

    @Test
    fun closetAndAgendaAreLockedOnTheFreeTier() {
        listOf("Giyinme Odası", "Ajanda").forEach {
            rule.onNodeWithContentDescription(it).performClick()
            rule.onNodeWithText("Premium Özellik").assertExists()
            rule.onNodeWithText("Tamam").performClick()
            rule.onNodeWithText("Premium Özellik").assertDoesNotExist()
        }
        rule.onNodeWithContentDescription("Profil").performClick()
        rule.onNodeWithText("Cevabını yaz…").assertExists()
    }

    @Test
    fun premiumOpensClosetAndAgenda() {
        setTier(Tier.PREMIUM)
        rule.onNodeWithContentDescription("Giyinme Odası").performClick()
        rule.onNodeWithText("Giyinme Odası — yapılıyor").assertExists()
        rule.onNodeWithContentDescription("Ajanda").performClick()
        rule.onNodeWithText("Ajanda — yapılıyor").assertExists()
    }
}
