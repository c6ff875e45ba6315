package cn.elrerex.launcher;

public class QuasanorApp extends android.app.Application{
}
