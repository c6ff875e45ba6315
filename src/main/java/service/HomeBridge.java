package service;

public class HomeBridge {
}
