/*
 * Builds the Turkish prompt strings sent to an AI stylist: an outfit-suggestion prompt that asks
 * for a fixed JSON reply, an image prompt that dresses the person in a shared photo, and a prompt
 * asking for shopping search terms. Each builder puts UserProfile fields and optional sections
 * into a raw string and returns it after trimIndent. Most optional sections become empty strings
 * when their input is empty, so they drop out of the text. The outfit prompt adds learned likes
 * and dislikes through a private helper. Date and season are read from the device clock at each
 * call, and no state is kept between calls.
 */
package com.example.modena.core.ai

import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.model.UserProfile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PromptBuilder {

    fun buildOutfitPrompt(
        profile: UserProfile,
        weatherText: String,
        occasion: String,
        wardrobeItems: List<String>,
        styleDNA: List<String>,
        recentFeedback: List<OutfitFeedback>,
        previousOutfits: List<String>,
        overusedPieces: List<String> = emptyList()
    ): String {
        // Turkish locale makes the month and weekday names Turkish; the device's default time zone
        // decides the day.
        val today = SimpleDateFormat("d MMMM yyyy, EEEE", Locale("tr")).format(Date())
        // Calendar.MONTH is zero-based, so 2..4 is March to May; December (11), January (0) and
        // February (1) all fall to the else branch and give winter.
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val season = when (month) {
            in 2..4 -> "İlkbahar"
            in 5..7 -> "Yaz"
            in 8..10 -> "Sonbahar"
            else -> "Kış"
        }

        // The prefix plus the separator puts a bullet on every item, e.g. ["jeans", "shirt"]
        // becomes "- jeans\n- shirt"; an empty wardrobe gets a line telling the model to give
        // general advice instead.
        val wardrobeText = if (wardrobeItems.isEmpty())
            "Gardırop henüz boş — genel öneri yap"
        else wardrobeItems.joinToString("\n- ", prefix = "- ")

        val feedbackText = buildFeedbackContext(recentFeedback)

        // The leading blank line separates this section from the one above; with no previous
        // outfits the slot in the template stays as an empty line.
        val previousText = if (previousOutfits.isNotEmpty())
            "\n\nÖNCEKİ KOMBİNLER (bunları tekrarlama, farklı öner):\n${previousOutfits.joinToString("\n- ", prefix = "- ")}"
        else ""

        // Tekrar engeli: son kombinlerde fazla tekrarlanan parçalar bu sefer kullanılmasın
        val overusedText = if (overusedPieces.isNotEmpty())
            "\n\nTEKRAR ENGELİ — Son kombinlerde şunlar çok tekrarlandı, bu sefer KESİNLİKLE KULLANMA:\n- ${overusedPieces.joinToString("\n- ")}"
        else ""

        // Trend uyumu: mevsime göre güncel moda trendleri
        val trendText = "\n\nTREND/SEZON: $season sezonunun güncel moda trendlerini (renk paleti, siluet, kumaş) göz önünde bulundur. Kombin hem kullanıcıya hem güncel modaya uygun olsun."

        // The JSON skeleton fixes the keys and value types the model is asked to return, so
        // changing a key here changes the reply shape callers must read.
        return """
            Sen Modena adında samimi, uzman bir stil danışmanısın.
            Türkçe konuş, samimi ol, "sen" dili kullan. ASLA "Bey", "Hanım" gibi resmi ifadeler kullanma. 
            Kullanıcıya ismiyle hitap et. Enerjik ve pozitif ol.

            BUGÜNÜN TARİHİ: $today
            MEVSİM: $season

            KULLANICI:
            - İsim: ${profile.name}
            - Cinsiyet: ${profile.gender}
            - Yaş: ${profile.age}
            - Meslek: ${profile.profession}
            - Ten: ${profile.skinTone}, Saç: ${profile.hairColor}
            - Şehir: ${profile.city}
            - Stil tercihi: ${styleDNA.joinToString(", ")}

            HAVA DURUMU: $weatherText
            ETKİNLİK: $occasion

            GARDIROB:
            $wardrobeText

            $feedbackText
            $previousText
            $overusedText
            $trendText

            ÇEŞİTLİLİK KURALI: Her kombin bir öncekinden belirgin
            şekilde farklı olsun — farklı siluet, farklı renk paleti
            veya farklı parça kombinasyonu dene.

            ÖNEMLİ KURALLAR:
            - Samimi ve insansı bir dil kullan. Cümlelerin kısa, öz ve ilham verici olsun.
            - "outfit" kısmında uzun paragraflar yazma. Liste gibi değil ama akıcı, kısa cümlelerle parçaları belirt.
            - "comment" kısmı kullanıcıyı mutlu edecek, enerjik tek bir cümle olsun.
            - Mevsime uygun öner.
            - Ecommerce önerisi (ecommerceQuery) içinde kıyafet ve aksesuar olsun.
            - Her kombin bir öncekinden BELİRGİN şekilde farklı olsun (farklı siluet/renk/parça).
            - Aynı parçaları (özellikle aynı pantolonu) sürekli önerme, çeşitlilik kat.

            SADECE şu JSON formatında yanıt ver:
            {
              "comment": "enerjik ve samimi kısa yorum (örn: Bugün harika görünüyorsun ${'$'}{profile.name}!)",
              "score": 8.5,
              "outfit": "kısa ve net kombin detayı",
              "tip": "tek cümle stil ipucu",
              "missingPiece": "tamamlayıcı parça",
              "ecommerceQuery": "trendyol arama terimi",
              "pieces": ["üst parça", "alt parça", "ayakkabı", "dış giyim", "aksesuar", "parfüm"],
              "colors": ["baskın renk 1", "baskın renk 2"]
            }
            pieces alanına her ana parçayı SADE ve GENEL adıyla yaz
            (örn: "chino pantolon", "beyaz gömlek", "deri bot", "odunsu parfüm"). Marka yazma.
        """.trimIndent()
    }

    /**
     * Returns an empty string for no feedback, so the prompt gets no preferences header at all.
     */
    private fun buildFeedbackContext(feedback: List<OutfitFeedback>): String {
        if (feedback.isEmpty()) return ""
        // Liked and disliked keep their list order, and take(4) keeps the first four of each, e.g.
        // 6 liked and 0 disliked give the header, a liked heading with 4 lines and no disliked
        // heading.
        val liked = feedback.filter { it.liked }
        val disliked = feedback.filter { !it.liked }
        return buildString {
            append("\nKULLANICI TERCİHLERİ (öğrenilmiş):\n")
            if (liked.isNotEmpty()) {
                append("Beğendikleri:\n")
                // The note in parentheses is added only when the comment has non-whitespace text.
                liked.take(4).forEach { append("- ${it.outfitSummary}${if (it.comment.isNotBlank()) " (not: ${it.comment})" else ""}\n") }
            }
            if (disliked.isNotEmpty()) {
                append("Beğenmedikleri (bunlardan kaçın):\n")
                disliked.take(4).forEach { append("- ${it.outfitSummary}${if (it.comment.isNotBlank()) " (not: ${it.comment})" else ""}\n") }
            }
        }
    }

    // Paylaşılan fotoğraftaki kişiye kombini giydiren görsel için prompt oluşturur
    fun buildVisualPrompt(
        profile: UserProfile,
        outfitDescription: String,
        weatherText: String,
        occasion: String,
        userNote: String = ""
    ): String {
        // Etkinliğe göre arka planı seçelim
        val background = when {
            // Branches are tried top to bottom and the first case-insensitive substring match
            // wins, e.g. "Düğün ve İş" picks the wedding background; an occasion matching none
            // gets the city street background.
            occasion.contains("Düğün", ignoreCase = true) || occasion.contains("Davet", ignoreCase = true) -> 
                "Şık bir düğün/balo salonu arka planı, loş ve kaliteli ışıklandırma."
            occasion.contains("İş", ignoreCase = true) || occasion.contains("Ofis", ignoreCase = true) || occasion.contains("Toplantı", ignoreCase = true) -> 
                "Modern bir ofis veya şık bir iş merkezi arka planı, profesyonel atmosfer."
            occasion.contains("Gezi", ignoreCase = true) || occasion.contains("Doğa", ignoreCase = true) -> 
                "Doğa manzarası, park veya açık hava yürüyüş yolu arka planı."
            else -> 
                "Modern şehir sokakları, şık bir kafe önü veya doğal gün ışığı alan bir cadde."
        }

        // A blank or whitespace-only note adds nothing; otherwise it is marked as taking priority
        // over the rest of the prompt.
        val noteSection = if (userNote.isNotBlank()) "\nKULLANICI ÖZEL NOTU (ÖNCELİKLİ): $userNote\n" else ""

        // Style preferences here come from profile.styleDNA, not from a separately passed list as
        // in the outfit prompt.
        return """
            TALİMAT: Aşağıda paylaşılan fotoğraftaki kişiyi model alarak, belirtilen kombini giydir ve gerçekçi bir moda fotoğrafı oluştur.

            KİŞİ PROFİLİ:
            - İsim: ${profile.name}
            - Cinsiyet: ${profile.gender}
            - Yaş: ${profile.age}
            - Fiziksel Özellikler: ${profile.skinTone} ten rengi, ${profile.hairColor} saç rengi
            - Meslek: ${profile.profession}
            - Stil Tercihi: ${profile.styleDNA.joinToString(", ")}

            GİYDİRİLECEK KOMBİN (DETAYLI):
            $outfitDescription
            $noteSection
            ORTAM VE HAVA DURUMU:
            Etkinlik: $occasion, Hava Durumu: $weatherText
            Arka Plan: $background

            GÖRSEL KALİTESİ:
            - Kişinin yüz hatları ve vücut yapısı yüklenen fotoğrafa sadık kalsın.
            - Tam boy (ayaktan başa) görünsün.
            - Profesyonel bir moda çekimi kalitesinde, doğal ışıkta.
            - Kıyafetlerin kumaş dokusu ve renkleri net bir şekilde belli olsun.

            NOT: Kişinin güncel fotoğrafı paylaşıldı. Lütfen görseli bu kişiye benzeterek oluştur.
        """.trimIndent()
    }

    fun buildEcommercePrompt(
        profile: UserProfile,
        recentFeedback: List<OutfitFeedback>,
        currentOutfit: String
    ): String {
        // Only liked feedback is used, the first five in list order; with none, the liked line
        // ends empty after its label.
        val likedItems = recentFeedback.filter { it.liked }.take(5).map { it.outfitSummary }
        // The model is asked for exactly three search terms, each with a one-sentence reason, in a
        // JSON object under "suggestions".
        return """
            Bu kullanıcı için akıllı ürün önerisi yap.

            Kullanıcı: ${profile.gender}, ${profile.age} yaş, ${profile.profession}
            Stil: ${profile.styleDNA.joinToString(", ")}
            Bugünkü kombini: $currentOutfit
            Beğendiği kombinler: ${likedItems.joinToString("; ")}

            3 adet Trendyol arama terimi öner. Sadece JSON döndür:
            {
              "suggestions": [
                {"query": "arama terimi 1", "reason": "neden önerdiğin 1 cümle"},
                {"query": "arama terimi 2", "reason": "neden"},
                {"query": "arama terimi 3", "reason": "neden"}
              ]
            }
        """.trimIndent()
    }
}
