package config;

public interface ConfigEditor {
}
