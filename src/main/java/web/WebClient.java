package web;

public class WebClient {
}
