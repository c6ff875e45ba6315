package app.taskutil;

public class HelpConfig implements app.debug.dump.DisplayHost{
}
