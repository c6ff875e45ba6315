package config;

public class BallAction {
}
