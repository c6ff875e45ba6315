package config;

/** 一次改配置：ConfigStore.edit(editor) 把它用到当前配置上再保存。 */
public interface ConfigEditor {
    void apply(LauncherConfig c);
}
