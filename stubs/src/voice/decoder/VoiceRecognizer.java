// Stand-in for the sound Wi-Fi library's recognizer (the phone listening for tones). The app only declares
// one and never starts it, so it has no members.
package voice.decoder;

public class VoiceRecognizer {
}
