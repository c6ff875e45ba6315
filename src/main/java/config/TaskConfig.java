package config;

public class TaskConfig {
}
