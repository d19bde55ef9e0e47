/*
 * Shows help text as a long toast and, unless silent, reads it aloud through one TextToSpeech
 * engine that is created on first use. The first spoken call creates the engine. Its asynchronous
 * init callback sets the language from a string resource, stores the result in state and speaks
 * that first message. Later calls reuse the engine and speak only while state is not negative.
 * stopSpeaking ends playback and shuts the engine down.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.widget.Toast
import su.selralia.forestplaces.ErrorTrap
import su.selralia.forestplaces.R
import timber.log.Timber
import java.util.Locale
import java.util.UUID

/**
 * Окно справки с голосовым сопровождением.
 */
class HelpSpeaker(val context: Context) {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Holds the setLanguage result. The initial -1 and the negative error codes for missing data
     * or an unsupported language all block speaking.
     */
    private var state = UNINITIALIZED

    /**
     * @param msg     Текст для вывода и проговаривания
     * @param silentMode  Если true - только вывод на экран. false - вывод и проигрывание.
     */
    fun showAndSay(msg: String, silentMode: Boolean) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

        if (silentMode)
            return

        // A call that arrives before init finishes finds the engine created but state still -1, so
        // its text is shown but not spoken.
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Reached only on successful init. On failure state stays -1 and the engine is
                    // kept, so no later call speaks or retries init.
                    state = setTextToSpeechLanguage()
                    if (state >= 0) {
                        speakOut(msg)
                    }
                }
            })
        } else {
            if (state >= 0) {
                speakOut(msg)
            }
        }
    }

    private fun speakOut(speech: String) {
        if (speech.isNotEmpty()) {
            if (textToSpeech == null) {
                ErrorTrap.showErrorMsg(context,context.getString(R.string.msg_missing_language_data))
                return
            }
            // The random id is only the utterance id that the four-argument speak needs.
            // QUEUE_FLUSH drops anything still being spoken.
            val id = UUID.randomUUID().toString()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech?.speak(speech, TextToSpeech.QUEUE_FLUSH, null, id);
            } else {
                textToSpeech?.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Returns -1 when there is no engine and otherwise the setLanguage result. Missing data and an
     * unsupported language both show the same message.
     */
    private fun setTextToSpeechLanguage(): Int {
        val currentLocale: Locale? = getSpeakLanguage()
        Timber.i("Setting speech language: $currentLocale")
        var status = -1
        textToSpeech?.let {
            if (currentLocale != null) {
                status = it.setLanguage(currentLocale)
                if (status == TextToSpeech.LANG_MISSING_DATA) {
                    ErrorTrap.showErrorMsg(context,
                        context.getString(R.string.msg_missing_language_data))
                } else if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ErrorTrap.showErrorMsg(context,
                        context.getString(R.string.msg_missing_language_data))
                }
            } else {
                ErrorTrap.showErrorMsg(context,
                    context.getString(R.string.msg_missing_language_data))
            }
        }
        return status
    }

    private fun getSpeakLanguage(): Locale {
        // The locale is built from the resource string as a language code alone, with no country.
        return Locale(context.getString(R.string.text2speech_locale))
    }

    fun stopSpeaking() {
        textToSpeech?.let {
            if (it.isSpeaking) {
                it.stop()
            }
            it.shutdown()
        }
    }



    companion object {
        // Состояние до инициализации синтезатора речи.
        private const val UNINITIALIZED = -1
    }



}
