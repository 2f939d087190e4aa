/*
 * Runs a scripted chat that builds a user profile one answer at a time, then moves through style
 * choice and photo upload to completion. On start it loads any saved profile and resumes at the
 * first unanswered question. Each reply is routed by the current step to a handler, which writes
 * one field, saves, advances questionIndex and asks the next question. State is exposed as
 * StateFlows for profile, chat messages, step, typing indicator and photo.
 */
package com.example.modena.ui.profile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.modena.data.model.UserProfile
import com.example.modena.data.repository.ProfileRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = ProfileRepository(application)

    /**
     * The single in-memory profile; every handler changes it through update, and saves write
     * whatever it holds when they run.
     */
    private val _profile = MutableStateFlow(UserProfile())
    val profile: StateFlow<UserProfile> = _profile.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /**
     * Starts at CHAT_PHYSICAL, but the loading step in init may move it to a later step before the
     * first question is shown.
     */
    private val _step = MutableStateFlow(ProfileStep.CHAT_PHYSICAL)
    val step: StateFlow<ProfileStep> = _step.asStateFlow()

    /**
     * True only during the pause before each scripted message, so the screen can show a typing
     * indicator.
     */
    private val _isTyping = MutableStateFlow(false)
    val isTyping: StateFlow<Boolean> = _isTyping.asStateFlow()

    private val _photoUri = MutableStateFlow<Uri?>(null)
    val photoUri: StateFlow<Uri?> = _photoUri.asStateFlow()

    private val physicalQuestions = listOf(
        "Merhaba! Ben Modena, kişisel stil danışmanın. Seni tanımak için birkaç şey soracağım. Önce adın ne?",
        "Güzel bir isim! Cinsiyetini öğrenebilir miyim?",
        "Kaç yaşındasın?",
        "Ne iş yapıyorsun? Hangi sektörde çalışıyorsun?",
        "Saç rengin nedir? (Örn: Siyah, Kahverengi, Sarı)",
        "Ten rengin nasıl? (Açık, Buğday, Koyu)"
    )

    private val socialQuestions = listOf(
        "Çalışma ortamın nasıl? Ofis mi, saha mı, uzaktan mı?",
        "Yaşadığın şehir neresi? Hava durumuna göre öneri yapacağım.",
        "Boş zamanlarında ne yaparsın? Çok sosyal misin, yoksa daha çok evde mi takılırsın?",
        "Düğün, doğum günü gibi özel etkinliklere sık gider misin?"
    )

    /**
     * Indexes physicalQuestions or socialQuestions depending on the step; the handlers use it to
     * pick which field an answer fills before incrementing it.
     */
    private var questionIndex = 0

    init {
        viewModelScope.launch {
            // Only the first emission is read; a null result keeps the default empty profile.
            val saved = repo.getProfile().firstOrNull()
            if (saved != null) {
                _profile.value = saved
                if (saved.photoPath.isNotBlank()) {
                    _photoUri.value = Uri.parse(saved.photoPath)
                }
            }
            // Runs after loading so the resume logic sees saved fields rather than the defaults.
            startChatFlow()
        }
    }

    // Resumes the conversation at the first question that has no saved answer yet; a complete
    // profile goes straight to COMPLETE.
    private fun startChatFlow() {
        // For example, a saved profile with name and gender but age 0 sets questionIndex to 2 and
        // asks the third physical question.
        val p = _profile.value
        if (p.isProfileComplete) {
            _step.value = ProfileStep.COMPLETE
        } else if (p.name.isBlank()) {
            questionIndex = 0
            askNextPhysical()
        } else if (p.gender.isBlank()) {
            questionIndex = 1
            askNextPhysical()
        } else if (p.age == 0) {
            questionIndex = 2
            askNextPhysical()
        } else if (p.profession.isBlank()) {
            questionIndex = 3
            askNextPhysical()
        } else if (p.hairColor.isBlank()) {
            questionIndex = 4
            askNextPhysical()
        } else if (p.skinTone.isBlank()) {
            questionIndex = 5
            askNextPhysical()
        } else {
            _step.value = ProfileStep.CHAT_SOCIAL
            if (p.workEnvironment.isBlank()) {
                questionIndex = 0
                askNextSocial()
            } else if (p.city.isBlank()) {
                questionIndex = 1
                askNextSocial()
            } else if (p.lifestyleText.isBlank()) {
                questionIndex = 2
                askNextSocial()
            } else if (!p.lifestyleText.contains(". ")) {
                // The last social answer is appended after ". ", so without it that question is open.
                questionIndex = 3
                askNextSocial()
            } else if (p.styleDNA.isEmpty()) {
                _step.value = ProfileStep.STYLE_SELECTION
                addMessage("Yarım kalmıştık! Stil tercihlerini seçerek devam edelim.", fromModena = true)
            } else {
                _step.value = ProfileStep.PHOTO_UPLOAD
                addMessage("Yarım kalmıştık! Son olarak profil fotoğrafını ekleyelim.", fromModena = true)
            }
        }
    }

    private fun askNextPhysical() {
        viewModelScope.launch {
            _isTyping.value = true
            // The question is appended only after the 500 ms pause, so a reply sent sooner is
            // still matched against the current questionIndex.
            delay(500)
            _isTyping.value = false
            addMessage(physicalQuestions[questionIndex], fromModena = true)
        }
    }

    private fun askNextSocial() {
        viewModelScope.launch {
            _isTyping.value = true
            delay(500)
            _isTyping.value = false
            addMessage(socialQuestions[questionIndex], fromModena = true)
        }
    }

    fun sendMessage(text: String) {
        addMessage(text, fromModena = false)
        // In any other step the reply is recorded in the chat but no field changes.
        when (_step.value) {
            ProfileStep.CHAT_PHYSICAL -> handlePhysical(text)
            ProfileStep.CHAT_SOCIAL -> handleSocial(text)
            else -> {}
        }
    }

    private fun handlePhysical(answer: String) {
        when (questionIndex) {
            0 -> update { it.copy(name = answer.trim()) }
            1 -> update { it.copy(gender = answer.trim()) }
            // Digits are collected from anywhere in the reply: "25 yaşındayım" gives 25, while a
            // reply with no digits gives 0 and the question is asked again on the next start.
            2 -> update { it.copy(age = answer.filter { c -> c.isDigit() }.toIntOrNull() ?: 0) }
            3 -> update { it.copy(profession = answer.trim()) }
            4 -> update { it.copy(hairColor = answer.trim()) }
            5 -> update { it.copy(skinTone = answer.trim()) }
        }
        // Saved before the index advances, so a restart resumes at the following question.
        saveProgress()
        // After the sixth answer the index equals physicalQuestions.size (6), which selects the
        // move to the social questions.
        questionIndex++
        if (questionIndex < physicalQuestions.size) {
            askNextPhysical()
        } else if (questionIndex == physicalQuestions.size) {
            // Only the last answer starts the move to the social questions; a message sent during
            // the pause below does not start it again.
            viewModelScope.launch {
                _isTyping.value = true
                delay(600)
                _isTyping.value = false
                addMessage("Harika! Şimdi biraz yaşam tarzını anlayalım.", fromModena = true)
                delay(600)
                _step.value = ProfileStep.CHAT_SOCIAL
                questionIndex = 0
                askNextSocial()
            }
        }
    }

    /**
     * Uses the same questionIndex as the physical questions; it was reset to 0 when the step
     * changed.
     */
    private fun handleSocial(answer: String) {
        when (questionIndex) {
            0 -> update { it.copy(workEnvironment = answer.trim()) }
            1 -> update { it.copy(city = answer.trim()) }
            // For example, "Evde" followed by the last answer "Nadiren" yields "Evde. Nadiren".
            2 -> update { it.copy(lifestyleText = answer.trim()) }
            // The last answer is appended to the lifestyle text of the previous one.
            3 -> update { it.copy(lifestyleText = it.lifestyleText + ". " + answer.trim()) }
        }
        saveProgress()
        // After the fourth answer the index reaches 4 and the step switches to STYLE_SELECTION.
        questionIndex++
        if (questionIndex < socialQuestions.size) {
            askNextSocial()
        } else {
            viewModelScope.launch {
                _step.value = ProfileStep.STYLE_SELECTION
            }
        }
    }

    /**
     * A non-empty styleDNA is what lets startChatFlow resume at PHOTO_UPLOAD instead of
     * STYLE_SELECTION.
     */
    fun selectStyles(styles: List<String>) {
        update { it.copy(styleDNA = styles) }
        saveProgress()
        _step.value = ProfileStep.PHOTO_UPLOAD
    }

    /**
     * The URI is stored as a string, which init parses back into photoUri on the next start; the
     * step is not changed here.
     */
    fun setPhoto(uri: Uri) {
        _photoUri.value = uri
        update { it.copy(photoPath = uri.toString()) }
        saveProgress()
    }

    fun skipPhoto() {
        completeProfile()
    }

    /**
     * The profile is read inside the coroutine, so it saves the value current when the coroutine
     * runs rather than when this was called.
     */
    private fun saveProgress() {
        viewModelScope.launch {
            repo.saveProfile(_profile.value)
        }
    }

    /**
     * The flag is set before saving so the stored copy is marked complete, and COMPLETE is set
     * only after the save returns.
     */
    fun completeProfile() {
        update { it.copy(isProfileComplete = true) }
        viewModelScope.launch {
            repo.saveProfile(_profile.value)
            _step.value = ProfileStep.COMPLETE
        }
    }

    /**
     * Overwrites all given fields at once and marks the profile complete; a blank city becomes
     * "Istanbul", and onDone is called only after the save returns.
     */
    fun updateProfileFields(
        name: String,
        gender: String,
        age: Int,
        city: String,
        profession: String,
        workEnvironment: String,
        hairColor: String,
        eyeColor: String,
        skinTone: String,
        styleDNA: List<String>,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            val current = _profile.value
            val updated = current.copy(
                name = name.trim(),
                gender = gender.trim(),
                age = age,
                city = city.trim().ifBlank { "Istanbul" },
                profession = profession.trim(),
                workEnvironment = workEnvironment.trim(),
                hairColor = hairColor.trim(),
                eyeColor = eyeColor.trim(),
                skinTone = skinTone.trim(),
                styleDNA = styleDNA,
                isProfileComplete = true,
            )
            _profile.value = updated
            repo.saveProfile(updated)
            onDone()
        }
    }

    /**
     * Read-modify-write on the current profile value; callers pass a copy-based transform.
     */
    private fun update(block: (UserProfile) -> UserProfile) {
        _profile.value = block(_profile.value)
    }

    /**
     * Builds a new list each time so the StateFlow emits a fresh value; messages are only ever
     * appended.
     */
    private fun addMessage(text: String, fromModena: Boolean) {
        _messages.value = _messages.value + ChatMessage(
            text = text,
            isFromModena = fromModena
        )
    }
}
