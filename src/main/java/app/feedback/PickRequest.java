package app.feedback;

public class PickRequest {
}
