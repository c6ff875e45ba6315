/*
 * Builds the voice settings page. Attaching checks membership with the reload as callback, and
 * detaching stops any preview. Each build shows membership, wake state and the current voice's
 * name, then a button whose dialog lists the catalog after a no-voice first entry.
 * ChoiceDialogListener handles taps, and dismissing the dialog rebuilds the page.
 */
package app.feedback;

import android.app.AlertDialog;

import app.launcher.VoiceOption;
import app.voice.VoiceCatalog;
import cn.elrerex.launcher.SettingsActivity;
import settings.SettingsPage;
import voice.VoiceAssistant;

/** Settings page of the voice assistant: membership, listening state and the cloud voice. */
public class VoicePage extends SettingsPage {
    public final VoiceAssistant assistant;

    public VoicePage(SettingsActivity activity) {
        super(activity);
        assistant = VoiceAssistant.get(activity);
    }

    @Override
    public String[] getCategories() {
        return new String[]{"voice"};
    }

    @Override
    public void onAttach() {
        assistant.checkMember(this::reload);
    }

    @Override
    public void onDetach() {
        assistant.stopPreview();
    }

    @Override
    public void buildItems(String category) {
        addSection("语音", "语音助手和云端音色是会员功能。会员状态以服务器为准。");
        addInfo("会员", assistant.member ? "是" : "不是");
        addInfo("唤醒", assistant.wakeStatus());
        int current = store.current().voiceId;
        String name = "不用云端音色";
        // If no id matches, for example a voiceId missing from the catalog, the name stays the
        // no-voice text; if ids repeat, the last match wins.
        for (VoiceOption o : VoiceCatalog.OPTIONS) if (o.id == current) name = o.name;
        addInfo("音色", name);
        // One extra slot: dialog index 0 is the no-voice entry, so catalog entry k sits at index
        // k+1.
        String[] items = new String[VoiceCatalog.OPTIONS.length + 1];
        items[0] = "不用云端音色";
        for (int i = 0; i < VoiceCatalog.OPTIONS.length; i++) items[i + 1] = VoiceCatalog.OPTIONS[i].name;
        container.addView(helper.newButton("试听、选音色", v -> new AlertDialog.Builder(activity)
                .setTitle("点一个试听；会员选中即生效")
                .setItems(items, new ChoiceDialogListener(this, assistant, assistant.member, VoiceCatalog.OPTIONS))
                .setNegativeButton("关", null)
                .setOnDismissListener(d -> reload())
                .show()), helper.rowParams(8));
        if (!assistant.member) addNote("不是会员也能试听，但选了不会保存。");
    }
}
