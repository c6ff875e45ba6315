package app.feedback;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.diagnostics.DeviceDiagnostics;
import app.ui.Ui;
import cloud.Account;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import settings.SettingsPage;

/** 意见反馈：写几句、留个联系方式，可附诊断信息，发到云端（FeedbackTask 模式 0）。 */
public class FeedbackPage extends SettingsPage {
    public final Account account = QuasanorApp.instance.account;
    final SettingsActivity settings;
    final EditText text, contact;
    final CheckBox diag;
    final TextView status;
    boolean sending;

    public FeedbackPage(SettingsActivity activity) {
        super(activity);
        settings = activity;
        text = input("哪里不好用、想要什么，写在这里", 4);
        contact = input("联系方式（选填：手机、微信或邮箱）", 1);
        diag = new CheckBox(activity);
        diag.setText("附上诊断信息（体检报告、画中画窗口记录、最近 3 天的系统卡死 / 重启记录）");
        diag.setTextColor(Ui.bodyColor);
        status = Ui.textView(activity, "", 13f, Ui.bodyColor);
    }

    EditText input(String hint, int lines) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setMinLines(lines);
        e.setTextColor(Ui.titleColor);
        e.setHintTextColor(Ui.bodyColor);
        return e;
    }

    @Override
    public String[] getCategories() {
        return new String[] {"feedback"};
    }

    @Override
    public void buildItems(String category) {
        addSection("意见反馈", "写下遇到的问题或想法，我们会看每一条。勾上诊断信息更容易查到原因。");
        for (android.view.View v : new android.view.View[] {text, contact, diag, status}) {
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            container.addView(v, helper.rowParams(8));
        }
        android.widget.Button send = helper.newButton(sending ? "发送中…" : "发送", v -> send());
        send.setEnabled(!sending);
        container.addView(send, helper.buttonParams(0));
    }

    void send() {
        String body = text.getText().toString().trim();
        if (body.isEmpty()) {
            showMessage("先写几句再发");
            return;
        }
        String who = contact.getText().toString().trim();
        boolean withDiag = diag.isChecked();
        String prefix = "";
        if (withDiag) {
            try {
                prefix = DeviceDiagnostics.buildReport(settings, DeviceDiagnostics.collectDeviceInfo(settings));
            } catch (RuntimeException e) {
                prefix = "体检没做完：" + e + "\n";
            }
        }
        sending = true;
        status.setText("正在发送…");
        reload();
        BackgroundExecutor.execute(new FeedbackTask(this, withDiag, prefix, body, who.isEmpty() ? null : who), v -> {
            sending = false;
            text.setText("");
            status.setTextColor(Ui.onColor);
            status.setText("发出去了，谢谢！");
            reload();
        }, (msg, e) -> {
            sending = false;
            status.setTextColor(Ui.offColor);
            status.setText("没发出去：" + msg);
            reload();
        });
    }
}
