package app.ui;

public class Ui {
}
