/*
 * Handles a tap in one of two choice dialogs, and the constructor used picks which. Mode 0 chooses
 * between the built-in file picker and the system pickers for a PickRequest. Mode 1 chooses a
 * voice from VoiceCatalog.OPTIONS and streams a preview of it. It saves the choice to the page's
 * ConfigStore only when enabled is true.
 */
package app.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import config.ConfigStore;
import app.dispatch.AppLog;
import app.launcher.FilePickIntents;
import app.launcher.VoiceOption;
import app.voice.PreparedStarter;
import app.voice.PreviewCompletionListener;
import app.voice.PreviewErrorListener;
import voice.VoiceAssistant;
import app.voice.VoiceCatalog;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Page owner;
    public final Object target;
    public final boolean enabled;

    public ChoiceDialogListener(boolean enabled, Page owner, PickRequest target) {
        this.mode = 0;
        this.owner = owner;
        this.target = target;
        this.enabled = enabled;
    }

    public ChoiceDialogListener(VoicePage owner, VoiceAssistant assistant, boolean enabled, VoiceOption[] options) {
        this.mode = 1;
        this.owner = owner;
        this.target = assistant;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                PickRequest request = (PickRequest) this.target;
                Page page = this.owner;
                // The enabled flag decides which row is the system picker. When enabled is true,
                // row 0 goes to the system and row 1 to the built-in picker; when it is false, row
                // 0 is built-in and row 1 is system.
                if ((which == 0) != this.enabled) {
                    FilePicker.openBuiltIn(page, request);
                    return;
                }

                // Stores "system" under "last" in the "pick_file" preferences before any intent is
                // tried.
                page.activity.getSharedPreferences("pick_file", Context.MODE_PRIVATE).edit().putString("last", "system").apply();
                Intent[] intents = FilePickIntents.build(request.mimeType, request.extraTypes);

                // Tries the first two intents from FilePickIntents.build in order and stops at the
                // first that starts. If neither starts, it falls back to the built-in picker, so
                // the request is not dropped.
                for (int index = 0; index < 2; index++) {
                    Intent intent = intents[index];
                    if (FilePickIntents.tryStart(page.activity, intent, request.requestCode)) {
                        return;
                    }
                }

                FilePicker.openBuiltIn(page, request);
                return;
            }
            default: {
                VoiceOption[] options = VoiceCatalog.OPTIONS;
                VoicePage page = (VoicePage) this.owner;
                ConfigStore config = page.store;
                VoiceAssistant assistant = (VoiceAssistant) this.target;
                boolean member = this.enabled;
                // Row 0 stands for no cloud voice, and the catalog starts at row 1, so row 3 maps
                // to options[2]. Any running preview is stopped either way, but only members get
                // voiceId reset to 0.
                if (which == 0) {
                    assistant.stopPreview();
                    if (!member) {
                        return;
                    }

                    config.edit().voiceId = 0;
                } else {
                    int voiceId = options[which - 1].id;
                    // Runs directly if building the player throws, and is also handed to the error
                    // listener for failures during playback.
                    PageTask onError = new PageTask(page, 3);
                    // Stops the previous preview first so that only one player is active at a
                    // time.
                    assistant.stopPreview();

                    try {
                        MediaPlayer player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        player.setDataSource(net.Http.url("https://update.launcher.example/voice-samples/" + voiceId + ".mp3"));
                        player.setOnPreparedListener(new PreparedStarter());
                        player.setOnCompletionListener(new PreviewCompletionListener(assistant, 1));
                        player.setOnErrorListener(new PreviewErrorListener(1, assistant, onError));
                        player.prepareAsync();
                        // Kept on the assistant so that a later stopPreview call can reach this
                        // player.
                        assistant.previewPlayer = player;
                    } catch (Throwable e) {
                        assistant.stopPreview();
                        onError.run();
                    }

                    // Non-members still hear the preview, but the choice is not saved and a notice
                    // is shown.
                    if (!member) {
                        page.showMessage("云端音色是会员功能，开通会员后可用");
                        return;
                    }

                    config.edit().voiceId = voiceId;
                }

                // Reached only after voiceId was changed, so a commit always carries an edit.
                AppLog.commit(config, config.current);
                return;
            }
        }
    }
}
