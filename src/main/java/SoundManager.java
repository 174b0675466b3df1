import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The looping menu music and the game's sound effect. A player that cannot be made (no sound
 * device) stays null and its calls do nothing, so the program goes on silent.
 */
class SoundManager {

    Player music;
    Player effect;

    SoundManager() {
        music = createPlayer("/m.mid", "audio/midi");
        effect = createPlayer("/e.wav", "audio/x-wav");
        if (music != null) {
            music.setLoopCount(-1);
        }
    }

    private Player createPlayer(String path, String type) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            Player player = Manager.createPlayer(stream, type);
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The player's VolumeControl, or null when the player or the control is missing.
     */
    private static VolumeControl volume(Player player) {
        return player == null ? null : (VolumeControl) player.getControl("VolumeControl");
    }

    void playMusic() {
        if (music == null || !GameCanvas.musicOn || music.getState() == Player.STARTED) {
            return;
        }
        try {
            setMusicVolume(GameCanvas.musicVolume);
            music.start();
        } catch (Exception e) {
        }
    }

    void stopMusic() {
        if (music == null) {
            return;
        }
        try {
            music.stop();
        } catch (Exception e) {
        }
    }

    void setMusicVolume(int level) {
        VolumeControl control = volume(music);
        if (control != null) {
            control.setLevel(level);
        }
    }

    void applySoundSettings() {
        VolumeControl control = volume(effect);
        if (control != null) {
            control.setLevel(GameCanvas.sfxVolume);
            control.setMute(!GameCanvas.soundEffects);
        }
    }

    /**
     * Plays the effect from its start, when sound effects are on.
     */
    void playEffect() {
        if (effect == null || !GameCanvas.soundEffects) {
            return;
        }
        try {
            applySoundSettings();
            effect.stop();
            effect.setMediaTime(0);
            effect.start();
        } catch (Exception e) {
        }
    }
}
