package com.example.modena

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.modena.data.model.UserProfile
import com.example.modena.data.repository.ProfileRepository
import com.example.modena.ui.profile.ProfileStep
import com.example.modena.ui.profile.ProfileViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The stored profile once it satisfies the check (saves run in the background). */
    private fun stored(check: (UserProfile) -> Boolean): UserProfile = runBlocking {
        val repo = ProfileRepository(TestSupport.context)
        var profile = repo.getProfile().first()
        for (i in 1..100) {
            if (profile != null && check(profile)) break
            Thread.sleep(20)
            rule.waitForIdle()
            profile = repo.getProfile().first()
        }
        profile!!
    }

    private fun openProfile() = rule.onNodeWithContentDescription("Profil").performClick()

    @Test
    fun onboardingChatStoresTheAnswersAndCompletesTheProfile() {
        openProfile()
        rule.waitForText("Önce adın ne?")
        listOf(
            "Ayşe" to "Cinsiyetini", "Kadın" to "Kaç yaşındasın", "28 yaşındayım" to "Ne iş yapıyorsun",
            "Mimar" to "Saç rengin", "Siyah" to "Ten rengin", "Buğday" to "Çalışma ortamın",
            "Ofis" to "Yaşadığın şehir", "Trabzon" to "Boş zamanlarında", "Kitap okurum" to "Düğün, doğum günü",
            "Bazen" to "Hangi stiller"
        ).forEach { (answer, next) ->
            rule.onNode(hasSetTextAction()).performTextInput(answer)
            rule.onNodeWithContentDescription("Gönder").performClick()
            rule.waitForText(next)
        }
        val answered = stored { it.lifestyleText.endsWith("Bazen") }
        assertEquals(listOf("Ayşe", "Kadın", "Mimar", "Siyah", "Buğday", "Ofis", "Trabzon", "Kitap okurum. Bazen"),
            with(answered) { listOf(name, gender, profession, hairColor, skinTone, workEnvironment, city, lifestyleText) })
        assertEquals(28, answered.age)

        rule.onNodeWithText("Minimal").performClick()
        rule.onNodeWithText("Şık").performClick()
        rule.onNodeWithText("Devam Et").performClick()
        rule.onNodeWithText("Atla").performClick()
        rule.waitForText("Kaydet")
        assertEquals(listOf("Minimal", "Şık"), stored { it.isProfileComplete }.styleDNA)
        rule.onNodeWithText("Geri").performScrollTo().performClick()
        rule.waitForText(", Ayşe", substring = true)
        rule.waitForText("Kombin Öner")
    }

    @Test
    fun chatResumesAtTheFirstUnansweredQuestion() {
        runBlocking { ProfileRepository(TestSupport.context).saveProfile(UserProfile(name = "Ayşe", gender = "Kadın", age = 28)) }
        openProfile()
        rule.waitForText("Ne iş yapıyorsun?")
        rule.onNodeWithText("Önce adın ne?", substring = true).assertDoesNotExist()
    }

    /** A new chat over the stored profile, once it has asked its question or found the profile complete. */
    private fun resumed(profile: UserProfile): ProfileViewModel {
        runBlocking { ProfileRepository(TestSupport.context).saveProfile(profile) }
        val chat = ProfileViewModel(TestSupport.context as Application)
        for (i in 1..100) {
            if (chat.messages.value.isNotEmpty() || chat.step.value == ProfileStep.COMPLETE) break
            Thread.sleep(20)
            TestSupport.idleFor(250)
        }
        return chat
    }

    @Test
    fun chatResumesAtEachLifestyleQuestionAndACompleteProfileStaysComplete() {
        val answered = UserProfile(name = "Ayşe", gender = "Kadın", age = 28, profession = "Mimar", hairColor = "Siyah",
            skinTone = "Buğday", workEnvironment = "Ofis", city = "Trabzon")
        assertTrue(resumed(answered).messages.value.single().text.startsWith("Boş zamanlarında"))
        assertTrue(resumed(answered.copy(lifestyleText = "Kitap okurum")).messages.value.single().text.startsWith("Düğün"))
        val complete = resumed(answered.copy(lifestyleText = "Kitap okurum. Bazen", styleDNA = listOf("Minimal"), isProfileComplete = true))
        assertEquals(ProfileStep.COMPLETE, complete.step.value)
        assertTrue(complete.messages.value.isEmpty())
    }

    @Test
    fun completeProfileIsEditedAndABlankCityBecomesIstanbul() {
        val saved = TestSupport.completeProfile()
        openProfile()
        rule.waitForText("Kaydet")
        rule.onNode(hasSetTextAction() and hasText("İsim")).apply { performTextClearance(); performTextInput("Elif") }
        rule.onNode(hasSetTextAction() and hasText("Şehir")).performTextClearance()
        rule.onNodeWithText("Kaydet").performScrollTo().performClick()
        val edited = stored { it.name == "Elif" }
        assertEquals(listOf(saved.id, "Istanbul", "Mimar"), listOf(edited.id, edited.city, edited.profession))
        rule.waitForText(", Elif", substring = true)
        openProfile()
        rule.onNodeWithText("Çıkış Yap").performScrollTo().performClick()
        rule.waitForText(", Elif", substring = true)
        rule.onNodeWithContentDescription("Profilim").assertExists()
    }
}
