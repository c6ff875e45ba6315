package app.feedback;

public class FeedbackPage extends app.feedback.Page{
}
