package com.example.modena.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.modena.data.model.UserProfile
import com.example.modena.ui.components.ChatBubble
import com.example.modena.ui.components.ModenaLogo
import com.example.modena.ui.theme.DeepNavy

private val Lilac = Color(0xFFE1BEE7)
private val Purple = Color(0xFF534AB7)

private val styleChoices = listOf("Klasik", "Günlük", "Sportif", "Minimal", "Bohem", "Sokak", "Şık", "Vintage")

/**
 * The onboarding chat, then the style choices and the photo; a complete profile shows its fields
 * in a form instead.
 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    onBackClick: () -> Unit,
    viewModel: ProfileViewModel = viewModel()
) {
    val step by viewModel.step.collectAsState()
    val profile by viewModel.profile.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(DeepNavy).padding(16.dp)) {
        ModenaLogo(modifier = Modifier.padding(bottom = 12.dp))
        if (step == ProfileStep.COMPLETE || profile.isProfileComplete) {
            ProfileForm(profile, viewModel, onLogout, onBackClick)
        } else {
            ProfileChat(step, viewModel)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ProfileChat(step: ProfileStep, viewModel: ProfileViewModel) {
    val messages by viewModel.messages.collectAsState()
    val isTyping by viewModel.isTyping.collectAsState()
    val photoUri by viewModel.photoUri.collectAsState()
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size, isTyping) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
        items(messages, key = { it.id }) { ChatBubble(it.text, isUser = !it.isFromModena) }
        if (isTyping) item { Text("Modena yazıyor…", color = Lilac.copy(alpha = 0.6f), fontSize = 12.sp) }
    }

    when (step) {
        ProfileStep.CHAT_PHYSICAL, ProfileStep.CHAT_SOCIAL -> {
            var input by remember { mutableStateOf("") }
            Row(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("Cevabını yaz…") },
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = {
                    if (input.isNotBlank()) {
                        viewModel.sendMessage(input.trim())
                        input = ""
                    }
                }) { Icon(Icons.AutoMirrored.Filled.Send, "Gönder", tint = Lilac) }
            }
        }
        ProfileStep.STYLE_SELECTION -> {
            val selected = remember { mutableStateListOf<String>() }
            Text("Hangi stiller sana yakın? Birden fazla seçebilirsin.", color = Color.White)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                styleChoices.forEach { style ->
                    FilterChip(
                        selected = style in selected,
                        onClick = { if (style in selected) selected.remove(style) else selected.add(style) },
                        label = { Text(style) }
                    )
                }
            }
            Button(
                onClick = { viewModel.selectStyles(selected.toList()) },
                enabled = selected.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Purple)
            ) { Text("Devam Et", color = Color.White) }
        }
        ProfileStep.PHOTO_UPLOAD -> {
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) viewModel.setPhoto(uri)
            }
            Text(if (photoUri == null) "Bir profil fotoğrafı ekle" else "Fotoğraf eklendi ✓", color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Fotoğraf Seç", color = Lilac) }
                if (photoUri != null) {
                    Button(
                        onClick = { viewModel.completeProfile() },
                        colors = ButtonDefaults.buttonColors(containerColor = Purple)
                    ) { Text("Bitir", color = Color.White) }
                }
                TextButton(onClick = { viewModel.skipPhoto() }) { Text("Atla", color = Lilac) }
            }
        }
        ProfileStep.COMPLETE -> {}
    }
}

@Composable
private fun ProfileForm(
    profile: UserProfile,
    viewModel: ProfileViewModel,
    onLogout: () -> Unit,
    onBackClick: () -> Unit
) {
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    var gender by remember(profile.id) { mutableStateOf(profile.gender) }
    var age by remember(profile.id) { mutableStateOf(if (profile.age == 0) "" else profile.age.toString()) }
    var city by remember(profile.id) { mutableStateOf(profile.city) }
    var profession by remember(profile.id) { mutableStateOf(profile.profession) }
    var workEnvironment by remember(profile.id) { mutableStateOf(profile.workEnvironment) }
    var hairColor by remember(profile.id) { mutableStateOf(profile.hairColor) }
    var eyeColor by remember(profile.id) { mutableStateOf(profile.eyeColor) }
    var skinTone by remember(profile.id) { mutableStateOf(profile.skinTone) }
    var styles by remember(profile.id) { mutableStateOf(profile.styleDNA.joinToString(", ")) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Profilin", color = Lilac, fontSize = 18.sp)
        listOf<Triple<String, String, (String) -> Unit>>(
            Triple("İsim", name) { name = it },
            Triple("Cinsiyet", gender) { gender = it },
            Triple("Yaş", age) { age = it.filter(Char::isDigit) },
            Triple("Şehir", city) { city = it },
            Triple("Meslek", profession) { profession = it },
            Triple("Çalışma ortamı", workEnvironment) { workEnvironment = it },
            Triple("Saç rengi", hairColor) { hairColor = it },
            Triple("Göz rengi", eyeColor) { eyeColor = it },
            Triple("Ten rengi", skinTone) { skinTone = it },
            Triple("Stil tercihleri", styles) { styles = it }
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        }
        Button(
            onClick = {
                viewModel.updateProfileFields(
                    name = name, gender = gender, age = age.toIntOrNull() ?: 0, city = city,
                    profession = profession, workEnvironment = workEnvironment, hairColor = hairColor,
                    eyeColor = eyeColor, skinTone = skinTone,
                    styleDNA = styles.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    onDone = onBackClick
                )
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Purple)
        ) { Text("Kaydet", color = Color.White) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onBackClick) { Text("Geri", color = Lilac) }
            OutlinedButton(onClick = onLogout) { Text("Çıkış Yap", color = Lilac) }
        }
    }
}
